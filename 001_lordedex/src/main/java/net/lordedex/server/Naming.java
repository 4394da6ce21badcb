package net.lordedex.server;

import java.util.Locale;

/**
 * Cleans and cuts the names players give, so that a name can sit in a semicolon-separated row
 * and in a chat line. Pure and without state: the client uses it too.
 */
public final class Naming {

    private Naming() {}

    /**
     * The name without semicolons, formatting codes and control characters, with runs of
     * whitespace made one space and the ends trimmed. Null cleans to the empty string.
     */
    public static String clean(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(raw.length());
        boolean space = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                space = out.length() > 0;
                continue;
            }
            // The semicolon splits rows and the section sign starts a formatting code.
            if (c == ';' || c == '\u00a7' || Character.isISOControl(c)) {
                continue;
            }
            if (space) {
                out.append(' ');
                space = false;
            }
            out.append(c);
        }
        return out.toString();
    }

    /** The cleaned name cut to at most {@code max} characters. */
    public static String clean(String raw, int max) {
        return cut(clean(raw), max).trim();
    }

    /** Whether two names are the same once cleaned, ignoring case; a null name matches nothing. */
    public static boolean same(String a, String b) {
        return a != null && b != null
                && clean(a).toLowerCase(Locale.ROOT).equals(clean(b).toLowerCase(Locale.ROOT));
    }

    /**
     * The text cut to at most {@code max} characters, never splitting a surrogate pair; null
     * gives the empty string, so a writer bounded at {@code max} never fails.
     */
    public static String cut(String s, int max) {
        if (s == null || max <= 0) {
            return "";
        }
        if (s.length() <= max) {
            return s;
        }
        int end = Character.isHighSurrogate(s.charAt(max - 1)) ? max - 1 : max;
        return s.substring(0, end);
    }
}
