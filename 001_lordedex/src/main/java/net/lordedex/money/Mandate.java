package net.lordedex.money;

/** The kinds of standing order. */
public enum Mandate {

    TOLL,

    TERM,

    UPKEEP;

    public String labelKey() {
        return switch (this) {
            case TOLL -> "polis.order.toll";
            case TERM -> "polis.order.term";
            case UPKEEP -> "polis.order.upkeep";
        };
    }

    public String hintKey() {
        return switch (this) {
            case TOLL -> "polis.order.toll_hint";
            case TERM -> "polis.order.term_hint";
            case UPKEEP -> "polis.order.upkeep_hint";
        };
    }

    /** The chat notice key for this order. */
    public String noticeKey() {
        return switch (this) {
            case TOLL -> "polis.chat.order_toll";
            case TERM -> "polis.chat.order_term";
            case UPKEEP -> "polis.chat.order_upkeep";
        };
    }

    /** Whether the order is the body's own; every kind but UPKEEP is. */
    public boolean forBody() { return this != UPKEEP; }

    public static Mandate of(String name) {
        // Matches the exact constant name, case included; unknown names give null.
        for (Mandate m : values()) if (m.name().equals(name)) return m;
        return null;
    }
}
