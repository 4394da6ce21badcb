/*
 * Drives RenegadeService through killings, blood debts and flight from land debt, reading outcomes
 * from PolisState: its marks, reaper seats, weekly counts, owing seconds and balances. struck
 * records a blow by its first player on its second, and verdict judges a killing by its first
 * player of its second at a given time; killed turns a verdict into a mark, and pay, forgive,
 * defend, ruled and settleFromArrival work that mark's debt down. Every time is passed in as a
 * number, so each test steps time forward by hand from one captured now.
 */
package net.lordedex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.lordedex.group.Group;
import net.lordedex.group.GroupRole;
import net.lordedex.land.Title;
import net.lordedex.land.Veil;
import net.lordedex.law.Mark;
import net.lordedex.money.Currency;
import net.lordedex.money.Move;
import net.lordedex.server.RenegadeService.Killing;

public class RenegadeRulesTest {

    /**
     * One minute in milliseconds, used for feud windows and the twenty-minute heat of a mark.
     */
    private static final long MINUTE = 60_000L;

    /**
     * JUnit builds a fresh instance, and so a fresh world and state, for every test.
     */
    private final World world = new World();
    private final PolisState state = world.state;
    /**
     * Built with null for the land service; the flight test builds its own with one.
     */
    private final RenegadeService renegades = new RenegadeService(world.server, state, null, null);
    private final ServerPlayer alice = world.join("alice", 0, 0, 0);
    private final ServerPlayer bob = world.join("bob", 0, 0, 0);
    private final ServerPlayer carol = world.join("carol", 0, 0, 0);
    private final UUID a = alice.m_20148_();
    private final UUID b = bob.m_20148_();
    private final UUID c = carol.m_20148_();
    /**
     * Captured once, so every time in a test is an exact offset from it.
     */
    private final long now = System.currentTimeMillis();

    /**
     * Only a real blow opens a feud. The slain who struck first, within a minute of his last blow, was killed in
     * defence; a feud the killer opened, one gone cold, or one left in the middle is no defence. A wrongful killing
     * marks, each live mark raising the next one's rung; the creditor and a reaper outside the quarry's body kill
     * lawfully. A death ends a knockout when the downed bled out.
     */
    @Test
    public void killingsAreJudgedByWhoStruckFirst() {
        // A player's killing of himself is judged WRONG.
        assertEquals(Killing.WRONG, renegades.verdict(a, a, now));
        // aimed holds for a blow of 0.5 with all three flags clear; a zero first figure, or any
        // one flag set, makes it false.
        assertTrue(RenegadeService.aimed(0.5F, false, false, false));
        assertFalse(RenegadeService.aimed(0.0F, false, false, false) || RenegadeService.aimed(1.0F, true, false, false)
                || RenegadeService.aimed(1.0F, false, true, false) || RenegadeService.aimed(1.0F, false, false, true));
        // Bob strikes Alice first and she answers a millisecond later, so Alice killing Bob is
        // defence until a minute after Bob's last blow at now.
        renegades.struck(b, a, now);
        renegades.struck(a, b, now + 1);
        assertEquals(Killing.DEFENDED, renegades.verdict(a, b, now + MINUTE));
        assertEquals("the feud went cold", Killing.WRONG, renegades.verdict(a, b, now + MINUTE + 1));
        assertEquals("Alice's blows answered Bob's", Killing.WRONG, renegades.verdict(b, a, now + 1));
        // Alice struck Carol two minutes before Carol struck her, so by then Alice's blow was cold
        // and Carol counts as the one who struck first.
        renegades.struck(a, c, now - 2 * MINUTE);
        renegades.struck(c, a, now);
        renegades.struck(a, c, now + 1);
        assertEquals("Alice's old feud was cold when Carol struck", Killing.DEFENDED, renegades.verdict(a, c, now + 2));
        // Carol leaving at now + 15,002 still reads as after the fight; moving the leave one
        // millisecond earlier, to now + 15,001, makes it a leave in the middle and takes away
        // Alice's defence.
        renegades.left(c, now + 15_002);
        assertEquals("Carol left after the fight", Killing.DEFENDED, renegades.verdict(a, c, now + 2));
        renegades.left(c, now + 15_001);
        assertEquals("Carol left in the middle of it", Killing.WRONG, renegades.verdict(a, c, now + 2));
        assertEquals(Killing.DEFENDED, renegades.verdict(a, b, now + 2));
        // A defended killing returns false and makes no mark, yet it closes the feud, so the same
        // verdict turns WRONG afterwards.
        assertFalse(renegades.killed(alice, bob, Killing.DEFENDED, now));
        assertTrue(state.marks.isEmpty());
        assertEquals("the feud ended with the body", Killing.WRONG, renegades.verdict(a, b, now + 2));

        // Two wrongful killings make marks 1 and 2, each owing 50; the first at rung 0 carries a
        // bounty of 20, the second, made while the first is live, sits at rung 1 with 40.
        assertTrue(renegades.killed(alice, bob, Killing.WRONG, now));
        assertTrue(renegades.killed(alice, carol, Killing.WRONG, now + 1));
        Mark first = state.marks.get(1L);
        Mark second = state.marks.get(2L);
        assertEquals(List.of(50, 20, 0), List.of(first.owed(), first.bounty(), first.rung()));
        assertEquals(List.of(50, 40, 1), List.of(second.owed(), second.bounty(), second.rung()));
        // A mark stays hot for twenty minutes from its killing at now + 1.
        assertEquals(now + 1 + 20 * MINUTE, second.hotUntil());
        assertEquals(2, state.countedThisWeek(HuntWeek.KINDS.get(0)));

        assertEquals("the creditor takes his blood", Killing.LAWFUL, renegades.verdict(b, a, now + 2));
        UUID dave = world.join("dave", 0, 0, 0).m_20148_();
        assertEquals(Killing.WRONG, renegades.verdict(dave, a, now + 2));
        // As a reaper Dave may take Alice while mark 2 is hot, until now + 1 + 20 minutes; at 21
        // minutes it is cold.
        state.reapers.seat(dave, "dave", now);
        assertEquals("a reaper takes the hot", Killing.LAWFUL, renegades.verdict(dave, a, now + 2));
        assertEquals("not the cold", Killing.WRONG, renegades.verdict(dave, a, now + 21 * MINUTE));
        // Alice founds a group and Dave joins it, which bars him as a reaper from taking her.
        Group kin = new Group(new UUID(7, 7), "kin", a, "alice", now);
        kin.add(dave, "dave", GroupRole.MEMBER);
        state.groups.put(kin.id(), kin);
        assertEquals("nor his own kin", Killing.WRONG, renegades.verdict(dave, a, now + 2));

        // The test world has no Hardcore Revival, so fresh is false; a death answers a knockout
        // only when its damage type is hardcorerevival:not_rescued_in_time.
        Knockouts knockouts = new Knockouts();
        assertFalse("no Hardcore Revival here", knockouts.fresh(bob, now));
        assertFalse(knockouts.answered(bob, death("minecraft", "player_attack")));
        assertTrue("bled out", knockouts.answered(bob, death("hardcorerevival", "not_rescued_in_time")));
    }

    /**
     * Builds a damage source whose damage type is keyed as space:path, with no entity behind it.
     */
    private static DamageSource death(String space, String path) {
        return new DamageSource(new Holder.Reference<>(ResourceKey.m_135785_(Registries.f_268580_,
                new ResourceLocation(space, path)), new DamageType(path)), null, null);
    }

    /**
     * Blood is paid oldest mark first, as far as the coin goes; only the creditor forgives; blood still owed is
     * answered once, coin brought in passes over it while it is heard, and it is ruled on once. The week counts each.
     */
    @Test
    public void bloodIsPaidForgivenAndAnswered() {
        // Bob's mark comes from a killing at now + 1 and Carol's from one at now, so Carol's is
        // older though its id is 2.
        renegades.killed(alice, bob, Killing.WRONG, now + 1);
        renegades.killed(alice, carol, Killing.WRONG, now);
        Mark owedBob = state.marks.get(1L);
        // 70 in the pocket: the first 50 clears Carol's mark and the last 20 goes to Bob, leaving
        // 30 owed to him.
        Currency.give(alice, 70);
        assertTrue(renegades.pay(alice, now + 2));
        assertEquals(50, Purse.balance(state, c));
        assertEquals(20, Purse.balance(state, b));
        assertEquals(30, owedBob.owed());
        assertFalse("nothing left to pay with", renegades.pay(alice, now + 2));

        ServerPlayer dave = world.join("dave", 0, 0, 0);
        renegades.killed(alice, dave, Killing.WRONG, now + 2);
        renegades.outlaw(a, "alice", 5, now + 2);
        // Alice is the debtor, not a creditor, and Dave holds nothing against Bob, so both are
        // refused.
        assertEquals("polis.err.nothing_to_forgive", renegades.forgive(alice, null, now + 3).key());
        assertEquals("polis.err.nothing_to_forgive", renegades.forgive(dave, b, now + 3).key());
        // Dave forgives Alice: one mark is reported, mark 3 drops to 0 and Bob's 30 is untouched.
        Result forgiven = renegades.forgive(dave, a, now + 3);
        assertEquals(List.of("polis.msg.blood_forgiven", "1"), List.of(forgiven.key(), forgiven.args().get(0)));
        assertEquals(0, state.marks.get(3L).owed());
        assertEquals(30, owedBob.owed());

        List<Mark> heard = new ArrayList<>();
        // Collects each mark handed to the answers listener, to check which were put to answer.
        renegades.answers(heard::add);
        assertEquals("paid in full", "polis.err.nothing_to_answer", renegades.defend(alice, c, now + 3).key());
        // With no creditor named, only Bob's mark still owes, so one mark is answered and passed
        // to the listener.
        assertEquals(List.of("1"), renegades.defend(alice, null, now + 3).args());
        assertEquals(List.of(owedBob), heard);
        assertEquals("polis.err.nothing_to_answer", renegades.defend(alice, null, now + 4).key());
        state.account(a).apply(new Move(0L, "test", "", 100));
        // Alice's account now holds 100, but while Bob's mark is being heard an arrival settles
        // nothing.
        assertEquals("a debt under defence waits", 0, renegades.settleFromArrival(a, 100, now + 4));
        // The first ruling on the mark lands; a second on the same mark is refused.
        assertTrue(renegades.ruled(owedBob.id(), false, now + 5));
        assertFalse(renegades.ruled(owedBob.id(), true, now + 5));
        // Once ruled, the next arrival pays the 30 still owed, taking Bob to 50.
        assertEquals(30, renegades.settleFromArrival(a, 100, now + 5));
        assertEquals(50, Purse.balance(state, b));
        // One count per kind in HuntWeek.KINDS order, the first being the three killings.
        assertEquals(List.of(3L, 1L, 0L, 3L), HuntWeek.KINDS.stream().map(state::countedThisWeek).toList());
    }

    /**
     * A debtor at the derelict mark is counted owing, five seconds a pass at most, and warned once the grace is run;
     * from then on, out past the line he is in flight: marked, lawful prey, unseated if a reaper. A reaper who catches
     * him takes the arrears and the first rung's bounty, once a day.
     */
    @Test
    public void debtorsPastTheLineAreInFlight() {
        // The veil's entries draw a line that x 400 lies past and x 0 does not, as the ticks below
        // show.
        LandService land = new LandService(world.server, state, null,
                Veil.of(List.of("world;minecraft:overworld", "line;;;100;")), null);
        RenegadeService hunt = new RenegadeService(world.server, state, land, null);
        Title title = new Title("minecraft:overworld", 0, 0);
        title.owner(a);
        // 63 owed, one below the derelict mark of 64.
        title.debt(63);
        state.titles.put(title.key(), title);
        state.account(a).apply(new Move(0L, "test", "", 100));
        state.reapers.seat(a, "alice", now);
        state.reapers.seat(b, "bob", now);
        alice.setPos(400, 64, 0);
        hunt.tick(now);
        assertFalse("below the mark", state.owingSeconds.containsKey(a));
        title.debt(64);
        // The first counted pass adds only 5 seconds though a minute has gone by.
        hunt.tick(now + 60_000);
        assertEquals(Long.valueOf(5), state.owingSeconds.get(a));
        // From now + 65,000 to last in steps of 5,000 is 58 passes of 5 seconds: 5 + 290 = 295.
        long last = now + 60_000 + 5000 * 58;
        for (long at = now + 65_000; at <= last; at += 5000) hunt.tick(at);
        // A 4,000 ms gap adds 4, for 299, one short of the 300-second grace.
        hunt.tick(last + 4000);
        assertEquals(Long.valueOf(299), state.owingSeconds.get(a));
        assertFalse(hunt.inFlight(a));
        // One more second makes 300: Alice is in flight, noticed, lawful prey for Bob and unseated
        // as a reaper.
        hunt.tick(last + 5000);
        assertTrue(hunt.inFlight(a) && state.flightNoticed.containsKey(a));
        assertEquals(Killing.LAWFUL, hunt.verdict(b, a, now));
        assertFalse(state.reapers.seated(a));

        // Bob's catch clears the title's 64 from her account and pays him the first rung's 20,
        // leaving her 16.
        assertTrue(hunt.died(alice, bob, now));
        assertEquals(0, title.debt());
        assertEquals(20, Purse.balance(state, b));
        assertEquals(100 - 64 - 20, Purse.balance(state, a));
        // The debt returns, but a second catch the same day pays nothing, even with a tick
        // between.
        title.debt(64);
        hunt.tick(last + 5500);
        assertFalse("once a day, across a tick", hunt.died(alice, bob, last + 5500));
        // At x 0 she is back inside the line, and the next tick ends her flight.
        alice.setPos(0, 64, 0);
        hunt.tick(last + 6000);
        assertFalse("back where the land answers", hunt.inFlight(a));
    }
}
