package net.lordedex.jobs;

import static net.lordedex.jobs.Play.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.lordedex.land.Passage;
import net.lordedex.land.Title;
import net.lordedex.law.Offence;

/** Land titles, charters, trespass, tolls and land debt, on Ann's chunk 2/0 (x 32-47, z 0-15). */
public class LandJobsTest {

    /**
     * Chunk key world/x/z in chunks; chunk 2 spans blocks 2×16 = 32 to 47.
     */
    private static final String CHUNK = "minecraft:overworld/2/0";

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    @Rule
    public final Play play = new Play(FOLDER);

    /** Ann stands on her ground; the stone at x 32 is where Bob steps in, on foot. */
    @Before
    public void players() {
        // Bob waits at x 20, in chunk 1 (16 to 31), outside Ann's chunk.
        play.line("join Ann", "join Bob", "Ann place 32 63 8 minecraft:stone", "Bob walk 20 8");
    }

    /**
     * Arguments are the action, the chunk, an empty slot, the amount and another empty slot, in
     * that order.
     */
    private String land(String who, String action, int amount) {
        return play.line(who + " send LandAction " + action + " " + CHUNK + " \"\" " + amount + " \"\"");
    }

    @Test
    public void j19HomesteadPriceRelease() {
        has(land("Ann", "homestead", 0), "Ann <= Notice{key=polis.msg.homestead_claimed, args=[40, 8], error=false}");
        Title title = Play.state().titles.get(CHUNK);
        assertEquals(Play.id("Ann"), title.owner());
        // Pricing by a non-owner fails and leaves the title unlisted.
        has(land("Bob", "price", 100), "Bob <= Notice{key=polis.err.land_not_yours");
        has(land("Ann", "price", 100), "Ann <= Notice{key=polis.msg.land_listed, args=[1, 100i]");
        assertEquals(100, title.salePrice());
        has(land("Ann", "release", 0), "Ann <= Notice{key=polis.msg.land_released, args=[40, 8]");
        // Release removes the title from the state entirely rather than clearing its owner.
        assertNull(Play.state().titles.get(CHUNK));
    }

    @Test
    public void j20CharterCloseAndPermit() {
        // Charter actions take the holder's uuid as text; permit_add takes "uuid;name".
        String ann = Play.id("Ann").toString();
        has(play.line("Ann send SimpleAction charter_close " + ann), "Ann <= Notice{key=polis.msg.ground_closed");
        assertTrue(Play.state().charters.get(Play.id("Ann")).closed());
        has(play.line("Ann send SimpleAction permit_add \"" + ann + ";Bob\""), "Ann <= Notice{key=polis.msg.permit_given, args=[Bob]");
        assertTrue(Play.state().charters.get(Play.id("Ann")).permits().containsKey(Play.id("Bob")));
        // A permit lets Bob in but does not let him open the ground; it stays closed.
        has(play.line("Bob send SimpleAction charter_open " + ann), "Bob <= Notice{key=polis.err.not_your_ground");
        assertTrue(Play.state().charters.get(Play.id("Ann")).closed());
    }

    /** Once her claim has settled (ten minutes, put behind it here), Bob's visit on her closed ground is booked and told. */
    @Test
    public void j21TrespassRecorded() {
        land("Ann", "homestead", 0);
        play.line("Ann send SimpleAction charter_close " + Play.id("Ann"));
        // A settling time of 0 is already past, so Bob's entry counts at once.
        Play.state().titles.get(CHUNK).settlesAt(0L);
        // x 40 lies inside chunk 2.
        play.line("Bob walk 40 8");
        // One second of ticks lets the watch see him; the entry is told at the chunk's low corner,
        // x 2×16 = 32, z 0.
        has(play.line("tick 20"), "Ann < polis.chat.watch_entry(Bob, 32, 0)");
        // A fresh world holds only this offence.
        Offence visit = Play.state().offences.values().iterator().next();
        assertEquals(Play.id("Bob"), visit.offender());
        assertEquals(Play.id("Ann"), visit.holder());
    }

    /** Bob crosses Ann's toll way with no coin: the fare runs, his tab becomes a debt as he leaves, she brings it to court, and he pays it later. */
    @Test
    public void j22TollOwedAndPaid() {
        land("Ann", "homestead", 0);
        // Ann's chunk becomes a toll way at 5, so the first second of ticks shows a fare of 5.
        land("Ann", "way", 5);
        play.line("Bob walk 40 8");
        has(play.line("tick 20"), "Bob <= Meter{fare=5}");
        // Leaving with the fare unpaid turns it into a debt, told to both sides.
        has(play.line("leave Bob"), "Bob < polis.chat.tag() + polis.chat.toll_owed(Ann, 5i)", "Ann < polis.chat.tag() + polis.chat.toll_unpaid(Bob, 5i)");
        // Passage 1 is the first one in this fresh world.
        Passage debt = Play.state().passages.get(1L);
        assertEquals(5, debt.owed());
        play.line("Ann send SimpleAction case_debt " + Play.id("Bob"), "Ann key open", "Ann press 7", "tick 40");
        String card = play.line("Ann screen"); // her toll case has no tariff and no evidence
        has(card, "#1 · Toll · Open");
        assertFalse(card, card.contains("Tariff") || card.contains("Evidence ("));
        // Bob joins again after leaving and is given the coin to pay.
        play.line("join Bob", "Bob give polis:iron_coin 10");
        // Only the debtor may pay the debt; Ann's attempt fails.
        has(play.line("Ann send SimpleAction pay_toll 1"), "Ann <= Notice{key=polis.err.not_your_debt");
        has(play.line("Bob send SimpleAction pay_toll 1"), "Bob <= Notice{key=polis.msg.debt_cleared, args=[Ann]",
                "Ann < polis.chat.tag() + polis.chat.toll_earned(Bob, 5i)");
        // The same Passage object read before is updated in place.
        assertTrue(debt.settled());
    }

    /** A group's chunk falls into arrears on the day's tax (the day put behind it here); an officer pays the parcel's debt. */
    @Test
    public void j23PayParcelDebt() {
        // Founding the group and funding its treasury both draw on Ann's bank deposit.
        play.line("Ann give polis:gold_coin 60", "Ann send SimpleAction bank_deposit 960", "Ann send GroupAction found \"\" Guild");
        String guild = Play.state().groups.keySet().iterator().next().toString();
        // Naming the group in the claim puts the title under the group rather than under Ann.
        play.line("Ann send GroupAction deposit " + guild + " 8", "Ann send LandAction claim " + CHUNK + " " + guild + " 0 \"\"");
        Title title = Play.state().titles.get(CHUNK);
        // taxedAt is moved back 86,400,000 ms (24 h), so the next ticks charge one day's tax.
        title.taxedAt(title.taxedAt() - 86_400_000L);
        has(play.line("tick 40"), "Ann < polis.chat.tag() + polis.chat.land_arrears(1, ");
        assertTrue(title.debt() > 0);
        // The treasury is topped up so the debt can be paid from it.
        play.line("Ann send GroupAction deposit " + guild + " 500");
        // pay_land_debt takes a block position "world;x;z"; x 40 is inside chunk 2.
        has(play.line("Ann send SimpleAction pay_land_debt \"minecraft:overworld;40;8\""), "Ann <= Notice{key=polis.msg.");
        assertEquals(0, title.debt());
        // With the debt at 0, a second payment must not report success.
        assertFalse(play.line("Ann send SimpleAction pay_land_debt \"minecraft:overworld;40;8\"").contains("error=false"));
    }
}
