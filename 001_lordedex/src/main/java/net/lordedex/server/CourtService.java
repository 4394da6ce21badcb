package net.lordedex.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.Polis;
import net.lordedex.group.Group;
import net.lordedex.land.Passage;
import net.lordedex.law.BenchRecord;
import net.lordedex.law.Case;
import net.lordedex.law.Ground;
import net.lordedex.law.Mark;
import net.lordedex.law.Offence;
import net.lordedex.law.Provocation;
import net.lordedex.law.Tariff;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.money.Currency;
import net.lordedex.post.Link;
import net.lordedex.reputation.TrustProfile;
import net.lordedex.watch.Act;
import net.lordedex.watch.Query;
import net.lordedex.watch.WatchBook;

/**
 * The court. A case is filed, waits until the accused has been back to hear of it, is heard by
 * the bench for a few days and decided by the votes cast. When the bench has too few judges free
 * to hear a case, the assembly of seasoned players hears it instead. A hearing that draws too few
 * votes falls to the default judgment: a conviction where the world's rules say silence convicts,
 * otherwise the case lapses, and a party may contest it. A conviction awards coin to the
 * complainant as a lien on the accused and may put him on the renegade ladder; a third conviction
 * puts his exile to the assembly.
 */
public final class CourtService {

    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24L * HOUR;
    /** How long the bench hears a case once the accused has been reached. */
    private static final long HEARING_MILLIS = 3L * DAY;
    /** How long a judgment by default may be contested, and evidence is held after a decision. */
    private static final long CONTEST_MILLIS = 7L * DAY;
    /** How long the assembly votes on an exile. */
    private static final long EXILE_VOTE_MILLIS = 3L * DAY;
    /** How long an exile keeps the accused on the ladder. */
    private static final int EXILE_MINUTES = 30 * 24 * 60;
    /** Convictions before this one that put the exile to the vote. */
    private static final int EXILE_PRIORS = 2;
    /** How long a conviction counts as a prior. */
    private static final long PRIORS_MILLIS = 90L * DAY;
    /** How long a decided case with nothing left owed is kept. */
    private static final long KEPT_MILLIS = 60L * DAY;
    /** How long after a breach, or after the court last decided on the contract, a claim is heard. */
    private static final long CLAIM_MILLIS = 6L * DAY;
    /** The marks a broken promise weighs. */
    private static final int PROMISE_MARKS = 10;
    /** How far before a killing the slain's deeds are sought. */
    private static final long DEEDS_BEFORE_MILLIS = DAY;
    private static final int DEEDS_MAX = 400;
    /** Judges a case needs before the bench hears it rather than the assembly. */
    private static final int MIN_VOTERS = 3;
    private static final int TEXT_MAX = 400;
    private static final int NAMES_SHOWN = 16;

    /** The state the server-side collectible test reads decisions from. */
    private static PolisState live;

    private final PolisState state;
    private final TrespassService trespass;
    private final TollService tolls;
    private final Rules rules;
    private RenegadeService renegades;
    private WatchBook book;

    /**
     * The ledger is not kept: a contract debt the court awards is paid down on its term directly
     * (see {@link Liens}), and reapers collect breached debts through the ledger themselves. Nor
     * are the groups: who speaks for whom is read off the state.
     */
    public CourtService(PolisState state, GroupService groups, TrespassService trespass, LedgerService ledger,
            TollService tolls, Rules rules) {
        this.state = state;
        this.trespass = trespass;
        this.tolls = tolls;
        this.rules = rules;
        live = state;
    }

    /** Sentences and rulings on defences go to the hunt. */
    public void hunts(RenegadeService renegades) {
        this.renegades = renegades;
    }

    /** The watch book the deeds behind a provocation are read from. */
    public void watches(WatchBook book) {
        this.book = book;
    }

    // ---- filing ----------------------------------------------------------------------------

    /** Brings the accused's unsettled visits on ground the player speaks for. */
    public Result fileTrespass(ServerPlayer player, UUID accused) {
        UUID me = player.m_20148_();
        if (accused == null) {
            return Result.fail("polis.err.no_such_player");
        }
        if (accused.equals(me)) {
            return Result.fail("polis.err.case_self");
        }
        Set<Long> heard = inCases();
        // The holder the player speaks for with the most marks against the accused brings the case.
        UUID holder = null;
        int most = 0;
        for (UUID side : state.partiesOf(me)) {
            // A visit still open is closed now, so the case holds it whole.
            trespass.closeVisitOn(accused, side);
            int marks = 0;
            for (Offence offence : trespass.unsettledAgainst(accused)) {
                if (side.equals(offence.holder()) && !heard.contains(offence.id())) {
                    marks += offence.marks();
                }
            }
            if (marks > most) {
                most = marks;
                holder = side;
            }
        }
        if (holder == null) {
            return Result.fail("polis.err.no_offences");
        }
        if (openBetween(holder, accused, Ground.TRESPASS) != null) {
            return Result.fail("polis.err.case_already_open");
        }
        String accusedName = "";
        List<Long> visits = new ArrayList<>();
        for (Offence offence : trespass.unsettledAgainst(accused)) {
            if (holder.equals(offence.holder()) && !heard.contains(offence.id())) {
                visits.add(offence.id());
                accusedName = offence.offenderName();
            }
        }
        long now = System.currentTimeMillis();
        Case complaint = open(Ground.TRESPASS, holder, nameOf(holder, player), accused, accusedName, now);
        complaint.offences().addAll(visits);
        complaint.marks(most);
        complaint.sentence(Tariff.of(most, complaint.priors(), index()));
        return filed(complaint, now);
    }

    /** Brings the tolls the debtor owes on roads the player speaks for. */
    public Result fileDebt(ServerPlayer player, UUID debtor) {
        UUID me = player.m_20148_();
        if (debtor == null) {
            return Result.fail("polis.err.no_such_player");
        }
        if (debtor.equals(me)) {
            return Result.fail("polis.err.case_self");
        }
        List<Passage> owed = tolls.owedBy(debtor, state.partiesOf(me));
        if (owed.isEmpty()) {
            return Result.fail("polis.err.nothing_owed");
        }
        // The newest debt names the holder; every open debt to that holder is brought together.
        UUID holder = owed.get(0).holder();
        if (openBetween(holder, debtor, Ground.TOLL) != null) {
            return Result.fail("polis.err.case_already_open");
        }
        int claimed = 0;
        List<String> ids = new ArrayList<>();
        for (Passage debt : owed) {
            if (holder.equals(debt.holder())) {
                claimed += debt.owed();
                ids.add(String.valueOf(debt.id()));
            }
        }
        long now = System.currentTimeMillis();
        Case complaint = open(Ground.TOLL, holder, owed.get(0).holderName(), debtor, owed.get(0).payerName(), now);
        complaint.claimed(claimed);
        complaint.subject(String.join(",", ids));
        complaint.sentence(new Tariff.Sentence(claimed, 0));
        return filed(complaint, now);
    }

    /** Disputes a contract promise, other than a payment, that was broken. */
    public Result filePromise(ServerPlayer player, String contractId, int termIndex) {
        return fileContract(player, contractId, termIndex, Ground.PROMISE);
    }

    /** Claims a contract payment that was not made. */
    public Result fileContractDebt(ServerPlayer player, String contractId, int termIndex) {
        return fileContract(player, contractId, termIndex, Ground.DEBT);
    }

    private Result fileContract(ServerPlayer player, String contractId, int termIndex, Ground ground) {
        Contract contract = contractId == null ? null : state.contracts.get(contractId);
        if (contract == null) {
            return Result.fail("polis.err.no_such_contract");
        }
        if (termIndex < 0 || termIndex >= contract.terms().size()) {
            return Result.fail("polis.err.no_such_term");
        }
        Term term = contract.terms().get(termIndex);
        if (!speaksFor(player.m_20148_(), term.creditor())) {
            return Result.fail("polis.err.not_your_claim");
        }
        long now = System.currentTimeMillis();
        long last = lastDecisionOn(state, contract.id());
        if (ground == Ground.DEBT ? !collectible(contract, term, now, last) : !disputable(contract, term, now, last)) {
            return Result.fail(ground == Ground.DEBT ? "polis.err.not_collectible" : "polis.err.not_disputable");
        }
        for (Case complaint : state.cases.values()) {
            if (complaint.open() && complaint.ground() == ground && contract.id().equals(complaint.subject())
                    && complaint.term() == termIndex) {
                return Result.fail("polis.err.case_already_open");
            }
        }
        Case complaint = open(ground, term.creditor(), Naming.clean(contract.nameOf(term.creditor())),
                term.debtor(), Naming.clean(contract.nameOf(term.debtor())), now);
        complaint.subject(contract.id());
        complaint.term(termIndex);
        complaint.promise(text(term.text()));
        if (ground == Ground.DEBT) {
            complaint.claimed(term.remaining());
            complaint.sentence(new Tariff.Sentence(term.remaining(), 0));
        } else {
            term.state(TermState.DISPUTED);
            complaint.marks(PROMISE_MARKS);
            complaint.sentence(Tariff.of(PROMISE_MARKS, complaint.priors(), index()));
        }
        return filed(complaint, now);
    }

    /** A blood mark put under defence: the slain stands accused of having provoked the killing. */
    public void provocation(Mark mark) {
        if (mark == null || mark.offender() == null || mark.creditor() == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Case complaint = open(Ground.PROVOCATION, mark.offender(), mark.offenderName(), mark.creditor(),
                mark.creditorName(), now);
        complaint.markId(mark.id());
        filed(complaint, now);
        if (book == null) {
            return;
        }
        // What the slain did on the killer's ground, and on his groups' ground, in the day before.
        List<UUID> holders = new ArrayList<>(mark.offenderBodies());
        holders.add(mark.offender());
        UUID slain = mark.creditor();
        Polis.later(book.find(Query.of(holders, (mark.at() - DEEDS_BEFORE_MILLIS) / 1000L, mark.at() / 1000L)),
                found -> {
                    for (Act act : found) {
                        if (complaint.deeds().size() >= DEEDS_MAX) {
                            break;
                        }
                        if (act.actor() != null && slain.equals(act.actor().person()) && act.kind().weight() > 0) {
                            complaint.deeds().add(new Offence.Act(act.at() * 1000L, act.kind(), act.x(), act.y(),
                                    act.z(), act.what(), act.amount()));
                        }
                    }
                    complaint.marks(Provocation.marks(complaint.deeds()));
                    Polis.changed();
                });
    }

    /** Whether a mark's defence is before the court. */
    public boolean provocationPending(long markId) {
        for (Case complaint : state.cases.values()) {
            if (complaint.open() && complaint.ground() == Ground.PROVOCATION && complaint.markId() == markId) {
                return true;
            }
        }
        return false;
    }

    private Case open(Ground ground, UUID complainant, String complainantName, UUID accused, String accusedName,
            long now) {
        long id = 1L;
        for (long taken : state.cases.keySet()) {
            id = Math.max(id, taken + 1L);
        }
        Case complaint = new Case(id, ground, complainant, Naming.clean(complainantName), accused,
                Naming.clean(accusedName), now);
        complaint.priors(priorsOf(accused));
        return complaint;
    }

    private Result filed(Case complaint, long now) {
        state.cases.put(complaint.id(), complaint);
        // The hearing starts at once when the accused is about; otherwise it waits for him.
        if (Presence.here(complaint.accused())) {
            complaint.hearingEndsAt(now + HEARING_MILLIS);
        }
        Herald.cry(Herald.both(complaint.complainant(), complaint.accused()), ChatFormatting.GOLD,
                Link.complaint(complaint.id()), "polis.chat.case_filed", complaint.complainantName(),
                complaint.accusedName(), ground(complaint));
        return Result.ok("polis.msg.case_filed", complaint.id(), complaint.accusedName());
    }

    // ---- acting on a case ------------------------------------------------------------------

    public Result withdraw(ServerPlayer player, long caseId) {
        Case complaint = state.cases.get(caseId);
        if (complaint == null) {
            return Result.fail("polis.err.no_such_case");
        }
        if (!complaint.open()) {
            return Result.fail("polis.err.case_closed");
        }
        if (!belongsTo(player.m_20148_(), complaint.complainant())) {
            return Result.fail("polis.err.not_yours_to_withdraw");
        }
        long now = System.currentTimeMillis();
        complaint.state(Case.State.WITHDRAWN);
        complaint.decidedAt(now);
        if (complaint.ground() == Ground.PROMISE) {
            disputed(complaint, TermState.BREACHED);
        }
        // A defence withdrawn is a defence refused.
        if (complaint.ground() == Ground.PROVOCATION && renegades != null) {
            renegades.ruled(complaint.markId(), false, now);
        }
        Herald.cry(Herald.both(complaint.complainant(), complaint.accused()), ChatFormatting.GRAY,
                Link.complaint(caseId), "polis.chat.case_withdrawn", complaint.complainantName(),
                complaint.accusedName());
        return Result.ok("polis.msg.case_withdrawn", caseId);
    }

    public Result judge(ServerPlayer player, long caseId, boolean guilty) {
        Case complaint = state.cases.get(caseId);
        UUID me = player.m_20148_();
        if (complaint == null) {
            return Result.fail("polis.err.no_such_case");
        }
        if (!complaint.open()) {
            return Result.fail("polis.err.case_closed");
        }
        if (awaitingAccused(complaint)) {
            return Result.fail("polis.err.case_not_heard_yet");
        }
        if (!mayJudge(complaint, me)) {
            return Result.fail("polis.err.not_a_judge");
        }
        String key = guilty ? "polis.msg.judged_guilty" : "polis.msg.judged_clear";
        Boolean was = complaint.votes().put(me, guilty);
        return was != null && was == guilty ? Result.same(key, caseId) : Result.ok(key, caseId);
    }

    public Result exileVote(ServerPlayer player, long caseId, boolean exile) {
        Case complaint = state.cases.get(caseId);
        if (complaint == null) {
            return Result.fail("polis.err.no_such_case");
        }
        UUID me = player.m_20148_();
        long now = System.currentTimeMillis();
        // A vote already cast may be changed while the vote runs.
        boolean voted = complaint.exileVotes().containsKey(me);
        if (!voted && !mayVoteExile(complaint, me, now) || voted && !exileOpen(complaint, now)) {
            return Result.fail("polis.err.cannot_vote_exile");
        }
        complaint.exileVotes().put(me, exile);
        return Result.ok(exile ? "polis.msg.exile_voted" : "polis.msg.exile_spared", caseId);
    }

    /** The accused answers the complaint, once. */
    public Result defend(ServerPlayer player, long caseId, String text) {
        Case complaint = state.cases.get(caseId);
        if (complaint == null) {
            return Result.fail("polis.err.no_such_case");
        }
        if (!speaksFor(player.m_20148_(), complaint.accused()) || !mayDefend(complaint)) {
            return Result.fail("polis.err.cannot_defend");
        }
        String said = text(text);
        if (said.isEmpty()) {
            return Result.fail("polis.err.blank_text");
        }
        complaint.defence(said);
        Herald.tell(complaint.complainant(), ChatFormatting.GOLD, Link.complaint(caseId), "polis.chat.case_defended",
                complaint.accusedName());
        return Result.ok("polis.msg.defence_filed", caseId);
    }

    /** The complainant's word on the case, once. */
    public Result statement(ServerPlayer player, long caseId, String text) {
        Case complaint = state.cases.get(caseId);
        if (complaint == null) {
            return Result.fail("polis.err.no_such_case");
        }
        if (!complaint.open() || !speaksFor(player.m_20148_(), complaint.complainant())
                || !complaint.statement().isEmpty()) {
            return Result.fail("polis.err.cannot_state");
        }
        String said = text(text);
        if (said.isEmpty()) {
            return Result.fail("polis.err.blank_text");
        }
        complaint.statement(said);
        return Result.ok("polis.msg.statement_filed", caseId);
    }

    /** The accused's plea to the assembly while it votes on his exile. */
    public Result answerExile(ServerPlayer player, long caseId, String text) {
        Case complaint = state.cases.get(caseId);
        if (complaint == null) {
            return Result.fail("polis.err.no_such_case");
        }
        if (!speaksFor(player.m_20148_(), complaint.accused()) || !exileOpen(complaint, System.currentTimeMillis())
                || !complaint.exileAnswer().isEmpty()) {
            return Result.fail("polis.err.cannot_answer_exile");
        }
        String said = text(text);
        if (said.isEmpty()) {
            return Result.fail("polis.err.blank_text");
        }
        complaint.exileAnswer(said);
        return Result.ok("polis.msg.exile_answered", caseId);
    }

    /** A judge steps aside from a case he has not voted on. */
    public Result recuse(ServerPlayer player, long caseId) {
        Case complaint = state.cases.get(caseId);
        if (complaint == null) {
            return Result.fail("polis.err.no_such_case");
        }
        UUID me = player.m_20148_();
        if (!mayRecuse(complaint, me)) {
            return Result.fail("polis.err.cannot_recuse");
        }
        complaint.recused().put(me, Naming.clean(player.m_36316_().getName()));
        return Result.ok("polis.msg.recused", caseId);
    }

    /** The losing side of a judgment by default asks for a hearing after all. */
    public Result contest(ServerPlayer player, long caseId) {
        Case complaint = state.cases.get(caseId);
        if (complaint == null) {
            return Result.fail("polis.err.no_such_case");
        }
        if (!mayContest(complaint, player.m_20148_())) {
            return Result.fail("polis.err.cannot_contest");
        }
        long now = System.currentTimeMillis();
        // The default judgment is undone: what it awarded and sought goes with it, and what it already
        // collected goes back to the accused; coin paid down on a contract debt stays paid, as the
        // contract counts it.
        int collected = complaint.state() == Case.State.CONVICTED && complaint.ground() != Ground.DEBT
                ? complaint.sentence().fine() - complaint.lien() : 0;
        complaint.state(Case.State.OPEN);
        complaint.contested(true);
        complaint.byDefault(false);
        complaint.decidedAt(0L);
        complaint.lien(0);
        Purse.transfer(state, complaint.complainant(), complaint.accused(),
                Math.min(collected, Purse.balance(state, complaint.complainant())),
                complaint.complainantName(), complaint.accusedName());
        complaint.exileSought(false);
        complaint.votes().clear();
        complaint.missed().clear();
        complaint.hearingEndsAt(now + HEARING_MILLIS);
        if (complaint.ground() == Ground.PROMISE) {
            disputed(complaint, TermState.DISPUTED);
        }
        Herald.cry(Herald.both(complaint.complainant(), complaint.accused()), ChatFormatting.GOLD,
                Link.complaint(caseId), "polis.chat.case_contested", player.m_36316_().getName());
        return Result.ok("polis.msg.case_contested", caseId);
    }

    // ---- operators --------------------------------------------------------------------------

    /** Voids a case; what it awarded and any exile go with it. */
    public boolean voidCase(long id, String operatorName) {
        Case complaint = state.cases.get(id);
        if (complaint == null || complaint.state() == Case.State.VOID) {
            return false;
        }
        if (complaint.open() && complaint.ground() == Ground.PROMISE) {
            disputed(complaint, TermState.BREACHED);
        }
        complaint.state(Case.State.VOID);
        complaint.lien(0);
        if (complaint.decidedAt() <= 0L) {
            complaint.decidedAt(System.currentTimeMillis());
        }
        unexile(complaint, operatorName);
        Herald.cry(Herald.both(complaint.complainant(), complaint.accused()), ChatFormatting.GRAY,
                Link.complaint(id), "polis.chat.case_voided", id, operatorName);
        return true;
    }

    /** Lifts an exile that stands; the mark it laid is taken off the ladder. */
    public boolean liftExile(MinecraftServer server, long id, String operatorName) {
        Case complaint = state.cases.get(id);
        if (complaint == null || !complaint.exiled() || !complaint.exileLifted().isEmpty()) {
            return false;
        }
        // The cry reaches the exile online and waits in his inbox otherwise, so the server is not asked.
        unexile(complaint, operatorName);
        return true;
    }

    private void unexile(Case complaint, String operatorName) {
        if (!complaint.exiled() || !complaint.exileLifted().isEmpty()) {
            return;
        }
        complaint.exileLifted(Naming.clean(operatorName));
        state.marks.remove(complaint.exileMark());
        Herald.cry(List.of(complaint.accused()), ChatFormatting.GOLD, Link.complaint(complaint.id()),
                "polis.chat.exile_lifted", complaint.accusedName(), operatorName);
    }

    // ---- the clock ----------------------------------------------------------------------------

    public boolean tick(MinecraftServer server, long now) {
        boolean moved = arrived(now);
        for (Case complaint : new ArrayList<>(state.cases.values())) {
            if (complaint.open()) {
                if (awaitingAccused(complaint)) {
                    // An accused who never comes back cannot hold the case off for ever.
                    if (now >= dormantEndsAt(complaint)) {
                        complaint.unanswered(true);
                        complaint.hearingEndsAt(now + HEARING_MILLIS);
                        moved = true;
                    }
                    continue;
                }
                int eligible = eligibleCount(complaint);
                boolean everyone = answeredCount(complaint) >= Math.max(eligible, floorFor(complaint));
                if (now >= complaint.hearingEndsAt() || everyone) {
                    decide(complaint, now);
                    moved = true;
                }
            } else if (complaint.exileSought() && !complaint.exiled() && exileOpen(complaint, now)
                    && exileForShown(complaint, true) >= exileNeeded(now)) {
                exile(complaint, now);
                moved = true;
            }
        }
        return moved;
    }

    /** Someone came in: cases that waited for their accused begin to be heard. */
    public boolean arrived(long now) {
        boolean moved = false;
        for (Case complaint : state.cases.values()) {
            if (complaint.open() && awaitingAccused(complaint)
                    && Presence.reachedSince(complaint.accused(), complaint.filedAt())) {
                complaint.hearingEndsAt(now + HEARING_MILLIS);
                Herald.tell(complaint.accused(), ChatFormatting.GOLD, Link.complaint(complaint.id()),
                        "polis.chat.case_heard", complaint.complainantName(), ground(complaint));
                moved = true;
            }
        }
        return moved;
    }

    /** Decided cases leave once nothing is owed under them and no exile stands on them. */
    public boolean decay(long now) {
        return state.cases.values().removeIf(complaint -> !complaint.open() && complaint.lien() <= 0
                && now - complaint.decidedAt() > KEPT_MILLIS
                && (!complaint.exiled() || !complaint.exileLifted().isEmpty()
                        || !state.marks.containsKey(complaint.exileMark())));
    }

    private void decide(Case complaint, long now) {
        int floor = floorFor(complaint);
        int guilty = votesFor(complaint);
        int clear = votesAgainst(complaint);
        // The bench judges who let the case pass without a vote, past the grace a new judge is given.
        if (!assembly(complaint)) {
            for (UUID judge : eligible(complaint, now)) {
                if (!complaint.votes().containsKey(judge) && state.parliament.seatedSince(judge)
                        <= complaint.hearingEndsAt() - rules.clocks().abstainGraceMillis()) {
                    complaint.missed().add(judge);
                }
            }
        }
        complaint.decidedAt(now);
        if (guilty + clear < floor) {
            complaint.byDefault(true);
            if (rules.clocks().defaultJudgment()) {
                convict(complaint, now);
            } else {
                complaint.state(Case.State.LAPSED);
                if (complaint.ground() == Ground.PROMISE) {
                    disputed(complaint, TermState.BREACHED);
                }
                Herald.cry(Herald.both(complaint.complainant(), complaint.accused()), ChatFormatting.GRAY,
                        Link.complaint(complaint.id()), "polis.chat.case_lapsed", complaint.complainantName(),
                        complaint.accusedName());
            }
            return;
        }
        // A tie clears.
        if (guilty > clear) {
            convict(complaint, now);
        } else {
            clear(complaint, now);
        }
    }

    private void convict(Case complaint, long now) {
        complaint.state(Case.State.CONVICTED);
        Tariff.Sentence sentence = complaint.sentence();
        switch (complaint.ground()) {
            case TRESPASS -> settle(complaint);
            case TOLL -> {
                // The tolls become the court's award; the road book no longer chases them.
                for (String id : complaint.subject().split(",")) {
                    Passage debt = id.isEmpty() ? null : state.passages.get(Long.parseLong(id));
                    if (debt != null && !debt.settled()) {
                        tolls.forgive(debt);
                    }
                }
            }
            case DEBT -> {
                Contract contract = state.contracts.get(complaint.subject());
                int owed = contract == null || complaint.term() >= contract.terms().size() ? 0
                        : contract.terms().get(complaint.term()).remaining();
                sentence = new Tariff.Sentence(Math.min(complaint.claimed(), owed), 0);
                complaint.sentence(sentence);
            }
            case PROVOCATION -> {
                // The slain provoked the killing: the defence holds, and the blood is not owed.
                sentence = Tariff.Sentence.NONE;
                if (renegades != null) {
                    renegades.ruled(complaint.markId(), true, now);
                }
            }
            default -> { }
        }
        complaint.lien(sentence.fine());
        if (sentence.banMinutes() > 0 && renegades != null) {
            renegades.outlaw(complaint.accused(), complaint.accusedName(), sentence.banMinutes(),
                    complaint.complainant(), complaint.complainantName(), now);
        }
        Herald.cry(Herald.both(complaint.complainant(), complaint.accused()), ChatFormatting.RED,
                Link.complaint(complaint.id()), "polis.chat.case_convicted", complaint.accusedName(),
                complaint.complainantName(), Currency.format(sentence.fine()), sentence.banMinutes());
        // Whatever the accused holds now goes toward the award at once; the rest waits on his income.
        if (complaint.lien() > 0) {
            Liens.collect(state, complaint, complaint.lien());
        }
        if (complaint.ground() != Ground.PROVOCATION && complaint.priors() >= EXILE_PRIORS) {
            complaint.exileSought(true);
            Herald.cry(List.of(complaint.accused()), ChatFormatting.DARK_RED, Link.complaint(complaint.id()),
                    "polis.chat.exile_sought", complaint.accusedName(), complaint.priors() + 1,
                    exileNeeded(now));
        }
    }

    private void clear(Case complaint, long now) {
        complaint.state(Case.State.CLEARED);
        if (complaint.ground() == Ground.TRESPASS) {
            // Visits the court has heard are not brought again.
            settle(complaint);
        }
        if (complaint.ground() == Ground.PROVOCATION && renegades != null) {
            renegades.ruled(complaint.markId(), false, now);
        }
        Herald.cry(Herald.both(complaint.complainant(), complaint.accused()), ChatFormatting.GREEN,
                Link.complaint(complaint.id()), "polis.chat.case_cleared", complaint.accusedName(),
                complaint.complainantName());
    }

    private void exile(Case complaint, long now) {
        complaint.exiled(true);
        long markId = state.nextMarkId;
        if (renegades != null) {
            renegades.outlaw(complaint.accused(), complaint.accusedName(), EXILE_MINUTES,
                    complaint.complainant(), complaint.complainantName(), now);
        }
        if (state.marks.containsKey(markId)) {
            complaint.exileMark(markId);
        }
        Herald.cry(List.of(complaint.accused()), ChatFormatting.DARK_RED, Link.complaint(complaint.id()),
                "polis.chat.exiled", complaint.accusedName(), EXILE_MINUTES / (24 * 60));
    }

    private void settle(Case complaint) {
        for (long id : complaint.offences()) {
            Offence offence = state.offences.get(id);
            if (offence != null) {
                offence.settled(true);
            }
        }
    }

    /** Puts a promise case's term back into the state its dispute leaves it in. */
    private void disputed(Case complaint, TermState to) {
        Contract contract = state.contracts.get(complaint.subject());
        if (contract != null && complaint.term() >= 0 && complaint.term() < contract.terms().size()) {
            contract.terms().get(complaint.term()).state(to);
        }
    }

    // ---- who may do what ------------------------------------------------------------------

    /** The person is the party, or may bind the group that is. */
    public boolean speaksFor(UUID person, UUID party) {
        return state.speaksFor(person, party);
    }

    /** The complainant's case is the player's to withdraw. */
    public boolean belongsTo(UUID player, UUID complainant) {
        return speaksFor(player, complainant);
    }

    /** On either side: a party, or a member of a group that is. */
    public boolean partyTo(Case complaint, UUID who) {
        return state.standsFor(who, complaint.complainant()) || state.standsFor(who, complaint.accused());
    }

    /** Nobody judges a case they stand on a side of. */
    private boolean conflicted(Case complaint, UUID who) {
        return partyTo(complaint, who) || state.sameSide(who, complaint.complainant())
                || state.sameSide(who, complaint.accused());
    }

    /** Too few judges are free to hear the case, so the assembly hears it. */
    public boolean assembly(Case complaint) {
        int free = 0;
        for (UUID judge : state.parliament.seats().keySet()) {
            if (!conflicted(complaint, judge) && !complaint.recused().containsKey(judge)) {
                free++;
            }
        }
        return free < minVoters();
    }

    public int minVoters() {
        return MIN_VOTERS;
    }

    /** The votes a case needs to be decided on them rather than by default. */
    public int floorFor(Case complaint) {
        return assembly(complaint) ? Math.max(1, rules.clocks().assemblyMin()) : minVoters();
    }

    public boolean mayJudge(Case complaint, UUID who) {
        if (complaint == null || who == null || !complaint.open() || conflicted(complaint, who)
                || complaint.recused().containsKey(who)) {
            return false;
        }
        return assembly(complaint) ? Trust.seasoned(state, who, System.currentTimeMillis())
                : state.parliament.seated(who);
    }

    /** Who may judge the case now. */
    private List<UUID> eligible(Case complaint, long now) {
        List<UUID> out = new ArrayList<>();
        if (assembly(complaint)) {
            for (UUID who : state.profiles.keySet()) {
                if (Presence.active(who, now) && mayJudge(complaint, who)) {
                    out.add(who);
                }
            }
        } else {
            for (UUID judge : state.parliament.seats().keySet()) {
                if (mayJudge(complaint, judge)) {
                    out.add(judge);
                }
            }
        }
        return out;
    }

    public int eligibleCount(Case complaint) {
        return complaint.open() ? eligible(complaint, System.currentTimeMillis()).size() : 0;
    }

    /** The judges who may hear the case, comma-separated; empty while the assembly hears it. */
    public String eligibleNames(Case complaint) {
        if (!complaint.open() || assembly(complaint)) {
            return "";
        }
        List<String> names = new ArrayList<>();
        for (UUID judge : eligible(complaint, System.currentTimeMillis())) {
            if (names.size() < NAMES_SHOWN) {
                names.add(Naming.clean(state.parliament.seats().get(judge)).replace(",", ""));
            }
        }
        return String.join(",", names);
    }

    public String recusedNames(Case complaint) {
        List<String> names = new ArrayList<>();
        for (String name : complaint.recused().values()) {
            names.add(Naming.clean(name).replace(",", ""));
        }
        return String.join(",", names);
    }

    public boolean mayRecuse(Case complaint, UUID who) {
        return complaint.open() && state.parliament.seated(who) && !assembly(complaint)
                && !complaint.votes().containsKey(who) && !complaint.recused().containsKey(who)
                && !conflicted(complaint, who);
    }

    public boolean mayDefend(Case complaint) {
        return complaint.open() && complaint.defence().isEmpty();
    }

    public boolean mayContest(Case complaint, UUID who) {
        if (!complaint.byDefault() || complaint.contested() || complaint.open()
                || System.currentTimeMillis() - complaint.decidedAt() > CONTEST_MILLIS) {
            return false;
        }
        return switch (complaint.state()) {
            case CONVICTED -> speaksFor(who, complaint.accused());
            case LAPSED -> speaksFor(who, complaint.complainant());
            default -> false;
        };
    }

    public boolean awaitingAccused(Case complaint) {
        return complaint.open() && complaint.hearingEndsAt() <= 0L;
    }

    /** When a case waiting for its accused is heard without him; 0 once it is being heard. */
    public long dormantEndsAt(Case complaint) {
        return awaitingAccused(complaint) ? complaint.filedAt() + rules.clocks().dormantMaxMillis() : 0L;
    }

    /** Were the hearing to close now, too few votes would leave it to the default judgment. */
    public boolean silenceCouldAnswer(Case complaint, long now) {
        return complaint.open() && !awaitingAccused(complaint) && answeredCount(complaint) < floorFor(complaint);
    }

    public int answeredCount(Case complaint) {
        return complaint.votes().size();
    }

    public int votesFor(Case complaint) {
        return (int) complaint.votes().values().stream().filter(Boolean::booleanValue).count();
    }

    public int votesAgainst(Case complaint) {
        return complaint.votes().size() - votesFor(complaint);
    }

    // ---- exile ------------------------------------------------------------------------------

    public boolean exileSought(Case complaint) {
        return complaint.exileSought();
    }

    /** When the assembly's vote on the exile closes; 0 when no exile was sought. */
    public long exileEndsAt(Case complaint) {
        return complaint.exileSought() && complaint.decidedAt() > 0L ? complaint.decidedAt() + EXILE_VOTE_MILLIS : 0L;
    }

    private boolean exileOpen(Case complaint, long now) {
        return complaint.state() == Case.State.CONVICTED && complaint.exileSought() && !complaint.exiled()
                && now < exileEndsAt(complaint);
    }

    public boolean mayVoteExile(Case complaint, UUID who, long now) {
        return exileOpen(complaint, now) && !complaint.exileVotes().containsKey(who) && !conflicted(complaint, who)
                && Trust.seasoned(state, who, now);
    }

    /** Votes for the exile; hidden while the vote runs. */
    public int exileForShown(Case complaint) {
        return exileForShown(complaint, !exileOpen(complaint, System.currentTimeMillis()));
    }

    private int exileForShown(Case complaint, boolean shown) {
        if (!shown) {
            return 0;
        }
        return (int) complaint.exileVotes().values().stream().filter(Boolean::booleanValue).count();
    }

    public int exileCastShown(Case complaint) {
        return complaint.exileVotes().size();
    }

    /** Votes an exile needs: a share of the active players, never fewer than the assembly's least. */
    public int exileNeeded(long now) {
        int active = 0;
        for (UUID who : state.profiles.keySet()) {
            if (Presence.active(who, now)) {
                active++;
            }
        }
        int share = (int) Math.ceil(active * rules.clocks().assembly() / 100.0);
        return Math.max(Math.max(1, rules.clocks().assemblyMin()), share);
    }

    // ---- records -----------------------------------------------------------------------------

    public BenchRecord heardBy(UUID judge) {
        int cast = 0;
        int missed = 0;
        for (Case complaint : state.cases.values()) {
            if (complaint.votes().containsKey(judge)) {
                cast++;
            }
            if (complaint.missed().contains(judge)) {
                missed++;
            }
        }
        return cast == 0 && missed == 0 ? BenchRecord.NONE : new BenchRecord(cast, missed);
    }

    /** Recent convictions, which weigh on the next sentence. */
    public int priorsOf(UUID who) {
        if (who == null) {
            return 0;
        }
        long now = System.currentTimeMillis();
        int priors = 0;
        for (Case complaint : state.cases.values()) {
            if (complaint.state() == Case.State.CONVICTED && who.equals(complaint.accused())
                    && complaint.ground() != Ground.PROVOCATION && now - complaint.decidedAt() <= PRIORS_MILLIS) {
                priors++;
            }
        }
        return priors;
    }

    /** Cases being heard that wait on this judge's vote. */
    public int waitingOn(UUID judge) {
        int waiting = 0;
        for (Case complaint : state.cases.values()) {
            if (!awaitingAccused(complaint) && mayJudge(complaint, judge) && !complaint.votes().containsKey(judge)) {
                waiting++;
            }
        }
        return waiting;
    }

    /** Offences the court is done with: of cases decided past the contest time, voided or withdrawn. */
    public Set<Long> releasedEvidence(long now) {
        Set<Long> out = new LinkedHashSet<>();
        for (Case complaint : state.cases.values()) {
            boolean done = switch (complaint.state()) {
                case OPEN -> false;
                case VOID, WITHDRAWN -> true;
                default -> now - complaint.decidedAt() > CONTEST_MILLIS;
            };
            if (done) {
                out.addAll(complaint.offences());
            }
        }
        return out;
    }

    /** Offences already before the court in an open case, so none is brought twice. */
    private Set<Long> inCases() {
        Set<Long> out = new LinkedHashSet<>();
        for (Case complaint : state.cases.values()) {
            if (complaint.open()) {
                out.addAll(complaint.offences());
            }
        }
        return out;
    }

    private Case openBetween(UUID complainant, UUID accused, Ground ground) {
        for (Case complaint : state.cases.values()) {
            if (complaint.open() && complaint.ground() == ground && complainant.equals(complaint.complainant())
                    && accused.equals(complaint.accused())) {
                return complaint;
            }
        }
        return null;
    }

    private String nameOf(UUID party, ServerPlayer player) {
        Group body = state.groups.get(party);
        if (body != null) {
            return body.name();
        }
        if (party.equals(player.m_20148_())) {
            return player.m_36316_().getName();
        }
        TrustProfile profile = state.profiles.get(party);
        return profile == null ? "" : profile.name();
    }

    private static Component ground(Case complaint) {
        return Component.m_237115_("polis.ui.ground_" + complaint.ground().name().toLowerCase(java.util.Locale.ROOT));
    }

    private static String text(String raw) {
        return Naming.clean(raw, TEXT_MAX);
    }

    private int index() {
        return Currency.index(state.standard());
    }

    // ---- contract claims (the client asks these too) -----------------------------------------

    /** The last time the court decided a case on this contract; 0 when it never has. */
    private static long lastDecisionOn(PolisState state, String contractId) {
        long last = 0L;
        if (state != null) {
            for (Case complaint : state.cases.values()) {
                if (!complaint.open() && contractId.equals(complaint.subject())) {
                    last = Math.max(last, complaint.decidedAt());
                }
            }
        }
        return last;
    }

    /** A payment the court would still let the creditor claim, as the server knows the court's decisions. */
    public static boolean collectible(Contract contract, Term term, long now) {
        return collectible(contract, term, now, lastDecisionOn(live, contract.id()));
    }

    /** A payment left owing on a breached contract, inside the claim window. */
    public static boolean collectible(Contract contract, Term term, long now, long lastDecision) {
        return contract.state() == ContractState.BREACHED && term.payable() && term.debtor() != null
                && term.remaining() > 0 && now < windowFrom(contract, lastDecision) + CLAIM_MILLIS;
    }

    /** A broken promise other than a payment, not yet disputed, inside the claim window. */
    public static boolean disputable(Contract contract, Term term, long now, long lastDecision) {
        return contract.state() == ContractState.BREACHED && !term.payable() && term.answerable()
                && term.state() == TermState.BREACHED && now < windowFrom(contract, lastDecision) + CLAIM_MILLIS;
    }

    /** The claim window opens at the breach, and again whenever the court decides on the contract. */
    public static long windowFrom(Contract contract, long lastDecision) {
        return Math.max(contract.closedAt(), lastDecision);
    }
}
