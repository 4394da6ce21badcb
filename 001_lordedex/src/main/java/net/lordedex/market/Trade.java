package net.lordedex.market;

/**
 * A fill on the market. {@code fair} is false between parties not at arm's length; such sales stay
 * out of the price history. {@code timestamp} is epoch milliseconds.
 */
public record Trade(long timestamp, String itemId, int quantity, int pricePerUnit,
                    String buyerName, String sellerName, boolean fair) {

    /**
     * The history row the client reads back with {@link #read}:
     * {@code timestamp;itemId;quantity;pricePerUnit;buyerName;sellerName;fair}, fair as 1 or 0.
     */
    public String row() {
        return timestamp + ";" + itemId + ";" + quantity + ";" + pricePerUnit + ";"
                + buyerName.replace(';', ',') + ";" + sellerName.replace(';', ',') + ";" + (fair ? 1 : 0);
    }

    /** The trade a history row holds, or null when it is not one. */
    public static Trade read(String row) {
        // The -1 limit keeps trailing empty fields, so an empty seller name still yields seven
        // fields.
        String[] f = row.split(";", -1);
        if (f.length != 7) return null;
        try {
            return new Trade(Long.parseLong(f[0]), f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                    f[4], f[5], "1".equals(f[6]));
        } catch (NumberFormatException garbled) {
            return null;
        }
    }
}
