package net.lordedex.money;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A purse held in the bank, with its recent moves and its standing orders. */
public final class Account {

    /** Moves kept per account; older ones drop off the statement. */
    private static final int KEPT = 100;

    private int coins;
    /** Oldest first. */
    private List<Move> moves = new ArrayList<>();
    /** Counts every move noted, so a client sees its statement is stale. */
    private long moved;
    /** Mandate name to ceiling, and to who set it; string keys keep Gson plain. */
    private Map<String, Integer> orders = new LinkedHashMap<>();
    private Map<String, UUID> orderSetters = new LinkedHashMap<>();

    public int coins() { return coins; }

    public Iterable<Move> moves() { return moves; }

    public long moved() { return moved; }

    /**
     * Adds the move's amount to the coins and notes it. Refused, and not noted, when the coins
     * would fall below 0 or pass the int range.
     */
    public boolean apply(Move move) {
        // Summed as a long so the result cannot wrap. 2,000,000,000 plus 500,000,000 passes the
        // int range and is refused instead of turning negative.
        long after = (long) coins + move.amount();
        if (after < 0 || after > Integer.MAX_VALUE) return false;
        coins = (int) after;
        note(move, false);
        return true;
    }

    /** Notes a move without touching the coins, set aside or not. */
    public void note(Move move, boolean aside) {
        // The stored copy carries the given aside flag, and the move passed in is left as it is.
        moves.add(move.aside() == aside ? move
                : new Move(move.at(), move.why(), move.other(), move.amount(), aside));
        // Only one move is added per call, so one removal keeps the list at KEPT.
        if (moves.size() > KEPT) moves.remove(0);
        // This keeps counting past KEPT, so it changes even while the list length stays at 100.
        moved++;
    }

    /** The standing order's ceiling; 0 means none. */
    public int order(Mandate mandate) {
        return orders.getOrDefault(mandate.name(), 0);
    }

    public void order(Mandate mandate, int ceiling) {
        order(mandate, ceiling, null);
    }

    /** Sets a standing order; a ceiling of 0 or less clears it. The setter is null for one's own. */
    public void order(Mandate mandate, int ceiling, UUID setter) {
        if (ceiling <= 0) {
            orders.remove(mandate.name());
            orderSetters.remove(mandate.name());
            return;
        }
        orders.put(mandate.name(), ceiling);
        // Setting one's own order drops any earlier setter.
        if (setter == null) orderSetters.remove(mandate.name());
        else orderSetters.put(mandate.name(), setter);
    }

    public UUID orderSetBy(Mandate mandate) {
        return orderSetters.get(mandate.name());
    }

    public boolean hasOrders() {
        return !orders.isEmpty();
    }
}
