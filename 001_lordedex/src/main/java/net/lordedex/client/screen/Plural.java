package net.lordedex.client.screen;

import net.minecraft.client.resources.language.I18n;

/**
 * Counted phrases. A count of one reads the key with "_one" added, where the language has that
 * form; every other count reads the key itself.
 */
final class Plural {

    private Plural() {
    }

    /** The phrase for {@code count}; with no arguments the count is the only one. */
    static String get(String key, int count, Object... args) {
        // With no arguments the count is the phrase's only argument. Otherwise the count only
        // picks the key, and must be passed in args if the phrase shows it.
        return I18n.m_118938_(key(key, count), args.length == 0 ? new Object[] {count} : args);
    }

    /** The key to read for {@code count}. */
    static String key(String key, int count) {
        // A count of one uses this key only when the language has a translation for it.
        String one = key + "_one";
        // An untranslated key comes back as itself, so a language without the form falls back.
        return count == 1 && !I18n.m_118938_(one).equals(one) ? one : key;
    }
}
