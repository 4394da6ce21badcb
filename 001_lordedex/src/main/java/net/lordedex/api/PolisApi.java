package net.lordedex.api;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Where Polis and its companion mods meet. Polis installs its own side here (the zone, its
 * records, the freight board, the parties, the strongholds, and on the client the zone, the shader
 * look and the survey desk); companion mods hand in theirs (arms, calm, seeps and throats,
 * outposts, air readings, contamination, survey permission, rules for the guide).
 *
 * <p>Every getter answers a working default while nothing has been handed in, so each mod runs
 * alone. Only interfaces cross here, so the dedicated server never loads a client class. Fields
 * are volatile: installs come from the server thread, the client thread and mod setup.
 */
public final class PolisApi {

    private PolisApi() {}

    /** What Polis records when a companion mod reports to it; installed by the running server. */
    public interface Records {
        /** Arms seen in hands; one stamp per sighting in the same order, null where none. */
        List<ArmSighting.Stamp> seen(List<ArmSighting> sightings);

        /** A heart was stilled by a party; its weapons fall to the first member witnessed. */
        void heartStilled(List<UUID> party);

        /** An arm was lost, how (e.g. "lava"), and where. */
        void lost(int serial, String how, String dimension, int x, int z);

        /** An arm was kept by a player at a place. */
        void kept(int serial, UUID by, String byName, String dimension, int x, int z);

        /** Whether the weapon may still be commissioned. */
        boolean commissionOpen(String weapon);

        /** A smith made a commissioned weapon; its serial, 0 when none was issued. */
        int commissioned(String weapon, UUID smith, String smithName, String dimension, int x, int z);

        /** A seep's week closed; false when that week was already recorded or the seep is not charted. */
        boolean seepWeek(Seep seep, SeepWeek week);

        /** The oil week starting at {@code weekStart} closed: the book is tallied and said once. */
        boolean oilWeek(long weekStart);

        /** Says each band's breath day and the seeps whose cap is about to change. */
        void sayTheWeek(long now);

        /** Oil carried across the Line out of the Dark by a player, in units of an item, on foot or by train. */
        void crossed(UUID carrier, String carrierName, String itemId, int count, boolean byTrain);

        /** Oil piped across the Line from a seep, in millibuckets. */
        void piped(String seepId, long mb);
    }

    /** The freight board, for the mod that carries goods. */
    public interface Freight {
        /**
         * Goods of a posted waybill ({@link Waybill#termId}) reached their receiver by a hauler,
         * who is paid for them. Answers the units taken, 0 when none.
         */
        int hauled(String termId, UUID hauler, String haulerName, int count);
    }

    /** The parties of Polis: players and the groups they belong to. */
    public interface Parties {
        /** A player's or a group's name, null when unknown. */
        String nameOf(UUID party);

        /** Whether the two stand on the same side: the same party or a group they share. */
        boolean sameSide(UUID a, UUID b);
    }

    /** The seeps the oil mod lists, and the survey reports it holds for players. */
    public interface Seeps {
        List<Seep> listed();

        /** Spends one of the player's survey reports on the seep; false when they hold none. */
        boolean takeReport(ServerPlayer player, String seepId);
    }

    /** The throat of a seep at a time, null when the oil mod has none for it. */
    @FunctionalInterface
    public interface Throats {
        Throat of(String seepId, long now);
    }

    /** Files a survey of a seep from the client; the oil mod calls it when a survey is done. */
    @FunctionalInterface
    public interface SurveyDesk {
        void file(String seepId, int layer);
    }

    /** An outpost anyone may see on the map. */
    public record Outpost(String name, String dimension, int x, int z) {}

    private static final Records NO_RECORDS = new Records() {
        @Override public List<ArmSighting.Stamp> seen(List<ArmSighting> sightings) {
            // One null stamp per sighting, so callers can still pair stamps with sightings by
            // index. The list is immutable.
            return java.util.Collections.nCopies(sightings.size(), null);
        }
        @Override public void heartStilled(List<UUID> party) {}
        @Override public void lost(int serial, String how, String dimension, int x, int z) {}
        @Override public void kept(int serial, UUID by, String byName, String dimension, int x, int z) {}
        @Override public boolean commissionOpen(String weapon) { return false; }
        @Override public int commissioned(String weapon, UUID smith, String smithName, String dimension, int x, int z) {
            return 0;
        }
        @Override public boolean seepWeek(Seep seep, SeepWeek week) { return false; }
        @Override public boolean oilWeek(long weekStart) { return false; }
        @Override public void sayTheWeek(long now) {}
        @Override public void crossed(UUID carrier, String carrierName, String itemId, int count, boolean byTrain) {}
        @Override public void piped(String seepId, long mb) {}
    };

    private static final Parties NO_PARTIES = new Parties() {
        @Override public String nameOf(UUID party) { return null; }
        // Without a parties provider, only the same non-null id counts as the same side.
        @Override public boolean sameSide(UUID a, UUID b) { return a != null && a.equals(b); }
    };

    private static final Seeps NO_SEEPS = new Seeps() {
        @Override public List<Seep> listed() { return List.of(); }
        @Override public boolean takeReport(ServerPlayer player, String seepId) { return false; }
    };

    // Polis's own side.
    private static volatile DarkZone server;
    /**
     * Each getter reads its field into a local once, so an uninstall on another thread between the
     * null check and the call cannot hand back null.
     */
    private static volatile Records records;
    private static volatile Freight freight;
    private static volatile Parties parties;
    private static volatile Supplier<List<Stronghold>> strongholds;
    private static volatile DarkZone client;
    private static volatile BooleanSupplier shaderLook;
    private static volatile SurveyDesk surveyDesk;
    // What companion mods hand in.
    private static volatile Armoury armoury;
    private static volatile Function<MinecraftServer, Calm> calm;
    private static volatile Seeps seeps;
    private static volatile Throats throats;
    private static volatile Supplier<List<Outpost>> outposts;
    private static volatile Supplier<ZoneReading> reading;
    private static volatile Supplier<ContaminationLoad> contamination;
    private static volatile Predicate<Player> maySurvey;
    private static volatile CombatRules combatRules;
    private static volatile Object tapRules, sealRules, contaminationRules, outpostRules;

    // ---- installed by Polis ---------------------------------------------------------------------

    /** The running server's zone, records and freight board; nulls uninstall them. */
    public static void installServer(DarkZone zone, Records records, Freight freight) {
        // The three fields are written one by one, so a reader on another thread may briefly see
        // the new zone beside the old records.
        PolisApi.server = zone;
        PolisApi.records = records;
        PolisApi.freight = freight;
    }

    /** The zone and records without a freight board; {@code (null, null)} uninstalls everything. */
    public static void installServer(DarkZone zone, Records records) {
        // Also drops any installed freight board.
        installServer(zone, records, null);
    }

    public static void parties(Parties parties) {
        PolisApi.parties = parties;
    }

    public static void strongholds(Supplier<List<Stronghold>> strongholds) {
        PolisApi.strongholds = strongholds;
    }

    public static void installClient(DarkZone zone) {
        client = zone;
    }

    /** Whether a shader pack is on, as the client can tell. */
    public static void shaderLook(BooleanSupplier packOn) {
        shaderLook = packOn;
    }

    public static void surveyDesk(SurveyDesk desk) {
        surveyDesk = desk;
    }

    /** The server's zone; with none running, no Dark anywhere. */
    public static DarkZone server() {
        // A null zone means uninstalled, and the reader gets DarkZone.NONE instead.
        DarkZone zone = server;
        return zone == null ? DarkZone.NONE : zone;
    }

    public static Records records() {
        Records r = records;
        return r == null ? NO_RECORDS : r;
    }

    public static Freight freight() {
        Freight f = freight;
        return f == null ? (termId, hauler, haulerName, count) -> 0 : f;
    }

    public static Parties parties() {
        Parties p = parties;
        return p == null ? NO_PARTIES : p;
    }

    public static List<Stronghold> strongholds() {
        Supplier<List<Stronghold>> s = strongholds;
        // The supplier's list is returned as it comes, and it is asked again on every call.
        return s == null ? List.of() : s.get();
    }

    /** The client's zone; before the client has one, no Dark anywhere. */
    public static DarkZone client() {
        DarkZone zone = client;
        return zone == null ? DarkZone.NONE : zone;
    }

    public static boolean shaderLook() {
        BooleanSupplier look = shaderLook;
        // Off unless a client has said otherwise, and off when no supplier is installed.
        return look != null && look.getAsBoolean();
    }

    /** The desk surveys are filed at; without a client it files nothing. */
    public static SurveyDesk surveyDesk() {
        SurveyDesk desk = surveyDesk;
        return desk == null ? (seepId, layer) -> {} : desk;
    }

    // ---- handed in by companion mods ------------------------------------------------------------

    public static void armoury(Armoury armoury) {
        PolisApi.armoury = armoury;
    }

    public static Armoury armoury() {
        Armoury a = armoury;
        return a == null ? Armoury.NONE : a;
    }

    /** How the calm in force is read; it answers null when there is none. */
    public static void calmFrom(Function<MinecraftServer, Calm> calm) {
        PolisApi.calm = calm;
    }

    /** The calm in force, or null when there is none. */
    public static Calm calm(MinecraftServer server) {
        Function<MinecraftServer, Calm> c = calm;
        // Without a calm source, the answer is null, the same as "no calm in force".
        return c == null ? null : c.apply(server);
    }

    public static void seeps(Seeps seeps) {
        PolisApi.seeps = seeps;
    }

    public static Seeps seeps() {
        Seeps s = seeps;
        return s == null ? NO_SEEPS : s;
    }

    public static void throat(Throats throats) {
        PolisApi.throats = throats;
    }

    /** The seep's throat now, or null when nobody reports one. */
    public static Throat throat(String seepId, long now) {
        Throats t = throats;
        // Null both when no oil mod reports and when it has no throat for the seep.
        return t == null ? null : t.of(seepId, now);
    }

    public static void publicOutposts(Supplier<List<Outpost>> outposts) {
        PolisApi.outposts = outposts;
    }

    public static List<Outpost> publicOutposts() {
        Supplier<List<Outpost>> o = outposts;
        List<Outpost> listed = o == null ? null : o.get();
        // A supplier that answers null reads as an empty list.
        return listed == null ? List.of() : listed;
    }

    /** The air reading on the client, handed in by the air mod. */
    public static void reading(Supplier<ZoneReading> reading) {
        PolisApi.reading = reading;
    }

    public static ZoneReading reading() {
        Supplier<ZoneReading> r = reading;
        ZoneReading read = r == null ? null : r.get();
        return read == null ? ZoneReading.NONE : read;
    }

    public static boolean readingsInstalled() {
        // Tells a missing air mod apart from one that reports ZoneReading.NONE.
        return reading != null;
    }

    public static void contamination(Supplier<ContaminationLoad> contamination) {
        PolisApi.contamination = contamination;
    }

    public static ContaminationLoad contamination() {
        Supplier<ContaminationLoad> c = contamination;
        ContaminationLoad load = c == null ? null : c.get();
        return load == null ? ContaminationLoad.NONE : load;
    }

    /** Who may survey the Dark onto the map; everyone while no mod says otherwise. */
    public static void maySurvey(Predicate<Player> may) {
        maySurvey = may;
    }

    public static boolean maySurvey(Player player) {
        Predicate<Player> may = maySurvey;
        // With no predicate installed, everyone may survey.
        return may == null || may.test(player);
    }

    // The rules other mods play by, for the guide; a topic is shown only when its rules are in.

    public static void combatRules(CombatRules rules) {
        combatRules = rules;
    }

    public static CombatRules combatRules() {
        // Null until the arms mod hands its rules in. The guide keys whether the topic is shown on
        // that.
        return combatRules;
    }

    public static void tapRules(Object rules) {
        tapRules = rules;
    }

    public static Object tapRules() {
        return tapRules;
    }

    public static void sealRules(Object rules) {
        sealRules = rules;
    }

    public static Object sealRules() {
        return sealRules;
    }

    public static void contaminationRules(Object rules) {
        contaminationRules = rules;
    }

    public static Object contaminationRules() {
        return contaminationRules;
    }

    public static void outpostRules(Object rules) {
        outpostRules = rules;
    }

    public static Object outpostRules() {
        return outpostRules;
    }
}
