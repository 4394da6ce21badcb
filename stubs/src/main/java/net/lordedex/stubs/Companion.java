// Stand-in support: how the console host loads the stand-in of a companion mod (stubs/mods, stubs/lootr) on request.
package net.lordedex.stubs;

import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

/**
 * A companion mod's stand-in, found as Java's ServiceLoader finds a service and loaded by the host's line
 * {@code load NAME}: it then hands in its part through Polis's entry points, as the mod does once the game has loaded
 * it, and takes the lines that start with its name. Until then Polis runs without it.
 */
public interface Companion {

    /** The name its lines start with. */
    String name();

    /** Its lines, for the host's usage. */
    String usage();

    /** Hands in the mod's part to the running server; out prints as the host prints. */
    void load(MinecraftServer server, Consumer<String> out);

    /** One of its lines, the words after its name; a line it does not take throws IllegalArgumentException. */
    void line(String[] words);

    /** Takes back what it handed in, as the mod goes when the server stops. */
    void close();
}
