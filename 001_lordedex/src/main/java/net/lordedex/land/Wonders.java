package net.lordedex.land;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * The wonders marked on every map, read from {@code polis-wonders.json} in the world folder: an
 * array of {@code {"name", "dimension", "x", "z"}}, the dimension defaulting to the overworld.
 * Each travels as a row {@code name;dimension;x;z}.
 */
public final class Wonders {

  public static final String FILE = "polis-wonders.json";

  private final List<String> rows;

  private Wonders(List<String> rows) {
    this.rows = rows;
  }

  public static Wonders none() {
    return new Wonders(List.of());
  }

  /** The wonders of the world folder; none when there is no file, and an error when it will not read. */
  public static Wonders load(Path worldDir) throws IOException {
    Path file = worldDir.resolve(FILE);
    // A missing file, or a folder in its place, means no wonders and no error.
    if (!Files.isRegularFile(file)) return none();
    List<String> rows = new ArrayList<>();
    try {
      // A top level that is not an array, or a missing name, x or z, throws inside this block and
      // is reported as malformed.
      for (JsonElement entry : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
        JsonObject wonder = entry.getAsJsonObject();
        // Semicolons would split the row, so they leave the name.
        String name = wonder.get("name").getAsString().replace(';', ' ').trim();
        // Only the default is filled in; a dimension given in the file is used as written.
        String dimension = wonder.has("dimension") ? wonder.get("dimension").getAsString() : "minecraft:overworld";
        rows.add(name + ";" + dimension + ";" + wonder.get("x").getAsInt() + ";" + wonder.get("z").getAsInt());
      }
    } catch (JsonParseException | IllegalStateException | NullPointerException | UnsupportedOperationException malformed) {
      // Keeps the JSON failure as the cause.
      throw new IOException("Malformed " + FILE, malformed);
    }
    // An unmodifiable copy, so rows() can be handed out as is.
    return new Wonders(List.copyOf(rows));
  }

  public List<String> rows() {
    return rows;
  }
}
