// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.TagParser: only what Polis calls. Reads the SNBT that
// CompoundTag.toString writes (and vanilla's commands accept).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class TagParser {
    private static final Pattern DOUBLE_BARE = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String text;
    private int at;

    private TagParser(String text) { this.text = text; }

    /** parseTag */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.compound();
        parser.skip();
        if (parser.at < text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String what) {
        return new CommandSyntaxException(what + " at position " + at + ": " + text);
    }

    private void skip() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    private boolean peek(char c) {
        skip();
        return at < text.length() && text.charAt(at) == c;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!peek(c)) throw error("Expected '" + c + "'");
        at++;
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        while (!peek('}')) {
            String key = peek('"') || peek('\'') ? quoted() : bare();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.m_128365_(key, value());
            if (!peek(',')) break;
            at++;
        }
        expect('}');
        return tag;
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        if (peek('{')) return compound();
        if (peek('[')) return list();
        if (peek('"') || peek('\'')) return StringTag.m_129297_(quoted());
        String token = bare();
        if (token.isEmpty()) throw error("Expected value");
        return typed(token);
    }

    private static Tag typed(String s) {
        try {
            if (FLOAT.matcher(s).matches()) return NumericTag.of(Tag.TAG_FLOAT, Float.parseFloat(s.substring(0, s.length() - 1)));
            if (BYTE.matcher(s).matches()) return NumericTag.of(Tag.TAG_BYTE, Byte.parseByte(s.substring(0, s.length() - 1)));
            if (LONG.matcher(s).matches()) return NumericTag.of(Tag.TAG_LONG, Long.parseLong(s.substring(0, s.length() - 1)));
            if (SHORT.matcher(s).matches()) return NumericTag.of(Tag.TAG_SHORT, Short.parseShort(s.substring(0, s.length() - 1)));
            if (INT.matcher(s).matches()) return NumericTag.of(Tag.TAG_INT, Integer.parseInt(s));
            if (DOUBLE.matcher(s).matches()) return NumericTag.of(Tag.TAG_DOUBLE, Double.parseDouble(s.substring(0, s.length() - 1)));
            if (DOUBLE_BARE.matcher(s).matches()) return NumericTag.of(Tag.TAG_DOUBLE, Double.parseDouble(s));
            if ("true".equalsIgnoreCase(s)) return NumericTag.of(Tag.TAG_BYTE, 1);
            if ("false".equalsIgnoreCase(s)) return NumericTag.of(Tag.TAG_BYTE, 0);
        } catch (NumberFormatException outOfRange) {
            // Out of range for its type: vanilla then keeps the text as a string.
        }
        return StringTag.m_129297_(s);
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        skip();
        // Whitespace after [ is skipped before the B;, I; or L; check, so "[ I;1]" is an int array
        // here, while vanilla looks only right after [ and rejects that text.
        if (at + 1 < text.length() && text.charAt(at + 1) == ';' && "BIL".indexOf(text.charAt(at)) >= 0) {
            char kind = text.charAt(at);
            at += 2;
            byte id = kind == 'B' ? Tag.TAG_BYTE_ARRAY : kind == 'I' ? Tag.TAG_INT_ARRAY : Tag.TAG_LONG_ARRAY;
            List<Long> values = new ArrayList<>();
            while (!peek(']')) {
                Tag t = value();
                // Any numeric element is taken and cut to a long, so "[I;1b]" or "[B;2.5]" parse
                // here; vanilla requires each element to have the array's own type and throws
                // otherwise.
                if (!(t instanceof NumericTag n)) throw error("Expected number in array");
                values.add(n.m_8103_().longValue());
                if (!peek(',')) break;
                at++;
            }
            expect(']');
            return new ArrayTag(id, values.stream().mapToLong(Long::longValue).toArray());
        }
        ListTag list = new ListTag();
        while (!peek(']')) {
            Tag t = value();
            if (!list.isEmpty() && t.m_7060_() != list.m_7264_()) throw error("Mixed list types");
            list.add(t);
            if (!peek(',')) break;
            at++;
        }
        expect(']');
        return list;
    }

    private String bare() {
        skip();
        int start = at;
        while (at < text.length()) {
            char c = text.charAt(at);
            if (!(Character.isLetterOrDigit(c) && c < 128 || c == '_' || c == '-' || c == '.' || c == '+')) break;
            at++;
        }
        return text.substring(start, at);
    }

    private String quoted() throws CommandSyntaxException {
        char quote = text.charAt(at++);
        StringBuilder sb = new StringBuilder();
        while (at < text.length()) {
            char c = text.charAt(at++);
            // A backslash keeps whatever follows, so backslash-n gives a plain n here; Brigadier's
            // reader, which vanilla uses, accepts only a backslash or the closing quote after one
            // and throws on anything else.
            if (c == '\\') {
                if (at >= text.length()) break;
                sb.append(text.charAt(at++));
            } else if (c == quote) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }
}
