/*
 * Tests ElectionService standing, voting and the count at term end, run against a fresh World and
 * PolisState with default rules. A player is made seasoned or not through the arrival time and the
 * seconds played on his TrustProfile. The count checks seasoning again, so putting a fresh profile
 * in place of a voter's old one unseasons that voter after he has voted.
 */
package net.lordedex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.UUID;

import org.junit.Test;

import net.minecraft.server.level.ServerPlayer;
import net.lordedex.law.Mark;
import net.lordedex.law.RenegadeKind;
import net.lordedex.reputation.TrustProfile;

public class ElectionRulesTest {

    private static final long DAY = 86_400_000L;

    private final World world = new World();
    private final PolisState state = world.state;
    private final ElectionService elections = new ElectionService(state, Rules.defaults());
    private final long now = System.currentTimeMillis();

    /** A player online; seasoned ones have played 10 hours over 8 days. */
    private ServerPlayer person(String name, boolean seasoned) {
        ServerPlayer player = world.join(name, 0, 0, 0);
        TrustProfile profile = state.profile(player.m_20148_(), name);
        // A seasoned player arrived 8 days ago and has 36_000 seconds (10 hours) played; a
        // newcomer arrived 1 day ago with 60 seconds.
        profile.arrived(now - (seasoned ? 8 : 1) * DAY);
        profile.played(now, seasoned ? 36_000 : 60);
        return player;
    }

    private UUID id(ServerPlayer player) {
        return player.m_20148_();
    }

    /** Only the seasoned and unmarked stand, once; the seasoned vote, once each, never for themselves. */
    @Test
    public void whoMayStandAndVote() {
        ServerPlayer ann = person("ann", true);
        ServerPlayer bob = person("bob", true);
        ServerPlayer kid = person("kid", false);
        ServerPlayer red = person("red", true);
        // red carries a BLOOD mark, which is what bars him from standing below.
        state.marks.put(1L, new Mark(1L, id(red), "red", id(bob), "bob", RenegadeKind.BLOOD, 10, 0, now,
                DAY, "minecraft:overworld", 0, 0, 0, false));
        assertEquals("polis.err.not_seasoned", elections.stand(kid).key());
        assertEquals("polis.err.marked_cannot_stand", elections.stand(red).key());
        assertTrue(elections.stand(ann).ok());
        // The first successful stand sets the term end one hour out, with 5 seconds allowed for
        // the clock.
        assertEquals(now + 60 * 60_000L, state.parliament.termEndsAt(), 5_000L);
        assertEquals("polis.err.already_standing", elections.stand(ann).key());
        // Refused stands add no one, so only ann stands.
        assertEquals(Set.of(id(ann)), state.election.candidates().keySet());

        // bob is seasoned but not standing, so a vote for him is refused.
        assertEquals("polis.err.no_such_candidate", elections.vote(ann, id(bob)).key());
        assertEquals("polis.err.vote_self", elections.vote(ann, id(ann)).key());
        assertEquals("polis.err.not_seasoned", elections.vote(kid, id(ann)).key());
        assertTrue(elections.vote(bob, id(ann)).changed());
        assertFalse("the same vote again", elections.vote(bob, id(ann)).changed());
        // A repeated ballot reports no change and leaves ann's tally at 1.
        assertEquals(1, state.election.tallyFor(id(ann)));
        assertFalse(state.election.ballots().containsKey(id(kid)));
    }

    /** The count sizes the bench to the active, seats the most backed by seasoned voters, unseats the rest; no votes, the bench sits on. */
    @Test
    public void countSeatsTheMostVoted() {
        ServerPlayer ann = person("ann", true);
        ServerPlayer bob = person("bob", true);
        ServerPlayer cat = person("cat", true);
        ServerPlayer old = person("old", true);
        for (ServerPlayer p : new ServerPlayer[] {ann, bob, cat}) elections.stand(p);
        // old holds a seat without standing, so he is unseated if not voted back in.
        state.parliament.seat(id(old), "old", 0L);
        // ann has 3 backers, bob 2, cat 2; old's vote below gives cat a third.
        ServerPlayer[] backs = {ann, ann, ann, bob, bob, cat, cat};
        ServerPlayer[] voters = new ServerPlayer[backs.length];
        for (int i = 0; i < voters.length; i++) {
            voters[i] = person("v" + i, true);
            elections.vote(voters[i], id(backs[i]));
        }
        elections.vote(old, id(cat));
        // Two of cat's voters are no longer seasoned when the count comes.
        state.profiles.put(id(voters[6]), new TrustProfile(id(voters[6]), "v6"));
        state.profiles.put(id(old), new TrustProfile(id(old), "old"));

        assertFalse("not before the term ends", elections.tick(world.server, state.parliament.termEndsAt() - 1));
        long end = state.parliament.termEndsAt();
        assertTrue(elections.tick(world.server, end));
        // The 11 active players are ann, bob, cat, old and the seven voters; at one seat per five
        // this gives 2 seats, which go to ann and bob.
        assertEquals("eleven active, one seat a five", 2, elections.benchSeats());
        assertEquals(Set.of(id(ann), id(bob)), state.parliament.seats().keySet());
        assertEquals(1L, state.parliament.term());
        // The count clears the candidates, so a new round needs fresh stands.
        assertTrue(state.election.candidates().isEmpty());

        elections.stand(cat);
        // The term end is put back to end, so a tick at end falls due again.
        state.parliament.termEndsAt(end);
        assertTrue(elections.tick(world.server, end));
        assertEquals("sits on", Set.of(id(ann), id(bob)), state.parliament.seats().keySet());
        // With no votes the same bench stays on, yet the term number still advances and ann is
        // counted as serving a second term.
        assertEquals(2L, state.parliament.term());
        assertEquals(2, state.parliament.termsServed(id(ann)));
    }
}
