/*
 * Tests the dark market and the oil week. DarkMarket is built from rules that Rules.load reads
 * from a JSON file in a temporary directory, and its prices move with the circulation in
 * PolisState. Haulers and OilIndex read the tallies and trades recorded in that same state. The
 * second test adds the bucket to the drums tag of the shared built-in item registry and removes it
 * in a finally block, so the tag does not leak into other tests.
 */
package net.lordedex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.lordedex.market.OilGoods;
import net.lordedex.market.Trade;
import net.lordedex.money.Currency;

public class DarkTradeTest {

    private static final long DAY = 86_400_000L;

    private final World world = new World();
    private final PolisState state = world.state;

    /**
     * The dark market sells only past the line, only what its table lists as a real item (the last line for an item
     * counts), at its coins times the index; a short purse is refused whole, and the price paid is burned.
     */
    @Test
    public void darkMarketSellsOnlyWhereAndWhatItMay() throws IOException {
        Path root = Files.createTempDirectory("polis-dark");
        // The veil line is at east 100 in the overworld. The wares table lists bread twice and
        // also an id that names no real item.
        Files.writeString(root.resolve("polis-rules.json"), "{\"veil\":{\"world\":\"minecraft:overworld\",\"east\":100},"
                + "\"wares\":[{\"item\":\"minecraft:bread\",\"count\":8,\"coins\":3},{\"item\":\"polis:nothing\",\"count\":1,"
                + "\"coins\":1},{\"item\":\"minecraft:bread\",\"count\":4,\"coins\":5}]}");
        Rules rules = Rules.load(root);
        DarkMarket dark = new DarkMarket(world.server, state, new LandService(world.server, state, null, rules.veil(), null),
                rules);
        // With circulation at 12_000, every row shows its coins tripled: 3 becomes 9, 1 becomes 3,
        // and 5 becomes 15.
        state.circulationMoved(12_000);
        assertEquals(List.of("minecraft:bread;8;9", "polis:nothing;1;3", "minecraft:bread;4;15"), dark.rows());
        ServerPlayer buyer = world.join("buyer", 4, 10, 0);
        // The buyer stands at x 4, short of the east 100 line; at x 400 he is past it.
        assertEquals("polis.err.market_not_here", dark.buy(buyer, "minecraft:bread").key());
        buyer.setPos(400, 64, 0);
        assertEquals("polis.err.no_such_ware", dark.buy(buyer, "minecraft:cake").key());
        // "polis:nothing" shows in the rows but is refused when bought, because it is not a real
        // item.
        assertEquals("polis.err.no_such_ware", dark.buy(buyer, "polis:nothing").key());
        // A reach of 14 is one short of 15, and nothing is taken. One more coin makes 15, and the
        // buy goes through for 4 bread, the last bread line.
        assertEquals("polis.err.no_coin", dark.buy(buyer, "minecraft:bread").key());
        assertEquals(14, Purse.reach(state, buyer));
        Currency.give(buyer, 1);
        assertEquals(List.of("4", "minecraft:bread", "15i"), dark.buy(buyer, "minecraft:bread").args());
        assertEquals(0, Purse.reach(state, buyer));
        // The 15 paid leaves circulation rather than going to anyone.
        assertEquals(12_000 - 15, state.circulation());
        Item bread = Inventories.item("minecraft:bread");
        // Bought bread may land in the inventory or be held by Porter, so the check adds the two.
        assertEquals(4, Inventories.count(buyer, bread) + Porter.held(state, buyer.m_20148_()));
    }

    /**
     * The week's haulers are the five who carried most, a tie going by name; the energy price is the middle fair drum
     * sale of the week in coin and in baskets of fuel, thin when drums hardly sold or a fuel did not.
     */
    @Test
    public void oilWeekRanksHaulersAndPricesEnergy() {
        for (String name : List.of("eve", "Dan", "cy", "bo", "al")) Haulers.hauled(state, name, 5);
        Haulers.hauled(state, "al", 1);
        Haulers.hauled(state, "zed", 4);
        Haulers.hauled(state, "", 9);
        Haulers.hauled(state, "nil", 0);
        // al leads with 6 and zed's 4 is sixth. The ties at 5 sort by name without regard to case,
        // putting "Dan" between "cy" and "eve". The empty name with 9 is not ranked.
        assertEquals(List.of("al", "bo", "cy", "Dan", "eve"), Haulers.week(state).stream().map(Haulers.Named::name).toList());

        Item drum = Inventories.item("minecraft:bucket");
        // The holder reference is kept so the finally block can take the tag off.
        Holder.Reference<Item> ref = (Holder.Reference<Item>) BuiltInRegistries.f_257033_.m_263177_(drum);
        BuiltInRegistries.f_257033_.tag(OilGoods.DRUMS, drum);
        OilIndex.basket(Rules.defaults().energyBasket());
        try {
            long now = System.currentTimeMillis();
            // With no trades yet the energy price is thin.
            assertTrue(OilIndex.energy(state).thin());
            state.trades.add(new Trade(now, "minecraft:bucket", 1, 300, "b", "s", true));
            state.trades.add(new Trade(now, "minecraft:bucket", 1, 100, "b", "s", true));
            state.trades.add(new Trade(now, "minecraft:bucket", 1, 900, "b", "s", false));
            state.trades.add(new Trade(now - 8 * DAY, "minecraft:bucket", 1, 900, "b", "s", true));
            state.trades.add(new Trade(now, "minecraft:coal", 1, 4, "b", "s", true));
            state.trades.add(new Trade(now, "minecraft:coal", 1, 5, "b", "s", true));
            // The fair bucket sales this week are 300 and 100; the unfair 900 and the one 8 days
            // old do not count. The middle of the two is taken as 300, and it is still thin.
            assertEquals(new OilIndex.Energy(300, true, 3000 / 40), OilIndex.energy(state));
            state.trades.add(new Trade(now, "minecraft:bucket", 1, 200, "b", "s", true));
            state.trades.add(new Trade(now, "minecraft:charcoal", 1, 6, "b", "s", true));
            // A third fair sale of 200 makes the middle 200. With charcoal now sold as well, the
            // price is no longer thin.
            assertEquals(new OilIndex.Energy(200, false, 2000 / 88), OilIndex.energy(state));
            for (int i = 0; i < 53; i++) OilIndex.close(state, i, Haulers.week(state));
            // Closing 53 weeks keeps only 52, dropping week 0, so the oldest kept starts at 1.
            assertEquals(52, state.oilWeeks.size());
            assertEquals(1L, state.oilWeeks.get(0).weekStart);
            // 26 is the top five only: al's 6 plus four haulers at 5. zed's 4 is left out.
            assertEquals(26L, state.oilWeeks.get(0).hauled);
        } finally {
            ref.tags.remove(OilGoods.DRUMS);
        }
    }
}
