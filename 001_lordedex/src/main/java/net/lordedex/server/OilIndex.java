package net.lordedex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lordedex.market.OilGoods;
import net.lordedex.market.Trade;

/**
 * The oil index: each closed oil week's figures (oil across the Line, by train, out by pipeline,
 * hauled), and the energy price, a drum of oil against the basket of fuels the rules name, both
 * read from the market's fair trades of the last week.
 */
public final class OilIndex {

    /**
     * Seven days in milliseconds: 7 * 24 * 3600 * 1000.
     */
    private static final long WEEK = 604_800_000L;
    /** Closed weeks kept. */
    private static final int WEEKS_KEPT = 52;
    /** Fewer drum sales than this in a week make the energy price thin. */
    private static final int THIN_BELOW = 3;

    /** The fuels a drum is weighed against: item id to count; set from the rules at start. */
    private static volatile Map<String, Integer> basket = Map.of();

    private OilIndex() {}

    public static void basket(Map<String, Integer> fuels) {
        // A null gives an empty basket, and an empty basket makes every energy price thin.
        basket = fuels == null ? Map.of() : Map.copyOf(fuels);
    }

    /** One closed oil week. Plain fields, so it saves with the state. */
    public static final class Week {
        public long weekStart;
        public long crossed;
        public long byTrain;
        public long outMb;
        public long hauled;
        public int drumCoins;
        public long barsTenths;
    }

    /**
     * The energy price: the median fair price of a drum this week, and how many baskets of fuel
     * that buys, in tenths. Thin when drums hardly sold or a fuel of the basket did not sell.
     */
    public record Energy(int drumCoins, boolean thin, long barsTenths) {}

    /** Closes the week from the counters, before they are reset. */
    public static Week close(PolisState state, long weekStart, List<Haulers.Named> hauling) {
        Week week = new Week();
        week.weekStart = weekStart;
        week.crossed = state.oilCrossed;
        week.byTrain = state.oilByTrain;
        week.outMb = state.oilOutMb;
        // Hauled is the sum of the buckets of the haulers passed in.
        for (Haulers.Named hauler : hauling) week.hauled += hauler.buckets();
        // The price is read from the seven days before this call, not bounded by weekStart.
        Energy energy = energy(state);
        week.drumCoins = energy.drumCoins();
        week.barsTenths = energy.barsTenths();
        state.oilWeeks.add(week);
        while (state.oilWeeks.size() > WEEKS_KEPT) state.oilWeeks.remove(0);
        return week;
    }

    public static Energy energy(PolisState state) {
        // The window is the last seven days of wall time, whatever oil week is running.
        long since = System.currentTimeMillis() - WEEK;
        List<String> drums = OilGoods.drums();
        List<Integer> drumPrices = new ArrayList<>();
        Map<String, Integer> last = new LinkedHashMap<>();
        for (Trade trade : state.trades) {
            if (!trade.fair() || trade.timestamp() < since) continue;
            if (drums.contains(trade.itemId())) drumPrices.add(trade.pricePerUnit());
            // For each item, the price of the last fair trade in list order is kept.
            last.put(trade.itemId(), trade.pricePerUnit());
        }
        // With no drum sold there is no price: zero, and thin.
        if (drumPrices.isEmpty()) return new Energy(0, true, 0L);
        drumPrices.sort(Integer::compare);
        // This is the upper middle on an even count; for example, prices 4, 6, 9 and 12 give 9.
        int drum = drumPrices.get(drumPrices.size() / 2);
        long fuels = 0;
        // An empty basket counts as missing, so the price is thin.
        boolean missing = basket.isEmpty();
        for (Map.Entry<String, Integer> fuel : basket.entrySet()) {
            Integer price = last.get(fuel.getKey());
            // A fuel with no fair trade is left out of the sum and marks the price thin.
            if (price == null) missing = true;
            else fuels += (long) price * fuel.getValue();
        }
        // A drum at 50 against a basket costing 20 gives 500 / 20 = 25, which is 2.5 baskets. It
        // is 0 when the basket costs nothing.
        long tenths = fuels > 0 ? drum * 10L / fuels : 0L;
        return new Energy(drum, missing || drumPrices.size() < THIN_BELOW, tenths);
    }

    /**
     * The rows of the oil board, each under 160 characters: first the week running,
     * {@code now;crossed;byTrain;outMb;drumCoins;barsTenths;thin}, then the closed weeks newest first,
     * {@code week;weekStart;crossed;byTrain;outMb;hauled;drumCoins;barsTenths}.
     */
    public static List<String> rows(PolisState state, long now) {
        Energy energy = energy(state);
        List<String> rows = new ArrayList<>();
        rows.add("now;" + state.oilCrossed + ";" + state.oilByTrain + ";" + state.oilOutMb + ";" + energy.drumCoins()
                + ";" + energy.barsTenths() + ";" + (energy.thin() ? 1 : 0));
        // Walks backward because oilWeeks is kept oldest first.
        for (int i = state.oilWeeks.size() - 1; i >= 0; i--) {
            Week w = state.oilWeeks.get(i);
            rows.add("week;" + w.weekStart + ";" + w.crossed + ";" + w.byTrain + ";" + w.outMb + ";" + w.hauled + ";"
                    + w.drumCoins + ";" + w.barsTenths);
        }
        return rows;
    }

    /** The index for {@code /polis export oil}: the week running and the closed weeks. */
    public static JsonElement export(PolisState state, long now) {
        JsonObject out = new JsonObject();
        JsonObject running = new JsonObject();
        // The running week starts at the last week whose oil book was announced.
        running.addProperty("weekStart", state.oilBookSaid);
        running.addProperty("crossed", state.oilCrossed);
        running.addProperty("byTrain", state.oilByTrain);
        running.addProperty("outMb", state.oilOutMb);
        out.add("running", running);
        out.add("energy", energyJson(state));
        JsonArray weeks = new JsonArray();
        for (Week w : state.oilWeeks) {
            JsonObject one = new JsonObject();
            one.addProperty("weekStart", w.weekStart);
            one.addProperty("crossed", w.crossed);
            one.addProperty("byTrain", w.byTrain);
            one.addProperty("outMb", w.outMb);
            one.addProperty("hauled", w.hauled);
            one.addProperty("drumCoins", w.drumCoins);
            one.addProperty("barsTenths", w.barsTenths);
            weeks.add(one);
        }
        out.add("weeks", weeks);
        return out;
    }

    public static JsonElement energyJson(PolisState state) {
        Energy energy = energy(state);
        JsonObject out = new JsonObject();
        out.addProperty("drumCoins", energy.drumCoins());
        out.addProperty("barsTenths", energy.barsTenths());
        out.addProperty("thin", energy.thin());
        JsonObject fuels = new JsonObject();
        basket.forEach(fuels::addProperty);
        out.add("basket", fuels);
        return out;
    }
}
