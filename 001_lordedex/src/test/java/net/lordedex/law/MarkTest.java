package net.lordedex.law;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

public class MarkTest {

    private static final long T = 1_000_000L;
    private static final long WINDOW = 60_000L;
    private static final long DAY = 86_400_000L;
    private static final UUID CREDITOR = new UUID(0, 2);

    private static Mark mark(int owed) {
        return new Mark(1L, new UUID(0, 1), "o", CREDITOR, "c", RenegadeKind.BLOOD, owed, 0, T, WINDOW, "overworld",
                0, 0, 0, false);
    }

    /** The hot window runs from the deed and runs out once; the debt stands until the lapse, and is kept a while after. */
    @Test
    public void liveMarkRunsHotThenStandsThenLapses() {
        Mark mark = mark(10);
        // The hot window ends exclusively at T + WINDOW: the mark is hot one ms before and
        // outlasted at that instant.
        assertTrue(mark.hot(T + WINDOW - 1));
        assertFalse(mark.outlastedNow(T + WINDOW - 1));
        assertFalse(mark.hot(T + WINDOW));
        assertTrue(mark.outlastedNow(T + WINDOW));
        // outlastedNow reports true only on the first call after the window ends.
        assertFalse("outlasted is told once", mark.outlastedNow(T + WINDOW + 1));
        assertTrue(mark.standing(T + WINDOW));
        assertTrue(mark.wrongs(CREDITOR, T + WINDOW));
        assertFalse(mark.live(mark.lapseAt()));
        // One window after the lapse the mark is still kept. By 30 days past the lapse it is
        // archived.
        assertFalse("a lapsed debt stays in the records a while", mark.archived(mark.lapseAt() + WINDOW + 1));
        assertTrue(mark.archived(mark.lapseAt() + 30 * DAY + 1));
    }

    /** Offline the hot clock stops and keeps what was left; a stopped clock never outlasts. */
    @Test
    public void pausedMarkKeepsItsRemainingWindow() {
        Mark mark = mark(0);
        assertTrue(mark.pause(T + 10_000));
        // pause gives true only when it actually stops a running clock.
        assertFalse("already stopped", mark.pause(T + 20_000));
        // While paused, the mark stays hot however late it is asked.
        assertTrue(mark.hot(T + 10 * WINDOW));
        assertFalse(mark.outlastedNow(T + 10 * WINDOW));
        assertTrue(mark.resume(T + 500_000));
        // Paused 10_000 ms into a 60_000 window, 50_000 ms remain. Resumed at T + 500_000, it runs
        // hot until T + 550_000.
        assertEquals(T + 500_000 + WINDOW - 10_000, mark.hotUntil());
        assertFalse("a window run out cannot be paused", mark.pause(mark.hotUntil()));
    }

    /** Under defence the clock and the lapse stop; a thaw adds the time heard to the lapse and runs the clock on. */
    @Test
    public void frozenMarkWaitsForTheCourt() {
        Mark mark = mark(10);
        long lapse = mark.lapseAt();
        mark.freeze(T + 10_000);
        assertTrue(mark.frozen());
        assertFalse("a frozen mark is not resumed", mark.resume(T + 20_000));
        assertTrue("the debt stands past its lapse while heard", mark.standing(lapse + DAY));
        assertTrue(mark.hot(lapse + DAY));
        assertFalse(mark.archived(lapse + 90 * DAY));
        // Frozen at T + 10_000 with 50_000 ms left. Thawed five days later, the lapse moves by
        // five days and the clock ends at T + 10_000 + 5 days + 50_000, that is T + 5 days +
        // WINDOW.
        mark.thaw(T + 10_000 + 5 * DAY, true);
        assertEquals(lapse + 5 * DAY, mark.lapseAt());
        assertEquals(T + 5 * DAY + WINDOW, mark.hotUntil());
        assertTrue(mark.hot(T + 5 * DAY + WINDOW - 1));
    }

    /** Thawed while offline, the mark stays paused until its offender is back. */
    @Test
    public void markThawedOfflineStaysPaused() {
        Mark mark = mark(10);
        mark.pause(T + 10_000);
        mark.freeze(T + 30_000);
        // The false argument thaws it as offline, so the paused clock is kept.
        mark.thaw(T + 40_000, false);
        assertTrue(mark.paused());
        assertTrue(mark.resume(T + 100_000));
        // The 50_000 ms left at the pause carry through the freeze unchanged.
        assertEquals(T + 100_000 + WINDOW - 10_000, mark.hotUntil());
    }

    /** A caught mark is cold at once and never outlasts; a paid one stands no longer. */
    @Test
    public void caughtOrPaidMarkIsCleared() {
        Mark mark = mark(10);
        mark.caught(T + 1000);
        // Caught, the mark is cold at once, yet its debt still stands.
        assertFalse(mark.hot(T + 1001));
        assertFalse(mark.outlastedNow(T + WINDOW));
        assertTrue(mark.standing(T + 1001));
        // 10 minus 4 leaves 6 owed. Paying far more than is owed ends the mark.
        mark.settle(4);
        assertEquals(6, mark.owed());
        mark.settle(100);
        assertFalse(mark.live(T + 1001));
        assertFalse(mark.wrongs(CREDITOR, T + 1001));
    }

    /** A reaper kills lawfully only outside his groups; he ends a mark only once the quarry was sighted after it. */
    @Test
    public void huntRulesKeepReapersHonest() {
        assertTrue(HuntRule.lawful(true, false, false, true, false, false));
        assertFalse("kin", HuntRule.lawful(true, true, false, true, true, false));
        assertFalse("not hot, not fleeing", HuntRule.lawful(false, false, true, true, false, false));
        assertTrue("the creditor takes blood owed", HuntRule.lawful(false, false, true, false, false, true));
        // A sighting at T - 1, before the mark at T, does not end it. One at T does.
        assertFalse("lying in wait", HuntRule.ends(true, false, false, T - 1, T));
        assertTrue(HuntRule.ends(true, false, false, T, T));
        assertFalse("no pool for ending one's own mark", HuntRule.poolTo(true, false, true));
        assertTrue(HuntRule.fleeing(true, true, 5, 10, true));
        assertFalse(HuntRule.fleeing(true, true, 5, 10, false));
    }
}
