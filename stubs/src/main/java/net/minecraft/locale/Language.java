// Stand-in for Minecraft 1.20.1's net.minecraft.locale.Language: one static table a host fills from a lang JSON
// (vanilla loads it from the resource packs). A missing key resolves to the key itself.
package net.minecraft.locale;

import java.io.Reader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> table = new ConcurrentHashMap<>();

    /** getInstance */
    public static Language m_128107_() { return INSTANCE; }

    /** Adds (or replaces) translations. */
    public static void load(Map<String, String> entries) { INSTANCE.table.putAll(entries); }

    /** Adds the string entries of a lang JSON object. */
    public static void load(Reader json) {
        JsonObject root = JsonParser.parseReader(json).getAsJsonObject();
        root.entrySet().forEach(e -> {
            // Values are kept as written; vanilla rewrites %d and %f format codes to %s.
            if (e.getValue().isJsonPrimitive()) INSTANCE.table.put(e.getKey(), e.getValue().getAsString());
        });
    }

    /** getOrDefault */
    public String m_118919_(String key) { return table.getOrDefault(key, key); }

    /** has */
    public boolean m_6722_(String key) { return table.containsKey(key); }
}
