/*
 * Exercises LedgerService's clocks and settlement for players a and b. Most tests build contracts
 * with the active and term helpers and store them directly in PolisState as already bound.
 * clocksStartOnNotice instead goes through create, invite, addPayTerm and sign, so it also checks
 * when deadlines begin. Each test then calls checkDeadlines, which the tests expect to return
 * false when nothing falls due, or settleTerm. It then reads contract and term states, purse
 * balances and land titles back from the state.
 */
package net.lordedex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

import net.minecraft.server.level.ServerPlayer;
import net.lordedex.land.Title;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.ledger.TermType;
import net.lordedex.money.Move;

public class LedgerRulesTest {

    private static final long MINUTE = 60_000L;
    private static final long DAY = 86_400_000L;

    private final World world = new World();
    private final PolisState state = world.state;
    private final LedgerService ledger = new LedgerService(world.server, state, null, null);
    private final ServerPlayer a = world.join("a", 0, 0, 0);
    private final ServerPlayer b = world.join("b", 0, 0, 0);
    private final UUID aId = a.m_20148_();
    private final UUID bId = b.m_20148_();

    /** A bound contract between a and b with the given terms. */
    private Contract active(String id, Term... terms) {
        Contract contract = new Contract();
        contract.id(id);
        contract.state(ContractState.ACTIVE);
        contract.parties().put(aId, "a");
        contract.parties().put(bId, "b");
        for (Term term : terms) contract.terms().add(term);
        state.contracts.put(contract.id(), contract);
        return contract;
    }

    /**
     * A deadline of 1L is long past, so the next checkDeadlines acts on such a term at once.
     */
    private static Term term(TermType type, UUID debtor, UUID creditor, long deadline) {
        Term term = new Term(type);
        term.debtor(debtor);
        term.creditor(creditor);
        term.deadline(deadline);
        return term;
    }

    /** At binding a present debtor's clock starts; an absent one's waits until he is heard, or until the notice runs out. */
    @Test
    public void clocksStartOnNotice() {
        // The contract just created is the only one in the state, so its id is read from the first
        // value.
        assertTrue(ledger.create(a, "deal").ok());
        Contract contract = state.contracts.values().iterator().next();
        String id = contract.id();
        assertTrue(ledger.invite(a, id, "b").ok());
        // The last argument is the term's length in minutes: 60 is accepted and 59 is refused as
        // too short.
        assertTrue(ledger.addPayTerm(a, id, aId.toString(), bId.toString(), 10, 60).ok());
        assertTrue(ledger.addPayTerm(a, id, aId.toString(), bId.toString(), 20, 60).ok());
        assertTrue(ledger.addPayTerm(a, id, bId.toString(), aId.toString(), 30, 60).ok());
        assertEquals("polis.err.term_too_short", ledger.addPayTerm(a, id, aId.toString(), bId.toString(), 1, 59).key());
        // a signs the printed text and then leaves the player list, so only b is present when b's
        // signature binds the contract.
        assertTrue(ledger.sign(a, id, contract.print()).ok());
        world.server.m_6846_().remove(a);
        long bound = System.currentTimeMillis();
        assertEquals("polis.msg.contract_bound", ledger.sign(b, id, contract.print()).key());
        Term first = contract.terms().get(0);
        Term second = contract.terms().get(1);
        Term bs = contract.terms().get(2);
        // b is present, so his term's clock starts at binding. a's terms instead await notice,
        // with three days for him to be heard.
        assertTrue(bs.deadline() >= bound + 60 * MINUTE);
        assertTrue(first.awaiting());
        assertTrue(first.noticeBy() >= bound + 3 * DAY);

        // Nothing has fallen due yet, so nothing changes and false comes back.
        assertFalse(ledger.checkDeadlines());
        // Running second's notice out starts its clock even though a is still absent, while first
        // keeps waiting.
        second.noticeBy(1L);
        assertTrue(ledger.checkDeadlines());
        assertTrue("notice ran out", second.deadline() > 0 && first.awaiting());
        // a back on the player list counts as heard: first's clock starts and its notice time
        // clears to 0.
        world.server.m_6846_().placeNewPlayer(a);
        assertTrue(ledger.checkDeadlines());
        assertFalse("heard", first.awaiting());
        assertEquals(0L, first.noticeBy());
    }

    /** A payment run out breaches the contract: the debtor's bond and pledge go to the creditor, the other side's bond home. */
    @Test
    public void overduePaymentForfeitsTheDebtorsBonds() {
        // The land is pledged to c1, the contract built below, so forfeiting its COLLATERAL term
        // can move it.
        Title land = new Title("minecraft:overworld", 3, 4);
        land.owner(aId);
        land.pledgedTo("c1");
        state.titles.put(land.key(), land);
        // a's payment is due at 1L and so overdue, with a bond of 20 held. b's goods never fall
        // due and carry a bond of 5.
        Term pay = term(TermType.PAY, aId, bId, 1L);
        pay.amount(10);
        pay.deposit(20);
        pay.depositHeld(true);
        Term pledge = term(TermType.COLLATERAL, aId, bId, 0L);
        pledge.itemId(land.key());
        Term goods = term(TermType.DELIVER, bId, aId, Long.MAX_VALUE);
        goods.deposit(5);
        goods.depositHeld(true);
        Contract contract = active("c1", pay, pledge, goods);

        // b ends with 25, made of a's forfeited bond of 20 plus his own 5 sent home; the payment's
        // 10 is not part of it.
        assertTrue(ledger.checkDeadlines());
        assertEquals(ContractState.BREACHED, contract.state());
        assertEquals(aId, contract.culprit());
        assertEquals(TermState.BREACHED, pay.state());
        assertEquals(TermState.BREACHED, pledge.state());
        assertEquals(TermState.RELEASED, goods.state());
        assertEquals(25, Purse.balance(state, bId));
        assertEquals(bId, land.owner());
        assertEquals("", land.pledgedTo());
    }

    /** A ceasefire that runs out is kept, a guard falls due once its well gives enough, silence settles, a stale draft lapses. */
    @Test
    public void clocksThatRunOutWithoutBreach() {
        Contract truce = active("c1", term(TermType.CEASEFIRE, aId, bId, 1L));
        ChartedSeep seep = new ChartedSeep();
        // The charted week carries 12, matching the guard's threshold of 12, so the guard's fee
        // becomes payable with a deadline ahead while c2 stays active.
        seep.weeks.add(new ChartedSeep.Week(10L, 12, 0, 0, 0));
        state.seeps.put("well", seep);
        Term guard = term(TermType.GUARD, aId, bId, 0L);
        guard.itemId("well");
        guard.threshold(12);
        Contract guarded = active("c2", guard);
        Contract quiet = active("c3", term(TermType.NON_AGGRESSION, aId, bId, 0L));
        // a has asked to settle, and b, last heard seven days ago, counts as silent, so c3
        // settles; at six days, c5 stays active.
        quiet.settleVotes().add(aId);
        quiet.settleAskedAt(1L);
        quiet.heardAt().put(bId, System.currentTimeMillis() - 7 * DAY);
        Contract early = active("c5", term(TermType.NON_AGGRESSION, aId, bId, 0L));
        early.settleVotes().add(aId);
        early.settleAskedAt(1L);
        early.heardAt().put(bId, System.currentTimeMillis() - 6 * DAY);
        // A draft that was never bound, created seven days ago, lapses to VOID.
        Contract draft = new Contract();
        draft.createdAt(System.currentTimeMillis() - 7 * DAY);
        state.contracts.put("c4", draft);

        assertTrue(ledger.checkDeadlines());
        assertEquals(ContractState.FULFILLED, truce.state());
        assertEquals(ContractState.ACTIVE, guarded.state());
        assertTrue("the guard's fee fell due", guard.payable() && guard.deadline() > System.currentTimeMillis());
        assertEquals(ContractState.FULFILLED, quiet.state());
        assertEquals("silent under a week", ContractState.ACTIVE, early.state());
        assertEquals(ContractState.VOID, draft.state());
    }

    /** A payment is whole or not at all: refused while the creditor cannot take it, short while the debtor lacks it. */
    @Test
    public void settlingATermIsAllOrNothing() {
        Term pay = term(TermType.PAY, aId, bId, 0L);
        pay.amount(30);
        Contract contract = active("c1", pay, term(TermType.GUARD, aId, bId, 0L));
        // b sits 10 below Integer.MAX_VALUE, so taking 30 would overflow and the payment is
        // REFUSED, even though a is also short.
        state.account(bId).apply(new Move(0L, "", "", Integer.MAX_VALUE - 10));
        state.account(aId).apply(new Move(0L, "", "", 29));
        // The GUARD term never became payable, so settling it is NOT_DUE.
        assertEquals(LedgerService.Settlement.NOT_DUE, ledger.settleTerm(contract, contract.terms().get(1), null));
        assertEquals(LedgerService.Settlement.REFUSED, ledger.settleTerm(contract, pay, null));
        // After b drops by another 100 he can take the 30, but a's 29 is one short; SHORT leaves
        // a's 29 untouched.
        state.account(bId).apply(new Move(0L, "", "", -100));
        assertEquals(LedgerService.Settlement.SHORT, ledger.settleTerm(contract, pay, null));
        assertEquals(29, Purse.balance(state, aId));
        state.account(aId).apply(new Move(0L, "", "", 1));
        // With 30 in hand a pays in full: a goes to 0 and b to MAX_VALUE - 110 + 30 = MAX_VALUE -
        // 80.
        assertEquals(LedgerService.Settlement.PAID, ledger.settleTerm(contract, pay, null));
        assertEquals(0, pay.remaining());
        assertEquals(TermState.FULFILLED, pay.state());
        assertEquals(0, Purse.balance(state, aId));
        assertEquals(Integer.MAX_VALUE - 80, Purse.balance(state, bId));
    }
}
