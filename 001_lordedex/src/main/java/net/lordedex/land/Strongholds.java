package net.lordedex.land;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * The war map: the strongholds of the Dark, read from {@code polis-war-map.json} in the world
 * folder. The file is an array (or an object holding one under {@code "strongholds"}) of
 * {@code {"number", "layer", "sector", "structure", "x", "z"}}; a stronghold without a number
 * takes its place in the list, counting from 1.
 */
public final class Strongholds {

  public static final String FILE = "polis-war-map.json";

  private Strongholds() {}

  /** One stronghold, at overworld block coordinates. */
  public record Stronghold(int number, int layer, String sector, String structure, int x, int z) {

    /** The stronghold as other mods see it. */
    public net.lordedex.api.Stronghold api() {
      return new net.lordedex.api.Stronghold(number, layer, sector, structure, x, z);
    }

    String row() {
      return number + ";" + layer + ";" + sector + ";" + structure + ";" + x + ";" + z;
    }
  }

  /** The strongholds of the world folder; none when there is no file, an error when it will not read. */
  public static List<Stronghold> load(Path worldDir) throws IOException {
    Path file = worldDir.resolve(FILE);
    // A missing file reads as no strongholds, not as an error.
    if (!Files.isRegularFile(file)) return List.of();
    List<Stronghold> all = new ArrayList<>();
    try {
      JsonElement root = JsonParser.parseString(Files.readString(file));
      // An object without "strongholds" gives a null list; the loop then throws
      // NullPointerException, which is reported as malformed.
      JsonArray list = root.isJsonObject() ? root.getAsJsonObject().getAsJsonArray("strongholds") : root.getAsJsonArray();
      for (JsonElement entry : list) {
        JsonObject hold = entry.getAsJsonObject();
        all.add(new Stronghold(
            hold.has("number") ? hold.get("number").getAsInt() : all.size() + 1,
            hold.has("layer") ? hold.get("layer").getAsInt() : 0,
            text(hold, "sector"), text(hold, "structure"),
            hold.get("x").getAsInt(), hold.get("z").getAsInt()));
      }
    } catch (JsonParseException | IllegalStateException | NullPointerException | UnsupportedOperationException
        | ClassCastException | NumberFormatException malformed) {
      throw new IOException("Malformed " + FILE, malformed);
    }
    // The list handed out cannot be changed.
    return List.copyOf(all);
  }

  // Semicolons would split the row, so they leave the text.
  private static String text(JsonObject hold, String field) {
    // "North; East" becomes "North  East": the semicolon is replaced, not removed.
    return hold.has(field) ? hold.get(field).getAsString().replace(';', ' ').trim() : "";
  }

  /** The stronghold with this number, or null. */
  public static Stronghold numbered(List<Stronghold> all, int number) {
    // Numbers can repeat, and the first match is returned.
    for (Stronghold hold : all) if (hold.number() == number) return hold;
    return null;
  }

  /** One row each, {@code number;layer;sector;structure;x;z}. */
  public static List<String> rows(List<Stronghold> all) {
    List<String> rows = new ArrayList<>();
    for (Stronghold hold : all) rows.add(hold.row());
    return rows;
  }
}
