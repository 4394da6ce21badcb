package net.lordedex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import net.minecraft.server.level.ServerPlayer;
import net.lordedex.group.Group;
import net.lordedex.group.GroupRole;
import net.lordedex.law.Mark;
import net.lordedex.server.RenegadeService.Killing;

public class BountyRulesTest {

    private static final long MINUTE = 60_000L;

    private final World world = new World();
    private final PolisState state = world.state;
    private final RenegadeService renegades = new RenegadeService(world.server, state, null, null);
    private final ServerPlayer alice = world.join("alice", 0, 100, 0);
    private final ServerPlayer bob = world.join("bob", 0, 0, 0);
    private final ServerPlayer carol = world.join("carol", 0, 120, 0);
    private final ServerPlayer dave = world.join("dave", 0, 0, 0);
    private final UUID a = alice.m_20148_();
    private final UUID c = carol.m_20148_();
    /**
     * Wall-clock time at construction; the times below are offsets from it.
     */
    private final long now = System.currentTimeMillis();

    private String fund(ServerPlayer actor, UUID party, int amount, long at) {
        return renegades.fund(actor, a, party, amount, at).key();
    }

    /**
     * Coin goes on a head only while its hunt runs, at least the least stake, from the backer's own purse or a body
     * he binds; a refused stake leaves the purse and the pool as they were. Stakes come back only while the head is
     * away, each to its own backer, and all of them once the hunt is over.
     */
    @Test
    public void stakesArePutAndTakenBack() {
        // Before the killing there is no hunt to back.
        assertEquals("polis.err.no_such_renegade", fund(carol, c, 50, now));
        renegades.killed(alice, bob, Killing.WRONG, now);
        // The hunt runs under 10 minutes, so a stake at now + 10 minutes finds it over.
        assertEquals("polis.err.hunt_over", fund(carol, c, 50, now + 10 * MINUTE));
        assertEquals("polis.err.bad_amount", fund(carol, c, 0, now));
        // 49 is one under the least stake; the arg carries the least, 50, with an i suffix.
        Result least = renegades.fund(carol, a, c, 49, now);
        assertEquals(List.of("polis.err.bounty_least", "50i"), List.of(least.key(), least.args().get(0)));
        assertEquals("polis.err.bounty_party", fund(carol, bob.m_20148_(), 50, now));
        Group guild = new Group(new UUID(5, 5), "guild", dave.m_20148_(), "dave", now);
        guild.add(c, "carol", GroupRole.MEMBER);
        guild.treasury(500);
        state.groups.put(guild.id(), guild);
        // A plain member cannot bind the guild's treasury; dave, who made the group, can.
        assertEquals("a member does not bind", "polis.err.bounty_party", fund(carol, guild.id(), 50, now));
        assertEquals("polis.msg.bounty_put", fund(dave, guild.id(), 60, now));
        assertEquals("polis.msg.bounty_put", fund(carol, c, 50, now));
        assertEquals("polis.msg.bounty_put", fund(carol, c, 50, now));
        // carol started with 120, so two stakes of 50 leave 20, too little for a third; the
        // refused stake takes nothing.
        assertEquals("polis.err.no_coin", fund(carol, c, 50, now));
        assertEquals(20, Purse.balance(state, c));
        // Stakes are kept per backer: the guild's 60, and carol's 50 + 50 = 100.
        assertEquals(Map.of(guild.id(), 60, c, 100), state.bounties.get(a));

        // Nothing is taken back while alice is online.
        assertEquals("polis.err.stake_head_here", renegades.withdraw(carol, a, now).key());
        // A last-seen time, with alice off the player list, makes her away.
        state.profile(a, "alice").lastSeen(now);
        world.server.m_6846_().remove(alice);
        assertEquals("polis.err.no_stake", renegades.withdraw(bob, a, now).key());
        // The pool is 60 + 100 = 160.
        assertEquals(160, renegades.pool(a));
        // carol takes back her whole 100 at once, and the notice names the head.
        assertEquals(List.of("100i", "alice"), renegades.withdraw(carol, a, now).args());
        assertEquals(120, Purse.balance(state, c));
        assertEquals(Map.of(guild.id(), 60), state.bounties.get(a));
        // One millisecond before the hunt ends, the guild's 60 is still out: 500 - 60 = 440.
        renegades.tick(now + 10 * MINUTE - 1);
        assertEquals(440, guild.treasury());
        renegades.tick(now + 10 * MINUTE);
        assertEquals(500, guild.treasury());
        // Once the hunt is over, every stake goes home and the head's entry is removed.
        assertFalse(state.bounties.containsKey(a));
    }

    /**
     * A death ends nothing by a hand that is neither reaper nor creditor, nor by a reaper of the quarry's own body.
     * A reaper collects the blood owed for its creditor at once, but ends the hunt, and earns its bounty and the
     * pool, only once the quarry was sighted since the deed.
     */
    @Test
    public void reapersCatchOnlyWhatWasSighted() {
        renegades.killed(alice, bob, Killing.WRONG, now);
        Mark mark = state.marks.get(1L);
        state.reapers.seat(dave.m_20148_(), "dave", now);
        ServerPlayer eve = world.join("eve", 0, 0, 0);
        state.reapers.seat(eve.m_20148_(), "eve", now);
        Group kin = new Group(new UUID(6, 6), "kin", a, "alice", now);
        kin.add(eve.m_20148_(), "eve", GroupRole.MEMBER);
        state.groups.put(kin.id(), kin);
        // carol is neither reaper nor creditor, and eve is a reaper but in kin, alice's own group.
        assertFalse(renegades.died(alice, carol, now));
        assertFalse(renegades.died(alice, eve, now));
        // 50 is the blood still owed from the killing.
        assertEquals(50, mark.owed());

        // dave, a seated reaper, brings the 50 straight to bob, the creditor.
        assertTrue(renegades.died(alice, dave, now + 1));
        assertEquals(50, Purse.balance(state, bob.m_20148_()));
        assertEquals(0, mark.owed());
        // With no sighting the mark stays hot and dave earns nothing.
        assertTrue("lying in wait ends nothing", mark.hot(now + 1));
        assertEquals(0, Purse.balance(state, dave.m_20148_()));
        renegades.fund(carol, a, c, 70, now + 1);

        // A sighting at the deed's own time counts as since the deed.
        renegades.quarryFor(dave.m_20148_(), now);
        assertTrue(renegades.died(alice, dave, now + 2));
        assertFalse(mark.hot(now + 2));
        // 20 as the reaper's bounty, plus carol's 70 from the pool.
        assertEquals("the bounty and the pool", 20 + 70, Purse.balance(state, dave.m_20148_()));
        assertEquals(30, Purse.balance(state, a));
        assertFalse(state.bounties.containsKey(a));
        assertEquals(1, state.countedThisWeek("catches"));
    }
}
