package net.lordedex.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

import net.minecraft.server.level.ServerPlayer;
import net.lordedex.land.Title;

/**
 * A census returns true only when some reading is made afresh or dropped.
 */
public class EnclosureCensusTest {

    private static final String HOME = "minecraft:overworld";

    private final World world = new World();
    private final PolisState state = world.state;
    private final LandService land = new LandService(world.server, state, null, null, null);
    private final TrespassService trespass = new TrespassService(world.server, state, null, land);
    private final EnclosureService enclosures = new EnclosureService(world.server, state, null, land, trespass);
    private final ServerPlayer holder = world.join("holder", 0, 0, 0);
    private final ServerPlayer walker = world.join("walker", 0, 0, 0);
    private final UUID home = holder.m_20148_();
    private final UUID who = walker.m_20148_();

    /** The holder's closed ground on every chunk from {@code from} to {@code to} chunks out (the larger of x and z) but one. */
    private void ring(int from, int to, int openX, int openZ) {
        for (int x = -to; x <= to; x++) {
            for (int z = -to; z <= to; z++) {
                // Chunks nearer than from, and the one chunk at openX, openZ, stay unheld; an
                // opening outside the square, as 99, 99, leaves no gap.
                if (Math.max(Math.abs(x), Math.abs(z)) < from || x == openX && z == openZ) continue;
                world.held(x, z, home);
            }
        }
        trespass.setClosed(holder, home, true);
    }

    private void stand(int chunkX, int chunkZ) {
        // Stands the walker in the middle of a chunk: chunk 2 spans x 32 to 47, so x 40.
        walker.setPos(chunkX * 16 + 8, 64, chunkZ * 16 + 8);
    }

    /**
     * Walled in by another's closed ground two chunks thick but one chunk off to one side, a player's corridor is that
     * one chunk; the reading stands while he stays in his chunk or walks the corridor and nothing changes, and is
     * made afresh in any other chunk. A way through the wall, or a permit, sets him free. A reading made for a toll
     * shows on the siege map too.
     */
    @Test
    public void walledInGetsTheCheapestCorridor() {
        // Rings 2 and 3 are held, with the gap only at 3, 1 in the outer ring, so the one closed
        // chunk to cross is 2, 1 just inside it.
        ring(2, 3, 3, 1);
        stand(0, 0);
        assertTrue(enclosures.census(1000L));
        assertTrue(enclosures.enclosed(who));
        assertArrayEquals(new int[] {0, 0}, enclosures.anchorOf(who));
        // A row holds id, name, dimension, the anchor chunk's x and z, then the corridor chunk as
        // x:z.
        assertEquals(List.of(who + ";walker;" + HOME + ";0;0;2:1"), enclosures.rows());
        assertEquals(Boolean.TRUE, enclosures.corridorKnown(who, HOME, 2, 1));
        assertEquals(Boolean.FALSE, enclosures.corridorKnown(who, HOME, 2, 0));
        assertFalse(enclosures.enclosed(home));
        assertFalse("nothing moved", enclosures.census(2000L));
        stand(2, 1);
        assertFalse("along the corridor", enclosures.census(3000L));
        assertTrue(enclosures.enclosed(who));
        // Chunk 30 lies beyond the ring, so the reading is dropped.
        stand(30, 0);
        assertTrue(enclosures.census(4000L));
        assertFalse(enclosures.enclosed(who));

        // A chunk inside the ring but off the corridor forces a fresh reading.
        stand(-1, 0);
        assertTrue(enclosures.census(5000L));
        // A way at toll 0 through the corridor chunk opens the wall; toll -1 below closes it
        // again.
        assertTrue(land.setWay(holder, List.of(Title.key(HOME, 2, 1)), 0).ok());
        assertTrue(enclosures.census(6000L));
        assertFalse(enclosures.enclosed(who));
        assertEquals(List.of(), enclosures.rows());
        land.setWay(holder, List.of(Title.key(HOME, 2, 1)), -1);
        assertTrue(enclosures.census(7000L));
        trespass.permit(holder, home, "walker", true);
        assertTrue(enclosures.census(8000L));
        assertFalse(enclosures.enclosed(who));
        trespass.permit(holder, home, "walker", false);
        // No census runs after the permit is withdrawn; onCorridor makes the reading itself, so it
        // shows in rows.
        assertTrue("read first for a toll", enclosures.onCorridor(who, HOME, 2, 1));
        assertEquals(1, enclosures.rows().size());
    }

    /**
     * Open country has to be reached 24 chunks out: a wall whose inner side stands 24 out still walls a player in,
     * one 25 out does not. Fresh titles, not yet settled, wall no one in.
     */
    @Test
    public void openCountryIsReachedTwentyFourChunksOut() {
        // A single ring whose inner side is exactly 24 chunks out; 99, 99 lies outside it, so
        // there is no gap.
        ring(24, 24, 99, 99);
        stand(0, 0);
        assertTrue(enclosures.census(1000L));
        assertEquals(1, enclosures.rows().size());
        // Titles that settle only at Long.MAX_VALUE count as fresh and wall no one in.
        for (Title title : state.titles.values()) title.settlesAt(Long.MAX_VALUE);
        // The walker has not moved, so landMoved is what makes the next census read again.
        state.landMoved();
        assertTrue(enclosures.census(2000L));
        assertFalse(enclosures.enclosed(who));

        state.titles.clear();
        ring(25, 25, 99, 99);
        state.landMoved();
        // False: the walker was already free, so no reading changes.
        assertFalse(enclosures.census(3000L));
        assertFalse(enclosures.enclosed(who));
    }
}
