package net.lordedex.server;

import java.util.function.BooleanSupplier;

/**
 * When a personal box drifts back for a player: rolled long enough ago for its band, the player
 * seasoned, and within the weekly cap of renewals. All times are drift-clock times.
 */
public final class DriftRule {

    private static final long WEEK = 7L * 86_400_000L;

    private DriftRule() {}

    /** What a reach does to a box. */
    public enum Verdict {
        /** The player has no copy yet: their first look only records the roll. */
        FIRST,
        /** The box drifts back: the player's copy is rolled anew. */
        RENEW,
        /** The box does not drift (a fixed box, or drift is off). */
        FIXED,
        /** Not yet: the band's drift period has not run since the roll. */
        WAIT,
        /** The player is not seasoned yet. */
        UNSEASONED,
        /** The week's renewals are spent. */
        SPENT
    }

    /**
     * The verdict on a reach. A copy held with no roll on record was rolled before the book's
     * records begin, so it counts as rolled at {@code bookSince}.
     *
     * @param rolledAt when the player last rolled the box, null when the book has no record
     */
    public static Verdict verdict(Long rolledAt, BooleanSupplier holdsCopy, BooleanSupplier seasoned,
                                  boolean renewable, long bookSince, long now, long period,
                                  long spentUntil, int weeklyCap) {
        // This is checked first, so a first look is recorded even for a fixed box, and seasoning
        // is never asked.
        if (!holdsCopy.getAsBoolean()) return Verdict.FIRST;
        // A cap or period of zero or less turns drift off.
        if (!renewable || weeklyCap <= 0 || period <= 0L) return Verdict.FIXED;
        long rolled = rolledAt == null ? bookSince : rolledAt;
        if (now - rolled < period) return Verdict.WAIT;
        if (!seasoned.getAsBoolean()) return Verdict.UNSEASONED;
        // Example with cap 4: cost is 1.75 days, so the verdict is SPENT once the mark runs more
        // than 5.25 days past now. A fresh player renews four times at once, then once more for
        // each 1.75 days.
        return spentUntil - now > WEEK - cost(weeklyCap) ? Verdict.SPENT : Verdict.RENEW;
    }

    /**
     * The spent-until mark after one more renewal. Each renewal books a share of a week, so the
     * cap may be spent at once and comes back share by share as the week runs on.
     */
    public static long spend(long spentUntil, long now, int weeklyCap) {
        // Starting from now once the mark has lapsed keeps idle time from banking renewals beyond
        // the cap.
        return Math.max(spentUntil, now) + cost(weeklyCap);
    }

    private static long cost(int weeklyCap) {
        // At least 1, so a zero cap cannot divide by zero. WEEK is 604,800,000 ms.
        return WEEK / Math.max(1, weeklyCap);
    }
}
