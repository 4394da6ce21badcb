// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.TextColor: only what Polis calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;

    private TextColor(int value) { this.value = value & 0xFFFFFF; }

    /** fromRgb */
    public static TextColor m_131266_(int rgb) { return new TextColor(rgb); }

    /** fromLegacyFormat: null for a format that is no colour. */
    public static TextColor m_131270_(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.getColor()) : null;
    }

    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }

    @Override public int hashCode() { return value; }

    /**
     * Always prints as hex here; in Minecraft a colour made from a named format prints its name.
     */
    @Override public String toString() { return String.format("#%06X", value); }
}
