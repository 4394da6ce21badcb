package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.api.PolisApi;
import net.lordedex.api.Waybill;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Destination;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.ledger.TermType;
import net.lordedex.money.Currency;
import net.lordedex.post.Link;

/**
 * The freight board: a party to a pending delivery posts it with a fee for haulers. The fee is
 * held from the moment of posting, paid to the hauler as the goods arrive, and given back when
 * the job is withdrawn, expires, or the delivery is settled some other way.
 */
public final class FreightService implements PolisApi.Freight {

    /** A job nobody hauls is taken down after this long. */
    private static final long JOB_MILLIS = 7L * 86_400_000L;
    /** Jobs one party may have posted at once. */
    private static final int JOBS_MAX = 16;
    /** A destination names no world, so deliveries go to the home world. */
    private static final String HOME = "minecraft:overworld";

    /** A posted delivery. Plain fields, so it saves with the state. */
    public static final class Job {
        public String contractId = "";
        public int term;
        /** The fee still held. */
        public int fee;
        /** The party that posted and pays. */
        public UUID payer;
        public String payerName = "";
        public long postedAt;
    }

    private final PolisState state;
    private final LedgerService ledger;
    private final ZoneOfVeil zone;

    public FreightService(MinecraftServer server, PolisState state, LedgerService ledger, ZoneOfVeil zone) {
        this.state = state;
        this.ledger = ledger;
        this.zone = zone;
    }

    /** Posts a pending delivery the player's side owes or is owed; {@code termIndex} counts from zero. */
    public Result post(ServerPlayer player, String contractId, int termIndex, int fee) {
        Term term = deliveryOf(contractId, termIndex);
        if (term == null) return Result.fail("polis.err.no_such_term");
        if (fee <= 0) return Result.fail("polis.err.positive_values");
        UUID me = player.m_20148_();
        // The debtor's side is tried first, so someone who speaks for both sides posts as the
        // debtor.
        UUID payer = state.speaksFor(me, term.debtor()) ? term.debtor()
                : state.speaksFor(me, term.creditor()) ? term.creditor() : null;
        if (payer == null) return Result.fail("polis.err.not_a_party");
        String id = Waybill.termId(contractId, termIndex);
        // One job per term: the id comes only from the contract and the term.
        if (state.freight.containsKey(id)) return Result.fail("polis.err.freight_posted", id);
        int posted = 0;
        for (Job job : state.freight.values()) if (payer.equals(job.payer)) posted++;
        if (posted >= JOBS_MAX) return Result.fail("polis.err.too_many_jobs", JOBS_MAX);
        // The fee is taken before the job is stored, so a failed payment posts nothing.
        if (!Purse.pay(state, player, payer, fee, "polis.move.freight_put", id)) {
            return Result.fail("polis.err.not_enough_money", Currency.format(fee));
        }
        Job job = new Job();
        job.contractId = contractId;
        job.term = termIndex;
        job.fee = fee;
        job.payer = payer;
        job.payerName = state.contracts.get(contractId).nameOf(payer);
        job.postedAt = System.currentTimeMillis();
        state.freight.put(id, job);
        return Result.ok("polis.msg.freight_posted", id, Currency.format(fee));
    }

    public Result withdraw(ServerPlayer player, String contractId, int termIndex) {
        String id = Waybill.termId(contractId, termIndex);
        Job job = state.freight.get(id);
        if (job == null || !state.speaksFor(player.m_20148_(), job.payer)) return Result.fail("polis.err.no_such_job");
        back(id, job);
        return Result.ok("polis.msg.freight_withdrawn", id);
    }

    /**
     * Goods of a posted delivery reached the creditor by a hauler: the ledger takes the delivery,
     * and the hauler is paid the fee's share for what they brought. Returns the units taken.
     */
    @Override
    public int hauled(String termId, UUID hauler, String haulerName, int count) {
        Job job = state.freight.get(termId);
        Term term = job == null ? null : deliveryOf(job.contractId, job.term);
        if (term == null || count <= 0 || hauler == null) return 0;
        int taken = Math.min(count, term.remaining());
        // The share is worked out before the ledger is told, against what was pending before this
        // haul. For example, a fee of 90 with 30 pending and 10 hauled pays 30. The long keeps fee
        // × taken from overflowing. Rounding is down, and the haul that takes all that is pending
        // gets the whole fee left.
        int share = (int) ((long) job.fee * taken / term.remaining());
        ledger.delivered(state.contracts.get(job.contractId), term, taken, Naming.clean(haulerName), System.currentTimeMillis());
        job.fee -= share;
        Purse.creditOrKeep(state, hauler, share, "polis.move.freight_paid", termId);
        Herald.tell(job.payer, ChatFormatting.GREEN, Link.contract(job.contractId), "polis.chat.freight_hauled",
                Naming.clean(haulerName), taken, termId, Currency.format(share));
        // Once the term is no longer pending, whatever is left of the fee goes back to the payer.
        if (term.state() != TermState.PENDING) back(termId, job);
        return taken;
    }

    /** Once a second: jobs whose delivery is settled, or that waited too long, give their fee back. */
    public boolean sweep() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        // back() removes jobs, so the loop runs over a copy of the keys.
        for (String id : new ArrayList<>(state.freight.keySet())) {
            Job job = state.freight.get(id);
            // Seven days of waiting, measured from posting; hauls do not reset it.
            if (deliveryOf(job.contractId, job.term) == null || now - job.postedAt >= JOB_MILLIS) {
                back(id, job);
                changed = true;
            }
        }
        return changed;
    }

    private void back(String id, Job job) {
        state.freight.remove(id);
        Purse.refund(state, job.payer, job.fee, "polis.move.freight_back", id);
    }

    /**
     * The board as one viewer sees it, a row per job:
     * {@code contractId;term;payer;itemId;quantity;fee;layer;dimension;x;y;z;receiver;mine}, the term
     * counted from one, and x, y, z "*" where the place is not shown: a place in the Dark, or none pointed.
     */
    public List<String> rows(UUID viewer) {
        List<String> rows = new ArrayList<>();
        for (Job job : state.freight.values()) {
            Term term = deliveryOf(job.contractId, job.term);
            if (term == null) continue;
            Contract contract = state.contracts.get(job.contractId);
            Destination place = Destination.read(term.text());
            boolean pointed = place != null && place.pointed();
            // A negative layer shows the place; a layer of zero or more, or no pointed place,
            // gives "*".
            int layer = pointed ? zone.layerAt(HOME, place.x(), place.z()) : -1;
            boolean shown = pointed && layer < 0;
            rows.add(job.contractId + ";" + (job.term + 1) + ";" + clean(job.payerName) + ";" + term.itemId() + ";"
                    + term.remaining() + ";" + job.fee + ";" + layer + ";" + HOME + ";"
                    + (shown ? place.x() : "*") + ";" + (shown ? "0" : "*") + ";" + (shown ? place.z() : "*") + ";"
                    + clean(contract.nameOf(term.creditor())) + ";" + (state.speaksFor(viewer, job.payer) ? "1" : "0"));
        }
        return rows;
    }

    private static String clean(String name) {
        // Rows are split on ';', so names carry ',' in its place.
        return name == null ? "" : name.replace(';', ',');
    }

    /** The pending delivery a job names, or null once it is not one. */
    private Term deliveryOf(String contractId, int index) {
        Contract contract = contractId == null ? null : state.contracts.get(contractId);
        if (contract == null || contract.state() != ContractState.ACTIVE || index < 0 || index >= contract.terms().size()) {
            return null;
        }
        Term term = contract.terms().get(index);
        return term.type() == TermType.DELIVER && term.state() == TermState.PENDING ? term : null;
    }
}
