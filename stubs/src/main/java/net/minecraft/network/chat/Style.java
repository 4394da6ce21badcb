// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Style: only what Polis calls. Immutable.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final HoverEvent hoverEvent;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
            Boolean obfuscated, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.hoverEvent = hoverEvent;
    }

    /** isEmpty */
    public boolean m_131179_() { return this.equals(f_131099_); }

    /** withColor */
    public Style m_131148_(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated, hoverEvent); }

    /** withHoverEvent */
    public Style m_131144_(HoverEvent h) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, h); }

    /** applyFormat: a colour replaces the colour, a format sets its flag, RESET clears all. */
    public Style m_131140_(ChatFormatting f) {
        switch (f) {
            case OBFUSCATED: return new Style(color, bold, italic, underlined, strikethrough, true, hoverEvent);
            case BOLD: return new Style(color, true, italic, underlined, strikethrough, obfuscated, hoverEvent);
            case STRIKETHROUGH: return new Style(color, bold, italic, underlined, true, obfuscated, hoverEvent);
            case UNDERLINE: return new Style(color, bold, italic, true, strikethrough, obfuscated, hoverEvent);
            case ITALIC: return new Style(color, bold, true, underlined, strikethrough, obfuscated, hoverEvent);
            case RESET: return f_131099_;
            default: return m_131148_(TextColor.m_131270_(f));
        }
    }

    /** applyTo: this style's set fields over the given one's. */
    public Style m_131146_(Style base) {
        if (this == f_131099_) return base;
        if (base == f_131099_) return this;
        return new Style(color != null ? color : base.color, bold != null ? bold : base.bold,
                italic != null ? italic : base.italic, underlined != null ? underlined : base.underlined,
                strikethrough != null ? strikethrough : base.strikethrough,
                obfuscated != null ? obfuscated : base.obfuscated, hoverEvent != null ? hoverEvent : base.hoverEvent);
    }

    @Override public boolean equals(Object o) {
        // Flags compare as Boolean objects, so false differs from unset, and hover events by
        // identity; vanilla compares isBold() and the like, where unset equals false, and hover
        // events with equals.
        return o instanceof Style s && java.util.Objects.equals(color, s.color) && bold == s.bold && italic == s.italic
                && underlined == s.underlined && strikethrough == s.strikethrough && obfuscated == s.obfuscated
                && hoverEvent == s.hoverEvent;
    }

    @Override public int hashCode() { return java.util.Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated); }

    @Override public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", hoverEvent=" + hoverEvent + "}";
    }
}
