/*
 * Tests when a player counts as seasoned and the rules for offering, accepting, counting and
 * withdrawing vouches, on a fresh World where each player's trust profile is built by hand from a
 * first-seen time and seconds played. The seasoned test checks that ten hours (36,000 seconds) and
 * seven days are both needed and that each is enough when reached exactly. The vouch test is one
 * chain of calls, so its later checks depend on the offers, acceptances and guild joins made
 * earlier in it.
 */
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
import net.lordedex.reputation.TrustProfile;

public class VouchRulesTest {

    /**
     * One day in milliseconds, so now - 7 * DAY is exactly a week before now.
     */
    private static final long DAY = 86_400_000L;

    private final World world = new World();
    private final PolisState state = world.state;
    private final Vouches vouches = new Vouches(world.server, state);
    /**
     * Taken once so that every first-seen time and every check is measured from the same instant.
     */
    private final long now = System.currentTimeMillis();

    /** A player online, first seen at {@code firstSeen}, with {@code seconds} of play. */
    private ServerPlayer person(String name, long firstSeen, long seconds) {
        ServerPlayer player = world.join(name, 0, 0, 0);
        // The profile is made or fetched under the player's id and given a first-seen time and a
        // play total, which is all the seasoning checks read.
        TrustProfile profile = state.profile(player.m_20148_(), name);
        profile.arrived(firstSeen);
        profile.played(firstSeen, (int) seconds);
        return player;
    }

    /** Seasoned is ten hours played and a week since first seen, both reached; a group seller is not asked. */
    @Test
    public void seasonedAtBothThresholds() {
        // Full sits exactly on both thresholds, young is one millisecond short of a week, and idle
        // has a month but is one second short of ten hours.
        UUID full = person("full", now - 7 * DAY, 36_000).m_20148_();
        UUID young = person("young", now - 7 * DAY + 1, 36_000).m_20148_();
        UUID idle = person("idle", now - 30 * DAY, 35_999).m_20148_();
        assertTrue(Trust.seasoned(state, full, now));
        assertFalse(Trust.seasoned(state, young, now));
        assertFalse(Trust.seasoned(state, idle, now));
        assertFalse("never seen", Trust.seasoned(state, new UUID(0, 1), now));
        // 35,999 seconds is just under ten hours and comes back as 9, so played hours are whole
        // hours rounded down.
        assertEquals(9L, Trust.playedHours(state, idle));

        // Young founds the guild, so he is on its side.
        Group guild = new Group(new UUID(5, 5), "guild", young, "young", 0L);
        state.groups.put(guild.id(), guild);
        // A group seller's seasoning is not asked, so full buying from young's guild passes;
        // selling as himself, young fails, and young buying from his own guild is not at arm's
        // length.
        assertTrue(Trust.armsLength(state, full, guild.id(), now));
        assertFalse(Trust.armsLength(state, full, young, now));
        assertFalse(Trust.armsLength(state, young, guild.id(), now));
        guild.add(full, "full", GroupRole.MEMBER);
        assertFalse("a member buying from his group", Trust.armsLength(state, full, guild.id(), now));
    }

    /** Offers and acceptances are refused to the unseasoned and to one side; a vouch counts only while it could still be made. */
    @Test
    public void vouchRefusalsAndWhatCounts() {
        // Alice and carl have eight days and 40,000 seconds, about eleven hours; bob has one day
        // and 100 seconds.
        ServerPlayer alice = person("alice", now - 8 * DAY, 40_000);
        ServerPlayer bob = person("bob", now - DAY, 100);
        ServerPlayer carl = person("carl", now - 8 * DAY, 40_000);
        // "Alice" differs from the name only in case and is still refused as a self vouch.
        assertEquals("polis.err.self_vouch", vouches.offer(alice, "Alice").key());
        assertEquals("polis.err.unknown_party", vouches.offer(alice, "nobody").key());
        Result young = vouches.offer(bob, "alice");
        assertEquals("polis.err.vouch_unseasoned", young.key());
        // The refusal names the target and carries 10 hours and 7 days, then 0 for bob, whose 100
        // seconds round down to no whole hour.
        assertEquals(List.of("alice", "10", "7", "0"), young.args());
        // Carl joins bob's guild as a member, which puts them on one side.
        Group guild = new Group(new UUID(5, 5), "guild", bob.m_20148_(), "bob", 0L);
        guild.add(carl.m_20148_(), "carl", GroupRole.MEMBER);
        state.groups.put(guild.id(), guild);
        assertEquals("polis.err.vouch_same_side", vouches.offer(carl, "bob").key());

        assertTrue(vouches.offer(alice, "bob").ok());
        assertTrue(vouches.offer(carl, "alice").ok());
        // Bob has no offer from carl, only carl's offer to alice, so accepting carl fails.
        assertEquals("polis.err.no_vouch_offer", vouches.accept(bob, "carl").key());
        assertTrue(vouches.accept(bob, "alice").ok());
        TrustProfile bobs = state.profiles.get(bob.m_20148_());
        assertTrue(state.profiles.get(alice.m_20148_()).vouchedFor().containsKey(bob.m_20148_()));
        assertEquals("polis.err.already_vouched", vouches.offer(alice, "bob").key());
        // Counted vouches map the voucher's id to his name.
        assertEquals(Map.of(alice.m_20148_(), "alice"), Vouches.counted(state, bobs, now));
        // Alice joining bob's guild leaves the stored vouch in place but takes it out of the
        // count.
        guild.add(alice.m_20148_(), "alice", GroupRole.MEMBER);
        assertTrue("joined his side", Vouches.counted(state, bobs, now).isEmpty());
        assertTrue(bobs.vouchers().containsKey(alice.m_20148_()));

        TrustProfile alices = state.profiles.get(alice.m_20148_());
        // Alice and carl are now both members of bob's guild, so carl's pending offer to alice is
        // refused as same side and dropped, and no voucher is recorded.
        Result lapsed = vouches.accept(alice, "carl");
        assertEquals("polis.err.vouch_same_side", lapsed.key());
        assertEquals("the refusal names the voucher", List.of("carl"), lapsed.args());
        assertTrue("an offer no longer honoured is dropped", alices.vouchOffers().isEmpty());
        assertTrue(alices.vouchers().isEmpty());

        // Withdrawing clears the vouch from both profiles, so a second withdrawal finds nothing.
        assertEquals("polis.msg.vouch_withdrawn", vouches.withdraw(alice, "bob").key());
        assertFalse(bobs.vouchers().containsKey(alice.m_20148_()));
        assertFalse(alices.vouchedFor().containsKey(bob.m_20148_()));
        assertEquals("polis.err.not_vouched", vouches.withdraw(alice, "bob").key());
    }
}
