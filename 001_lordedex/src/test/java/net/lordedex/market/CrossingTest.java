package net.lordedex.market;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class CrossingTest {

    private static final UUID ME = new UUID(0, 1);

    private static Order order(OrderSide side, UUID owner, String item, int quantity, int price, long at) {
        Order order = new Order();
        order.id(at);
        order.side(side);
        order.owner(owner);
        order.itemId(item);
        order.quantity(quantity);
        order.pricePerUnit(price);
        order.createdAt(at);
        return order;
    }

    /** A buy takes the cheapest sells it can reach, at their prices; own, other goods, buys and dearer sells are passed over. */
    @Test
    public void buyTakesCheapestReachableSellsAtTheirPrice() {
        // This sell is the cheapest, but it is filled 4 of 4 and has nothing left to take.
        Order spent = order(OrderSide.SELL, UUID.randomUUID(), "stone", 4, 1, 1);
        spent.filled(4);
        List<Order> book = List.of(
                order(OrderSide.SELL, UUID.randomUUID(), "stone", 3, 9, 2),
                order(OrderSide.SELL, UUID.randomUUID(), "stone", 1, 8, 3),
                order(OrderSide.SELL, ME, "stone", 5, 1, 4),
                order(OrderSide.SELL, UUID.randomUUID(), "dirt", 5, 1, 5),
                order(OrderSide.BUY, UUID.randomUUID(), "stone", 5, 1, 6),
                order(OrderSide.SELL, UUID.randomUUID(), "stone", 5, 11, 7),
                spent);
        // Buying 2 at up to 10 takes 1 at 8, then 1 of the 3 at 9: 8 + 9 = 17 coin, with none left
        // over.
        assertEquals(new Crossing.Outcome(2, 8 + 9, 0, 0), Crossing.outcomeOf(book, OrderSide.BUY, ME, "stone", 2, 10));
        // Buying 10 reaches only 1 at 8 and 3 at 9, which is 35 coin for 4; the other 6 find no
        // seller at 10 or under.
        assertEquals(new Crossing.Outcome(4, 8 + 27, 0, 6), Crossing.outcomeOf(book, OrderSide.BUY, ME, "stone", 10, 10));
    }

    /** A sell takes the highest bids at or over its price first, and pays the fee on what it gets. */
    @Test
    public void sellTakesHighestBidsAndPaysTheFee() {
        List<Order> book = List.of(
                order(OrderSide.BUY, UUID.randomUUID(), "stone", 100, 6, 1),
                order(OrderSide.BUY, UUID.randomUUID(), "stone", 100, 7, 2),
                order(OrderSide.BUY, UUID.randomUUID(), "stone", 100, 4, 3));
        // Selling 150 at 5 takes 100 at 7, then 50 at 6, for 1000; the bid at 4 is under the
        // price, and the fee is 2% of 1000.
        assertEquals(new Crossing.Outcome(150, 700 + 300, 20, 0),
                Crossing.outcomeOf(book, OrderSide.SELL, ME, "stone", 150, 5));
        // Of the 1000 coin, 300 is still free today: the fee is on 700.
        assertEquals(new Crossing.Outcome(150, 1000, 14, 0),
                Crossing.outcomeOf(book, OrderSide.SELL, ME, "stone", 150, 5, 100L, 400L));
    }

    /** The fee-free allowance is what is left of the day's free coin; nothing free when it is used up. */
    @Test
    public void feeCountsOnlyWhatPassesTheDaysFreeCoin() {
        // Nothing used of 1000, so all 1000 is free and no fee is owed.
        assertEquals(0, Crossing.feeOwed(0L, 1000L, 1000));
        assertEquals(10, Crossing.feeOwed(500L, 1000L, 1000));
        // Use past the allowance frees nothing and costs nothing extra: the fee is 2% of the full
        // 1000.
        assertEquals(20, Crossing.feeOwed(5000L, 1000L, 1000));
    }
}
