package net.lordedex.market;

/** Which side of the book an order stands on. The order is part of the wire: sides go by ordinal. */
public enum OrderSide {
    /**
     * New sides belong at the end. Reordering shifts the ordinals already on the wire.
     */
    BUY,
    SELL
}
