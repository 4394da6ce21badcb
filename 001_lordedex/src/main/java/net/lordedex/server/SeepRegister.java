package net.lordedex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.api.PolisApi;
import net.lordedex.api.Seep;
import net.lordedex.api.SeepSeason;
import net.lordedex.api.SeepWeek;
import net.lordedex.api.Throat;
import net.lordedex.law.Hex;
import net.lordedex.market.EnergyPrice;
import net.lordedex.money.Currency;

/**
 * The charted-seep register: filing a surveyed seep as a named,
 * broadcast well, recording each charted seep's closed weeks, the
 * weekly oil book announcements, and the export of the charted wells.
 */
public final class SeepRegister {
    private SeepRegister() {
    }

    /** The seep's current throat from {@link PolisApi}, or its stored
        fixed cap and flow when the API reports none. */
    public static Throat throat(ChartedSeep seep, long now) {
        // A null from the API falls back to the cap and flow copied from the survey when the seep
        // was charted, so a throat is always returned.
        Throat told = PolisApi.throat(seep.id, now);
        return told != null ? told : Throat.fixed(seep.weeklyCap, seep.flowPerHour);
    }

    /** File a surveyed seep, looked up in {@code listed} by id. A seep
        that is already charted takes a point claim for the filer,
        unless they already hold one; otherwise the seep is named,
        charted and announced. Either way one survey report is spent
        through {@code claimReport}. Result: {@code "polis.msg.*"}, or
        an {@code "polis.err.*"}. */
    public static Result file(PolisState polis, ServerPlayer player,
            Map<String, Seep> listed, String id, String typed, Predicate<String> claimReport) {
        Seep target = listed.get(id);
        if (target == null) {
            return Result.fail("polis.err.survey_unknown");
        }
        // The lookup uses the listed id as it stands, but new wells are stored under the cleaned
        // id; a seep is found as charted only if the two agree.
        ChartedSeep charted = polis.seeps.get(target.id());
        UUID holder = player.m_20148_();
        String charter = Naming.clean(player.m_36316_().getName());
        if (SeepRule.filing(charted != null) == SeepRule.Filing.POINT) {
            // The held check runs before the report is claimed, so a filer who already holds a
            // point spends nothing.
            if (SeepRule.holdsPoint(charted, holder, polis::sameSide)) {
                return Result.fail("polis.err.survey_held", charted.shown());
            }
            // A report is spent only after every refusal check on this path has passed.
            if (!claimReport.test(target.id())) {
                return Result.fail("polis.err.survey_no_report");
            }
            charted.holders.add(holder);
            Herald.tell(holder, ChatFormatting.GOLD, "", "polis.entry.seep_point", charted.shown());
            return Result.ok("polis.msg.seep_point", charted.shown());
        }
        String name = SeepRule.name(typed);
        if (name.isEmpty()) {
            return Result.fail("polis.err.seep_name");
        }
        // A name is refused if it clashes with a charted well, or with another listed seep's id
        // compared ignoring case, so a well's name cannot be mistaken for a different seep's id.
        if (SeepRule.nameTaken(polis.seeps, name, target.id()) || namesAnother(listed, name, target.id())) {
            return Result.fail("polis.err.seep_name_taken", name);
        }
        // The report is claimed only after the name checks, so a bad or taken name costs nothing.
        if (!claimReport.test(target.id())) {
            return Result.fail("polis.err.survey_no_report");
        }
        charted = new ChartedSeep();
        charted.id = Naming.clean(target.id());
        charted.dimension = target.dimension();
        charted.x = target.x();
        charted.z = target.z();
        charted.layer = target.layer();
        charted.weeklyCap = target.weeklyCap();
        charted.flowPerHour = target.flowPerHour();
        charted.taps = target.taps();
        // The same timestamp is used for the throat lookup just below, so the announced figures
        // match the moment of charting.
        charted.chartedAt = System.currentTimeMillis();
        charted.chartedBy = charter;
        charted.chartedById = holder;
        charted.name = name;
        // The well is stored before the announcement, so it is already registered when the cry
        // goes out.
        polis.seeps.put(charted.id, charted);
        Throat granted = throat(charted, charted.chartedAt);
        Herald.cry(java.util.List.of(holder), ChatFormatting.GOLD, "", "polis.chat.seep_charted",
                charter, charted.shown(), Component.m_237115_("polis.ui.dark_band_" + charted.layer),
                granted.weeklyCap(), granted.flowPerHour());
        // A null means this layer carries no milestone.
        Milestone seeper = Milestone.seep(charted.layer);
        if (seeper != null) {
            Milestones.award(player, seeper);
        }
        return Result.ok("polis.msg.seep_charted", charted.shown());
    }

    /** Is {@code name}, ignoring case, the id of a listed seep other
        than {@code withId}? */
    private static boolean namesAnother(Map<String, Seep> listed, String name, String withId) {
        for (String id : listed.keySet()) {
            if (!id.equals(withId) && id.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public static Map<String, Seep> byId(List<Seep> seeps) {
        // If two seeps share an id, the later one replaces the earlier, and the key keeps the
        // position it was first inserted at.
        Map<String, Seep> byId = new LinkedHashMap<>();
        for (Seep seep : seeps) {
            byId.put(seep.id(), seep);
        }
        return byId;
    }

    /** Record a closed week on a charted seep, keeping only the last
        twelve. Returns whether the week was written; a week already
        recorded is not written again. */
    public static boolean week(PolisState polis, Seep seep, SeepWeek rolled) {
        ChartedSeep well = seep == null ? null : polis.seeps.get(seep.id());
        if (well == null || rolled == null) {
            return false;
        }
        ChartedSeep.Week last = well.lastWeek();
        // Only the latest recorded week is compared, so a repeat of an older week would be
        // appended again.
        if (last != null && last.weekStart == rolled.weekStart()) {
            return false;
        }
        well.weeks.add(new ChartedSeep.Week(rolled.weekStart(), rolled.drawnBuckets(),
                rolled.dryHours(), rolled.fullHours(), rolled.weeklyCap()));
        // Trims from the front, the oldest week, so at most twelve remain; a thirteenth week drops
        // the first.
        while (well.weeks.size() > 12) {
            well.weeks.remove(0);
        }
        return true;
    }

    /** Close the oil book for the week starting at {@code rolled}, once
        per week: tally the charted seeps' draws for that week, close
        the index, reset the weekly hauling and oil counters, and
        announce the book unless the week was empty. Returns false if
        that week's book was already said. */
    public static boolean publishWeek(PolisState polis, long rolled) {
        // A rolled week at or before the last one announced is ignored, which also blocks going
        // back to an older week.
        if (rolled <= polis.oilBookSaid) {
            return false;
        }
        // The mark is set before any work, so a second call for the same week returns false even
        // if this one later throws.
        polis.oilBookSaid = rolled;
        int drawing = 0;
        long week = 0;
        long cap = 0;
        ChartedSeep most = null;
        long big = 0;
        List<String> fresh = new ArrayList<>();
        List<ChartedSeep> ordered = new ArrayList<>(polis.seeps.values());
        // Sorting by id makes the most generous seep deterministic: on equal draws the seep with
        // the lower id wins, because the comparison is a strict greater-than.
        ordered.sort(Comparator.comparing(s -> s.id));
        for (ChartedSeep seep : ordered) {
            ChartedSeep.Week w = seep.lastWeek();
            if (w != null && w.weekStart == rolled) {
                drawing++;
                week += w.drawn;
                cap += seep.capOf(w);
                if (w.drawn > big) {
                    big = w.drawn;
                    most = seep;
                }
            }
            // Charted within this week (one week in milliseconds).
            if (seep.chartedAt >= rolled && seep.chartedAt < rolled + 604800000L) {
                fresh.add(seep.shown() + " (" + seep.chartedBy + ")");
            }
        }
        // The hauler list must be read and the index closed before the counters are reset below,
        // or the week's figures would be lost.
        List<Haulers.Named> hauling = Haulers.week(polis);
        OilIndex.Week index = OilIndex.close(polis, rolled, hauling);
        // Captured before the oil counters are zeroed.
        long around = index.crossed;
        Haulers.turn(polis);
        polis.oilCrossed = 0;
        polis.oilByTrain = 0;
        polis.oilOutMb = 0;
        Pipelines.turn(polis, System.currentTimeMillis());
        // The counters are already reset by this point, so an empty week still starts the next one
        // from zero, just without an announcement.
        if (drawing == 0 && fresh.isEmpty() && hauling.isEmpty() && around == 0) {
            return true;
        }
        List<String> mad = new ArrayList<>();
        for (Haulers.Named charter : hauling) {
            mad.add(charter.name() + " " + charter.buckets());
        }
        Object charted = fresh.isEmpty() ? ""
                : Component.m_237110_("polis.chat.oil_week_charted", String.join(", ", fresh));
        Object haulers = mad.isEmpty() ? ""
                : Component.m_237110_("polis.chat.oil_week_haulers", String.join(", ", mad));
        Object carried = around == 0 ? ""
                : Component.m_237110_("polis.chat.oil_week_crossed", around, index.byTrain);
        Object energy = energyClause(polis);
        // With no seep drawing, the quiet book is sent with no draw totals or generous seep.
        if (drawing == 0) {
            Herald.cry(java.util.List.of(), ChatFormatting.GOLD, "", "polis.chat.oil_book_quiet",
                    charted, haulers, carried, energy);
            return true;
        }
        Herald.cry(java.util.List.of(), ChatFormatting.GOLD, "", "polis.chat.oil_book", drawing, week, cap,
                most == null ? ""
                        : Component.m_237110_("polis.chat.oil_week_generous", most.shown(), big),
                charted, haulers, carried, energy);
        return true;
    }

    /** The energy clause of the weekly book: "" when there are no drum
        coins to report. */
    private static Object energyClause(PolisState polis) {
        OilIndex.Energy energy = OilIndex.energy(polis);
        // Zero or negative drum coins suppress the whole clause.
        if (energy.drumCoins() <= 0) {
            return "";
        }
        return Component.m_237110_(energy.thin() ? "polis.chat.oil_week_energy_thin"
                : "polis.chat.oil_week_energy", Currency.format(energy.drumCoins()),
                EnergyPrice.tenths(energy.barsTenths()));
    }

    /** Export every charted well: its id, dimension, hex cell, name,
        charter, layer, current throat figures and recorded weeks, plus
        the count of wells, their total weekly cap and the oil index. */
    public static JsonObject export(PolisState polis) {
        JsonArray seeps = new JsonArray();
        long cap = 0;
        long now = System.currentTimeMillis();
        // Rows follow the map's own iteration order; each uses the current throat, falling back to
        // the stored figures.
        for (ChartedSeep seep : polis.seeps.values()) {
            Throat granted = throat(seep, now);
            JsonObject row = new JsonObject();
            row.addProperty("id", seep.id);
            row.addProperty("dimension", seep.dimension);
            Hex cell = SeepRule.cell(seep.x, seep.z);
            row.addProperty("q", cell.q());
            row.addProperty("r", cell.r());
            row.addProperty("size", cell.size());
            row.addProperty("name", seep.shown());
            row.addProperty("chartedBy", seep.chartedBy);
            row.addProperty("layer", seep.layer);
            row.addProperty("weeklyCap", granted.weeklyCap());
            row.addProperty("flowPerHour", granted.flowPerHour());
            row.addProperty("taps", seep.taps);
            row.addProperty("chartedAt", seep.chartedAt);
            row.addProperty("flowMbPerHour", granted.flowMbPerHour());
            row.addProperty("breathDay", granted.breathDay());
            row.addProperty("nextWeeklyCap", granted.nextWeeklyCap());
            row.addProperty("nextFlowMbPerHour", granted.nextFlowMbPerHour());
            row.addProperty("stir", granted.stir());
            JsonArray weeks = new JsonArray();
            for (ChartedSeep.Week w : seep.weeks) {
                JsonObject one = new JsonObject();
                one.addProperty("weekStart", w.weekStart);
                one.addProperty("drawn", w.drawn);
                one.addProperty("dryHours", w.dryHours);
                one.addProperty("fullHours", w.fullHours);
                // Week caps come from capOf, not from the current throat.
                one.addProperty("cap", seep.capOf(w));
                weeks.add(one);
            }
            row.add("weeks", weeks);
            seeps.add(row);
            // The total sums each well's current throat cap, which may differ from its stored
            // weekly cap.
            cap += granted.weeklyCap();
        }
        JsonObject out = new JsonObject();
        out.addProperty("charted", polis.seeps.size());
        out.addProperty("weeklyCap", cap);
        out.add("seeps", seeps);
        out.add("index", OilIndex.export(polis, System.currentTimeMillis()));
        return out;
    }

    /** Announce to everyone each layer's breath day (first seep of the
        layer by id wins) and the seeps whose weekly cap will change. */
    public static void sayTheWeek(PolisState polis, long now) {
        Map<Integer, Long> days = new TreeMap<>();
        List<Component> next = new ArrayList<>();
        List<ChartedSeep> ordered = new ArrayList<>(polis.seeps.values());
        // Sorting by id means putIfAbsent keeps the breath day of the lowest-id seep in each
        // layer; the TreeMap then lists layers in ascending order.
        ordered.sort(Comparator.comparing(s -> s.id));
        for (ChartedSeep seep : ordered) {
            Throat granted = throat(seep, now);
            // A negative breath day means the throat reports none.
            if (granted.breathDay() >= 0) {
                days.putIfAbsent(seep.layer, granted.breathDay());
            }
            // A negative next cap means no change is coming.
            if (granted.nextWeeklyCap() >= 0) {
                next.add(Component.m_237110_("polis.chat.oil_drift_seep",
                        seep.shown(), granted.nextWeeklyCap()));
            }
        }
        if (!days.isEmpty()) {
            List<Component> layers = new ArrayList<>();
            for (Map.Entry<Integer, Long> day : days.entrySet()) {
                layers.add(Component.m_237110_("polis.chat.oil_breath_layer",
                        Component.m_237115_("polis.ui.dark_band_" + day.getKey()),
                        Component.m_237115_(SeepSeason.dayKey(day.getValue()))));
            }
            Herald.chatAll(ChatFormatting.GOLD, "polis.chat.oil_breath", joined(layers), 2, 2);
        }
        if (!next.isEmpty()) {
            Herald.chatAll(ChatFormatting.GOLD, "polis.chat.oil_drift", joined(next));
        }
    }

    /** The parts in one line, separated by a middle dot. */
    private static Component joined(List<Component> parts) {
        MutableComponent row = Component.m_237119_();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                // The separator goes only between parts, so an empty list gives an empty
                // component.
                row.m_130946_(" \u00b7 ");
            }
            row.m_7220_(parts.get(i));
        }
        return row;
    }
}
