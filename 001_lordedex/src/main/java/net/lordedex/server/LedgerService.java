/*
 * Runs contracts between players and groups from a draft, through signing and binding, to a
 * fulfilled, breached or void end, and keeps an archive of closed ones that is sent to clients by
 * version. Each player action first passes draftFor or activeFor, which check the contract's state
 * and that the player speaks for one of its parties. Each change writes a journal line through
 * note. Drafting calls redrafted, which clears every signature. The last signature runs bind,
 * which takes deposits, pledges titles and starts clocks. After that, the player actions,
 * checkDeadlines and onPlayerHarmed move terms to done or breach, and both end in close;
 * archiveAged, auditArchive and contractBook then stamp closed contracts with the rising
 * state.archiveVersion.
 */
package net.lordedex.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.lordedex.group.Group;
import net.lordedex.land.Title;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Destination;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.ledger.TermType;
import net.lordedex.money.Currency;
import net.lordedex.net.PolisPayloads;
import net.lordedex.post.Link;

/**
 * Contracts from draft to settlement: drafting and signing, the clocks of the terms, deliveries and
 * payments, breaches, the votes to settle and to call off, and the archive every player is sent.
 *
 * <p>Contracts stay in {@link PolisState#contracts} for good, since the court, liens and reapers
 * look them up by id; the archive is the set of closed contracts old enough to leave the players'
 * own lists, each stamped with the archive version it last changed at.
 */
public final class LedgerService {

    /** How a standing payment of one term went. */
    public enum Settlement { PAID, NOT_DUE, SHORT, REFUSED }

    /**
     * Term minutes are multiplied by this to get milliseconds; a 90-minute term adds 5,400,000 ms
     * to the time its clock starts. The int minutes are widened to long by this long factor, so
     * large minute counts do not overflow in int.
     */
    private static final long MINUTE = 60_000L;
    private static final long DAY = 86_400_000L;
    private static final long WEEK = 7 * DAY;
    /** A draft nobody binds lapses after this long. */
    private static final long DRAFT_LAPSE = WEEK;
    /** An awaiting term's clock starts by itself this long after binding, if its debtor is not heard first. */
    private static final long NOTICE = 3 * DAY;
    /** A guard's fee, once due, is owed within a day. */
    private static final long GUARD_PAY = DAY;
    /** Closed contracts move to the archive after this long. */
    private static final long ARCHIVE_AFTER = 3 * DAY;
    /** Archived contracts nobody can still claim on are forgotten after this long. */
    private static final long ARCHIVE_KEEP = 90 * DAY;
    /**
     * The length limit passed to Naming.clean for a contract title in create.
     */
    private static final int TITLE_MAX = 48;
    /**
     * The length limit for a term's free text and for a delivery destination before it is parsed.
     */
    private static final int TEXT_MAX = 200;
    /**
     * Counts every listed party, including the author that create puts in, so a draft can invite
     * at most seven others.
     */
    private static final int PARTIES_MAX = 8;
    /**
     * put refuses a term once a contract already holds this many.
     */
    private static final int TERMS_MAX = 16;
    /**
     * note drops the oldest journal lines beyond this count, so a long contract keeps only its
     * latest 64 events.
     */
    private static final int EVENTS_MAX = 64;
    /**
     * Counted per author over all DRAFT contracts; drafts written by others that merely list the
     * player do not count.
     */
    private static final int DRAFTS_MAX = 16;
    /** Contracts per contract book page. */
    private static final int PAGE = 64;

    private final MinecraftServer server;
    /**
     * The shared store of contracts, titles, seeps, profiles and the archive maps; this service
     * changes those objects in place.
     */
    private final PolisState state;
    /**
     * Used here only to look up a group by name when inviting.
     */
    private final GroupService groups;
    /**
     * Asked only by pastTheWall, to tell whether a victim stands where the land answers.
     */
    private final LandService land;
    /** What each archived contract looked like when last stamped; the court changes them behind the ledger's back. */
    private final Map<String, Integer> prints = new HashMap<>();

    public LedgerService(MinecraftServer server, PolisState state, GroupService groups, LandService land) {
        this.server = server;
        this.state = state;
        this.groups = groups;
        this.land = land;
    }

    /** Terms owed to me that I may release the debtor from. Pure: the client asks it too. */
    public static boolean releasable(Term term) {
        // A term can be released only while it is still pending and its own answerable() allows
        // it; being static, it reads nothing from the service's state.
        return term != null && term.state() == TermState.PENDING && term.answerable();
    }

    // ---- drafting --------------------------------------------------------------------------

    public Result create(ServerPlayer player, String title) {
        String clean = Naming.clean(title, TITLE_MAX);
        // A title that cleans down to nothing is refused before any counting or id is spent.
        if (clean.isEmpty()) return Result.fail("polis.err.contract_title");
        UUID me = player.m_20148_();
        int drafts = 0;
        // A full scan of all contracts, so the cost grows with the whole ledger, not with this
        // player's contracts.
        for (Contract c : state.contracts.values()) if (c.state() == ContractState.DRAFT && me.equals(c.author())) drafts++;
        if (drafts >= DRAFTS_MAX) return Result.fail("polis.err.too_many_drafts", DRAFTS_MAX);
        long now = System.currentTimeMillis();
        Contract contract = new Contract();
        // Ids are "c" plus the counter in base 36, and the counter is bumped after use; a counter
        // of 35 gives "cz" and the next, 36, gives "c10". The counter only rises here, so ids are
        // not reused.
        contract.id("c" + Long.toString(state.nextContractId++, 36));
        contract.title(clean);
        contract.author(me);
        contract.createdAt(now);
        // The author is the first party, so a new draft has one party, and sign refuses it until
        // an invite adds a second.
        contract.parties().put(me, player.m_36316_().getName());
        // A plain note rather than redrafted, since there are no signatures yet to clear.
        note(contract, now, "created", player.m_36316_().getName());
        state.contracts.put(contract.id(), contract);
        return Result.ok("polis.msg.contract_created", clean);
    }

    public Result invite(ServerPlayer player, String contractId, String name) {
        Contract contract = draftFor(player, contractId);
        if (contract == null) return Result.fail("polis.err.no_such_contract");
        if (contract.parties().size() >= PARTIES_MAX) return Result.fail("polis.err.too_many_parties", PARTIES_MAX);
        // A null name becomes empty, which matches nothing below and fails as no_such_party.
        String typed = name == null ? "" : name.trim();
        UUID party = null;
        String shown = null;
        boolean group = false;
        // Lookup order is an online player by the typed name, then a group by name, then stored
        // profiles by a case-insensitive name; the first step that finds someone wins.
        ServerPlayer online = typed.isEmpty() ? null : server.m_6846_().m_11255_(typed);
        if (online != null) {
            party = online.m_20148_();
            shown = online.m_36316_().getName();
        } else {
            Group body = typed.isEmpty() ? null : groups.byName(typed);
            if (body != null) {
                party = body.id();
                shown = body.name();
                group = true;
            } else {
                // The loop does not stop at a match, so when several profiles share the name, the
                // last one found is the one invited.
                for (var profile : state.profiles.values()) {
                    if (profile.player() != null && typed.equalsIgnoreCase(profile.name())) {
                        party = profile.player();
                        shown = profile.name();
                    }
                }
            }
        }
        if (party == null) return Result.fail("polis.err.no_such_party", typed);
        // Fails for anyone already listed, whether they were found as a player or as a group.
        if (contract.isParty(party)) return Result.fail("polis.err.already_party", shown);
        contract.parties().put(party, shown);
        // Group parties are also kept in their own set, which sideOf reads so that members can
        // stand for the group.
        if (group) contract.groupParties().add(party);
        // A new party changes the draft, so every signature already given is dropped and must be
        // given again.
        redrafted(contract, System.currentTimeMillis(), "invited", shown);
        Herald.tell(party, ChatFormatting.AQUA, Link.contract(contract.id()), "polis.chat.contract_invited",
                player.m_36316_().getName(), contract.title());
        return Result.ok("polis.msg.party_invited", shown);
    }

    public Result addDeliverTerm(ServerPlayer player, String contractId, String from, String to, String itemId,
                                 int quantity, int minutes, int deposit, String destination) {
        // A blank id gets the same sentinel item that the next line rejects, so a blank id fails
        // as bad_item like an unknown one.
        Item item = itemId == null || itemId.isBlank() ? Items.f_41852_ : Inventories.item(itemId.trim());
        if (item == Items.f_41852_ || Currency.isCoin(item)) return Result.fail("polis.err.bad_item");
        // Zero minutes is allowed and means no clock: startClock returns at once for it. A zero
        // deposit means nothing is held at binding.
        if (quantity <= 0 || minutes < 0 || deposit < 0) return Result.fail("polis.err.positive_values");
        Term term = new Term(TermType.DELIVER);
        term.itemId(Inventories.idOf(item));
        term.amount(quantity);
        term.deposit(deposit);
        // A destination that does not parse leaves the term's text empty instead of failing the
        // term.
        Destination place = Destination.read(Naming.cut(destination == null ? "" : destination.trim(), TEXT_MAX));
        term.text(place == null ? "" : place.toString());
        // addTerm resolves the two parties, checks the minimum minutes and adds the term.
        return addTerm(player, contractId, from, to, term, minutes);
    }

    public Result addChartTerm(ServerPlayer player, String contractId, String from, String to, String seepId, int minutes) {
        // The seep id is only cleaned here; checkDeadlines fulfils the term once state.seeps holds
        // that id.
        String seep = Naming.clean(seepId);
        if (seep.isEmpty()) return Result.fail("polis.err.no_such_seep");
        if (minutes < 0) return Result.fail("polis.err.positive_values");
        Term term = new Term(TermType.CHART);
        term.itemId(seep);
        term.amount(1);
        return addTerm(player, contractId, from, to, term, minutes);
    }

    /** A share of a seep's oil, promised in words: a custom term that names its seep. */
    public Result addSeepShareTerm(ServerPlayer player, String contractId, String from, String to, String seepId,
                                   String text) {
        String seep = Naming.clean(seepId);
        if (seep.isEmpty()) return Result.fail("polis.err.no_such_seep");
        String words = Naming.clean(text, TEXT_MAX);
        if (words.isEmpty()) return Result.fail("polis.err.term_text");
        Term term = new Term(TermType.CUSTOM);
        term.itemId(seep);
        term.text(words);
        // With zero minutes and no case of its own in checkDeadlines, time alone never closes this
        // term.
        return addTerm(player, contractId, from, to, term, 0);
    }

    public Result addPayTerm(ServerPlayer player, String contractId, String from, String to, int amount, int minutes) {
        // A zero or negative amount is refused; zero minutes leaves the payment without a
        // deadline.
        if (amount <= 0 || minutes < 0) return Result.fail("polis.err.positive_values");
        Term term = new Term(TermType.PAY);
        term.amount(amount);
        return addTerm(player, contractId, from, to, term, minutes);
    }

    /** The owner pledges a title; it passes to the creditor if the owner's side breaks the contract. */
    public Result addCollateralTerm(ServerPlayer player, String contractId, String owner, String to, String titleKey) {
        Title title = titleKey == null ? null : state.titles.get(titleKey);
        if (title == null) return Result.fail("polis.err.no_such_title");
        // An empty pledgedTo means free. A draft records no pledge, so two drafts may name the
        // same title; unbindable checks again at binding.
        if (!title.pledgedTo().isEmpty()) return Result.fail("polis.err.land_pledged");
        Term term = new Term(TermType.COLLATERAL);
        term.itemId(title.key());
        term.amount(1);
        Contract contract = draftFor(player, contractId);
        // If the owner name does not resolve, the check is skipped and addTerm then fails with
        // not_a_party; only a resolved party that is not the title's owner gets not_their_title.
        UUID debtor = contract == null ? null : partyOf(contract, owner);
        if (debtor != null && !debtor.equals(title.owner())) return Result.fail("polis.err.not_their_title");
        return addTerm(player, contractId, owner, to, term, 0);
    }

    /** Every party promises not to harm any other. */
    public Result addNonAggressionTerm(ServerPlayer player, String contractId) {
        Contract contract = draftFor(player, contractId);
        if (contract == null) return Result.fail("polis.err.no_such_contract");
        // At most one non-aggression term per contract, since a single term already binds every
        // party.
        for (Term term : contract.terms()) {
            if (term.type() == TermType.NON_AGGRESSION) return Result.fail("polis.err.term_twice");
        }
        // Goes straight to put, skipping addTerm: the term has no debtor or creditor, because
        // onPlayerHarmed finds the culprit from the sides at the time of the harm.
        return put(contract, new Term(TermType.NON_AGGRESSION), player);
    }

    /**
     * The debtor keeps from harming the creditor for {@code minutes} from binding, anywhere or only
     * past the wall. The client sends the deposit as intA and the minutes as intB; Polis passes them
     * in this order.
     */
    public Result addCeasefireTerm(ServerPlayer player, String contractId, String from, String to, int minutes,
                                   int deposit, boolean dark) {
        // Unlike the other terms, a ceasefire needs a positive length, because its deadline is
        // when the truce ends and bind always sets it.
        if (minutes <= 0 || deposit < 0) return Result.fail("polis.err.positive_values");
        Term term = new Term(TermType.CEASEFIRE);
        term.deposit(deposit);
        // The dark choice is kept as the Term.DARK marker in itemId, and as an empty string
        // otherwise.
        term.itemId(dark ? Term.DARK : "");
        return addTerm(player, contractId, from, to, term, minutes);
    }

    /** The creditor guards a seep until it has given {@code buckets}; then the debtor owes the fee. */
    public Result addGuardTerm(ServerPlayer player, String contractId, String from, String to, String seepId,
                               int fee, int buckets) {
        String seep = Naming.clean(seepId);
        if (seep.isEmpty()) return Result.fail("polis.err.no_such_seep");
        if (fee <= 0 || buckets <= 0) return Result.fail("polis.err.positive_values");
        Term term = new Term(TermType.GUARD);
        term.itemId(seep);
        // The fee sits in amount and the bucket count in threshold; with zero minutes the only
        // deadline is the one checkDeadlines sets once enough has been drawn.
        term.amount(fee);
        term.threshold(buckets);
        return addTerm(player, contractId, from, to, term, 0);
    }

    public Result addCustomTerm(ServerPlayer player, String contractId, String from, String to, String text) {
        String words = Naming.clean(text, TEXT_MAX);
        if (words.isEmpty()) return Result.fail("polis.err.term_text");
        Term term = new Term(TermType.CUSTOM);
        term.text(words);
        return addTerm(player, contractId, from, to, term, 0);
    }

    private Result addTerm(ServerPlayer player, String contractId, String from, String to, Term term, int minutes) {
        Contract contract = draftFor(player, contractId);
        if (contract == null) return Result.fail("polis.err.no_such_contract");
        // Both sides are resolved by partyOf, so an id or a name that only one party bears is
        // accepted.
        UUID debtor = partyOf(contract, from);
        UUID creditor = partyOf(contract, to);
        if (debtor == null || creditor == null) return Result.fail("polis.err.not_a_party");
        if (debtor.equals(creditor)) return Result.fail("polis.err.same_party");
        int least = Presence.clocks().minTermMinutes();
        // Zero minutes skips the minimum; with a minimum of 30, 10 minutes fails while 0 and 45
        // pass.
        if (minutes > 0 && minutes < least) return Result.fail("polis.err.term_too_short", least);
        term.debtor(debtor);
        term.creditor(creditor);
        term.deadlineMinutes(minutes);
        return put(contract, term, player);
    }

    private Result put(Contract contract, Term term, ServerPlayer player) {
        // The cap is checked here so that it also covers the non-aggression term, which skips
        // addTerm.
        if (contract.terms().size() >= TERMS_MAX) return Result.fail("polis.err.too_many_terms", TERMS_MAX);
        contract.terms().add(term);
        redrafted(contract, System.currentTimeMillis(), "term_added", player.m_36316_().getName(),
                term.type().name().toLowerCase(java.util.Locale.ROOT));
        return Result.ok("polis.msg.term_added");
    }

    public Result removeTerm(ServerPlayer player, String contractId, int index) {
        Contract contract = draftFor(player, contractId);
        if (contract == null) return Result.fail("polis.err.no_such_contract");
        // The index is a position in the current list; a removal shifts every later term down by
        // one.
        if (index < 0 || index >= contract.terms().size()) return Result.fail("polis.err.no_such_term");
        Term gone = contract.terms().remove(index);
        redrafted(contract, System.currentTimeMillis(), "term_removed", player.m_36316_().getName(),
                gone.type().name().toLowerCase(java.util.Locale.ROOT));
        return Result.ok("polis.msg.term_removed");
    }

    /** Any change to a draft unsigns it: a signature holds only for the version it was given to. */
    private void redrafted(Contract contract, long now, String key, Object... args) {
        // Both the set of signed parties and the record of who signed for each are cleared, so no
        // stale signer survives a change.
        contract.signatures().clear();
        contract.signedBy().clear();
        note(contract, now, key, args);
    }

    // ---- signing ---------------------------------------------------------------------------

    /** Signs for every party the player speaks for; the last signature binds the contract. */
    public Result sign(ServerPlayer player, String contractId, int print) {
        Contract contract = draftFor(player, contractId);
        if (contract == null) return Result.fail("polis.err.no_such_contract");
        // The client sends the print of the version it shows; a mismatch means the draft changed
        // since, and the player would be signing something unseen.
        if (print != contract.print()) return Result.fail("polis.err.contract_changed");
        if (contract.parties().size() < 2) return Result.fail("polis.err.contract_needs_parties");
        if (contract.terms().isEmpty()) return Result.fail("polis.err.contract_needs_terms");
        UUID me = player.m_20148_();
        List<UUID> signing = new ArrayList<>();
        for (UUID party : contract.parties().keySet()) {
            // Collects each unsigned party this player may speak for, so one call can sign for the
            // player and their groups together.
            if (!contract.signatures().contains(party) && state.speaksFor(me, party)) signing.add(party);
        }
        // Nothing left for this player to sign is reported as no change, not as a failure.
        if (signing.isEmpty()) return Result.same("polis.msg.already_signed");
        long now = System.currentTimeMillis();
        // Worked before any signature is added: with 3 parties, 1 already signed and 2 signing
        // now, 1 + 2 >= 3 binds.
        boolean binds = contract.signatures().size() + signing.size() >= contract.parties().size();
        if (binds) {
            // Checked before signatures are written, so a refused binding leaves the draft exactly
            // as it was.
            String refused = unbindable(contract, player, signing);
            if (refused != null) return Result.fail(refused);
        }
        for (UUID party : signing) {
            contract.signatures().add(party);
            contract.signedBy().put(party, me);
            // The journal tells apart signing for oneself and signing for a group.
            if (party.equals(me)) note(contract, now, "signed", contract.nameOf(party));
            else note(contract, now, "signed_for", player.m_36316_().getName(), contract.nameOf(party));
        }
        if (!binds) {
            // Only parties still to sign are told, since the signers already know.
            for (UUID party : contract.parties().keySet()) {
                if (!contract.signatures().contains(party)) {
                    Herald.tell(party, ChatFormatting.AQUA, Link.contract(contract.id()), "polis.chat.contract_signed",
                            player.m_36316_().getName(), contract.title());
                }
            }
            return Result.ok("polis.msg.contract_signed");
        }
        // The last signature skips the notices above; bind tells every party instead.
        bind(contract, player, now);
        return Result.ok("polis.msg.contract_bound", contract.title());
    }

    /** Why the contract cannot bind now, or null: pledged titles must still be the owner's, deposits must be found. */
    private String unbindable(Contract contract, ServerPlayer player, List<UUID> signing) {
        // Deposits are summed per debtor; one debtor with terms holding 10 and 15 must be able to
        // reach 25.
        Map<UUID, Integer> deposits = new HashMap<>();
        for (Term term : contract.terms()) {
            if (term.type() == TermType.COLLATERAL) {
                Title title = state.titles.get(term.itemId());
                // The pledge is checked again at binding, since the title may have changed hands
                // or been pledged elsewhere after the term was drafted.
                if (title == null || !term.debtor().equals(title.owner()) || !title.pledgedTo().isEmpty()) {
                    return "polis.err.collateral_gone";
                }
            }
            if (term.deposit() > 0) deposits.merge(term.debtor(), term.deposit(), Integer::sum);
        }
        for (Map.Entry<UUID, Integer> owed : deposits.entrySet()) {
            // The binder may put up their own deposit from the pocket; others' come from what is stored.
            ServerPlayer payer = signing.contains(owed.getKey()) ? player : null;
            // Purse.reachOf is the amount available to pay from for that debtor; falling short of
            // the summed deposit refuses the binding.
            if (Purse.reachOf(state, payer, owed.getKey()) < owed.getValue()) return "polis.err.deposit_short";
        }
        return null;
    }

    private void bind(Contract contract, ServerPlayer player, long now) {
        contract.state(ContractState.ACTIVE);
        // activatedAt marks the contract as once bound; archiveAged and the guard's bucket count
        // both read it.
        contract.activatedAt(now);
        note(contract, now, "binding");
        for (UUID party : contract.parties().keySet()) {
            // Every party's signed count rises by one at binding, and only here, not for each
            // signature.
            var signer = state.profile(party, contract.nameOf(party));
            signer.signed(signer.signed() + 1);
        }
        for (Term term : contract.terms()) {
            if (term.deposit() > 0) {
                // Here the pocket is used only when the binder is the debtor in person; for any
                // other debtor a null payer pays from what is stored.
                ServerPlayer payer = player.m_20148_().equals(term.debtor()) ? player : null;
                if (Purse.pay(state, payer, term.debtor(), term.deposit(), "polis.move.contract", contract.id())) {
                    // depositHeld is set only when the payment went through, and unbond gives back
                    // only deposits marked held.
                    term.depositHeld(true);
                }
            }
            switch (term.type()) {
                case COLLATERAL -> {
                    Title title = state.titles.get(term.itemId());
                    if (title != null) {
                        title.pledgedTo(contract.id());
                        // The title's version is set from state.landMoved() whenever its pledge
                        // changes, as unbond also does.
                        title.version(state.landMoved());
                    }
                }
                // A ceasefire runs from binding.
                case CEASEFIRE -> term.deadline(now + term.deadlineMinutes() * MINUTE);
                // A guard's clock starts only once enough buckets are drawn, and non-aggression
                // has no clock at all.
                case GUARD, NON_AGGRESSION -> { }
                // Terms of every other type go through startClock, which returns at once for zero
                // minutes.
                default -> startClock(term, now, true);
            }
        }
        for (UUID party : contract.parties().keySet()) {
            Herald.tell(party, ChatFormatting.GOLD, Link.contract(contract.id()), "polis.chat.contract_bound",
                    contract.title());
        }
    }

    /** The other terms run from their notice: at once if the debtor is heard, else when heard or at noticeBy. */
    private void startClock(Term term, long now, boolean binding) {
        // A term with no minutes never gets a deadline, so it can only end by release, settling, a
        // call-off or a breach elsewhere.
        if (term.deadlineMinutes() <= 0) return;
        // Binding with the debtor present starts the clock at once. Otherwise, bound at T with 60
        // minutes, noticeBy becomes T + 3 days; a later tick that hears the debtor at T + 1 hour
        // sets the deadline at T + 2 hours, and with no hearing the deadline becomes T + 3 days +
        // 60 minutes.
        if (Presence.here(term.debtor()) || !binding && now >= term.noticeBy()) {
            term.deadline(now + term.deadlineMinutes() * MINUTE);
            // noticeBy is cleared once the clock runs.
            term.noticeBy(0L);
        } else if (binding) {
            term.noticeBy(now + NOTICE);
        }
    }

    /** A party leaves a draft it was invited to; terms naming it go with it. */
    public Result decline(ServerPlayer player, String contractId) {
        Contract contract = draftFor(player, contractId);
        if (contract == null) return Result.fail("polis.err.no_such_contract");
        UUID me = player.m_20148_();
        List<UUID> leaving = new ArrayList<>();
        for (UUID party : contract.parties().keySet()) {
            // The author is never among the leavers, and a player who speaks for several parties
            // withdraws all of them except the author.
            if (!party.equals(contract.author()) && state.speaksFor(me, party)) leaving.add(party);
        }
        // An author speaking for no other party has nothing to decline from.
        if (leaving.isEmpty()) return Result.fail("polis.err.author_cannot_decline");
        long now = System.currentTimeMillis();
        for (UUID party : leaving) {
            String name = contract.nameOf(party);
            // Terms naming the leaver on either side are dropped, so no term is left pointing at
            // someone who is no longer a party.
            contract.terms().removeIf(t -> party.equals(t.debtor()) || party.equals(t.creditor()));
            contract.parties().remove(party);
            contract.groupParties().remove(party);
            // Called once for each leaver, so each departure gets its own journal line.
            redrafted(contract, now, "declined", name);
        }
        // The author is told once, however many parties left.
        Herald.tell(contract.author(), ChatFormatting.GRAY, Link.contract(contract.id()), "polis.chat.contract_declined",
                player.m_36316_().getName(), contract.title());
        return Result.ok("polis.msg.contract_declined", contract.title());
    }

    public Result voidDraft(ServerPlayer player, String contractId) {
        Contract contract = draftFor(player, contractId);
        if (contract == null) return Result.fail("polis.err.no_such_contract");
        // Only the author in person may void, even though draftFor lets any party's speaker
        // through.
        if (!player.m_20148_().equals(contract.author())) return Result.fail("polis.err.not_author");
        voidOnBehalf(contract, player);
        return Result.ok("polis.msg.contract_voided", contract.title());
    }

    /** Voids a draft without asking who may: a group that is a party is disbanding. */
    public void voidOnBehalf(Contract contract, ServerPlayer actor) {
        // Active and closed contracts are left as they are, so this path cannot end a bound
        // contract.
        if (contract.state() != ContractState.DRAFT) return;
        long now = System.currentTimeMillis();
        // activatedAt stays 0 on a draft, so archiveAged deletes this contract once ARCHIVE_AFTER
        // has passed instead of archiving it.
        close(contract, ContractState.VOID, now);
        note(contract, now, "voided", actor == null ? "" : actor.m_36316_().getName());
    }

    // ---- keeping an active contract --------------------------------------------------------

    /** Hands over what the player carries of the first delivery their side owes. */
    public Result deliver(ServerPlayer player, String contractId) {
        Contract contract = activeFor(player, contractId);
        if (contract == null) return Result.fail("polis.err.no_such_contract");
        // The first pending DELIVER term whose debtor this player speaks for; later deliveries
        // wait until it is done.
        Term term = owed(contract, player.m_20148_(), TermType.DELIVER);
        if (term == null) return Result.fail("polis.err.owe_nothing");
        Item item = Inventories.item(term.itemId());
        int carried = Inventories.count(player, item);
        if (carried <= 0) {
            // When nothing usable is carried, the message tells apart holding only modified copies
            // of the item from holding none.
            return Result.fail(Inventories.holdsOnlyModified(player, item) ? "polis.err.only_modified" : "polis.err.nothing_held");
        }
        // Hands over no more than is still owed: with 40 remaining and 64 carried, 40 are taken.
        int handed = Inventories.take(player, item, Math.min(carried, term.remaining()));
        // The count actually taken is what gets credited, and it may be less than asked.
        if (handed <= 0) return Result.fail("polis.err.nothing_held");
        delivered(contract, term, handed, player.m_36316_().getName(), System.currentTimeMillis());
        return Result.ok("polis.msg.delivered", handed, term.remaining());
    }

    /** Goods reached the creditor: by the debtor's hand, or by a hauler of the freight board. */
    void delivered(Contract contract, Term term, int count, String by, long now) {
        Porter.giveHere(state, server, term.creditor(), term.itemId(), count);
        // The count is added to delivered; a partial delivery leaves the term pending with less
        // remaining.
        term.delivered(term.delivered() + count);
        note(contract, now, "delivered", by, count, term.itemId());
        Herald.tell(term.creditor(), ChatFormatting.GREEN, Link.contract(contract.id()), "polis.chat.contract_delivered",
                by, count, term.itemId(), contract.title());
        // Only once nothing remains does the term finish, which may in turn fulfil the whole
        // contract.
        if (term.remaining() <= 0) done(contract, term, now);
    }

    /** Pays the first payable term the player's side owes, in full. */
    public Result pay(ServerPlayer player, String contractId) {
        Contract contract = activeFor(player, contractId);
        if (contract == null) return Result.fail("polis.err.no_such_contract");
        // TermType.PAY makes owed accept any term whose payable() holds, not only pay terms.
        Term term = owed(contract, player.m_20148_(), TermType.PAY);
        if (term == null) return Result.fail("polis.err.owe_nothing");
        return switch (settleTerm(contract, term, player)) {
            case PAID -> Result.ok("polis.msg.paid", Currency.format(term.amount()));
            case REFUSED -> Result.fail("polis.err.account_full", contract.nameOf(term.creditor()));
            case SHORT -> Result.fail("polis.err.not_enough_money", Currency.format(term.remaining()));
            case NOT_DUE -> Result.fail("polis.err.owe_nothing");
        };
    }

    /** Pays what a payable term still owes; a null payer pays from the debtor's stored balance. */
    public Settlement settleTerm(Contract contract, Term term, ServerPlayer payer) {
        // Closed contracts, finished terms and terms not yet payable all come back as NOT_DUE,
        // which pay reports as owe_nothing.
        if (contract.state() != ContractState.ACTIVE || term.state() != TermState.PENDING || !term.payable()) {
            return Settlement.NOT_DUE;
        }
        int owed = term.remaining();
        if (owed <= 0) return Settlement.NOT_DUE;
        // The creditor is checked before anything is taken, so a refusal costs the debtor nothing.
        if (!Purse.canReceive(state, term.creditor(), owed)) return Settlement.REFUSED;
        // The whole remainder is paid or none of it: there are no partial payments through this
        // path.
        if (!Purse.pay(state, payer, term.debtor(), owed, "polis.move.contract", contract.nameOf(term.creditor()))) {
            return Settlement.SHORT;
        }
        // The creditor is credited only after the debtor's payment went through.
        Purse.credit(state, term.creditor(), owed, "polis.move.contract", contract.nameOf(term.debtor()));
        long now = System.currentTimeMillis();
        term.delivered(term.delivered() + owed);
        note(contract, now, "paid", contract.nameOf(term.debtor()), Currency.format(owed), contract.nameOf(term.creditor()));
        Herald.tell(term.creditor(), ChatFormatting.GREEN, Link.contract(contract.id()), "polis.chat.contract_paid",
                contract.nameOf(term.debtor()), Currency.format(owed), contract.title());
        // A paid term is always finished here, since the full remainder was paid.
        done(contract, term, now);
        return Settlement.PAID;
    }

    /** Takes up to {@code limit} of a breached debt from a caught debtor for the creditor; returns the coin taken. */
    public int collectBreached(Contract contract, Term term, ServerPlayer debtor, int limit) {
        // The least of the limit, the remaining debt and what the debtor can reach: with a limit
        // of 50, 30 owed and 20 reachable, 20 is taken.
        int taking = Math.min(Math.min(limit, term.remaining()), Purse.reachOf(state, debtor, term.debtor()));
        // Short-circuits, so the payment is tried only when the creditor can take the amount.
        if (taking <= 0 || !Purse.canReceive(state, term.creditor(), taking)
                || !Purse.pay(state, debtor, term.debtor(), taking, "polis.move.contract", contract.nameOf(term.creditor()))) {
            return 0;
        }
        Purse.credit(state, term.creditor(), taking, "polis.move.contract", contract.nameOf(term.debtor()));
        // Only delivered grows; the term's state and the contract's state are left as they were.
        term.delivered(term.delivered() + taking);
        note(contract, System.currentTimeMillis(), "debt_collected", Currency.format(taking), contract.nameOf(term.debtor()));
        return taking;
    }

    /** The creditor lets the debtor off a term. */
    public Result releaseTerm(ServerPlayer player, String contractId, int index) {
        Contract contract = activeFor(player, contractId);
        if (contract == null) return Result.fail("polis.err.no_such_contract");
        if (index < 0 || index >= contract.terms().size()) return Result.fail("polis.err.no_such_term");
        Term term = contract.terms().get(index);
        // The player must speak for the creditor; speaking for the debtor does not let anyone
        // release their own debt.
        if (!releasable(term) || !state.speaksFor(player.m_20148_(), term.creditor())) return Result.fail("polis.err.not_releasable");
        long now = System.currentTimeMillis();
        term.state(TermState.RELEASED);
        // Not a forfeit, so a held deposit goes back to the debtor and a pledged title is freed.
        unbond(contract, term, false);
        note(contract, now, "term_released", contract.nameOf(term.creditor()), contract.nameOf(term.debtor()));
        Herald.tell(term.debtor(), ChatFormatting.GREEN, Link.contract(contract.id()), "polis.chat.term_released",
                contract.nameOf(term.creditor()), contract.title());
        // Releasing the last open term fulfils the contract.
        fulfilledIfDone(contract, now);
        return Result.ok("polis.msg.term_released");
    }

    /** The player's sides vote to settle; once every party has, or the silent ones let a week pass, it is fulfilled. */
    public Result settle(ServerPlayer player, String contractId) {
        Contract contract = activeFor(player, contractId);
        if (contract == null) return Result.fail("polis.err.no_such_contract");
        for (Term term : contract.terms()) {
            // A disputed term blocks settling, as does any pending term whose type gives a refusal
            // key.
            if (term.state() == TermState.DISPUTED) return Result.fail("polis.err.settle_disputed");
            String refusal = term.state() == TermState.PENDING ? term.type().settleRefusal() : null;
            if (refusal != null) return Result.fail(refusal);
        }
        UUID me = player.m_20148_();
        long now = System.currentTimeMillis();
        boolean voted = false;
        for (UUID party : contract.parties().keySet()) {
            // Set.add returns false for a repeat, so voting twice for the same party records
            // nothing.
            if (state.speaksFor(me, party) && contract.settleVotes().add(party)) {
                voted = true;
                note(contract, now, "settled_by", contract.nameOf(party));
            }
        }
        if (!voted) return Result.same("polis.msg.settle_voted");
        // Only the first vote starts a settle round.
        if (contract.settleAskedAt() <= 0) {
            contract.settleAskedAt(now);
            // heardAt is cleared so that silence counts only from this round.
            contract.heardAt().clear();
            heard(contract, now);
            for (UUID party : contract.parties().keySet()) {
                if (!contract.settleVotes().contains(party)) {
                    Herald.tell(party, ChatFormatting.AQUA, Link.contract(contract.id()), "polis.chat.settle_asked",
                            player.m_36316_().getName(), contract.title());
                }
            }
        }
        // Needs a vote from every party; otherwise settledBySilence can finish the round later.
        if (contract.settleVotes().containsAll(contract.parties().keySet())) {
            fulfil(contract, now, "fulfilled");
            return Result.ok("polis.msg.contract_fulfilled", contract.title());
        }
        return Result.ok("polis.msg.settle_voted");
    }

    /** The player's sides vote to call the contract off; when every party has, it is void and nothing more is owed. */
    public Result voteVoid(ServerPlayer player, String contractId) {
        Contract contract = activeFor(player, contractId);
        if (contract == null) return Result.fail("polis.err.no_such_contract");
        UUID me = player.m_20148_();
        boolean voted = false;
        for (UUID party : contract.parties().keySet()) {
            // Votes are added for every party this player speaks for; repeats are ignored.
            if (state.speaksFor(me, party) && contract.voidVotes().add(party)) voted = true;
        }
        if (!voted) return Result.same("polis.msg.call_off_voted");
        long now = System.currentTimeMillis();
        note(contract, now, "call_off", player.m_36316_().getName());
        // Until every party has voted, only the parties yet to vote are told.
        if (!contract.voidVotes().containsAll(contract.parties().keySet())) {
            for (UUID party : contract.parties().keySet()) {
                if (!contract.voidVotes().contains(party)) {
                    Herald.tell(party, ChatFormatting.AQUA, Link.contract(contract.id()), "polis.chat.call_off_asked",
                            player.m_36316_().getName(), contract.title());
                }
            }
            return Result.ok("polis.msg.call_off_voted");
        }
        // Every term is unbonded without forfeit, so held deposits go back to their debtors and
        // pledges are lifted; term states stay as they were.
        for (Term term : contract.terms()) unbond(contract, term, false);
        // Bound contracts keep a nonzero activatedAt, so archiveAged archives this void instead of
        // deleting it.
        close(contract, ContractState.VOID, now);
        note(contract, now, "voided_active");
        return Result.ok("polis.msg.contract_called_off", contract.title());
    }

    // ---- the clocks --------------------------------------------------------------------------

    /** Once a second: lapsed drafts, clocks that start or run out, guards falling due, settling by silence. */
    public boolean checkDeadlines() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        // Loops over a copy of the contract list, so changes to the map during the pass do not
        // disturb it.
        for (Contract contract : new ArrayList<>(state.contracts.values())) {
            if (contract.state() == ContractState.DRAFT) {
                // A draft made at T is voided by the first tick at or after T + 7 days.
                if (now - contract.createdAt() >= DRAFT_LAPSE) {
                    close(contract, ContractState.VOID, now);
                    note(contract, now, "draft_lapsed");
                    changed = true;
                }
                continue;
            }
            if (contract.state() != ContractState.ACTIVE) continue;
            if (contract.settleAskedAt() > 0) changed |= heard(contract, now);
            for (Term term : contract.terms()) {
                // The contract's state is checked again for each term because a breach earlier in
                // this loop closes it, and the remaining terms must then be left alone.
                if (term.state() != TermState.PENDING || contract.state() != ContractState.ACTIVE) continue;
                if (term.awaiting()) {
                    startClock(term, now, false);
                    // Counts as a change only when the term stopped awaiting in this tick.
                    changed |= !term.awaiting();
                }
                switch (term.type()) {
                    case CEASEFIRE -> {
                        // A ceasefire that reaches its end without harm is fulfilled, not
                        // breached.
                        if (term.overdue(now)) {
                            done(contract, term, now);
                            changed = true;
                        }
                    }
                    case CHART -> {
                        ChartedSeep seep = state.seeps.get(term.itemId());
                        if (seep != null) {
                            // Charting for the creditor gives them a point claim on the well.
                            seep.holders.add(term.creditor());
                            done(contract, term, now);
                            changed = true;
                        } else if (term.overdue(now)) {
                            breach(contract, term.debtor(), now);
                            changed = true;
                        }
                    }
                    case GUARD -> {
                        // Once the term is payable this branch is skipped, so the deadline is set
                        // only once, and after that only the overdue branch can run.
                        if (!term.payable() && drawnSince(term.itemId(), contract.activatedAt()) >= term.threshold()) {
                            // The fee is owed within a day of the tick that found enough buckets
                            // drawn.
                            term.deadline(now + GUARD_PAY);
                            note(contract, now, "term_guard_due", contract.nameOf(term.debtor()));
                            Herald.tell(term.debtor(), ChatFormatting.GOLD, Link.contract(contract.id()),
                                    "polis.chat.guard_due", Currency.format(term.amount()), contract.title());
                            changed = true;
                        } else if (term.overdue(now)) {
                            breach(contract, term.debtor(), now);
                            changed = true;
                        }
                    }
                    // Delivery and payment terms only breach when their deadline passes; making
                    // good on them happens through the player actions.
                    case DELIVER, PAY -> {
                        if (term.overdue(now)) {
                            breach(contract, term.debtor(), now);
                            changed = true;
                        }
                    }
                    default -> { }
                }
            }
            // Checked after the terms, since a breach in this tick has already closed the
            // contract.
            if (contract.state() == ContractState.ACTIVE) changed |= settledBySilence(contract, now);
        }
        return changed;
    }

    /** Buckets drawn from a charted seep in the weeks closed since {@code since}. */
    private long drawnSince(String seepId, long since) {
        ChartedSeep seep = state.seeps.get(seepId);
        long drawn = 0;
        if (seep != null) {
            // A week counts only if it started at or after activation, so a week already running
            // at binding is left out even if buckets were drawn after it.
            for (ChartedSeep.Week week : seep.weeks) if (week.weekStart >= since) drawn += week.drawn;
        }
        return drawn;
    }

    /** Stamps the parties heard since settling was asked; says whether any was newly heard. */
    private boolean heard(Contract contract, long now) {
        boolean any = false;
        for (UUID party : contract.parties().keySet()) {
            // Each party is stamped once per round, at the first tick in which Presence.here holds
            // for it.
            if (!contract.heardAt().containsKey(party) && Presence.here(party)) {
                contract.heardAt().put(party, now);
                any = true;
            }
        }
        return any;
    }

    /** A party heard on a settle and silent for a week is taken to agree. */
    private boolean settledBySilence(Contract contract, long now) {
        if (contract.settleAskedAt() <= 0) return false;
        for (Term term : contract.terms()) {
            // The same blockers as in settle: a disputed term, or a pending term whose type
            // refuses settling.
            if (term.state() == TermState.DISPUTED
                    || term.state() == TermState.PENDING && term.type().settleRefusal() != null) return false;
        }
        for (UUID party : contract.parties().keySet()) {
            if (contract.settleVotes().contains(party)) continue;
            Long at = contract.heardAt().get(party);
            // A non-voter never heard blocks the round until they are. A party heard at T and
            // silent since lets the contract close at T + 7 days.
            if (at == null || now - at < WEEK) return false;
        }
        fulfil(contract, now, "settled_by_silence");
        return true;
    }

    /** A harm between parties under a non-aggression term, or against a ceasefire's creditor, breaks the contract. */
    public boolean onPlayerHarmed(UUID attacker, UUID victim) {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (Contract contract : new ArrayList<>(state.contracts.values())) {
            if (contract.state() != ContractState.ACTIVE) continue;
            for (Term term : contract.terms()) {
                // Only pending terms can be broken.
                if (term.state() != TermState.PENDING) continue;
                UUID culprit = null;
                if (term.type() == TermType.NON_AGGRESSION) {
                    UUID hitter = sideOf(contract, attacker);
                    UUID hit = sideOf(contract, victim);
                    // Harm within the same side, for example between two members of one group
                    // party, is not a breach.
                    if (hitter != null && hit != null && !hitter.equals(hit)) culprit = hitter;
                } else if (term.type() == TermType.CEASEFIRE && !term.overdue(now)
                        && state.standsFor(attacker, term.debtor()) && state.standsFor(victim, term.creditor())
                        && (!term.pastTheWallOnly() || pastTheWall(victim))) {
                    culprit = term.debtor();
                }
                if (culprit != null) {
                    breach(contract, culprit, now);
                    changed = true;
                    // A harm breaks the contract once; the remaining terms are left, since the
                    // breach has settled them all.
                    break;
                }
            }
        }
        return changed;
    }

    private boolean pastTheWall(UUID victim) {
        ServerPlayer hit = server.m_6846_().m_11259_(victim);
        // An offline victim gives false, so a dark truce is never broken against someone who is
        // not online. The coordinates are floored to block positions, so -0.5 becomes -1.
        return hit != null && !land.answersAt(LandService.dimensionOf(hit.m_9236_()),
                (int) Math.floor(hit.m_20185_()), (int) Math.floor(hit.m_20189_()));
    }

    // ---- closing -----------------------------------------------------------------------------

    private void done(Contract contract, Term term, long now) {
        term.state(TermState.FULFILLED);
        // Finishing a term returns its held deposit and lifts its pledge.
        unbond(contract, term, false);
        note(contract, now, "term_done", contract.nameOf(term.debtor()));
        fulfilledIfDone(contract, now);
    }

    /** With nothing pending or disputed, the contract is fulfilled without a vote. */
    private void fulfilledIfDone(Contract contract, long now) {
        for (Term term : contract.terms()) {
            // Any term that is neither pending nor disputed counts as finished.
            if (term.state() == TermState.PENDING || term.state() == TermState.DISPUTED) return;
        }
        fulfil(contract, now, "fulfilled");
    }

    private void fulfil(Contract contract, long now, String key) {
        for (Term term : contract.terms()) {
            if (term.state() == TermState.PENDING) {
                // Pending terms left when a contract is fulfilled by a vote or by silence are
                // counted as fulfilled, and their bonds are returned.
                term.state(TermState.FULFILLED);
                unbond(contract, term, false);
            }
        }
        close(contract, ContractState.FULFILLED, now);
        note(contract, now, key);
        for (UUID party : contract.parties().keySet()) {
            // The pact record: kept once more, and with every other party to it.
            var kept = state.profile(party, contract.nameOf(party));
            kept.fulfilled(kept.fulfilled() + 1);
            // keptWith is added to with every other party; whether repeats count more depends on
            // that collection.
            for (UUID other : contract.parties().keySet()) if (!other.equals(party)) kept.keptWith().add(other);
            Herald.tell(party, ChatFormatting.GREEN, Link.contract(contract.id()), "polis.chat.contract_fulfilled",
                    contract.title());
        }
    }

    /** The culprit's side broke the contract: its pending terms are breached, its bonds and pledges forfeit. */
    private void breach(Contract contract, UUID culprit, long now) {
        contract.culprit(culprit);
        // The second argument is true when the culprit is not online at the time of the breach.
        state.profile(culprit, contract.nameOf(culprit)).breach(now, !Presence.online(culprit));
        for (Term term : contract.terms()) {
            if (term.state() != TermState.PENDING) continue;
            boolean theirs = culprit.equals(term.debtor());
            // Only the culprit's pending terms are breached and forfeited. If A owes a delivery
            // and B a payment and A breaks, A's deposit goes to B, while B's term is released and
            // B's deposit comes back to B.
            term.state(theirs ? TermState.BREACHED : TermState.RELEASED);
            unbond(contract, term, theirs);
        }
        // Closed before the notices go out, so every party sees a closed contract.
        close(contract, ContractState.BREACHED, now);
        note(contract, now, "breached", contract.nameOf(culprit));
        for (UUID party : contract.parties().keySet()) {
            Herald.tell(party, ChatFormatting.RED, Link.contract(contract.id()), "polis.chat.contract_breached",
                    contract.title(), contract.nameOf(culprit));
        }
    }

    /** Returns a term's deposit and lifts its pledge, or, when forfeit, hands both to the creditor. */
    private void unbond(Contract contract, Term term, boolean forfeit) {
        // Clearing depositHeld first means a second unbond of the same term moves no money.
        if (term.depositHeld()) {
            term.depositHeld(false);
            UUID to = forfeit ? term.creditor() : term.debtor();
            // creditOrKeep is used here instead of credit, so returning a deposit goes through
            // that purse rule and not the one settleTerm uses.
            Purse.creditOrKeep(state, to, term.deposit(), "polis.move.contract", contract.id());
        }
        if (term.type() == TermType.COLLATERAL) {
            Title title = state.titles.get(term.itemId());
            // The title is touched only if it is still pledged to this contract, so a title
            // pledged elsewhere is left alone.
            if (title != null && contract.id().equals(title.pledgedTo())) {
                title.pledgedTo("");
                if (forfeit) {
                    title.owner(term.creditor());
                    title.ownerName(contract.nameOf(term.creditor()));
                    // A forfeited title passes to the creditor with its sale price set to 0.
                    title.salePrice(0);
                }
                title.version(state.landMoved());
            }
        }
    }

    private void close(Contract contract, ContractState to, long now) {
        contract.state(to);
        // closedAt drives the archive timings in archiveAged.
        contract.closedAt(now);
    }

    // ---- the archive -------------------------------------------------------------------------

    /** Closed contracts old enough move to the archive; never-bound drafts and long-spent records are forgotten. */
    public boolean archiveAged() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (Contract contract : new ArrayList<>(state.contracts.values())) {
            ContractState at = contract.state();
            // Drafts, active contracts and those closed less than three days ago are skipped.
            if (at == ContractState.DRAFT || at == ContractState.ACTIVE || now - contract.closedAt() < ARCHIVE_AFTER) continue;
            boolean archived = state.archived.containsKey(contract.id());
            // A void that was never bound is deleted. An archived contract that is not breached is
            // deleted after 90 days closed. Breached contracts are never deleted here.
            if (at == ContractState.VOID && contract.activatedAt() == 0L
                    || archived && at != ContractState.BREACHED && now - contract.closedAt() >= ARCHIVE_KEEP) {
                state.contracts.remove(contract.id());
                // Only contracts that were archived leave a removal for clients, since clients
                // only ever received archived ones.
                if (archived) forget(contract.id());
                changed = true;
            } else if (!archived) {
                // Each newly archived contract takes the next version, so a reader holding version
                // v asks for everything stamped above v.
                state.archived.put(contract.id(), ++state.archiveVersion);
                // The print is kept so that auditArchive can later see changes made outside this
                // service.
                prints.put(contract.id(), fingerprint(contract));
                changed = true;
            }
        }
        return changed;
    }

    private void forget(String id) {
        state.archived.remove(id);
        prints.remove(id);
        // The removal also takes a version, so a client holding an older version learns of it in
        // its next book.
        state.archiveGone.put(id, ++state.archiveVersion);
    }

    /** Restamps archived contracts changed since they were stamped (the court and liens write to them), and drops lost ones. */
    public void auditArchive() {
        for (String id : new ArrayList<>(state.archived.keySet())) {
            Contract contract = state.contracts.get(id);
            if (contract == null) {
                // An archived id whose contract is gone is removed and published as gone.
                forget(id);
                continue;
            }
            int print = fingerprint(contract);
            Integer was = prints.put(id, print);
            // Unknown after a restart: taken as it stands, since the version it carries was saved with it.
            if (was != null && was != print) state.archived.put(id, ++state.archiveVersion);
        }
    }

    public long archiveVersion() {
        // The version of the latest stamp or removal, which readers compare with the one they
        // hold.
        return state.archiveVersion;
    }

    public List<Contract> archived() {
        List<Contract> out = new ArrayList<>();
        for (String id : state.archived.keySet()) {
            // Skips ids whose contract is missing, which auditArchive will later forget.
            Contract contract = state.contracts.get(id);
            if (contract != null) out.add(contract);
        }
        return out;
    }

    /** Forgets removals at or before {@code version}: every player has been sent them. */
    public void forgetArchiveGoneUpTo(long version) {
        // Removals at or below the version every player holds are dropped, which keeps the gone
        // map from growing without end.
        state.archiveGone.values().removeIf(at -> at <= version);
    }

    /**
     * The contract book pages after the version a reader holds: the whole archive when they hold
     * nothing yet (-1), otherwise what was stamped or removed since. Always at least one page;
     * removals ride on the first, and the whole flag only on the first page of a whole book.
     */
    public List<PolisPayloads.ContractBook> contractBook(long held) {
        long version = state.archiveVersion;
        // Any negative held version asks for the whole book; removals are then not sent, since a
        // whole book replaces what the reader had.
        boolean whole = held < 0;
        List<Contract> changed = new ArrayList<>();
        for (Map.Entry<String, Long> entry : state.archived.entrySet()) {
            Contract contract = state.contracts.get(entry.getKey());
            // A contract is sent only if its stamp is newer than the version held.
            if (contract != null && (whole || entry.getValue() > held)) changed.add(contract);
        }
        List<String> gone = new ArrayList<>();
        if (!whole) state.archiveGone.forEach((id, at) -> { if (at > held) gone.add(id); });
        List<PolisPayloads.ContractBook> pages = new ArrayList<>();
        int from = 0;
        do {
            // 130 changed contracts make pages of 64, 64 and 2, with only the third marked last.
            // With none changed, one empty page still goes out, marked last.
            int to = Math.min(changed.size(), from + PAGE);
            pages.add(new PolisPayloads.ContractBook(version, whole && from == 0,
                    new ArrayList<>(changed.subList(from, to)), from == 0 ? gone : List.of(), to >= changed.size()));
            from = to;
        } while (from < changed.size());
        return pages;
    }

    /** The player's contracts not yet archived: those naming them, or a group they belong to. */
    public List<Contract> ownOutsideArchive(UUID player) {
        List<Contract> out = new ArrayList<>();
        for (Contract contract : state.contracts.values()) {
            // Archived contracts are left out, because readers get those from the contract book.
            if (!state.archived.containsKey(contract.id()) && sideOf(contract, player) != null) out.add(contract);
        }
        return out;
    }

    /** Everything a reader sees of a contract, progress included. */
    private static int fingerprint(Contract contract) {
        // Any change to the print, the state, the closing, the culprit, the journal size or the
        // vote counts changes the hash.
        int print = Objects.hash(contract.print(), contract.state(), contract.closedAt(), contract.culprit(),
                contract.events().size(), contract.settleVotes().size(), contract.voidVotes().size());
        for (Term term : contract.terms()) {
            // Each term is folded in by 31 times the previous hash, so the order of the terms
            // matters as well as their state, progress, deadline and deposit.
            print = 31 * print + Objects.hash(term.state(), term.delivered(), term.deadline(), term.depositHeld());
        }
        return print;
    }

    // ---- who is who --------------------------------------------------------------------------

    /** The party of the contract the person stands for, themselves first; null when none. */
    private UUID sideOf(Contract contract, UUID person) {
        // Being a party in person wins over standing for a group party.
        if (contract.isParty(person)) return person;
        // Among group parties, the first one the person stands for is the side returned.
        for (UUID party : contract.groupParties()) if (state.standsFor(person, party)) return party;
        return null;
    }

    /** A party given by id or, when the client could not tell, by a name only one party bears. */
    private static UUID partyOf(Contract contract, String given) {
        if (given == null || given.isBlank()) return null;
        try {
            // An id that parses but is not a party gives null, without falling back to the name.
            UUID id = UUID.fromString(given.trim());
            return contract.isParty(id) ? id : null;
        } catch (IllegalArgumentException byName) {
            UUID found = null;
            for (Map.Entry<UUID, String> party : contract.parties().entrySet()) {
                if (party.getValue().equalsIgnoreCase(given.trim())) {
                    // A name shared by two parties is ambiguous and gives null, so the caller
                    // fails with not_a_party.
                    if (found != null) return null;
                    found = party.getKey();
                }
            }
            return found;
        }
    }

    /** The draft, when the player speaks for one of its parties. */
    private Contract draftFor(ServerPlayer player, String contractId) {
        Contract contract = contractId == null ? null : state.contracts.get(contractId);
        // Null for a missing contract, one that is no longer a draft, or one where the player
        // speaks for no party.
        return contract != null && contract.state() == ContractState.DRAFT && speaksIn(contract, player.m_20148_())
                ? contract : null;
    }

    private Contract activeFor(ServerPlayer player, String contractId) {
        Contract contract = contractId == null ? null : state.contracts.get(contractId);
        // The active-contract counterpart of draftFor, with the same speaking check.
        return contract != null && contract.state() == ContractState.ACTIVE && speaksIn(contract, player.m_20148_())
                ? contract : null;
    }

    private boolean speaksIn(Contract contract, UUID person) {
        // True as soon as the person may speak for any party.
        for (UUID party : contract.parties().keySet()) if (state.speaksFor(person, party)) return true;
        return false;
    }

    /** The first pending term of the kind the person's side owes; PAY stands for any payable term. */
    private Term owed(Contract contract, UUID person, TermType type) {
        for (Term term : contract.terms()) {
            // Terms are tried in list order and the first match is returned, so earlier terms are
            // paid or delivered first.
            boolean kind = type == TermType.PAY ? term.payable() : term.type() == type;
            if (kind && term.state() == TermState.PENDING && state.speaksFor(person, term.debtor())) return term;
        }
        return null;
    }

    /** A journal line the client reads back: {@code at|polis.journal.key|arg|arg}. */
    private static void note(Contract contract, long now, String key, Object... args) {
        StringBuilder line = new StringBuilder().append(now).append("|polis.journal.").append(key);
        // Pipes inside arguments become '/', so the client can split the line on '|' without an
        // argument breaking the fields.
        for (Object arg : args) line.append('|').append(String.valueOf(arg).replace('|', '/'));
        // After each add, the oldest lines are removed until at most EVENTS_MAX remain.
        contract.events().add(line.toString());
        while (contract.events().size() > EVENTS_MAX) contract.events().remove(0);
    }
}
