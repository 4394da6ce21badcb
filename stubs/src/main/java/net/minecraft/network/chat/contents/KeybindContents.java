// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.contents.KeybindContents: what Component needs.
package net.minecraft.network.chat.contents;

import java.util.function.Function;

import net.minecraft.network.chat.ComponentContents;

public record KeybindContents(String name) implements ComponentContents {
    /** What a key mapping's name reads as; like a dedicated server, the name itself unless a client sets this. */
    public static volatile Function<String, String> resolver = Function.identity();

    @Override public String resolve() { return resolver.apply(name); }

    @Override public String toString() { return "keybind{" + name + "}"; }
}
