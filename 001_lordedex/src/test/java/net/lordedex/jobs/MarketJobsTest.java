package net.lordedex.jobs;

import static net.lordedex.jobs.Play.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.lordedex.market.Lot;
import net.lordedex.market.Order;

/** The order book, consigned lots, land for sale and the oil index board; Ann has 960 in the bank, Bob ten diamonds. */
public class MarketJobsTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    @Rule
    public final Play play = new Play(FOLDER);

    @Before
    public void players() {
        // Bob's ten diamonds are what the sell order and the tosses below count against.
        play.line("join Ann", "join Bob", "Ann give polis:gold_coin 60", "Ann send SimpleAction bank_deposit 960",
                "Bob give minecraft:diamond 10");
    }

    /** Bob rests a sell order, Ann buys part of it at once, Bob cancels the rest and has it back. */
    @Test
    public void j25OrderBook() {
        // The resting order holds the 4 diamonds put up for sale.
        has(play.line("Bob send MarketAction sell minecraft:diamond 4 30 0 \"\""), "Bob <= Notice{key=polis.msg.order_placed, args=[4, 30i]");
        // 10 − 4 resting − 6 tossed = 0, so a further toss finds none.
        has(play.line("Bob toss minecraft:diamond 6", "Bob toss minecraft:diamond 1"), "Bob holds no minecraft:diamond");
        // Ann's buy at 30 fills 3 of the 4 at once, leaving 1 resting.
        has(play.line("Ann send MarketAction buy_now minecraft:diamond 3 30 0 \"\""),
                "Bob < polis.chat.tag() + polis.chat.order_filled(3, minecraft:diamond, 30i, Ann)", "Ann <= Notice{key=polis.msg.order_filled, args=[3]");
        // Order 1 is the first in this fresh world.
        Order order = Play.state().orders.get(1L);
        assertEquals(3, order.filled());
        assertFalse(play.line("Ann toss minecraft:diamond 3").contains("holds no"));
        // Only the owner can cancel; to anyone else the order reads as missing.
        has(play.line("Ann send MarketAction cancel \"\" 0 0 1 \"\""), "Ann <= Notice{key=polis.err.no_such_order");
        has(play.line("Bob send MarketAction cancel \"\" 0 0 1 \"\""), "Bob <= Notice{key=polis.msg.order_cancelled");
        assertFalse(Play.state().orders.containsKey(1L));
        // The cancelled order returns its unfilled diamond to Bob.
        assertFalse(play.line("Bob toss minecraft:diamond 1").contains("holds no"));
    }

    /** Plain goods go to the order book; Bob consigns a named sword from his second slot, and Ann buys it at the price shown. */
    @Test
    public void j26ConsignLot() {
        // Plain stackable goods are refused for consignment and sent to the order book.
        has(play.line("Bob send MarketAction lot_list minecraft:diamond 1 50 " + Lot.fingerprint(10, 0) + " \"\""),
                "Bob <= Notice{key=polis.err.consign_plain");
        play.line("Bob give minecraft:diamond_sword 1 {display:{Name:'\"Edge\"'}}");
        has(play.line("Bob send MarketAction lot_list minecraft:diamond_sword 2 50 " + Lot.fingerprint(1, 0) + " \"\""),
                "Bob <= Notice{key=polis.msg.consign_listed, args=[50i]");
        // Each lot row reads item;count;price; and so on.
        has(play.line("Ann send SimpleAction lots \"\""), "Ann <= Lots{", "minecraft:diamond_sword;1;50;");
        has(play.line("Ann send MarketAction lot_buy \"\" 0 50 1 \"\""), "Bob < polis.chat.tag() + polis.chat.lot_sold(Edge, Ann, 50i)",
                "Ann <= Notice{key=polis.msg.consign_bought");
        assertFalse(play.line("Ann toss minecraft:diamond_sword 1").contains("holds no"));
    }

    /** Ann's homestead is listed at 100; Bob's group buys it for the quoted sum. */
    @Test
    public void j27BuyLandForSale() {
        // Bob's 20 gold coins fund the 320 deposit that founds Crew.
        play.line("Ann place 32 63 8 minecraft:stone", "Ann send LandAction homestead minecraft:overworld/2/0 \"\" 0 \"\"",
                "Ann send LandAction price minecraft:overworld/2/0 \"\" 100 \"\"", "Bob give polis:gold_coin 20",
                "Bob send SimpleAction bank_deposit 320", "Bob send GroupAction found \"\" Crew");
        String crew = Play.state().groups.keySet().iterator().next().toString();
        // The treasury of 200 covers the 100 asked.
        play.line("Bob send GroupAction deposit " + crew + " 200");
        has(play.line("Bob send LandAction buy \"\" " + crew + " 100 minecraft:overworld/2/0"), "Bob <= Notice{key=polis.msg.");
        // Owner and group key are compared as text.
        assertEquals(crew, String.valueOf(Play.state().titles.get("minecraft:overworld/2/0").owner()));
    }

    /** The oil mod reports oil Bob carried across the Line: the index moves; the oil week closes, its book is said. */
    @Test
    public void j28OilIndexBoard() {
        play.line("load oil", "oil carry Bob oil:crude_oil_bucket 3");
        has(play.line("Bob send SimpleAction oil_index \"\""), "Bob <= OilIndex{rows=[now;3;0;0;");
        has(play.line("oil close"), "Ann < polis.chat.tag() + polis.chat.oil_book_quiet(",
                "| [Polis] Oil this week: Haulers: Bob 3. Carried across the Line: 3 buckets, 0 by train.\n");
        // After the close the current row is back to zero and the closed week keeps the 3.
        has(play.line("Bob send SimpleAction oil_index \"\""), "rows=[now;0;0;0;", ";3;0;0;3;0;0]"); // the week: 3 across, 3 hauled
    }
}
