package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;
import net.lordedex.group.Group;
import net.lordedex.land.Title;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Destination;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.ledger.TermType;
import net.lordedex.money.Currency;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;
import net.lordedex.post.Link;
import net.lordedex.reputation.TrustProfile;
import net.lordedex.server.CourtService;
import net.lordedex.server.LedgerService;
import net.lordedex.server.Naming;

/**
 * Contracts: my own, and the registry of binding and closed ones. Each list sits beside the sheet
 * of the selected contract, with its terms and its journal.
 */
final class LedgerPane extends Pane {

    // "Mine" or the registry, remembered while the pane is torn down and rebuilt.
    private static boolean registryView = false;
    private static final String DEFAULT_ITEM = "minecraft:iron_ingot";
    private static String selectedContractId;
    private static final int BAND_H = 19;
    private static final int CARD_H = 34;

    // The state bands the registry is read in, drawn in this order, each headed by what it holds.
    private enum Band {
        BREACHED("polis.ui.band_breached", ContractState.BREACHED),
        BINDING("polis.ui.band_binding", ContractState.ACTIVE),
        HONOURED("polis.ui.band_honoured", ContractState.FULFILLED),
        VOID("polis.ui.band_void", ContractState.VOID);

        final String key;
        final ContractState state;

        Band(String key, ContractState state) {
            this.key = key;
            this.state = state;
        }
    }

    /**
     * One drawn line of the registry: a band heading, then its rows. Kept flat so the list can
     * measure headings and cards alike.
     */
    private record Line(Band band, int count, Contract contract) {
        boolean heading() {
            return contract == null;
        }
    }

    private final ScrollList<Line> registryRows = new ScrollList<>(36, 34);
    // The item a new deliver term starts on.
    private static String marketItemId = DEFAULT_ITEM;
    // Whether the sheet shows the journal instead of the terms.
    private static boolean showJournal;
    private final ScrollList<Contract> contractRows = new ScrollList<>(36, 34);
    // The sheet's terms; past TERM_LINES lines a term is shown trimmed, with the whole of it one hover away.
    private final ScrollList<TermLine> termRows = new ScrollList<>(22);
    private static final int TERM_LINES = 3;
    // One line of text. The row height is this per line plus the status line beneath.
    private static final int TERM_LINE_H = 10;
    private static final int TERM_STATUS_H = 11;

    /**
     * One term as {@link #drawTerms} lays it out, measured against the width of the body, so the row,
     * the remove handle and the scroll all agree on its height.
     */
    private record TermLine(int index, Term term, String words, List<String> lines, boolean cut, int textX,
                            int textWidth, String countdown) {
        int height() {
            // An empty wrap still counts as one line. Two lines give 2 * 10 + 1 + 11 = 32 pixels.
            return Math.max(1, lines.size()) * TERM_LINE_H + 1 + TERM_STATUS_H;
        }
    }

    /** Where a term may be removed: the corner of its row and the contract that owns it. */
    private record Handle(Rect where, int index, String contractId) {}

    private final List<Handle> termHandles = new ArrayList<>();
    /** A clickable chip on the sheet and where it leads: a player, a group or a complaint. */
    private record Target(Rect where, String link) {}

    private final List<Target> partyTargets = new ArrayList<>();
    private static final int JOURNAL_H = 15; // one line per event
    private final ScrollList<String> journalRows = new ScrollList<>(JOURNAL_H);
    // The sheet's body, kept so the wheel can tell "over the terms" from "over the list".
    private Rect detailBody;
    private static final int TOOLBAR_H = 24;
    private Split split;
    private static final int FILTER_H = 16;
    private static final String COUNT_ROOM = "  99";
    private static final int BODY_MIN = 22;

    /** On a narrow screen an open contract takes the whole pane. */
    private boolean pageAlone() {
        return Split.stacks(content) && selectedContract() != null;
    }

    private Rect body() {
        return pageAlone() ? content : content.belowTop(toolbarHeight());
    }

    private int toolbarHeight() {
        return registryView
                ? TOOLBAR_H
                : TOOLBAR_H + filterFold(content.width()).height() + 6;
    }

    /** Where the filter row wraps, measured with room left for each segment's count. */
    private Ui.Buttons filterFold(int width) {
        Shown[] all = Shown.values();
        String[] measured = new String[all.length];
        for (int i = 0; i < all.length; i++) {
            // The waiting segment is measured one space wider than its label, on top of the room
            // kept for the count.
            measured[i] = I18n.m_118938_(all[i].key) + COUNT_ROOM + (all[i] == Shown.WAITING ? " " : "");
        }
        return Ui.even(font(), width, FILTER_H, measured);
    }

    private Split layOutSplit() {
        return PolisScreen.split(body(), selectedContract() != null);
    }

    private int tabsHeight(int width) {
        return sheetTabs(width).height();
    }

    private SegmentedTabs sheetTabs(int width) {
        return screen.denseTabsFor(width, "polis.ui.terms", "polis.ui.journal");
    }

    private record Sheet(Rect head, Rect verdict, int scale, Rect tracker, Rect related,
                         Rect partiesHead, Rect parties, int shownParties, Rect note, Rect tabs,
                         Rect body, Rect acts, List<String[]> cases) {}

    private static final int PARTY_H = EntityChip.HEIGHT;
    private static final int RELATED_H = EntityChip.HEIGHT;
    private static final int NOTE_LINE = 10;
    private Sheet sheet;

    /** Two lines for the breach note, when the contract was breached by someone. */
    private static int noteHeight(Contract contract) {
        return contract.state() == ContractState.BREACHED && contract.culprit() != null ? 2 * NOTE_LINE : 0;
    }

    private Sheet layOutSheet(Contract contract, Rect area) {
        int acts = contractActionsHeight(contract, area.width());
        Ui.Column column = new Ui.Column(area.aboveBottom(acts));
        Rect head = column.row(13, 3);
        String word = stateLabel(contract.state());
        // The state word is drawn large when it fits beside its seal.
        int seal = sealFor(contract.state()) == null ? 0 : 22;
        // Scale 2 only when the doubled word plus its 22-pixel seal fits the sheet's width.
        // Otherwise the word is drawn at normal size.
        int scale = Gfx.bigWidth(font(), word, 2) + seal <= area.width() ? 2 : 1;
        Rect verdict = column.row(Gfx.bigHeight(scale), 6);
        int strip = tabsHeight(area.width());
        int noteH = noteHeight(contract);
        int noteBlock = noteH > 0 ? noteH + 6 : 0;
        // Everything that must still fit under the tracker: the parties head with a gap, one party
        // row, the note, the tabs and a 22-pixel body.
        int below = 14 + PARTY_H + 6 + noteBlock + strip + 3 + 22;
        // The tracker and the related cases are only kept when everything below them still fits.
        List<String[]> cases = casesAbout(contract);
        int relatedBlock = cases.isEmpty() ? 0 : RELATED_H + 6;
        Rect tracker = null;
        if (column.remaining() >= Tracker.height(true) + 6 + relatedBlock + below) {
            tracker = column.row(Tracker.height(true), 6);
        }
        Rect related = null;
        if (relatedBlock > 0 && column.remaining() >= relatedBlock + below) {
            related = column.row(RELATED_H, 6);
        }
        Rect partiesHead = column.row(11, 3);
        // At least one party row, more as the room allows.
        int room = column.remaining() - 6 - noteBlock - strip - 3 - 22;
        // At least one row even when room is negative, never more rows than there are parties. For
        // example, 40 px of room with PARTY_H of 16 and 5 parties gives 2 rows.
        int rows = Math.max(1, Math.min(contract.parties().size(), Math.max(0, room) / PARTY_H));
        Rect parties = column.row(rows * PARTY_H, 6);
        Rect note = null;
        // The note is kept only if a 22-pixel body still fits under it and the tabs.
        if (noteH > 0 && column.remaining() - noteBlock - strip - 3 >= 22) {
            note = column.row(noteH, 6);
        }
        Rect tabs = column.row(strip, 3);
        return new Sheet(head, verdict, scale, tracker, related, partiesHead, parties,
                rows, note, tabs, column.rest(), area.bottom(Math.max(0, acts - 6)), cases);
    }

    // Which of my contracts the list shows.
    private enum Shown {
        ALL("polis.ui.filter_all"),
        WAITING("polis.ui.filter_waiting"),
        DRAFT("polis.ui.filter_drafts"),
        ACTIVE("polis.ui.filter_active"),
        CLOSED("polis.ui.filter_closed");

        final String key;

        Shown(String key) {
            this.key = key;
        }
    }

    private static Shown shown = Shown.ALL;
    private static final Draft contractQuery = new Draft();
    private Rect contractList;
    // The card's own inset: every line in it is placed against the same corner.
    private static final int CARD_INSET_X = 8;
    private static final int CARD_INSET_Y = 4;
    // The case field that names the contract it is about.
    private static final int CASE_SUBJECT = 24;
    // The progress bar under a counted term.
    private static final int METER_W = 32;
    private static final int METER_H = 5;
    // The least room the status words keep before the meter is dropped.
    private static final int STATUS_MIN = 60;
    private static final String COUNTDOWN_SAMPLE = "00:00";
    // The journal: the line the markers stand on, and the marker's size.
    private static final int THREAD_X = 4;
    private static final int BEAD = 5;

    private void buildSplit() {
        split = layOutSplit();
        contractList = split.list();
        if (split.showsDetail()) {
            buildContractDetailWidgets(split.detail());
        } else {
            sheet = null;
        }
        screen.addBack(split, this::backToList);
    }

    /** Closes the open contract and returns to the list. */
    private void backToList() {
        selectedContractId = null;
        termRows.reset();
        journalRows.reset();
        screen.rebuild();
    }

    private void buildContracts() {
        // An open contract alone on a narrow screen has no toolbar.
        if (pageAlone()) {
            buildSplit();
            return;
        }
        Ui.Column column = new Ui.Column(content);
        Ui.Row toolbar = new Ui.Row(column.row(16, 8), 6);
        int[] bar = Ui.toolbarWidths(toolbar.available(), 130);
        screen.addWidget(new PolisButton(
                toolbar.cell(bar[0]).withHeight(18),
                Component.m_237115_("polis.ui.new_contract"), PolisButton.Style.PRIMARY,
                this::newContract));
        PolisField.Box search = PolisField.bare(font(), toolbar.rest(),
                Component.m_237115_("polis.ui.hint_contract_search"));
        search.m_94199_(40);
        contractQuery.bind(search, value -> contractRows.reset());
        screen.addWidget(search);

        Ui.Buttons fold = filterFold(content.width());
        Rect[] cells = fold.fill(column.row(fold.height(), 6));
        // The counts ride the labels.
        Shown[] all = Shown.values();
        List<Component> labels = new ArrayList<>();
        for (Shown each : all) {
            labels.add(Component.m_237115_(each.key));
        }
        List<PolisButton> segments = SegmentedTabs.seat(cells, labels, shown.ordinal(), index -> {
            shown = all[index];
            contractRows.reset();
            screen.rebuild();
        });
        for (int i = 0; i < segments.size(); i++) {
            Shown each = all[i];
            segments.get(i).tally(() -> tallyOf(each));
            screen.addWidget(segments.get(i));
        }

        buildSplit();

        // With no contracts at all, the empty state offers the new-contract button.
        if (split.showsList() && ClientState.mine().isEmpty()) {
            Rect action = EmptyState.measure(font(), contractList, noContracts()).action();
            if (action != null) {
                screen.addWidget(new PolisButton(action,
                        Component.m_237115_("polis.ui.new_contract"),
                        PolisButton.Style.SECONDARY, this::newContract));
            }
        }
    }

    /** Opens the new-contract prompt, the same one the toolbar button opens. */
    void newContractForm() {
        newContract();
    }

    private void newContract() {
        screen.push(new PromptModal("polis.ui.new_contract", "polis.ui.hint_title",
                "polis.ui.explain_contract", "polis.ui.create",
                title -> send("new", "", title, "", "", 0, 0)));
    }

    private static EmptyState.Spec noContracts() {
        return EmptyState.Spec.of("scroll", "polis.ui.contracts_none", "polis.ui.contracts_none_hint")
                .action("polis.ui.new_contract");
    }

    /**
     * Those of my contracts a filter keeps and the search keeps, with the same predicates the list
     * draws, so a count never claims rows the list does not show.
     */
    private static int countOf(Shown filter) {
        int count = 0;
        for (Contract contract : ClientState.mine()) {
            if (passes(contract, filter) && matches(contract)) {
                count++;
            }
        }
        return count;
    }

    /** The waiting count turns alarm-coloured when any matching contract has an urgent duty. */
    private static PolisButton.Tally tallyOf(Shown filter) {
        int count = countOf(filter);
        if (filter != Shown.WAITING) {
            return new PolisButton.Tally(count, -7370113, false, "polis.ui.filter_tip");
        }
        boolean urgent = false;
        for (Contract contract : ClientState.mine()) {
            // No early exit: every matching contract is checked until an urgent duty is found.
            if (matches(contract) && Duty.of(contract).kind() == Duty.Kind.URGENT) {
                urgent = true;
            }
        }
        int ember = urgent ? -2857905 : -609188;
        return new PolisButton.Tally(count, ember, urgent, "polis.ui.filter_tip");
    }

    // Why each act cannot be taken, for the button's own tooltip. Null means it can.
    private static Component whyNotDeliver(Contract contract) {
        // A custody refusal explains everything on its own, so it comes first.
        String refused = ClientState.custodyRefusal();
        if (refused != null) {
            return Component.m_237115_(refused);
        }
        Term term = Duty.firstOwed(contract, TermType.DELIVER);
        if (term == null) {
            return Component.m_237115_("polis.err.owe_nothing");
        }
        return ItemPickerModal.carried(term.itemId()) > 0 ? null
                : Component.m_237115_("polis.err.nothing_held");
    }

    private static Component whyNotPay(Contract contract) {
        Term term = Duty.firstOwed(contract, TermType.PAY);
        if (term == null) {
            return Component.m_237115_("polis.err.owe_nothing");
        }
        // What the debtor can spend is what reachOf reports.
        return term.remaining() <= ClientState.reachOf(term.debtor()) ? null
                : Component.m_237110_("polis.err.not_enough_money", Currency.format(term.remaining()));
    }

    private void buildContractDetailWidgets(Rect detail) {
        Contract contract = selectedContract();
        if (contract == null) {
            sheet = null;
            return;
        }
        sheet = layOutSheet(contract, detail);
        screen.addTabs(sheetTabs(sheet.tabs().width()), sheet.tabs(),
                showJournal ? 1 : 0, index -> {
                    showJournal = index == 1;
                    // The tab you arrive at starts from its own top.
                    if (showJournal) {
                        journalRows.reset();
                    } else {
                        termRows.reset();
                    }
                    screen.rebuild();
                });
        UUID me = ClientState.selfId();
        // The set of acts is whatever applies (see contractActionKeys for the rules).
        List<String> keys = contractActionKeys(contract, me);
        if (keys.isEmpty()) {
            return;
        }
        Ui.Buttons folded = screen.buttonsFor(detail.width(), 18, keys.toArray(new String[0]));
        Rect[] cells = folded.into(sheet.acts());
        if (contract.state() == ContractState.DRAFT) {
            boolean isAuthor = me.equals(contract.author());
            boolean signed = signedAll(contract);
            String signKey = signed ? "polis.ui.signed" : "polis.ui.sign";
            // The cells are filled in the same order contractActionKeys lists its keys. Adding or
            // reordering a button there must be mirrored here.
            int next = 0;
            screen.addWidget(new PolisButton(cells[next++], Component.m_237115_("polis.ui.invite"), PolisButton.Style.SECONDARY,
                            () -> screen.push(new NamePickerModal("polis.ui.invite_title",
                                    NamePickerModal.onlineAndGroups(), name -> send("invite", contract.id(), name, "", "", 0, 0)))));
            PolisButton term = new PolisButton(cells[next++], Component.m_237115_("polis.ui.add_term"),
                    PolisButton.Style.SECONDARY, () -> screen.push(
                            new TermModal(marketItemId, NamePickerModal.parties(contract), termSubmit(contract))));
            // A term needs a counterparty, so with one party the button says why it is refused.
            term.refused(contract.parties().size() > 1 ? null
                    : Component.m_237115_("polis.ui.why_no_parties"));
            screen.addWidget(term);
            if (isAuthor) {
                screen.addWidget(new PolisButton(cells[next++], Component.m_237115_("polis.ui.void"),
                        PolisButton.Style.DANGER, () -> screen.push(new ConfirmModal(
                                "polis.ui.void", Component.m_237110_("polis.ui.confirm_void", contract.title()),
                                "polis.ui.void", true, () -> send("void", contract.id(), "", "", "", 0, 0)))));
            } else {
                screen.addWidget(new PolisButton(cells[next++], Component.m_237115_("polis.ui.decline"),
                        PolisButton.Style.DANGER, () -> screen.push(new ConfirmModal(
                                "polis.ui.decline", Component.m_237110_("polis.ui.confirm_decline", contract.title()),
                                "polis.ui.decline", true, () -> send("decline", contract.id(), "", "", "", 0, 0)))));
            }
            PolisButton sign = new PolisButton(cells[next], Component.m_237115_(signKey),
                            signed ? PolisButton.Style.SECONDARY : PolisButton.Style.PRIMARY,
                            () -> pressSign(contract));
            // Once signed, the button shows it and says why it is refused.
            if (signed) {
                sign.selected(true).mark(Glyphs.Mark.CHECK)
                        .refused(Component.m_237115_("polis.ui.why_signed"));
            }
            screen.addWidget(sign);
        } else if (contract.state() == ContractState.ACTIVE) {
            // Deliver and pay always take the first two cells, matching their fixed first places
            // in contractActionKeys.
            PolisButton deliver = new PolisButton(cells[0], Component.m_237115_("polis.ui.deliver"),
                            PolisButton.Style.SECONDARY, () -> send("deliver", contract.id(), "", "", "", 0, 0))
                            .enabledWhen(() -> whyNotDeliver(contract));
            screen.addWidget(deliver);
            PolisButton pay = new PolisButton(cells[1], Component.m_237115_("polis.ui.pay"),
                            PolisButton.Style.SECONDARY, () -> send("pay", contract.id(), "", "", "", 0, 0))
                            .enabledWhen(() -> whyNotPay(contract));
            screen.addWidget(pay);
            // Disputing is shown only when there is something of mine to dispute.
            int next = 2;
            List<ChoiceModal.Option> promises = disputable(contract, me);
            if (!promises.isEmpty()) {
                addDispute(cells[next++], contract, promises);
            }
            PolisButton settle = new PolisButton(cells[next++], Component.m_237115_("polis.ui.settle"), PolisButton.Style.PRIMARY,
                            () -> screen.push(new ConfirmModal("polis.ui.settle",
                                    Component.m_237110_("polis.ui.confirm_settle", 7L),
                                    "polis.ui.settle", false, () -> send("settle", contract.id(), "", "", "", 0, 0))));
            // Three reasons it cannot be pressed: already voted, a term in dispute, or duties outstanding.
            boolean voted = contract.settleVotes().containsAll(ClientState.standingIn(contract));
            settle.refused(voted ? Component.m_237115_("polis.ui.settle_voted")
                    : Duty.disputed(contract) ? Component.m_237115_("polis.ui.settle_disputed")
                    : !Duty.readyToSettle(contract) ? Component.m_237115_("polis.ui.settle_outstanding")
                    : null);
            screen.addWidget(settle);
            List<ChoiceModal.Option> owedToMe = releasable(contract);
            if (!owedToMe.isEmpty()) {
                screen.addWidget(new PolisButton(cells[next++], Component.m_237115_("polis.ui.release_term"), PolisButton.Style.SECONDARY,
                        () -> screen.push(new ChoiceModal("polis.ui.release_term_title", owedToMe,
                                index -> send("release_term", contract.id(), "", "", "", Integer.parseInt(index), 0)))));
            }
            // Voiding an active contract is worded "call off"; the action sent is "void_active".
            PolisButton callOff = new PolisButton(cells[next], Component.m_237115_("polis.ui.call_off"),
                            PolisButton.Style.DANGER, () -> screen.push(new ConfirmModal("polis.ui.call_off",
                                    Component.m_237110_("polis.ui.confirm_call_off", contract.title()),
                                    "polis.ui.call_off", true, () -> send("void_active", contract.id(), "", "", "", 0, 0))));
            boolean calledOff = contract.voidVotes().containsAll(ClientState.standingIn(contract));
            callOff.refused(calledOff ? Component.m_237115_("polis.ui.call_off_voted") : null);
            screen.addWidget(callOff);
        } else if (contract.state() == ContractState.BREACHED) {
            // After a breach a creditor may still dispute a promise or claim a debt.
            int next = 0;
            List<ChoiceModal.Option> promises = disputable(contract, me);
            if (!promises.isEmpty()) {
                addDispute(cells[next++], contract, promises);
            }
            List<ChoiceModal.Option> debts = collectible(contract, me);
            if (!debts.isEmpty()) {
                screen.addWidget(new PolisButton(cells[next], Component.m_237115_("polis.ui.claim_debt"),
                                PolisButton.Style.PRIMARY,
                                () -> screen.push(new ChoiceModal("polis.ui.claim_debt_title", debts,
                                        index -> confirmContractComplaint("claim_debt", contract, index)))));
            }
        }
    }

    /** The dispute button: pick the term, then confirm the complaint. */
    private void addDispute(Rect cell, Contract contract, List<ChoiceModal.Option> promises) {
        screen.addWidget(new PolisButton(cell, Component.m_237115_("polis.ui.dispute"),
                PolisButton.Style.SECONDARY,
                () -> screen.push(new ChoiceModal("polis.ui.dispute_title", promises,
                        index -> confirmContractComplaint("dispute", contract, index)))));
    }

    /** A contract complaint always names its accused: the debtor of the chosen term. */
    private void confirmContractComplaint(String action, Contract contract, String index) {
        int termIndex = Integer.parseInt(index);
        // The chosen index names the term, and the complaint is brought against that term's
        // debtor.
        String accusedName = contract.nameOf(contract.terms().get(termIndex).debtor());
        screen.confirmComplaint(accusedName, () -> send(action, contract.id(), "", "", "", termIndex, 0));
    }

    private List<String> contractActionKeys(Contract contract, UUID me) {
        List<String> keys = new ArrayList<>();
        if (contract == null || me == null || !ClientState.partyTo(contract)) {
            return keys;
        }
        if (contract.state() == ContractState.DRAFT) {
            keys.add("polis.ui.invite");
            keys.add("polis.ui.add_term");
            if (me.equals(contract.author())) {
                keys.add("polis.ui.void");
            } else {
                keys.add("polis.ui.decline");
            }
            keys.add(signedAll(contract) ? "polis.ui.signed" : "polis.ui.sign");
        } else if (contract.state() == ContractState.ACTIVE) {
            keys.add("polis.ui.deliver");
            keys.add("polis.ui.pay");
            if (!disputable(contract, me).isEmpty()) {
                keys.add("polis.ui.dispute");
            }
            keys.add("polis.ui.settle");
            if (!releasable(contract).isEmpty()) {
                keys.add("polis.ui.release_term");
            }
            keys.add("polis.ui.call_off");
        } else if (contract.state() == ContractState.BREACHED) {
            if (!disputable(contract, me).isEmpty()) {
                keys.add("polis.ui.dispute");
            }
            if (!collectible(contract, me).isEmpty()) {
                keys.add("polis.ui.claim_debt");
            }
        }
        return keys;
    }

    /** Terms owed to me that the court would still accept a dispute over. */
    private List<ChoiceModal.Option> disputable(Contract contract, UUID me) {
        List<ChoiceModal.Option> promises = new ArrayList<>();
        if (contract == null || me == null) {
            return promises;
        }
        List<UUID> standing = ClientState.standingIn(contract);
        long now = ClientState.now();
        for (int index = 0; index < contract.terms().size(); index++) {
            Term term = contract.terms().get(index);
            if (CourtService.disputable(contract, term, now, ClientState.lastDecisionOn(contract.id()))
                    && standing.contains(term.creditor())) {
                promises.add(new ChoiceModal.Option(term.text(), String.valueOf(index),
                        I18n.m_118938_("polis.ui.dispute_against", contract.nameOf(term.debtor()))));
            }
        }
        return promises;
    }

    /** Debts owed to me that the court would still let me claim. */
    private List<ChoiceModal.Option> collectible(Contract contract, UUID me) {
        List<ChoiceModal.Option> debts = new ArrayList<>();
        if (contract == null || me == null) {
            return debts;
        }
        List<UUID> standing = ClientState.standingIn(contract);
        long now = ClientState.now();
        for (int index = 0; index < contract.terms().size(); index++) {
            Term term = contract.terms().get(index);
            if (CourtService.collectible(contract, term, now, ClientState.lastDecisionOn(contract.id()))
                    && standing.contains(term.creditor())) {
                debts.add(new ChoiceModal.Option(describe(contract, term), String.valueOf(index),
                        I18n.m_118938_("polis.ui.dispute_against", contract.nameOf(term.debtor()))));
            }
        }
        return debts;
    }

    /** The line under a breach: who broke it, what is open to me next, and how long that stays open. */
    private String breachNote(Contract contract) {
        String culprit = contract.nameOf(contract.culprit());
        List<UUID> standing = ClientState.standingIn(contract);
        long now = ClientState.now();
        boolean promise = false;
        int owed = 0;
        for (Term term : contract.terms()) {
            if (!standing.contains(term.creditor())) {
                continue;
            }
            promise |= CourtService.disputable(contract, term, now, ClientState.lastDecisionOn(contract.id()));
            if (CourtService.collectible(contract, term, now, ClientState.lastDecisionOn(contract.id()))) {
                owed += term.remaining();
            }
        }
        List<String> open = new ArrayList<>();
        if (promise) {
            open.add(I18n.m_118938_("polis.ui.next_promise"));
        }
        if (owed > 0) {
            open.add(I18n.m_118938_("polis.ui.next_debt", Currency.format(owed)));
        }
        if (open.isEmpty()) {
            return I18n.m_118938_("polis.ui.breach_next_none", culprit);
        }
        // The window stays open six days.
        long left = CourtService.windowFrom(contract, ClientState.lastDecisionOn(contract.id()))
                + 518400000L - now;
        return I18n.m_118938_("polis.ui.breach_next",
                culprit, String.join(", ", open), Ui.duration(Math.max(0L, left)));
    }

    /** Terms owed to me that I may release the debtor from. */
    private List<ChoiceModal.Option> releasable(Contract contract) {
        List<ChoiceModal.Option> options = new ArrayList<>();
        List<UUID> mine = ClientState.standingIn(contract);
        for (int index = 0; index < contract.terms().size(); index++) {
            Term term = contract.terms().get(index);
            if (LedgerService.releasable(term) && mine.contains(term.creditor())) {
                options.add(new ChoiceModal.Option(describe(contract, term), String.valueOf(index),
                        I18n.m_118938_("polis.ui.release_owed_by", contract.nameOf(term.debtor()))));
            }
        }
        return options;
    }

    /**
     * Signs for every party I stand for. A sign that binds the contract, or signs for more than one
     * party, is confirmed first with the duties that fall on my side; otherwise it is sent at once.
     */
    private void pressSign(Contract contract) {
        int print = contract.print();
        // The contract's print is captured when the button is built and sent as the integer
        // argument, tying the signature to the version the player saw.
        Runnable press = () -> send("sign", contract.id(), "", "", "", print, 0);
        List<UUID> signing = new ArrayList<>();
        for (UUID party : ClientState.standingIn(contract)) {
            if (!contract.signatures().contains(party)) {
                signing.add(party);
            }
        }
        boolean binds = contract.signatures().size() + signing.size() >= contract.parties().size();
        // Not binding and signing for at most one party: no confirmation needed.
        if (!binds && signing.size() <= 1) {
            press.run();
            return;
        }
        List<String> names = new ArrayList<>();
        for (UUID party : signing) {
            names.add(contract.nameOf(party));
        }
        List<String> paragraphs = new ArrayList<>();
        paragraphs.add(I18n.m_118938_(
                binds ? "polis.ui.sign_binds_for" : "polis.ui.sign_for",
                String.join(" \u00b7 ", names)));
        // Only the duties that fall on my own side are listed.
        List<UUID> mine = ClientState.standingIn(contract);
        for (Term term : contract.terms()) {
            if (term.debtor() != null && mine.contains(term.debtor())) {
                String clock = clockWords(term);
                paragraphs.add(clock.isEmpty()
                        ? describe(contract, term)
                        : I18n.m_118938_("polis.ui.sign_obligation", describe(contract, term), clock));
            }
        }
        if (paragraphs.size() == 1) {
            paragraphs.add(I18n.m_118938_("polis.ui.sign_owe_nothing"));
        }
        screen.push(new SignModal(binds, paragraphs, press));
    }

    /** A term's time limit in words, or empty when it has none. */
    private static String clockWords(Term term) {
        long minutes = term.deadlineMinutes();
        if (term.type() == TermType.GUARD && !term.payable()) {
            return I18n.m_118938_("polis.ui.term_guard_clock");
        }
        if (minutes <= 0L) {
            return "";
        }
        String span = Ui.duration(minutes * 60_000L);
        // A ceasefire runs from binding, the other terms from their notice.
        if (term.type() == TermType.CEASEFIRE) {
            return I18n.m_118938_("polis.ui.term_for_from_binding", span);
        }
        return I18n.m_118938_("polis.ui.term_within_from_notice", span);
    }

    // Whether every party I stand for has signed.
    private static boolean signedAll(Contract contract) {
        return contract.signatures().containsAll(ClientState.standingIn(contract));
    }

    private int contractActionsHeight(Contract contract, int width) {
        List<String> keys = contractActionKeys(contract, ClientState.selfId());
        if (keys.isEmpty()) {
            return 0;
        }
        return screen.buttonsFor(width, 18, keys.toArray(new String[0])).height() + 6;
    }

    /**
     * The id of the party with this name when exactly one party has it; otherwise the name as typed,
     * left for the server to resolve.
     */
    private static String partyArg(Contract contract, String name) {
        UUID found = null;
        for (Map.Entry<UUID, String> entry : contract.parties().entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) {
                // A second party with the same name, ignoring case, makes the match ambiguous. The
                // typed name is then sent as it stands.
                if (found != null) {
                    return name;
                }
                found = entry.getKey();
            }
        }
        return found == null ? name : found.toString();
    }

    private TermModal.Submit termSubmit(Contract contract) {
        return new TermModal.Submit() {
            @Override
            public void deliver(String fromName, String toName, String itemId, int quantity, int minutes,
                                int deposit, String destination) {
                String goods = itemId;
                if (!destination.isEmpty()) {
                    // Goods are sent as "item;deposit;destination" when a destination is given,
                    // with a negative deposit sent as 0. Without a destination they are sent as
                    // "item;deposit" only when the deposit is positive, and as the bare item id
                    // otherwise.
                    goods = itemId + ";" + Math.max(0, deposit) + ";" + destination;
                } else if (deposit > 0) {
                    goods = itemId + ";" + deposit;
                }
                send("term_deliver", contract.id(), partyArg(contract, fromName), partyArg(contract, toName), goods, quantity, minutes);
                screen.pop();
            }

            @Override
            public void pay(String fromName, String toName, int amount, int minutes) {
                send("term_pay", contract.id(), partyArg(contract, fromName), partyArg(contract, toName), "", amount, minutes);
                screen.pop();
            }

            @Override
            public void collateral(String ownerName, String toName, String titleKey) {
                send("term_collateral", contract.id(), partyArg(contract, ownerName), partyArg(contract, toName), titleKey, 0, 0);
                screen.pop();
            }

            @Override
            public void nonAggression() {
                send("term_nonaggression", contract.id(), "", "", "", 0, 0);
                screen.pop();
            }

            @Override
            public void promise(String fromName, String toName, String text) {
                send("term_custom", contract.id(), partyArg(contract, fromName), partyArg(contract, toName), text, 0, 0);
                screen.pop();
            }

            @Override
            public void seepShare(String fromName, String toName, String seepId, String text) {
                send("term_seep_share", contract.id(), partyArg(contract, fromName), partyArg(contract, toName),
                        seepId + ";" + text, 0, 0);
                screen.pop();
            }

            @Override
            public void chart(String fromName, String toName, String seepId, int minutes) {
                send("term_chart", contract.id(), partyArg(contract, fromName), partyArg(contract, toName),
                        seepId, 0, minutes);
                screen.pop();
            }

            @Override
            public void ceasefire(String fromName, String toName, int minutes, int deposit, boolean pastTheWall) {
                send("term_ceasefire", contract.id(), partyArg(contract, fromName), partyArg(contract, toName),
                        pastTheWall ? "dark" : "", deposit, minutes);
                screen.pop();
            }

            @Override
            public void guard(String fromName, String toName, String seepId, int fee, int buckets) {
                send("term_guard", contract.id(), partyArg(contract, fromName), partyArg(contract, toName),
                        seepId, fee, buckets);
                screen.pop();
            }
        };
    }

    // ── Registry: the archive, with the same contract sheet beside it ─────────

    private void buildRegistry() {
        if (pageAlone()) {
            buildSplit();
            return;
        }
        Ui.Column column = new Ui.Column(content);
        Ui.Row toolbar = new Ui.Row(column.row(16, 8), 6);
        PolisField.Box search = PolisField.bare(font(), toolbar.rest(),
                Component.m_237115_("polis.ui.hint_contract_search"));
        search.m_94199_(40);
        contractQuery.bind(search, value -> registryRows.reset());
        screen.addWidget(search);

        buildSplit();
    }

    /** Opens a contract from elsewhere in the screen. */
    void select(String contractId) {
        selectedContractId = contractId;
    }

    private void drawContracts(Gfx graphics, int mouseX, int mouseY) {
        if (split.showsList()) {
            drawContractCards(graphics, myContracts(), mouseX, mouseY);
        }
        if (split.showsDetail()) {
            drawContractDetail(graphics, split.detail());
        }
    }

    private void drawRegistry(Gfx graphics, int mouseX, int mouseY) {
        if (split.showsList()) {
            drawArchiveList(graphics, mouseX, mouseY);
        }
        if (split.showsDetail()) {
            drawContractDetail(graphics, split.detail());
        }
    }

    private void drawArchiveList(Gfx graphics, int mouseX, int mouseY) {
        List<Line> lines = registryLines();
        // Measured the same way they are painted, so no card hides behind the next.
        int titleWidth = cardTitleWidth(contractList);
        registryRows.bind(contractList, lines,
                line -> line.heading() ? BAND_H
                        : cardHeight(line.contract(), titleWidth));
        screen.listGround(graphics, registryRows, mouseX, mouseY);

        if (lines.isEmpty()) {
            screen.drawEmpty(graphics, contractList, "polis.ui.nothing_here", "polis.ui.registry_hint");
            return;
        }
        // Clipped to the viewport: only the visible bands and cards are painted.
        graphics.enableScissor(contractList.x(), contractList.y(), contractList.right(), contractList.bottom());
        for (int index = 0; index < lines.size(); index++) {
            Rect row = registryRows.rowAt(index);
            if (!registryRows.showing(row)) {
                continue;
            }
            Line line = lines.get(index);
            if (line.heading()) {
                drawBandHead(graphics, row, line);
            } else {
                drawArchiveCard(graphics, row, line.contract(), mouseX, mouseY);
            }
        }
        graphics.disableScissor();
    }

    private static int cardTitleWidth(Rect list) {
        return Math.max(0, list.width() - 16);
    }

    private int cardHeight(Contract contract, int titleWidth) {
        // Each title line past the first adds 9 pixels. A two-line title gives 34 + 9 = 43.
        return CARD_H + (titleLines(contract.title(), titleWidth).size() - 1) * 9;
    }

    private List<String> titleLines(String title, int width) {
        List<String> lines = Ui.wrap(font(), title, width, 2);
        // An empty title still takes one line, so a card is never shorter than CARD_H.
        return lines.isEmpty() ? List.of("") : lines;
    }

    /** A title on up to two lines; when it is still cut, the whole of it shows on hover. */
    private int drawCardTitle(Gfx graphics, Rect inner, int top, String title) {
        List<String> lines = titleLines(title, inner.width());
        for (int index = 0; index < lines.size(); index++) {
            Ui.title(graphics, font(),
                    new Rect(inner.x(), top + index * 9, inner.width(), 9), lines.get(index));
        }
        if (Ui.lineCount(font(), title, inner.width()) > lines.size()) {
            Ui.offerWhole(graphics, font(),
                    new Rect(inner.x(), top, inner.width(), lines.size() * 9), title, inner.width());
        }
        return lines.size();
    }

    private void drawBandHead(Gfx graphics, Rect row, Line line) {
        Rect words = row.bottom(10).withHeight(9);
        String count = String.valueOf(line.count());
        int countWidth = font().m_92895_(count);
        Ui.heading(graphics, font(),
                words.withWidth(Math.max(0, words.width() - countWidth - 6)),
                I18n.m_118938_(line.band().key));
        Ui.numberRight(graphics, font(), words, count, stateColour(line.band().state));
    }

    private void drawArchiveCard(Gfx graphics, Rect card, Contract contract, int mouseX, int mouseY) {
        boolean selected = contract.id().equals(selectedContractId);
        Skin.card(graphics, card, screen.hover("contract:" + contract.id(),
                contractList.contains(mouseX, mouseY) && card.contains(mouseX, mouseY)),
                selected, stateColour(contract.state()));
        Rect inner = card.inset(CARD_INSET_X, CARD_INSET_Y);
        graphics.text(font(), contract.id(), inner.x(), inner.y(), -11119281);
        int titled = drawCardTitle(graphics, inner, inner.y() + 9, contract.title());
        // When it closed, or when it became binding if it has not closed.
        Rect third = inner.belowTop(9 * (titled + 1) + 1).withHeight(9);
        String when = screen.ago(contract.closedAt() > 0L ? contract.closedAt() : contract.activatedAt());
        Ui.numberRight(graphics, font(), third, when, -7370113);
        Ui.label(graphics, font(), third.withWidth(Math.max(0, third.width() - font().m_92895_(when) - 6)),
                String.join(", ", contract.parties().values()));
    }

    private void drawContractCards(Gfx graphics, List<Contract> contracts, int mouseX, int mouseY) {
        if (contractList == null) {
            return;
        }
        // A card's height depends on its title, so the layout asks rather than knows.
        int titleWidth = cardTitleWidth(contractList);
        contractRows.bind(contractList, contracts, contract -> cardHeight(contract, titleWidth));

        screen.listGround(graphics, contractRows, mouseX, mouseY);

        if (contracts.isEmpty()) {
            screen.drawEmpty(graphics, contractList, ClientState.mine().isEmpty()
                    ? noContracts() : EmptyState.Spec.of(null, "polis.ui.contracts_none_match", "polis.ui.contracts_none_match_hint"));
            return;
        }
        graphics.enableScissor(contractList.x(), contractList.y(), contractList.right(), contractList.bottom());
        for (int index = 0; index < contracts.size(); index++) {
            Contract contract = contracts.get(index);
            Rect card = contractRows.rowAt(index);
            if (!contractRows.showing(card)) {
                continue;
            }
            boolean selected = contract.id().equals(selectedContractId);
            Duty duty = Duty.of(contract);
            // The rail takes the duty's colour while something is pending on it.
            int rail = duty.pending() ? duty.colour() : -609188;
            Skin.card(graphics, card, screen.hover("contract:" + contract.id(),
                    contractList.contains(mouseX, mouseY) && card.contains(mouseX, mouseY)),
                    selected, rail);
            // The pending bar is hidden while the card is selected.
            if (!selected && duty.pending()) {
                graphics.fill(card.x(), card.y(), card.x() + 2, card.bottom(), duty.colour());
            }

            Rect inner = card.inset(CARD_INSET_X, CARD_INSET_Y);
            String state = stateLabel(contract.state());
            int pill = Ui.badgeWidth(font(), state);
            graphics.text(font(), contract.id(), inner.x(), inner.y(), -7370113);
            Ui.badge(graphics, font(), inner.right() - pill, inner.y() - 1, state,
                    stateColour(contract.state()));
            int titled = drawCardTitle(graphics, inner, inner.y() + 9, contract.title());
            Rect third = inner.belowTop(9 * (titled + 1) + 1).withHeight(9);
            // The third line is what I have to do next, in the duty's colour.
            if (!duty.text().isEmpty()) {
                Ui.number(graphics, font(), third, duty.text(), duty.colour());
            }
        }
        graphics.disableScissor();
    }

    private void drawContractDetail(Gfx graphics, Rect area) {
        Contract contract = selectedContract();
        if (contract == null) {
            screen.drawEmpty(graphics, area, EmptyState.Spec.of(null, "polis.ui.select_contract", null));
            detailBody = null; // the wheel must not scroll a sheet that is not shown
            return;
        }
        // Laid out here when the build did not lay it out.
        if (sheet == null) {
            sheet = layOutSheet(contract, area);
        }
        // The heading is the contract's title, with its id faint beside it.
        String id = contract.id();
        Ui.numberRight(graphics, font(), sheet.head(), id, -11119281);
        Ui.title(graphics, font(),
                sheet.head().withWidth(Math.max(0, sheet.head().width() - font().m_92895_(id) - 6)),
                contract.title());
        // The state word, large when it fits; the seal leads it only at the large size.
        String seal = sheet.scale() >= 2 ? sealFor(contract.state()) : null;
        int wordX = sheet.verdict().x();
        if (seal != null) {
            graphics.icon(seal, wordX, sheet.verdict().y() + 1);
            wordX += 22;
        }
        graphics.bigText(font(), stateLabel(contract.state()), wordX, sheet.verdict().y(),
                stateColour(contract.state()), sheet.scale());
        if (sheet.tracker() != null) {
            drawLife(graphics, contract, sheet.tracker());
        }
        if (sheet.related() != null) {
            drawRelated(graphics, sheet.cases(), sheet.related());
        }
        Ui.divider(graphics, area.x(), sheet.partiesHead().y() - 3, area.right());
        Ui.heading(graphics, font(), sheet.partiesHead(), I18n.m_118938_("polis.ui.parties"));
        // One row per party, as many as the sheet has room for.
        List<Map.Entry<UUID, String>> parties = new ArrayList<>(contract.parties().entrySet());
        for (int index = 0; index < sheet.shownParties() && index < parties.size(); index++) {
            Map.Entry<UUID, String> party = parties.get(index);
            Rect row = new Rect(sheet.parties().x(), sheet.parties().y() + index * PARTY_H,
                    sheet.parties().width(), PARTY_H);
            drawParty(graphics, contract, row, party.getKey(), party.getValue());
        }
        if (sheet.note() != null) {
            Ui.paragraph(graphics, font(), new Ui.Column(sheet.note()),
                    breachNote(contract), -5856874, 2);
        }
        detailBody = sheet.body();
        if (showJournal) {
            drawJournal(graphics, contract);
        } else {
            drawTerms(graphics, contract);
        }
    }

    private void drawParty(Gfx graphics, Contract contract, Rect row, UUID id, String name) {
        boolean signed = contract.signatures().contains(id);
        Group body = ClientState.groupById(id);
        // Only a player has a trust record to show.
        TrustProfile profile = body == null ? ClientState.profileOf(id) : null;
        TrustRecord record = TrustRecord.of(profile);
        String kept = profile == null ? "" : record.words();
        String unsigned = I18n.m_118938_("polis.ui.party_unsigned");
        // The trust record never takes more than half the row.
        int keptWidth = kept.isEmpty() ? 0 : Math.min(font().m_92895_(kept), row.width() / 2);
        // The chip gets whatever the status and the trust record leave.
        int statusWidth = signed ? 11 : font().m_92895_(unsigned);
        int chipRoom = Math.max(0, row.width() - keptWidth - statusWidth - 12);
        Rect chip = body == null
                ? new EntityChip(id, name).draw(graphics, font(), row.x(), row.y(), chipRoom)
                : drawBodyChip(graphics, row, name, chipRoom);
        partyTargets.add(new Target(chip, body == null ? Link.player(id) : Link.group(id)));
        int statusX = chip.right() + 3;
        // Centres a 9-pixel text line in the party row.
        int textY = row.y() + (PARTY_H - 9) / 2 + 1;
        if (signed) {
            Glyphs.draw(graphics, Glyphs.Mark.CHECK, statusX + 5,
                    row.y() + PARTY_H / 2, -10562642);
        } else {
            graphics.text(font(), unsigned, statusX, textY, -7370113);
        }
        if (keptWidth > 0) {
            Ui.numberRight(graphics, font(), new Rect(row.right() - keptWidth, textY,
                    keptWidth, 9), kept, record.tone());
        }
    }

    /** A group party: its initial in a tile, then its name. */
    private Rect drawBodyChip(Gfx graphics, Rect row, String name, int room) {
        int tile = Avatar.outer(8);
        // The highlight covers everything the click covers.
        int width = Math.min(1 + tile + 3
                + font().m_92895_(name) + 3, Math.max(0, room));
        Rect rect = new Rect(row.x(), row.y(), width, PARTY_H);
        boolean lit = graphics.pointerIn(rect);
        if (lit) {
            graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), 0x28FFFFFF);
        }
        Rect face = new Rect(row.x() + 1, row.y() + 1, tile, tile);
        Skin.well(graphics, face);
        // An empty name shows "?" in its tile.
        String initial = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT);
        graphics.text(font(), initial, face.centerX() - font().m_92895_(initial) / 2 + 1,
                face.y() + 1, -5856874);
        int textX = face.right() + 3;
        Ui.fitted(graphics, font(), name, textX, row.y() + (PARTY_H - 9) / 2 + 1,
                rect.right() - 3 - textX, lit ? -856090 : -5856874);
        return rect;
    }

    /** The cases on file whose field 24 names this contract. */
    private static List<String[]> casesAbout(Contract contract) {
        List<String[]> found = new ArrayList<>();
        for (String raw : ClientState.cases()) {
            String[] parts = raw.split(";");
            // The length check keeps a short record from throwing on field 24.
            if (parts.length > 24 && parts[24].equals(contract.id())) {
                found.add(parts);
            }
        }
        return found;
    }

    private void drawRelated(Gfx graphics, List<String[]> cases, Rect strip) {
        int x = strip.x();
        int textY = strip.y() + (RELATED_H - 9) / 2 + 1;
        for (int index = 0; index < cases.size(); index++) {
            String[] parts = cases.get(index);
            String label = I18n.m_118938_("polis.ui.related_case",
                    parts[0], I18n.m_118938_("polis.ui.case_state_" + parts[7].toLowerCase(Locale.ROOT)));
            int width = 15 + font().m_92895_(label) + 3;
            // Counts this chip and all after it. With 5 cases, failing at index 2 shows "+3".
            String rest = "+" + (cases.size() - index);
            int left = strip.right() - x;
            // When a chip no longer fits beside the "+n" it would need, the rest are counted instead.
            boolean last = index == cases.size() - 1;
            // The first chip is always drawn, trimmed to the room left, so the strip is never just
            // a count. The last chip needs no room kept for a "+n".
            if (width > left - (last ? 0 : font().m_92895_(rest) + 6)
                    && index > 0) {
                graphics.text(font(), rest, x, textY, -7370113);
                return;
            }
            Rect chip = new Rect(x, strip.y(), Math.min(width, left), RELATED_H);
            // The whole chip is the link.
            boolean lit = graphics.pointerIn(chip);
            if (lit) {
                graphics.fill(chip.x(), chip.y(), chip.right(), chip.bottom(), 0x28FFFFFF);
            }
            int ink = lit ? -856090 : -5856874;
            Glyphs.draw(graphics, Glyphs.Mark.GOTO,
                    chip.x() + 1 + 5, chip.y() + RELATED_H / 2, ink);
            int textX = chip.x() + 1 + 11 + 3;
            Ui.fitted(graphics, font(), label, textX, textY, chip.right() - 3 - textX, ink);
            // A case number that does not parse still shows its chip, but the chip gets no link.
            try {
                partyTargets.add(new Target(chip, Link.complaint(Long.parseLong(parts[0]))));
            } catch (NumberFormatException ignored) {
            }
            x = chip.right() + 6;
        }
    }

    private void drawLife(Gfx graphics, Contract contract, Rect strip) {
        int here = switch (contract.state()) {
            case DRAFT -> 0;
            // DRAFT, ACTIVE and every closed state map to the tracker's three steps, so all closed
            // states share the last step.
            case ACTIVE -> 1;
            case FULFILLED, BREACHED, VOID -> 2;
        };
        Tracker.draw(graphics, font(), strip,
                new String[]{
                        I18n.m_118938_("polis.ui.step_drawn"),
                        I18n.m_118938_("polis.ui.step_binding"),
                        I18n.m_118938_("polis.ui.step_closed")},
                new String[]{
                        screen.ago(contract.createdAt()),
                        screen.ago(contract.activatedAt()),
                        screen.ago(contract.closedAt())},
                here, stateColour(contract.state()));
    }

    private void drawTerms(Gfx graphics, Contract contract) {
        // Terms are removable only on a draft, and only by a party.
        boolean removable = contract.state() == ContractState.DRAFT && ClientState.partyTo(contract);
        List<TermLine> terms = termLines(contract, detailBody.width(), removable);
        // The rows use the same TermLine heights the words are drawn at, so scroll and handles
        // stay aligned.
        termRows.bind(detailBody, terms, TermLine::height);
        if (terms.isEmpty()) {
            Ui.text(graphics, font(), detailBody.withHeight(11), I18n.m_118938_("polis.ui.terms_none"), -7370113);
            return;
        }
        graphics.enableScissor(detailBody.x(), detailBody.y(), detailBody.right(), detailBody.bottom());
        for (int index = 0; index < terms.size(); index++) {
            Rect block = termRows.rowAt(index);
            if (!termRows.showing(block)) {
                continue;
            }
            TermLine line = terms.get(index);
            Term term = line.term();
            Rect row = block.withHeight(11);
            if (term.type() == TermType.DELIVER) {
                // The goods lead the line, framed like an inventory slot.
                Skin.slot(graphics, new Rect(row.x(), row.y() - 4, 18, 18),
                        ItemPickerModal.stackOf(term.itemId()), 0f);
            }
            // The countdown turns alarm-coloured near the deadline and once it has passed.
            String countdown = line.countdown();
            if (removable) {
                // The handle's rect is the one recorded for clicks, so the drawn cross and its hit
                // area match.
                Rect handle = new Rect(row.right() - 3 - 11, row.y() - 1, 11, 11);
                boolean onHandle = handle.contains(screen.hoverX(), screen.hoverY());
                graphics.text(font(), "\u00d7", handle.x() + 3, handle.y() + 2,
                        onHandle ? -2857905 : -11119281);
                if (onHandle) {
                    graphics.setTooltipForNextFrame(
                            Component.m_237115_("polis.ui.term_remove"), screen.hoverX(), screen.hoverY());
                }
                // Only while it is drawn where a click can reach it.
                if (termRows.inside(block)) {
                    termHandles.add(new Handle(handle, line.index(), contract.id()));
                }
            }
            drawTermWords(graphics, block, line);
            if (!countdown.isEmpty()) {
                graphics.text(font(), countdown, row.right() - font().m_92895_(countdown) - 3,
                        row.y(), overdueSoon(term) ? -2857905 : -8599569);
            }
            // The status line beneath, with the progress meter on its right when there is room.
            Rect under = block.bottom(11);
            boolean released = term.state() == TermState.RELEASED;
            int wordsRight = row.right() - 3;
            wordsRight = drawProgress(graphics, term, under, wordsRight);
            Ui.fitted(graphics, font(), underline(contract, term), under.x() + 20,
                    under.y(), wordsRight - (under.x() + 20),
                    released ? -8685457 : -7370113);
        }
        graphics.disableScissor();
        termRows.drawBar(graphics, screen.hoverX(), screen.hoverY());
    }

    /**
     * How much of a counted term has come in, as a meter and a figure. Returns the right edge the
     * status words may still use.
     */
    private int drawProgress(Gfx graphics, Term term, Rect under, int right) {
        boolean money = term.payable();
        boolean counted = term.type() == TermType.DELIVER || money;
        // A released term, an uncounted type or a zero amount draws no meter. The zero check also
        // keeps the division below from dividing by zero.
        if (counted && term.amount() > 0 && term.state() != TermState.RELEASED) {
            // Clamped so a remaining figure above the amount never shows negative progress. A
            // fulfilled term always shows full.
            int done = Math.max(0, term.amount() - term.remaining());
            if (term.state() == TermState.FULFILLED) {
                done = term.amount();
            }
            String figure = I18n.m_118938_("polis.ui.term_progress",
                    money ? Currency.format(done) : String.valueOf(done),
                    money ? Currency.format(term.amount()) : String.valueOf(term.amount()));
            // The meter is dropped when it would leave the status words less than STATUS_MIN.
            int width = METER_W + 3 + font().m_92895_(figure);
            // For example, with the row's right edge at 300 and the words starting at 20, a
            // 90-pixel meter and figure leave 300 - 90 - 6 - 20 = 184 for the words, which is over
            // STATUS_MIN.
            if (right - width - 6 - (under.x() + 20) < STATUS_MIN) {
                return right;
            }
            int meterX = right - METER_W;
            int colour = term.state() == TermState.PENDING ? -8599569 : termColour(term.state());
            Skin.meter(graphics, new Rect(meterX, under.y() + 2, METER_W, METER_H),
                    (float) done / term.amount(), colour);
            int figureX = meterX - 3 - font().m_92895_(figure);
            graphics.text(font(), figure, figureX, under.y(), -7370113);
            // Returns the edge the status words may use, keeping a 6-pixel gap before the figure.
            return figureX - 6;
        }
        return right;
    }

    /** Every term's lines, measured at the width it will be drawn and hit — once, so all three agree. */
    private List<TermLine> termLines(Contract contract, int width, boolean removable) {
        List<TermLine> lines = new ArrayList<>();
        List<Term> terms = contract.terms();
        for (int index = 0; index < terms.size(); index++) {
            Term term = terms.get(index);
            // The countdown and the remove handle hold the right edge; the term's own words get the rest.
            int textX = term.type() == TermType.DELIVER ? 22 : 4;
            String countdown = countdown(contract, term);
            int countdownWidth = countdown.isEmpty() ? 0
                    : Math.max(font().m_92895_(countdown), countdownReserve()) + 8;
            int handleWidth = removable ? 14 : 0;
            int textWidth = Math.max(0, width - textX - countdownWidth - handleWidth - 3);
            String words = describe(contract, term);
            List<String> wrapped = Ui.wrap(font(), words, textWidth, TERM_LINES);
            // Cut when the words need more lines than a term may show.
            boolean cut = wrapped.size() >= TERM_LINES
                    && Ui.lineCount(font(), words, textWidth) > TERM_LINES;
            lines.add(new TermLine(index, term, words, wrapped, cut, textX, textWidth, countdown));
        }
        return lines;
    }

    /** One term's words, at their line height, with the whole text on hover when trimmed. */
    private void drawTermWords(Gfx graphics, Rect block, TermLine line) {
        int x = block.x() + line.textX();
        int colour = termColour(line.term().state());
        for (int index = 0; index < line.lines().size(); index++) {
            graphics.text(font(), line.lines().get(index), x, block.y() + index * TERM_LINE_H, colour);
        }
        if (line.cut()) {
            // One hover per term, not per rendered line.
            Ui.offerWhole(graphics, font(), new Rect(x, block.y() - 1,
                            line.textWidth(), line.lines().size() * TERM_LINE_H),
                    line.words(), line.textWidth());
        }
    }

    private String underline(Contract contract, Term term) {
        List<String> parts = new ArrayList<>();
        List<UUID> mine = ClientState.standingIn(contract);
        boolean promise = term.type() == TermType.CUSTOM
                || term.type() == TermType.CEASEFIRE
                || (term.type() == TermType.GUARD && !term.payable());
        switch (term.state()) {
            case RELEASED -> parts.add(I18n.m_118938_("polis.state.released"));
            case FULFILLED -> parts.add(I18n.m_118938_("polis.ui.term_done"));
            case BREACHED -> parts.add(I18n.m_118938_("polis.ui.term_broken"));
            case DISPUTED -> parts.add(I18n.m_118938_("polis.ui.term_disputed"));
            case PENDING -> {
                if (term.debtor() != null && mine.contains(term.debtor())) {
                    parts.add(I18n.m_118938_(promise ? "polis.ui.term_you_promise" : "polis.ui.term_you_owe"));
                } else if (term.creditor() != null && mine.contains(term.creditor())) {
                    parts.add(I18n.m_118938_(promise ? "polis.ui.term_promised_you" : "polis.ui.term_owed_to_you"));
                }
            }
        }
        if (contract.state() == ContractState.DRAFT) {
            String clock = clockWords(term);
            if (!clock.isEmpty()) {
                parts.add(0, clock);
            }
        } else if (contract.state() == ContractState.ACTIVE && term.awaiting()) {
            parts.add(0, I18n.m_118938_("polis.ui.term_awaits", contract.nameOf(term.debtor()),
                    Ui.duration(Math.max(0L, term.noticeBy() - ClientState.now()))));
        }
        if (term.state() != TermState.RELEASED) {
            parts.add(I18n.m_118938_(term.type().tracked() ? "polis.ui.tracked" : "polis.ui.human"));
        }
        if (term.answerable() && term.state() == TermState.PENDING) {
            parts.add(I18n.m_118938_("polis.ui.term_dispute_by", contract.nameOf(term.creditor())));
        }
        return String.join(" \u00b7 ", parts);
    }

    /** The contract's journal: one event per line on a thread, newest last. */
    private void drawJournal(Gfx graphics, Contract contract) {
        List<String> events = contract.events();
        // Every journal row is JOURNAL_H tall, so no height function is passed.
        journalRows.bind(detailBody, events);
        if (events.isEmpty()) {
            Ui.text(graphics, font(), detailBody.withHeight(11), I18n.m_118938_("polis.ui.journal_empty"), -7370113);
            return;
        }
        long now = ClientState.now();
        graphics.enableScissor(detailBody.x(), detailBody.y(), detailBody.right(), detailBody.bottom());
        for (int index = 0; index < events.size(); index++) {
            Rect row = journalRows.rowAt(index);
            if (journalRows.showing(row)) {
                drawEvent(graphics, row, Journal.read(events.get(index)), now, index, events.size());
            }
        }
        graphics.disableScissor();
        journalRows.drawBar(graphics, screen.hoverX(), screen.hoverY());
    }

    private void drawEvent(Gfx graphics, Rect row, Journal.Event event, long now, int index, int count) {
        // The thread first, broken around the marker so it never draws over it.
        int thread = row.x() + THREAD_X;
        int middle = row.y() + 4;
        int half = BEAD / 2;
        if (index > 0) {
            // Segments above and below the bead are drawn only where a neighbouring event exists,
            // so the thread ends at the first and last events.
            graphics.fill(thread, row.y() - 3, thread + 1, middle - half, Ui.withAlpha(-10593196, 0xCC));
        }
        if (index < count - 1) {
            graphics.fill(thread, middle + half + 1, thread + 1, row.y() + JOURNAL_H - 3,
                    Ui.withAlpha(-10593196, 0xCC));
        }
        int colour = event.kind().colour();
        Rect bead = new Rect(thread - half, middle - half, BEAD, BEAD);
        // The newest event is drawn hollow.
        if (index == count - 1) {
            graphics.outline(bead.x(), bead.y(), bead.width(), bead.height(), colour);
        } else {
            graphics.fill(bead.x(), bead.y(), bead.right(), bead.bottom(), colour);
        }
        // An event with no time shows no age, and its text gets the width back.
        String when = event.at() > 0L ? Ui.ago(now, event.at()) : "";
        int whenWidth = when.isEmpty() ? 0 : font().m_92895_(when) + 6;
        int words = row.width() - 3 - 16 - whenWidth;
        Ui.text(graphics, font(), new Rect(row.x() + 16, row.y(),
                        words, 9),
                event.text(), index == count - 1 ? -856090 : -5856874);
        if (!when.isEmpty()) {
            graphics.text(font(), when, row.right() - 3 - font().m_92895_(when),
                    row.y(), -7370113);
        }
    }

    // ── Contract numbers ──────────────────────────────────────────────────────

    // The time left on a pending term of an active contract; empty when it has no deadline.
    private String countdown(Contract contract, Term term) {
        if (contract.state() != ContractState.ACTIVE || term.state() != TermState.PENDING || term.deadline() <= 0L) {
            return "";
        }
        long left = term.deadline() - ClientState.now();
        // A deadline already reached reads as overdue rather than as a negative time.
        if (left <= 0L) {
            return I18n.m_118938_("polis.ui.overdue");
        }
        if (left < 60L * 60_000L) {
            // Under an hour the countdown shows minutes and seconds.
            long seconds = left / 1000L;
            // 754,000 ms left is 754 s, which shows as "12:34".
            return String.format("%d:%02d", seconds / 60L, seconds % 60L);
        }
        return Ui.duration(left);
    }

    private boolean overdueSoon(Term term) {
        return term.nearDeadline(ClientState.now()) || term.overdue(ClientState.now());
    }

    /** Right-edge width the term row must leave free for the countdown. */
    private int countdownReserve() {
        // The widest of a minutes:seconds clock, an hours span and a days span, each measured with
        // large sample values.
        return Math.max(
                font().m_92895_(COUNTDOWN_SAMPLE),
                Math.max(
                        font().m_92895_(I18n.m_118938_("polis.time.span_hours", 23, 59)),
                        font().m_92895_(I18n.m_118938_("polis.time.span_days", 99, 23))));
    }

    // ── Up/down navigation ────────────────────────────────────────────────────
    // The arrows walk the contracts in the order they are drawn and never select a band heading.

    private boolean moveContract(List<Contract> list, int delta) {
        if (list.isEmpty()) {
            return false;
        }
        // Stays at -1 when the selection is not in the list, for example after filtering.
        // nextIndex then picks the starting row from that.
        int at = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id().equals(selectedContractId)) {
                at = i;
            }
        }
        int next = PolisScreen.nextIndex(at, delta, list.size());
        // Moving the selection also resets the sheet's term and journal scroll.
        selectedContractId = list.get(next).id();
        contractRows.reveal(next);
        termRows.reset();
        journalRows.reset();
        screen.rebuild();
        return true;
    }

    private boolean moveArchive(int delta) {
        List<Line> lines = registryLines();
        List<Contract> cards = new ArrayList<>();
        for (Line line : lines) {
            if (!line.heading()) {
                cards.add(line.contract());
            }
        }
        if (cards.isEmpty()) {
            return false;
        }
        // Stays at -1 when the selected contract is not a card in the registry.
        int at = -1;
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).id().equals(selectedContractId)) {
                at = i;
            }
        }
        Contract next = cards.get(PolisScreen.nextIndex(at, delta, cards.size()));
        selectedContractId = next.id();
        // The cards share the list with their band heads, so the row to reveal is the card's
        // position among the drawn lines, not its index among cards.
        for (int i = 0; i < lines.size(); i++) {
            if (!lines.get(i).heading() && lines.get(i).contract().id().equals(next.id())) {
                registryRows.reveal(i);
            }
        }
        termRows.reset();
        journalRows.reset();
        screen.rebuild();
        return true;
    }

    // ── Registry data ─────────────────────────────────────────────────────────

    /** My contracts that pass the filter and the search: most pressing duty first, then newest. */
    private List<Contract> myContracts() {
        List<Contract> mine = new ArrayList<>();
        for (Contract contract : ClientState.mine()) {
            if (passes(contract, shown) && matches(contract)) {
                mine.add(contract);
            }
        }
        mine.sort((a, b) -> {
            // A lower duty weight sorts first. Ties go to the newest contract by creation time.
            int byDuty = Integer.compare(Duty.of(a).weight(), Duty.of(b).weight());
            return byDuty != 0 ? byDuty : Long.compare(b.createdAt(), a.createdAt());
        });
        return mine;
    }

    /** Whether a contract belongs under a filter. */
    private static boolean passes(Contract contract, Shown filter) {
        return switch (filter) {
            case ALL -> true;
            case WAITING -> Duty.of(contract).pending();
            case DRAFT -> contract.state() == ContractState.DRAFT;
            case ACTIVE -> contract.state() == ContractState.ACTIVE;
            case CLOSED -> contract.state() == ContractState.FULFILLED
                    || contract.state() == ContractState.BREACHED
                    || contract.state() == ContractState.VOID;
        };
    }

    /** Does a contract hold the search? Matched against the title, the id, and the parties' names. */
    private static boolean matches(Contract contract) {
        // The search ignores case and surrounding spaces. An empty search matches every contract.
        String needle = contractQuery.value().trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            return true;
        }
        if (contract.title().toLowerCase(Locale.ROOT).contains(needle)
                || contract.id().toLowerCase(Locale.ROOT).contains(needle)) {
            return true;
        }
        for (String party : contract.parties().values()) {
            if (party.toLowerCase(Locale.ROOT).contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every contract except drafts, in state bands (breached, binding, honoured, void), each band
     * headed and sorted by activation, newest first.
     */
    private List<Line> registryLines() {
        Map<Band, List<Contract>> byBand = new EnumMap<>(Band.class);
        for (Contract contract : ClientState.contracts()) {
            // Drafts never appear in the registry, and the search applies here as it does to my
            // own list.
            if (contract.state() == ContractState.DRAFT || !matches(contract)) {
                continue;
            }
            for (Band band : Band.values()) {
                if (band.state == contract.state()) {
                    byBand.computeIfAbsent(band, key -> new ArrayList<>()).add(contract);
                }
            }
        }
        List<Line> lines = new ArrayList<>();
        for (Band band : Band.values()) {
            List<Contract> rows = byBand.get(band);
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            // Within a band, the most recently activated contract comes first.
            rows.sort(Comparator.<Contract>comparingLong(Contract::activatedAt).reversed());
            // A heading carries the size of its band after the search. Empty bands get no heading.
            lines.add(new Line(band, rows.size(), null));
            for (Contract contract : rows) {
                lines.add(new Line(band, 0, contract));
            }
        }
        return lines;
    }

    private Contract selectedContract() {
        return selectedContractId == null ? null : ClientState.byId(selectedContractId);
    }

    // ── Actions and vocabulary ────────────────────────────────────────────────

    private void send(String action, String contractId, String argA, String argB, String argC, int intA, int intB) {
        Net.toServer(new PolisPayloads.ContractAction(action, contractId, argA, argB, argC, intA, intB));
    }

    private String describe(Contract contract, Term term) {
        // What is still owed while pending, the full amount otherwise.
        int figure = term.state() == TermState.PENDING ? term.remaining() : term.amount();
        String s = switch (term.type()) {
            case DELIVER -> {
                String delivery = I18n.m_118938_("polis.term.deliver",
                        contract.nameOf(term.debtor()), figure, ItemPickerModal.displayName(term.itemId()),
                        contract.nameOf(term.creditor()));
                // A destination adds its name, and its coordinates when it was pointed at.
                Destination place = Destination.read(term.text());
                if (place != null) {
                    delivery = place.pointed()
                            ? I18n.m_118938_("polis.term.deliver_at",
                            delivery, Naming.clean(place.name()), place.x(), place.z())
                            : I18n.m_118938_("polis.term.deliver_at_named",
                            delivery, Naming.clean(place.name()));
                }
                yield term.deposit() <= 0 ? delivery : I18n.m_118938_(
                        term.depositHeld() ? "polis.term.deposit_held" : "polis.term.deposit",
                        delivery, Currency.format(term.deposit()));
            }
            case PAY -> I18n.m_118938_("polis.term.pay",
                    contract.nameOf(term.debtor()), Currency.format(figure),
                    contract.nameOf(term.creditor()));
            case COLLATERAL -> {
                Title staked = ClientState.titleByKey(term.itemId());
                // A title that no longer exists has no coordinates to show.
                yield staked == null
                        ? I18n.m_118938_("polis.term.collateral_gone", contract.nameOf(term.creditor()))
                        : I18n.m_118938_("polis.term.collateral",
                        contract.nameOf(term.debtor()), staked.blockX(), staked.blockZ(),
                        contract.nameOf(term.creditor()));
            }
            case NON_AGGRESSION -> I18n.m_118938_("polis.term.nonaggression");
            // A custom term nobody answers for shows just its quoted text.
            case CUSTOM -> !term.answerable()
                    ? "\"" + term.text() + "\""
                    : term.itemId().isEmpty()
                    ? I18n.m_118938_("polis.term.promise",
                    contract.nameOf(term.debtor()), contract.nameOf(term.creditor()), term.text())
                    : I18n.m_118938_("polis.term.promise_seep",
                    contract.nameOf(term.debtor()), contract.nameOf(term.creditor()),
                    term.text(), term.itemId());
            case CHART -> I18n.m_118938_("polis.term.chart",
                    contract.nameOf(term.debtor()), term.itemId(), contract.nameOf(term.creditor()));
            case CEASEFIRE -> {
                String ceasefire = I18n.m_118938_(term.pastTheWallOnly() ? "polis.term.ceasefire_dark"
                                : "polis.term.ceasefire",
                        contract.nameOf(term.debtor()), contract.nameOf(term.creditor()));
                yield term.deposit() <= 0 ? ceasefire : I18n.m_118938_(
                        term.depositHeld() ? "polis.term.deposit_held" : "polis.term.deposit",
                        ceasefire, Currency.format(term.deposit()));
            }
            case GUARD -> term.payable() ? I18n.m_118938_("polis.term.guard_due",
                    contract.nameOf(term.debtor()), Currency.format(figure),
                    contract.nameOf(term.creditor()), term.itemId())
                    : I18n.m_118938_("polis.term.guard",
                    contract.nameOf(term.debtor()), Currency.format(term.amount()),
                    contract.nameOf(term.creditor()), term.itemId(),
                    term.threshold());
        };
        return s;
    }

    /** The icon stamped beside the state word; none for a void contract. */
    private static String sealFor(ContractState state) {
        return switch (state) {
            case DRAFT, ACTIVE -> "hourglass";
            case FULFILLED -> "seal_ok";
            case BREACHED -> "seal_broken";
            case VOID -> null;
        };
    }

    private static int stateColour(ContractState state) {
        return switch (state) {
            case DRAFT -> -5856874;
            case ACTIVE -> -10562642;
            case FULFILLED -> -8599569;
            case BREACHED -> -2857905;
            case VOID -> -7370113;
        };
    }

    private static String stateLabel(ContractState state) {
        return I18n.m_118938_("polis.state." + state.name().toLowerCase(Locale.ROOT));
    }

    private static int termColour(TermState state) {
        return switch (state) {
            case PENDING -> -856090;
            case FULFILLED -> -10562642;
            case BREACHED -> -2857905;
            case DISPUTED -> -609188;
            case RELEASED -> -8599569;
        };
    }

    @Override
    void build(Rect area) {
        // Tabs between my contracts and the registry, unless an open contract has the pane alone.
        content = area;
        if (!pageAlone()) {
            SegmentedTabs faces = faces(area.width());
            screen.addTabs(faces, area.withHeight(faces.height()), registryView ? 1 : 0,
                    index -> {
                        registryView = index == 1;
                        contractRows.reset();
                        registryRows.reset();
                        screen.rebuild();
                    });
            // With the tabs shown, the rest of the pane starts below them.
            content = area.belowTop(faces.height() + 6);
        }
        if (registryView) {
            buildRegistry();
        } else {
            buildContracts();
        }
    }

    @Override
    void draw(Gfx graphics, int mouseX, int mouseY) {
        // The hit lists and the body rect describe only what this frame draws. Clearing them first
        // stops a click or a wheel from landing on a handle or chip from an earlier frame.
        termHandles.clear();
        partyTargets.clear();
        detailBody = null;
        if (split == null) {
            return;
        }
        if (registryView) {
            drawRegistry(graphics, mouseX, mouseY);
        } else {
            drawContracts(graphics, mouseX, mouseY);
        }
    }

    @Override
    boolean click(int mouseX, int mouseY, int button) {
        // A drawn handle outranks any row hit test: it may share a row, so it must answer first.
        for (Handle handle : termHandles) {
            // Handles are checked before chips and rows. The first handle containing the point
            // wins.
            if (!handle.where().contains(mouseX, mouseY)) {
                continue;
            }
            Contract owner = ClientState.byId(handle.contractId());
            // The handle was recorded at draw time, so the contract may be gone or its terms may
            // have shrunk since. The click is still swallowed here, so it cannot fall through to
            // the row underneath.
            if (owner == null || handle.index() >= owner.terms().size()) {
                return true;
            }
            screen.push(new ConfirmModal("polis.ui.term_remove",
                    Component.m_237110_("polis.ui.confirm_term_remove",
                            describe(owner, owner.terms().get(handle.index()))),
                    "polis.ui.term_remove", false,
                    () -> send("term_remove", owner.id(), "", "", "", handle.index(), 0)));
            return true;
        }
        // A chip on the sheet follows its link.
        for (Target target : partyTargets) {
            if (target.where().contains(mouseX, mouseY)) {
                screen.follow(target.link());
                return true;
            }
        }
        if (split == null || !split.showsList()) {
            return false;
        }
        // In the registry a click on a band heading selects nothing.
        Contract picked = registryView ? pickArchive(mouseX, mouseY) : contractRows.pick(mouseX, mouseY);
        if (picked == null) {
            return false;
        }
        selectedContractId = picked.id();
        termRows.reset();
        journalRows.reset();
        screen.rebuild();
        return true;
    }

    /** The contract row a click lands on — null on a band heading. */
    private Contract pickArchive(int mouseX, int mouseY) {
        Line line = registryRows.pick(mouseX, mouseY);
        // A band heading is a row too, so it has to be turned away here.
        return line == null || line.heading() ? null : line.contract();
    }

    @Override
    boolean scroll(double mouseX, double mouseY, double amount) {
        if (detailBody != null && detailBody.contains(mouseX, mouseY)) {
            return showJournal ? journalRows.scrollBy(amount) : termRows.scrollBy(amount);
        }
        if (split == null || !split.showsList()) {
            return false;
        }
        ScrollList<?> list = registryView ? registryRows : contractRows;
        // The wheel scrolls the list only when the pointer is over it.
        return list.area().contains(mouseX, mouseY) && list.scrollBy(amount);
    }

    @Override
    boolean back() {
        // Back only applies when the split has a list to return to.
        if (split == null || split.back() == null) {
            return false;
        }
        backToList();
        return true;
    }

    @Override
    boolean key(int keyCode) {
        // 265 is the up arrow, 264 the down arrow.
        int delta = keyCode == 265 ? -1 : keyCode == 264 ? 1 : 0;
        if (delta == 0) {
            return false;
        }
        return registryView ? moveArchive(delta) : moveContract(myContracts(), delta);
    }

    @Override
    void leave() {
        // Leaving resets only the scroll positions. The static selection and view stay for the
        // next visit.
        contractRows.reset();
        registryRows.reset();
        termRows.reset();
        journalRows.reset();
    }

    /** The up and down arrows move the selection in this pane's list. */
    @Override
    boolean ownsVerticalArrows() {
        return true;
    }

    private SegmentedTabs faces(int width) {
        return screen.tabsFor(width, "polis.ui.contracts_mine", "polis.ui.contracts_archive");
    }

    @Override
    GuideTopic guideTopic() {
        return GuideTopic.CONTRACTS;
    }

    void showMine() {
        registryView = false;
    }

    void showArchive() {
        registryView = true;
    }
}
