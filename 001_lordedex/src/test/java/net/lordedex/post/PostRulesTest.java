/*
 * Tests three post helpers: Inbox, which caps and folds notes, Pace, a sliding-window limiter with
 * a bounded key set, and Waiting, which picks the digest's message key from what is pending. Every
 * case builds fresh instances and passes explicit millisecond times, so no clock is read.
 */
package net.lordedex.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class PostRulesTest {

    private static final long HOUR = 3_600_000L;

    /** An inbox keeps the newest 200 notes and counts the rest; a like note folds into one filed within the hour. */
    @Test
    public void inboxKeepsFoldsAndRaises() {
        Inbox inbox = new Inbox();
        // Files 201 notes timed 0 to 200; the cap of 200 drops exactly one, the oldest "k0", so
        // "k1" comes first.
        for (int i = 0; i <= 200; i++) inbox.file(new Entry(i, "k" + i, List.of(), ""));
        assertEquals(200, inbox.entries().size());
        assertEquals(1, inbox.dropped());
        assertEquals("the oldest went", "k1", inbox.entries().get(0).key());
        // The later, lower seen(100) does not pull the mark back: only notes after 150 (151 to
        // 200) stay unread, which is 50.
        inbox.seen(150);
        inbox.seen(100);
        assertEquals(50, inbox.unread());

        inbox = new Inbox();
        Entry grave = new Entry(1_000, "polis.chat.x", List.of("a"), "player:1").grave(true);
        inbox.file(grave);
        inbox.file(new Entry(2_000, "polis.chat.y", List.of(), ""));
        // The match is on key, link and weight within the hour after the filed note: 1_000 + HOUR
        // - 1 still matches, although the args differ ("b" against "a").
        assertSame(grave, inbox.recent("polis.chat.x", "player:1", List.of("b"), true, 1_000 + HOUR - 1));
        assertNull("past the hour", inbox.recent("polis.chat.x", "player:1", List.of(), true, 1_000 + HOUR));
        assertNull("weight differs", inbox.recent("polis.chat.x", "player:1", List.of(), false, 2_000));
        assertNull("link differs", inbox.recent("polis.chat.x", "player:2", List.of(), true, 2_000));
        grave.fold(3_000, List.of("b"));
        // After the fold, raise moves the note behind the newer 2_000 entry, to the newest end of
        // the list.
        inbox.raise(grave);
        assertSame(grave, inbox.entries().get(1));
        grave.foldQuietly();
        assertEquals("3000;polis.chat.x;player:1;1;3;b", grave.row());
        assertTrue(inbox.holds(grave));
        // holds finds the very instance: an entry with the same contents built afresh is not
        // found.
        assertFalse(inbox.holds(new Entry(3_000, "polis.chat.x", List.of("b"), "player:1")));
    }

    /** A pace admits so many a window, sliding, and past its cap forgets the key used least lately. */
    @Test
    public void paceSlidesAndForgets() {
        // The assertions show at most 2 admits per key in a 1_000 ms window, and at most 2 keys
        // kept.
        Pace<String> pace = new Pace<>(2, 1_000, 2);
        assertTrue(pace.admit("a", 0));
        assertTrue(pace.admit("a", 500));
        assertFalse(pace.admit("a", 999));
        // At 999 both earlier admits (0 and 500) are in the window; at 1_000 the one at 0 has left
        // it.
        assertTrue("the first has slid out", pace.admit("a", 1_000));
        assertFalse(pace.admit("a", 1_100));
        pace.left("a", "note");
        pace.admit("b", 1_100);
        // Touching "a" leaves "b" as the least recently used key, so admitting "c" evicts "b".
        pace.last("a");
        pace.admit("c", 1_100);
        assertNull("b forgotten", pace.last("b"));
        assertEquals("note", pace.last("a"));
        // "a" still has admits at 500 and 1_000 inside the window ending 1_200, so it is refused.
        assertFalse("a kept its count", pace.admit("a", 1_200));
    }

    /** The digest's key follows what waits: a due time names the nearest, and a term within the hour is urgent. */
    @Test
    public void waitingPicksItsKey() {
        Waiting waiting = new Waiting(0);
        assertEquals("", waiting.key());
        assertEquals("", waiting.awayKey());
        waiting.add(false);
        assertEquals("polis.chat.digest", waiting.key());
        // A due time equal to the start time (0) changes neither the key nor the nearest: the
        // nearest is HOUR, 60 minutes out.
        waiting.due(0);
        assertEquals("polis.chat.digest", waiting.key());
        waiting.due(HOUR + 60_000);
        assertEquals(0, waiting.urgent());
        // Urgency includes exactly one hour out; HOUR + 60_000 was not urgent.
        waiting.due(HOUR);
        assertEquals(1, waiting.urgent());
        waiting.due(2 * HOUR);
        // One add plus four due calls makes 5.
        assertEquals(5, waiting.count());
        assertEquals(60L, waiting.minutesToNearest());
        assertEquals("polis.chat.digest_due_away", waiting.awayKey());
        Waiting urgent = new Waiting(0);
        urgent.add(true);
        assertEquals("polis.chat.digest_urgent", urgent.key());
    }
}
