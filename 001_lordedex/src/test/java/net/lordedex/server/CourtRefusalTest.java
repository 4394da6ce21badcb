/*
 * Checks which filings and case acts CourtService accepts and which it refuses, reading each
 * Result's message key and, where money moves, the Purse balances. Each test starts from fresh
 * fields: a World whose PolisState the court shares, and two joined players who take the debtor
 * and creditor roles. The broken helper puts a breached contract into that state, and the court's
 * calls then find it by id.
 */
package net.lordedex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

import net.minecraft.server.level.ServerPlayer;
import net.lordedex.law.Case;
import net.lordedex.law.Ground;
import net.lordedex.law.Tariff;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.ledger.TermType;

public class CourtRefusalTest {

    /**
     * One day in milliseconds, used to set the filing window and the hearing times.
     */
    private static final long DAY = 86_400_000L;

    private final World world = new World();
    private final PolisState state = world.state;
    /**
     * Only the shared state and the default rules are given; the four other constructor arguments
     * are null.
     */
    private final CourtService court = new CourtService(state, null, null, null, null, Rules.defaults());
    private final ServerPlayer debtor = world.join("debtor", 0, 0, 0);
    private final ServerPlayer creditor = world.join("creditor", 0, 0, 0);

    /** A contract in which debtor owed creditor 30, broken {@code closedAgo} ago. */
    private Contract broken(String id, long closedAgo) {
        Contract contract = new Contract();
        contract.id(id);
        contract.state(ContractState.BREACHED);
        // The closing time is moved back by closedAgo, so the filing window is measured from a
        // chosen moment in the past.
        contract.closedAt(System.currentTimeMillis() - closedAgo);
        contract.parties().put(debtor.m_20148_(), "debtor");
        contract.parties().put(creditor.m_20148_(), "creditor");
        Term pay = new Term(TermType.PAY);
        pay.debtor(debtor.m_20148_());
        pay.creditor(creditor.m_20148_());
        pay.amount(30);
        pay.state(TermState.BREACHED);
        contract.terms().add(pay);
        // Putting the contract into the shared map lets the court find it by id.
        state.contracts.put(id, contract);
        return contract;
    }

    /** A claim is the creditor's, on a payment left owing, once, inside the window a breach or a ruling opens. */
    @Test
    public void contractClaimsAndTheirWindow() {
        Contract contract = broken("c1", 1000L);
        assertEquals("polis.err.no_such_contract", court.fileContractDebt(creditor, "c9", 0).key());
        // The contract has a single term, so index 1 is past its end.
        assertEquals("polis.err.no_such_term", court.fileContractDebt(creditor, "c1", 1).key());
        // The debtor owes the term, so the claim is not his to file.
        assertEquals("polis.err.not_your_claim", court.fileContractDebt(debtor, "c1", 0).key());
        // A promise claim is refused on a PAY term even though the creditor may file it as a debt.
        assertEquals("polis.err.not_disputable", court.filePromise(creditor, "c1", 0).key());
        Result filed = court.fileContractDebt(creditor, "c1", 0);
        assertEquals("polis.msg.case_filed", filed.key());
        // The new case's id comes back as the first argument, and the claim equals the term's
        // amount of 30.
        assertEquals(30, state.cases.get(Long.parseLong(filed.args().get(0))).claimed());
        assertEquals("polis.err.case_already_open", court.fileContractDebt(creditor, "c1", 0).key());
        // With the contract active again, the same term can no longer be collected.
        contract.state(ContractState.ACTIVE);
        assertEquals("polis.err.not_collectible", court.fileContractDebt(creditor, "c1", 0).key());

        // A breach six days and one second old is outside the window, while the one-second-old
        // breach of c1 was inside it.
        broken("c2", 6 * DAY + 1000);
        assertEquals("polis.err.not_collectible", court.fileContractDebt(creditor, "c2", 0).key());
        // A cleared DEBT case on c2, decided a day ago, reopens the window for that contract.
        Case ruled = new Case(50L, Ground.DEBT, creditor.m_20148_(), "creditor", debtor.m_20148_(), "debtor", 0L);
        ruled.subject("c2");
        ruled.state(Case.State.CLEARED);
        ruled.decidedAt(System.currentTimeMillis() - DAY);
        state.cases.put(50L, ruled);
        assertEquals("a ruling opens the window again", "polis.msg.case_filed",
                court.fileContractDebt(creditor, "c2", 0).key());
    }

    /** A default conviction the accused contests gives back what it already took from him, so a second conviction cannot take it twice. */
    @Test
    public void contestedDefaultGivesBackWhatItCollected() {
        Case ruled = new Case(60L, Ground.TRESPASS, creditor.m_20148_(), "creditor", debtor.m_20148_(), "debtor", 0L);
        // The 30 credited below and the lien of 20 add up to this sentence of 50.
        ruled.sentence(new Tariff.Sentence(50, 0));
        ruled.state(Case.State.CONVICTED);
        ruled.byDefault(true);
        ruled.decidedAt(System.currentTimeMillis());
        ruled.lien(20);
        state.cases.put(60L, ruled);
        Purse.credit(state, creditor.m_20148_(), 30, "polis.move.restitution", "debtor"); // what the award took at once
        assertEquals("polis.msg.case_contested", court.contest(debtor, 60L).key());
        // Contesting moves the 30 back, so the debtor ends with 30 and the creditor with 0.
        assertEquals(30, Purse.balance(state, debtor.m_20148_()));
        assertEquals(0, Purse.balance(state, creditor.m_20148_()));
    }

    /** Each act on a case is refused, by its own notice, to whoever may not take it, or while it may not be taken. */
    @Test
    public void actsOnACaseNameTheirRefusals() {
        broken("c1", 1000L);
        // The debtor leaves the server's player list, so the filing below finds him absent.
        world.server.m_6846_().remove(debtor);
        long id = Long.parseLong(court.fileContractDebt(creditor, "c1", 0).args().get(0));
        Case complaint = state.cases.get(id);
        // A hearing end of zero means no hearing has been set, which is why the judge call below
        // is refused.
        assertEquals("the accused is away", 0L, complaint.hearingEndsAt());
        assertEquals("polis.err.no_such_case", court.judge(creditor, 99L, true).key());
        assertEquals("polis.err.case_not_heard_yet", court.judge(creditor, id, true).key());
        // A hearing that ends a day from now lets the later refusals come from the caller's role
        // instead of the case's timing.
        complaint.hearingEndsAt(System.currentTimeMillis() + DAY);
        assertEquals("polis.err.not_a_judge", court.judge(creditor, id, true).key());
        assertEquals("polis.err.not_yours_to_withdraw", court.withdraw(debtor, id).key());
        assertEquals("polis.err.cannot_defend", court.defend(creditor, id, "no").key());
        assertEquals("polis.err.blank_text", court.defend(debtor, id, "  ").key());
        assertEquals("polis.err.cannot_state", court.statement(debtor, id, "yes").key());
        assertEquals("polis.err.cannot_contest", court.contest(debtor, id).key());
        assertEquals("polis.err.cannot_recuse", court.recuse(creditor, id).key());
        assertTrue(court.defend(debtor, id, "paid in kind").ok());
        assertEquals("defended once", "polis.err.cannot_defend", court.defend(debtor, id, "again").key());
        // Once the creditor withdraws, the case is closed, and judging or withdrawing it again is
        // refused.
        assertTrue(court.withdraw(creditor, id).ok());
        assertEquals("polis.err.case_closed", court.judge(creditor, id, true).key());
        assertEquals("polis.err.case_closed", court.withdraw(creditor, id).key());
    }
}
