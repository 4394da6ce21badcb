package net.lordedex.ledger;

/** Where a single term stands. The order is part of the wire: states go by ordinal. */
public enum TermState {
    PENDING,
    FULFILLED,
    BREACHED,
    DISPUTED,
    RELEASED
}
