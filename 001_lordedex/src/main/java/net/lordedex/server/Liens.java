package net.lordedex.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.lordedex.law.Case;
import net.lordedex.law.Ground;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.Term;

/**
 * Claims on the coin a debtor receives: blood owed on renegade marks first, then what the court
 * awarded under its cases, oldest case first. Whatever arrives in a debtor's purse goes to them
 * until they are paid.
 */
public final class Liens {

    /** Settles blood from coin that arrived; answers how much of it was used. */
    @FunctionalInterface
    public interface Claimant {
        int settle(UUID offender, int available, long now);
    }

    private static Claimant claimant;
    /** Parties whose arrival is being shared out, so paying a creditor never reaches back into it. */
    private static final Set<UUID> busy = new HashSet<>();

    private Liens() {}

    public static void claimant(Claimant fn) {
        claimant = fn;
    }

    public static void forget() {
        claimant = null;
        busy.clear();
    }

    /** Coin reached a party: blood and court awards take what they are owed of it. */
    public static void arrived(PolisState state, UUID party, int amount) {
        // A second arrival for a party already being shared out is ignored rather than queued, so
        // coin a creditor is paid while its own arrival is being shared out stays with it.
        if (state == null || party == null || amount <= 0 || !busy.add(party)) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            int left = amount;
            if (claimant != null) {
                // A negative answer from the claimant is treated as zero, so it can never add to
                // what is left.
                left -= Math.max(0, claimant.settle(party, left, now));
            }
            for (Case award : owing(state, party)) {
                if (left <= 0) {
                    break;
                }
                left -= collect(state, award, left);
            }
        } finally {
            // Released in finally so a throwing claimant or payment does not leave the party
            // ignored from then on.
            busy.remove(party);
        }
    }

    /** Takes up to {@code most} of what the case awards from the accused and pays the complainant. */
    static int collect(PolisState state, Case award, int most) {
        // Bounded by the lien, the coin left and the accused's balance: lien 50, most 30, balance
        // 20 takes 20.
        int taking = Math.min(Math.min(award.lien(), most), Purse.balance(state, award.accused()));
        // Receipt is checked before anything is taken, so coin is not taken from the accused when
        // the complainant cannot receive it.
        if (taking <= 0 || award.complainant() == null
                || !Purse.canReceive(state, award.complainant(), taking)
                || !Purse.take(state, award.accused(), taking, "polis.move.fine", award.complainantName())) {
            return 0;
        }
        Purse.credit(state, award.complainant(), taking, "polis.move.restitution", award.accusedName());
        award.lien(award.lien() - taking);
        // A contract debt is paid down on the contract too, so the ledger sees what reached the creditor.
        if (award.ground() == Ground.DEBT) {
            Contract contract = state.contracts.get(award.subject());
            // An out-of-range term leaves the contract alone, but the payment still counts against
            // the lien.
            if (contract != null && award.term() >= 0 && award.term() < contract.terms().size()) {
                Term term = contract.terms().get(award.term());
                term.delivered(term.delivered() + taking);
            }
        }
        return taking;
    }

    /** What is still owed under one case. */
    public static int owedUnder(PolisState state, long caseId) {
        Case award = state.cases.get(caseId);
        return award == null ? 0 : award.lien();
    }

    /** The cases with coin still owed by this party, oldest first. */
    static List<Case> owing(PolisState state, UUID party) {
        List<Case> out = new ArrayList<>();
        for (Case award : state.cases.values()) {
            if (award.lien() > 0 && party.equals(award.accused())) {
                out.add(award);
            }
        }
        // List.sort is stable, so cases decided at the same moment keep the order the case map
        // yields them.
        out.sort((a, b) -> Long.compare(a.decidedAt(), b.decidedAt()));
        return out;
    }
}
