package net.lordedex.server;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;

public class NoticeKeysTest {

    /** Every refusal and message key the code sends as a notice has its words in the language file. */
    @Test
    public void everyNoticeKeyIsWorded() throws IOException {
        JsonObject words;
        // The path is relative to the working directory, so the test must run from the module
        // root.
        try (Reader in = Files.newBufferedReader(Path.of("src/main/resources/assets/polis/lang/en_us.json"))) {
            words = JsonParser.parseReader(in).getAsJsonObject();
        }
        // Only whole quoted literals are found; a key built by joining strings is not checked.
        Pattern key = Pattern.compile("\"(polis\\.(?:err|msg)\\.[a-z0-9_.]+)\"");
        Set<String> missing = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            // The cast lets for-each walk the stream; try-with-resources closes the directory
            // walk.
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher found = key.matcher(Files.readString(file, StandardCharsets.UTF_8));
                while (found.find()) if (!words.has(found.group(1))) missing.add(found.group(1));
            }
        }
        assertEquals(Set.of(), missing);
    }

    /**
     * A key written straight into a call that formats it (a component, a client text, a result or a
     * herald's note) is given as many arguments as its words take, so no figure is dropped and no
     * %s is left bare. An Object[] spread into the call cannot be counted and is left out.
     */
    @Test
    public void everyWrittenKeyGetsItsArguments() throws IOException {
        JsonObject words;
        try (Reader in = Files.newBufferedReader(Path.of("src/main/resources/assets/polis/lang/en_us.json"))) {
            words = JsonParser.parseReader(in).getAsJsonObject();
        }
        Pattern call = Pattern.compile("\\b(?:m_237110_|m_237115_|m_118938_|Result\\.(?:ok|fail|same)"
                + "|Herald\\.(?:tell|tellOfficers|cry|chat|chatAll|chatOfficers|remind|remindOfficers))\\s*\\(");
        // Each plain %s counts one; a positional %n$s raises the count to n. "%2$s %1$s" takes 2,
        // "%s %3$s" takes 3; %d and other conversions are not counted.
        Pattern spec = Pattern.compile("%(?:(\\d+)\\$)?s");
        // Strings, chars and comments are matched in one pass, so a // inside a string is not read
        // as a comment, nor a quote inside a comment as a string.
        Pattern quoted = Pattern.compile("\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*'|//[^\n]*|/\\*[\\s\\S]*?\\*/");
        Set<String> wrong = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                // Comments go (a call named in one is not made); strings stay as they are.
                String code = quoted.matcher(Files.readString(file, StandardCharsets.UTF_8))
                        .replaceAll(m -> m.group().startsWith("/") ? " " : Matcher.quoteReplacement(m.group()));
                Matcher found = call.matcher(code);
                while (found.find()) {
                    List<String> args = arguments(code, found.end());
                    for (int i = 0; i < args.size(); i++) {
                        // Only an argument that is itself a key literal is checked; a key chosen
                        // by an expression or a variable is not.
                        if (!args.get(i).matches("\"polis\\.[a-z0-9_.]+\"")) continue;
                        String key = args.get(i).substring(1, args.get(i).length() - 1);
                        // Every argument after the key counts as one of its figures.
                        List<String> given = args.subList(i + 1, args.size());
                        // The Object[] check is a text search over the whole file, by name only.
                        if (given.size() == 1 && code.contains("Object[] " + given.get(0))) continue;
                        // An unknown key has no text and is reported whatever it is given.
                        String text = words.has(key) ? words.get(key).getAsString() : "";
                        int takes = 0;
                        for (Matcher each = spec.matcher(text); each.find(); ) {
                            takes = each.group(1) == null ? takes + 1 : Math.max(takes, Integer.parseInt(each.group(1)));
                        }
                        if (!words.has(key) || takes != given.size()) {
                            wrong.add(file.getFileName() + " " + key + ": " + given.size() + " given, " + takes + " taken");
                        }
                    }
                }
            }
        }
        assertEquals(Set.of(), wrong);
    }

    /** The top-level arguments of the call whose bracket opens just before {@code from}. */
    private static List<String> arguments(String code, int from) {
        List<String> args = new ArrayList<>();
        int depth = 0;
        int start = from;
        for (int i = from; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c == '"' || c == '\'') {
                // A quote skips to its closing mate, passing over escaped characters, so brackets
                // and commas inside literals are ignored.
                for (i++; code.charAt(i) != c; i++) if (code.charAt(i) == '\\') i++;
            } else if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if ((c == ')' || c == ']' || c == '}') && depth-- == 0 || c == ',' && depth == 0) {
                String arg = code.substring(start, i).trim();
                // An empty text is kept only before a comma, so a call with no arguments gives an
                // empty list.
                if (!arg.isEmpty() || c == ',') args.add(arg);
                if (c != ',') return args;
                start = i + 1;
            }
        }
        return args;
    }
}
