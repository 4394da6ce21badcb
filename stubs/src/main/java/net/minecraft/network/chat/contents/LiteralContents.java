// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.contents.LiteralContents: what Component needs.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record LiteralContents(String text) implements ComponentContents {
    @Override public String resolve() { return text; }

    @Override public String toString() { return "literal{" + text + "}"; }
}
