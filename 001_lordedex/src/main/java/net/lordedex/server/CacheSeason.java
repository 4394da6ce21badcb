package net.lordedex.server;

/** The season of a dark cache: whether it has run since the last fill, and waits in whole hours. */
public final class CacheSeason {

    private static final long HOUR = 3_600_000L;

    private CacheSeason() {}

    /** Whole hours of a wait, a part hour counting whole, so a wait never reads as none. */
    public static long hoursOf(long millis) {
        // Rounds up, so a wait of any length above zero reads as at least one hour. For example, 1
        // ms gives 1, 3,600,000 ms gives 1 and 3,600,001 ms gives 2. Zero or a negative wait gives
        // 0.
        return millis <= 0L ? 0L : (millis + HOUR - 1L) / HOUR;
    }

    /** Whether a season has run since {@code last}; a cache never filled is due. */
    public static boolean ran(Long last, long now, long season) {
        // A null last fill is due at once. Otherwise a season has run once exactly season millis
        // have passed.
        return last == null || now - last >= season;
    }
}
