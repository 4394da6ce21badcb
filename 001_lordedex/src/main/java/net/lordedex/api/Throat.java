package net.lordedex.api;

/**
 * How freely a seep gives oil just now, as the oil mod reports it: its weekly cap and hourly flow,
 * the day it next breathes, and the cap and flow that follow. Negative "next" figures and breath
 * day mean none is coming.
 *
 * @param breathDay the next breath day in days since the epoch, negative when none
 * @param stir how far the seep is stirred from rest, 0 at rest
 */
public record Throat(int weeklyCap, int flowPerHour, int flowMbPerHour, long breathDay,
                     int nextWeeklyCap, int nextFlowMbPerHour, int stir) {

    /** A bucket in millibuckets. */
    private static final int BUCKET_MB = 1000;

    /** A throat that never changes: the figures copied from the survey. */
    public static Throat fixed(int weeklyCap, int flowPerHour) {
        // A bucket an hour is 1000 mb an hour, so a flow of 3 gives 3000. The -1 "next" figures
        // and stir 0 mean this throat never changes.
        return new Throat(weeklyCap, flowPerHour, flowPerHour * BUCKET_MB, -1L, -1, -1, 0);
    }
}
