// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.MutableComponent: only what Polis calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style;

    public MutableComponent(ComponentContents contents, Style style) {
        this.contents = contents;
        this.style = style;
    }

    @Override public Style m_7383_() { return style; }

    @Override public ComponentContents m_214077_() { return contents; }

    @Override public List<Component> m_7360_() { return siblings; }

    /** setStyle */
    public MutableComponent m_6270_(Style s) {
        this.style = s;
        return this;
    }

    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(ChatFormatting format) { return m_6270_(style.m_131140_(format)); }

    /** withStyle(Style): the given style's set fields over this one's. */
    public MutableComponent m_130948_(Style s) { return m_6270_(s.m_131146_(style)); }

    /** append(String) */
    public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); }

    /** append(Component) */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && contents.equals(c.contents) && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override public int hashCode() { return java.util.Objects.hash(contents, style, siblings); }

    @Override public String toString() {
        // Vanilla prints style and siblings inside one bracket pair labelled style= and siblings=;
        // here the style gets its own brackets and the sibling list follows bare.
        return contents + (style.m_131179_() ? "" : "[" + style + "]") + (siblings.isEmpty() ? "" : siblings.toString());
    }
}
