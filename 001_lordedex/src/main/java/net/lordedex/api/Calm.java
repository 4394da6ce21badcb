package net.lordedex.api;

/**
 * A calm: a span, in wall time, during which the drift stands still and nothing in the Dark
 * renews. A calm from 0 to 0 is none.
 */
public record Calm(long since, long until) {

    private static final long DAY = 86_400_000L;

    /** The calm's length in days, a part day counting whole. */
    public long days() {
        // A part day counts whole, so 1 ms is 1 day, exactly DAY is 1, and DAY + 1 ms is 2. An
        // empty or reversed span is 0.
        return until <= since ? 0 : (until - since + DAY - 1) / DAY;
    }
}
