package net.lordedex.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.lordedex.PolisMod;

/**
 * The player's client preferences, kept in polis-client.json in the game folder so they follow
 * the player from world to world. Read on first use, written on every change.
 */
public final class Settings {

    /** What the file holds; plain fields so Gson can read a file written by an older build. */
    private static final class Saved {
        boolean hideHuntCells;
        /** "always", "toggle", "hold"; anything else shows the labels while the key is held. */
        String hudLabels = "press";
        boolean inspect;
        /** Null until the player folds or unfolds the rail, so the layout's default holds. */
        Boolean railFolded;
        List<String> pinned = new ArrayList<>();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Cached after the first read; each setter changes it and writes the whole file again.
     */
    private static Saved saved;

    private Settings() {}

    public static boolean hideHuntCells() { return read().hideHuntCells; }

    public static void hideHuntCells(boolean hidden) {
        read().hideHuntCells = hidden;
        save();
    }

    public static String hudLabels() {
        String mode = read().hudLabels;
        // A file may set the field to null; it reads as empty, which counts as held.
        return mode == null ? "" : mode;
    }

    /** The layout inspector; switched on by hand in the file, for finding out why a screen looks as it does. */
    public static boolean inspect() { return read().inspect; }

    /** Whether the rail is folded, or the given default while the player has never chosen. */
    public static boolean railFolded(boolean defaultFolded) {
        Boolean folded = read().railFolded;
        return folded == null ? defaultFolded : folded;
    }

    public static void foldRail(boolean folded) {
        read().railFolded = folded;
        save();
    }

    /** Goods pinned to the top of the market's lists. */
    public static boolean pinned(String itemId) { return read().pinned.contains(itemId); }

    public static void pin(String itemId, boolean pinned) {
        List<String> all = read().pinned;
        // Removed first, so pinning twice keeps a single entry.
        all.remove(itemId);
        if (pinned) all.add(itemId);
        save();
    }

    private static Path file() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("polis-client.json");
    }

    private static Saved read() {
        if (saved != null) return saved;
        // Defaults are in place before reading, so a missing or unreadable file leaves them, and
        // the read is not tried again while the game runs. The next change then writes these
        // defaults over that file.
        saved = new Saved();
        Path file = file();
        if (!Files.isRegularFile(file)) return saved;
        try (Reader reader = Files.newBufferedReader(file)) {
            Saved read = GSON.fromJson(reader, Saved.class);
            // An empty file parses to null and keeps the defaults. Gson builds Saved through its
            // constructor, so keys missing from the file keep the values above; a key set to null
            // does not.
            if (read != null) saved = read;
            // A file written by hand may drop the list; the setters need it.
            if (saved.pinned == null) saved.pinned = new ArrayList<>();
        } catch (IOException | JsonParseException unreadable) {
            PolisMod.LOGGER.warn("Polis: could not read {}", file);
        }
        return saved;
    }

    private static void save() {
        Path file = file();
        try (Writer writer = Files.newBufferedWriter(file)) {
            // Only reached through a setter that has just called read(), so saved is set here.
            GSON.toJson(saved, writer);
        } catch (IOException failed) {
            PolisMod.LOGGER.warn("Polis: could not write {}", file);
        }
    }
}
