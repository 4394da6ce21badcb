/*
 * Drives FreightService in a throwaway World. A helper binds contracts whose delivery terms the
 * sender owes the receiver, and the two tests post jobs for those terms, haul them and sweep the
 * board. Each step is checked by its Result key and by the coin that moves between purses. Every
 * field is rebuilt for each test, so the purses, the board and the contracts in PolisState start
 * afresh. The freight service sees land only through a ZoneOfVeil over a LandService whose veil
 * line runs at x 100, which the rows below show as charted at x 50 and dark at x 400.
 */
package net.lordedex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

import net.minecraft.server.level.ServerPlayer;
import net.lordedex.land.Veil;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.ledger.TermType;

public class FreightRulesTest {

    private static final long DAY = 86_400_000L;

    private final World world = new World();
    private final PolisState state = world.state;
    private final LedgerService ledger = new LedgerService(world.server, state, null, null);
    private final LandService land = new LandService(world.server, state, null,
            Veil.of(List.of("world;minecraft:overworld", "line;;;100;")), null);
    private final FreightService freight = new FreightService(world.server, state, ledger, new ZoneOfVeil(land));
    /**
     * The sender joins with 40 coin and the receiver with none; every fee below is counted against
     * that 40.
     */
    private final ServerPlayer sender = world.join("sender", 0, 40, 0);
    private final ServerPlayer receiver = world.join("receiver", 0, 0, 0);
    private final UUID s = sender.m_20148_();

    /** A bound contract in which sender owes receiver each delivery, to {@code name@x,0}, or a payment for null. */
    private Contract contract(String id, String... places) {
        Contract contract = new Contract();
        contract.id(id);
        contract.state(ContractState.ACTIVE);
        contract.parties().put(s, "sender");
        contract.parties().put(receiver.m_20148_(), "receiver");
        for (String place : places) {
            Term term = new Term(place == null ? TermType.PAY : TermType.DELIVER);
            term.debtor(s);
            term.creditor(receiver.m_20148_());
            term.itemId("minecraft:diamond");
            term.amount(3);
            term.text(place);
            contract.terms().add(term);
        }
        state.contracts.put(id, contract);
        return contract;
    }

    /**
     * Only a party posts, a pending delivery, once, for a fee its purse holds, sixteen at most; a refusal takes no
     * coin. Only the payer's side withdraws. The board shows a place on charted land and hides one in the Dark.
     */
    @Test
    public void postingIsRefusedByItsRules() {
        // Term 0 is a delivery at x 50, term 1 a payment and term 2 a delivery at x 400. post
        // takes the term's index, so index 1 (a payment) and index 3 (past the end) both find no
        // delivery.
        contract("c1", "camp@50,7", null, "mine@400,0");
        assertEquals("polis.err.no_such_term", freight.post(sender, "c9", 0, 10).key());
        assertEquals("a payment", "polis.err.no_such_term", freight.post(sender, "c1", 1, 10).key());
        assertEquals("polis.err.no_such_term", freight.post(sender, "c1", 3, 10).key());
        assertEquals("polis.err.positive_values", freight.post(sender, "c1", 0, 0).key());
        assertEquals("polis.err.not_a_party", freight.post(world.join("x", 0, 50, 0), "c1", 0, 10).key());
        // A fee of 41 is one more than the sender's 40, and the refusal names it; the next two
        // checks show nothing was posted or taken.
        assertEquals(List.of("41i"), freight.post(sender, "c1", 0, 41).args());
        assertTrue(state.freight.isEmpty());
        assertEquals(40, Purse.balance(state, s));
        // The job is keyed by the contract id and the term's index plus one, so term 0 becomes
        // c1/1. The 10 leaves the purse, 40 to 30.
        assertEquals(List.of("c1/1", "10i"), freight.post(sender, "c1", 0, 10).args());
        assertEquals("polis.err.freight_posted", freight.post(receiver, "c1", 0, 10).key());
        assertEquals(30, Purse.balance(state, s));
        // The receiver is the term's creditor, not the payer's side, so he has no job to withdraw.
        assertEquals("polis.err.no_such_job", freight.withdraw(receiver, "c1", 0).key());
        freight.post(sender, "c1", 2, 1);
        List<String> rows = freight.rows(s);
        // The camp row carries amount 3, fee 10 and the place 50, 0, 7, while the dark mine row
        // shows a star for each coordinate. The last field is 1 on the sender's board and 0 on the
        // receiver's.
        assertTrue(rows.get(0), rows.get(0).endsWith(";3;10;-1;minecraft:overworld;50;0;7;receiver;1"));
        assertTrue(rows.get(1), rows.get(1).endsWith(";3;1;1;minecraft:overworld;*;*;*;receiver;1"));
        assertTrue(freight.rows(receiver.m_20148_()).get(0).endsWith(";0"));

        contract("c2", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o");
        // c1 already has two jobs up, so fourteen more reach the cap of sixteen and the fifteenth
        // is refused; the purse falls from 29 to 15.
        for (int i = 0; i < 14; i++) assertTrue(freight.post(sender, "c2", i, 1).ok());
        Result full = freight.post(sender, "c2", 14, 1);
        assertEquals(List.of("polis.err.too_many_jobs", "16"), List.of(full.key(), full.args().get(0)));
        assertEquals(15, Purse.balance(state, s));
        // Withdrawing refunds the fee (15 to 16) and frees a place under the cap.
        assertTrue(freight.withdraw(sender, "c2", 0).ok());
        assertEquals(16, Purse.balance(state, s));
        assertTrue(freight.post(sender, "c2", 14, 1).ok());
    }

    /**
     * A hauler is paid the fee's share for what he brings, rounded down until the last load takes the rest; the
     * board takes a job down, its fee home, once its delivery is settled or after a week unhauled.
     */
    @Test
    public void haulsPayTheFeeAndTheBoardIsSwept() {
        Contract contract = contract("c1", "camp@50,0", "well@60,0", "ford@70,0");
        freight.post(sender, "c1", 0, 10);
        UUID hauler = new UUID(0, 77);
        // No job c1/2 was ever posted, and a load of zero pays nothing.
        assertEquals(0, freight.hauled("c1/2", hauler, "h", 1));
        assertEquals(0, freight.hauled("c1/1", hauler, "h", 0));
        // One of three diamonds pays 10 * 1 / 3, rounded down to 3, leaving 7 on the job. The next
        // load of five is cut to the 2 still owed and takes the whole 7, so the hauler ends with 3
        // + 7 = 10.
        assertEquals(1, freight.hauled("c1/1", hauler, "h", 1));
        assertEquals(3, Purse.balance(state, hauler));
        assertEquals(7, state.freight.get("c1/1").fee);
        assertEquals(2, freight.hauled("c1/1", hauler, "h", 5));
        assertEquals(10, Purse.balance(state, hauler));
        assertEquals(TermState.FULFILLED, contract.terms().get(0).state());
        assertFalse(state.freight.containsKey("c1/1"));
        assertEquals(30, Purse.balance(state, s));

        freight.post(sender, "c1", 1, 5);
        freight.post(sender, "c1", 2, 5);
        long now = System.currentTimeMillis();
        // A minute short of seven days the job stays up, so sweep reports no change.
        state.freight.get("c1/2").postedAt = now - 7 * DAY + 60_000;
        assertFalse(freight.sweep());
        // At exactly seven days c1/2 is swept, and c1/3 goes as well because its term was
        // released. Both fees of 5 come home, 20 + 10 = 30.
        state.freight.get("c1/2").postedAt = now - 7 * DAY;
        contract.terms().get(2).state(TermState.RELEASED);
        assertTrue(freight.sweep());
        assertTrue(state.freight.isEmpty());
        assertEquals(30, Purse.balance(state, s));
    }
}
