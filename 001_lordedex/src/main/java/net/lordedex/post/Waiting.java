package net.lordedex.post;

/**
 * What waits for a player, folded into a count: how many things, how many urgent, and when the
 * nearest due term falls. Worked out on demand as of {@code now}, never kept.
 */
public final class Waiting {

    /** A due term within this of its time is urgent, as Term.nearDeadline has it. */
    private static final long URGENT_MILLIS = 60L * 60_000L;

    private final long now;
    private int count;
    private int urgent;
    /** The nearest due time, or 0 for none. */
    private long nearest;

    public Waiting(long now) {
        this.now = now;
    }

    public void add(boolean urgent) {
        count++;
        if (urgent) this.urgent++;
    }

    /** A term to act on by {@code dueAt}; 0 or less means it has no time. */
    public void due(long dueAt) {
        // Counted, but never urgent and never the nearest.
        if (dueAt <= 0) {
            add(false);
            return;
        }
        // A term already past due gives a negative difference and so is urgent. Due in 45 minutes
        // is 2,700,000 ms, within 3,600,000, so urgent.
        add(dueAt - now <= URGENT_MILLIS);
        // 0 marks none, so the first timed term always sets it.
        if (nearest == 0 || dueAt < nearest) nearest = dueAt;
    }

    public int count() { return count; }

    public int urgent() { return urgent; }

    /** Whole minutes to the nearest due time; 0 once it has come. */
    public long minutesToNearest() {
        // Rounds down, so 119 seconds left shows 1 minute.
        return nearest == 0 ? 0 : Math.max(0, (nearest - now) / 60_000L);
    }

    /**
     * The chat key: "" when nothing waits; "polis.chat.digest" takes the count,
     * "polis.chat.digest_urgent" the count and the urgent count, "polis.chat.digest_due" those and
     * the time to the nearest due term.
     */
    public String key() {
        if (count == 0) return "";
        // A due time outranks the urgent count, since the due key takes both counts anyway.
        if (nearest > 0) return "polis.chat.digest_due";
        return urgent > 0 ? "polis.chat.digest_urgent" : "polis.chat.digest";
    }

    /** The reminder sent while away; it takes the same arguments as key(). */
    public String awayKey() {
        String key = key();
        return key.isEmpty() ? "" : key + "_away";
    }
}
