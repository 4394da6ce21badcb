package net.lordedex.market;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A lot sold, kept for the index's recent prices. {@code at} is epoch milliseconds. */
public record LotSale(String itemId, int price, long at, boolean fair) {

    /** Sales kept per item. */
    private static final int KEPT = 32;

    /** Drops the item's oldest sales past the kept number. Sales are added newest last. */
    public static void trim(List<LotSale> sales, String itemId) {
        // Starting at minus the kept number, the count ends as the number of this item's sales
        // beyond 32.
        int over = -KEPT;
        for (LotSale sale : sales) if (sale.itemId.equals(itemId)) over++;
        // The walk goes from the front, where the oldest sales are. i advances only when nothing
        // was removed, since a removal shifts the next sale into place.
        for (int i = 0; over > 0 && i < sales.size(); ) {
            if (sales.get(i).itemId.equals(itemId)) {
                sales.remove(i);
                over--;
            } else {
                i++;
            }
        }
    }

    /**
     * {@code sold;median} over the item's fair sales; the median is 0 when there are none. Sales
     * between parties not at arm's length would skew the price, so they are left out.
     */
    public static String summary(List<LotSale> sales, String itemId) {
        List<Integer> prices = new ArrayList<>();
        for (LotSale sale : sales) if (sale.fair && sale.itemId.equals(itemId)) prices.add(sale.price);
        Collections.sort(prices);
        // For an even count this is the upper middle: prices 1, 2, 3, 4 give 3.
        int median = prices.isEmpty() ? 0 : prices.get(prices.size() / 2);
        return prices.size() + ";" + median;
    }
}
