/*
 * Builds one contract term in a modal whose layout depends on the chosen kind. compose lays out
 * widgets from the current fields. Each picker pushes a child modal whose callback sets a field
 * and calls host.rebuild, so compose runs again with the new labels. Typed text lives in Draft
 * objects keyed by field name, which outlast every rebuild. refusal both gates the add button and
 * guards send, and send hands the term to Submit at most once per modal.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;
import net.lordedex.group.Group;
import net.lordedex.land.Title;

/**
 * Adds a term to a draft contract: its kind, who owes whom, and the figures that kind needs. The
 * caller's {@link Submit} sends the term and closes this modal itself.
 */
final class TermModal extends Modal {

    /** Sends one term of each kind; every method closes the modal once sent. */
    interface Submit {
        /**
         * quantity, minutes and deposit come from number, and destination comes from words, so
         * fields left blank arrive as 0 and as an empty string.
         */
        void deliver(String from, String to, String itemId, int quantity, int minutes, int deposit, String destination);

        void pay(String from, String to, int amount, int minutes);

        /**
         * The owner slot receives the term's from party, which is the side pledging the title.
         */
        void collateral(String owner, String to, String titleKey);

        /**
         * Takes no parties, matching Kind.parties returning false for this kind alone.
         */
        void nonAggression();

        void promise(String from, String to, String text);

        void seepShare(String from, String to, String seepId, String text);

        void chart(String from, String to, String seepId, int minutes);

        void ceasefire(String from, String to, int minutes, int deposit, boolean pastTheWall);

        void guard(String from, String to, String seepId, int fee, int buckets);
    }

    /** The kinds offered, each with the figures it asks for (numbers first, then words). */
    private enum Kind {
        /**
         * Three numbers make two field rows (quantity beside minutes, then deposit alone), plus
         * one full-width row for destination.
         */
        DELIVER(List.of("quantity", "minutes", "deposit"), List.of("destination")),
        PAY(List.of("amount", "minutes"), List.of()),
        COLLATERAL(List.of(), List.of()),
        NON_AGGRESSION(List.of(), List.of()),
        PROMISE(List.of(), List.of("text")),
        SEEP_SHARE(List.of(), List.of("text")),
        CHART(List.of("minutes"), List.of()),
        CEASEFIRE(List.of("minutes", "deposit"), List.of()),
        GUARD(List.of("fee", "buckets"), List.of());

        /**
         * The order here sets the layout: numbers are paired left to right, and an odd last one
         * sits in the left half of its own row.
         */
        final List<String> numbers;
        final List<String> words;

        Kind(List<String> numbers, List<String> words) {
            this.numbers = numbers;
            this.words = words;
        }

        /**
         * For example, NON_AGGRESSION gives "polis.ui.term_kind_non_aggression"; Locale.ROOT keeps
         * the lowercasing the same under any default locale.
         */
        String key() {
            return "polis.ui.term_kind_" + name().toLowerCase(Locale.ROOT);
        }

        boolean parties() {
            return this != NON_AGGRESSION;
        }

        /**
         * These three kinds share the last branch of chooser, the seep picker.
         */
        boolean seep() {
            return this == SEEP_SHARE || this == CHART || this == GUARD;
        }

        /** Whether the kind has a chooser row: the goods, a title, a seep, or the wall switch. */
        boolean chooser() {
            return this == DELIVER || this == COLLATERAL || this == CEASEFIRE || seep();
        }
    }

    private static final int ROW = 18;
    private static final int FIELD = 28;
    private static final int GAP = 6;

    private final List<NamePickerModal.Entry> parties;
    private final Submit submit;
    /**
     * Drafts are never removed, and several kinds share a name such as minutes or deposit, so a
     * figure typed under PAY is still there after switching to CHART.
     */
    private final Map<String, Draft> typed = new HashMap<>();
    /**
     * Holds only the current kind's fields; compose empties it before refilling, and drawBody
     * labels whatever it holds.
     */
    private final Map<String, PolisField> fields = new HashMap<>();

    private Kind kind = Kind.DELIVER;
    private String itemId;
    private String from;
    private String to;
    /**
     * An empty string means nothing chosen; refusal checks for it, and the value is kept when the
     * kind changes.
     */
    private String titleKey = "";
    private String seepId = "";
    private boolean pastTheWall;
    /**
     * Set on the first successful send so that a click and the primary action cannot both submit.
     */
    private boolean sent;

    TermModal(String itemId, List<NamePickerModal.Entry> parties, Submit submit) {
        this.itemId = itemId == null ? "" : itemId;
        this.parties = parties;
        this.submit = submit;
        // The first party owes the second until someone says otherwise.
        this.from = parties.isEmpty() ? "" : parties.get(0).name();
        // With fewer than two parties, to stays empty, and refusal blocks the term until one is
        // picked.
        this.to = parties.size() > 1 ? parties.get(1).name() : "";
    }

    @Override
    public String titleKey() {
        return "polis.ui.add_term";
    }

    @Override
    protected int preferredWidth() {
        return 300;
    }

    /**
     * DELIVER, traced: kind row 24, parties 24, chooser 24, (3+1)/2 = 2 number rows of 34 = 68,
     * one word row of 34, for 174 in all; NON_AGGRESSION is the kind row alone, 24.
     */
    @Override
    protected int contentHeight() {
        // Mirrors compose: the kind row, the parties, the chooser, numbers two to a row, then words.
        return ROW + GAP + (kind.parties() ? ROW + GAP : 0) + (kind.chooser() ? ROW + GAP : 0)
                + (kind.numbers.size() + 1) / 2 * (FIELD + GAP) + kind.words.size() * (FIELD + GAP);
    }

    @Override
    protected String[] footerKeys() {
        return new String[] {"polis.ui.add_term", "polis.ui.cancel"};
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        // The column hands out rows from the top, so the order of rows below must match the sum in
        // contentHeight.
        Ui.Column column = new Ui.Column(body());
        add.accept(new PolisButton(column.row(ROW, GAP), Component.m_237113_(I18n.m_118938_(kind.key())),
                PolisButton.Style.SECONDARY, this::chooseKind).leftAligned(true));
        if (kind.parties()) {
            Ui.Row row = new Ui.Row(column.row(ROW, GAP), GAP);
            // The gap between cells is taken out first; the left cell gets half of what remains,
            // and rest() gives the right cell the remainder.
            int half = (row.available() - GAP) / 2;
            // The setter lambda writes this modal's field, and the picker's rebuild re-runs
            // compose so the button shows the new name.
            add.accept(partyButton(row.cell(half), "polis.ui.term_from", from, name -> from = name));
            add.accept(partyButton(row.rest(), "polis.ui.term_to", to, name -> to = name));
        }
        if (kind.chooser()) add.accept(chooser(column.row(ROW, GAP)));
        fields.clear();
        List<String> numbers = kind.numbers;
        for (int i = 0; i < numbers.size(); i += 2) {
            Ui.Row row = new Ui.Row(column.row(FIELD, GAP), GAP);
            int half = (row.available() - GAP) / 2;
            field(add, font, numbers.get(i), row.cell(half), true);
            // Without a partner, an odd last number keeps only the left half and leaves the right
            // side of the row empty.
            if (i + 1 < numbers.size()) field(add, font, numbers.get(i + 1), row.rest(), true);
        }
        for (String word : kind.words) field(add, font, word, column.row(FIELD, GAP), false);

        Rect[] cells = footerCells(font);
        add.accept(new PolisButton(cells[1], Component.m_237115_("polis.ui.cancel"), PolisButton.Style.GHOST, () -> host.pop()));
        // The same refusal check that send repeats, so the button and send agree on when a term is
        // ready.
        add.accept(new PolisButton(cells[0], Component.m_237115_("polis.ui.add_term"), PolisButton.Style.PRIMARY, this::send)
                .enabledWhen(this::refusal));
        // The primary action reaches send as well, where the sent flag and refusal still apply.
        primary(this::send);
    }

    private void field(Consumer<AbstractWidget> add, Font font, String name, Rect block, boolean numeric) {
        PolisField field = new PolisField(font, block, "polis.ui.term_" + name, null);
        if (numeric) field.digits(9);
        // One Draft per name, made on first use and bound to each new box, so typed text survives
        // every rebuild.
        typed.computeIfAbsent(name, ignored -> new Draft()).bind(field.box());
        fields.put(name, field);
        add.accept(field.box());
    }

    private PolisButton partyButton(Rect cell, String labelKey, String name, Consumer<String> set) {
        // An unset party shows as "-" in the label instead of an empty name.
        String shown = I18n.m_118938_(labelKey, name.isEmpty() ? "-" : name);
        return new PolisButton(cell, Component.m_237113_(shown), PolisButton.Style.SECONDARY,
                () -> host.push(new NamePickerModal("polis.ui.term_party", parties, picked -> {
                    set.accept(picked);
                    host.rebuild();
                }))).leftAligned(true);
    }

    /** The kind's own chooser: the goods, a title held, a seep, or the wall switch. */
    private PolisButton chooser(Rect row) {
        // CEASEFIRE, DELIVER and COLLATERAL have their own branches; the seep kinds fall through
        // to the final picker.
        if (kind == Kind.CEASEFIRE) {
            return new PolisButton(row, Component.m_237115_(pastTheWall ? "polis.ui.term_past_wall" : "polis.ui.term_anywhere"),
                    PolisButton.Style.SECONDARY, () -> {
                        // Flips the switch, then rebuilds so the label reads the new state.
                        pastTheWall = !pastTheWall;
                        host.rebuild();
                    }).leftAligned(true);
        }
        if (kind == Kind.DELIVER) {
            String label = itemId.isEmpty() ? I18n.m_118938_("polis.ui.choose_item") : ItemPickerModal.displayName(itemId);
            return new PolisButton(row, Component.m_237113_(label), PolisButton.Style.SECONDARY,
                    () -> host.push(new ItemPickerModal(item -> {
                        itemId = ItemPickerModal.idOf(item);
                        host.rebuild();
                    }))).icon(ItemPickerModal.stackOf(itemId)).leftAligned(true);
        }
        if (kind == Kind.COLLATERAL) {
            Title title = titleKey.isEmpty() ? null : ClientState.titleByKey(titleKey);
            // A key that no longer matches a known title falls back to the prompt label.
            String label = title == null ? I18n.m_118938_("polis.ui.term_choose_title") : placeOf(title);
            return new PolisButton(row, Component.m_237113_(label), PolisButton.Style.SECONDARY, this::chooseTitle).leftAligned(true);
        }
        String label = seepId.isEmpty() ? I18n.m_118938_("polis.ui.term_choose_seep") : seepName(seepId);
        return new PolisButton(row, Component.m_237113_(label), PolisButton.Style.SECONDARY, this::chooseSeep).leftAligned(true);
    }

    private void chooseKind() {
        List<ChoiceModal.Option> options = new ArrayList<>();
        // Each option's value is the enum name, which the callback turns back into a Kind with
        // valueOf.
        for (Kind each : Kind.values()) options.add(new ChoiceModal.Option(I18n.m_118938_(each.key()), each.name(), null));
        host.push(new ChoiceModal("polis.ui.term_kind", options, value -> {
            // Changing kind keeps the item, title, seep, parties and drafts, so switching back
            // restores them.
            kind = Kind.valueOf(value);
            host.rebuild();
        }));
    }

    /** Titles held by you or a group you belong to; the server checks the owner against the party. */
    private void chooseTitle() {
        // Your own id plus the id of each of your groups; a title is offered if any of these owns
        // it.
        Set<UUID> holders = new HashSet<>();
        holders.add(ClientState.selfId());
        for (Group group : ClientState.myGroups()) holders.add(group.id());
        List<ChoiceModal.Option> options = new ArrayList<>();
        for (Title title : ClientState.titles()) {
            // Titles already pledged elsewhere are left out.
            if (holders.contains(title.owner()) && title.pledgedTo().isEmpty())
                options.add(new ChoiceModal.Option(placeOf(title), title.key(), title.ownerName()));
        }
        host.push(new ChoiceModal("polis.ui.term_choose_title", options, value -> {
            titleKey = value;
            host.rebuild();
        }));
    }

    private void chooseSeep() {
        List<ChoiceModal.Option> options = new ArrayList<>();
        for (ClientState.SeepMark seep : ClientState.seeps()) {
            // Each seep shows its display name, with its world's name as the option's detail.
            options.add(new ChoiceModal.Option(seep.shown(), seep.id(), Worlds.name(seep.dimension())));
        }
        host.push(new ChoiceModal("polis.ui.term_choose_seep", options, value -> {
            seepId = value;
            host.rebuild();
        }));
    }

    private static String placeOf(Title title) {
        return I18n.m_118938_("polis.ui.term_title_at", title.blockX(), title.blockZ(), Worlds.name(title.dimension()));
    }

    private static String seepName(String id) {
        for (ClientState.SeepMark seep : ClientState.seeps()) {
            if (seep.id().equals(id)) return seep.shown();
        }
        // An id not among the known seeps is shown as it stands.
        return id;
    }

    private int number(String name) {
        Draft draft = typed.get(name);
        // A field never typed has no draft and reads as 0, which refusal treats as missing for
        // required figures.
        return draft == null ? 0 : PolisScreen.parseInt(draft.value());
    }

    private String words(String name) {
        Draft draft = typed.get(name);
        // Stripped, so text made only of whitespace counts as empty.
        return draft == null ? "" : draft.value().strip();
    }

    /** Why the term cannot be sent yet, or null; the server's own checks, met before sending. */
    private Component refusal() {
        // Both parties must be chosen and must differ; a term from a party to itself is refused.
        if (kind.parties() && (from.isEmpty() || to.isEmpty() || from.equals(to)))
            return Component.m_237115_("polis.ui.why_term_parties");
        // Only the figures each case names are required; for DELIVER, minutes, deposit and
        // destination may be left at 0 or empty.
        return switch (kind) {
            case DELIVER -> itemId.isEmpty() ? Component.m_237115_("polis.ui.why_item")
                    : number("quantity") <= 0 ? Component.m_237115_("polis.ui.why_quantity") : null;
            case PAY -> number("amount") <= 0 ? Component.m_237115_("polis.ui.why_amount") : null;
            case COLLATERAL -> titleKey.isEmpty() ? Component.m_237115_("polis.ui.why_title") : null;
            case PROMISE -> words("text").isEmpty() ? Component.m_237115_("polis.ui.why_empty") : null;
            case SEEP_SHARE -> seepId.isEmpty() ? Component.m_237115_("polis.ui.why_seep")
                    : words("text").isEmpty() ? Component.m_237115_("polis.ui.why_empty") : null;
            case CHART -> seepId.isEmpty() ? Component.m_237115_("polis.ui.why_seep") : null;
            case CEASEFIRE -> number("minutes") <= 0 ? Component.m_237115_("polis.ui.why_minutes") : null;
            case GUARD -> seepId.isEmpty() ? Component.m_237115_("polis.ui.why_seep")
                    : number("fee") <= 0 || number("buckets") <= 0 ? Component.m_237115_("polis.ui.why_amount") : null;
            case NON_AGGRESSION -> null;
        };
    }

    /** Sends once; the caller's submit closes the modal. */
    private void send() {
        // sent is set before submitting, and nothing in this class clears it, so any later call
        // returns at once.
        if (sent || refusal() != null) return;
        sent = true;
        switch (kind) {
            case DELIVER -> submit.deliver(from, to, itemId, number("quantity"), number("minutes"), number("deposit"),
                    words("destination"));
            case PAY -> submit.pay(from, to, number("amount"), number("minutes"));
            case COLLATERAL -> submit.collateral(from, to, titleKey);
            // from and to are not passed because this kind has no parties.
            case NON_AGGRESSION -> submit.nonAggression();
            case PROMISE -> submit.promise(from, to, words("text"));
            case SEEP_SHARE -> submit.seepShare(from, to, seepId, words("text"));
            case CHART -> submit.chart(from, to, seepId, number("minutes"));
            case CEASEFIRE -> submit.ceasefire(from, to, number("minutes"), number("deposit"), pastTheWall);
            case GUARD -> submit.guard(from, to, seepId, number("fee"), number("buckets"));
        }
    }

    @Override
    protected void drawBody(Gfx graphics, Font font, int mouseX, int mouseY) {
        // Labels are drawn each frame for the fields of the current kind, each in its own label
        // row.
        for (PolisField field : fields.values()) {
            Ui.label(graphics, font, field.labelRow(), I18n.m_118938_(field.labelKey()));
        }
    }
}
