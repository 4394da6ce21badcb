package net.lordedex.client.screen;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.lordedex.client.ClientState;
import net.lordedex.client.Faces;
import net.lordedex.client.Settings;
import net.lordedex.group.Group;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;
import net.lordedex.post.Link;
import net.lordedex.reputation.TrustProfile;

/**
 * The Polis menu. Holds the modal stack, the current section and every pane the menu shows.
 *
 * <p> Layout code lives here, shared by all panes. A pane builds its widgets into the {@link Rect}
 * it is given. The screen owns click routing, the popover and the inspector.
 */
public class PolisScreen extends Screen implements Modal.Host {

    // chrome geometry: HEADER_H is the title band, STATUS_H the status line below the body,
    // NAV_H the tallest rail row, ICON_ROW the smallest.
    private static final int HEADER_H = 28;
    private static final int STATUS_H = 0;
    private static final int NAV_H = 22;
    private static final int ICON_ROW = 16;
    // the folded rail: a 28px column of icon-only buttons.
    private static final int FOLDED_W = 28;
    private static final int FOLD_H = 11; // the fold toggle's own row
    private static final int DIVIDER_H = 7;
    private static final int PURSE_H = 24; // the profile card at the rail's foot
    static final int CARD_H = 36;

    /** The top-level sections, in sidebar order. */
    private enum Section {
        INBOX("polis.tab.inbox", "bell", Place.WORK),
        CONTRACTS("polis.tab.contracts", "scroll", Place.WORK),
        GROUPS("polis.tab.groups", "banner", Place.WORK),
        LAND("polis.tab.land", "map", Place.WORK),
        MARKET("polis.tab.market", "scales", Place.WORK),
        ASSETS("polis.tab.assets", "vault", Place.WORK),
        COURT("polis.tab.court", "gavel", Place.CIVIC),
        COUNCIL("polis.tab.council", "council", Place.CIVIC),
        WANTED("polis.tab.wanted", "wanted", Place.CIVIC),
        PROFILE("polis.tab.profile", "people", Place.CARD),
        GUIDE("polis.tab.guide", "book", Place.HEADER); // never in the railRows(): the ? owns it

        /** Where a section sits in the rail. */
        enum Place {
            /** The main list at the top of the rail. */
            WORK,
            /** Pinned to the foot of the rail. */
            CIVIC,
            /** Not a button but the rail's identity card, opening profile. */
            CARD,
            /** Never in the rail: reached from one icon button in the header. */
            HEADER;

            /** Whether this place gets a button among the rail's rows. */
            boolean row() {
                return this == WORK || this == CIVIC;
            }
        }

        final String key;
        /** The glyph drawn on the section's button. */
        private final String icon;
        /** Where the section sits in the rail. */
        private final Place place;

        /** Puts the section's glyph on its rail button. */
        void dress(PolisButton button) {
            button.icon(icon);
        }

        String icon() {
            return icon;
        }

        Place place() {
            return place;
        }

        Section(String key, String icon, Place place) {
            this.icon = icon;
            this.key = key;
            this.place = place;
        }
    }

    private static Section section = Section.INBOX;

    /** Opens the menu on the land map. */
    public static void showMap() {
        PolisScreen.section = Section.LAND;
        LandPane.openOn(false);
    }

    /** The log of a block clicked out in the world. */
    public static void showLogAt(String dimension, int x, int y, int z) {
        PolisScreen.section = Section.LAND;
        LandPane.openOn(true);
        LogView.showBlock(dimension, x, y, z);
    }

    // A guide page asked for before the menu opened: consumed by the constructor.
    private static boolean guideAsked;
    private static GuideTopic guideOnOpen;

    public static boolean showGuide(String id) {
        GuideTopic topic = GuideTopic.shownById(id);
        rememberAsker();
        PolisScreen.section = Section.GUIDE;
        guideAsked = true;
        guideOnOpen = topic;
        return topic != null;
    }

    public static List<String> guideIds() {
        return GuideTopic.shown().stream().map(GuideTopic::id).toList();
    }

    private final List<Modal> modals = new ArrayList<>();

    private Rect panel;
    private int sidebarWidth;
    private Rect content;
    private int hoverX, hoverY;

    /** A static caption harvested during build, drawn after the widgets. */
    private record LabelSpec(Rect row, String key) {}

    private final List<LabelSpec> labels = new ArrayList<>();

    private final CourtPane courtPane = new CourtPane();
    private final CouncilPane councilPane = new CouncilPane();
    private final WantedPane wantedPane = new WantedPane();
    private final GroupsPane groupsPane = new GroupsPane();
    private final MarketPane marketPane = new MarketPane();
    private final LedgerPane ledgerPane = new LedgerPane();
    private final LandPane landPane = new LandPane();
    private final InboxPane inboxPane = new InboxPane();
    private final AssetsPane assetsPane = new AssetsPane(new BankPane(), new StorePane());
    private final ProfilePane profilePane = new ProfilePane();
    private final GuidePane guidePane = new GuidePane();

    private Set<Pane> panes() {
        Set<Pane> all = new LinkedHashSet<>();

        for (Section target : Section.values()) {
            // The LinkedHashSet keeps enum order and would hold each pane once even if two
            // sections shared it.
            Pane pane = paneFor(target);
            if (pane != null)
                all.add(pane);
        }
        return all;
    }

    public PolisScreen() {
        super(Component.m_237113_("Polis"));

        for (Pane pane : panes()) {
            pane.attach(this);
        }

        // The static request from showGuide is applied once and then cleared, so later menus open
        // normally.
        if (guideAsked) {
            if (guideOnOpen == null)
                guidePane.showIndex();
            else
                guidePane.show(guideOnOpen);

            guideAsked = false;
            guideOnOpen = null;
        }
    }

    private Pane paneFor(Section target) {
        return switch (target) {
            case INBOX -> inboxPane;
            case CONTRACTS -> ledgerPane;
            case GROUPS -> groupsPane;
            case LAND -> landPane;
            case MARKET -> marketPane;
            case ASSETS -> assetsPane;
            case COURT -> courtPane;
            case COUNCIL -> councilPane;
            case WANTED -> wantedPane;
            case PROFILE -> profilePane;
            case GUIDE -> guidePane;
        };
    }

    @Override
    public void push(Modal modal) {
        modal.attach(this);
        modals.add(modal);
        m_232761_();
    }

    @Override
    public void pop() {
        // The modal is removed first, so the rebuild below lays out the next modal down, or the
        // menu itself.
        Modal gone = modals.isEmpty() ? null : modals.remove(modals.size() - 1);
        m_232761_();

        // the dismissed modal is told only after the screen has rebuilt without it.
        if (gone != null)
            gone.dismissed();
    }

    @Override
    public void rebuild() {
        // keep the focus on the field being typed in across the rebuild.
        int typingAt = m_7222_() instanceof EditBox ? m_6702_().indexOf(m_7222_()) : -1;
        m_232761_();

        // The focus is restored only if the same slot is still an EditBox that is visible after
        // the rebuild.
        if (typingAt >= 0 && typingAt < m_6702_().size() && m_6702_().get(typingAt) instanceof EditBox field && field.f_93624_)
            m_7522_(field);
    }

    private Modal topModal() {
        return modals.isEmpty() ? null : modals.get(modals.size() - 1);
    }

    @Override
    protected void m_7856_() {
        forgetStaleHovers();
        labels.clear();

        // the menu sets its own window scale; take the scaled size it produces.
        if (f_96541_ != null && WindowScale.apply(f_96541_)) {
            f_96543_ = f_96541_.m_91268_().m_85445_();
            f_96544_ = f_96541_.m_91268_().m_85446_();
        }

        // the inspector's preview size replaces the real one.
        if (f_96541_ != null && Settings.inspect() && preview >= 0)
            showPreview();

        // The inspector's counts start over whenever the laid-out size changes, so they always
        // describe one size.
        if (f_96543_ != laidWidth || f_96544_ != laidHeight) {
            laidWidth = f_96543_;
            laidHeight = f_96544_;
            Inspect.reset();
        }

        panel = new Rect(0, 0, f_96543_, f_96544_);
        // a quarter of the frame, within 96..124.
        sidebarWidth = railFolded() ? FOLDED_W : Mth.m_14045_((f_96543_ * 25) / 100, 96, 124);

        Rect body = panel.belowTop(HEADER_H).aboveBottom(STATUS_H);
        Rect sidebar = body.withWidth(sidebarWidth);

        // set before the modal branch so everything reads the true rect.
        content = body.rightOf(sidebarWidth + 1).inset(10, 8);

        Modal modal = topModal();
        if (modal != null) {
            modal.layout(f_96543_, f_96544_);
            modal.build(this::addModalWidget, f_96547_);

            // the tree was built against this revision: a later change triggers a rebuild.
            modalRevision = modal.dataRevision();
            // While a modal is open, the rail, header and pane add no widgets, so clicks can only
            // reach the modal's controls.
            return;
        }

        buildSidebar(sidebar);
        buildHeader();

        Pane pane = paneFor(section);
        if (pane != null)
            pane.build(content);
    }

    private void addModalWidget(AbstractWidget widget) {
        m_142416_(widget);
    }

    /** Follows a place: in this world the land map shows it, otherwise it goes through a plot link. */
    void goToPlace(int blockX, int blockZ, String dimension) {
        // A place in another dimension goes through follow, which posts the notice instead of
        // moving the map.
        if (dimension != null && !dimension.isEmpty() && !dimension.equals(ClientState.dimension())) {
            follow(Link.plot(blockX, blockZ, dimension));
            return;
        }

        showSection(Section.LAND);
        landPane.showFocus(blockX, blockZ, false);
    }

    /** Presents a fetched stay on the land map. */
    void showStay(SessionView.Overlay overlay) {
        landPane.showOverlay(overlay);
        showSection(Section.LAND);
        rebuild();
    }

    void fundBountyOn(UUID head) {
        // The pane is attached before use, because this can run before the pane was ever built.
        wantedPane.attach(this);
        wantedPane.fundBountyFor(head);
    }

    void draftContract() {
        showSection(Section.CONTRACTS);
        ledgerPane.newContractForm();
    }

    // Pane-facing accessors so panes never touch the screen's fields directly.
    Font font() {
        return f_96547_;
    }

    void addWidget(AbstractWidget widget) {
        m_142416_(widget);
    }

    int screenWidth() {
        return f_96543_;
    }

    int screenHeight() {
        return f_96544_;
    }

    int hoverX() {
        return hoverX;
    }

    int hoverY() {
        return hoverY;
    }

    /**
     * The rail rows, in screen coordinates, so drawing and hit testing agree about where a button
     * is. {@code row} is how tall a rail button is; {@code gap} the space between rows.
     */
    private record Rail(Rect head, int row, int gap, int rule, int foot, int card) {
    }

    /** How many sections live at a place. */
    private static int placed(Section.Place place) {
        int found = 0;

        for (Section target : Section.values()) {
            if (target.place() == place)
                found++;
        }
        return found;
    }

    /** Whether the folded rail is on; compact layouts default to folded. */
    private boolean railFolded() {
        return Settings.railFolded(Layout.of(f_96543_) == Layout.COMPACT);
    }

    /** Preview sizes the inspector's F8 key cycles through, in gui pixels. */
    private static final int[][] PREVIEWS = { {320, 240}, {378, 246}, {427, 240}, {480, 270}, {640, 360} };
    private static int preview = -1;

    /** Scales the gui so the preview size fits the window, keeping its aspect. */
    private void showPreview() {
        Window window = f_96541_.m_91268_();
        // preview is only ever -1..PREVIEWS.length-1, and this is called only when it is 0 or
        // more.
        int[] size = PREVIEWS[preview];
        // The scale is the largest that fits both axes. For example, a 1920x1080 window with the
        // 640x360 preview gives min(3.0, 3.0) = 3.
        double scale = Math.min(
                (double) window.m_85441_() / size[0],
                (double) window.m_85442_() / size[1]);

        window.m_85378_(scale);

        // this frame is already laid out at the preview size.
        f_96543_ = size[0];
        f_96544_ = size[1];
    }

    private int laidWidth = -1, laidHeight = -1;

    /** The smallest rail row: one glyph square. */
    private static final int FACE = 16;

    private Rail measureRail(Rect inner) {
        int rows = placed(Section.Place.WORK) + placed(Section.Place.CIVIC);
        int pinned = placed(Section.Place.CIVIC);

        // gaps only if they still leave the minimum row; the fixed chrome is shared first.
        int chrome = 48;
        // The gaps of 3px are kept only if every row can still be FACE tall with them. With 6 WORK
        // and 3 CIVIC sections, rows is 9, so the rail needs 9*16 + 7*3 + 48 = 213px of inner
        // height. The (rows - 2) leaves out the two seams where the work list and the civic block
        // meet the chrome.
        int gap = rows * FACE + (rows - 2) * 3 + chrome <= inner.height() ? 3 : 0;
        // The row height is what is left after chrome and gaps, split across the rows and clamped
        // to 16..22. For example, an inner height of 300 with gap 3 gives (300 - 48 - 21) / 9 =
        // 25, which clamps to 22.
        int row = Mth.m_14045_((inner.height() - chrome - (rows - 2) * gap) / rows, FACE, NAV_H);
        int card = inner.bottom() - PURSE_H;

        // the civic block is anchored above the card, the divider just above it.
        int foot = card - 3 - (pinned * row + (pinned - 1) * gap);
        return new Rail(
                inner.withHeight(FOLD_H),
                row, gap,
                foot - 3 - 1,
                foot,
                card);
    }

    private Rail rail() {
        Rect sidebar = panel.belowTop(HEADER_H).aboveBottom(STATUS_H).withWidth(sidebarWidth);
        return measureRail(sidebar.inset(6, 8));
    }

    private void buildSidebar(Rect sidebar) {
        Rect inner = sidebar.inset(6, 8);
        Rail laid = measureRail(inner);
        boolean folded = railFolded();

        // the fold toggle is always shown, so a folded rail can always be unfolded.
        PolisButton fold = new PolisButton(laid.head(), Component.m_237119_(), PolisButton.Style.GHOST, () -> {
            Settings.foldRail(!railFolded());
            rebuild();
        });

        fold.mark(folded ? Glyphs.Mark.CHEVRON_RIGHT : Glyphs.Mark.CHEVRON_LEFT);

        fold.tip(folded ? "polis.ui.rail_unfold" : "polis.ui.rail_fold");
        m_142416_(fold);

        Ui.Column column = new Ui.Column(inner.belowTop(14));

        for (Section target : Section.values()) {
            if (!target.place().row())
                continue;

            // work rows fill from the top; the civic block sits pinned to the foot.
            Rect navRow = target.place() == Section.Place.CIVIC ? footRow(inner, laid, target) : column.row(laid.row(), laid.gap());

            PolisButton nav = new PolisButton(navRow, Component.m_237115_(target.key), PolisButton.Style.NAV, () -> showSection(target)).selected(section == target);

            target.dress(nav);
            nav.tally(() -> tallyFor(target));
            nav.compact(folded);

            m_142416_(nav);
        }

        buildProfileCard();
    }

    /** Where a CIVIC button sits: from the rail's foot line down, in section order. */
    private static Rect footRow(Rect inner, Rail laid, Section target) {
        int place = 0;

        for (Section other : Section.values()) {
            if (other == target)
                break;
            if (other.place() == Section.Place.CIVIC)
                place++;
        }
        return new Rect(inner.x(), laid.foot() + place * (laid.row() + laid.gap()), inner.width(), laid.row());
    }

    /**
     * The profile card at the rail's foot: face, name and account, the whole tile one click
     * target. A folded rail shows just the face.
     */
    private Rect profileCard() {
        Rect sidebar = panel.belowTop(HEADER_H).aboveBottom(STATUS_H).withWidth(sidebarWidth);
        Rect inner = sidebar.inset(6, 8);

        return new Rect(inner.x(), measureRail(inner).card(), inner.width(), PURSE_H);
    }

    private void buildProfileCard() {
        Rect card = profileCard();
        boolean folded = railFolded();

        CardButton button = new CardButton(
                card,
                Component.m_237115_("polis.tab.profile"),
                CardButton.Surface.RAISED,
                (graphics, content, hover) -> paintProfile(graphics, content, hover, folded),
                this::openProfile)
                .selected(section == Section.PROFILE);

        // the tooltip carries purse and account, which the folded card cannot show.
        button.tip(
                Component.m_237115_("polis.ui.profile_open"),
                Component.m_237113_(purseText() + " · " + accountText()));
        m_142416_(button);
    }

    private void paintProfile(Gfx graphics, Rect card, float hover, boolean folded) {
        UUID me = ClientState.selfId();
        TrustProfile self = ClientState.self();
        String name = self == null ? "" : self.name();

        if (folded) {
            // centred both ways: the face is the whole card.
            int x = card.x() + (card.width() - 16) / 2;
            int y = card.y() + (card.height() - 16) / 2;

            if (me == null)
                Avatar.empty(graphics, x, y, 14);
            else
                Faces.draw(graphics, me, name, x, y, 16);

            return;
        }

        int face = Avatar.outer(16);
        Avatar.draw(graphics, me, name, card.x() + 3, card.y() + (card.height() - face) / 2, 16, false);

        int chevronX = card.right() - 3 - 5 - 1;
        Glyphs.draw(graphics, Glyphs.Mark.CHEVRON_RIGHT, chevronX, card.y() + card.height() / 2, Skin.mix(0xFF8F8A7F, 0xFFF2EFE6, hover));

        // The text starts 3px in, after the face and a 3px gap.
        int textLeft = card.x() + 3 + face + 3; // padding, face, gap, words
        // The room ends before the chevron with a margin and never goes negative.
        int room = Math.max(0, chevronX - 5 - 3 - textLeft);
        // two 9px lines centred in the card: name, then account.
        int top = card.y() + (card.height() - 18) / 2;

        Ui.fitted(graphics, f_96547_, name, textLeft, top, room, 0xFFF2EFE6);

        figure(graphics, new Rect(textLeft, top + 9, room, 9), accountText(), ClientState.account(), ClientState.account() > 0 ? 0xFFA6A196 : 0xFF8F8A7F);
    }

    private void figure(Gfx graphics, Rect row, String labelled, int coins, int colour) {
        // when the labelled text does not fit, fall back to the bare number.
        String shown = Ui.cut(f_96547_, labelled, row.width()) ? I18n.m_118938_("polis.ui.coins_bare", coins) : labelled;

        graphics.text(f_96547_, Ui.clip(f_96547_, shown, row.width()), row.x(), row.y(), colour);
        Ui.offerWhole(graphics, f_96547_, row, labelled, row.width());
    }

    private void showSection(Section target) {
        popover = null;

        Pane leaving = paneFor(section);
        if (leaving != null)
            leaving.leave();

        section = target;
        m_232761_();
    }

    /** What each rail button has waiting. */
    private static PolisButton.Tally tallyFor(Section target) {
        return switch (target) {
            case COURT -> {
                // urgent cases show named red, otherwise the cases asking for a vote.
                int urgent = Call.count("case", Call.Kind.URGENT);
                yield urgent > 0 ? named(urgent, "polis.ui.tally_court_named") : brass(Call.count("case", Call.Kind.ASKED), "polis.ui.tally_court_vote");
            }
            // unanswered trespass complaints only.
            case LAND -> named(unansweredTrespasses(), "polis.ui.tally_land");
            case ASSETS -> new PolisButton.Tally(ClientState.stored(), 0xFF5ED3AE, false, "polis.ui.tally_store");
            case WANTED -> wantedTally();
            case CONTRACTS -> brass(Call.count("contract"), "polis.ui.tally_contracts");
            case INBOX -> brass(Call.pending() + ClientState.unread(), "polis.ui.tally_inbox");
            default -> NOTHING_WAITING;
        };
    }

    /** The WANTED button's two readings: a hunt on your own head comes first. */
    private static PolisButton.Tally wantedTally() {
        ClientState.MarkRow mine = ClientState.marked().get(ClientState.selfId());

        if (mine != null && mine.hunted() && ClientState.huntAcross() > 0)
            return named(1, "polis.ui.tally_wanted_me");

        if (!ClientState.reaper())
            return NOTHING_WAITING;

        return brass(ClientState.readingCount(), "polis.ui.tally_wanted_hunts");
    }

    private static final PolisButton.Tally NOTHING_WAITING = new PolisButton.Tally(0, 0xFFF6B45C, false, "");

    private static PolisButton.Tally brass(int count, String tipKey) {
        return new PolisButton.Tally(count, 0xFFF6B45C, false, tipKey);
    }

    private static PolisButton.Tally named(int count, String tipKey) {
        return new PolisButton.Tally(count, 0xFFD4644F, true, tipKey);
    }

    /** Your reputation: the marks entered against you. */
    static int marksAgainstMe() {
        int marks = 0;

        for (String raw : ClientState.offences()) {
            String[] parts = raw.split(";");
            // Offence lines are ';' separated. Field 9 is the kind ("o" or "h"), field 8 is a flag
            // that excludes the line when true, and field 7 is the mark count added up here.
            // parseInt throws if field 7 is not a number.
            if (parts.length >= 10 && parts[9].equals("o") && !Boolean.parseBoolean(parts[8]))
                marks += Integer.parseInt(parts[7]);
        }
        return marks;
    }

    /** How many times you have been convicted. */
    static int priorsAgainstMe() {
        int priors = 0;

        for (String raw : ClientState.cases()) {
            String[] parts = raw.split(";");
            // Case lines with more than 30 fields take the flag from field 30 instead of field 12.
            // Field 7 must be "CONVICTED" for either.
            if (parts.length >= 13 && parts[7].equals("CONVICTED") && Boolean.parseBoolean(parts.length > 30 ? parts[30] : parts[12]))
                priors++;
        }
        return priors;
    }

    /**
     * Open trespass complaints. Recomputed only when the data revision moves: it reads through
     * every offence line, and the rail asks for it every frame.
     */
    private static long unansweredAt = Long.MIN_VALUE;
    private static int unanswered;

    private static int unansweredTrespasses() {
        long revision = ClientState.revision();

        // Long.MIN_VALUE stands for "never counted", so the first call always scans.
        if (revision == unansweredAt)
            return unanswered;

        int count = 0;

        for (String raw : ClientState.offences()) {
            String[] parts = raw.split(";");

            // This matches the same offence line layout as marksAgainstMe, but with kind "h".
            if (parts.length >= 10 && parts[9].equals("h") && !Boolean.parseBoolean(parts[8]))
                count++;
        }

        unansweredAt = revision;
        unanswered = count;

        return count;
    }

    // the list's share of a split, and its widest.
    private static final int LIST_SHARE = 38;
    private static final int LIST_MAX = 220;

    /** The section to return to when leaving the guide. */
    private static Section beforeGuide;

    private static final int TILE_H = 18;

    /**
     * The toast area the frame last drew, or null. A click inside it dismisses the toast and is
     * swallowed; clicks outside go on as usual.
     */
    private Rect toastArea;

    private Popover popover;

    static final int CARD_GAP = 2;

    /** The list/detail split used by panes that show a selection beside their list. */
    static Split split(Rect area, boolean chosen) {
        return Split.of(area, LIST_SHARE, LIST_MAX, chosen);
    }

    /** Adds the button back from a chosen item to its list, where the split left room for one. */
    void addBack(Split split, Runnable back) {
        if (split.back() == null)
            return;

        Rect where = split.back().withWidth(Math.min(split.back().width(), Ui.buttonWidth(f_96547_, I18n.m_118938_("polis.ui.back_list")) + 16));

        PolisButton button = new PolisButton(where, Component.m_237115_("polis.ui.back_list"), PolisButton.Style.GHOST, back);

        button.mark(Glyphs.Mark.CHEVRON_LEFT);
        button.tip("polis.ui.back_list_tip");
        m_142416_(button);
    }

    Ui.Buttons buttonsFor(int width, int rowHeight, String... keys) {
        String[] labels = new String[keys.length];

        for (int i = 0; i < keys.length; i++) {
            labels[i] = I18n.m_118938_(keys[i]);
        }
        return Ui.buttons(f_96547_, width, rowHeight, labels);
    }

    Ui.Buttons evenFor(int width, int rowHeight, String... keys) {
        String[] labels = new String[keys.length];

        for (int i = 0; i < keys.length; i++) {
            labels[i] = I18n.m_118938_(keys[i]);
        }
        return Ui.even(f_96547_, width, rowHeight, labels);
    }

    /** Segmented tabs, sized to their labels. */
    SegmentedTabs tabsFor(int width, String... keys) {
        return SegmentedTabs.of(f_96547_, width, keys);
    }

    /** Segmented tabs with a 12px minimum segment. */
    SegmentedTabs denseTabsFor(int width, String... keys) {
        return SegmentedTabs.of(f_96547_, width, 12, keys);
    }

    /** Adds the segments a SegmentedTabs was sized for. */
    void addTabs(SegmentedTabs tabs, Rect at, int chosen, IntConsumer pick) {
        for (PolisButton segment : tabs.segments(at, chosen, pick))
            m_142416_(segment);
    }

    /** Opens the charter editor for a holder. */
    void openCharter(String holderId, String holderName) {
        push(new CharterModal(holderId, holderName, this::sendSimple));
    }

    /** A holder's charter line, split once here so the readers agree on the format. */
    private static String[] charterLine(String holderId) {
        for (String line : ClientState.charters()) {
            // The split limit of 5 keeps any ';' after the fourth field inside the last part. At
            // least 3 fields are needed because field 2 is read.
            String[] parts = line.split(";", 5);

            if (parts.length >= 3 && parts[0].equals(holderId))
                return parts;
        }
        return null;
    }

    /** Whether the holder's charter is closed; false when no line is known. */
    static boolean charterClosed(String holderId) {
        String[] parts = charterLine(holderId);
        // Without a known line the charter counts as open.
        return parts != null && Boolean.parseBoolean(parts[2]);
    }

    // Follows a link to the section that shows it. Returns false when the link cannot be read;
    // a place link for another world is refused with a notice but still counts as handled.
    boolean follow(String link) {
        String argument = Link.argOf(link);

        switch (Link.kindOf(link)) {
            case "contract" -> {
                if (ClientState.byId(argument) == null)
                    return false;

                ledgerPane.select(argument);
                ledgerPane.showMine();
                showSection(Section.CONTRACTS);
            }
            case "case" -> {
                courtPane.selectCase(argument);
                showSection(Section.COURT);
            }
            case "plot" -> {
                int[] where = placeOf(argument);

                if (where == null)
                    return false;
                if (!inThisWorld(argument))
                    return true;

                showSection(Section.LAND);
                landPane.showFocus(where[0], where[1], false);
            }
            case "log" -> {
                // player:utcDay[:rest]
                String[] parts = argument.split(":", 3);

                // An argument without a colon leaves person null. The day parse then throws on ""
                // and returns false first.
                UUID person = parts.length >= 2 ? playerOf(parts[0]) : null;
                long utcDay;
                try {
                    utcDay = Long.parseLong(parts.length >= 2 ? parts[1] : "");
                } catch (NumberFormatException notADay) {
                    return false;
                }

                if (person == null)
                    return false;

                // the day is opened at its UTC noon.
                TrustProfile known = ClientState.profileOf(person);
                // utcDay counts days since the epoch. Multiplying by 86400 and adding 43200 gives
                // the second at that day's noon UTC, for example day 2 becomes 216000.
                LogView.showPerson(person, known == null ? person.toString() : known.name(), LogText.day(utcDay * 86400L + 43200L));

                landPane.showLog();

                showSection(Section.LAND);
                rebuild();
            }
            case "parcel" -> {
                int[] where = placeOf(argument);

                if (where == null)
                    return false;
                if (!inThisWorld(argument))
                    return true;

                showSection(Section.LAND);
                landPane.showFocus(where[0], where[1], true);
            }
            case "bank" -> {
                assetsPane.bank().showMovements();
                assetsPane.showCoins();
                showSection(Section.ASSETS);
            }
            case "store" -> {
                assetsPane.showGoods();
                showSection(Section.ASSETS);
            }
            case "group" -> {
                groupsPane.select(argument);
                showSection(Section.GROUPS);
            }
            case "market" -> {
                if (!argument.isEmpty())
                    marketPane.showGood(argument);

                showSection(Section.MARKET);
            }
            case "lots" -> {
                marketPane.showMine();
                showSection(Section.MARKET);
            }
            case "bench" -> {
                councilPane.showBallot();
                showSection(Section.COUNCIL);
            }
            case "toll" -> {
                assetsPane.bank().showMovements();
                assetsPane.showCoins();
                showSection(Section.ASSETS);
            }
            case "claim" ->
                showSection(Section.COURT);
            case "blood" -> {
                wantedPane.showHunt();
                showSection(Section.WANTED);
            }
            case "player" -> {
                UUID player = playerOf(argument);
                if (player == null)
                    return false;
                profilePane.showPerson(player);
                showSection(Section.PROFILE);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static UUID playerOf(String id) {
        try {
            return UUID.fromString(id);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /** Whether the link is for the world the player is in - a link without one fits everywhere. */
    private boolean inThisWorld(String argument) {
        String[] parts = argument.split(":", 3);
        // A link with no dimension, or an empty one, counts as this world. Otherwise a notice
        // names the other world and the caller treats the link as handled.
        if (parts.length < 3 || parts[2].isEmpty() || parts[2].equals(ClientState.dimension()))
            return true;

        ClientState.notice("polis.ui.plot_not_here", List.of(Worlds.name(parts[2])), false);
        return false;
    }

    /** Coordinates from a plot or parcel link argument, x:z[:dimension]. */
    private static int[] placeOf(String argument) {
        // Fields past x and z are ignored here; the dimension is read separately by inThisWorld.
        String[] parts = argument.split(":");
        if (parts.length < 2)
            return null;

        try {
            return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) };
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }

    void sendSimple(String action, String arg) {
        Net.toServer(new PolisPayloads.SimpleAction(action, arg));
    }

    /** Files a complaint behind a confirmation. */
    void confirmComplaint(String accusedName, Runnable submit) {
        push(new ConfirmModal("polis.ui.file_case", Component.m_237110_("polis.ui.confirm_complaint", accusedName), "polis.ui.file_case", false, submit));
    }

    void sendGroup(String action, String groupId, String arg) {
        Net.toServer(new PolisPayloads.GroupAction(action, groupId, arg));
    }

    /** Picks a group, and only asks when there is a real choice. */
    void chooseGroup(String titleKey, Consumer<String> action) {
        List<Group> options = ClientState.boundable();
        if (options.isEmpty())
            return;

        if (options.size() == 1) {
            action.accept(options.get(0).id().toString());
            return;
        }

        List<ChoiceModal.Option> choices = new ArrayList<>();

        for (Group group : options) {
            choices.add(new ChoiceModal.Option(group.name(), group.id().toString(), I18n.m_118938_("polis.ui.treasury_of", group.treasury())));
        }

        push(new ChoiceModal(titleKey, choices, value -> action.accept(value)));
    }

    /** Drawn after the widgets, so a label can never hide behind a control. */
    void addLabel(Rect row, String key) {
        labels.add(new LabelSpec(row, key));
    }

    @Override
    public void m_88315_(GuiGraphics raw, int mouseX, int mouseY, float partialTick) {
        Gfx graphics = new Gfx(raw, mouseX, mouseY);
        hoverX = mouseX;
        hoverY = mouseY;
        draw(graphics, raw, mouseX, mouseY, partialTick);

        // the tooltip rides the topmost stratum.
        graphics.flushTooltip(f_96547_);

        // the inspector's size readout, on top of everything.
        if (Settings.inspect()) {
            graphics.nextStratum();
            graphics.text(f_96547_, f_96543_ + "x" + f_96544_ + " @" + f_96541_.m_91268_().m_85449_() + (preview >= 0 ? "  F8" : ""), 2, f_96544_ - 9, 0xFFFF5050);
        }
    }

    private void draw(Gfx graphics, GuiGraphics raw, int mouseX, int mouseY, float partialTick) {
        Skin.window(graphics, panel);
        drawSidebarGround(graphics);
        drawHeader(graphics);

        if (topModal() == null) {
            Pane showing = paneFor(section);

            // nothing under an open popover reacts to the mouse.
            int underX = popover == null ? mouseX : -1;
            int underY = popover == null ? mouseY : -1;

            if (showing != null)
                showing.draw(graphics, underX, underY);

            graphics.nextStratum();
            renderWidgets(raw, underX, underY, partialTick);
            // Labels are drawn after renderWidgets, which is what keeps them above the controls.
            for (LabelSpec label : labels) {
                graphics.text(f_96547_, I18n.m_118938_(label.key()), label.row().x(), label.row().y(), 0xFF8F8A7F);
            }
            if (popover != null) {
                graphics.nextStratum();
                popover.draw(graphics, f_96547_, panel, mouseX, mouseY);
            }

            graphics.nextStratum();
            toastArea = Toasts.draw(graphics, f_96547_, panel);
        } else {
            // modals draw over the menu, each on its own stratum, the top one's overlay last.
            for (Modal modal : modals) {
                graphics.nextStratum();
                modal.draw(graphics, f_96547_, mouseX, mouseY);
            }

            graphics.nextStratum();
            // Modal widgets are drawn after every modal panel and before the top modal's overlay.
            renderWidgets(raw, mouseX, mouseY, partialTick);
            graphics.nextStratum();
            topModal().drawOverlay(graphics, f_96547_, mouseX, mouseY);
        }
    }

    private void drawHeader(Gfx graphics) {
        Rect header = panel.inset(2).top(HEADER_H - 3);
        Skin.band(graphics, header);
        Skin.rule(graphics, panel.x() + 1, header.bottom(), panel.right() - 1);

        Skin.tick(graphics, panel.x() + 10, panel.y() + 8, 10);
        graphics.text(f_96547_, "POLIS", brandLeft(), panel.y() + 10, 0xFFF6B45C);

        // the section title takes the room between the brand and the header buttons.
        int right = helpTile().x() - 6;
        // The title's width is never negative, even when the brand and the tiles overlap.
        int left = headerTextLeft();
        Ui.display(graphics, f_96547_, new Rect(left, panel.y() + 5, Math.max(0, right - left), 18), I18n.m_118938_(section.key), 0xFFF2EFE6);
    }

    private void buildHeader() {
        // the help tile toggles: pressed again while reading, it leaves the guide.
        boolean reading = section == Section.GUIDE;

        m_142416_(PolisButton.iconOnly(helpTile(), PolisButton.Style.SECONDARY, reading ? "polis.ui.help_close" : "polis.ui.help_open", this::toggleGuide)
                .mark(Glyphs.Mark.HELP)
                .selected(reading));

        // the scale tiles always show, disabled at either end of the range.
        int most = WindowScale.most(f_96541_);

        m_142416_(PolisButton.iconOnly(scaleDownTile(), PolisButton.Style.SECONDARY, scaleTip("polis.ui.window_smaller", most), () -> stepScale(-1))
                .mark(Glyphs.Mark.MINUS)
                .enabledWhen(() -> WindowScale.chosen(f_96541_) > 1 ? null : Component.m_237115_("polis.ui.window_smallest")));

        m_142416_(PolisButton.iconOnly(scaleUpTile(), PolisButton.Style.SECONDARY, scaleTip("polis.ui.window_larger", most), () -> stepScale(1))
                .mark(Glyphs.Mark.PLUS)
                .enabledWhen(() -> WindowScale.chosen(f_96541_) < most ? null : Component.m_237115_("polis.ui.window_largest")));

        // the close tile: a plate with a cross, warming towards red on hover.
        m_142416_(new CardButton(closeTile(), Component.m_237115_("polis.ui.close"), CardButton.Surface.BARE, (graphics, tile, hover) -> {
            Skin.plate(graphics, tile, Skin.mix(0xFF1F1F1D, 0xFF5A241B, hover), Skin.mix(0xFF191918, 0xFF3A1712, hover), Skin.mix(0xFF3A3935, 0xFFD4644F, hover));
            Skin.cross(graphics, tile.x() + tile.width() / 2, tile.y() + tile.height() / 2, 4, Skin.mix(0xFFA6A196, 0xFFF2EFE6, hover));
        }, this::m_7379_).tip(Component.m_237115_("polis.ui.close_tip")));
    }

    private void toggleGuide() {
        if (section == Section.GUIDE) {
            // If the guide was opened without a remembered section, leaving it goes to INBOX.
            showSection(beforeGuide == null ? Section.INBOX : beforeGuide);
            return;
        }

        // open the guide on the current pane's topic, when it has a shown one.
        Pane pane = paneFor(section);
        GuideTopic topic = pane == null ? null : pane.guideTopic();

        // The current pane's topic is used only if it is among the shown topics; otherwise the
        // guide keeps its current page.
        if (topic != null && GuideTopic.shown().contains(topic))
            guidePane.show(topic);

        rememberAsker();
        showSection(Section.GUIDE);
    }

    private static void rememberAsker() {
        // The guide is never remembered as its own return point, so toggling out of the guide
        // never lands on the guide again.
        if (section != Section.GUIDE)
            beforeGuide = section;
    }

    /** The section whose pane is about the topic's home page, or null. */
    private Section sectionAbout(GuideTopic topic) {
        GuideTopic home = topic.home();

        for (Section target : Section.values()) {
            Pane pane = paneFor(target);
            // GUIDE is skipped so that a page never points back at the guide itself.
            if (target != Section.GUIDE && pane != null && pane.guideTopic() == home)
                return target;
        }
        return null;
    }

    /**
     * What a page would call its destination: the section's title key and its glyph.
     * Returns null where no section answers.
     */
    String sectionKeyAbout(GuideTopic topic) {
        Section target = sectionAbout(topic);
        return target == null ? null : target.key;
    }

    String sectionIconAbout(GuideTopic topic) {
        Section target = sectionAbout(topic);
        return target == null ? null : target.icon();
    }

    /** Opens a guide page. */
    void openGuide(GuideTopic topic) {
        guidePane.show(topic);
        rememberAsker();
        showSection(Section.GUIDE);
    }

    /** Opens the bank's counter under assets. */
    void openMint() {
        assetsPane.bank().showCounter();
        assetsPane.showCoins();
        showSection(Section.ASSETS);
    }

    boolean openSectionAbout(GuideTopic topic) {
        Section target = sectionAbout(topic);
        if (target == null)
            return false;

        showSection(target);
        return true;
    }

    private Rect helpTile() {
        Rect down = scaleDownTile();
        // The help tile sits 6px left of the scale-down tile, and all header tiles are 18px
        // squares.
        return new Rect(down.x() - 6 - 18, down.y(), 18, 18);
    }

    /** The scale tiles sit left of the close tile, 3px apart. */
    private Rect scaleUpTile() {
        Rect close = closeTile();
        return new Rect(close.x() - 3 - 18, close.y(), 18, 18);
    }

    private Rect scaleDownTile() {
        Rect up = scaleUpTile();
        return new Rect(up.x() - 3 - 18, up.y(), 18, 18);
    }

    /** The tip names the action and the current scale out of the most. */
    private Component scaleTip(String key, int most) {
        return Component.m_237115_(key)
                .m_130946_(" - ")
                .m_7220_(Component.m_237110_("polis.ui.window_scale", WindowScale.chosen(f_96541_), most));
    }

    private void stepScale(int delta) {
        WindowScale.step(f_96541_, delta);
        m_232761_();
    }

    /** The brand text starts just right of the brass tick. */
    private int brandLeft() {
        return panel.x() + 10 + 6;
    }

    private int headerTextLeft() {
        return brandLeft() + f_96547_.m_92895_("POLIS") + 10;
    }

    private Rect closeTile() {
        return new Rect(panel.right() - 10 - 18, panel.y() + 6, 18, 18);
    }

    private String purseText() {
        return I18n.m_118938_("polis.ui.your_purse", ClientState.balance());
    }

    private String accountText() {
        return I18n.m_118938_("polis.ui.your_account", ClientState.account());
    }

    /** Opens your own profile. */
    private void openProfile() {
        profilePane.showMe();
        showSection(Section.PROFILE);
    }

    /** The rail's dark gradient ground, its seam against the content, and the divider above the civic rows. */
    private void drawSidebarGround(Gfx graphics) {
        Rect rail = panel.belowTop(HEADER_H).aboveBottom(STATUS_H).withWidth(sidebarWidth);

        graphics.gradient(rail.x(), rail.y(), rail.right(), rail.bottom(), 0xFF0B0B0A, 0xFF0E0E0D);
        Skin.verticalRule(graphics, panel.x() + sidebarWidth, rail.y(), rail.bottom());
        Rail laid = rail();

        Skin.rule(graphics, rail.x() + 6, laid.rule(), rail.right() - 6);
    }

    private void renderWidgets(GuiGraphics raw, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : f_169369_) {
            renderable.m_88315_(raw, mouseX, mouseY, partialTick);
        }
    }

    /** Opens a popover over the content. */
    void openPopover(Popover opened) {
        popover = opened;
    }

    /**
     * Keys while a popover is open: Tab and the arrows move, Enter runs the focused item, and
     * anything else closes it.
     */
    private boolean popoverKey(int keyCode) {
        switch (keyCode) {
            // 258 is Tab and 264 is down; 265 is up; 257 and 335 are Enter and keypad Enter.
            case 258, 264 -> popover.step(1);
            case 265 -> popover.step(-1);
            case 257, 335 -> {
                Popover.Item item = popover.focused();
                if (item != null) {
                    popover = null;
                    // The popover is cleared before the item runs, so the item may open a new
                    // popover without that popover being wiped afterwards.
                    item.run().run();
                }
            }
            // Any key other than Tab, the arrows or Enter closes the popover and is swallowed.
            default -> popover = null;
        }

        return true;
    }

    /** Hover animation state keyed by name. */
    private final Map<String, Anim.Value> hovers = new HashMap<>();
    private static final int DIGIT_ROWS = 9;

    /** Drops all hover state once it grows past 512 keys; a miss just restarts an animation. */
    private void forgetStaleHovers() {
        // Once the map holds more than 512 keys it is cleared entirely; hovers then restart from
        // 0.
        if (hovers.size() > 512)
            hovers.clear();
    }

    /** A hover value easing towards 1 while lit and 0 otherwise. */
    float hover(String key, boolean lit) {
        // The map creates each key's animation on first use, so any string works as a key.
        return hovers.computeIfAbsent(key, ignored -> new Anim.Value()).toward(lit ? 1.0F : 0.0F, 55.0F);
    }

    /**
     * Paints the sunken well under a ScrollList and its scroll bar, plus a vertical seam to the
     * right of the list when the content continues beyond it.
     */
    void listGround(Gfx graphics, ScrollList<?> list, int mouseX, int mouseY) {
        Rect area = list.area();

        Skin.well(graphics, area.inset(-2));
        list.drawBar(graphics, mouseX, mouseY);

        // The seam is drawn only when more than 10px of content lies to the right of the list.
        if (area.right() + 10 < content.right())
            Skin.verticalRule(graphics, area.right() + 6 - 1, area.y() - 2, area.bottom() + 2);
    }

    void drawEmpty(Gfx graphics, Rect area, String key, String hintKey) {
        EmptyState.draw(graphics, f_96547_, area, EmptyState.Spec.of(section.icon(), key, hintKey));
    }

    void drawEmpty(Gfx graphics, Rect area, EmptyState.Spec spec) {
        EmptyState.draw(graphics, f_96547_, area, spec);
    }

    /** The section's glyph, for panes that build their own empty state. */
    String sectionIcon() {
        return section.icon();
    }

    void line(Gfx graphics, Ui.Column column, int height, String value, int colour) {
        line(graphics, column, height, 0, value, colour);
    }

    /** One column row, or a counted drop when the column has no room left. */
    void line(Gfx graphics, Ui.Column column, int height, int gapAfter, String value, int colour) {
        if (!column.fits(height + gapAfter)) {
            Inspect.dropped(value);
            return;
        }

        Ui.text(graphics, f_96547_, column.row(height, gapAfter), value, colour);
    }

    @Override
    public boolean m_6375_(double eventX, double eventY, int button) {
        Modal modal = topModal();

        if (modal != null) {
            // widgets first; then the close tile; a click the modal does not take closes it.
            if (super.m_6375_(eventX, eventY, button))
                return true;

            // The close tile is checked after the widgets, so a widget lying over it still gets
            // the click.
            if (modal.closeTile().contains((int) eventX, (int) eventY)) {
                pop();
                return true;
            }
            // A click the modal does not claim, including one outside it, dismisses the modal.
            // Every click is consumed while a modal is open.
            if (!modal.click((int) eventX, (int) eventY))
                pop();

            return true;
        }

        if (popover != null) {
            Popover.Item item = popover.itemAt(eventX, eventY);
            boolean inside = popover.contains(eventX, eventY);

            // a click on empty space inside the popover does nothing; anything else closes it
            // without reaching what lies under it.
            if (item == null && inside)
                return true;

            // A click on an item, or anywhere outside the popover, closes it. The item runs after
            // the popover is cleared.
            popover = null;
            if (item != null)
                item.run().run();

            return true;
        }

        if (super.m_6375_(eventX, eventY, button))
            return true;

        // Clicking anywhere outside a field drops its focus.
        m_7522_(null);

        int mouseX = (int) eventX;
        int mouseY = (int) eventY;

        // a click on the toast dismisses it and goes no further.
        if (toastArea != null && toastArea.contains(mouseX, mouseY)) {
            Toasts.dismiss();
            return true;
        }

        Pane pane = paneFor(section);
        return pane != null && pane.click(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Ctrl combinations are checked before anything else. So Ctrl+0 resets the scale, while a
        // plain 0 further down opens the profile.
        if (m_96637_() && scaleKey(keyCode)) return true;

        // the inspector's preview sizes cycle on F8.
        if (Settings.inspect() && keyCode == 297) { // F8
            // F8 cycles the preview through -1 (off), 0, 1, 2, 3, 4 and back to -1.
            preview = preview + 1 >= PREVIEWS.length ? -1 : preview + 1;
            m_232761_();

            return true;
        }

        // Popover keys are taken only while no modal is open. popoverKey always returns true, so
        // any key is consumed here.
        if (popover != null && topModal() == null && popoverKey(keyCode))
            return true;

        Modal modal = topModal();

        if (modal != null) {
            if (modal.key(keyCode))
                return true;

            return super.m_7933_(keyCode, scanCode, modifiers);
        }

        // while a field has focus, only Escape and Enter go to the pane first.
        boolean typing = m_7222_() instanceof EditBox;

        boolean escape = keyCode == 256;
        boolean enter = keyCode == 257 || keyCode == 335;

        Pane pane = paneFor(section);
        // While typing, only Escape and Enter reach the pane, so ordinary keystrokes go to the
        // field.
        if (pane != null && (!typing || escape || enter) && pane.key(keyCode))
            return true;

        // Escape, or Backspace outside a field, lets the pane step back.
        boolean backspace = keyCode == 259;
        // This reads as escape || (backspace && !typing). Escape can step back even from a field,
        // but Backspace cannot.
        if (pane != null && (escape || backspace && !typing) && pane.back())
            return true;

        // Once a field has focus, any key the pane did not take goes only to the field, never to
        // section navigation.
        if (typing)
            return super.m_7933_(keyCode, scanCode, modifiers);

        // vertical arrows step sections unless the pane uses them itself.
        boolean vertical = pane != null && pane.ownsVerticalArrows();

        switch (keyCode) {
            case 48 -> { // 0
                openProfile();
                return true;
            }
            case 263 -> { // left
                stepSection(-1);
                return true;
            }
            case 262 -> { // right
                stepSection(1);
                return true;
            }
            // When the pane owns the vertical arrows, the key leaves the switch without being
            // handled. Its digit is out of range, so it ends up in the superclass handler.
            case 265 -> { // up
                if (!vertical) {
                    stepSection(-1);
                    return true;
                }
            }
            case 264 -> { // down
                if (!vertical) {
                    stepSection(1);
                    return true;
                }
            }
            case 290 -> { // F1: toggles the guide
                toggleGuide();
                return true;
            }
        }

        // the digits follow the rail order, never the enum's.
        int digit = keyCode - 49; // 1
        List<Section> rows = railRows();

        // The digit must fall within both DIGIT_ROWS and the number of rail rows. GUIDE and
        // PROFILE are never reached by a digit.
        if (digit >= 0 && digit < DIGIT_ROWS && digit < rows.size()) {
            showSection(rows.get(digit));
            return true;
        }

        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** Ctrl with minus, zero or plus (main row or keypad) steps or resets the window scale. */
    private boolean scaleKey(int keyCode) {
        switch (keyCode) {
            // 61 and 334 are = and keypad +; 45 and 333 are - and keypad -; 48 and 320 are 0 and
            // keypad 0.
            case 61, 334 -> stepScale(1);
            case 45, 333 -> stepScale(-1);
            case 48, 320 -> {
                WindowScale.reset();
                m_232761_();
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The sections that appear in the rail, in rail order. */
    private static List<Section> railRows() {
        List<Section> rows = new ArrayList<>();

        for (Section target : Section.values()) {
            if (target.place().row())
                rows.add(target);
        }
        return rows;
    }

    /** Steps through the rail and the profile card, wrapping at either end. */
    private void stepSection(int delta) {
        List<Section> walk = railRows();
        // The walk adds PROFILE after the rail rows, so the arrows also reach the card.
        walk.add(Section.PROFILE);

        int at = walk.indexOf(section);

        // From a section outside the walk, such as GUIDE, forward goes to the first row and
        // backward to PROFILE.
        if (at < 0) {
            showSection(walk.get(delta > 0 ? 0 : walk.size() - 1));
            return;
        }

        // floorMod wraps in both directions. With 10 entries, stepping -1 from index 0 gives 9.
        Section next = walk.get(Math.floorMod(at + delta, walk.size()));

        if (next == Section.PROFILE) {
            openProfile();
            return;
        }
        showSection(next);
    }

    /**
     * The next index in a list: from no selection, the first going forward and the last going
     * back; otherwise clamped to the list.
     */
    static int nextIndex(int at, int delta, int size) {
        if (at < 0)
            return delta > 0 ? 0 : size - 1;
        return Mth.m_14045_(at + delta, 0, size - 1);
    }

    @Override
    public boolean m_7979_(double eventX, double eventY, int button, double dragX, double dragY) {
        // Drags are swallowed while a popover is open.
        if (popover != null)
            return true;

        Pane pane = paneFor(section);
        if (topModal() == null && pane != null && pane.drag(eventX, eventY, button, dragX, dragY))
            return true;

        return super.m_7979_(eventX, eventY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double eventX, double eventY, int button) {
        Pane pane = paneFor(section);
        if (pane != null)
            pane.release(button);

        return super.m_6348_(eventX, eventY, button);
    }

    public boolean wheel(double mouseX, double mouseY, double amount) {
        Modal modal = topModal();

        if (modal != null) {
            modal.scroll(amount);
            return true;
        }

        // the wheel closes an open popover instead of scrolling under it.
        if (popover != null) {
            popover = null;
            return true;
        }

        Pane pane = paneFor(section);
        if (pane != null)
            pane.scroll(mouseX, mouseY, amount);

        // The wheel is always consumed, whether or not the pane scrolled.
        return true;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();

        // ask the server for fresh data every REFRESH_TICKS ticks.
        if (++refreshTicks >= REFRESH_TICKS) {
            refreshTicks = 0;
            requestSync();
        }

        long fresh = ClientState.freshComplaint();
        // A negative value means there is no new complaint to open.
        if (fresh >= 0)
            follow(Link.complaint(fresh));

        Pane showing = paneFor(section);
        if (showing != null && topModal() == null)
            showing.tick();

        refreshControls();
    }

    /**
     * Rebuilds the widgets when the data the showing modal or pane was built against has moved.
     * Never while a field has focus.
     */
    private void refreshControls() {
        // There is no rebuild while a field has focus, so data refreshes cannot disturb typing.
        if (m_7222_() instanceof EditBox)
            return;

        Modal modal = topModal();
        if (modal != null) {
            if (modal.dataRevision() != modalRevision)
                m_232761_();

            return;
        }

        Pane showing = paneFor(section);
        long revision = showing == null ? ClientState.revision() : showing.dataRevision();

        // seenRevision starts at -1, so the first tick after opening always rebuilds once.
        if (seenRevision == revision)
            return;

        seenRevision = revision;
        m_232761_();
    }

    private long seenRevision = -1;
    private long modalRevision;

    /** Ticks since the last sync request. */
    private int refreshTicks;
    private static final int REFRESH_TICKS = 40;

    @Override
    public void m_7861_() {
        for (Pane pane : panes()) {
            pane.closed();
        }
        // give the window its own scale back.
        if (f_96541_ != null)
            WindowScale.restore(f_96541_);

        super.m_7861_();
    }

    // The menu never pauses the game.
    @Override
    public boolean m_7043_() {
        // Returning false keeps the world running while the menu is open.
        return false;
    }

    /** How long ago a moment was, in whole minutes, hours or days; empty for no moment. */
    String ago(long moment) {
        if (moment <= 0)
            return "";

        // moment and now are in milliseconds. A moment in the future counts as 0 minutes, and for
        // example 90 minutes ago reads as 1 hour.
        long minutes = Math.max(0, ClientState.now() - moment) / 60_000L;

        if (minutes < 60)
            return I18n.m_118938_("polis.ui.ago_minutes", minutes);

        long hours = minutes / 60;

        return hours < 24 ? I18n.m_118938_("polis.ui.ago_hours", hours) : I18n.m_118938_("polis.ui.ago_days", hours / 24);
    }

    void requestSync() {
        // no connection, nobody to ask.
        if (Minecraft.m_91087_().m_91403_() == null)
            return;

        Net.toServer(new PolisPayloads.SimpleAction("sync", ""));
    }

    void sendLand(String action, String titleKey, String groupId, int amount) {
        Net.toServer(PolisPayloads.LandAction.single(action, titleKey, groupId, amount));
    }

    /** Sends a land action over several keys; the first key also rides as the single one. */
    void sendLandKeys(String action, List<String> keys, int amount) {
        // With no keys the single slot is sent as "".
        Net.toServer(new PolisPayloads.LandAction(action, keys.isEmpty() ? "" : keys.get(0), "", amount, keys));
    }

    void sendLandKeysFor(String action, List<String> keys, String groupId) {
        sendLandKeysFor(action, keys, groupId, 0);
    }

    void sendLandKeysFor(String action, List<String> keys, String groupId, int amount) {
        Net.toServer(new PolisPayloads.LandAction(action, keys.isEmpty() ? "" : keys.get(0), groupId, amount, keys));
    }

    /** Sends a land action over several keys with a word in the single slot. */
    void sendLandKeysNamed(String action, List<String> keys, String word) {
        Net.toServer(new PolisPayloads.LandAction(action, word, "", 0, keys));
    }

    // The amount arrives as typed text; anything unreadable counts as 0.
    void sendLandKeysAmount(String action, List<String> keys, String rawAmount) {
        sendLandKeys(action, keys, parseInt(rawAmount));
    }

    static int parseInt(String raw) {
        try {
            // Surrounding spaces are trimmed before parsing. Unreadable text, including an
            // overflowing number, gives 0.
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
