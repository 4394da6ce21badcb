package net.lordedex.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

public class TermTest {

    /**
     * An hour in milliseconds, the unit every deadline here is given in.
     */
    private static final long HOUR = 3_600_000L;

    /** Money is owed on a payment, and on a guard only once its fee falls due; the clock waits for notice. */
    @Test
    public void payableAndAwaitingFollowTheClock() {
        Term guard = new Term(TermType.GUARD);
        assertFalse(guard.payable());
        // Setting any deadline, even 5, is enough to make a guard's fee due.
        guard.deadline(5L);
        assertTrue(guard.payable());
        assertFalse(new Term(TermType.DELIVER).payable());

        Term pay = new Term(TermType.PAY);
        assertTrue(pay.payable());
        assertFalse("no notice date, no waiting", pay.awaiting());
        pay.noticeBy(10L);
        assertTrue(pay.awaiting());
        // A deadline ends the wait even though the notice date is still set.
        pay.deadline(20L);
        assertFalse("the clock has started", pay.awaiting());
        pay.amount(3);
        // Delivering 5 against 3 leaves 0 remaining, never a negative 2.
        pay.delivered(5);
        assertEquals(0, pay.remaining());
    }

    /** Near a deadline is the last hour before it; at the deadline it is overdue and no longer near. */
    @Test
    public void deadlineWindows() {
        Term term = new Term(TermType.PAY);
        // With no deadline a term is never overdue, not even at the latest time there is.
        assertFalse("no deadline set", term.overdue(Long.MAX_VALUE));
        term.deadline(10 * HOUR);
        // With the deadline at 10 hours, near begins at exactly 9 hours; one millisecond earlier
        // is outside.
        assertFalse(term.nearDeadline(9 * HOUR - 1));
        assertTrue(term.nearDeadline(9 * HOUR));
        assertFalse(term.overdue(10 * HOUR - 1));
        assertTrue(term.overdue(10 * HOUR));
        assertFalse(term.nearDeadline(10 * HOUR));
    }

    /** The print follows what was agreed, and not how far it has come. */
    @Test
    public void printCoversTheAgreementOnly() {
        UUID a = new UUID(0, 1);
        UUID b = new UUID(0, 2);
        Contract contract = new Contract();
        contract.title("wheat");
        contract.parties().put(a, "A");
        contract.parties().put(b, "B");
        Term term = new Term(TermType.DELIVER);
        term.debtor(a);
        term.creditor(b);
        term.amount(10);
        contract.terms().add(term);
        int drafted = contract.print();

        term.delivered(4);
        term.deadline(99L);
        term.state(TermState.BREACHED);
        contract.state(ContractState.ACTIVE);
        contract.events().add("x");
        contract.signatures().add(a);
        // Progress, term state, contract state, events and signatures all changed, yet the print
        // holds.
        assertEquals(drafted, contract.print());

        term.amount(11);
        assertNotEquals(drafted, contract.print());
        term.amount(10);
        // The amount is put back first, so only the group flag differs from the draft.
        contract.groupParties().add(b);
        assertNotEquals("a party that is a group is another party", drafted, contract.print());
    }
}
