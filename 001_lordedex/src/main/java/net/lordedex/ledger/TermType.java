package net.lordedex.ledger;

/** The kinds of standing term, each marked as tracked or not. */
public enum TermType {

    /**
     * The constructor argument is what tracked() reports; CUSTOM is the only kind created
     * untracked.
     */
    DELIVER(true),
    PAY(true),
    COLLATERAL(true),
    NON_AGGRESSION(true),
    CUSTOM(false),
    CHART(true),
    CEASEFIRE(true),
    GUARD(true);

    private final boolean tracked;

    TermType(boolean tracked) { this.tracked = tracked; }
    public boolean tracked() { return tracked; }

    /** The translation key explaining why a term of this kind blocks settling,
     *  or null when it does not. */
    public String settleRefusal() {
        // The switch has no default, so adding a constant fails to compile until it is given a
        // refusal key or null here.
        return switch (this) {
            case DELIVER -> "polis.err.deliveries_outstanding";
            case PAY -> "polis.err.payments_outstanding";
            case CHART -> "polis.err.charts_outstanding";
            case CEASEFIRE -> "polis.err.ceasefire_running";
            case GUARD -> "polis.err.guard_running";
            case COLLATERAL, NON_AGGRESSION, CUSTOM -> null;
        };
    }
}
