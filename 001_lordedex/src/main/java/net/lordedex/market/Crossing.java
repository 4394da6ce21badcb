package net.lordedex.market;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.lordedex.money.Currency;

/**
 * How an order crosses the book: it fills against the other side's orders for the same item that
 * meet its price, best price first and, at one price, oldest first, each at the resting order's
 * price. One's own orders are passed over. The client previews with the same rules the server
 * fills by.
 */
public final class Crossing {

    private Crossing() {}

    /** Units filled at once, what they come to, the seller's fee on them, and units left to rest. */
    public record Outcome(int filled, int cost, int fee, int resting) {}

    /** Without the seller's fee-day figures, as if nothing had been sold today. */
    public static Outcome outcomeOf(List<Order> book, OrderSide side, UUID self, String itemId,
                                    int quantity, int price) {
        return outcomeOf(book, side, self, itemId, quantity, price, 0L, 0L);
    }

    /**
     * {@code soldToday} and {@code freeToday} are the seller's fee-day figures for the item (see
     * {@link #feeOwed}); they matter only when selling.
     */
    public static Outcome outcomeOf(List<Order> book, OrderSide side, UUID self, String itemId,
                                    int quantity, int price, long soldToday, long freeToday) {
        OrderSide other = side == OrderSide.BUY ? OrderSide.SELL : OrderSide.BUY;
        List<Order> against = new ArrayList<>();
        for (Order order : book) {
            // Fully filled orders may stay in the book; they are skipped here.
            if (order.side() != other || !order.itemId().equals(itemId) || order.remaining() <= 0) continue;
            // With self null, no order is passed over as one's own.
            if (self != null && self.equals(order.owner())) continue;
            // A buyer takes sells at or under the price, a seller takes buys at or over it.
            if (side == OrderSide.BUY ? order.pricePerUnit() > price : order.pricePerUnit() < price) continue;
            against.add(order);
        }
        Comparator<Order> best = Comparator.comparingInt(Order::pricePerUnit);
        if (side == OrderSide.SELL) best = best.reversed();
        // Ties at one price go to the older order, then the lower id. The order is total, so the
        // client preview and the server fill walk the book alike.
        against.sort(best.thenComparingLong(Order::createdAt).thenComparingLong(Order::id));
        int filled = 0;
        long cost = 0;
        for (Order order : against) {
            if (filled >= quantity) break;
            int take = Math.min(quantity - filled, order.remaining());
            filled += take;
            // Each unit fills at the resting price: a buy at 10 against a sell at 8 costs 8 a
            // unit.
            cost += (long) take * order.pricePerUnit();
        }
        // The cost is summed in long and capped at Integer.MAX_VALUE.
        int total = (int) Math.min(Integer.MAX_VALUE, cost);
        int fee = side == OrderSide.SELL ? feeOwed(soldToday, freeToday, total) : 0;
        // The resting count is 0 when the order fills in full.
        return new Outcome(filled, total, fee, quantity - filled);
    }

    /**
     * The fee a sale at {@code price} pays. Each seller may sell {@code freeToday} coin of an item
     * a day free of fee; of that, {@code soldToday} is used up. The rest of the price pays the
     * usual share, so with nothing free a price of 1000 pays 20.
     */
    public static int feeOwed(long soldToday, long freeToday, int price) {
        // The free room is what remains of today's allowance, and never below 0. With 500 free and
        // 300 sold, a price of 1000 pays the fee on 800.
        long free = Math.max(0L, freeToday - Math.max(0L, soldToday));
        return (int) Currency.feeOn(Math.max(0L, price - free));
    }
}
