package net.lordedex.server;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
        try (Reader in = Files.newBufferedReader(Path.of("src/main/resources/assets/polis/lang/en_us.json"))) {
            words = JsonParser.parseReader(in).getAsJsonObject();
        }
        Pattern key = Pattern.compile("\"(polis\\.(?:err|msg)\\.[a-z0-9_.]+)\"");
        Set<String> missing = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher found = key.matcher(Files.readString(file, StandardCharsets.UTF_8));
                while (found.find()) if (!words.has(found.group(1))) missing.add(found.group(1));
            }
        }
        assertEquals(Set.of(), missing);
    }
}
