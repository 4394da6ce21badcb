/*
 * Tests how WatchService files acts against titled ground and a commons area and charges them to
 * trespass visits. Each filed act reaches the listener set up in the constructor, which appends it
 * to acts, so the checks read acts by filing order. On the row z = 0 the holder's chunk -1 covers
 * blocks -16 to -1, Dave's chunk 2 covers blocks 32 to 47, and the commons chunk 8 covers blocks
 * 128 to 143. The second test runs one explosion batch through writeAll, first without a player
 * and then with one.
 */
package net.lordedex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import com.google.gson.Gson;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.land.Commons;
import net.lordedex.land.Title;
import net.lordedex.law.Offence;
import net.lordedex.law.OffenceKind;
import net.lordedex.watch.Act;
import net.lordedex.watch.WatchBook;

public class WatchFilingTest {

    private static final String DIM = "minecraft:overworld";

    private final World world = new World();
    private final PolisState state = world.state;
    /**
     * One commons area named green whose bounds are all in chunk numbers, giving the single chunk
     * 8, 0.
     */
    private final LandService land = new LandService(world.server, state, null, null, new Gson().fromJson(
            "{areas:[{name:green,dimension:'minecraft:overworld',minX:8,minZ:0,maxX:8,maxZ:0}]}", Commons.class));
    private final TrespassService trespass = new TrespassService(world.server, state, null, land);
    private final ServerPlayer holder = world.join("holder", 0, 0, 0);
    private final ServerPlayer bob = world.join("bob", 0, 0, 0);
    private final ServerPlayer dave = world.join("dave", 0, 0, 0);
    private final UUID home = holder.m_20148_();
    /**
     * Every act the watch files, in order; JUnit makes a fresh instance for each test, so each
     * test starts with this list empty.
     */
    private final List<Act> acts = new ArrayList<>();
    private final WatchService watch;

    /** On the row z = 0 the holder holds chunk -1 and Dave chunk 2; chunk 8 is the green commons. */
    public WatchFilingTest() throws IOException {
        // The trespass service is given its enclosure service before any act is recorded.
        trespass.enclosures(new EnclosureService(world.server, state, null, land, trespass));
        world.held(-1, 0, home);
        world.held(2, 0, dave.m_20148_());
        // The book writes to a fresh temporary folder for the overworld alone, and its failure
        // callback ignores every report.
        watch = new WatchService(land, trespass, new WatchBook(Files.createTempDirectory("polis-watch"), List.of(DIM),
                (said, failed) -> { }));
        watch.hears(acts::add);
    }

    /**
     * Acts are filed only on held ground, commons too, and charged only to a stranger's hands for what he is watched
     * for on settled, titled ground; the holder's own acts are flagged as such; a player's killing is never charged.
     */
    @Test
    public void actsAreFiledOnHeldGroundAndChargedToStrangers() {
        // Block 100 lies in chunk 6, which nobody holds, so nothing is filed; the next call is on
        // held ground but has an amount of 0 and files nothing either.
        assertFalse(watch.record(bob, DIM, 100, 64, 100, OffenceKind.BLOCK_BROKEN, "minecraft:stone", 1));
        assertFalse(watch.record(bob, DIM, -1, 64, 0, OffenceKind.BLOCK_BROKEN, "minecraft:stone", 0));
        assertTrue(acts.isEmpty());
        // A break by a stranger on the holder's open ground is charged; the act carries the
        // holder, flags 8, and the id of the visit it opened for bob.
        assertTrue(watch.record(bob, DIM, -1, 64, 0, OffenceKind.BLOCK_BROKEN, "minecraft:stone", 1));
        assertEquals(home, acts.get(0).holder());
        assertEquals(8, acts.get(0).flags());
        assertEquals(trespass.current(bob.m_20148_()).id(), acts.get(0).offence());
        // Placing is not watched on open ground, so this act is filed (as acts 1) but not charged.
        assertFalse(watch.record(bob, DIM, -1, 64, 0, OffenceKind.BLOCK_PLACED, "minecraft:stone", 1));
        // Block -16 is still chunk -1, so the holder's own act is filed with flags 1 and left
        // uncharged.
        assertFalse(watch.record(holder, DIM, -16, 64, 0, OffenceKind.BLOCK_BROKEN, "minecraft:stone", 1));
        assertEquals(1, acts.get(2).flags());
        // Block 128 is in chunk 8, the green commons, whose acts are filed under a holder id made
        // from the area's name, and are not charged.
        assertFalse(watch.record(bob, DIM, 8 * 16, 64, 0, OffenceKind.BLOCK_BROKEN, "minecraft:stone", 1));
        assertEquals(WatchService.commonsHolder("green"), acts.get(3).holder());
        // Dave's title now settles ten minutes from now, so a break at block 40 in his chunk is
        // filed but excused, making five acts in all.
        state.titles.get(Title.key(DIM, 2, 0)).settlesAt(System.currentTimeMillis() + 600_000L);
        assertFalse("a fresh claim excuses", watch.record(bob, DIM, 40, 64, 0, OffenceKind.BLOCK_BROKEN, "minecraft:stone", 1));
        assertEquals(5, acts.size());

        // With the holder's ground closed, Dave is moved to block -5, 5 in chunk -1; his killing
        // is filed as act 5 with offence 0 and charged to no visit.
        trespass.setClosed(holder, home, true);
        dave.setPos(-5, 64, 5);
        assertFalse(watch.killed(bob, dave));
        assertEquals(OffenceKind.KILL, acts.get(5).kind());
        assertEquals(0, acts.get(5).offence());
        // On closed ground a stranger is watched for placing too, so the placement refused a
        // charge above is now charged.
        assertTrue(watch.record(bob, DIM, -1, 64, 0, OffenceKind.BLOCK_PLACED, "minecraft:stone", 1));
    }

    /** A batch is filed a change an act, and charged once to each holder's visit with that holder's share of it. */
    @Test
    public void batchesChargeEachHolderOnce() {
        // Five stone-to-air changes: blocks -1, -16 and -9 in the holder's chunk, 40 in Dave's
        // chunk, and 100 in unheld chunk 6.
        List<WatchService.Change> changes = new ArrayList<>();
        for (int x : new int[] {-1, -16, -9, 40, 100}) {
            changes.add(new WatchService.Change(new BlockPos(x, 64, 0), "minecraft:stone", "minecraft:air", "minecraft:stone", null));
        }
        // With no player behind the blast nothing is charged and no offence is made, yet the four
        // changes on held ground are still filed.
        assertFalse("a creeper's",
                watch.writeAll(Actors.of(bob), null, world.server.m_129783_(), OffenceKind.BLOCK_EXPLODED, changes, true));
        assertTrue(state.offences.isEmpty());
        // With bob behind it the same four changes are filed again, making eight acts of amount 1,
        // and each holder gets one visit charged with its share: three blocks for the holder and
        // one for Dave.
        assertTrue(watch.writeAll(Actors.of(bob), bob, world.server.m_129783_(), OffenceKind.BLOCK_EXPLODED, changes, true));
        assertEquals(8, acts.size());
        assertTrue(acts.stream().allMatch(act -> act.amount() == 1));
        Map<UUID, Integer> charged = new HashMap<>();
        for (Offence visit : state.offences.values()) charged.put(visit.holder(), visit.tally().get(OffenceKind.BLOCK_EXPLODED));
        assertEquals(Map.of(home, 3, dave.m_20148_(), 1), charged);
    }
}
