package net.lordedex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.lordedex.law.Mark;
import net.lordedex.net.PolisPayloads.Hunted;
import net.lordedex.net.PolisPayloads.Quarry;

/** Renegades: a wrongful kill marks the killer; bounties, blood debt and the hunt follow. */
public class RenegadeJobsTest {

    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    @Rule public final Play play = new Play(TMP);

    /**
     * The uuid as text, as the payloads and action arguments carry it.
     */
    private static final String ALICE = Play.id("Alice").toString();

    @Before
    public void three() {
        play.line("join Alice", "join Bob", "join Carol");
    }

    /**
     * Returns the newest payload of the type sent to the player, or null if none was sent.
     */
    private <T> T last(String name, Class<T> type) {
        T found = null;
        for (Object sent : play.host().payloads(name)) if (type.isInstance(sent)) found = type.cast(sent);
        return found;
    }

    /** Alice kills Bob unprovoked: she owes him blood and is a renegade. */
    @Test
    public void wrongfulKillMarks() {
        String said = play.line("Alice kill Bob");
        assertTrue(said, said.contains("Bob < polis.chat.tag() + polis.entry.killed_by(Alice, 50i)"));
        assertTrue(said, said.contains("Alice < polis.chat.tag() + polis.chat.renegade_now(50i"));
        Mark mark = Play.state().marks.get(1L);
        assertEquals(Play.id("Alice"), mark.offender());
        assertEquals(Play.id("Bob"), mark.creditor());
        assertEquals(50, mark.owed());
    }

    /** Carol puts coin on the renegade's head, and takes it back once he is gone. */
    @Test
    public void bountyFundedAndWithdrawn() {
        play.line("Alice kill Bob", "Carol give minecraft:iron_ingot 64", "Carol send SimpleAction bank_mint \"minecraft:iron_ingot;64\"");
        // blood_fund takes "target;funder;amount".
        String put = play.line("Carol send SimpleAction blood_fund \"" + ALICE + ";" + Play.id("Carol") + ";60\"");
        assertTrue(put, put.contains("polis.msg.bounty_put, args=[60i, Alice]"));
        assertTrue(put, put.contains("Bob < polis.chat.tag() + polis.chat.bounty_raised(Carol, 60i, Alice)"));
        assertEquals(Integer.valueOf(60), Play.state().bounties.get(Play.id("Alice")).get(Play.id("Carol")));
        // The bounty is withdrawn once Alice has left.
        play.line("leave Alice");
        assertTrue(play.line("Carol send SimpleAction bounty_withdraw " + ALICE).contains("polis.msg.bounty_withdrawn, args=[60i, Alice]"));
        assertFalse(Play.state().bounties.containsKey(Play.id("Alice")));
        // The 64 ingots minted to 256, then 60 went in and 60 came back, so 256 again.
        assertEquals(256, Play.state().account(Play.id("Carol")).coins());
    }

    /** The killer pays his blood debt from the coin he carries; the creditor is paid. */
    @Test
    public void bloodPaid() {
        // 64 carried coins cover the 50 owed.
        play.line("Alice kill Bob", "Alice give polis:iron_coin 64");
        String paid = play.line("Alice send SimpleAction pay_blood");
        assertTrue(paid, paid.contains("polis.ok.blood_clear_hot"));
        assertTrue(paid, paid.contains("Bob < polis.chat.tag() + polis.entry.blood_paid(Alice, 50i)"));
        // The mark stays, with nothing owed, rather than being removed.
        assertEquals(0, Play.state().marks.get(1L).owed());
    }

    /** Each second the renegade learns when he is next sighted, and his victim sees where. */
    @Test
    public void huntSightings() {
        // 20 ticks are one second of server time, enough for a sighting.
        play.line("Alice kill Bob", "tick 20");
        assertTrue(last("Alice", Hunted.class).seconds() > 0);
        // Each quarry row starts "uuid;name;owed;world;".
        assertTrue(last("Bob", Quarry.class).rows().get(0).startsWith(ALICE + ";Alice;50;minecraft:overworld;"));
    }
}
