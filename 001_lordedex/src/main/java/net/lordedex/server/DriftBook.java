package net.lordedex.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * The drift book, in its own file in the world folder: when each player last rolled each personal
 * box, and how far each has spent the week's renewals. Times are drift-clock times. Rolls older
 * than the longest drift are forgotten, and the book's records then begin at that horizon.
 */
public final class DriftBook {

    private static final String FILE = "polis-drift.json";
    private static final Gson GSON = new Gson();
    /** Writes are held back at most this long (wall time); closing writes what is left. */
    private static final long WRITE_MILLIS = 60_000L;

    /** What the file holds. Plain fields, so it saves as it is. */
    private static final class Pages {
        /** The drift-clock time from which the rolls are complete. */
        long since;
        /** "box player" to when that player last rolled that box. */
        Map<String, Long> rolls = new LinkedHashMap<>();
        /** Player to the spent-until mark of their renewals. */
        Map<String, Long> spent = new LinkedHashMap<>();
    }

    private final Path file;
    private final Pages pages;
    private final long longest;
    private final BiConsumer<String, Throwable> onError;
    private boolean dirty;
    private long written;
    private boolean closed;

    private DriftBook(Path file, Pages pages, long longest, BiConsumer<String, Throwable> onError) {
        this.file = file;
        this.pages = pages;
        this.longest = longest;
        this.onError = onError;
    }

    /** Opens the book of the world; an unreadable book is kept aside and a fresh one begun. */
    public static DriftBook open(Path worldRoot, long driftNow, long longestDriftMillis,
                                 BiConsumer<String, Throwable> onError) {
        Path file = worldRoot.resolve(FILE);
        Pages pages = null;
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // An empty file gives null here and is handled as a fresh book.
                pages = GSON.fromJson(in, Pages.class);
            } catch (IOException | RuntimeException unreadable) {
                onError.accept("Polis: " + file + " could not be read; the drift starts afresh", unreadable);
                try {
                    // The copy keeps the bad file aside; the original stays until the next write
                    // replaces it.
                    Files.copy(file, file.resolveSibling(FILE + ".unreadable"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException kept) {
                    onError.accept("Polis: " + file + " could not be kept aside", kept);
                }
            }
        }
        boolean fresh = pages == null;
        if (fresh) {
            pages = new Pages();
            pages.since = driftNow;
        }
        // A file written by hand may leave a map out.
        if (pages.rolls == null) pages.rolls = new LinkedHashMap<>();
        if (pages.spent == null) pages.spent = new LinkedHashMap<>();
        // A negative longest drift counts as zero, so the horizon never falls after now.
        DriftBook book = new DriftBook(file, pages, Math.max(0L, longestDriftMillis), onError);
        // The single bar makes prune run even for a fresh book. A fresh book starts dirty, so it
        // reaches disk on the next write or on close.
        book.dirty = fresh | book.prune(driftNow);
        return book;
    }

    /** When the player last rolled the box, or null when the book has no record of it. */
    public Long rolledAt(String boxId, UUID player) {
        return pages.rolls.get(key(boxId, player));
    }

    public void rolled(String boxId, UUID player, long rolledAt, long now) {
        pages.rolls.put(key(boxId, player), rolledAt);
        // Each roll also clears what has passed the horizon by now, and spending that has run out.
        prune(now);
        changed();
    }

    /** The drift-clock time from which the book's rolls are complete. */
    public long since() {
        return pages.since;
    }

    public long spentUntil(UUID player) {
        return pages.spent.getOrDefault(player.toString(), 0L);
    }

    public void spent(UUID player, long until) {
        pages.spent.put(player.toString(), until);
        changed();
    }

    /** Writes what is left; later changes are kept in memory only. */
    public void close() {
        if (dirty) write();
        closed = true;
    }

    private static String key(String boxId, UUID player) {
        return boxId + " " + player;
    }

    /** Forgets rolls past the horizon and marks spending already over; true if anything went. */
    private boolean prune(long now) {
        // Example: now 1,000,000 and longest 600,000 give horizon 400,000. A roll at 399,999 goes,
        // and since rises to at least 400,000.
        long horizon = now - longest;
        boolean gone = pages.rolls.values().removeIf(at -> at < horizon);
        // Past the horizon a missing roll may be an old one, so the records begin there.
        if (gone) pages.since = Math.max(pages.since, horizon);
        // The single bar prunes both maps. A spent-until mark equal to now is already over.
        return pages.spent.values().removeIf(until -> until <= now) | gone;
    }

    private void changed() {
        dirty = true;
        // written starts at 0, so the first change writes at once. After that, changes within a
        // minute of the last write wait for a later change or close. Once closed, changes only set
        // dirty.
        if (!closed && System.currentTimeMillis() - written >= WRITE_MILLIS) write();
    }

    /** Writes to a side file first, so a crash mid-write leaves the last book whole. */
    private void write() {
        // This is set before trying, so a failed write is not retried for another minute. dirty
        // stays set, so close tries again.
        written = System.currentTimeMillis();
        Path temp = file.resolveSibling(FILE + ".tmp");
        try {
            try (Writer out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(pages, out);
            }
            // Where the file system cannot move atomically this throws and is reported, and the
            // old book stays as it was.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            dirty = false;
        } catch (IOException | RuntimeException failed) {
            onError.accept("Polis: the drift book could not be written to " + file, failed);
        }
    }
}
