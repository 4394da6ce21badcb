package net.lordedex.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.lordedex.PolisMod;
import net.lordedex.client.screen.MapTiles;
import net.lordedex.server.Naming;

/**
 * Map pins. Kept in the world save alongside the map tiles, so they belong to
 * the world you are looking at rather than to whoever logged in last.
 */
public final class Pins {

    public record Pin(String name, String dimension, int blockX, int blockZ,
                      long at, boolean death, int colour) {
        public boolean coloured() { return colour != 0; }
    }

    /** Makes an RGB colour fully opaque. Callers keep 0 for a plain pin. */
    public static int chosen(int rgb) { return 0xFF000000 | (rgb & 0xFFFFFF); }

    public static final int MOST = 64;
    public static final int MAX_NAME = 24;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final List<Pin> pins = new ArrayList<>();
    private static Path file;
    private static long revision;

    private Pins() {}

    /** Bumps whenever the pin list changes. */
    public static long revision() { return revision; }

    /** The pins set in the dimension you are standing in. */
    public static List<Pin> here() {
        settle();
        String dimension = ClientState.dimension();
        // The cached list is rebuilt only when the revision has moved or the player changed
        // dimension; hereAt starts at -1 so the first call always builds it.
        if (revision != hereAt || !dimension.equals(hereIn)) {
            List<Pin> mine = new ArrayList<>();
            for (Pin pin : pins) if (pin.dimension().equals(dimension)) mine.add(pin);
            // An unmodifiable copy, so callers cannot edit the cache or the pin list through it.
            here = List.copyOf(mine);
            hereAt = revision;
            hereIn = dimension;
        }
        return here;
    }

    private static List<Pin> here = List.of();
    private static long hereAt = -1;
    private static String hereIn = "";

    public static List<Pin> all() {
        settle();
        return List.copyOf(pins);
    }

    public static boolean full() {
        settle();
        return pins.size() >= MOST;
    }

    public static boolean add(String name, int blockX, int blockZ) {
        return add(name, blockX, blockZ, 0);
    }

    public static boolean add(String name, int blockX, int blockZ, int colour) {
        settle();
        String called = Naming.clean(name, MAX_NAME);
        // A name that cleans down to nothing falls back to the coordinates, e.g. "120, -45".
        if (called.isEmpty()) called = blockX + ", " + blockZ;
        String dimension = ClientState.dimension();
        // A new pin replaces any ordinary pin already on the same square.
        pins.removeIf(pin -> !pin.death() && pin.dimension().equals(dimension)
                && pin.blockX() == blockX && pin.blockZ() == blockZ);
        // Death pins count toward MOST, so a grave can leave room for one fewer ordinary pin.
        if (pins.size() >= MOST) return false;
        pins.add(new Pin(called, dimension, blockX, blockZ, System.currentTimeMillis(),
                false, colour == 0 ? 0 : chosen(colour)));
        changed();
        return true;
    }

    /**
     * Renames a pin and recolours it. Blank keeps the name it had, and 0 takes the
     * colour away. The pin stays where it was set.
     */
    public static Pin edit(Pin pin, String name, int colour) {
        settle();
        int index = pins.indexOf(pin);
        // Returns null when the pin is no longer in the list or is a grave; graves cannot be
        // edited.
        if (index < 0 || pin.death()) return null;
        String called = Naming.clean(name, MAX_NAME);
        if (called.isEmpty()) called = pin.name();
        Pin edited = new Pin(called, pin.dimension(), pin.blockX(), pin.blockZ(),
                pin.at(), false, colour == 0 ? 0 : chosen(colour));
        pins.set(index, edited);
        changed();
        return edited;
    }

    /** One grave at a time: a new death replaces the previous one rather than stacking. */
    public static void died(int blockX, int blockZ) {
        settle();
        pins.removeIf(Pin::death);
        // Graves bypass the MOST limit, so the list can briefly hold MOST ordinary pins plus the
        // grave.
        pins.add(new Pin("", ClientState.dimension(), blockX, blockZ,
                System.currentTimeMillis(), true, 0));
        changed();
    }

    public static void remove(Pin pin) {
        settle();
        if (pins.remove(pin)) changed();
    }

    /** Forgets which world we are in, writing anything not yet written. */
    public static void forget() {
        // Saves before clearing; clearing first would write an empty list over the world's pins.
        save();
        pins.clear();
        file = null;
        // Bumped so the cache in here() rebuilds on its next call.
        revision++;
    }

    private static void changed() {
        revision++;
        save();
    }

    /** Loads the pins file whenever the world folder changes, saving the old one first. */
    private static void settle() {
        Path folder = MapTiles.worldFolder();
        // With no world folder, every call keeps the current list and file as they are.
        if (folder == null) return;                 // not in a world yet
        Path wanted = folder.resolve("pins.json");
        if (wanted.equals(file)) return;
        // Writes the previous world's pins before switching, since the list is about to be
        // cleared.
        if (file != null) save();
        file = wanted;
        pins.clear();
        // Bumped even when no file exists, so here() drops pins from the previous world.
        revision++;
        if (!Files.isRegularFile(file)) return;
        try (Reader reader = Files.newBufferedReader(file)) {
            List<Pin> read = GSON.fromJson(reader, new TypeToken<List<Pin>>() {}.getType());
            if (read != null) for (Pin pin : read) {
                // Entries with a missing dimension or name are dropped, because here() and edit
                // would call methods on those fields.
                if (pin != null && pin.dimension() != null && pin.name() != null) pins.add(pin);
            }
        } catch (IOException | JsonSyntaxException unreadable) {
            PolisMod.LOGGER.warn("Polis: could not read {}", file);
            // A partly read file is discarded entirely; the next save will then overwrite it with
            // whatever the list holds.
            pins.clear();
        }
    }

    private static void save() {
        if (file == null) return;
        try {
            // The world folder may not exist yet when the first pin is set.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(pins, writer);
            }
        } catch (IOException failed) {
            PolisMod.LOGGER.warn("Polis: could not write {}", file);
        }
    }

    // ---- the graveyard -----------------------------------------------------

    private static boolean wasDead;

    /** Called from the client tick. Spots you going from alive to dead. */
    public static void watch() {
        Minecraft client = Minecraft.m_91087_();
        // Reset with no player, so a new player entity that is already dead still counts as a
        // fresh death.
        if (client.f_91074_ == null) { wasDead = false; return; }
        boolean dead = client.f_91074_.m_21224_();
        // Only the alive-to-dead edge drops a grave; staying dead over many ticks adds no pins.
        if (dead && !wasDead) {
            died(client.f_91074_.m_146903_(), client.f_91074_.m_146907_());
        }
        wasDead = dead;
    }
}
