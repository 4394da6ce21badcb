// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.contents.TranslatableContents: only what Polis calls.
// Resolves through net.minecraft.locale.Language and fills %s / %1$s / %% as vanilla does.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    /** NO_ARGS */
    public static final Object[] f_237494_ = new Object[0];
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    /** getKey */
    public String m_237508_() { return key; }

    /** getArgs */
    public Object[] m_237523_() { return args; }

    @Override public String resolve() {
        Language language = Language.m_128107_();
        String format = fallback != null && !language.m_6722_(key) ? fallback : language.m_118919_(key);
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(format);
        int next = 0, at = 0;
        try {
            while (m.find()) {
                // A stray % the pattern skips, as in "%s: 50% off", passes through as text here;
                // vanilla then shows the whole format untouched.
                out.append(format, at, m.start());
                at = m.end();
                if ("%".equals(m.group(2))) {
                    out.append('%');
                    continue;
                }
                if (!"s".equals(m.group(2))) throw new IllegalArgumentException("Unsupported format: '" + m.group() + "'");
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                Object arg = args[index];
                out.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
            }
            return out.append(format.substring(at)).toString();
        } catch (RuntimeException malformed) {
            // As vanilla: a format that does not fit its arguments shows untouched.
            return format;
        }
    }

    @Override public boolean equals(Object o) {
        // The fallback is not compared here; vanilla compares it too.
        return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args);
    }

    @Override public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }

    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
