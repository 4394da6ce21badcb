/*
 * Tests the watch log's standalone parts: Sessions grouping acts into stays, RestorePlan and
 * RestoreRequest choosing what to put back, LogRows summing a stay into a row, and WatchBook
 * keeping acts in per-day files. Every act is built by hand with one holder and, mostly, Bob as
 * actor. The book test writes, closes, cuts short and reopens a book in one temporary folder, so
 * its steps must run in the order given.
 */
package net.lordedex.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.lordedex.law.OffenceKind;
import net.lordedex.law.OffenceKind.Severity;

public class WatchRulesTest {

    private static final String DIM = "minecraft:overworld";
    private static final UUID HOLDER = new UUID(0, 1);
    /**
     * The actor for nearly every act; Alice in the first test is the only other one.
     */
    private static final Actor BOB = Actor.player(new UUID(0, 2), "Bob");

    @Rule public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fixes the dimension, z of 0, HOLDER, BOB and stone as the block; the sequence number, time,
     * x, y, kind, before and after states, and flags vary per act.
     */
    private static Act act(long seq, long at, int x, int y, OffenceKind kind, String before, String after, int flags) {
        return new Act(seq, at, DIM, x, y, 0, HOLDER, BOB, kind, before, after, "minecraft:stone", 1, 0, flags, null);
    }

    /** A stay goes on over a pause of exactly the gap and ends past it; its id names it back, a bad one nothing. */
    @Test
    public void staysSplitPastTheGap() {
        Actor alice = Actor.player(new UUID(0, 3), "Alice");
        // The acts come unordered; Bob's acts at 1000 and at 1000 + GAP are exactly GAP apart and
        // share a stay, his third is GAP + 1 after that and starts another, and Alice's act, as
        // another actor, is a stay of its own.
        List<Sessions.Session> stays = Sessions.of(List.of(act(3, 1000 + 2 * Sessions.GAP + 1, 0, 0, OffenceKind.ENTRY, "", "", 0),
                act(2, 1000 + Sessions.GAP, 0, 0, OffenceKind.ENTRY, "", "", 0), act(1, 1000, 0, 0, OffenceKind.ENTRY, "", "", 0),
                new Act(4, 1100, DIM, 0, 0, 0, HOLDER, alice, OffenceKind.ENTRY, "", "", "", 1, 0, 0, null)));
        // Three stays in start order: Bob's first with two acts ending at 1000 + GAP, Alice's,
        // then Bob's second.
        assertEquals(3, stays.size());
        Sessions.Ref first = stays.get(0).ref();
        assertEquals(2, stays.get(0).acts().size());
        assertEquals(1000 + Sessions.GAP, first.to());
        assertEquals(alice.key(), stays.get(1).ref().actor());
        // A stay's id parses back to an equal reference.
        assertEquals(first, Sessions.read(first.id()));
        assertTrue(first.holds(stays.get(0).acts().get(1)));
        // Bob's later act lies past the first stay's end, so that stay does not hold it.
        assertFalse(first.holds(stays.get(2).acts().get(0)));
        // Ids read as holder, dimension, start, end, actor; a start of 5 after an end of 4, or an
        // empty dimension, reads as nothing.
        assertNull(Sessions.read(HOLDER + "," + DIM + ",5,4," + BOB.key()));
        assertNull(Sessions.read(HOLDER + ",,4,5," + BOB.key()));
    }

    /**
     * Each place is put back once, to its state before its first change, expecting the last; changes that end where
     * they began, or already put back, are left; lower places come first. A request holds its window and area.
     */
    @Test
    public void restorePlanUndoesEachPlaceOnce() {
        // At 1, 65 stone was broken and dirt placed later; at 2, 64 cobblestone was placed then
        // broken, ending as air where it began; 3, 63 is already put back by seq 9; at 4, 60 a
        // torch was placed; the container opening changes no block.
        List<Act> acts = List.of(act(7, 10, 1, 65, OffenceKind.BLOCK_PLACED, "minecraft:air", "minecraft:dirt", 0),
                act(5, 10, 1, 65, OffenceKind.BLOCK_BROKEN, "minecraft:stone", "minecraft:air", 0),
                act(6, 10, 2, 64, OffenceKind.BLOCK_PLACED, "minecraft:air", "minecraft:cobblestone", 0),
                act(8, 10, 2, 64, OffenceKind.BLOCK_BROKEN, "minecraft:cobblestone", "minecraft:air", 0),
                act(9, 10, 3, 63, OffenceKind.BLOCK_BROKEN, "minecraft:grass_block", "minecraft:air", 0),
                act(10, 10, 4, 60, OffenceKind.BLOCK_PLACED, "minecraft:air", "minecraft:torch", 0),
                act(11, 10, 5, 50, OffenceKind.CONTAINER_OPENED, "", "", 0));
        List<RestorePlan.Step> steps = RestorePlan.of(acts, Set.of(9L), null, true);
        assertEquals(2, steps.size());
        // Lower places come first, so the torch at y 60 leads; the place at 1, 65 goes back to
        // stone, expecting dirt, from seqs 5 and 7 together.
        assertEquals(60, steps.get(0).y());
        assertEquals(new RestorePlan.Step(DIM, 1, 65, 0, "minecraft:stone", "minecraft:dirt", List.of(5L, 7L)), steps.get(1));
        // With the last argument false the same acts give three steps instead of two.
        assertEquals(3, RestorePlan.of(acts, Set.of(9L), null, false).size());
        // The block id is kept and its state in brackets and data in braces are dropped.
        assertEquals("minecraft:oak_stairs", RestorePlan.blockOf("minecraft:oak_stairs[facing=east]{x:1}"));

        String id = new Sessions.Ref(HOLDER, DIM, 0, 100, BOB.key()).id();
        // A window ending before it starts, or an area of three numbers, reads as no request.
        assertNull(RestoreRequest.read(id + ";50;40"));
        assertNull(RestoreRequest.read(id + ";40;50;1,2,3"));
        // The area is two x, z corners; given 3, 65 and 1, -5 it is stored lowest first, covering
        // x 1 to 3 and z -5 to 65.
        RestoreRequest request = RestoreRequest.read(id + ";10;20;3,65,1,-5");
        assertEquals(id + ";10;20;1,-5,3,65", request.encode());
        // Time 20 is inside the window 10 to 20, 21 is past it, and x 4 is outside the area.
        assertTrue(request.matches(act(1, 20, 3, 0, OffenceKind.BLOCK_BROKEN, "minecraft:stone", "minecraft:air", 0)));
        assertFalse(request.matches(act(1, 21, 3, 0, OffenceKind.BLOCK_BROKEN, "minecraft:stone", "minecraft:air", 0)));
        assertFalse(request.matches(act(1, 10, 4, 0, OffenceKind.BLOCK_BROKEN, "minecraft:stone", "minecraft:air", 0)));
        // Inside window and area, a use that leaves the block as it was is not matched.
        assertFalse(request.matches(act(1, 10, 1, 0, OffenceKind.BLOCK_USED, "minecraft:lever", "minecraft:lever", 0)));
    }

    /**
     * A stay's points are what its charged acts ran up, each kind held to its visit cap; its severity is the worst
     * kind; the share put back counts block changes only; its row reads back as the same stay.
     */
    @Test
    public void logRowCountsChargedPoints() {
        List<Act> acts = new ArrayList<>();
        // Twelve breaks and an entry, all with flags 8, and a fire with flags 0; seqs 1 to 4 count
        // as put back.
        for (int i = 0; i < 12; i++) {
            acts.add(act(i + 1, 100 + i, i, 64, OffenceKind.BLOCK_BROKEN, "minecraft:stone", "minecraft:air", 8));
        }
        acts.add(act(20, 200, 0, 64, OffenceKind.ENTRY, "", "", 8));
        acts.add(act(21, 201, 0, 64, OffenceKind.FIRE_SET, "", "", 0));
        LogRows.Stay stay = LogRows.of(Sessions.of(acts).get(0), "stranger", Set.of(1L, 2L, 3L, 4L));
        // The twelve breaks are held to their cap of 30 and the entry adds 2, while the fire still
        // makes the stay's severity HIGH.
        assertEquals(30 + 2, stay.points());
        assertEquals(Severity.HIGH, stay.severity());
        // Four of the twelve block changes are put back: 4 * 1000 / 12 = 333.3, stored as 333.
        assertEquals(333, stay.restoredPermille());
        assertEquals(new LogRows.Top(OffenceKind.BLOCK_BROKEN, "minecraft:stone", 12), stay.top().get(0));
        assertEquals("Bob", stay.actorName());
        // A stay written as a row reads back equal, while a row of three fields reads as nothing.
        assertEquals(stay, LogRows.stay(LogRows.row(stay)));
        assertNull(LogRows.stay("a;b;c"));
    }

    /**
     * The book numbers on after a restart, trims a record cut short by a crash, also one that leaves a day's file
     * empty, and keeps what was put back.
     */
    @Test
    public void bookNumbersOnAcrossARestart() throws Exception {
        Path world = tmp.getRoot().toPath();
        // The failure callback throws, so any failure the book reports fails the test.
        WatchBook book = new WatchBook(world, List.of(DIM), (said, failed) -> { throw new AssertionError(said, failed); });
        book.start();
        // Times are in seconds, so these acts fall on days 3 and 4 and are numbered 1 and 2.
        book.write(act(0, 3 * 86_400L + 5, 0, 64, OffenceKind.ENTRY, "", "", 0));
        book.write(act(0, 4 * 86_400L + 5, 0, 64, OffenceKind.ENTRY, "", "", 0));
        book.restored(List.of(1L));
        book.close();
        // Each day has its own file, named by day number under the dimension's folder with the
        // colon percent-encoded.
        Path newest = world.resolve("polis-watch/minecraft%3Aoverworld/4.log");
        // An int and a long appended by hand stand as a record cut off by a crash.
        try (DataOutputStream cut = new DataOutputStream(Files.newOutputStream(newest, StandardOpenOption.APPEND))) {
            cut.writeInt(100);
            cut.writeLong(7L);
        }
        // Reopened with no dimension listed, the book still reads the overworld files already on
        // disk.
        book = new WatchBook(world, List.of(), (said, failed) -> { throw new AssertionError(said, failed); });
        book.start();
        book.write(act(0, 4 * 86_400L + 9, 0, 64, OffenceKind.ENTRY, "", "", 0));
        while (!book.settled()) Thread.sleep(5);
        List<Long> seqs = new ArrayList<>();
        for (Act act : book.find(Query.of(Set.of(HOLDER), 0, 5 * 86_400L)).get()) seqs.add(act.seq());
        // The cut record is dropped and numbering goes on, so the new act is 3.
        assertEquals(List.of(1L, 2L, 3L), seqs);
        assertEquals(Set.of(1L), book.restoredSeqs());
        // Only the act at day 4 + 9 seconds lies in this span; the day 4 act at +5 is earlier.
        assertEquals(1, book.find(Query.of(null, 4 * 86_400L + 6, 5 * 86_400L)).get().size());
        book.close();
        // A day 6 file that holds nothing but a cut record, so trimming it leaves the file empty.
        Files.write(world.resolve("polis-watch/minecraft%3Aoverworld/6.log"), new byte[] {0, 0, 0, 100, 0, 0});
        book = new WatchBook(world, List.of(), (said, failed) -> { throw new AssertionError(said, failed); });
        book.start();
        book.write(act(0, 6 * 86_400L + 1, 0, 64, OffenceKind.ENTRY, "", "", 0));
        while (!book.settled()) Thread.sleep(5);
        // The next act is still numbered 4, after the three kept before.
        assertEquals(4L, book.find(Query.of(null, 6 * 86_400L, 7 * 86_400L)).get().iterator().next().seq());
        book.close();
    }
}
