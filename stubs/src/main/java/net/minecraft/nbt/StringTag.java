// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.StringTag: what the NBT stand-in needs.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = Objects.requireNonNull(value); }

    /** valueOf */
    public static StringTag m_129297_(String value) { return new StringTag(value); }

    /** quoteAndEscape: SNBT quoting, double quotes unless the text holds one. */
    public static String m_129303_(String text) {
        // Text holding both quote marks gets double quotes here; vanilla picks single ones when
        // its first quote mark is a double one.
        char quote = text.indexOf('"') >= 0 && text.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder sb = new StringBuilder().append(quote);
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == quote) sb.append('\\');
            sb.append(c);
        }
        return sb.append(quote).toString();
    }

    @Override public byte m_7060_() { return TAG_STRING; }

    @Override public Tag m_6426_() { return this; }

    @Override public String m_7916_() { return value; }

    @Override public void m_6434_(DataOutput out) throws IOException { out.writeUTF(value); }

    @Override public String toString() { return m_129303_(value); }

    @Override public boolean equals(Object o) { return o instanceof StringTag t && t.value.equals(value); }

    @Override public int hashCode() { return value.hashCode(); }
}
