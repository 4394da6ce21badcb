package net.lordedex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.minecraft.server.level.ServerPlayer;
import net.lordedex.market.Order;
import net.lordedex.market.OrderSide;

public class MarketRulesTest {

    /**
     * JUnit makes a new instance for each test, so every test starts from an empty world and
     * state.
     */
    private final World world = new World();
    private final PolisState state = world.state;
    private final MarketService market = new MarketService(world.server, state);

    /**
     * The key doubles as the failure message, so a wrongly refused order names its refusal.
     */
    private static void ok(Result result) {
        assertTrue(result.key(), result.ok());
    }

    private static void refused(String key, Result result) {
        assertFalse(result.ok());
        assertEquals(key, result.key());
    }

    /**
     * A buy fills best price first and, at one price, oldest first, each at the resting price; the buyer gets back
     * what he held over it, and each seller is paid less the fee on what passes his free coin for the day.
     */
    @Test
    public void buyFillsByPriceThenTimeAtTheRestingPrice() {
        // join takes a name, pocket coin, account coin and stone carried; each seller offers all
        // of his stone.
        ServerPlayer older = world.join("older", 0, 0, 3);
        ServerPlayer newer = world.join("newer", 0, 0, 2);
        ServerPlayer cheap = world.join("cheap", 0, 0, 1);
        ServerPlayer buyer = world.join("buyer", 0, 4000, 0);
        ok(market.place(older, null, OrderSide.SELL, World.STONE, 3, 900, true));
        ok(market.place(newer, null, OrderSide.SELL, World.STONE, 2, 900, true));
        ok(market.place(cheap, null, OrderSide.SELL, World.STONE, 1, 800, true));
        assertEquals("the sells hold their goods", 0, world.stone(older));

        // With the last flag false, a buy that crosses nothing is refused rather than left
        // resting. Here cheap's 1 fills at 800, then older's 3 at 900 ahead of newer's, placed
        // later at the same price.
        ok(market.place(buyer, null, OrderSide.BUY, World.STONE, 4, 1000, false));
        assertEquals(4, world.stone(buyer));
        assertEquals("held 4000, paid 800 + 3 x 900", 500, Purse.balance(state, buyer.m_20148_()));
        // Free coin is 64 a day at index 1: the fee is a fiftieth of the rest.
        assertEquals(800 - (800 - 64) / 50, Purse.balance(state, cheap.m_20148_()));
        // Older is paid 2700 less (2700 - 64) / 50 = 52, so 2648.
        assertEquals(2700 - (2700 - 64) / 50, Purse.balance(state, older.m_20148_()));
        assertEquals(0, Purse.balance(state, newer.m_20148_()));
        // The buy filled whole and did not rest; only newer's untouched 2 remain.
        assertEquals(1, state.orders.size());
        Order left = state.orders.values().iterator().next();
        assertEquals(newer.m_20148_(), left.owner());
        assertEquals(2, left.remaining());
        // The day's free coin is spent for the seller who sold, not for one who did not.
        assertEquals(1, market.feeFor(cheap.m_20148_(), World.STONE, 50));
        assertEquals(0, market.feeFor(newer.m_20148_(), World.STONE, 50));
        // One trade per resting order filled, not one per unit.
        assertEquals(2, state.trades.size());
    }

    /** Refusals name their notice and leave goods and coin where they were. */
    @Test
    public void refusalsMoveNothing() {
        ServerPlayer seller = world.join("seller", 0, 0, 5);
        ServerPlayer poor = world.join("poor", 10, 5, 0);
        refused("polis.err.positive_values", market.place(seller, null, OrderSide.SELL, World.STONE, 0, 5, true));
        refused("polis.err.order_too_large", market.place(poor, null, OrderSide.BUY, World.STONE, 65536, 65536, true));
        refused("polis.err.bad_item", market.place(poor, null, OrderSide.BUY, "minecraft:no_such_thing", 1, 1, true));
        refused("polis.err.coin_not_goods", market.place(seller, null, OrderSide.SELL, "polis:iron_coin", 1, 1, true));
        refused("polis.err.nothing_crosses", market.place(poor, null, OrderSide.BUY, World.STONE, 1, 1, false));
        refused("polis.err.not_enough_goods", market.place(seller, null, OrderSide.SELL, World.STONE, 6, 1, true));
        assertEquals(5, world.stone(seller));
        refused("polis.err.not_enough_money", market.place(poor, null, OrderSide.BUY, World.STONE, 1, 16, true));
        assertEquals(15, Purse.reach(state, poor));
        assertTrue(state.orders.isEmpty());

        ok(market.place(poor, null, OrderSide.BUY, World.STONE, 3, 5, true));
        long id = state.orders.keySet().iterator().next();
        refused("polis.err.no_such_order", market.cancel(seller, id));
        refused("polis.err.not_enough_money", market.modify(poor, id, 5, 5));
        ok(market.modify(poor, id, 1, 5));
        assertEquals("lowering a buy gives back its surplus", 10, Purse.reach(state, poor));
        ok(market.cancel(poor, id));
        assertEquals(15, Purse.reach(state, poor));
    }
}
