package net.lordedex.ledger;

/** Where a contract stands. The order is part of the wire: states go by ordinal. */
public enum ContractState {
    /**
     * New states belong at the end. Inserting or reordering shifts every ordinal already on the
     * wire.
     */
    DRAFT,
    ACTIVE,
    FULFILLED,
    BREACHED,
    VOID
}
