/*
 * Builds, draws and handles input for the groups tab. On one side is a scrollable list of group
 * cards, filtered by the Mine/All toggle. On the other is the page for the group whose id is held
 * in the static selectedGroupId. build lays the page out once per rebuild through layOut, stores
 * the rectangles in a Detail record and registers the buttons. draw then paints the cards and
 * whatever page parts were not built as widgets, reading the same Detail. Clicks, scrolls and
 * arrow keys change the selection or scroll one of the two ScrollLists, then ask the screen to
 * rebuild. Every group action leaves through sendGroup as a verb, a group id string and one text
 * argument.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;
import net.lordedex.client.Faces;
import net.lordedex.group.Group;
import net.lordedex.group.GroupRole;
import net.lordedex.land.Title;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.money.Currency;
import net.lordedex.post.Link;
import net.lordedex.reputation.TrustProfile;
import net.lordedex.server.GroupService;

/**
 * The groups tab: a card list of groups on the left and the selected group's page on the right —
 * treasury, land, contracts in force, the roster, and the actions open to the viewer.
 */
final class GroupsPane extends Pane {

    /**
     * Row height handed to groupRows; the height each card actually gets comes from cardHeight,
     * which drawList binds per group.
     */
    private static final int CARD_H = 36;
    private static final int CARD_GAP = 2;
    /** Size of the banner icon and of a roster face. */
    private static final int FACE = 16;
    /** Size of a stacked face on a card. */
    private static final int CARD_FACE = 8;
    /** Horizontal step between stacked faces on a card. */
    private static final int FACE_STEP = 7;
    /**
     * Cap on the faces drawn in a card's stack; drawFaceStack sums up the remaining members as
     * "+n".
     */
    private static final int FACES_SHOWN = 3;

    /** How much a stat tile shows: caption, figure and sub line; caption and figure; or one line. */
    private enum Form {
        /**
         * FULL and BARE take their heights from StatTile with and without the sub line. COMPACT is
         * a fixed 24 high, and figureWidth measures its figure at normal size rather than double.
         */
        FULL, BARE, COMPACT;

        /**
         * tilesHeight uses this once for a single row of tiles, or twice plus a 6 gap when the
         * tiles wrap to two rows.
         */
        int height() {
            return switch (this) {
                case FULL -> StatTile.height(true);
                case BARE -> StatTile.height(false);
                case COMPACT -> 24;
            };
        }
    }

    // -- Detail (the right column) ---------------------------------------------------------

    /**
     * The selected group's page, laid out once in {@link #build} and read by {@link #draw} and the
     * clicks. {@link #acts} is the bar pinned to the bottom of the page, or null when the viewer has
     * nothing to do there.
     */
    private record Detail(Rect head, boolean headLine, Form form, Rect treasury, Rect land,
            Rect contracts, Rect band, Rect roster, Rect free, Rect acts) {}

    /**
     * Static, so every GroupsPane instance shares the chosen filter and it outlives rebuilds and
     * leave().
     */
    private static Face face = Face.MINE;

    /**
     * The tab index handed to addTabs is this enum's ordinal, so the constant order must match the
     * key order passed to tabsFor in faces().
     */
    private enum Face {
        MINE("polis.ui.groups_mine"),
        ALL("polis.ui.groups_all");

        final String key;

        Face(String key) {
            this.key = key;
        }
    }

    /**
     * Inset inside the head plate, used for the banner icon, the name row and the corner keycaps.
     */
    private static final int HEAD_PAD = 4;
    /** Head with the member count and owner line. */
    private static final int HEAD_FULL = 25 + EntityChip.HEIGHT + HEAD_PAD;
    /** Head with the name alone. */
    private static final int HEAD_SHORT = 26;
    /**
     * Side of the square manage keycap at the right end of a roster row; editRect places it.
     */
    private static final int EDIT = 14;
    /** Runways longer than this many cycles read as safe. */
    private static final int LONG_RUNWAY = 8;

    /**
     * Static like face. It is resolved through selectedGroup on each use, so a group that is no
     * longer in ClientState reads as no selection.
     */
    private static UUID selectedGroupId;

    /**
     * Cards vary in height; drawList rebinds this list every frame with a per-group height
     * function.
     */
    private final ScrollList<Group> groupRows = new ScrollList<>(CARD_H, 34);
    /**
     * MEMBER_H is static, so it is initialised before this instance field even though it is
     * declared further down. The list is reset whenever the selection changes, so one group's
     * scroll position never carries over to another.
     */
    private final ScrollList<Map.Entry<UUID, GroupRole>> memberRows = new ScrollList<>(MEMBER_H);

    /**
     * Null when nothing is selected or when the split hides the page; draw, click and scroll all
     * check it before use.
     */
    private Detail detail;
    private Split split;
    /**
     * Set while drawHeader runs and read by click, so a click hits the chip as last drawn. draw
     * clears it first, so a frame that draws no chip leaves no hit area behind.
     */
    private EntityChip ownerChip;

    private static final int CARD_INSET_X = 8;
    private static final int CARD_INSET_Y = 5;

    /** Least room a member's name keeps before the trust figure and the rank word give way. */
    private static final int NAME_FLOOR = 40;

    // -- build ----------------------------------------------------------------------------

    @Override
    void build(Rect area) {
        // Stored first because pageAlone, chromeHeight and body all read content.
        this.content = area;
        Group selected = selectedGroup();
        // A lone page gets no tabs and no found button, and body then hands it the whole content
        // area.
        if (!pageAlone()) {
            buildChrome();
        }

        // The split is told whether a selection exists so it can choose between showing the list,
        // the page or both.
        split = PolisScreen.split(body(), selected != null);
        // The layout runs only when the page is actually visible; otherwise detail stays null.
        detail = selected == null || !split.showsDetail() ? null : layOut(split.detail(), selected);

        if (detail != null) {
            buildPage(selected);
        }

        // The empty list's button is built here, while drawList paints the matching text; both
        // read emptySpec so they agree.
        if (split.showsList() && shownGroups().isEmpty()) {
            buildEmptyAction(split.list());
        }
        // Registers this pane's way back to the list with the split, which back() later consults.
        screen.addBack(split, this::backToList);
    }

    /**
     * Clears the selection and the roster scroll, then rebuilds so the layout drops the page.
     */
    private void backToList() {
        selectedGroupId = null;
        memberRows.reset();
        screen.rebuild();
    }

    /** The page stands alone when the layout stacks and a group is selected. */
    private boolean pageAlone() {
        return Split.stacks(content) && selectedGroup() != null;
    }

    private void buildChrome() {
        // The chrome row is chromeHeight tall. The found button takes its measured width from the
        // right at height 18, and the tabs get what remains after a 6 gap.
        Ui.Row top = new Ui.Row(content.withHeight(chromeHeight()), 6);
        Rect foundArea = top.fromRight(foundWidth()).withHeight(18);
        screen.addWidget(new PolisButton(foundArea, Component.m_237115_("polis.ui.found_short"),
                PolisButton.Style.PRIMARY, this::promptFound));

        Rect left = top.rest();
        // Switching filters resets the card scroll because the card list changes. A rebuild
        // follows even when the same tab is picked again.
        screen.addTabs(faces(left.width()), left, face.ordinal(), gotoFace -> {
            Face next = Face.values()[gotoFace];
            if (face != next) {
                face = next;
                groupRows.reset();
            }
            screen.rebuild();
        });
    }

    /** Asks for the new group's name, showing the founding fee. */
    private void promptFound() {
        // The fee is read from the current price index when the prompt opens. The name is capped
        // at 24 characters and sent as "found" with an empty group id.
        String fee = Currency.format(GroupService.foundCost(ClientState.priceIndex()));
        screen.push(new PromptModal("polis.ui.found_group", "polis.ui.hint_group_name",
                "polis.ui.found_cost", "polis.ui.found", name -> sendGroup("found", "", name))
                .explaining(fee)
                .limit(24));
    }

    private SegmentedTabs faces(int width) {
        // Key order here fixes the tab indexes, which must follow Face ordinals.
        return screen.tabsFor(width, Face.MINE.key, Face.ALL.key);
    }

    private int foundWidth() {
        return Ui.buttonWidth(font(), I18n.m_118938_("polis.ui.found_short"));
    }

    private int chromeHeight() {
        // Tabs get the content width less the found button and its 6 gap, floored at 0. The row is
        // at least 18 tall so it never sits shorter than the button.
        int tabsWidth = Math.max(0, content.width() - foundWidth() - 6);
        return Math.max(18, faces(tabsWidth).height());
    }

    private Rect body() {
        // A lone page fills the content; otherwise the body starts below the chrome plus a 6 gap.
        return pageAlone() ? content : content.belowTop(chromeHeight() + 6);
    }

    /** One spec for the empty list's button and for {@link #drawList}. */
    private static EmptyState.Spec emptySpec() {
        // Both filters offer the found action; only the Mine state carries a hint line.
        return face == Face.MINE
                ? EmptyState.Spec.of("banner", "polis.ui.no_groups", "polis.ui.no_groups_hint").action("polis.ui.found")
                : EmptyState.Spec.of("banner", "polis.ui.no_bodies", null).action("polis.ui.found");
    }

    private void buildEmptyAction(Rect list) {
        EmptyState.Spec spec = emptySpec();
        // The button's rectangle is measured the same way drawEmpty lays out the spec, so the
        // widget lands on the drawn action.
        Rect action = EmptyState.measure(font(), list, spec).action();
        if (action != null) {
            screen.addWidget(new PolisButton(action, Component.m_237115_(spec.actionKey()),
                    PolisButton.Style.SECONDARY, this::promptFound));
        }
    }

    /**
     * Mine lists the player's groups followed by every invited group that ClientState knows. All
     * lists every known group by name.
     */
    private static List<Group> shownGroups() {
        if (face == Face.MINE) {
            List<Group> mine = ClientState.myGroups();
            // Groups with an open invitation are listed too.
            for (ClientState.Invitation invitation : ClientState.invitations()) {
                Group asked = ClientState.groupById(invitation.group());
                // An invitation whose group id is not found in ClientState adds nothing.
                if (asked != null) {
                    mine.add(asked);
                }
            }
            return mine;
        }
        // Sorting a copy leaves ClientState's own list order untouched.
        List<Group> all = new ArrayList<>(ClientState.groups());
        // Lower-casing with Locale.ROOT keeps the order the same whatever the default locale is.
        all.sort(Comparator.comparing(group -> group.name().toLowerCase(Locale.ROOT)));
        return all;
    }

    private static int runwayOf(Group group) {
        return group.runway();
    }

    private static boolean distressed(Group group) {
        return group.treasuryShort();
    }

    /** How long the given number of tax cycles lasts. */
    private static String runwayTime(int cycles) {
        // Multiplies the cycle count by the fixed cycle length 1800000 before formatting. landSub,
        // landTip and the treasury hover card use the same constant for a single cycle.
        return Ui.duration(cycles * 1800000L);
    }

    /** Red for two cycles or fewer, amber up to {@link #LONG_RUNWAY}, muted beyond. */
    private static int runwayTone(int cycles) {
        // Worked: 2 cycles gives the red tone, 5 the amber and 9 the muted one. Only
        // drawRunwayMark calls this, and only with cycles of 0 or more.
        return cycles <= 2 ? -2857905 : cycles <= LONG_RUNWAY ? -609188 : -5856874;
    }

    /** The roster list for one body — ranks first, names within a rank. */
    private static List<Map.Entry<UUID, GroupRole>> membersOf(Group group) {
        // Entries are copied so the sort leaves the group's map alone. Rank ordinal decides first,
        // then the lower-cased name; a member with no name sorts as "" and so leads its rank.
        List<Map.Entry<UUID, GroupRole>> members = new ArrayList<>(group.roles().entrySet());
        members.sort(Comparator.<Map.Entry<UUID, GroupRole>>comparingInt(entry -> entry.getValue().ordinal())
                .thenComparing(entry -> group.memberNames().getOrDefault(entry.getKey(), "").toLowerCase(Locale.ROOT)));
        return members;
    }

    /** Active contracts to which this body is a party. */
    private static List<Contract> contractsOf(Group group) {
        List<Contract> live = new ArrayList<>();
        for (Contract contract : ClientState.contracts()) {
            // Only ACTIVE contracts count; drafts, closed contracts and contracts of other parties
            // are dropped.
            if (contract.state() == ContractState.ACTIVE && contract.isParty(group.id())) {
                live.add(contract);
            }
        }
        return live;
    }

    /** Land held by this body. */
    private static List<Title> titlesOf(Group group) {
        List<Title> held = new ArrayList<>();
        for (Title title : ClientState.titles()) {
            // Calling equals on the group id means a title with a null owner simply fails the
            // test.
            if (group.id().equals(title.owner())) {
                held.add(title);
            }
        }
        return held;
    }

    private static boolean member(Group group) {
        // Without a known self id the viewer is neither member nor officer, which hides every
        // member-only control.
        UUID me = ClientState.selfId();
        return me != null && group.isMember(me);
    }

    private static boolean officer(Group group) {
        UUID me = ClientState.selfId();
        return me != null && group.canBind(me);
    }

    private static boolean invited(Group group) {
        // An invitation counts only for someone not already in the group, so a member never sees
        // accept and decline.
        return !member(group) && ClientState.invitedBy(group.id());
    }

    /**
     * The page plan. Tries the richest head and tile form first and falls back until the page fits
     * with a minimal roster; the last form is used when nothing fits.
     */
    private Detail layOut(Rect area, Group group) {
        // The action bar's height is reserved at the bottom first. The roster floor keeps room for
        // up to three member rows.
        int acts = actsHeight(group);
        int floor = rosterHeight(Math.min(group.size(), ROSTER_FLOOR));
        // Four attempts from richest to leanest: full head with FULL tiles, then the short head
        // with FULL, BARE and COMPACT tiles.
        boolean[] lines = {true, false, false, false};
        Form[] forms = {Form.FULL, Form.FULL, Form.BARE, Form.COMPACT};

        // If no attempt fits, the last and leanest plan is used anyway.
        int chosen = forms.length - 1;
        for (int index = 0; index < forms.length; index++) {
            // need is head + 6 under the chrome + tiles + 6 + the band + the roster floor + the
            // bar. The first attempt whose need fits the area height wins.
            int need = headHeight(lines[index]) + UNDER_CHROME
                    + tilesHeight(group, forms[index], area.width()) + 6 + BAND_H + floor + acts;
            if (need <= area.height()) {
                chosen = index;
                break;
            }
        }
        boolean line = lines[chosen];
        Form form = forms[chosen];

        Ui.Column column = new Ui.Column(area);
        // Each row is clamped to what the column has left, so a short area yields shrunken
        // rectangles rather than overflow.
        Rect head = column.row(Math.min(column.remaining(), headHeight(line)), 6);
        Rect tiles = column.row(Math.max(0, Math.min(column.remaining(),
                tilesHeight(group, form, area.width()))), 6);
        Rect[] three = tileRects(group, form, tiles);

        // Height still free above the action bar, floored at 0.
        int left = Math.max(0, column.remaining() - acts);
        Rect band = null;
        // The roster heading band is kept when it still leaves the roster floor. When a richer
        // plan than the last fitted, it only needs its own 14.
        if (left - BAND_H >= floor || chosen < forms.length - 1 && left >= BAND_H) {
            band = column.row(BAND_H);
        }
        // The roster takes what is left above the bar, capped at the height of every member. A
        // small group therefore leaves a free strip below it.
        int room = Math.max(0, column.remaining() - acts);
        Rect roster = column.row(Math.min(room, rosterHeight(group.size())));
        // Whatever is left between the roster and the action bar.
        int freeTop = roster.bottom() + 6;
        int freeBottom = area.bottom() - acts;
        Rect free = new Rect(area.x(), freeTop, area.width(), Math.max(0, freeBottom - freeTop));
        // acts includes the 6 gap above the bar, while the bar itself is the bottom 18 of the
        // area.
        Rect bar = acts == 0 ? null : area.bottom(18);

        return new Detail(head, line, form, three[0], three[1], three[2], band, roster, free, bar);
    }

    private static int headHeight(boolean line) {
        return line ? HEAD_FULL : HEAD_SHORT;
    }

    /**
     * A roster row is one avatar at FACE size plus 2.
     */
    private static final int MEMBER_H = Avatar.outer(FACE) + 2;
    /** Members the layout keeps room for before squeezing the tiles. */
    private static final int ROSTER_FLOOR = 3;

    private static int rosterHeight(int rows) {
        // Worked: three rows take 3 × MEMBER_H + 6. The 6 pays for the 3 inset on each side in
        // drawRoster.
        return rows * MEMBER_H + 6;
    }

    /** The action bar shows only for members and invited players. */
    private static int actsHeight(Group group) {
        // 18 for the buttons plus a 6 gap; 0 removes the bar from the layout.
        return !member(group) && !invited(group) ? 0 : 18 + 6;
    }

    private int tilesHeight(Group group, Form form, int width) {
        // When the tiles do not fit one row, treasury sits above land and contracts, with a 6 gap
        // between the rows.
        return oneRow(group, form, width) ? form.height() : form.height() * 2 + 6;
    }

    /** Whether the three tiles fit one row at their preferred widths. */
    private boolean oneRow(Group group, Form form, int width) {
        int[] prefs = tilePrefs(group, form);
        // The 12 covers the two 6 gaps between three tiles. Worked: preferences of 80, 60 and 70
        // fit a width of 222 exactly.
        return prefs[0] + prefs[1] + prefs[2] + 12 <= width;
    }

    private Rect[] tileRects(Group group, Form form, Rect block) {
        if (oneRow(group, form, block.width())) {
            // Ui.share divides the width by these preferences. Treasury and land take their cells,
            // and contracts takes the rest of the row.
            int[] cells = Ui.share(block.width(), 6, tilePrefs(group, form));
            Ui.Row three = new Ui.Row(block, 6);
            Rect treasury = three.cell(cells[0]);
            Rect land = three.cell(cells[1]);
            return new Rect[] {treasury, land, three.rest()};
        }

        // Two rows: treasury across the top, land and contracts side by side below.
        Rect treasury = block.withHeight(Math.min(block.height(), form.height()));
        // The lower row starts one tile height plus the gap below the top, clamped to the block
        // height, and is split into two columns.
        Rect lower = block.belowTop(Math.min(block.height(), form.height() + 6));
        Rect[] halves = lower.columns(6);
        return new Rect[] {treasury, halves[0], halves[1]};
    }

    /** Preferred widths in [treasury, land, trade] order. */
    private int[] tilePrefs(Group group, Form form) {
        // Each tile adds 12 of padding. Members also keep 43 beside the treasury figure for the
        // two money keycaps, the same room as MONEY_KEEP.
        int pad = 12;
        int keep = member(group) ? 43 : 0;
        int treasury = Math.max(font().m_92895_(I18n.m_118938_("polis.ui.treasury")),
                figureWidth(Currency.format(group.treasury()), form));
        int cycles = runwayOf(group);
        // FULL widens the tile for its sub line. Outside FULL, a known runway adds 20 for the mark
        // plus the width of the "~time" stamp, since drawRunwayMark then draws the stamp on the
        // caption row.
        if (form == Form.FULL) {
            treasury = Math.max(treasury, font().m_92895_(treasurySub(group)));
        } else if (cycles >= 0) {
            // Room for the runway mark and its "~time" stamp.
            treasury += 20 + font().m_92895_("~" + runwayTime(cycles));
        }
        int land = Math.max(font().m_92895_(I18n.m_118938_("polis.ui.group_land")),
                figureWidth(landFigure(group), form));
        int trade = Math.max(font().m_92895_(I18n.m_118938_("polis.ui.group_contracts_title")),
                figureWidth(String.valueOf(contractsOf(group).size()), form));
        if (form == Form.FULL) {
            land = Math.max(land, font().m_92895_(landSub(group)));
            trade = Math.max(trade, font().m_92895_(I18n.m_118938_("polis.ui.group_in_force")));
        }
        return new int[] {treasury + pad + keep, land + pad, trade + pad};
    }

    /** Figures draw at double size except in the compact form. */
    private int figureWidth(String figure, Form form) {
        // Measures with Gfx.bigWidth at scale 2 so the width matches the double-size drawing.
        return form == Form.COMPACT ? font().m_92895_(figure) : Gfx.bigWidth(font(), figure, 2);
    }

    /** The invite and charter keycaps in the head's top right corner. */
    private Rect[] headTiles(Rect head) {
        // The charter keycap sits at the right inside the padding, with the invite keycap 3 to its
        // left; both are 18 square.
        int right = head.right() - HEAD_PAD;
        int top = head.y() + HEAD_PAD;
        Rect access = new Rect(right - 18, top, 18, 18);
        Rect invite = new Rect(access.x() - 3 - 18, top, 18, 18);
        return new Rect[] {invite, access};
    }

    /** The deposit and withdraw keycaps, pinned to the treasury tile's right edge. */
    private static Rect[] moneyRects(Rect tile) {
        // Vertically centred in the tile. The withdraw keycap sits 1 + 3 in from the right edge
        // and deposit 3 further left, 43 in all.
        int top = tile.y() + (tile.height() - 18) / 2;
        Rect out = new Rect(tile.right() - 1 - 3 - 18, top, 18, 18);
        Rect in = new Rect(out.x() - 3 - 18, top, 18, 18);
        return new Rect[] {in, out};
    }

    private Rect nameRow(Rect head, Group group) {
        // The name starts past the banner icon and a 6 gap. For members it stops 6 before the
        // invite keycap, otherwise at the padding.
        int left = head.x() + HEAD_PAD + FACE + 6;
        int right = member(group) ? headTiles(head)[0].x() - 6 : head.right() - HEAD_PAD;
        return new Rect(left, head.y() + HEAD_PAD, Math.max(0, right - left), 18);
    }

    private void buildPage(Group group) {
        // The id string is captured here so the charter callback does not rebuild it.
        String id = group.id().toString();

        // Every head and money keycap is built only for members.
        if (member(group)) {
            Rect[] tiles = headTiles(detail.head());

            // enabledWhen takes a supplier that yields the refusal reason, or null while the
            // keycap may be used. Invite checks officer rank first, then whether anyone online is
            // left to ask.
            PolisButton invite = PolisButton.iconOnly(tiles[0], PolisButton.Style.SECONDARY,
                    "polis.ui.group_invite", () -> inviteTo(group)).mark(Glyphs.Mark.PLUS)
                    .enabledWhen(() -> !officer(group) ? Component.m_237115_("polis.ui.why_officers_invite")
                            : !anyInvitable(group) ? Component.m_237115_("polis.ui.why_nobody_to_invite") : null);
            screen.addWidget(invite);

            PolisButton charter = PolisButton.iconOnly(tiles[1], PolisButton.Style.SECONDARY,
                    "polis.ui.charter", () -> screen.openCharter(id, group.name())).icon("gate")
                    .tip(Component.m_237115_("polis.ui.charter"),
                    Component.m_237110_("polis.ui.charter_who", group.name()));
            charter.enabledWhen(() -> officer(group)
                    ? null : Component.m_237115_("polis.ui.why_officers_access"));
            screen.addWidget(charter);

            // Deposit needs spendable coin. Withdraw needs an officer and a positive treasury,
            // read fresh through treasuryOf each time it is checked.
            Rect[] money = moneyRects(detail.treasury());
            screen.addWidget(PolisButton.iconOnly(money[0], PolisButton.Style.SECONDARY,
                    "polis.ui.treasury_in", () -> promptAmount(group, "deposit", "polis.ui.deposit"))
                    .mark(Glyphs.Mark.IN)
                    .enabledWhen(() -> ClientState.spendable() > 0
                            ? null : Component.m_237115_("polis.err.no_coin")));
            screen.addWidget(PolisButton.iconOnly(money[1], PolisButton.Style.SECONDARY,
                    "polis.ui.treasury_out", () -> promptAmount(group, "withdraw", "polis.ui.withdraw"))
                    .mark(Glyphs.Mark.OUT)
                    .enabledWhen(() -> !officer(group)
                            ? Component.m_237115_("polis.ui.why_officers_withdraw")
                            : treasuryOf(group) > 0 ? null
                                    : Component.m_237115_("polis.ui.why_treasury_empty")));

        }

        // Land and contracts tiles become buttons only when there is something to open. draw
        // paints the plain tile under the opposite condition, so both checks must change together.
        if (!titlesOf(group).isEmpty()) {
            screen.addWidget(StatTile.button(font(), detail.land(), landSpec(group, detail.form()),
                    Component.m_237115_("polis.ui.group_land_go"), () -> openLand(group))
                    .tip(Component.m_237115_("polis.ui.group_land_go"),
                            Component.m_237113_(landTip(group))));
        }
        if (!contractsOf(group).isEmpty()) {
            // The tile is captured so the popover opens anchored below it.
            Rect tile = detail.contracts();
            screen.addWidget(StatTile.button(font(), tile, contractsSpec(group, detail.form()),
                    Component.m_237115_("polis.ui.group_contracts_go"),
                    () -> openContracts(group, tile)));
        }
        // Runs even with no bar; buildActs returns at once on null.
        buildActs(group, detail.acts());
    }

    /**
     * The action bar: accept or decline for an invited player; otherwise leave (or disband for the
     * owner) followed by any hand-over action.
     */
    private void buildActs(Group group, Rect bar) {
        if (bar == null) {
            return;
        }

        String id = group.id().toString();
        Ui.Row row = new Ui.Row(bar, 6);
        // An invited player gets accept at the far right and decline left of it, each clamped to
        // the row's remaining width. Returning here skips leave and hand-over.
        if (invited(group)) {
            Rect accept = row.fromRight(Math.min(row.available(),
                    Ui.buttonWidth(font(), I18n.m_118938_("polis.ui.accept"))));
            Rect decline = row.fromRight(Math.min(row.available(),
                    Ui.buttonWidth(font(), I18n.m_118938_("polis.ui.decline"))));
            screen.addWidget(new PolisButton(accept, Component.m_237115_("polis.ui.accept"),
                    PolisButton.Style.PRIMARY, () -> sendGroup("accept", id, "")));
            screen.addWidget(new PolisButton(decline, Component.m_237115_("polis.ui.decline"),
                    PolisButton.Style.SECONDARY, () -> sendGroup("decline", id, "")));
            return;
        }

        // The owner disbands rather than leaves, which changes the key, the confirm text and the
        // verb sent.
        boolean owner = ClientState.selfId() != null
                && ClientState.selfId().equals(group.owner());
        String key = owner ? "polis.ui.group_disband" : "polis.ui.group_leave";
        Rect cell = row.fromRight(Math.min(row.available(),
                Ui.buttonWidth(font(), I18n.m_118938_(key))));
        // Leaving clears the selection inside the confirm callback, so cancelling the dialog keeps
        // the page open.
        PolisButton act = new PolisButton(cell, Component.m_237115_(key), PolisButton.Style.DANGER,
                () -> {
                    screen.push(new ConfirmModal(key, Component.m_237110_(
                            owner ? "polis.ui.confirm_disband" : "polis.ui.confirm_leave", group.name()),
                            key, true, () -> {
                        sendGroup(owner ? "disband" : "leave", id, "");
                        // A leaver no longer belongs on this page.
                        if (!owner) {
                            selectedGroupId = null;
                            memberRows.reset();
                        }
                    }));
                });
        // Disband names its first blocker before it is pressed.
        if (owner) {
            // disbandBlocker returns null when nothing stands in the way; otherwise its first
            // reason is attached to the button.
            act.refused(disbandBlocker(group));
        }
        screen.addWidget(act);
        // The hand-over button takes the next cell to the left in the same row.
        buildHandOver(group, row, owner, id);
    }

    /**
     * The hand-over action, if any: the named heir takes over, the owner withdraws a pending offer,
     * or the successor succeeds once succession is open.
     */
    private void buildHandOver(Group group, Ui.Row row, boolean owner, String id) {
        // With no self id none of the three cases can be tested.
        UUID me = ClientState.selfId();
        if (me == null) {
            return;
        }

        final PolisButton.Style style;
        final String key;
        final String action;
        // Checked in this order: the named heir takes over, then an owner with an heir pending may
        // withdraw the offer, then the successor may succeed once succession is open at the
        // current time.
        if (me.equals(group.heir())) {
            style = PolisButton.Style.PRIMARY;
            key = "polis.ui.group_take_over";
            action = "take_over";
        } else if (owner && group.heir() != null) {
            style = PolisButton.Style.SECONDARY;
            key = "polis.ui.group_offer_withdraw";
            action = "transfer_withdraw";
        } else if (me.equals(group.successor()) && group.successionOpen(ClientState.now())) {
            style = PolisButton.Style.PRIMARY;
            key = "polis.ui.group_succeed";
            action = "succeed";
        } else {
            return;
        }

        // Clamped to the row's remaining room; zero width means the row is full and the button is
        // dropped.
        Rect cell = row.fromRight(Math.min(row.available(), Ui.buttonWidth(font(), I18n.m_118938_(key))));
        if (cell.width() <= 0) {
            return;
        }

        // Withdrawing an offer sends at once. Taking over and succeeding first ask for
        // confirmation, naming the group and its owner.
        String confirm = action.equals("transfer_withdraw") ? null
                : action.equals("succeed") ? "polis.ui.confirm_succeed" : "polis.ui.confirm_take_over";
        screen.addWidget(new PolisButton(cell, Component.m_237115_(key), style, () -> {
            if (confirm == null) {
                sendGroup(action, id, "");
                return;
            }
            screen.push(new ConfirmModal(key,
                    Component.m_237110_(confirm, group.name(), group.ownerName()),
                    key, true, () -> sendGroup(action, id, "")));
        }));
    }

    // -- invite ---------------------------------------------------------------------------

    /** What stops the owner from disbanding, or null: contracts, debts, land, then coin. */
    private static Component disbandBlocker(Group group) {
        // Checks in a fixed order and returns the first hit: active contracts, any debt the group
        // pays, held land, then a positive treasury.
        UUID id = group.id();
        if (!contractsOf(group).isEmpty()) {
            return Component.m_237115_("polis.err.group_bound");
        }
        for (ClientState.Debt debt : ClientState.debts()) {
            if (id.equals(debt.payer())) {
                return Component.m_237115_("polis.err.group_owes");
            }
        }
        if (!titlesOf(group).isEmpty()) {
            return Component.m_237115_("polis.err.group_holds_land");
        }
        if (group.treasury() > 0) {
            return Component.m_237110_("polis.err.group_holds_coin",
                    Currency.format(group.treasury()));
        }
        return null;
    }

    /** Online players not already in the group. */
    private static List<NamePickerModal.Entry> invitable(Group group) {
        List<NamePickerModal.Entry> options = new ArrayList<>();
        // Names are compared with inGroup, ignoring case, because picker entries carry names
        // rather than ids.
        for (NamePickerModal.Entry entry : NamePickerModal.online(false)) {
            if (!inGroup(group, entry.name())) {
                options.add(entry);
            }
        }
        return options;
    }

    private static boolean anyInvitable(Group group) {
        // The same filter as invitable, but it stops at the first match; the invite keycap asks it
        // every time it checks whether it is enabled.
        return NamePickerModal.online(false).stream().anyMatch(entry -> !inGroup(group, entry.name()));
    }

    /** The group's current coin, read fresh from the client state when available. */
    private static int treasuryOf(Group group) {
        // Falls back to the group captured when the button was built if ClientState no longer has
        // it.
        Group now = ClientState.groupById(group.id());
        return now == null ? group.treasury() : now.treasury();
    }

    private void inviteTo(Group group) {
        List<NamePickerModal.Entry> options = invitable(group);
        // The picked name becomes the argument of the "invite" verb.
        screen.push(new NamePickerModal("polis.ui.group_invite", options,
                name -> sendGroup("invite", group.id().toString(), name)));
    }

    /** Case-insensitive check against the group's member names. */
    private static boolean inGroup(Group group, String name) {
        // Matches against display names, not ids, so two players whose names differ only in case
        // count as the same.
        for (String member : group.memberNames().values()) {
            if (member.equalsIgnoreCase(name)) {
                return true;
            }
        }

        return false;
    }

    // -- members --------------------------------------------------------------------------

    private void confirmRemoval(Group group, String name) {
        // The member is named in the confirm text and addressed by name in the "remove" verb.
        screen.push(new ConfirmModal("polis.ui.group_remove",
                Component.m_237110_("polis.ui.confirm_remove", name, group.name()),
                "polis.ui.group_remove", true,
                () -> sendGroup("remove", group.id().toString(), name)));
    }

    private void promptAmount(Group group, String action, String titleKey) {
        // The prompt takes numbers only; the amount goes to the server as the text argument of
        // deposit or withdraw.
        screen.push(new PromptModal(titleKey, "polis.ui.hint_amount",
                "polis.ui.explain_treasury", titleKey,
                amount -> sendGroup(action, group.id().toString(), amount))
                .numeric());
    }

    // -- navigation -----------------------------------------------------------------------

    /** Opens the map at the middle of the group's land, preferring the current dimension. */
    private void openLand(Group group) {
        // Nothing to open when the group holds no land.
        List<Title> held = titlesOf(group);
        if (held.isEmpty()) {
            return;
        }

        // Titles in the player's current dimension are preferred; if there are none, all held
        // titles are used.
        List<Title> here = new ArrayList<>();
        for (Title title : held) {
            if (title.dimension().equals(ClientState.dimension())) {
                here.add(title);
            }
        }

        // The map follows a parcel link at the anchor title's block coordinates and dimension.
        Title anchor = MapSearch.middleOf(here.isEmpty() ? held : here);
        screen.follow(Link.parcel(anchor.blockX(), anchor.blockZ(), anchor.dimension()));
    }

    /** A popover listing the group's contracts in force, each a link to its page. */
    private void openContracts(Group group, Rect tile) {
        // One entry per active contract, each following that contract's link.
        List<Popover.Item> items = new ArrayList<>();
        for (Contract contract : contractsOf(group)) {
            items.add(new Popover.Item(Component.m_237113_(contract.title()),
                    () -> screen.follow(Link.contract(contract.id()))));
        }
        // Anchored at the tile's bottom-left corner, under the contracts heading.
        screen.openPopover(new Popover(I18n.m_118938_("polis.ui.group_contracts_title"),
                List.of(I18n.m_118938_("polis.ui.group_contracts_go")), items,
                tile.x(), tile.bottom()));
    }

    // -- presentation ---------------------------------------------------------------------

    /** The treasury's sub line: how long it lasts, or that no tax is due. */
    private String treasurySub(Group group) {
        // A negative runway means no tax is due, so no duration is shown.
        int cycles = runwayOf(group);
        return cycles < 0
                ? I18n.m_118938_("polis.ui.group_no_tax")
                : I18n.m_118938_("polis.ui.group_lasts", runwayTime(cycles));
    }

    private StatTile.Spec treasurySpec(Group group, Form form) {
        // The figure is tinted by distress, and the sub line appears only in FULL.
        return StatTile.Spec.of(I18n.m_118938_("polis.ui.treasury"),
                Currency.format(group.treasury()),
                distressed(group) ? -2857905 : -609188,
                form == Form.FULL ? treasurySub(group) : null);
    }

    private static String landFigure(Group group) {
        // Pluralised on the number of holdings.
        return Plural.get("polis.ui.group_plots", group.holdings());
    }

    private static String landSub(Group group) {
        // Zero or negative holdings read as no land.
        if (group.holdings() <= 0) {
            return I18n.m_118938_("polis.ui.group_no_land");
        }
        // With upkeep, shows the amount per cycle and the cycle length; without it, shows the
        // tax-free line.
        return group.upkeep() > 0
                ? I18n.m_118938_("polis.ui.group_tax_every",
                        group.upkeep(), Ui.duration(1800000L))
                : Plural.get("polis.ui.group_tax_free", 16);
    }

    private static String landTip(Group group) {
        // The tooltip uses the same cycle length and upkeep that landSub and the hover card show.
        return Plural.get("polis.ui.group_land_tip", 16, 16,
                Ui.duration(1800000L), group.upkeep());
    }

    private static StatTile.Spec landSpec(Group group, Form form) {
        return StatTile.Spec.of(I18n.m_118938_("polis.ui.group_land"),
                landFigure(group),
                -856090, form == Form.FULL ? landSub(group) : null);
    }

    private static StatTile.Spec contractsSpec(Group group, Form form) {
        return StatTile.Spec.of(I18n.m_118938_("polis.ui.group_contracts_title"),
                String.valueOf(contractsOf(group).size()),
                -856090,
                form == Form.FULL ? I18n.m_118938_("polis.ui.group_in_force") : null);
    }

    // -- draw -----------------------------------------------------------------------------

    @Override
    void draw(Gfx graphics, int mouseX, int mouseY) {
        // Reset every frame; drawHeader sets it again only when the chip fits.
        ownerChip = null;

        if (split == null) {
            return;
        }

        // Cards draw first, then the page.
        if (split.showsList()) {
            drawList(graphics, split.list(), mouseX, mouseY);
        }

        if (!split.showsDetail()) {
            return;
        }

        Group selected = selectedGroup();
        // A group that vanished since build, or a page never laid out, draws the select-a-group
        // placeholder instead.
        if (selected == null || detail == null) {
            screen.drawEmpty(graphics, split.detail(), EmptyState.Spec.of("banner", "polis.ui.select_group", null));
            return;
        }

        // Header and treasury always draw by hand; the treasury tile is never a widget.
        drawHeader(graphics, selected);
        drawTreasury(graphics, selected, mouseX, mouseY);

        // Tiles with something to open were built as buttons; the rest draw plain.
        if (titlesOf(selected).isEmpty()) {
            StatTile.draw(graphics, font(), detail.land(), landSpec(selected, detail.form()));
        }
        if (contractsOf(selected).isEmpty()) {
            StatTile.draw(graphics, font(), detail.contracts(), contractsSpec(selected, detail.form()));
        }
        if (detail.band() != null) {
            Rect band = detail.band();
            Ui.divider(graphics, band.x(), band.y(), band.right());
            Ui.heading(graphics, font(), band.belowTop(4).withHeight(9),
                    I18n.m_118938_("polis.ui.group_roster"));
            Ui.numberRight(graphics, font(), band.belowTop(4).withHeight(9),
                    String.valueOf(selected.size()), -7370113);
        }
        drawRoster(graphics, selected, mouseX, mouseY);
        drawRosterHint(graphics, selected);
    }

    // -- card ----------------------------------------------------------------------------

    private void drawList(Gfx graphics, Rect panel, int mouseX, int mouseY) {
        // Groups are recomputed each frame. The title width is worked out once and used for every
        // card height.
        List<Group> list = shownGroups();
        int titleWidth = cardTitleWidth(panel);
        // Binding with a height function lets two-line names get taller cards.
        groupRows.bind(panel, list, group -> cardHeight(group, titleWidth));
        screen.listGround(graphics, groupRows, mouseX, mouseY);

        if (list.isEmpty()) {
            screen.drawEmpty(graphics, panel, emptySpec());
            return;
        }

        // Clipped to the panel so partly scrolled cards are cut at its edges; the clip is turned
        // off after the loop.
        graphics.enableScissor(panel.x(), panel.y(), panel.right(), panel.bottom());
        for (int index = 0; index < list.size(); index++) {
            Group group = list.get(index);
            Rect row = groupRows.rowAt(index);
            // Cards wholly outside the visible area are skipped.
            if (!groupRows.showing(row)) {
                continue;
            }

            drawCard(graphics, panel, row, group, mouseX, mouseY);
        }
        graphics.disableScissor();
    }

    private void drawCard(Gfx graphics, Rect panel, Rect row, Group group, int mouseX, int mouseY) {
        // Hover is animated per group id. The cursor must be inside both the panel and the row,
        // because a row scrolled past the panel edge can still contain the point.
        float hovered = screen.hover("group:" + group.id(), panel.contains(mouseX, mouseY) && row.contains(mouseX, mouseY));
        boolean bad = distressed(group);
        // An open invitation outranks the distress colour.
        boolean asked = ClientState.invitedBy(group.id());
        // An invited group keeps the normal accent even when its treasury is short.
        Skin.card(graphics, row, hovered, group.id().equals(selectedGroupId),
                bad && !asked ? -2857905 : -609188);

        Rect content = row.inset(CARD_INSET_X, CARD_INSET_Y);
        // The banner icon is centred on the whole row height, whatever the number of title lines.
        graphics.icon("banner", content.x(), row.y() + (row.height() - FACE) / 2);

        Rect text = content.rightOf(FACE + 6);
        int titled = drawCardTitle(graphics, text, group.name());

        // The info line under the name: faces or a status on the left, the purse on the right.
        Rect under = text.belowTop(9 * titled + 1).withHeight(Avatar.outer(CARD_FACE));
        Rect glance = under.offset(0, 1).withHeight(9);
        String purse = Currency.format(group.treasury());
        // Room for the left part is the width less the purse and a 6 gap. It can be negative; the
        // uses below clamp or test it.
        int room = under.width() - font().m_92895_(purse) - 6;

        // An invitation or a distress warning replaces the face stack.
        if (asked || bad) {
            String said = asked
                    ? I18n.m_118938_("polis.ui.group_asked")
                    : I18n.m_118938_("polis.ui.group_lasts", runwayTime(runwayOf(group)));
            // A runway warning too long for its room takes the whole line and drops the purse.
            if (bad && !asked && font().m_92895_(said) > room) {
                Ui.text(graphics, font(), glance, said, -2857905);
                return;
            } else {
                // Cut to the room left of the purse, floored at 0.
                Ui.text(graphics, font(), glance.withWidth(Math.max(0, room)), said,
                        asked ? -609188 : -2857905);
            }
        } else {
            drawFaceStack(graphics, group, under, room);
        }

        // The purse is right-aligned and turns red when the treasury is short.
        Ui.numberRight(graphics, font(), glance, purse, bad ? -2857905 : -609188);
    }

    /** Up to {@link #FACES_SHOWN} overlapping member faces, then "+n" for the rest. */
    private void drawFaceStack(Gfx graphics, Group group, Rect under, int room) {
        // Roster order puts the owner's face first.
        List<Map.Entry<UUID, GroupRole>> members = membersOf(group);
        int shown = Math.min(FACES_SHOWN, members.size());
        // Back to front, so each earlier face sits on top of the next.
        for (int index = shown - 1; index >= 0; index--) {
            UUID id = members.get(index).getKey();
            // Faces step 7 apart while each is wider, so they overlap.
            int x = under.x() + index * FACE_STEP;
            // Whole faces only.
            if (x + Avatar.outer(CARD_FACE) > under.x() + room) {
                continue;
            }
            Avatar.draw(graphics, id, group.memberNames().getOrDefault(id, ""), x, under.y(), CARD_FACE, false);
        }

        // Counts members beyond the first three even if some of those three were skipped for room.
        // Worked: 5 members give three faces and "+2".
        int rest = members.size() - shown;
        if (rest <= 0 || shown == 0) {
            return;
        }

        // Just past the right edge of the third face, plus 3.
        int after = under.x() + Avatar.outer(CARD_FACE) + (shown - 1) * FACE_STEP + 3;
        String more = "+" + rest;
        if (after + font().m_92895_(more) <= under.x() + room) {
            graphics.text(font(), more, after, under.y() + 2, -7370113, false);
        }
    }

    private static int cardTitleWidth(Rect list) {
        // Worked: a list 200 wide gives titles 200 − 16 − 16 − 6 = 162.
        return Math.max(0, list.width() - FACE - FACE - 6);
    }

    private int cardHeight(Group group, int titleWidth) {
        // Base 34 plus 9 for each title line past the first, so a two-line name makes a card 43
        // tall.
        return 34 + (titleLines(group.name(), titleWidth).size() - 1) * 9;
    }

    private List<String> titleLines(String name, int titleWidth) {
        // At most two lines. An empty result still counts as one line, so the card keeps its base
        // height.
        List<String> lines = Ui.wrap(font(), name, titleWidth, 2);
        return lines.isEmpty() ? List.of("") : lines;
    }

    /** Draws the card's name over up to two lines and returns the line count. */
    private int drawCardTitle(Gfx graphics, Rect text, String name) {
        List<String> lines = titleLines(name, text.width());
        for (int index = 0; index < lines.size(); index++) {
            Ui.title(graphics, font(), new Rect(text.x(), text.y() + index * 9, text.width(), 9), lines.get(index));
        }
        // When the name needs more lines than the two drawn, the whole name is offered over the
        // title area.
        if (Ui.lineCount(font(), name, text.width()) > lines.size()) {
            Ui.offerWhole(graphics, font(), new Rect(text.x(), text.y(), text.width(), lines.size() * 9), name,
                    text.width());
        }
        return lines.size();
    }

    // -- detail --------------------------------------------------------------------------

    private static final int BAND_H = 14;
    private static final int UNDER_CHROME = 6;
    /**
     * 43 = 1 + 3 + 18 + 3 + 18, the span moneyRects uses; the literal 43 in tilePrefs must stay
     * equal to it.
     */
    private static final int MONEY_KEEP = 43;

    private void drawHeader(Gfx graphics, Group group) {
        Rect head = detail.head();
        Skin.plate(graphics, head);
        // The banner icon sits one pixel below the padding to line up with the name.
        graphics.icon("banner", head.x() + HEAD_PAD, head.y() + HEAD_PAD + 1);

        Rect name = nameRow(head, group);
        Ui.display(graphics, font(), name, group.name(), -856090);
        // The short head holds only the name.
        if (!detail.headLine()) {
            return;
        }

        // Member count and owner caption, followed by the owner's chip where it fits.
        int y = name.bottom() + 3;
        // Centres the 9-high text against the chip's height.
        int textY = y + (EntityChip.HEIGHT - 9) / 2 + 1;
        String lead = Plural.get("polis.ui.group_members", group.size()) + " \u00b7 "
                + I18n.m_118938_("polis.ui.group_owner");
        int right = head.right() - HEAD_PAD;
        // The lead text is cut to the width between the name's left edge and the padding.
        int leadWidth = Math.min(font().m_92895_(lead), Math.max(0, right - name.x()));
        Ui.fitted(graphics, font(), lead, name.x(), textY, leadWidth, -7370113);
        // The chip goes 3 after the lead and gets the rest of the width, but only when some room
        // remains and the owner is known.
        int chipX = name.x() + leadWidth + 3;
        if (chipX < right && group.owner() != null) {
            ownerChip = new EntityChip(group.owner(), group.ownerName());
            ownerChip.draw(graphics, font(), chipX, y, right - chipX);
        }
    }

    private void drawTreasury(Gfx graphics, Group group, int mouseX, int mouseY) {
        Rect tile = detail.treasury();
        // Members keep room for the money keycaps so the figure never runs under them.
        int keep = member(group) ? MONEY_KEEP : 0;
        StatTile.draw(graphics, font(), tile, treasurySpec(group, detail.form()), keep);

        int cycles = runwayOf(group);
        boolean bad = distressed(group);
        if (bad) {
            // A faint red wash over a treasury that cannot cover its tax.
            Rect wash = tile.inset(1);
            // Inset by 1 so the tile's frame stays visible; alpha 28 keeps the figure readable.
            graphics.fill(wash.x(), wash.y(), wash.right(), wash.bottom(), Ui.withAlpha(-2857905, 28));
        }
        // The mark shows only when tax is due. The stamp is added outside FULL, because FULL
        // already carries the runway in its sub line.
        if (cycles >= 0) {
            drawRunwayMark(graphics, StatTile.captionRow(tile, keep), cycles, detail.form() != Form.FULL);
        }

        // No hover card while the cursor is on a money keycap, so the keycap's own tip is not
        // covered.
        boolean onMoney = false;
        if (keep > 0) {
            for (Rect button : moneyRects(tile)) {
                onMoney |= button.contains(mouseX, mouseY);
            }
        }
        if (!onMoney && tile.contains(mouseX, mouseY)) {
            HoverCard card = HoverCard.of(I18n.m_118938_("polis.ui.treasury")
                    + " " + Currency.format(group.treasury()));
            // The tax row appears only when upkeep is due.
            if (group.upkeep() > 0) {
                card.row(I18n.m_118938_("polis.ui.group_tax_row", Ui.duration(1800000L)),
                        Currency.format(group.upkeep()), -609188);
            }
            card.text(treasurySub(group) + " " + I18n.m_118938_("polis.ui.group_treasury_tip"))
                    .offer(graphics, mouseX, mouseY);
        }
    }

    /**
     * The runway mark on the treasury caption row, with a "~time" stamp when {@code figure} is set.
     * Without the stamp the mark shows only when the runway is short.
     */
    private void drawRunwayMark(Gfx graphics, Rect caption, int cycles, boolean figure) {
        int tone = runwayTone(cycles);

        boolean urgent = cycles <= 2;
        // Without the stamp, the mark is kept only for urgent runways of two cycles or fewer.
        if (!figure && !urgent) {
            return;
        }

        String time = figure ? "~" + runwayTime(cycles) : "";
        // The caption word plus a 6 gap must stay clear. The mark takes 11 to the left of the
        // stamp and the stamp takes its width plus 3.
        int label = font().m_92895_(I18n.m_118938_("polis.ui.treasury")) + 6;
        int width = time.isEmpty() ? 0 : font().m_92895_(time) + 3;
        // Worked: caption right at 200 and a stamp 30 wide put the mark at 200 − 33 − 11 = 156.
        int markX = caption.right() - width - 11;
        // Never over the caption itself.
        if (markX < caption.x() + label) {
            return;
        }

        // The glyph is centred 5 into its 11 slot and 4 down the caption.
        Glyphs.draw(graphics, Glyphs.Mark.SANDS, markX + 5, caption.y() + 4, tone);
        if (!time.isEmpty()) {
            // The stamp is right-aligned to the caption's end, in the runway tone.
            graphics.text(font(), time, caption.right() - font().m_92895_(time), caption.y(), tone, false);
        }
    }

    private void drawRoster(Gfx graphics, Group group, int mouseX, int mouseY) {
        Rect area = detail.roster();
        List<Map.Entry<UUID, GroupRole>> members = membersOf(group);
        // A roster squeezed to nothing binds an empty area so it takes no clicks or scrolls.
        if (area.height() <= 6) {
            memberRows.bind(area.withHeight(0), members);
            return;
        }

        // Inset 3 on every side, matching the 6 that rosterHeight adds.
        memberRows.bind(area.inset(3, 3), members);
        screen.listGround(graphics, memberRows, mouseX, mouseY);

        // The clip uses the list's bound area so it matches the inset rows.
        Rect panel = memberRows.area();
        graphics.enableScissor(panel.x(), panel.y(), panel.right(), panel.bottom());
        for (int index = 0; index < members.size(); index++) {
            Rect row = memberRows.rowAt(index);
            if (!memberRows.showing(row)) {
                continue;
            }

            // Only the row under the cursor, inside the visible panel, counts as hovered.
            drawMember(graphics, group, members.get(index), row,
                    panel.contains(mouseX, mouseY) && memberRows.indexAt(mouseX, mouseY) == index, mouseX, mouseY);
        }
        graphics.disableScissor();
    }

    /**
     * One roster row: face and name on the left; on the right the trust figure, the rank icon and
     * word, and the manage keycap for those who may manage this member.
     */
    private void drawMember(Gfx graphics, Group group, Map.Entry<UUID, GroupRole> member, Rect row,
            boolean hovered, int mouseX, int mouseY) {
        UUID id = member.getKey();
        // "?" stands in for a member with no known name.
        String name = group.memberNames().getOrDefault(id, "?");
        TrustProfile profile = ClientState.profileOf(id);

        boolean manage = mayManage(group, id);
        Rect edit = editRect(row);
        // Editing means the row is hovered, the viewer may manage this member and the cursor is on
        // the keycap.
        boolean editing = manage && hovered && edit.contains(mouseX, mouseY);

        // Highlight only rows that lead somewhere.
        if (hovered && (profile != null || editing)) {
            graphics.gradient(row.x(), row.y(), row.right(), row.bottom(), -14737635, -15132392);
            graphics.fill(row.x(), row.y(), row.x() + 2, row.bottom(), -609188);
        }

        Avatar.draw(graphics, id, name, row.x() + 1, row.y() + 1, FACE, Faces.online(id));

        int textY = row.y() + (row.height() - 9) / 2 + 1;
        int left = row.x() + 1 + Avatar.outer(FACE) + 3;
        // Right-side content stops 6 before the keycap when it is shown.
        int right = manage ? edit.x() - 6 : row.right() - 3;

        GroupRole role = member.getValue();
        // Plain members get no icon, which keeps spriteRoom at 0 for them.
        String sprite = switch (role) {
            case OWNER -> "crown";
            case OFFICER -> "officer";
            case MEMBER -> "";
        };
        String rank = I18n.m_118938_("polis.role." + role.name().toLowerCase(Locale.ROOT));
        TrustRecord trust = TrustRecord.of(profile);
        // The trust figure shows only once the record is decided.
        String record = trust.decided() ? trust.figure() : "";

        // The name keeps at least NAME_FLOOR: the trust figure drops first, then the rank word.
        int spriteRoom = sprite.isEmpty() ? 0 : 19;
        int recordRoom = record.isEmpty() ? 0 : font().m_92895_(record) + 6;
        int rankRoom = spriteRoom + font().m_92895_(rank) + 6;
        if (right - left - rankRoom - recordRoom < NAME_FLOOR) {
            recordRoom = 0;
        }
        // A member without an icon always keeps the word, since nothing else would show the rank.
        boolean rankWord = right - left - rankRoom - recordRoom >= NAME_FLOOR || sprite.isEmpty();
        if (!rankWord) {
            rankRoom = spriteRoom + 6;
        }

        // Laid out from the right edge leftwards: figure, then rank, then the name fills what is
        // left.
        int cursor = right;
        if (recordRoom > 0) {
            int width = font().m_92895_(record);
            cursor -= width;
            graphics.text(font(), record, cursor, textY, -7370113, false);
            // The trust tooltip wins over the figure. Clearing hovered stops the name tooltip from
            // being set as well in this frame.
            if (hovered && !editing && mouseX >= cursor && mouseX < cursor + width) {
                graphics.setTooltipForNextFrame(Component.m_237110_(
                        "polis.ui.member_kept", trust.kept(), trust.closed()), mouseX, mouseY);
                hovered = false;
            }
            cursor -= 6;
        }

        // Left edge of the rank group inside its reserved room.
        int rankLeft = cursor - rankRoom + 6;
        if (!sprite.isEmpty()) {
            graphics.icon(sprite, rankLeft, row.y() + (row.height() - FACE) / 2);
        }
        if (rankWord) {
            int wordX = rankLeft + spriteRoom;
            // Plain members get the muted colour; owner and officer words use the accent.
            Ui.fitted(graphics, font(), rank, wordX, textY, Math.max(0, cursor - wordX),
                    role == GroupRole.MEMBER ? -7370113 : -609188);
        }

        // The name is cut to end 6 before the rank group.
        Ui.fitted(graphics, font(), name, left, textY, Math.max(0, rankLeft - 6 - left), -856090);

        if (manage) {
            drawEdit(graphics, edit, editing);
        }
        // At most one tooltip per row: the manage tip, else the trust tip set above, else the name
        // with its open hint.
        if (editing) {
            graphics.setTooltipForNextFrame(Component.m_237115_("polis.ui.member_manage"), mouseX, mouseY);
        } else if (hovered && profile != null) {
            graphics.setTooltipForNextFrame(Component.m_237113_(name),
                    Component.m_237115_("polis.ui.member_open"), mouseX, mouseY);
        }
    }

    private static void drawEdit(Gfx graphics, Rect edit, boolean hovered) {
        // Full highlight on hover, none otherwise.
        Skin.plate(graphics, edit, hovered ? 1.0f : 0.0f);
        Glyphs.draw(graphics, Glyphs.Mark.EDIT, edit.centerX(), edit.y() + edit.height() / 2,
                hovered ? -609188 : -5856874);
    }

    private static Rect editRect(Rect row) {
        // Sits 3 in from the row's right edge, vertically centred.
        return new Rect(row.right() - EDIT - 3, row.y() + (row.height() - EDIT) / 2, EDIT, EDIT);
    }

    /** An officer may manage anyone but themselves and the owner. */
    private static boolean mayManage(Group group, UUID member) {
        UUID me = ClientState.selfId();
        // Anyone who can bind the group qualifies, so officers may also manage other officers, but
        // never themselves or the owner.
        return me != null && group.canBind(me) && !member.equals(me) && !member.equals(group.owner());
    }

    /** Nudges officers of a small group to invite more, when there is room below the roster. */
    private void drawRosterHint(Gfx graphics, Group group) {
        Rect free = detail.free();
        // Only for officers of groups of three or fewer, and only when the free strip is at least
        // 21 tall.
        if (officer(group) && group.size() <= ROSTER_FLOOR && free.height() >= 21) {
            screen.drawEmpty(graphics, free,
                    EmptyState.Spec.of("people", "polis.ui.roster_small", "polis.ui.roster_small_hint"));
        }
    }

    // -- map -----------------------------------------------------------------------------

    /**
     * Selects a group by id; anything that is not a UUID is ignored. A group the player is not in
     * switches the list to all groups.
     */
    void select(String id) {
        // A string that is not a UUID throws before the assignment, so the previous selection
        // stays.
        try {
            selectedGroupId = UUID.fromString(id);
            memberRows.reset();
        } catch (IllegalArgumentException notAnId) {
            return;
        }
        // An unknown group leaves the filter as it was.
        Group named = ClientState.groupById(selectedGroupId);
        UUID me = ClientState.selfId();
        // A group the viewer is not in would be missing from the Mine list, so the filter switches
        // to All and the card scroll is reset.
        if (named != null && (me == null || !named.isMember(me))) {
            face = Face.ALL;
            groupRows.reset();
        }
    }

    // -- actions -------------------------------------------------------------------------

    private Group selectedGroup() {
        // Resolved fresh each call, so the page follows ClientState updates.
        return selectedGroupId == null ? null : ClientState.groupById(selectedGroupId);
    }

    private void sendGroup(String action, String groupId, String arg) {
        screen.sendGroup(action, groupId, arg);
    }

    // -- input ----------------------------------------------------------------------------

    /**
     * A click on the roster: the edit keycap opens the member menu for those who may manage,
     * anywhere else on the row follows the player's link.
     */
    private boolean clickRoster(Group group, int mouseX, int mouseY) {
        // A click outside the roster returns false so the list can still take it.
        if (!memberRows.area().contains(mouseX, mouseY)) {
            return false;
        }
        int index = memberRows.indexAt(mouseX, mouseY);
        // at returns null for the empty space below the last row.
        Map.Entry<UUID, GroupRole> member = memberRows.at(index);
        if (member == null) {
            return false;
        }
        UUID who = member.getKey();

        Rect edit = editRect(memberRows.rowAt(index));
        // The keycap only counts for members the viewer may manage; otherwise the whole row
        // follows the player's link.
        if (mayManage(group, who) && edit.contains(mouseX, mouseY)) {
            openMemberMenu(group, member, edit);
            return true;
        }

        // Returns whether following the link was handled.
        return screen.follow(Link.player(who));
    }

    /** The member menu: promote and transfer for the owner, remove for any manager. */
    private void openMemberMenu(Group group, Map.Entry<UUID, GroupRole> member, Rect edit) {
        UUID me = ClientState.selfId();
        String name = group.memberNames().getOrDefault(member.getKey(), "");
        // Every menu action addresses the member by name, so an unknown name gets no menu.
        if (me == null || name.isEmpty()) {
            return;
        }

        String groupId = group.id().toString();
        List<Popover.Item> items = new ArrayList<>();
        // Only the owner can promote or transfer; transfer asks for confirmation first.
        if (me.equals(group.owner())) {
            items.add(new Popover.Item(Component.m_237115_("polis.ui.group_rank"),
                    () -> sendGroup("promote", groupId, name)));
            items.add(new Popover.Item(Component.m_237115_("polis.ui.group_transfer"),
                    () -> screen.push(new ConfirmModal("polis.ui.group_transfer",
                            Component.m_237110_("polis.ui.confirm_transfer", group.name(), name),
                            "polis.ui.group_transfer", true,
                            () -> sendGroup("transfer", groupId, name)))));
        }
        items.add(new Popover.Item(Component.m_237115_("polis.ui.group_remove"),
                () -> confirmRemoval(group, name)));

        String rank = I18n.m_118938_("polis.role." + member.getValue().name().toLowerCase(Locale.ROOT));
        // Titled with the member's name and rank, opening below the keycap.
        screen.openPopover(new Popover(name, List.of(rank), items, edit.x(), edit.bottom()));
    }

    /**
     * The owner chip and then the roster are checked before the card list; a hit on a card selects
     * it and rebuilds.
     */
    @Override
    boolean click(int mouseX, int mouseY, int button) {
        if (split == null) {
            return false;
        }

        // The owner chip and the roster come before the card list.
        Group selected = selectedGroup();
        if (detail != null && selected != null) {
            if (ownerChip != null && ownerChip.click(mouseX, mouseY, screen::follow)) {
                return true;
            }
            if (clickRoster(selected, mouseX, mouseY)) {
                return true;
            }
        }

        // A click on empty list space returns false and keeps the selection.
        if (split.showsList() && groupRows.area().contains(mouseX, mouseY)) {
            Group picked = groupRows.pick(mouseX, mouseY);
            if (picked == null) {
                return false;
            }

            selectedGroupId = picked.id();
            memberRows.reset();
            screen.rebuild();
            return true;
        }

        return false;
    }

    /**
     * The roster scrolls when the cursor is over it and the page is shown; otherwise the card list
     * may scroll.
     */
    @Override
    boolean scroll(double mouseX, double mouseY, double amount) {
        if (split == null) {
            return false;
        }
        if (detail != null && memberRows.area().contains(mouseX, mouseY)) {
            return memberRows.scrollBy(amount);
        }
        return split.showsList() && groupRows.area().contains(mouseX, mouseY) && groupRows.scrollBy(amount);
    }

    @Override
    boolean back() {
        // A non-null back target from the split means the page can return to the list.
        if (split != null && split.back() != null) {
            backToList();
            return true;
        }
        return false;
    }

    @Override
    boolean key(int keyCode) {
        // Up steps −1 and down +1; any other key is not handled.
        int delta = keyCode == GLFW.GLFW_KEY_UP ? -1 : keyCode == GLFW.GLFW_KEY_DOWN ? 1 : 0;
        if (delta == 0) {
            return false;
        }

        List<Group> list = shownGroups();
        if (list.isEmpty()) {
            return false;
        }

        // -1 when nothing is selected; nextIndex decides where that leads.
        int at = -1;
        for (int index = 0; index < list.size(); index++) {
            if (list.get(index).id().equals(selectedGroupId)) {
                at = index;
            }
        }
        // PolisScreen.nextIndex maps the current index, the step and the list size to the card to
        // select, including when nothing is selected yet.
        int next = PolisScreen.nextIndex(at, delta, list.size());
        selectedGroupId = list.get(next).id();
        // Scrolls the list so the newly selected card is in view.
        groupRows.reveal(next);
        memberRows.reset();
        screen.rebuild();
        return true;
    }

    /**
     * Resets both scroll positions and the chip. The static selection and filter are kept for the
     * next visit.
     */
    @Override
    void leave() {
        groupRows.reset();
        memberRows.reset();
        ownerChip = null;
    }

    /** The arrow keys walk the group cards. */
    @Override
    boolean ownsVerticalArrows() {
        // Tells the screen that the up and down arrows belong to this pane.
        return true;
    }
}
