// Stand-in for Minecraft 1.20.1's net.minecraft.client.server.IntegratedServer: the single-player server.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer() {}

    /** A single-player server on the given world folder. */
    public IntegratedServer(Path worldFolder) { super(worldFolder); }
}
