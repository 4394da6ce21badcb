package net.lordedex.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lordedex.PolisMod;
import net.lordedex.land.Commons;
import net.lordedex.land.Veil;

/**
 * The world's rules, read from polis-rules.json in the world folder: the veil and the commons,
 * the energy basket, the dark market's wares, the clocks, and where the Gazette is. Whatever the
 * file leaves out keeps its default, and a world without the file plays by the defaults.
 */
public final class Rules {

    private static final String FILE = "polis-rules.json";
    /**
     * Gson builds Rules through the private constructor, so field initialisers run and omitted
     * fields keep defaults; a field written as null in the file comes back null, which filled
     * repairs.
     */
    private static final Gson GSON = new Gson();

    /** The Gazette's address, such as http://host:port/; blank keeps the Gazette off. */
    private String gazette = "";
    /** Whether the witness folds every block change nobody answers for, not only those on held land. */
    private boolean everyBlockChange;
    /** Null until read; an absent veil draws everything, an absent commons has no areas. */
    private Veil veil;
    private Commons commons;
    /** The fuels in one basket of energy and how many of each; the energy price is what it costs. */
    private Map<String, Integer> energyBasket = defaultBasket();
    /** The dark market's table, in the order shown. */
    private List<Ware> wares = defaultWares();
    private Clocks clocks = new Clocks();

    /** One line of the dark market: {@code count} of {@code item} for {@code coins} times the index. */
    public record Ware(String item, int count, int coins) {}

    /** Built only through {@link #defaults} or by Gson from the file. */
    private Rules() {}

    /** The rules of a world without a rules file. Cheap, and needs no server. */
    public static Rules defaults() {
        return new Rules().filled();
    }

    /** The world's rules; an unreadable file is logged and the defaults are used. */
    public static Rules load(Path worldRoot) {
        Path file = worldRoot.resolve(FILE);
        // A missing file, or a directory in its place, gives the defaults without logging.
        if (!Files.isRegularFile(file)) {
            return defaults();
        }
        try (Reader in = Files.newBufferedReader(file)) {
            // fromJson gives null for an empty file, so that falls back to the defaults too.
            Rules read = GSON.fromJson(in, Rules.class);
            return read == null ? defaults() : read.filled();
        } catch (IOException | RuntimeException unreadable) {
            PolisMod.LOGGER.error("Polis: " + file + " could not be read; the world plays by the default rules",
                    unreadable);
            return defaults();
        }
    }

    /** Puts a default wherever the file left a part out. */
    private Rules filled() {
        if (gazette == null) gazette = "";
        if (veil == null) veil = Veil.open();
        if (commons == null) commons = Commons.none();
        if (energyBasket == null) energyBasket = defaultBasket();
        if (wares == null) wares = defaultWares();
        // Only the Clocks object is replaced; a field inside it written as null stays null, which
        // driftMillis allows for in driftHours.
        if (clocks == null) clocks = new Clocks();
        return this;
    }

    private static Map<String, Integer> defaultBasket() {
        // Insertion order keeps the fuels in a fixed order.
        Map<String, Integer> fuels = new LinkedHashMap<>();
        fuels.put("minecraft:coal", 8);
        fuels.put("minecraft:charcoal", 8);
        return fuels;
    }

    private static List<Ware> defaultWares() {
        List<Ware> table = new ArrayList<>();
        table.add(new Ware("minecraft:torch", 16, 2));
        table.add(new Ware("minecraft:bread", 8, 3));
        table.add(new Ware("minecraft:arrow", 16, 4));
        table.add(new Ware("minecraft:ender_pearl", 1, 12));
        table.add(new Ware("minecraft:golden_apple", 1, 40));
        return table;
    }

    public String gazette() {
        return gazette;
    }

    public boolean everyBlockChange() {
        return everyBlockChange;
    }

    public Veil veil() {
        return veil;
    }

    public Commons commons() {
        return commons;
    }

    public Map<String, Integer> energyBasket() {
        return energyBasket;
    }

    public List<Ware> wares() {
        return wares;
    }

    public Clocks clocks() {
        return clocks;
    }

    /** Every span and count the services time themselves by. Fields keep their defaults when the file omits them. */
    public static final class Clocks {
        private static final long MINUTE = 60_000L;
        private static final long HOUR = 60L * MINUTE;
        private static final long DAY = 24L * HOUR;

        /** Away from the keyboard after this long without a packet; idle time earns no play time. */
        private long idleMillis = 5L * MINUTE;
        /** How long a box takes to drift back, per band of the Dark, in hours; the last entry serves deeper bands. */
        private long[] driftHours = {168L, 144L, 120L, 96L, 72L, 48L, 24L};
        private int driftWeeklyCap = 20;
        /**
         * Ten hours of play, 36,000 seconds, and seven days since first seen.
         */
        private long seasonedSeconds = 10L * 3600L;
        private long seasonedMillis = 7L * DAY;
        private int minTermMinutes = 60;
        private long contestOnlineSeconds = 30L * 60L;
        private long abstainGraceMillis = 2L * DAY;
        private long dormantMaxMillis = 14L * DAY;
        private int judgeSeatPerActive = 5;
        private int reaperSeatPerActive = 8;
        private int reaperSeatPerRenegade = 2;
        private int assemblyMin = 3;
        private boolean defaultJudgment;
        private int assembly = 5;
        private int noteMinCoin = 100;
        private long successionMillis = 14L * DAY;
        private long orderExpiryMillis = 14L * DAY;
        private long activeMillis = 7L * DAY;
        private long homesteadDormantMillis = 30L * DAY;
        private long flightGraceSeconds = 300L;
        private int bountyMinCoin = 50;
        private long bountyReturnMillis = 14L * DAY;

        public long idleMillis() { return idleMillis; }

        /** The drift of one band; a band past the table takes the last entry, and no table means none. */
        public long driftMillis(int layer) {
            if (driftHours == null || driftHours.length == 0) return 0L;
            // Layers are clamped to the table: a negative layer takes entry 0, 168 hours or
            // 604,800,000 ms, and layer 9 of seven entries takes the last, 24 hours or 86,400,000
            // ms.
            return driftHours[Math.max(0, Math.min(layer, driftHours.length - 1))] * HOUR;
        }

        /** The longest drift over the first {@code bands} bands: how far back the drift book must remember. */
        public long longestDriftMillis(int bands) {
            long longest = 0L;
            // Bands of zero or less give 0; the loop is kept because a file may order the table so
            // the first entry is not the longest.
            for (int layer = 0; layer < bands; layer++) longest = Math.max(longest, driftMillis(layer));
            return longest;
        }

        public int driftWeeklyCap() { return driftWeeklyCap; }
        public long seasonedSeconds() { return seasonedSeconds; }
        public long seasonedMillis() { return seasonedMillis; }
        public int minTermMinutes() { return minTermMinutes; }
        public long contestOnlineSeconds() { return contestOnlineSeconds; }
        public long abstainGraceMillis() { return abstainGraceMillis; }
        public long dormantMaxMillis() { return dormantMaxMillis; }
        public int judgeSeatPerActive() { return judgeSeatPerActive; }
        public int reaperSeatPerActive() { return reaperSeatPerActive; }
        public int reaperSeatPerRenegade() { return reaperSeatPerRenegade; }
        public int assemblyMin() { return assemblyMin; }
        public boolean defaultJudgment() { return defaultJudgment; }
        public int assembly() { return assembly; }
        public int noteMinCoin() { return noteMinCoin; }
        public long successionMillis() { return successionMillis; }
        public long orderExpiryMillis() { return orderExpiryMillis; }
        public long activeMillis() { return activeMillis; }
        public long homesteadDormantMillis() { return homesteadDormantMillis; }
        public long flightGraceSeconds() { return flightGraceSeconds; }
        public int bountyMinCoin() { return bountyMinCoin; }
        public long bountyReturnMillis() { return bountyReturnMillis; }
    }
}
