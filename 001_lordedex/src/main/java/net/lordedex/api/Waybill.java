package net.lordedex.api;

/** Waybills: delivery terms of contracts, posted for haulers on the freight board. */
public final class Waybill {

    private Waybill() {}

    /** The short public id of a contract's term, as the board shows it (MarketPane's {@code contract/term}): term from 1. */
    public static String termId(String contractId, int termIndex) {
        // Indexes count from 0 but the board counts from 1, so ("c7", 0) gives "c7/1".
        return contractId + "/" + (termIndex + 1);
    }
}
