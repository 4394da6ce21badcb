/*
 * Checks GroupService in a World: the roles that bound each act, hand-over and succession of
 * ownership, and the treasury. Each test starts from the guild helper, which has ann found Guild
 * and then bob, cid and dan accept invites in that order. Results are checked by message key and,
 * where coin moves, by ann's purse and the guild's treasury read straight from PolisState.
 * treasuryLimits installs Herald so withdrawals leave notices in inboxes, and quiet forgets it
 * after every test.
 */
package net.lordedex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.After;
import org.junit.Test;

import net.minecraft.server.level.ServerPlayer;
import net.lordedex.group.Group;
import net.lordedex.group.GroupRole;
import net.lordedex.money.Currency;
import net.lordedex.post.Entry;
import net.lordedex.post.Inbox;

public class GroupRulesTest {

    private static final long DAY = 86_400_000L;

    private final World world = new World();
    private final PolisState state = world.state;
    private final GroupService groups = new GroupService(world.server, state);
    /**
     * ann joins with 1000 coin and the others with none; after founding she holds 936, as
     * treasuryLimits shows.
     */
    private final ServerPlayer ann = world.join("ann", 0, 1000, 0);
    private final ServerPlayer bob = world.join("bob", 0, 0, 0);
    private final ServerPlayer cid = world.join("cid", 0, 0, 0);
    private final ServerPlayer dan = world.join("dan", 0, 0, 0);
    private Group guild;

    @After
    public void quiet() {
        Herald.forget();
    }

    /**
     * Looks for a notice of a given amount by searching each inbox row for the amount as Currency
     * formats it, fenced by semicolons, so a draw of 16 is not matched inside 160.
     */
    private static boolean told(Inbox inbox, int amount) {
        for (Entry entry : inbox.entries()) if (entry.row().contains(";" + Currency.format(amount) + ";")) return true;
        return false;
    }

    /** Ann founds Guild, and bob, cid and dan join it in that order. */
    private UUID guild() {
        assertTrue(groups.found(ann, "Guild").ok());
        // The lookup finds the group under a lower-case name, though it was founded as Guild.
        guild = groups.byName("guild");
        for (ServerPlayer p : new ServerPlayer[] {bob, cid, dan}) {
            // Each player is invited by his profile name and then accepts; an accept with no
            // standing invite is refused, as eve's shows later.
            groups.invite(ann, guild.id(), p.m_36316_().getName());
            groups.accept(p, guild.id());
        }
        return guild.id();
    }

    /** The owner alone promotes and disbands; officers invite and remove members, not officers nor the owner. */
    @Test
    public void rolesBoundWhatEachMayDo() {
        UUID id = guild();
        assertEquals("polis.msg.group_promoted", groups.promote(ann, id, "bob").key());
        assertEquals("polis.err.group_not_officer", groups.invite(cid, id, "eve").key());
        ServerPlayer eve = world.join("eve", 0, 0, 0);
        assertEquals("polis.msg.group_invited", groups.invite(bob, id, "eve").key());
        assertEquals("polis.err.group_not_owner", groups.promote(bob, id, "cid").key());
        // bob is now an officer: he may invite eve but may not promote, and removing the owner is
        // refused.
        assertEquals("polis.err.group_owner_fixed", groups.remove(bob, id, "ann").key());
        assertEquals("polis.msg.group_promoted", groups.promote(ann, id, "dan").key());
        // dan is an officer too, so bob cannot remove him; the refusal is the owner-only key, and
        // dan keeps his role.
        assertEquals("polis.err.group_not_owner", groups.remove(bob, id, "dan").key());
        assertEquals(GroupRole.OFFICER, guild.roleOf(dan.m_20148_()));
        // Names are matched regardless of case, so CID removes cid.
        assertEquals("polis.msg.group_member_removed", groups.remove(bob, id, "CID").key());
        assertFalse(guild.isMember(cid.m_20148_()));
        assertEquals("a former member's name is not found", "polis.err.group_not_member",
                groups.promote(ann, id, "cid").key());
        // eve was only invited, so removing her withdraws the invite and her later accept fails.
        assertEquals("polis.msg.group_invite_withdrawn", groups.remove(bob, id, "eve").key());
        assertEquals("polis.err.group_not_invited", groups.accept(eve, id).key());
        assertEquals("polis.err.group_owner_leave", groups.leave(ann, id).key());
        assertEquals("polis.err.group_not_owner", groups.disband(bob, id).key());
        // Promoting an officer demotes him, after which bob may neither bind for the group nor
        // draw on its treasury.
        assertEquals("promote toggles back", "polis.msg.group_demoted", groups.promote(ann, id, "bob").key());
        assertFalse(guild.canBind(bob.m_20148_()));
        assertEquals("polis.err.group_not_officer", groups.withdraw(bob, id, 1).key());
    }

    /** Hand-over respects the owner limit and an heir's membership; succession opens to the first officer two weeks after the owner was last seen. */
    @Test
    public void handOverAndSuccession() {
        UUID id = guild();
        // Four groups owned by dan are written straight into the state. A fifth is then refused to
        // him, and ann cannot hand Guild to him either, so no heir is set.
        for (int i = 0; i < 4; i++) state.groups.put(new UUID(9, i), new Group(new UUID(9, i), "g" + i, dan.m_20148_(), "dan", 0L));
        assertEquals("polis.err.group_limit", groups.found(dan, "Fifth").key());
        assertEquals("polis.err.group_limit_them", groups.transfer(ann, id, "dan").key());
        assertNull(guild.heir());
        // The offer makes cid heir, and only cid may take it up. Removing him before he does voids
        // the offer, and ann stays owner.
        assertEquals("polis.msg.group_offered", groups.transfer(ann, id, "cid").key());
        assertEquals("polis.err.group_no_offer", groups.takeOver(bob, id).key());
        groups.remove(ann, id, "cid");
        assertEquals("an heir removed since the offer", "polis.err.group_no_offer", groups.takeOver(cid, id).key());
        assertEquals(ann.m_20148_(), guild.owner());

        groups.promote(ann, id, "dan");
        groups.promote(ann, id, "bob");
        // bob joined before dan, so he is successor even though dan was promoted first.
        assertEquals("the officer who joined first", bob.m_20148_(), guild.successor());
        assertEquals("polis.err.group_not_successor", groups.succeed(dan, id).key());
        // Guild is made fifteen days old, yet succession is still refused while ann is on the
        // player list.
        guild.createdAt(System.currentTimeMillis() - 15 * DAY);
        assertEquals("polis.err.group_owner_here", groups.succeed(bob, id).key());
        // Once ann is off the list, the wait counts from her last sighting: thirteen days is too
        // soon, but fourteen days and a second is enough.
        world.server.m_6846_().remove(ann);
        state.profile(ann.m_20148_(), "ann").lastSeen(System.currentTimeMillis() - 13 * DAY);
        assertEquals("counted from the owner's last sighting", "polis.err.group_owner_here", groups.succeed(bob, id).key());
        state.profile(ann.m_20148_(), "ann").lastSeen(System.currentTimeMillis() - 14 * DAY - 1000);
        assertEquals("polis.msg.group_transferred", groups.succeed(bob, id).key());
        assertEquals(bob.m_20148_(), guild.owner());
        assertEquals("bob", guild.ownerName());
        assertEquals(GroupRole.OWNER, guild.roleOf(bob.m_20148_()));
        assertEquals("the old owner stays as officer", GroupRole.OFFICER, guild.roleOf(ann.m_20148_()));
    }

    /** Treasury moves are all or nothing; officers hear of draws from 16, the group of those of 256 and half the treasury. */
    @Test
    public void treasuryLimits() {
        UUID id = guild();
        // Installed here so that withdrawal notices reach the inboxes read below.
        Herald.install(world.server, state);
        assertEquals("polis.err.group_not_member", groups.deposit(world.join("eve", 0, 0, 0), id, 5).key());
        assertEquals("polis.err.positive_values", groups.deposit(ann, id, 0).key());
        // 937 is one more than ann's 936; the refusal leaves the treasury at 0 and her purse
        // whole.
        assertEquals("polis.err.not_enough_money", groups.deposit(ann, id, 1000 - 64 + 1).key());
        assertEquals(0, guild.treasury());
        assertEquals(936, Purse.balance(state, ann.m_20148_()));
        // MAX_VALUE - 10 plus 11 would overflow the treasury, so the deposit is refused and ann is
        // not charged.
        guild.treasury(Integer.MAX_VALUE - 10);
        assertEquals("polis.err.account_full", groups.deposit(ann, id, 11).key());
        assertEquals(936, Purse.balance(state, ann.m_20148_()));
        guild.treasury(790);
        assertEquals("polis.msg.deposited", groups.deposit(ann, id, 10).key());
        assertEquals(926, Purse.balance(state, ann.m_20148_()));
        // With 800 held, disbanding is refused and the group stays in the state; drawing 801 is
        // refused and the 800 stays.
        assertEquals("polis.err.group_holds_coin", groups.disband(ann, id).key());
        assertTrue(state.groups.containsKey(id));
        assertEquals("polis.err.treasury_short", groups.withdraw(ann, id, 801).key());
        assertEquals(800, guild.treasury());

        // cid becomes an officer while bob stays a plain member, so bob's inbox stands for the
        // group.
        groups.promote(ann, id, "cid");
        Inbox officer = state.inbox(cid.m_20148_());
        Inbox member = state.inbox(bob.m_20148_());
        // Amount, then whether the officers and the whole group are told of it.
        int[][] draws = {{15, 0, 0}, {16, 1, 0}, {257, 1, 0}, {256, 1, 1}, {255, 1, 0}};
        for (int[] draw : draws) {
            assertTrue(groups.withdraw(ann, id, draw[0]).ok());
            assertEquals("officers told of " + draw[0], draw[1] == 1, told(officer, draw[0]));
            assertEquals("group told of " + draw[0], draw[2] == 1, told(member, draw[0]));
        }
        // The five draws total 799, leaving 1 in the treasury and 926 + 799 in ann's purse.
        assertEquals(1, guild.treasury());
        assertEquals(926 + 799, Purse.balance(state, ann.m_20148_()));
    }
}
