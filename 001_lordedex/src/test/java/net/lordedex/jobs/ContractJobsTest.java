/*
 * Takes one contract, always keyed c1, from draft through signing to payment or breach, using
 * ContractAction packets. The @Before gives Ann money in the bank, and drafted() builds the shared
 * starting point of c1 with Bob invited and Ann's pay term of 50 added. Signing sends the
 * contract's print, so a signature counts only for the terms the signer last saw. Tests then sign,
 * pay, or let the deadline pass, and check the state, the notices, and the journal.
 */
package net.lordedex.jobs;

import static net.lordedex.jobs.Play.has;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;

/** Contracts from draft to settlement: Ann promises Bob 50 within an hour. */
public class ContractJobsTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    @Rule
    public final Play play = new Play(FOLDER);

    @Before
    public void players() {
        // Sixty gold coins at 16 each make 960, which covers the 50 Ann later owes.
        play.line("join Ann", "join Bob", "Ann give polis:gold_coin 60", "Ann send SimpleAction bank_deposit 960");
    }

    /**
     * Builds the fixed packet shape: action, contract c1, two string arguments, an empty third
     * string, and two integers. Every test creates exactly one contract, so c1 is always the one
     * meant.
     */
    private String act(String who, String action, String argA, String argB, int intA, int intB) {
        return play.line(who + " send ContractAction " + action + " c1 \"" + argA + "\" \"" + argB + "\" \"\" " + intA + " " + intB);
    }

    /** Drafts c1, invites Bob, adds the pay term; both sign what they saw, and it binds. */
    private Contract drafted() {
        play.line("Ann send ContractAction new \"\" Deal \"\" \"\" 0 0");
        act("Ann", "invite", "Bob", "", 0, 0);
        act("Ann", "term_pay", "Ann", "Bob", 50, 60);
        return Play.state().contracts.get("c1");
    }

    @Test
    public void j29DraftAndSign() {
        has(play.line("Ann send ContractAction new \"\" Deal \"\" \"\" 0 0"), "Ann <= Notice{key=polis.msg.contract_created, args=[Deal]");
        has(act("Ann", "invite", "Bob", "", 0, 0), "Ann <= Notice{key=polis.msg.party_invited, args=[Bob]");
        play.line("leave Bob");
        // On rejoining, Bob's digest counts one waiting matter: the invitation he was sent while
        // away.
        has(play.line("join Bob"), "Bob < polis.chat.tag() + polis.chat.digest(1, N) | [Polis] Matters waiting for you: 1. Press N to open Polis.");
        has(act("Ann", "term_pay", "Ann", "Bob", 50, 60), "Ann <= Notice{key=polis.msg.term_added");
        Contract deal = Play.state().contracts.get("c1");
        assertEquals(1, deal.terms().size());
        // A print one off from the real one stands for a stale view of the terms. The signature is
        // refused with contract_changed.
        has(act("Bob", "sign", "", "", deal.print() + 1, 0), "Bob <= Notice{key=polis.err.contract_changed");
        has(act("Bob", "sign", "", "", deal.print(), 0), "Ann < polis.chat.tag() + polis.chat.contract_signed(Bob, Deal)");
        // With only Bob signed, the contract stays a draft. Ann's signature below is what binds
        // it.
        assertEquals(ContractState.DRAFT, deal.state());
        has(act("Ann", "sign", "", "", deal.print(), 0), "Ann <= Notice{key=polis.msg.contract_bound, args=[Deal]");
        assertEquals(ContractState.ACTIVE, deal.state());
    }

    @Test
    public void j30PayAndSettle() {
        Contract deal = drafted();
        act("Bob", "sign", "", "", deal.print(), 0);
        act("Ann", "sign", "", "", deal.print(), 0);
        has(act("Ann", "pay", "", "", 0, 0), "Ann <= Notice{key=polis.msg.paid, args=[50i]",
                "Bob < polis.chat.tag() + polis.chat.contract_paid(Ann, 50i, Deal)");
        // Paying the single term is enough to fulfil the contract.
        assertEquals(ContractState.FULFILLED, deal.state());
        // The journal's lines, read as the Contracts pane reads them: each key in words, with what the ledger wrote.
        StringBuilder journal = new StringBuilder();
        for (String event : deal.events()) {
            // Each journal entry is split on "|". The second part is a language key and the parts
            // after it are its arguments, which are formatted as the client's language would show
            // them.
            String[] part = event.split("\\|");
            journal.append(I18n.m_118938_(part[1], (Object[]) Arrays.copyOfRange(part, 2, part.length))).append('\n');
        }
        assertEquals("Ann drafted the contract.\nBob is invited.\nAnn added a pay term.\nBob signed.\nAnn signed.\n"
                + "The contract is binding.\nAnn paid 50i to Bob.\nAnn kept a term.\nThe contract is fulfilled.\n", journal.toString());
    }

    /** A payment not made within its hour (put behind it here) breaks the contract; Bob takes the debt to court. */
    @Test
    public void j31DebtToCourt() {
        Contract deal = drafted();
        act("Bob", "sign", "", "", deal.print(), 0);
        act("Ann", "sign", "", "", deal.print(), 0);
        // A deadline of 1 ms after the epoch is already long past. The next ticks therefore find
        // the payment overdue and mark the contract breached.
        deal.terms().get(0).deadline(1L);
        play.line("tick 40");
        assertEquals(ContractState.BREACHED, deal.state());
        has(act("Bob", "claim_debt", "", "", 0, 0), "Bob <= Notice{key=polis.msg.case_filed");
        assertEquals(1, Play.state().cases.size());
    }
}
