// Stand-in for Minecraft 1.20.1's net.minecraft.ChatFormatting: only what Polis calls (vanilla's codes and colours).
package net.minecraft;

/**
 * Unlike Minecraft, BLACK, WHITE and the other colours not listed here do not exist.
 */
public enum ChatFormatting {
    DARK_AQUA('3', 0x00AAAA), DARK_RED('4', 0xAA0000), DARK_PURPLE('5', 0xAA00AA), GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA), DARK_GRAY('8', 0x555555), GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555), YELLOW('e', 0xFFFF55),
    OBFUSCATED('k', -1), BOLD('l', -1), STRIKETHROUGH('m', -1), UNDERLINE('n', -1), ITALIC('o', -1), RESET('r', -1);

    private final char code;
    private final int color;

    ChatFormatting(char code, int color) {
        this.code = code;
        this.color = color;
    }

    public boolean isColor() { return color >= 0; }

    /** The RGB, or null for a format code. */
    public Integer getColor() { return color >= 0 ? color : null; }

    @Override public String toString() { return "\u00a7" + code; }
}
