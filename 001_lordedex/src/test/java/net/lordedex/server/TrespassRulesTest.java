package net.lordedex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.lordedex.group.Group;
import net.lordedex.group.GroupRole;
import net.lordedex.land.Title;
import net.lordedex.law.Offence;
import net.lordedex.law.OffenceKind;

public class TrespassRulesTest {

    private final World world = new World();
    private final PolisState state = world.state;
    private final LandService land = new LandService(world.server, state, null, null, null);
    private final TrespassService trespass = new TrespassService(world.server, state, null, land);
    private final ServerPlayer holder = world.join("holder", 0, 0, 0);
    private final ServerPlayer bob = world.join("bob", 0, 0, 0);
    private final ServerPlayer carol = world.join("carol", 0, 0, 0);
    /**
     * The holder's UUID also names his ground: charters, permits and closing are keyed by it, as a
     * group's ground is keyed by the group id.
     */
    private final UUID home = holder.m_20148_();

    /** The holder holds chunks 10 to 16 each way, seven by seven. */
    public TrespassRulesTest() {
        trespass.enclosures(new EnclosureService(world.server, state, null, land, trespass));
        for (int x = 10; x <= 16; x++) for (int z = 10; z <= 16; z++) world.held(x, z, home);
    }

    /** The player stands in the middle of a chunk (in water, so he is not flying over it) and is looked at. */
    private boolean stand(ServerPlayer who, int chunkX, int chunkZ, long now) {
        // The centre block of the chunk: chunk 10 gives x = 168.
        BlockPos at = new BlockPos(chunkX * 16 + 8, 64, chunkZ * 16 + 8);
        world.server.m_129783_().m_7731_(at, Blocks.f_49990_.m_49966_(), 3);
        who.setPos(at.m_123341_() + 0.5, 64, at.m_123343_() + 0.5);
        return trespass.follow(who, now);
    }

    /**
     * Open ground lets anyone in and watches strangers for open harm only; closed ground admits those the charter
     * names and watches all but citizens. Only the holder's side names people, once each, on one list; a plain member
     * of a group is still watched for grave harm on its ground.
     */
    @Test
    public void chartersSayWhoIsWatched() {
        UUID b = bob.m_20148_();
        UUID c = carol.m_20148_();
        // Open ground: anyone may enter and nobody is watched in general, but a stranger is
        // watched for breaking and not for placing, and the holder for nothing.
        assertTrue(trespass.mayEnter(b, home));
        assertFalse(trespass.watched(b, home));
        assertTrue(trespass.watchedFor(b, home, OffenceKind.BLOCK_BROKEN));
        assertFalse(trespass.watchedFor(b, home, OffenceKind.BLOCK_PLACED));
        assertFalse(trespass.watchedFor(home, home, OffenceKind.FIRE_SET));

        // Five calls below change the charter: permit carol, visitor bob, close, carol moved to
        // visitor, carol removed. Refusals and the repeated close change nothing.
        long version = state.charterVersion;
        assertEquals("polis.err.not_your_ground", trespass.permit(bob, home, "carol", true).key());
        // A blank name is refused before the lookup; an unknown name is refused at the lookup.
        assertEquals("polis.err.no_such_player", trespass.permit(holder, home, " ", true).key());
        assertEquals("polis.err.unknown_party", trespass.permit(holder, home, "nobody", true).key());
        // Names match regardless of case; the answer uses the stored name.
        assertEquals(List.of("carol"), trespass.permit(holder, home, "CAROL", true).args());
        assertEquals("polis.msg.visitor_given", trespass.permit(holder, home, "bob", true, false).key());
        assertEquals("polis.msg.ground_closed", trespass.setClosed(holder, home, true).key());
        assertFalse("already closed", trespass.setClosed(holder, home, true).changed());
        // A visitor may enter closed ground but is watched as a stranger; a permitted player is
        // neither; an unlisted player may not enter.
        assertTrue(trespass.mayEnter(b, home) && trespass.watched(b, home) && trespass.stranger(b, home));
        assertFalse(trespass.watched(c, home) || trespass.stranger(c, home));
        assertFalse(trespass.mayEnter(new UUID(0, 7), home));

        // Naming carol as a visitor takes her off the permits, since each person is on one list
        // only.
        assertEquals("polis.msg.visitor_given", trespass.permit(holder, home, "carol", true, false).key());
        assertTrue(trespass.charter(home, "").permits().isEmpty());
        assertTrue(trespass.watched(c, home));
        assertEquals("polis.msg.permit_taken", trespass.permit(holder, home, "Carol", false).key());
        assertFalse(trespass.mayEnter(c, home));
        assertEquals("polis.err.no_such_permit", trespass.permit(holder, home, "carol", false).key());
        // Five changes, five version steps.
        assertEquals(version + 5, state.charterVersion);

        Group guild = new Group(new UUID(0, 9), "guild", home, "holder", 0L);
        guild.add(home, "holder", GroupRole.OWNER);
        guild.add(b, "bob", GroupRole.OFFICER);
        guild.add(c, "carol", GroupRole.MEMBER);
        state.groups.put(guild.id(), guild);
        // A plain member is watched for fire on the group's ground but not for breaking blocks; an
        // officer is watched for neither.
        assertTrue(trespass.watchedFor(c, guild.id(), OffenceKind.FIRE_SET));
        assertFalse(trespass.watchedFor(c, guild.id(), OffenceKind.BLOCK_BROKEN));
        assertFalse(trespass.watchedFor(b, guild.id(), OffenceKind.FIRE_SET));
        assertTrue(trespass.holderSide(b, guild.id()) && !trespass.holderSide(c, guild.id()));
        assertEquals("polis.err.not_your_ground", trespass.permit(carol, guild.id(), "bob", true).key());
        // An officer stands on the holder's side, so he may close the group's ground.
        assertTrue(trespass.setClosed(bob, guild.id(), true).ok());
    }

    /**
     * On barred ground a visit opens with its entry, tallies the minutes from its opening and the chunks past the
     * first two it reached, and closes only after thirty seconds away. Ground barred under someone who stood there
     * lawfully gives him grace until he leaves it. An act of open harm on open ground is booked without an entry.
     */
    @Test
    public void visitsAreBookedWhileBarred() {
        trespass.setClosed(holder, home, true);
        trespass.permit(holder, home, "carol", true);
        long t = System.currentTimeMillis();
        assertTrue(stand(bob, 10, 13, t));
        Offence visit = trespass.current(bob.m_20148_());
        assertEquals(Map.of(OffenceKind.ENTRY, 1), visit.tally());
        // Chunk 13 lies four deep from the edge at chunk 10; the DEPTH tally counts the two chunks
        // past the first two.
        stand(bob, 13, 13, t + 61_000);
        stand(bob, 10, 13, t + 121_000);
        // 121 seconds after opening counts two whole minutes.
        assertEquals(Map.of(OffenceKind.ENTRY, 1, OffenceKind.MINUTE, 2, OffenceKind.DEPTH, 2), visit.tally());
        assertEquals(4, visit.deepestTrespassed());
        // The last stand inside was at 121_000, so the visit closes only at 151_000.
        assertFalse(stand(bob, 0, 0, t + 151_000 - 1));
        assertSame(visit, trespass.current(bob.m_20148_()));
        assertTrue(stand(bob, 0, 0, t + 151_000));
        assertNull(trespass.current(bob.m_20148_()));
        assertEquals(6, state.offences.get(visit.id()).marks());

        UUID c = carol.m_20148_();
        // Carol is permitted, so standing inside opens no visit.
        assertFalse(stand(carol, 13, 13, t));
        trespass.permit(holder, home, "carol", false);
        // Her permit is taken while she stands there, yet no visit opens until she leaves and
        // comes back.
        assertFalse("grace", stand(carol, 13, 13, t + 1000));
        assertNull(trespass.current(c));
        stand(carol, 0, 0, t + 2000);
        assertTrue(stand(carol, 13, 13, t + 3000));
        assertTrue(trespass.current(c).entered());

        Title open = world.held(30, 30, c);
        // On open ground placing is not open harm, so no visit is opened; breaking is.
        assertNull(trespass.visitFor(bob, open, OffenceKind.BLOCK_PLACED, t));
        Offence harm = trespass.visitFor(bob, open, OffenceKind.BLOCK_BROKEN, t);
        // Charging a visit that never had an entry keeps it unentered; the holder is the chunk's
        // owner.
        trespass.charge(harm, OffenceKind.BLOCK_BROKEN, 2, t, 0, 0, 0, "minecraft:stone");
        assertFalse(harm.entered());
        assertEquals(6, harm.marks());
        assertEquals(c, harm.holder());
    }
}
