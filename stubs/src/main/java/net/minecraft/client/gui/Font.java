// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Font: only what Polis calls. A fixed-width font:
// every character is 6 pixels wide, lines 9 high.
package net.minecraft.client.gui;

import net.minecraft.network.chat.FormattedText;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public int m_92895_(String text) { return text == null ? 0 : text.length() * CHAR_WIDTH; }

    public int m_92852_(FormattedText text) { return m_92895_(text.getString()); }
}
