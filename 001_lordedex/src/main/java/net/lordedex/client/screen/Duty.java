package net.lordedex.client.screen;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.ClientState;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.ledger.TermType;
import net.lordedex.money.Currency;

/**
 * What a contract asks of the viewing player right now: its kind and its words.
 */
public record Duty(Duty.Kind kind, String text) {

    /**
     * How pressing a duty is.
     */
    public enum Kind {NONE, YOURS, URGENT, CLOSED}

    private static final Duty IDLE = new Duty(Kind.NONE, "");

    /**
     * Whether the player has something to do.
     */
    public boolean pending() {
        return kind == Kind.YOURS || kind == Kind.URGENT;
    }

    /**
     * Sort order — lower comes first, the urgent first of all.
     */
    public int weight() {
        // Lower sorts first: URGENT 0, YOURS 1, NONE 2, CLOSED 3.
        switch (kind) {
            case URGENT:
                return 0; // near deadline or lapsed — speaks first
            case YOURS:
                return 1; // a term of yours still waits
            case NONE:
                return 2;
            default:
                return 3; // CLOSED — the record
        }
    }

    /**
     * The colour of the duty's line.
     */
    public int colour() {
        switch (kind) {
            case URGENT:
                return -2857905;
            case YOURS:
                return -609188;
            case NONE:
                return -7370113;
            default:
                return -7370113;
        } // CLOSED
    }

    /**
     * The duty the given contract puts on the player.
     */
    public static Duty of(Contract contract) {
        List<UUID> mine = ClientState.standingIn(contract);
        if (mine.isEmpty()) return IDLE; // not your matter

        if (contract.state() == ContractState.DRAFT) {
            // Any of the player's standings still unsigned makes signing the player's own duty.
            for (UUID party : mine) {
                if (!contract.signatures().contains(party)) {
                    return new Duty(Kind.YOURS, I18n.m_118938_("polis.duty.sign"));
                }
            }
            // With 4 parties and 1 signature this reports 3 still awaited.
            int missing = contract.parties().size() - contract.signatures().size();
            return missing > 0
                    ? new Duty(Kind.NONE, Plural.get("polis.duty.awaiting_others", missing))
                    : IDLE;
        }
        if (contract.state() != ContractState.ACTIVE) {
            return new Duty(Kind.CLOSED, "");
        }

        Duty forward = null;
        for (Term term : contract.terms()) {
            if (term.state() != TermState.PENDING) continue;
            if (!mine.contains(term.debtor())) continue;
            long now = ClientState.now();
            // An urgent pending term returns at once; otherwise the first non-urgent one is kept
            // as the answer.
            boolean urgent = term.nearDeadline(now) || term.overdue(now);
            if (term.type() == TermType.DELIVER) {
                String item = ItemPickerModal.displayName(term.itemId());
                String delivery = I18n.m_118938_("polis.duty.deliver", term.remaining(), item);
                if (urgent) {
                    return new Duty(Kind.URGENT, delivery);
                }
                if (forward == null) {
                    forward = new Duty(Kind.YOURS, delivery);
                }
            } else if (term.payable()) {
                // Any payable term is money owed
                String pay = I18n.m_118938_("polis.duty.pay", Currency.format(term.remaining()));
                if (urgent) {
                    return new Duty(Kind.URGENT, pay);
                }
                if (forward == null) {
                    forward = new Duty(Kind.YOURS, pay);
                }
            }
        }
        if (forward != null) {
            return forward;
        }

        // Nothing is owed — a disputed term waits on judgement.
        for (Term term : contract.terms()) {
            if (term.state() == TermState.DISPUTED) {
                return new Duty(Kind.NONE, I18n.m_118938_("polis.duty.disputed"));
            }
        }
        // The player counts as having voted to settle only when every standing they hold has
        // voted.
        boolean iSettle = true;
        for (UUID party : mine) {
            if (!contract.settleVotes().contains(party)) {
                iSettle = false;
                break;
            }
        }
        if (!iSettle && readyToSettle(contract)) {
            // Once settling has been asked and the player has been heard, show the week left.
            long heard = heardBy(contract, mine);
            if (contract.settleAskedAt() > 0 && heard > 0) {
                // One week, 604800000 ms, from the earliest heard time; clamped at zero once it
                // has passed.
                long left = heard + 604800000L - ClientState.now();
                return new Duty(Kind.YOURS,
                        I18n.m_118938_("polis.duty.settle_by", Ui.duration(Math.max(0L, left))));
            }
            return new Duty(Kind.YOURS, I18n.m_118938_("polis.duty.settle"));
        }
        return new Duty(Kind.NONE, I18n.m_118938_("polis.duty.waiting"));
    }

    /**
     * The earliest time any of the player's standings was heard in the contract, or 0 if none was.
     */
    private static long heardBy(Contract contract, List<UUID> mine) {
        long first = 0L;
        for (UUID party : mine) {
            Long at = contract.heardAt().get(party);
            // Null and non-positive times are skipped, so 0 means no standing was heard.
            if (at != null && at > 0 && (first == 0 || at < first)) {
                first = at;
            }
        }
        return first;
    }

    /**
     * Whether the player owes a pending term of this type.
     */
    public static boolean owes(Contract contract, TermType type) {
        return firstOwed(contract, type) != null;
    }

    /**
     * The first pending term of this type the player owes in an active contract, or null; PAY matches
     * any payable term.
     */
    public static Term firstOwed(Contract contract, TermType type) {
        if (contract == null || contract.state() != ContractState.ACTIVE) return null;
        List<UUID> mine = ClientState.standingIn(contract);
        for (Term term : contract.terms()) {
            // PAY is widened to any payable term; other types match exactly.
            boolean kind = type == TermType.PAY ? term.payable() : term.type() == type;
            if (kind && term.state() == TermState.PENDING && mine.contains(term.debtor())) {
                return term;
            }
        }
        return null;
    }

    /**
     * True when no pending term refuses settling and no term is disputed.
     */
    public static boolean readyToSettle(Contract contract) {
        for (Term term : contract.terms()) {
            // A pending term whose type gives a settle refusal blocks settling.
            if (term.state() == TermState.PENDING && term.type().settleRefusal() != null) {
                return false;
            }
        }
        return !disputed(contract);
    }

    /**
     * Any term disputed — nothing settles till it is judged.
     */
    public static boolean disputed(Contract contract) {
        for (Term term : contract.terms()) {
            if (term.state() == TermState.DISPUTED) {
                return true;
            }
        }
        return false;
    }
}
