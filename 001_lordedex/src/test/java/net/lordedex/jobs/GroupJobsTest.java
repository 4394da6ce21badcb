/*
 * Drives group founding, invitations, roles, treasury and handover by typing console lines into a
 * game that the Play rule starts fresh for each test, then checks both the printed notices and the
 * state Polis holds. Each test begins with Ann and Bob joined and Ann's bank deposit made. The
 * guild field must be set, by founded() or inside the test, before group() is called, because
 * group() puts its id into every line.
 */
package net.lordedex.jobs;

import static net.lordedex.jobs.Play.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.lordedex.group.Group;
import net.lordedex.group.GroupRole;

/** Groups and the store; Ann, with 960 in the bank, founds Guild, and Bob joins it. */
public class GroupJobsTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    @Rule
    public final Play play = new Play(FOLDER);

    private Group guild;

    /**
     * Runs after Play's before() has started a fresh world, so every test starts from the same two
     * players and Ann's deposit.
     */
    @Before
    public void players() {
        play.line("join Ann", "join Bob", "Ann give polis:gold_coin 60", "Ann send SimpleAction bank_deposit 960");
    }

    /**
     * Builds a line of the form "who send GroupAction action id \"arg\"". The argument is always
     * quoted, so an empty arg goes out as "", which is what accept and take_over are sent with.
     */
    private String group(String who, String action, String arg) {
        return play.line(who + " send GroupAction " + action + " " + guild.id() + " \"" + arg + "\"");
    }

    private void founded() {
        play.line("Ann send GroupAction found \"\" Guild");
        // Taking the first group is sound only because each world is fresh and Guild is the only
        // group founded in it.
        guild = Play.state().groups.values().iterator().next();
    }

    @Test
    public void j32FoundInviteAcceptPromoteRemove() {
        has(play.line("Ann send GroupAction found \"\" Guild"), "Bob < polis.chat.tag() + polis.chat.group_founded(Ann, Guild)",
                "Ann <= Notice{key=polis.msg.group_founded, args=[Guild, 64i]");
        guild = Play.state().groups.values().iterator().next();
        assertEquals(Play.id("Ann"), guild.owner());
        has(group("Ann", "invite", "Bob"), "Ann <= Notice{key=polis.msg.group_invited, args=[Bob]");
        has(group("Bob", "accept", ""), "Bob <= Notice{key=polis.msg.group_joined, args=[Guild]");
        assertTrue(guild.isMember(Play.id("Bob")));
        // Bob is a plain member here, so his promotion fails; only the error prefix is checked.
        has(group("Bob", "promote", "Ann"), "Bob <= Notice{key=polis.err.");
        has(group("Ann", "promote", "Bob"), "Ann <= Notice{key=polis.msg.group_promoted");
        assertEquals(GroupRole.OFFICER, guild.roles().get(Play.id("Bob")));
        has(group("Ann", "remove", "Bob"), "Ann <= Notice{key=polis.msg.group_member_removed, args=[Bob]");
        assertFalse(guild.isMember(Play.id("Bob")));
    }

    @Test
    public void j33Treasury() {
        founded();
        has(group("Ann", "deposit", "100"), "Ann <= Notice{key=polis.msg.deposited, args=[100i, Guild]");
        assertEquals(100, guild.treasury());
        has(group("Ann", "withdraw", "40"), "Ann <= Notice{key=polis.msg.withdrawn, args=[40i, Guild]");
        assertEquals(60, guild.treasury());
        // Withdrawing 1000 from a treasury of 60 fails and leaves it unchanged, as the next line
        // checks.
        has(group("Ann", "withdraw", "1000"), "Ann <= Notice{key=polis.err.");
        assertEquals(60, guild.treasury());
    }

    @Test
    public void j34HandOver() {
        founded();
        group("Ann", "invite", "Bob");
        group("Bob", "accept", "");
        // Before any transfer offer, take_over fails with group_no_offer. Ownership moves only
        // after transfer and then take_over.
        has(group("Bob", "take_over", ""), "Bob <= Notice{key=polis.err.group_no_offer");
        has(group("Ann", "transfer", "Bob"), "Ann <= Notice{key=polis.msg.group_offered, args=[Guild, Bob]");
        has(group("Bob", "take_over", ""), "Bob <= Notice{key=polis.msg.group_transferred, args=[Guild, Bob]");
        assertEquals(Play.id("Bob"), guild.owner());
    }

    /** Goods granted to Bob wait in his store until he takes them into his inventory. */
    @Test
    public void j35TakeFromStore() {
        play.line("op Ann", "Ann /polis grant Bob minecraft:diamond 3");
        has(play.line("Bob send SimpleAction store_take_all \"\""), "Bob <= Notice{key=polis.msg.store_taken, args=[3]");
        assertFalse(play.line("Bob toss minecraft:diamond 3").contains("holds no"));
        has(play.line("Bob send SimpleAction store_take_all \"\""), "Bob <= Notice{key=polis.err.store_empty");
    }
}
