// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.language.I18n: only what Polis calls.
// Reads the same table as translatable components (net.minecraft.locale.Language).
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

public class I18n {
    /** The translation filled with String.format; a missing key is the key itself. */
    public static String m_118938_(String key, Object... args) {
        String pattern = Language.m_128107_().m_118919_(key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }
}
