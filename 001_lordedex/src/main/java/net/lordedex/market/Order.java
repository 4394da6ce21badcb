/*
 * A mutable order on the book, filled in through its setters. Crossing matches orders by side,
 * item and remaining amount, skips the caller's own by owner, then ranks by pricePerUnit,
 * createdAt and id in that order.
 */
package net.lordedex.market;

import java.util.UUID;

/** An order resting on the book: so many of an item, at a price per unit. */
public final class Order {

    /**
     * Last tie-break in Crossing, after price and createdAt, so two orders at one price and time
     * still sort the same way every run.
     */
    private long id;
    private OrderSide side = OrderSide.BUY;
    /** A player or a group. */
    private UUID owner;
    private String ownerName = "";
    private String itemId = "";
    private int quantity;
    private int filled;
    private int pricePerUnit;
    /** Epoch milliseconds. */
    private long createdAt;

    public long id() { return id; }
    public void id(long id) { this.id = id; }
    public OrderSide side() { return side; }
    public void side(OrderSide side) { this.side = side; }
    public UUID owner() { return owner; }
    public void owner(UUID owner) { this.owner = owner; }
    public String ownerName() { return ownerName; }
    public void ownerName(String ownerName) { this.ownerName = ownerName; }
    public String itemId() { return itemId; }
    public void itemId(String itemId) { this.itemId = itemId; }
    public int quantity() { return quantity; }
    public void quantity(int quantity) { this.quantity = quantity; }
    public int filled() { return filled; }
    public void filled(int filled) { this.filled = filled; }
    public int pricePerUnit() { return pricePerUnit; }
    public void pricePerUnit(int pricePerUnit) { this.pricePerUnit = pricePerUnit; }
    public long createdAt() { return createdAt; }
    public void createdAt(long createdAt) { this.createdAt = createdAt; }

    /** What is still to fill. */
    public int remaining() {
        // The floor keeps an overfilled order from going negative: quantity 10 with 4 filled gives
        // 6, while 12 filled gives 0, and Crossing passes over any order at 0.
        return Math.max(0, quantity - filled);
    }
}
