package net.lordedex.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.screen.Gfx;

/**
 * The strip of notes at the top of the HUD. Standing hands it the ground each tick; a note is
 * spoken when it first appears and then left to the icon row, while the notes about what lies
 * ahead stay spoken as long as the player is on the move.
 */
public final class Ribbon {

    /** What a note is about. The icon row keeps one sign per fact. */
    public enum Fact {
        AIR_CLEAN, AIR_WATCH, BARRED, BORDER, BOUNTY, CONTAMINATED, CORRIDOR, DARK_AIR, DARK_ZONE, DEBT,
        FREE_WAY, GUEST, HELD, HUNTED, HUNTING, LINE, LOAD, NERVE, RENEGADE, SEEP, TOLLED, YOURS
    }

    /**
     * The icon a note puts on the HUD row, with its figure and how hard it is marked (0 plain, 1 watch,
     * 2 danger). A sign onto another fact adds its level as marks on that fact's sign instead.
     */
    public record Sign(HudIcon icon, String figure, int level, Fact onto) {
        /**
         * No fact to mark onto: the sign stands on its own.
         */
        public static Sign of(HudIcon icon) { return new Sign(icon, "", 0, null); }

        public static Sign of(HudIcon icon, String figure) { return new Sign(icon, figure, 0, null); }

        public static Sign of(HudIcon icon, String figure, int level) { return new Sign(icon, figure, level, null); }

        /** Marks onto the sign of another fact; stands on its own with the icon when that fact shows none. */
        public static Sign onto(Fact fact, HudIcon icon, String figure, int level) {
            return new Sign(icon, figure, level, fact);
        }
    }

    /** One thing said, known by its identity so it is spoken once however often it is read. */
    public record Note(Fact fact, String key, List<String> args, String identity, Sign sign) {
        public Note(Fact fact, String key, List<String> args, String identity) {
            this(fact, key, args, identity, null);
        }

        /** A note whose figures are part of it: a new figure is news. */
        public static Note of(Fact fact, String key, String... args) {
            // The identity holds every figure: of(f, "k", "3", "x") is "k=3/x"; with no arguments
            // it is the key itself.
            return new Note(fact, key, List.of(args), args.length == 0 ? key : key + "=" + String.join("/", args));
        }

        /** The way to something: the distance changes as the player walks, the note stays the same. */
        public static Note toward(Fact fact, String key, String where) {
            // The identity is the key alone, so a new distance keeps the time the note was first
            // read.
            return new Note(fact, key, List.of(where), key);
        }

        /** As above with one more word: a changing figure keeps the note, another holder's name does not. */
        public static Note toward(Fact fact, String key, String where, String extra, boolean figure) {
            // With figure true the extra word is left out of the identity; with false it becomes
            // "key=extra", so a new holder's name is spoken afresh.
            return new Note(fact, key, List.of(where, extra), figure ? key : key + "=" + extra);
        }

        public Note shown(Sign sign) { return new Note(fact, key, args, identity, sign); }

        String text() { return I18n.m_118938_(key, args.toArray()); }
    }

    /** One tick's reading: whose ground, what is here, what lies ahead, what is said, and whether moving. */
    public record Ground(String holderName, List<Note> here, List<Note> ahead, List<Note> said, boolean moving) {}

    /** A sign as the icon row draws it, with the marks other facts put onto it. */
    record Shown(Fact fact, HudIcon icon, String figure, int level, int marks) {}

    private static final long SPOKEN_MILLIS = 5_000;
    private static final long FADE_MILLIS = 1_000;
    private static final int MOST_LINES = 4;
    private static final int LINE_H = 11;
    private static final int TOP = 4;
    private static final int PAD = 3;

    /**
     * Null until the first reading and after forget; then the strip and the icon row show nothing.
     */
    private static Ground ground;
    /** When each note now standing was first read. */
    private static final Map<String, Long> since = new HashMap<>();
    private static String holder = "";
    private static long holderSince;

    private Ribbon() {}

    /** This tick's reading. */
    public static void ground(Ground now) {
        long at = System.currentTimeMillis();
        Map<String, Long> kept = new HashMap<>();
        // Notes carried over keep their first time and new ones start now. A note missing from a
        // reading is dropped, so one that leaves and comes back is spoken again.
        for (Note note : all(now)) kept.put(note.identity(), since.getOrDefault(note.identity(), at));
        since.clear();
        since.putAll(kept);
        // The holder is named on stepping onto new ground, not on leaving it.
        if (!now.holderName().equals(holder)) {
            holder = now.holderName();
            // Stepping onto unheld ground, an empty name, clears the timer rather than naming
            // nobody; lines reads 0 as nothing to say.
            holderSince = holder.isEmpty() ? 0 : at;
        }
        ground = now;
    }

    public static void forget() {
        ground = null;
        since.clear();
        holder = "";
        holderSince = 0;
    }

    /** The height the strip takes now; 0 when it has nothing to say. */
    public static int reserved(Font font, int screenWidth) {
        int lines = lines(System.currentTimeMillis()).size();
        // Three lines take 3 * 11 + 2 * 3 = 39 px.
        return lines == 0 ? 0 : lines * LINE_H + 2 * PAD;
    }

    public static void draw(Gfx g, Font font, int screenWidth, int screenHeight) {
        long at = System.currentTimeMillis();
        List<Line> lines = lines(at);
        if (lines.isEmpty()) return;
        int wide = 0;
        for (Line line : lines) wide = Math.max(wide, font.m_92895_(line.text()));
        // Kept to half the screen so the icon groups at either side stay clear.
        wide = Math.min(wide, screenWidth / 2);
        int left = (screenWidth - wide) / 2;
        g.fill(left - PAD, TOP, left + wide + PAD, TOP + lines.size() * LINE_H + 2 * PAD, 0x90000000);
        int y = TOP + PAD;
        for (Line line : lines) {
            String text = fit(font, line.text(), wide);
            // Strength 0..1 scales to 0..255, so 0.2 gives 51, under 0x40, and is skipped. The
            // colours passed in are plain RGB, and the alpha goes into the top byte.
            int alpha = (int) (0xFF * line.alpha());
            // Below a quarter the font would draw at full strength, so faint lines are left out.
            if (alpha >= 0x40) g.centeredText(font, text, screenWidth / 2, y, (alpha << 24) | line.colour());
            y += LINE_H;
        }
    }

    /** The merged signs of the notes now standing, for the icon row. */
    static List<Shown> signs() {
        // Keeps the notes' order (here, then ahead, then said), so a fact's first sign decides its
        // icon and its place in the row.
        Map<Fact, Shown> signs = new LinkedHashMap<>();
        if (ground == null) return List.of();
        List<Note> notes = all(ground);
        for (Note note : notes) {
            Sign sign = note.sign();
            if (sign != null && sign.onto() == null && !signs.containsKey(note.fact()))
                signs.put(note.fact(), new Shown(note.fact(), sign.icon(), sign.figure(), sign.level(), 0));
        }
        // Marks go on only after every standing sign is in, so a mark finds its fact whatever
        // order the notes came in. Marks keep the highest level rather than a sum: 1 and 2 give 2.
        for (Note note : notes) {
            Sign sign = note.sign();
            if (sign == null || sign.onto() == null) continue;
            Shown on = signs.get(sign.onto());
            if (on != null) {
                // A standing figure wins; the mark's figure only fills an empty one.
                String figure = on.figure().isEmpty() ? sign.figure() : on.figure();
                signs.put(sign.onto(), new Shown(on.fact(), on.icon(), figure, on.level(), Math.max(on.marks(), sign.level())));
            } else if (sign.icon() != null) {
                // With no sign of its own, the fact shows the marking icon at plain level, the
                // mark's level as its marks; later marks onto it merge through the branch above. A
                // mark without an icon is dropped.
                signs.put(sign.onto(), new Shown(sign.onto(), sign.icon(), sign.figure(), 0, sign.level()));
            }
        }
        return new ArrayList<>(signs.values());
    }

    private record Line(String text, int colour, float alpha) {}

    /** What the strip says now: the holder's name on arrival, fresh notes, and the way ahead while moving. */
    private static List<Line> lines(long at) {
        List<Line> lines = new ArrayList<>();
        if (ground == null) return lines;
        if (holderSince > 0 && at - holderSince < SPOKEN_MILLIS)
            lines.add(new Line(holder, 0xFFE7C6, fade(at, holderSince)));
        for (Note note : ground.here()) fresh(lines, note, at, 0xFFFFFF);
        for (Note note : ground.said()) fresh(lines, note, at, 0xE0C080);
        for (Note note : ground.ahead()) {
            // While moving, the way ahead shows at full strength however old the note is.
            if (ground.moving()) lines.add(new Line(note.text(), 0xA8D8FF, 1f));
            else fresh(lines, note, at, 0xA8D8FF);
        }
        // At most four lines, in this order: holder, here, said, ahead; the rest are dropped, not
        // queued.
        return lines.size() > MOST_LINES ? lines.subList(0, MOST_LINES) : lines;
    }

    private static void fresh(List<Line> lines, Note note, long at, int colour) {
        long first = since.getOrDefault(note.identity(), at);
        if (at - first < SPOKEN_MILLIS) lines.add(new Line(note.text(), colour, fade(at, first)));
    }

    /** Full strength, then fading out over the last second. */
    private static float fade(long at, long from) {
        long left = SPOKEN_MILLIS - (at - from);
        // At 4.5 s there is 0.5 s left, so 0.5 strength.
        return left >= FADE_MILLIS ? 1f : Math.max(0f, left / (float) FADE_MILLIS);
    }

    /** The text cut to the width, with an ellipsis where it was cut. */
    static String fit(Font font, String text, int wide) {
        if (font.m_92895_(text) <= wide) return text;
        int end = text.length();
        while (end > 0 && font.m_92895_(text.substring(0, end) + "…") > wide) end--;
        return text.substring(0, end) + "…";
    }

    private static List<Note> all(Ground ground) {
        // Signs follow this order: here, ahead, then said.
        List<Note> notes = new ArrayList<>(ground.here());
        notes.addAll(ground.ahead());
        notes.addAll(ground.said());
        return notes;
    }
}
