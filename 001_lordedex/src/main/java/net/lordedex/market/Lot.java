package net.lordedex.market;

import java.util.UUID;

/**
 * Goods consigned for sale at a fixed price: one stack, kept as its text form. Once sold or
 * returned the lot closes and waits for its collector. Times are epoch milliseconds.
 */
public final class Lot {

    private long id;
    /** A player or a group. */
    private UUID seller;
    private String sellerName = "";
    private String itemId = "";
    private int count;
    private String stack = "";
    private int price;
    private long listedAt;
    /** The named arm's serial, or 0. */
    private int serial;
    /**
     * A new lot starts open; Gson keeps this default because it runs the no-arg constructor.
     */
    private boolean open = true;
    private UUID buyer;
    private String buyerName = "";

    /** For Gson. */
    private Lot() {}

    public Lot(long id, UUID seller, String sellerName, String itemId, int count, String stack,
               int price, long listedAt, int serial) {
        this.id = id;
        this.seller = seller;
        this.sellerName = sellerName;
        this.itemId = itemId;
        this.count = count;
        this.stack = stack;
        this.price = price;
        this.listedAt = listedAt;
        this.serial = serial;
    }

    public long id() { return id; }
    public UUID seller() { return seller; }
    public String sellerName() { return sellerName; }
    public String itemId() { return itemId; }
    public int count() { return count; }
    public String stack() { return stack; }
    public int price() { return price; }
    public void price(int price) { this.price = price; }
    public long listedAt() { return listedAt; }
    public int serial() { return serial; }
    public boolean open() { return open; }
    public String buyerName() { return buyerName; }

    /** Who may collect the closed lot: the buyer, or the seller once it was returned. */
    public UUID collector() {
        // An open lot has no collector. A closed lot with no buyer was returned, so the seller
        // collects it.
        return open ? null : buyer != null ? buyer : seller;
    }

    public void sold(UUID buyer, String buyerName, long now) {
        this.open = false;
        this.buyer = buyer;
        this.buyerName = buyerName;
    }

    /** Taken off sale; the goods go back to the seller. */
    public void returned() {
        this.open = false;
        // Clearing the buyer is what makes collector() fall back to the seller.
        this.buyer = null;
        this.buyerName = "";
    }

    public boolean buyableBy(UUID player) {
        // A seller never buys his own lot, and a null player buys nothing.
        return open && player != null && !player.equals(seller);
    }

    /** Whether the lot is closed and waits for this player to collect it. */
    public boolean waitsFor(UUID player) {
        // A null player never matches, though an open lot's collector is also null.
        return !open && player != null && player.equals(collector());
    }

    /**
     * What the stack looked like when the lot was offered, so a stack that changed since can be
     * told apart. Plain arithmetic, so client and server agree.
     */
    public static long fingerprint(int count, int damage) {
        // The count goes in the high 32 bits and the damage in the low. The mask keeps a negative
        // damage from filling the high bits with ones. Count 3 with damage 5 gives 12884901893.
        return (long) count << 32 | damage & 0xFFFFFFFFL;
    }
}
