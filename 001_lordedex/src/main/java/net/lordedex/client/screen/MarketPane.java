/*
 * Builds, draws and routes input for the market pane, which has five boards: Browse, My Orders,
 * Plots, Freight and the dark market. Each build lays out the toolbar and board tabs and clears
 * the rects left by the previous build. It then lays out either a good's order page, a consignment
 * drill-down, or the current board's list area. draw, clickMarket and scroll branch on the same
 * static state (board, kind, sort, openedItemId, openedKind, openLot), so choices outlive rebuilds
 * and new pane instances. Rows are read from ClientState on every frame and bound to ScrollLists.
 * Requests leave through Net.toServer and screen.sendSimple, and dataRevision folds the client
 * counters into one value.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.lordedex.api.Waybill;
import net.lordedex.client.ClientState;
import net.lordedex.client.Pins;
import net.lordedex.client.Settings;
import net.lordedex.group.Group;
import net.lordedex.land.Parcels;
import net.lordedex.land.Title;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.ledger.TermType;
import net.lordedex.market.Crossing;
import net.lordedex.market.Order;
import net.lordedex.market.OrderSide;
import net.lordedex.market.Trade;
import net.lordedex.money.Currency;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;
import net.lordedex.post.Link;
import net.lordedex.server.Inventories;
import net.lordedex.server.MarketService;

/** The market pane: browsing, own orders, land for sale, freight and the dark market. */
final class MarketPane extends Pane {
  /**
   * Row height shared by the catalogue, plots, freight, dark market and drill-down lists.
   * ROW_CHIP_Y also uses it, so an entity chip ends at a row's bottom edge.
   */
  private static final int GOODS_H = 22;
  /** One catalogue line: a market good, or a consigned kind. */
  private record BrowseRow(MarketRow good, ClientState.LotKind consigned) {
    /**
     * Every accessor checks good first, so a row carries either a market good or a consigned kind.
     * If a row held both, the good would win.
     */
    String itemId() { return good != null ? good.itemId() : consigned.itemId(); }
    String name() {
      return good != null ? good.name() : ItemPickerModal.displayName(consigned.itemId());
    }
    /**
     * For a consigned kind the price is the kind's from() figure, and stock is its open lot count.
     */
    int price() { return good != null ? good.headlinePrice() : consigned.from(); }
    int stock() { return good != null ? good.askVolume() : consigned.open(); }
    /**
     * Consigned kinds report zero demand. Under the DEMAND sort they order together with goods
     * that have no bid.
     */
    int demand() { return good != null ? good.bestBid() : 0; }
  }

  /**
   * Bound to catalogue() on every draw. It is reset whenever the kind, search text, sort or board
   * changes, so the scroll starts from the top.
   */
  private final ScrollList<BrowseRow> goodsRows = new ScrollList<>(GOODS_H);
  /** One line of the plots page: a parcel, or one chunk inside an expanded parcel. */
  private record LandRow(Parcels.Parcel lot, Title spot) {
    /**
     * landRows never fills both fields. A row with no parcel is a chunk row, and its spot is set.
     */
    boolean isLot() { return lot != null; }
  }

  /**
   * Bound to landRows() in drawLandMarket. choose, closeItemScreen and leave reset it.
   */
  private final ScrollList<LandRow> plotRows = new ScrollList<>(GOODS_H);
  /** The parcel the plots list has expanded, null when none. */
  private static String openLot;

  /**
   * Created only by buildItemScreen and nulled at the start of every build. Code that reads them
   * runs only while totalRow or outcomeRow, set in the same build, is non-null.
   */
  private PolisField quantityField, priceField;
  /**
   * marketList is the area the list, the empty state and the empty-state action use. marketDetail
   * is set only while an item page or drill-down is open.
   */
  private Rect marketList, marketDetail;

  /** Typed text kept across rebuilds of the pane. */
  private static final Draft marketQuery = new Draft();
  /**
   * Cleared by openItem, so a newly opened good starts with empty fields and buildItemScreen can
   * prefill the suggested price.
   */
  private static final Draft quantityTyped = new Draft();
  private static final Draft priceTyped = new Draft();

  /**
   * The declaration order matters. The ordinal is the selected tab index, and toolbar cells after
   * the first are matched by position to Board.values().
   */
  private enum Board {
    BROWSE("polis.tab.browse"), MINE("polis.ui.my_orders"), PLOTS("polis.tab.parcels"),
    FREIGHT("polis.tab.freight"), DARK("polis.tab.dark_market");
    final String key;
    Board(String key) { this.key = key; }
  }

  /**
   * The ordinal is the selected segment in buildBrowse, and chooseKind maps a segment index back
   * through Kind.values().
   */
  private enum Kind {
    ALL("polis.ui.kind_all"), GOODS("polis.ui.goods"),
    CONSIGN("polis.tab.consign"), OIL("polis.tab.oil");
    final String key;
    Kind(String key) { this.key = key; }
  }

  /**
   * Static, so the chosen board survives rebuilds and a new pane. build moves it back to BROWSE if
   * DARK is no longer allowed.
   */
  private static Board board = Board.BROWSE;

  /** What Browse lists -- the same market, cut by what it is. */
  private static Kind kind = Kind.ALL;
  /**
   * The good whose order page is open, or null. goodPageOpen also requires board to be BROWSE or
   * MINE.
   */
  private static String openedItemId;
  /** The item a consignment drill-down is open on. */
  private static String openedKind;
  /**
   * The three lists below hold dark market wares, freight jobs and the lots of the drilled-down
   * kind. Each is rebound on every draw.
   */
  private final ScrollList<String[]> wareRows = new ScrollList<>(GOODS_H);
  private final ScrollList<String[]> freightRows = new ScrollList<>(GOODS_H);
  private final ScrollList<ClientState.ShownLot> kindRows = new ScrollList<>(GOODS_H);
  /**
   * oil and consign are created together on the first build and reused on every later build.
   */
  private OilBoard oil;
  private ConsignView consign;
  private BoardHead freightHead;
  /**
   * An order card is ORDER_H - ORDER_GAP = 34 pixels tall, so ORDER_GAP leaves a gap between
   * cards.
   */
  private static final int ORDER_H = 36;
  private static final int ORDER_GAP = 2;
  /** Height of a section heading in MY ORDERS. */
  private static final int MINE_HEAD_H = 19;
  /** One line of MY ORDERS: a section heading, an order, a consigned lot, or a freight job. */
  private record MineRow(String heading, Order order, ClientState.ShownLot lot, String[] job) {
    /**
     * Heights per row type: a heading takes 19 pixels, an order card 34, and a lot or freight job
     * 22. drawMine binds the list with these per-row heights.
     */
    int height() {
      return heading != null ? MINE_HEAD_H : (order != null ? ORDER_H - ORDER_GAP : GOODS_H);
    }
  }
  /**
   * Constructed from ORDER_H and the card height. drawMine then supplies each row's own height
   * through MineRow::height.
   */
  private final ScrollList<MineRow> mineRows = new ScrollList<>(ORDER_H, ORDER_H - ORDER_GAP);

  /** How the goods catalogue is ordered; the heading row is the control. */
  private enum Sort {
    NAME("polis.ui.sort_name"),
    PRICE("polis.ui.sort_price"),
    STOCK("polis.ui.sort_stock"),
    DEMAND("polis.ui.sort_demand");
    final String key;
    Sort(String key) { this.key = key; }
  }

  /**
   * The sort and its direction are static, so they survive rebuilds. clickBrowse is the only place
   * that changes them.
   */
  private static Sort sort = Sort.NAME;
  private static boolean descending;

  /** The sort heading row above the catalogue. */
  private Rect sortRow;
  private BoardHead darkHead;
  /** The facts line under a consignment drill-down's title. */
  private Rect kindFacts;
  /**
   * Created by buildSearch only when Browse shows a sort row, which means never on the OIL cut.
   */
  private EditBox searchField;
  /**
   * Cleared at the start of every draw and filled by drawJob and drawLot as they draw receiver and
   * holder chips. clickMarket tests clicks against the chips drawn in the last frame.
   */
  private final List<EntityChip> chips = new ArrayList<>();
  /**
   * A narrow label used to measure the toolbar when the full SELL word does not fit on one row.
   */
  private static final String SELL_MARK = "+";
  /** The head-row cells. */
  private static final int HEAD_SEARCH = 0, HEAD_NAME = 1, HEAD_PRICE = 2, HEAD_STOCK = 3,
      HEAD_DEMAND = 4;
  /**
   * The narrowest the search box may get. headCells drops DEMAND, then NAME, before letting search
   * shrink below this.
   */
  private static final int SEARCH_MIN = 60;
  /** Whether MY ORDERS has already asked for the freight board. */
  private boolean freightAsked;
  /** Below this page height the title sits beside the back button. */
  private static final int PAGE_TALL = 240;
  /**
   * The band kept at the bottom of an item page. Its top 18 pixels hold the outcome line and its
   * bottom 28 hold the form row.
   */
  private static final int FORM_H = 49;
  /** Where the order outcome text is drawn. */
  private Rect outcomeRow;
  /**
   * The buy and sell rects are kept so previewSide can tell which button the pointer is over.
   */
  private Rect buyButton;
  private Rect sellButton;
  private Rect totalRow;

  /**
   * Rebuilds every widget for the current state. Pages and boards each set only the rects they
   * use, and draw and click rely on null rects to skip work that has nothing to show.
   */
  @Override
  void build(Rect area) {
    content = area;
    // oil and consign take the screen, so they are made here on the first build and kept for every
    // later one.
    if (oil == null) {
      oil = new OilBoard(screen);
      consign = new ConsignView(screen);
    }
    Ui.Column column = new Ui.Column(content);
    // If the player is no longer past the line while DARK is chosen, the pane falls back to Browse
    // and resets the wares scroll.
    if (board == Board.DARK && !pastTheLine()) {
      board = Board.BROWSE;
      wareRows.reset();
    }

    Toolbar toolbar = toolbar(content);
    column.row(toolbar.height(), 8);
    Rect[] cells = toolbar.cells();
    // Cell 0 is SELL. When the labels did not fit on one row, the toolbar is measured with
    // SELL_MARK and SELL becomes an icon-only button.
    screen.addWidget(toolbar.markOnly()
        ? PolisButton.iconOnly(cells[0], PolisButton.Style.PRIMARY,
            "polis.ui.sell_command", this::openSell).mark(Glyphs.Mark.PLUS)
        : new PolisButton(cells[0], Component.m_237115_("polis.ui.sell_command"),
            PolisButton.Style.PRIMARY, this::openSell).mark(Glyphs.Mark.PLUS));
    // The remaining cells are the board tabs. toolbarLabels built one label per Board after SELL,
    // so the counts match.
    buildBoards(Arrays.copyOfRange(cells, 1, cells.length));

    //  rects from the previous build are cleared; only the current board sets its own again
    marketDetail = null; marketList = null; sortRow = null; darkHead = null;
    freightHead = null; kindFacts = null;
    totalRow = null; outcomeRow = null; buyButton = null; sellButton = null;
    quantityField = null; priceField = null;
    // The depth ladder is reset on every build. An item page's book scroll therefore starts at the
    // top after any rebuild.
    ladderRows.reset();
    // The good page is checked first. If openedItemId and openedKind are both set on Browse, the
    // good page is shown.
    if (goodPageOpen()) {
      buildItemScreen(column);
      return;
    }
    if (kindPageOpen()) {
      buildKindPage(column);
      return;
    }
    // Boards default to the whole rest as their list. Browse, Freight and Dark then narrow it
    // below their own heads.
    Rect rest = column.rest();
    marketList = rest;
    switch (board) {
      case BROWSE -> buildBrowse(rest);
      case FREIGHT -> buildFreightHead(rest);
      case DARK -> {
        darkHead = BoardHead.lay(font(), rest, null);
        marketList = BoardHead.below(rest);
      }
      default -> { }
    }
    // Runs last so it sees the marketList chosen above. Pages returned earlier and never get an
    // empty-state action.
    buildEmptyAction();
  }

  /** Browse's kind tabs, then the sort row and the list; OIL takes the whole rest. */
  private void buildBrowse(Rect rest) {
    // The kind segments sit at the top of the rest. Choosing one goes through chooseKind, which
    // rebuilds the pane.
    SegmentedTabs strip = kindTabs(rest.width());
    Kind[] kinds = Kind.values();
    for (PolisButton segment : strip.segments(rest, kind.ordinal(),
        index -> chooseKind(kinds[index]))) {
      screen.addWidget(segment);
    }
    Rect below = rest.belowTop(strip.height() + 3);
    // OIL draws its own board into the whole area below the tabs, so no sort row or search box is
    // built.
    if (kind == Kind.OIL) {
      marketList = below;
      return;
    }
    // The sort row is 16 pixels tall. The list starts MINE_HEAD_H (19) below it, which leaves a
    // 3-pixel gap.
    sortRow = below.top(16);
    marketList = below.belowTop(MINE_HEAD_H);
    buildSearch();
  }

  private SegmentedTabs kindTabs(int width) {
    // The labels come from Kind.values() in declaration order, so segment indexes match ordinals.
    Kind[] kinds = Kind.values();
    String[] keys = new String[kinds.length];
    for (int index = 0; index < kinds.length; index++) keys[index] = kinds[index].key;
    return SegmentedTabs.of(font(), width, keys);
  }

  private void chooseKind(Kind target) {
    // Switching cuts resets the catalogue scroll. OIL opens the oil board; ALL and CONSIGN ask
    // again for consignments with an empty filter; GOODS asks for nothing new.
    kind = target;
    goodsRows.reset();
    if (target == Kind.OIL) oil.open();
    else if (target != Kind.GOODS) consign.reask("");
    screen.rebuild();
  }

  /** Whether consignments are listed on the current Browse cut. */
  private static boolean consignShown() {
    // True only on Browse, under the ALL or CONSIGN cut. draw uses it to decide whether to re-ask
    // for consignments each frame.
    return board == Board.BROWSE && (kind == Kind.ALL || kind == Kind.CONSIGN);
  }

  /** The board tabs, with counts on MINE and PLOTS and DARK gated on the line. */
  private void buildBoards(Rect[] cells) {
    // Segments are seated into the cells in Board order. The tally and enabledWhen hooks take
    // suppliers, so counts and the dark market gate are read when the tab needs them, not once at
    // build.
    Board[] boards = Board.values();
    List<Component> names = new ArrayList<>();
    for (Board each : boards) names.add(Component.m_237115_(each.key));
    List<PolisButton> segments =
        SegmentedTabs.seat(cells, names, board.ordinal(), slot -> choose(boards[slot]));
    for (int index = 0; index < segments.size(); index++) {
      PolisButton segment = segments.get(index);
      switch (boards[index]) {
        case MINE -> segment.tally(() -> new PolisButton.Tally(mineCount(), -609188,
            false, "polis.ui.tally_mine"));
        case PLOTS -> segment.tally(() -> new PolisButton.Tally(plotCount(),
            -5856874, false, "polis.ui.tally_plots"));
        // The supplier returns null to leave the tab enabled, or the reason to show while the
        // player is not past the line.
        case DARK -> segment.enabledWhen(() -> pastTheLine()
            ? null : Component.m_237115_("polis.ui.why_dark_only"));
        default -> { }
      }
      screen.addWidget(segment);
    }
  }

  /** How many parcels are for sale. */
  private static int plotCount() {
    // Counts parcels, not chunks: Parcels.of groups the titles for sale, so one parcel of several
    // chunks counts once.
    return Parcels.of(ClientState.forSale()).size();
  }

  /** What MY ORDERS and its tab count: orders, consigned lots and waiting lots. */
  private static int mineCount() {
    // Section headings and freight jobs are not counted, so the tab number can be lower than the
    // number of rows MY ORDERS shows.
    return myOrderList().size()
        + ConsignView.mine().size() + ConsignView.waiting().size();
  }

  /** Whether the player is past the line that opens the dark market. */
  private static boolean pastTheLine() {
    return ClientState.pastTheLine();
  }

  private static boolean goodPageOpen() {
    //  Browse and My Orders both open the same item page
    return openedItemId != null && (board == Board.BROWSE || board == Board.MINE);
  }

  /** The consignment drill-down for one good. */
  private static boolean kindPageOpen() {
    // The drill-down only exists on Browse. Moving to another board hides it even though
    // openedKind may still be set until choose clears it.
    return openedKind != null && board == Board.BROWSE;
  }

  private static boolean pageOpen() {
    // Used by back() to decide whether Escape closes a page or leaves the pane.
    return goodPageOpen() || kindPageOpen();
  }

  /** One entry for both ways to sell: a market order, or a consignment. */
  private void openSell() {
    // SellModal picks the route. A market order opens a selling ListingModal prefilled with what
    // the player carries and the suggested price. A consignment opens ConsignModal. A buy order
    // opens the buy listing.
    screen.push(new SellModal(new SellModal.Forms() {
      @Override
      public void order(String itemId, int carried) {
        screen.push(new ListingModal(itemId, true, carried,
            suggestedPrice(itemId), MarketPane.this::placed));
      }

      @Override
      public void consign(int slot, ItemStack stack) {
        screen.push(new ConsignModal(slot, stack, (picked, itemId, price, print, party) -> {
          // The lot is sent as a lot_list market action. picked + 1 travels in the quantity
          // position and print in the long position; an absent party is sent as an empty string.
          // consign.stale() then marks the consignment data for asking again.
          Net.toServer(new PolisPayloads.MarketAction("lot_list", itemId, picked + 1,
              price, print, party == null ? "" : party.toString()));
          consign.stale();
        }));
      }

      @Override
      public void buyOrder() {
        openBuyOrder();
      }
    }));
  }

  private void openBuyOrder() {
    // With no good open, the buy form starts on a fixed default item with zero quantity and zero
    // price.
    screen.push(new ListingModal(openedItemId == null ? "minecraft:iron_ingot" : openedItemId,
        false, 0,
        0, MarketPane.this::placed));
  }

  /** A listing placed: sends it and opens the item's page. */
  private void placed(boolean selling, String itemId, int quantity, int price, UUID party) {
    // The server is told before the page opens. Staying on MINE or switching to BROWSE keeps
    // goodPageOpen true for the good just listed.
    Net.toServer(new PolisPayloads.MarketAction(selling ? "sell" : "buy", itemId,
        quantity, price, 0L, party == null ? "" : party.toString()));
    // Any other board is replaced by BROWSE, because the item page only shows on BROWSE or MINE.
    if (board != Board.MINE) board = Board.BROWSE;
    // Clearing the expanded parcel and the drill-down means the good page is the only page open
    // when the pane next rebuilds.
    openLot = null;
    openedKind = null;
    openItem(itemId);
  }

  private static int suggestedPrice(String itemId) {
    // The headline price of the good's quote, or 0 when the good has no market row. A zero leaves
    // the price field empty.
    MarketRow row = rowOf(itemId);
    return row == null ? 0 : row.headlinePrice();
  }

  /** Opens the map at the player's position. */
  private void openMap() {
    // Floors the player's coordinates before the int cast. An int cast alone would turn -0.5 into
    // 0 instead of -1.
    screen.follow(Link.plot((int) Math.floor(ClientState.blockX()),
        (int) Math.floor(ClientState.blockZ())));
  }

  /** The search box in the sort row's first cell. */
  private void buildSearch() {
    // The box takes the head row's first cell, which headCells widens when NAME or DEMAND have to
    // be dropped.
    Rect[] cells = headCells(sortRow);
    searchField = PolisField.bare(font(), cells[0], Component.m_237115_("polis.ui.hint_market_search"));
    searchField.m_94199_(40);
    // Binding restores the typed query after a rebuild, and each change resets the catalogue
    // scroll so results start at the top.
    marketQuery.bind(searchField, text -> goodsRows.reset());
    screen.addWidget(searchField);
  }

  /** The sort row's cells: search, NAME, PRICE, STOCK, and DEMAND when there is room. */
  private Rect[] headCells(Rect row) {
    // The stock and price headings reuse the list rows' figure columns, so they sit exactly over
    // the numbers. tail[0] is the name column, whose right edge is where NAME ends.
    Rect[] tail = figureCells(row, headingWidth(Sort.STOCK), headingWidth(Sort.PRICE), 0);
    int nameRight = tail[0].right();
    int name = headingWidth(Sort.NAME), demand = headingWidth(Sort.DEMAND);
    Rect[] cells = new Rect[5];
    // Worked example: with room 300, NAME 40 and DEMAND 50 wide, 300 - 40 - 50 - 12 = 198 ≥ 60, so
    // search, DEMAND and NAME all fit. With room 100, both checks fail (-2 and 54 are below 60),
    // so search takes the full 100 and NAME and DEMAND stay null.
    int room = nameRight - row.x();
    if (room - name - demand - 12 >= SEARCH_MIN) {
      // DEMAND sits 6 pixels left of NAME, and the search box ends 6 pixels before DEMAND.
      int demandX = nameRight - name - 6 - demand;
      cells[HEAD_SEARCH] = new Rect(row.x(), row.y(), demandX - 6 - row.x(), 16);
      cells[HEAD_DEMAND] = new Rect(demandX, row.y(), demand, row.height());
      cells[HEAD_NAME] = new Rect(nameRight - name, row.y(), name, row.height());
    } else {
      if (room - name - 6 >= SEARCH_MIN) {
        cells[HEAD_SEARCH] = new Rect(row.x(), row.y(), nameRight - name - 6 - row.x(), 16);
        cells[HEAD_NAME] = new Rect(nameRight - name, row.y(), name, row.height());
      } else {
        // Math.max keeps the search width at zero or above when the figure columns leave no room.
        cells[HEAD_SEARCH] = new Rect(row.x(), row.y(), Math.max(0, room), 16);
      }
    }
    cells[HEAD_PRICE] = tail[1];
    cells[HEAD_STOCK] = tail[2];
    return cells;
  }

  /**
   * cells are the toolbar's button rects in label order. markOnly says SELL was measured as its
   * mark.
   */
  private record Toolbar(Rect[] cells, int height, boolean markOnly) { }

  /** The toolbar in one row when it fits; otherwise SELL shrinks to its mark. */
  private Toolbar toolbar(Rect strip) {
    // All labels are tried first at full width. rowCount shows whether they wrapped onto a second
    // row.
    Ui.Buttons whole = Ui.even(font(), strip.width(), 18,
        toolbarLabels(I18n.m_118938_("polis.ui.sell_command")));
    if (whole.rowCount() == 1) {
      return new Toolbar(whole.fill(strip.withHeight(whole.height())), whole.height(), false);
    }
    // Second attempt with SELL reduced to SELL_MARK. This layout is used even if it still wraps.
    Ui.Buttons marked = Ui.even(font(), strip.width(), 18, toolbarLabels(SELL_MARK));
    return new Toolbar(marked.fill(strip.withHeight(marked.height())), marked.height(), true);
  }

  /** The toolbar's labels: SELL, then each board with its count. */
  private String[] toolbarLabels(String sell) {
    // The array has one label more than there are boards, and SELL takes index 0.
    Board[] boards = Board.values();
    String[] labels = new String[1 + boards.length];
    labels[0] = sell;
    for (int index = 0; index < boards.length; index++) {
      int count = switch (boards[index]) {
        case MINE -> mineCount();
        case PLOTS -> plotCount();
        default -> 0;
      };
      String word = I18n.m_118938_(boards[index].key);
      //  counts are capped at 99
      labels[1 + index] = count > 0 ? word + "  " + Math.min(count, 99) : word;
    }
    return labels;
  }

  private void openItem(String itemId) {
    // A null id closes the good page. Both drafts are cleared either way, so the price prefill in
    // buildItemScreen runs for the next good.
    openedItemId = itemId;
    quantityTyped.clear();
    priceTyped.clear();
  }

  private void openKind(String itemId) {
    // Resets the drill-down scroll and tells consign which kind to load. The caller rebuilds.
    openedKind = itemId;
    kindRows.reset();
    consign.open(itemId);
  }
  /** Opens a good's page on Browse. */
  void showGood(String itemId) {
    // Used from outside the pane. It moves to Browse and clears the parcel and drill-down state so
    // only the good page opens.
    board = Board.BROWSE;
    // CONSIGN and OIL are widened to ALL. The back label then names a cut that lists goods, and
    // closing the page lands on a list showing the good.
    if (kind == Kind.CONSIGN || kind == Kind.OIL) kind = Kind.ALL;
    openLot = null;
    openedKind = null;
    openItem(itemId);
  }
  /** Opens MY ORDERS fresh and asks for its data again. */
  void showMine() {
    // Unlike choose, this does not rebuild, and it resets only the MY ORDERS scroll.
    board = Board.MINE;
    openLot = null;
    openedKind = null;
    openItem(null);
    mineRows.reset();
    // consign may not exist yet if the pane has never been built, hence the null check.
    if (consign != null) consign.open("");
    askFreight();
  }

  /** Drops the cached freight board and asks the server again. */
  private void askFreight() {
    // The cached board is dropped before the request goes out, so stale jobs are not shown while
    // the new reply is awaited.
    ClientState.forgetFreight();
    screen.sendSimple("freight", "");
  }

  private void choose(Board target) {
    // Every board change closes pages, clears the expanded parcel and resets every list scroll. It
    // also resets the oil board before asking for the target board's data.
    board = target;
    openItem(null);
    openedKind = null;
    openLot = null;
    goodsRows.reset();
    plotRows.reset();
    mineRows.reset();
    wareRows.reset();
    freightRows.reset();
    kindRows.reset();
    oil.reset();
    switch (target) {
      case FREIGHT -> askFreight();
      case DARK -> {
        // The dark market cache is dropped before asking, in the same way askFreight handles
        // freight.
        ClientState.forgetDarkMarket();
        screen.sendSimple("dark_market", "");
      }
      // MY ORDERS needs both consignments and freight, because it lists waiting and consigned lots
      // and the player's own jobs.
      case MINE -> { consign.open(""); askFreight(); }
      case PLOTS -> { }
      case BROWSE -> {
        // Browse re-opens whichever source its current cut needs.
        if (kind == Kind.OIL) oil.open();
        else consign.open("");
      }
    }
    screen.rebuild();
  }

  /**
   * Example: revision 2 and 5 board answers while past the line give (2 × 1000003 + 5) × 2 + 1 =
   * 4000023. The lowest bit is the line flag, so crossing the line alone changes the value.
   */
  @Override
  long dataRevision() {
    //  every board's data folded into one number, so the pane rebuilds when a reply lands
    return (ClientState.revision() * 1000003L + ClientState.boardAnswers()) * 2L
        + (pastTheLine() ? 1 : 0);
  }

  /** The empty state for the current board, or null when it has rows. */
  private EmptyState.Spec emptySpec() {
    // Each branch returns null when its board has rows. draw and buildEmptyAction both call this,
    // so the empty panel and its action button stay in step.
    String icon = screen.sectionIcon();
    return switch (board) {
      case BROWSE -> browseEmpty(icon);
      case MINE -> mineList().isEmpty() ? new EmptyState.Spec(icon, null,
          "polis.ui.no_orders_mine", "polis.ui.no_orders_mine_hint",
          "polis.ui.sell_command") : null;
      case PLOTS -> ClientState.forSale().isEmpty() ? new EmptyState.Spec(icon, null,
          "polis.ui.no_land_market", "polis.ui.no_land_market_hint", "polis.ui.open_map") : null;
      //  before the board has answered, the panel says it is asking
      case FREIGHT -> !ClientState.freightHeard()
          ? new EmptyState.Spec(null, null, "polis.ui.freight_asking", null, null)
          : freightJobs().isEmpty()
              ? EmptyState.Spec.of(icon, "polis.ui.freight_empty", "polis.ui.no_freight") : null;
      case DARK -> !ClientState.darkMarketHeard()
          ? new EmptyState.Spec(null, null, "polis.ui.dark_market_asking", null, null)
          : wares().isEmpty() ? EmptyState.Spec.of(icon,
              "polis.ui.dark_market_empty", "polis.ui.no_dark_market") : null;
    };
  }

  /** Browse's empty state: goods, consignments, or no search match. */
  private EmptyState.Spec browseEmpty(String icon) {
    // OIL delegates to the oil board, and the consignment-only cut says it is asking until lots
    // have been heard.
    if (kind == Kind.OIL) return oil.emptySpec(icon);
    if (kind == Kind.CONSIGN && !ClientState.lotsHeard()) {
      return new EmptyState.Spec(null, null, "polis.ui.consign_asking", null, null);
    }
    // Both checks use the unfiltered data, with MarketRow.of and an empty query. They tell
    // "nothing listed at all" apart from "nothing matches the search".
    boolean goods = kind != Kind.CONSIGN && !MarketRow.of("").isEmpty();
    boolean consigned = kind != Kind.GOODS && !ClientState.lotKinds().isEmpty();
    if (!goods && !consigned) {
      return kind == Kind.CONSIGN
          ? new EmptyState.Spec(icon, null, "polis.ui.no_consign",
              "polis.ui.no_consign_hint", "polis.ui.sell_command")
          : new EmptyState.Spec(icon, null, "polis.ui.no_goods",
              "polis.ui.no_goods_hint", "polis.ui.sell_command");
    }
    // Data exists but the filtered catalogue is empty, so the search found no match and no action
    // button is given.
    return catalogue().isEmpty() ? EmptyState.Spec.marked(Glyphs.Mark.SEARCH,
        "polis.ui.no_goods_match", "polis.ui.no_goods_match_hint") : null;
  }

  /** The empty state's action button, where it has one. */
  private void buildEmptyAction() {
    // Nothing is added when there is no spec, no action key or no list area. Pages never get here
    // because build returned earlier.
    EmptyState.Spec spec = emptySpec();
    if (spec == null || spec.actionKey() == null || marketList == null) return;
    Rect at = EmptyState.measure(font(), marketList, spec).action();
    if (at == null) return;
    // Only the plots board's action opens the map. Every other empty state with an action offers
    // SELL.
    Runnable action = board == Board.PLOTS ? this::openMap : this::openSell;
    screen.addWidget(new PolisButton(at, Component.m_237115_(spec.actionKey()),
        PolisButton.Style.SECONDARY, action));
  }

  private void drawNothing(Gfx graphics, EmptyState.Spec spec) {
    screen.drawEmpty(graphics, marketList, spec);
  }

  /** The back button's word: the tab the page was opened from. */
  private static String backLabel() {
    // On MINE the back button names MY ORDERS. Everywhere else it names the current Browse cut,
    // the drill-down included.
    return I18n.m_118938_(board == Board.MINE ? Board.MINE.key : kind.key);
  }

  /** The link to a good's consignments, with their count. */
  private static String consignLinkLabel(String itemId) {
    // Zero is shown when the kind is unknown, though consignLinkRect already hides the link in
    // that case.
    ClientState.LotKind row = ClientState.lotKind(itemId);
    return I18n.m_118938_("polis.ui.also_consigned", row == null ? 0 : row.open());
  }

  /** The consignment link left of the star, when the good has consignments and it fits. */
  private Rect consignLinkRect(Rect title, String itemId) {
    // Gives no link when no good is open or the good has no consigned kind. The link is also
    // dropped when its label is wider than half the title, e.g. a 110-pixel label on a 200-pixel
    // title.
    if (itemId == null || ClientState.lotKind(itemId) == null) return null;
    int width = Ui.buttonWidth(font(), consignLinkLabel(itemId));
    Rect star = starRect(title);
    if (width > title.width() / 2) return null;
    int height = Math.min(title.height(), 18);
    // The link ends 3 pixels left of the star and is at most 18 pixels tall, centred on the title
    // line.
    return new Rect(star.x() - 3 - width, title.y() + (title.height() - height) / 2, width, height);
  }

  /** The pin star at the right end of a page title. */
  private static Rect starRect(Rect title) {
    // A 16-pixel square flush with the title's right edge, centred vertically.
    int side = 16;
    return new Rect(title.right() - side, title.y() + (title.height() - side) / 2, side, side);
  }

  private PolisButton starButton(Rect title, String itemId) {
    // pinned is read at build time. The button flips it and rebuilds, so the mark and label are
    // recomputed.
    boolean pinned = Settings.pinned(itemId);
    return PolisButton.iconOnly(starRect(title), PolisButton.Style.GHOST,
        pinned ? "polis.ui.unpin_good" : "polis.ui.pin_good", () -> {
          Settings.pin(itemId, !pinned);
          screen.rebuild();
        }).mark(pinned ? Glyphs.Mark.STAR : Glyphs.Mark.STAR_OUTLINE);
  }

  private PolisButton backButton(Rect at) {
    // The label comes from backLabel, so it names where closing the page leads.
    return new PolisButton(at, Component.m_237113_(backLabel()),
        PolisButton.Style.SECONDARY, this::closeItemScreen).mark(Glyphs.Mark.CHEVRON_LEFT);
  }

  /** The consignment drill-down: back, title with star, facts line, and the lot list. */
  private void buildKindPage(Ui.Column column) {
    // The drill-down fills the rest of the column. The back button and title share pageBack and
    // pageTitle with the good page, so both pages line up.
    Rect area = column.rest();
    marketDetail = area;
    screen.addWidget(backButton(pageBack(area)));
    Rect title = pageTitle(area);
    screen.addWidget(starButton(title, openedKind));
    kindFacts = new Rect(area.x(), title.bottom() + 3, area.width(), 9);
    marketList = area.belowTop(kindFacts.bottom() + 3 - area.y());
  }

  /** The order page for one good: title, consignment link, and the buy/sell form. */
  private void buildItemScreen(Ui.Column column) {
    // The list and head rects are cleared again here, so board-specific drawing and clicks skip
    // the good page.
    marketList = null;
    darkHead = null;
    freightHead = null;
    Rect area = column.rest();
    marketDetail = area;
    screen.addWidget(backButton(pageBack(area)));
    screen.addWidget(starButton(pageTitle(area), openedItemId));
    // The link is optional: consignLinkRect returns null when the good has no consignments or the
    // label is too wide.
    Rect elsewhere = consignLinkRect(pageTitle(area), openedItemId);
    if (elsewhere != null) {
      // The id is captured now because the click handler clears openedItemId before opening the
      // drill-down.
      String kindId = openedItemId;
      PolisButton link = new PolisButton(elsewhere,
          Component.m_237113_(consignLinkLabel(kindId)), PolisButton.Style.SECONDARY, () -> {
            // The click closes the good page, forces Browse and opens this good's consignments,
            // then rebuilds.
            openItem(null);
            board = Board.BROWSE;
            openKind(kindId);
            screen.rebuild();
          });
      screen.addWidget(link.tip("polis.ui.also_consigned_hint"));
    }

    Rect block = area.bottom(FORM_H);
    outcomeRow = block.top(18);
    Ui.Row form = new Ui.Row(block.bottom(28), 6);
    // The cells are taken from the right: sell, then buy, then price. Quantity takes what is left,
    // so the order left to right is quantity, price, buy, sell.
    int button = Mth.m_14045_(form.available() / 5, 46, 74);
    Rect sellCell = form.fromRight(button);
    Rect buyCell = form.fromRight(button);
    Rect priceCell = form.fromRight(Mth.m_14045_(form.available() / 4, 40, 62));
    Rect quantityCell = form.rest();
    // The quantity field accepts up to 6 digits and the price field up to 9.
    quantityField = new PolisField(font(), quantityCell, "polis.ui.hint_qty", null).digits(6);
    priceField = new PolisField(font(), priceCell, "polis.ui.hint_price", null).digits(9);
    screen.addWidget(quantityField.box());
    screen.addWidget(priceField.box());
    screen.addLabel(quantityField.labelRow(), quantityField.labelKey());
    screen.addLabel(priceField.labelRow(), priceField.labelKey());
    // The price draft is only prefilled when empty, so a typed price survives rebuilds. A good
    // with no quote, or a headline of 0, gets no prefill.
    if (priceTyped.isEmpty()) {
      MarketRow row = rowOf(openedItemId);
      int suggested = row == null ? 0 : row.headlinePrice();
      if (suggested > 0) priceTyped.set(String.valueOf(suggested));
    }
    // Runs on every build. askForSales itself skips the request when the good and its quote are
    // unchanged.
    askForSales();

    String item = openedItemId;
    //  the buttons sit level with the input boxes, under the fields' labels
    int inputY = quantityCell.y() + 9 + 3;
    buyButton = new Rect(buyCell.x(), inputY, buyCell.width(), 16);
    sellButton = new Rect(sellCell.x(), inputY, sellCell.width(), 16);
    // Buy and sell share the page_order pending key. While one send is pending, Pending.why
    // disables both and shows its reason.
    PolisButton buy = new PolisButton(buyButton,
        Component.m_237115_("polis.ui.buy"), PolisButton.Style.PRIMARY, () ->
            Pending.send("page_order", () ->
                sendMarket("buy", item, quantityField.number(), priceField.number(), 0L)))
        .tip("polis.ui.listing_hint");
    PolisButton sell = new PolisButton(sellButton,
        Component.m_237115_("polis.ui.sell"), PolisButton.Style.SECONDARY, () ->
            Pending.send("page_order", () ->
                sendMarket("sell", item, quantityField.number(),
                    priceField.number(), 0L)))
        .tip("polis.ui.listing_hint");
    // The pending reason comes first. Only when nothing is pending does the listing rule decide
    // whether the form may buy.
    buy.enabledWhen(() -> {
      Component sending = Pending.why("page_order");
      return sending != null ? sending
          : ListingModal.whyNotBuy(quantityField, priceField);
    });
    sell.enabledWhen(() -> {
      Component sending = Pending.why("page_order");
      return sending != null
          ? sending : ListingModal.whyNotSell(item, quantityField, priceField);
    });
    screen.addWidget(buy);
    screen.addWidget(sell);
    // Binding after the fields are created restores the drafts into the new boxes on every
    // rebuild.
    quantityTyped.bind(quantityField.box());
    priceTyped.bind(priceField.box());
    // The quantity cell's top 9 pixels are its label row. drawItemScreen writes how much the
    // player holds after the label's caption.
    totalRow = quantityCell.top(9);
  }

  /** The back button's rect, sized by its label and capped at half the page. */
  private Rect pageBack(Rect page) {
    // The width is the label plus 14 pixels for the chevron and padding, capped at half the page.
    // Example: a 60-pixel label on a 300-pixel page gives min(150, 74) = 74.
    int width = Math.min(page.width() / 2, Ui.buttonWidth(font(), backLabel()) + 11 + 3);
    return new Rect(page.x(), page.y(), width, 18);
  }

  /** The title's line: beside the back button on a short page, below it otherwise. */
  private Rect pageTitle(Rect page) {
    Rect back = pageBack(page);
    // On pages shorter than PAGE_TALL (240), the title shares the back button's row, starting 6
    // pixels to its right and never going negative in width.
    if (page.height() < PAGE_TALL) {
      return new Rect(back.right() + 6, page.y(), Math.max(0, page.right() - back.right() - 6), 18);
    }
    return new Rect(page.x(), back.bottom() + 6, page.width(), 17);
  }

  /** What the order would do, in words. */
  private String outcomeText(OrderSide side, int quantity, int price) {
    // Missing or non-positive quantity or price gives empty text, so drawOutcome shows nothing.
    if (quantity <= 0 || price <= 0) return "";
    // The total is a long, so quantity × price cannot wrap. Bills above Integer.MAX_VALUE get the
    // too-large message instead of an outcome.
    long bill = MarketService.worth(quantity, price);
    if (bill > Integer.MAX_VALUE) {
      return I18n.m_118938_("polis.err.order_too_large", Currency.format(Integer.MAX_VALUE));
    }
    String word = I18n.m_118938_(side == OrderSide.SELL ? "polis.ui.sell" : "polis.ui.buy");
    // The day's fee figures for this good go to Crossing as its last two arguments. The preview is
    // then computed against every order the client knows.
    long[] day = ClientState.feeDay(openedItemId);
    Crossing.Outcome outcome = Crossing.outcomeOf(ClientState.orders(),
        side, ClientState.selfId(), openedItemId, quantity, price, day[0], day[1]);
    // The cast is safe because bills above Integer.MAX_VALUE returned earlier.
    return I18n.m_118938_("polis.ui.order_for", word, outcomeWords(outcome, quantity, (int) bill));
  }

  /** The outcome in words, with the fee named when one is charged. */
  private static String outcomeWords(Crossing.Outcome outcome, int quantity, int bill) {
    // Nothing would fill, so the whole quantity would rest at the typed total.
    if (outcome.filled() <= 0) {
      return I18n.m_118938_("polis.ui.order_rests", quantity, Currency.format(bill));
    }
    // Example: 5 filled for a cost of 100 with a fee of 4 shows 96 net and names the 4 fee. With
    // no fee the gross cost is shown.
    int net = outcome.cost() - outcome.fee();
    // Nothing left resting means the order fills at once. Otherwise the partial wording also names
    // how much would rest.
    if (outcome.resting() <= 0) {
      return outcome.fee() > 0 ? I18n.m_118938_("polis.ui.order_now_fee",
          outcome.filled(), Currency.format(net), Currency.format(outcome.fee()))
        : I18n.m_118938_("polis.ui.order_now",
          outcome.filled(), Currency.format(outcome.cost()));
    }
    return outcome.fee() > 0 ? I18n.m_118938_("polis.ui.order_part_fee",
        outcome.filled(), Currency.format(net), outcome.resting(),
        Currency.format(outcome.fee()))
      : I18n.m_118938_("polis.ui.order_part", outcome.filled(),
        Currency.format(outcome.cost()), outcome.resting());
  }

  /**
   * Which side to preview: the button under the cursor first, then the first side that
   * would fill at the typed price, else BUY.
   */
  private OrderSide previewSide(int quantity, int price, int mouseX, int mouseY) {
    // Hovering a button decides the side, so the preview describes the button about to be pressed.
    if (sellButton != null && sellButton.contains(mouseX, mouseY)) return OrderSide.SELL;
    if (buyButton != null && buyButton.contains(mouseX, mouseY)) return OrderSide.BUY;
    UUID me = ClientState.selfId();
    // Without hover, each side is tried in OrderSide.values() order at the typed quantity and
    // price. The first that would fill at least one unit is previewed.
    for (OrderSide side : OrderSide.values()) {
      if (Crossing.outcomeOf(ClientState.orders(), side, me, openedItemId,
          quantity, price).filled() > 0) {
        return side;
      }
    }
    return OrderSide.BUY;
  }

  /** The good and quote the sales history was last asked for. */
  private String askedSalesOf = "", askedQuote = "";
  /** Indexes into figureCells' result. */
  private static final int NAME_CELL = 0, PRICE_CELL = 1, STOCK_CELL = 2, MOVE_CELL = 3;
  /**
   * Layout sizes shared by the order cards, catalogue rows, item page stats and book below.
   */
  private static final int ORDER_METER_H = 4;
  private static final int CANCEL = 16;
  /** Width kept for the name before the figure columns. */
  private static final int NAME_MIN = 48;
  private static final int CELL = 18;
  /**
   * BOOK_MIN is the least height the order book keeps before the stats row is dropped. BOTH_ROOM
   * and BOTH_WIDE are the height and width needed to show the price history beside the book.
   */
  private static final int BOOK_MIN = 40;
  private static final int BOTH_ROOM = 60;
  private static final int BOTH_WIDE = 300;
  private static final int STAT_INSET = 4;

  /** Asks for the good's sales history when the good or its quote changed. */
  private void askForSales() {
    // Expects openedItemId to be non-null, which goodPageOpen guarantees when build calls this.
    ClientState.Quote quote = ClientState.quote(openedItemId);
    // Example: a quote with 12 sales, last 40 and since 3 gives the key 12;40;3. Missing quotes
    // give an empty key.
    String row = quote == null
        ? "" : quote.sales() + ";" + quote.last() + ";" + quote.since();
    if (openedItemId.equals(askedSalesOf) && row.equals(askedQuote)) return;
    askedSalesOf = openedItemId;
    askedQuote = row;
    screen.sendSimple("history", openedItemId);
  }

  /** How much of this good the player carries. */
  private static int held(String itemId) {
    // Read through the picker's carried count. drawOutcome and the holding caption both use it.
    return ItemPickerModal.carried(itemId);
  }

  private static MarketRow rowOf(String itemId) {
    // A linear search over the full, unfiltered market rows. Null ids and unknown goods both give
    // null.
    if (itemId == null) return null;
    for (MarketRow candidate : MarketRow.of("")) {
      if (candidate.itemId().equals(itemId)) return candidate;
    }
    return null;
  }

  /**
   * Draws the page or board chosen by the same checks and order build used: the good page, then
   * the drill-down, then the board.
   */
  @Override
  void draw(Gfx graphics, int mouseX, int mouseY) {
    // Chips are collected afresh each frame by the row painters, so clicks only see chips
    // currently on screen.
    chips.clear();
    if (goodPageOpen()) {
      // If the good page's rects were not built yet, nothing is drawn rather than drawing with a
      // null detail area.
      if (marketDetail != null) drawItemScreen(graphics, mouseX, mouseY);
      return;
    }
    if (kindPageOpen()) {
      drawKindPage(graphics, mouseX, mouseY);
      return;
    }
    switch (board) {
      case BROWSE -> {
        if (kind == Kind.OIL) {
          oil.draw(graphics, marketList, mouseX, mouseY);
        } else {
          // Consignments are re-asked every frame while they are listed. consign.reask is left to
          // decide when a request is really due.
          if (consignShown()) consign.reask("");
          drawCatalogueHead(graphics, mouseX, mouseY);
          drawGoodsList(graphics, mouseX, mouseY);
        }
      }
      case MINE -> drawMine(graphics, mouseX, mouseY);
      case PLOTS -> drawLandMarket(graphics, mouseX, mouseY);
      case FREIGHT -> drawFreight(graphics, mouseX, mouseY);
      case DARK -> drawDarkMarket(graphics, mouseX, mouseY);
    }
  }

  /** The consignment drill-down: every lot of one good. */
  private void drawKindPage(Gfx graphics, int mouseX, int mouseY) {
    // Both rects come from buildKindPage. Without them there is nothing to lay out.
    if (marketDetail == null || marketList == null) return;
    // Each frame asks for the drilled-down kind's lots.
    consign.reask(openedKind);

    Rect title = pageTitle(marketDetail);
    int iconY = title.y() + (title.height() - 16) / 2;
    graphics.item(ItemPickerModal.stackOf(openedKind), title.x(), iconY);
    int nameX = title.x() + 16 + 6;
    int textY = title.y() + (title.height() - 9) / 2 + 1;
    // The name runs from after the 16-pixel icon and 6-pixel gap up to 3 pixels before the star.
    Ui.fitted(graphics, font(), ItemPickerModal.displayName(openedKind), nameX, textY,
        Math.max(0, starRect(title).x() - 3 - nameX), -856090);

    if (kindFacts != null) {
      Ui.fitted(graphics, font(), kindFacts(openedKind), kindFacts.x(), kindFacts.y(),
          kindFacts.width(), -7370113);
    }

    Skin.well(graphics, marketList);
    // Until lots are heard, the list is empty on purpose, so the panel shows the asking message
    // instead of "no lots".
    List<ClientState.ShownLot> rows =
        ClientState.lotsHeard() ? ConsignView.ofKind(openedKind) : List.of();
    kindRows.bind(marketList.inset(1), rows);
    if (rows.isEmpty()) {
      screen.drawEmpty(graphics, marketList, !ClientState.lotsHeard()
          ? new EmptyState.Spec(null, null, "polis.ui.consign_asking", null, null)
          : EmptyState.Spec.of(screen.sectionIcon(),
              "polis.ui.no_consign_kind", "polis.ui.no_consign_kind_hint"));
      return;
    }
    boolean inside = marketList.contains(mouseX, mouseY);
    // The scissor is inset by one pixel so rows never paint over the well's border.
    graphics.enableScissor(marketList.x() + 1, marketList.y() + 1,
        marketList.right() - 1, marketList.bottom() - 1);
    for (int index = 0; index < rows.size(); index++) {
      Rect line = kindRows.rowAt(index);
      if (!kindRows.showing(line)) continue;
      consign.drawRow(graphics, line, rows.get(index),
          inside && kindRows.indexAt(mouseX, mouseY) == index, mouseX, mouseY);
    }
    graphics.disableScissor();
    kindRows.drawBar(graphics, mouseX, mouseY);
  }

  /** The drill-down's facts: what is offered, and what sold lately. */
  private static String kindFacts(String itemId) {
    // An unknown kind gives an empty facts line.
    ClientState.LotKind row = ClientState.lotKind(itemId);
    if (row == null) return "";
    String offered = I18n.m_118938_("polis.ui.consign_offered",
        row.open(), Currency.format(row.from()));
    // The sold part is added only when something sold. Example: 4 open lots from 25, 3 sold at a
    // median of 30 gives both phrases joined by a middle dot.
    return row.sold() <= 0 ? offered : offered + " \u00b7 " + I18n.m_118938_(
        "polis.ui.consign_sold_lately",
        row.sold(), Currency.format(row.median()));
  }

  /** The sort row over the goods list, the chosen heading marked and underlined. */
  private void drawCatalogueHead(Gfx graphics, int mouseX, int mouseY) {
    // sortRow is null on OIL and on pages, so nothing is drawn there.
    if (sortRow == null) return;
    for (Sort option : Sort.values()) {
      Rect cell = sortCell(option);
      // NAME and DEMAND may have no cell when the row is narrow, and they are then skipped.
      if (cell == null) continue;
      boolean chosen = sort == option, over = cell.contains(mouseX, mouseY);
      int tone = chosen ? -609188 : over ? -856090 : -7370113;
      String word = I18n.m_118938_(option.key);
      int textY = cell.y() + (cell.height() - 9) / 2 + 1;
      // The chosen heading gives up 14 pixels for the arrow, the same 3 + 11 that headingWidth
      // reserves.
      int room = Math.max(0, cell.width() - (chosen ? 14 : 0));
      Ui.fitted(graphics, font(), word, cell.x(), textY, room, tone);
      int wordWidth = Math.min(font().m_92895_(word), room);
      if (chosen) {
        Glyphs.draw(graphics, descending ? Glyphs.Mark.ARROW_DOWN : Glyphs.Mark.ARROW_UP,
            cell.x() + wordWidth + 3 + 5,
            textY + 4 - 1, tone);
        // The underline spans only the drawn word, not the arrow or the spare cell width.
        Skin.underline(graphics, cell.x(), cell.x() + wordWidth, cell.bottom());
      }
    }
  }

  private Rect sortCell(Sort option) {
    // Recomputes the head layout on every call. Drawing and clicking therefore always agree on the
    // current fonts and sizes.
    Rect[] cells = headCells(sortRow);
    return switch (option) {
      case NAME -> cells[HEAD_NAME];
      case PRICE -> cells[HEAD_PRICE];
      case STOCK -> cells[HEAD_STOCK];
      case DEMAND -> cells[HEAD_DEMAND];
    };
  }

  /** A heading's width: its word plus room for the direction mark. */
  private int headingWidth(Sort option) {
    // The word's width plus 3 for a gap and 11 for the direction mark.
    return font().m_92895_(I18n.m_118938_(option.key)) + 3 + 11;
  }

  /**
   * The figure columns of a row -- name, price, stock and, when it fits, the move -- shared
   * by the heading row and every list row so they line up.
   */
  private Rect[] figureCells(Rect strip, int stockWidth, int priceWidth, int moveWidth) {
    // The name starts after a 3-pixel margin, the 18-pixel icon cell, a 3-pixel gap and one more
    // pixel, i.e. x + 25. Figures may not start before NAME_MIN (48) further on.
    int nameX = strip.x() + 3 + CELL + 3 + 1;
    Rect band = new Rect(nameX + NAME_MIN, strip.y(),
        Math.max(0, strip.right() - 6 - nameX - NAME_MIN), strip.height());
    Ui.Row figures = new Ui.Row(band, 6);
    // Stock is taken from the right first, then price. The move column appears only if at least
    // its width plus 6 is left.
    Rect stock = figures.fromRight(stockWidth);
    Rect price = figures.fromRight(priceWidth);
    boolean showMove = moveWidth > 0 && figures.available() >= moveWidth + 6;
    Rect[] cells = new Rect[4];
    cells[MOVE_CELL] = showMove ? figures.fromRight(moveWidth) : null;
    cells[STOCK_CELL] = stock;
    cells[PRICE_CELL] = price;
    // The name fills from its start to whatever the figures did not take, never below zero width.
    cells[NAME_CELL] =
        new Rect(nameX, strip.y(), Math.max(0, figures.rest().right() - nameX), strip.height());
    return cells;
  }

  /** MY ORDERS: waiting lots, orders, consigned lots and taken freight jobs. */
  private void drawMine(Gfx graphics, int mouseX, int mouseY) {
    // The list area is only null on a page, where MINE is not drawn.
    if (marketList == null) return;
    consign.reask("");
    // On a first visit with no freight reply yet, one request is sent. freightAsked stops this
    // from repeating on every frame.
    if (!ClientState.freightHeard() && !freightAsked) {
      freightAsked = true;
      askFreight();
    }
    Skin.well(graphics, marketList);
    List<MineRow> rows = mineList();
    // The list is inset by 3 and each row uses its own height, so headings, cards and lots can
    // share one scroll.
    mineRows.bind(marketList.inset(3), rows, MineRow::height);
    if (rows.isEmpty()) {
      drawNothing(graphics, emptySpec());
      return;
    }
    Rect inner = mineRows.area();
    boolean inside = inner.contains(mouseX, mouseY);
    graphics.enableScissor(inner.x(), inner.y(), inner.right(), inner.bottom());
    for (int index = 0; index < rows.size(); index++) {
      Rect line = mineRows.rowAt(index);
      if (!mineRows.showing(line)) continue;
      MineRow row = rows.get(index);
      boolean over = inside && mineRows.indexAt(mouseX, mouseY) == index;
      if (row.heading() != null) {
        // A heading's text sits in the bottom 10 pixels of its 19-pixel row, close to the section
        // it names.
        Ui.heading(graphics, font(), line.bottom(10).withHeight(9),
            I18n.m_118938_(row.heading()));
        continue;
      }
      if (row.order() != null) {
        // Each non-heading row carries exactly one of order, lot or job, in that order of checks.
        drawOrderCard(graphics, line, row.order(), over, mouseX, mouseY);
      } else if (row.lot() != null) {
        consign.drawRow(graphics, line, row.lot(), over, mouseX, mouseY);
      } else {
        drawJob(graphics, line, row.job(), over);
      }
    }
    graphics.disableScissor();
    mineRows.drawBar(graphics, mouseX, mouseY);
  }

  /** Every row MY ORDERS holds, each section under its own heading. */
  private static List<MineRow> mineList() {
    // Sections appear in a fixed order: waiting lots, orders, consigned lots, then the player's
    // jobs. A section and its heading are left out when it is empty.
    List<MineRow> rows = new ArrayList<>();
    List<ClientState.ShownLot> waiting = ConsignView.waiting();
    if (!waiting.isEmpty()) {
      rows.add(new MineRow("polis.ui.mine_waiting", null, null, null));
      for (ClientState.ShownLot lot : waiting) rows.add(new MineRow(null, null, lot, null));
    }
    List<Order> orders = myOrderList();
    if (!orders.isEmpty()) {
      rows.add(new MineRow("polis.ui.mine_orders", null, null, null));
      for (Order order : orders) rows.add(new MineRow(null, order, null, null));
    }
    List<ClientState.ShownLot> consigned = ConsignView.mine();
    if (!consigned.isEmpty()) {
      rows.add(new MineRow("polis.ui.mine_consigned", null, null, null));
      for (ClientState.ShownLot lot : consigned) rows.add(new MineRow(null, null, lot, null));
    }
    //  freight jobs marked as the player's own
    List<String[]> jobs = new ArrayList<>();
    // Field 12 is only read after freightJobs has dropped records shorter than JOB_FIELDS (13).
    for (String[] job : freightJobs()) if ("1".equals(job[12])) jobs.add(job);
    if (!jobs.isEmpty()) {
      rows.add(new MineRow("polis.ui.mine_jobs", null, null, null));
      for (String[] job : jobs) rows.add(new MineRow(null, null, null, job));
    }
    return rows;
  }

  /** One order as a card: item, price, side and progress, with edit and cancel corners. */
  private void drawOrderCard(Gfx graphics, Rect card, Order order, boolean over,
      int mouseX, int mouseY) {
    // The card's hover highlight is turned off while the pointer is on a corner, so only the
    // corner shows hover.
    Rect cancel = cancelRect(card), edit = editRect(card);
    boolean onCancel = over && cancel.contains(mouseX, mouseY);
    boolean onEdit = over && edit.contains(mouseX, mouseY);
    Skin.card(graphics, card, over && !onCancel && !onEdit ? 1.0F : 0.0F, false, -609188);

    int iconY = card.y() + (card.height() - CELL) / 2;
    Skin.slot(graphics, new Rect(card.x() + 6, iconY, CELL, CELL),
        ItemPickerModal.stackOf(order.itemId()), 0.0F);

    int textX = card.x() + 6 + CELL + 6;
    String price = Currency.format(order.pricePerUnit());
    // The price is right-aligned 6 pixels left of the edit corner, and the name is cut to end 6
    // pixels before it.
    int priceX = edit.x() - 6 - font().m_92895_(price);
    int nameY = card.y() + 3 + 2;
    graphics.text(font(), price, priceX, nameY, -856090, false);
    String name = ItemPickerModal.displayName(order.itemId());
    Ui.fitted(graphics, font(), name, textX, nameY, Math.max(0, priceX - 6 - textX), -856090);

    boolean selling = order.side() == OrderSide.SELL;
    UUID me = ClientState.selfId();
    // The player's own orders say "you sell" or "you buy". Orders of groups the player speaks for
    // name the owner instead.
    String side = me != null && me.equals(order.owner())
        ? I18n.m_118938_(selling ? "polis.ui.order_you_sell" : "polis.ui.order_you_buy")
        : I18n.m_118938_(selling ? "polis.ui.order_body_sells"
            : "polis.ui.order_body_buys", order.ownerName());
    String progress = I18n.m_118938_("polis.ui.order_progress",
        order.filled(), order.quantity());
    //  a resting buy shows the coin it holds
    if (!selling) progress += " \u00b7 " + I18n.m_118938_("polis.ui.order_held",
        Currency.format(escrowOf(order)));
    // The side and progress line starts 2 pixels under the name line and ends 6 pixels before the
    // edit corner.
    int sideY = nameY + 9 + 2, sideWidth = Math.max(0, edit.x() - 6 - textX);
    //  the side takes its width first, the progress gets what is left
    int words = Math.min(font().m_92895_(side), sideWidth);
    Ui.fitted(graphics, font(), side, textX, sideY, sideWidth, -609188);
    Ui.fitted(graphics, font(), " \u00b7 " + progress, textX + words, sideY,
        Math.max(0, sideWidth - words), -7370113);

    // A zero quantity gives an empty meter instead of dividing by zero. Example: 3 filled of 12
    // fills a quarter.
    float filled = order.quantity() <= 0 ? 0.0F : (float) order.filled() / order.quantity();
    Skin.meter(graphics, new Rect(textX, sideY + 9 + 2, sideWidth, ORDER_METER_H),
        filled, -10562642);

    drawCancel(graphics, cancel, onCancel);
    Skin.plate(graphics, edit, onEdit ? 1.0F : 0.0F);
    Glyphs.draw(graphics, Glyphs.Mark.EDIT, edit.centerX(),
        edit.y() + edit.height() / 2, onEdit ? -856090 : -5856874);
    // One tooltip per frame: the edit corner first, then cancel, then the card body.
    if (onEdit) {
      graphics.setTooltipForNextFrame(Component.m_237115_("polis.ui.edit_order"),
          mouseX, mouseY);
    } else if (onCancel) {
      graphics.setTooltipForNextFrame(Component.m_237115_("polis.ui.cancel_order"),
          Component.m_237115_("polis.ui.click_cancel"), mouseX, mouseY);
    } else if (over) {
      graphics.setTooltipForNextFrame(Component.m_237113_(name),
          Component.m_237115_("polis.ui.order_open_hint"), mouseX, mouseY);
    }
  }

  private static Rect cancelRect(Rect card) {
    // A CANCEL-sized square, 6 pixels in from the card's right edge and centred vertically.
    return new Rect(card.right() - 6 - CANCEL,
        card.y() + (card.height() - CANCEL) / 2, CANCEL, CANCEL);
  }

  /** The edit corner, just left of the cancel corner. */
  private static Rect editRect(Rect card) {
    Rect cancel = cancelRect(card);
    // Same size and row as the cancel corner, with a 3-pixel gap between them.
    return new Rect(cancel.x() - 3 - CANCEL, cancel.y(), CANCEL, CANCEL);
  }

  private static void drawCancel(Gfx graphics, Rect cancel, boolean hovered) {
    // The gradient fill shows only on hover. The frame and trash mark are always drawn.
    if (hovered) {
      graphics.gradient(cancel.x(), cancel.y(), cancel.right(), cancel.bottom(),
          -10869733, -12970222);
    }
    Skin.frame(graphics, cancel, -7718356);
    Glyphs.draw(graphics, Glyphs.Mark.TRASH, cancel.centerX(),
        cancel.y() + cancel.height() / 2,
        hovered ? -856090 : -2857905);
  }

  /** What a resting buy has locked, capped at Integer.MAX_VALUE. */
  private static int escrowOf(Order order) {
    // The product is taken in long before capping. Example: 100000 remaining at 50000 each is
    // 5000000000, so the shown escrow is Integer.MAX_VALUE.
    return (int) Math.min(Integer.MAX_VALUE, (long) order.remaining() * order.pricePerUnit());
  }

  /** Whether the player speaks for this owner: themselves, or a group they can bind. */
  private static boolean speaksFor(UUID owner) {
    // Without a known player or owner the answer is no. Otherwise it is the player, or any group
    // in ClientState.boundable() with that id.
    UUID me = ClientState.selfId();
    if (me == null || owner == null) return false;
    if (me.equals(owner)) return true;
    for (Group body : ClientState.boundable()) if (body.id().equals(owner)) return true;
    return false;
  }

  private static List<Order> myOrderList() {
    // Includes orders of groups the player can bind, not just personal ones. Without a self id the
    // list is empty.
    List<Order> mine = new ArrayList<>();
    UUID me = ClientState.selfId();
    if (me == null) return mine;
    for (Order order : ClientState.orders()) if (speaksFor(order.owner())) mine.add(order);
    // Sorted by item id, then sells before buys for the same item.
    mine.sort(Comparator.comparing((Order o) -> o.itemId())
        .thenComparing(o -> o.side() == OrderSide.SELL ? 0 : 1));
    return mine;
  }

  private void drawGoodsList(Gfx graphics, int mouseX, int mouseY) {
    // A null list area means a page is open or the layout was not built, so nothing is drawn.
    if (marketList == null) return;
    List<BrowseRow> rows = catalogue();
    // Binding before the empty check keeps the scroll list's area current, so scroll() can test it
    // even when there are no rows.
    goodsRows.bind(marketList.inset(1), rows);
    Skin.well(graphics, marketList);
    if (rows.isEmpty()) {
      drawNothing(graphics, emptySpec());
      return;
    }
    graphics.enableScissor(marketList.x() + 1, marketList.y() + 1,
        marketList.right() - 1, marketList.bottom() - 1);
    for (int index = 0; index < rows.size(); index++) {
      Rect line = goodsRows.rowAt(index);
      if (!goodsRows.showing(line)) continue;
      // The row lights up when its index is under the pointer. Hover is drawn before the row's
      // content.
      catalogueLine(graphics, line, goodsRows.indexAt(mouseX, mouseY) == index ? 1.0F : 0.0F);
      BrowseRow row = rows.get(index);
      if (row.good() != null) drawGoodsLine(graphics, row.good(), line);
      else drawConsignLine(graphics, row.consigned(), line);
      // Pinned rows get a star over the icon's top right corner. catalogue() already placed them
      // first.
      if (Settings.pinned(row.itemId())) {
        Glyphs.draw(graphics, Glyphs.Mark.STAR,
            line.x() + 3 + CELL - 1, line.y() + 3 + 1, -609188);
      }
    }
    graphics.disableScissor();
    goodsRows.drawBar(graphics, mouseX, mouseY);
  }

  /** The catalogue's row background. */
  private void catalogueLine(Gfx graphics, Rect line, float lit) {
    Skin.listLine(graphics, line, lit);
  }

  /** A catalogue row for a market good: icon, name, price, stock and price move. */
  private void drawGoodsLine(Gfx graphics, MarketRow row, Rect line) {
    // The 18-pixel icon cell sits 3 pixels in and is centred vertically.
    Skin.slot(graphics, new Rect(line.x() + 3, line.y() + (line.height() - CELL) / 2,
        CELL, CELL), ItemPickerModal.stackOf(row.itemId()), 0.0F);

    String stock = row.askVolume() > 0
        ? I18n.m_118938_("polis.ui.in_stock", row.askVolume())
        : I18n.m_118938_("polis.ui.no_stock");
    // Under the DEMAND sort the price column shows the best bid, so the column matches the order
    // being sorted. A non-positive figure shows a dash.
    int shownPrice = sort == Sort.DEMAND ? row.bestBid() : row.headlinePrice();
    String price = shownPrice > 0 ? Currency.format(shownPrice) : "-";
    // A zero move gives an empty string and a move width of 0, so figureCells leaves no move
    // column.
    String move = row.delta() == 0 ? "" : String.valueOf(Math.abs(row.delta()));
    // The text strip is 9 pixels tall and centred with a 1-pixel drop. Its figure widths are the
    // rendered widths, so each row sizes its own columns.
    Rect[] cells = figureCells(new Rect(line.x(), line.y() + (line.height() - 9) / 2 + 1,
        line.width(), 9), font().m_92895_(stock), font().m_92895_(price),
        move.isEmpty() ? 0 : 14 + font().m_92895_(move));
    Ui.numberRight(graphics, font(), cells[STOCK_CELL], stock,
        row.askVolume() > 0 ? -5856874 : -7370113);
    // Under DEMAND, a row with no bid is drawn faint. Otherwise the row's own no-offer flag
    // decides.
    boolean faint = sort == Sort.DEMAND ? row.bestBid() <= 0 : row.noOffer();
    Ui.numberRight(graphics, font(), cells[PRICE_CELL], price,
        faint ? -7370113 : -856090);
    if (cells[MOVE_CELL] != null) {
      //  the move is a number with a drawn arrow mark, coloured by direction
      Rect cell = cells[MOVE_CELL];
      // A positive move gets one tone and an up arrow; a negative one gets the other tone and a
      // down arrow.
      int tone = row.delta() > 0 ? -2857905 : -8599569;
      Ui.numberRight(graphics, font(), cell, move, tone);
      // The arrow is placed 3 pixels left of the right-aligned number.
      int markRight = cell.right() - font().m_92895_(move) - 3;
      Glyphs.draw(graphics, row.delta() > 0 ? Glyphs.Mark.ARROW_UP : Glyphs.Mark.ARROW_DOWN,
          markRight - 5 - 1, cell.y() + 4 - 1, tone);
    }
    //  the name, with a YOURS pill when the player has an order on it and it fits
    Rect nameCell = cells[NAME_CELL];
    String yours = I18n.m_118938_("polis.ui.yours");
    int pill = Ui.badgeWidth(font(), yours);
    // The pill is only drawn if the name cell can still keep at least 24 pixels of name beside it
    // and a 3-pixel gap.
    if (hasOrderOn(row.itemId()) && nameCell.width() >= pill + 3 + 24) {
      // The name is cut to leave room for the pill, and the pill follows the name's actual width,
      // not the cell's end.
      int nameWidth = Math.min(font().m_92895_(row.name()), nameCell.width() - pill - 3);
      Ui.fitted(graphics, font(), row.name(), nameCell.x(), nameCell.y(),
          nameWidth, -856090);
      Skin.pill(graphics, font(), nameCell.x() + nameWidth + 3,
          nameCell.y(), yours, -609188);
    } else {
      Ui.text(graphics, font(), nameCell, row.name(), -856090);
    }
  }

  /** A catalogue row for a consigned kind: open lots, the lowest price, and a pill. */
  private void drawConsignLine(Gfx graphics, ClientState.LotKind row, Rect line) {
    Skin.slot(graphics, new Rect(line.x() + 3, line.y() + (line.height() - CELL) / 2,
        CELL, CELL), ItemPickerModal.stackOf(row.itemId()), 0.0F);
    // Unlike goods rows, the text strip here has no 1-pixel drop, and the move column is never
    // requested.
    String stock = I18n.m_118938_("polis.ui.consign_open", row.open());
    //  consignments have no demand figure
    String price = sort == Sort.DEMAND ? "-" : I18n.m_118938_("polis.ui.consign_from",
        Currency.format(row.from()));
    Rect[] cells = figureCells(new Rect(line.x(), line.y() + (line.height() - 9) / 2,
        line.width(), 9), font().m_92895_(stock), font().m_92895_(price), 0);
    Ui.numberRight(graphics, font(), cells[STOCK_CELL], stock, -5856874);
    Ui.numberRight(graphics, font(), cells[PRICE_CELL], price,
        sort == Sort.DEMAND ? -7370113 : -856090);
    Rect nameCell = cells[NAME_CELL];
    String name = ItemPickerModal.displayName(row.itemId());
    String whole = I18n.m_118938_("polis.tab.consign");
    int pill = Ui.badgeWidth(font(), whole);
    // The same fit rule as the YOURS pill: the pill width, a 3-pixel gap and 24 pixels of name.
    if (nameCell.width() >= pill + 3 + 24) {
      int nameWidth = Math.min(font().m_92895_(name), nameCell.width() - pill - 3);
      Ui.fitted(graphics, font(), name, nameCell.x(), nameCell.y(),
          nameWidth, -856090);
      Skin.pill(graphics, font(), nameCell.x() + nameWidth + 3,
          nameCell.y(), whole, -5856874);
    } else {
      Ui.text(graphics, font(), nameCell, name, -856090);
    }
  }

  private static boolean hasOrderOn(String itemId) {
    // Rebuilds the player's order list on every call, and drawGoodsLine calls it for each visible
    // good.
    for (Order order : myOrderList()) if (order.itemId().equals(itemId)) return true;
    return false;
  }

  /** The item page: title, stats, outcome line, price history and the order book. */
  private void drawItemScreen(Gfx graphics, int mouseX, int mouseY) {
    //  a good without a quote still gets a page, with empty figures
    MarketRow quoted = rowOf(openedItemId);
    // Without a market row, a zero-filled row is used so the page can still draw its title, stats
    // and book.
    MarketRow row = quoted != null ? quoted
        : new MarketRow(openedItemId, ItemPickerModal.displayName(openedItemId), 0, 0, 0, 0, 0, 0, 0);
    Rect title = pageTitle(marketDetail);
    // The column runs from 3 pixels under the title to 55 pixels above the page bottom, leaving
    // the form band below it.
    Ui.Column column = new Ui.Column(marketDetail.belowTop(title.bottom() + 3 - marketDetail.y())
        .aboveBottom(55));
    graphics.item(ItemPickerModal.stackOf(row.itemId()), title.x(), title.y() + (title.height() - 16) / 2);
    String none = quoted == null
        ? I18n.m_118938_("polis.ui.no_quote_yet") : "";
    int nameX = title.x() + 16 + 6;
    int nameY = title.y() + (title.height() - 9) / 2 + 1;
    Rect elsewhere = consignLinkRect(title, openedItemId);
    // The name's right limit is the consignment link when present, otherwise the star, minus a
    // 3-pixel gap.
    int titleRight = (elsewhere != null ? elsewhere.x() : starRect(title).x()) - 3;
    int nameRoom = Math.max(0, titleRight - nameX);
    // The note needs its own width plus 10 pixels of spacing.
    int noneWidth = none.isEmpty() ? 0 : font().m_92895_(none) + 10;
    //  the no-quote note is shown only when it fits beside the whole name
    boolean noteFits = !none.isEmpty() && font().m_92895_(row.name()) + noneWidth <= nameRoom;
    Ui.fitted(graphics, font(), row.name(), nameX, nameY,
        noteFits ? nameRoom - noneWidth : nameRoom, -856090);
    if (noteFits) {
      graphics.text(font(), none, titleRight - font().m_92895_(none), nameY, -7370113, false);
    }
    //  the stats row is skipped when it would leave the book less than BOOK_MIN
    if (column.remaining() - 25 - 6 >= BOOK_MIN) {
      Ui.Row stats = new Ui.Row(column.row(22, 3), 6);
      String ask = row.bestAsk() > 0 ? Currency.format(row.bestAsk()) : "-";
      String bid = row.bestBid() > 0 ? Currency.format(row.bestBid()) : "-";
      String last = row.lastPrice() > 0 ? Currency.format(row.lastPrice()) : "-";
      String trades = String.valueOf(row.trades());
      // Each stat's minimum width is the wider of its label and value plus padding. Ui.share
      // spreads the row's width across the four with a 6-pixel gap.
      int[] cells = Ui.share(stats.available(), 6,
          statWidth("polis.ui.stat_ask", ask), statWidth("polis.ui.stat_bid", bid),
          statWidth("polis.ui.stat_last", last), statWidth("polis.ui.stat_trades", trades));
      stat(graphics, stats.cell(cells[0]), "polis.ui.stat_ask", ask, -856090);
      stat(graphics, stats.cell(cells[1]), "polis.ui.stat_bid", bid, -856090);
      // The last price is tinted by the move's direction and stays neutral when the move is zero.
      stat(graphics, stats.cell(cells[2]), "polis.ui.stat_last", last,
          row.delta() > 0 ? -2857905 : row.delta() < 0 ? -8599569 : -856090);
      stat(graphics, stats.rest(), "polis.ui.stat_trades", trades, -5856874);
    }
    Ui.divider(graphics, marketDetail.x(), column.cursor(), marketDetail.right());
    column.gap(6);

    // totalRow is only set by buildItemScreen, so this also guarantees that quantityField exists.
    if (totalRow != null) {
      drawOutcome(graphics, mouseX, mouseY);
      //  how much the player holds, after the quantity field's caption
      int stock = held(openedItemId);
      int caption = font().m_92895_(I18n.m_118938_(quantityField.labelKey())) + 6;
      Ui.fitted(graphics, font(), I18n.m_118938_("polis.ui.you_hold", stock),
          totalRow.x() + caption, totalRow.y(),
          totalRow.width() - caption,
          stock > 0 && quantityField.number() <= stock ? -5856874 : -11119281);
    }
    Rect body = column.rest();
    //  price history and book side by side when there is room, otherwise only the book
    if (body.height() >= BOTH_ROOM && body.width() >= BOTH_WIDE) {
      Rect[] halves = body.columns(6);
      drawPriceHistory(graphics, halves[0], row);
      drawDepth(graphics, halves[1], row, mouseX, mouseY);
    } else {
      drawDepth(graphics, body, row, mouseX, mouseY);
    }
  }

  /**
   * The outcome line above the form: what the order would do against the current book,
   * green when possible, red when not.
   */
  private void drawOutcome(Gfx graphics, int mouseX, int mouseY) {
    if (outcomeRow == null) return;
    // Empty or invalid fields are read through number(). A zero in either gives a zero bill and
    // the empty outcome text.
    int quantity = quantityField.number(), price = priceField.number();
    long bill = MarketService.worth(quantity, price);
    OrderSide side = previewSide(quantity, price, mouseX, mouseY);
    // A sell is possible when the player holds the quantity. A buy is possible when the bill is
    // within spendable coin. Example: 10 at 5 is 50, so with 40 spendable the buy line is drawn in
    // the failing tone.
    boolean possible = bill > 0L && bill <= Integer.MAX_VALUE && (side == OrderSide.SELL
        ? quantity <= held(openedItemId) : bill <= ClientState.spendable());
    // Three tones: none for an empty bill, one for possible and one for not.
    int colour = bill <= 0L ? -11119281 : possible ? -8599569 : -2857905;
    Ui.Column lines = new Ui.Column(outcomeRow);
    // The text is wrapped to the outcome row's width and at most 2 lines, each 9 pixels tall.
    for (String line : Ui.wrap(font(), outcomeText(side, quantity, price),
        outcomeRow.width(), 2)) {
      Ui.text(graphics, font(), lines.row(9), line, colour);
    }
  }

  private int statWidth(String labelKey, String value) {
    // The wider of label and value plus 8, which matches the cell's 4-pixel STAT_INSET on both
    // sides.
    return Math.max(font().m_92895_(I18n.m_118938_(labelKey)),
        font().m_92895_(value)) + 8;
  }

  private void stat(Gfx graphics, Rect cell, String labelKey, String value, int color) {
    Skin.plate(graphics, cell, -14737635, -15132392, -12961483);
    Ui.stat(graphics, font(), cell.inset(STAT_INSET, 2),
        I18n.m_118938_(labelKey), value, color);
  }

  /** The good's fair sales as a chart; unfair sales are only counted. */
  private void drawPriceHistory(Gfx graphics, Rect area, MarketRow row) {
    // A 11-pixel heading row with a 3-pixel gap, then the chart in the rest.
    Ui.Column column = new Ui.Column(area);
    Rect head = column.row(11, 3);
    String title = I18n.m_118938_("polis.ui.price_history");
    Ui.heading(graphics, font(), head, title);
    List<Chart.Point> points = new ArrayList<>();
    int unfair = 0;
    // Unfair sales only raise the count shown beside the heading and are never plotted.
    for (Trade trade : ClientState.sales(row.itemId())) {
      if (!trade.fair()) {
        unfair++;
        continue;
      }
      points.add(new Chart.Point(trade.timestamp(), trade.pricePerUnit(),
          trade.quantity(), trade.buyerName(), trade.sellerName()));
    }
    // The chart is drawn before its shown() count is read, so the heading reports what this frame
    // actually plotted.
    priceChart.draw(graphics, font(), column.rest(), row.itemId(), points,
        ClientState.now(), screen.hoverX(), screen.hoverY());
    if (!points.isEmpty() || unfair != 0) {
      String count = unfair == 0 ? I18n.m_118938_("polis.ui.chart_points",
          priceChart.shown(), points.size())
          : I18n.m_118938_("polis.ui.chart_points_unfair",
          priceChart.shown(), points.size(), unfair);
      //  the count rides the heading's line only when it fits
      if (font().m_92895_(title) + 6 + font().m_92895_(count) + 10 <= head.width()) {
        Ui.numberRight(graphics, font(), head, count, -11119281);
      }
    }
  }

  /**
   * Kept as a field so the chart keeps its own state from frame to frame.
   */
  private final Chart priceChart = new Chart();

  /** The book's two sides: sellers first, cheapest up; then buyers, highest up. */
  private void drawDepth(Gfx graphics, Rect area, MarketRow row, int mouseX, int mouseY) {
    // A heading row, then a well holding every rung of both sides in one scroll list.
    Ui.Column column = new Ui.Column(area);
    Ui.heading(graphics, font(), column.row(11, 3),
        I18n.m_118938_("polis.ui.depth"));

    List<Order> asks = new ArrayList<>(), bids = new ArrayList<>();
    // Every order for this good is included, the player's own too. They are marked and made
    // clickable to cancel in drawRung and clickLadder.
    for (Order order : ClientState.orders()) {
      if (!order.itemId().equals(row.itemId())) continue;
      (order.side() == OrderSide.SELL ? asks : bids).add(order);
    }
    // Asks go cheapest first and bids highest first, so each side starts at the price that would
    // trade first.
    Comparator<Order> byPrice = Comparator.comparingInt(o -> o.pricePerUnit());
    asks.sort(byPrice);
    bids.sort(byPrice.reversed());

    List<Rung> rungs = new ArrayList<>();
    rungs.addAll(side(asks, true));
    rungs.addAll(side(bids, false));
    Rect well = column.rest();
    Skin.well(graphics, well);
    // Rungs are inset 5 across and 4 down inside the well. drawRung widens the highlight band back
    // out by 3 pixels each side.
    ladderRows.bind(well.inset(5, 4), rungs);
    graphics.enableScissor(well.x(), well.y(), well.right(), well.bottom());
    for (int index = 0; index < rungs.size(); index++) {
      Rect line = ladderRows.rowAt(index);
      if (ladderRows.showing(line)) {
        drawRung(graphics, line, rungs.get(index),
            ladderRows.indexAt(mouseX, mouseY) == index, mouseX, mouseY);
      }
    }
    graphics.disableScissor();
    ladderRows.drawBar(graphics, mouseX, mouseY);
  }
  /**
   * One row of the depth ladder: a side's caption, an order, or a "nobody here" line.
   * depth = the fraction of its side's units this rung and every better one hold.
   */
  private record Rung(boolean selling, Order order, boolean caption, float depth) { }
  /**
   * Each rung is one 12-pixel text line.
   */
  private final ScrollList<Rung> ladderRows = new ScrollList<>(12);
  /**
   * A freight record needs at least 13 fields, index 12 being the own-job flag.
   */
  private static final int JOB_FIELDS = 13;
  /** One side's rungs, behind its caption. */
  private static List<Rung> side(List<Order> orders, boolean selling) {
    // Each side starts with its caption. An empty side gets a single "nobody here" rung so the
    // caption is never left alone.
    List<Rung> rungs = new ArrayList<>();
    rungs.add(new Rung(selling, null, true, 0.0F));
    if (orders.isEmpty()) {
      rungs.add(new Rung(selling, null, false, 0.0F));
      return rungs;
    }
    // Example: remaining 5, 3 and 2 give a total of 10 and depths 0.5, 0.8 and 1.0. Math.max keeps
    // the total at least 1 so all-zero remaining never divides by zero.
    int total = 0;
    for (Order o : orders) total += o.remaining();
    total = Math.max(1, total);
    int running = 0;
    for (Order order : orders) {
      running += order.remaining();
      rungs.add(new Rung(selling, order, false, (float) running / total));
    }
    return rungs;
  }

  private void drawRung(Gfx graphics, Rect line, Rung rung, boolean hovered,
      int mouseX, int mouseY) {
    boolean selling = rung.selling();
    // A caption names the side and, when it clears the title by 6 pixels, a right-aligned hint of
    // what the player does there.
    if (rung.caption()) {
      String title = I18n.m_118938_(selling ? "polis.ui.they_sell" : "polis.ui.they_buy");
      Ui.fitted(graphics, font(), title, line.x(), line.y(), line.width(),
          selling ? -2857905 : -10562642);
      String hint = I18n.m_118938_(selling ? "polis.ui.you_buy_here" : "polis.ui.you_sell_here");
      int hintX = line.right() - font().m_92895_(hint);
      if (hintX > line.x() + font().m_92895_(title) + 6) {
        graphics.text(font(), hint, hintX, line.y(), -7370113);
      }
      return;
    }
    if (rung.order() == null) {
      Ui.fitted(graphics, font(), I18n.m_118938_("polis.ui.nobody_here"),
          line.x() + 3, line.y(), Math.max(0, line.width() - 3), -7370113);
      return;
    }
    Order order = rung.order();
    // Rungs the player speaks for are marked in the bar and tagged. A click on them cancels
    // instead of trading.
    boolean mine = speaksFor(order.owner());
    Rect band = new Rect(line.x() - 3, line.y() - 1, line.width() + 6, line.height() - 1);
    int tone = selling ? -2857905 : -10562642;
    Skin.bookRung(graphics, band, rung.depth(), tone, mine, hovered);
    //  every rung is clickable; the tooltip says what a click does
    if (hovered) {
      graphics.setTooltipForNextFrame(Component.m_237115_(
          mine ? "polis.ui.click_cancel" : "polis.ui.click_trade"), mouseX, mouseY);
    }
    String price = Currency.format(order.pricePerUnit());
    graphics.text(font(), price, line.x(), line.y(), tone);
    // The remaining amount is right-aligned. The price stays on the left in the side's tone.
    String amount = order.remaining() + "x";
    graphics.text(font(), amount, line.right() - font().m_92895_(amount), line.y(), -856090);
    if (mine) {
      String tag = I18n.m_118938_("polis.ui.yours");
      // The tag sits 6 pixels left of the amount and is dropped if it would come within 6 pixels
      // of the price.
      int tagX = line.right() - font().m_92895_(amount) - font().m_92895_(tag) - 6;
      if (tagX > line.x() + font().m_92895_(price) + 6) {
        graphics.text(font(), tag, tagX, line.y(), -609188);
      }
    }
  }

  private void drawDarkMarket(Gfx graphics, int mouseX, int mouseY) {
    // No list area means a page is open or the board was not laid out.
    if (marketList == null) return;
    if (darkHead != null) {
      darkHead.say(graphics, font(),
          I18n.m_118938_("polis.ui.dark_market_head"), -2857905);
    }
    Skin.well(graphics, marketList);
    //  before the answer lands the panel says it is asking
    if (!ClientState.darkMarketHeard()) {
      drawNothing(graphics, emptySpec());
      return;
    }
    List<String[]> rows = wares();
    wareRows.bind(marketList.inset(1), rows);
    if (rows.isEmpty()) {
      drawNothing(graphics, emptySpec());
      return;
    }
    graphics.enableScissor(marketList.x() + 1, marketList.y() + 1,
        marketList.right() - 1, marketList.bottom() - 1);
    for (int index = 0; index < rows.size(); index++) {
      Rect line = wareRows.rowAt(index);
      if (!wareRows.showing(line)) continue;
      // Hover needs both the row under the pointer and the pointer inside the list, since rows can
      // scroll past its edges.
      boolean over = wareRows.indexAt(mouseX, mouseY) == index && marketList.contains(mouseX, mouseY);
      drawWare(graphics, line, rows.get(index), over);
    }
    graphics.disableScissor();
    wareRows.drawBar(graphics, mouseX, mouseY);
  }

  /** The dark market's wares, parsed: item, count, price. */
  private static List<String[]> wares() {
    List<String[]> rows = new ArrayList<>();
    // Each raw entry is split on semicolons, and entries with fewer than 3 fields are dropped.
    // drawWare and clickDarkMarket can therefore index 0 to 2 safely.
    for (String raw : ClientState.darkMarket()) {
      String[] parts = raw.split(";");
      if (parts.length >= 3) rows.add(parts);
    }
    return rows;
  }

  /** One ware: what it is, how many, and the price plate. */
  private void drawWare(Gfx graphics, Rect line, String[] ware, boolean hovered) {
    // An unparseable price is read as 0.
    int bid = parseIntOr(ware[2], 0);
    Rect buy = wareRect(line, bid);

    // The item is resolved from field 0 and its display name comes from the stack. Field 1 is
    // shown as the count text.
    ItemStack shown = new ItemStack(Inventories.item(ware[0]));
    graphics.item(shown, line.x() + 3, line.y() + 3);
    int textX = line.x() + 3 + 16 + 6;
    int words = Math.max(0, buy.x() - textX - 6);
    String name = shown.m_41786_().getString();
    Ui.fitted(graphics, font(), name, textX, line.y() + 2, words, -856090);
    Ui.fitted(graphics, font(), I18n.m_118938_("polis.ui.ware_count", ware[1]),
        textX, line.y() + 12, words, hovered ? -856090 : -7370113);

    // Affordability compares the price with balance plus account. clickDarkMarket uses the same
    // sum.
    boolean mayBuy = bid <= ClientState.balance() + ClientState.account();
    String price = Currency.format(bid);
    //  a price the player cannot cover is drawn disabled, with a tooltip saying why
    PricePlate.draw(graphics, font(), buy, price, -2857905,
        mayBuy, hovered && graphics.pointerIn(buy));
    if (!mayBuy && graphics.pointerIn(buy)) {
      graphics.setTooltipForNextFrame(
          Component.m_237110_("polis.err.not_enough_money", price),
          graphics.pointerX(), graphics.pointerY());
    }
  }

  private Rect wareRect(Rect line, int bid) {
    // The plate's rect depends on the formatted price. Drawing and clicking compute it the same
    // way, so they agree.
    return PricePlate.place(font(), line, Currency.format(bid));
  }

  private boolean clickDarkMarket(int mouseX, int mouseY) {
    // Clicks outside the list, outside a row, or outside the price plate are not handled here.
    if (marketList == null || !marketList.contains(mouseX, mouseY)) return false;
    int index = wareRows.indexAt(mouseX, mouseY);
    String[] ware = wareRows.at(index);
    if (ware == null) return false;
    int bid = parseIntOr(ware[2], 0);
    if (!wareRect(wareRows.rowAt(index), bid).contains(mouseX, mouseY)) return false;
    //  an unaffordable ware swallows the click without buying
    if (bid > ClientState.balance() + ClientState.account()) return true;
    // The purchase is only sent after confirmation, and it names the ware by field 0.
    screen.push(new ConfirmModal("polis.ui.dark_buy",
        Component.m_237110_("polis.ui.confirm_dark_buy",
            ware[1], ItemPickerModal.displayName(ware[0]), Currency.format(bid)),
        "polis.ui.dark_buy", true,
        () -> screen.sendSimple("dark_buy", ware[0])));
    return true;
  }

  private void buildFreightHead(Rect rest) {
    // The head gets a button labelled with the post text. The list starts below the head.
    String postLabel = I18n.m_118938_("polis.ui.freight_post");
    freightHead = BoardHead.lay(font(), rest, postLabel);
    PolisButton posting = new PolisButton(freightHead.button(), Component.m_237113_(postLabel),
        PolisButton.Style.PRIMARY, this::choosePost);
    // Enabled only while some active contract has a term the player could post. Otherwise the
    // supplier gives the reason.
    posting.enabledWhen(() -> anyPostable()
        ? null : Component.m_237115_("polis.ui.why_no_freight"));
    screen.addWidget(posting);
    marketList = BoardHead.below(rest);
  }

  /** Every term the player could post to the freight board. */
  private List<ChoiceModal.Option> postable() {
    // Each option's value is the contract id, a semicolon and the term index. choosePost splits it
    // back into these two parts.
    List<ChoiceModal.Option> options = new ArrayList<>();
    for (Contract contract : ClientState.contracts()) {
      // Only active contracts are considered. standingIn gives the ids the player stands for in
      // that contract.
      if (contract.state() != ContractState.ACTIVE) continue;
      List<UUID> mine = ClientState.standingIn(contract);
      for (int index = 0; index < contract.terms().size(); index++) {
        Term term = contract.terms().get(index);
        if (!postable(term, mine)) continue;
        String termId = Waybill.termId(contract.id(), index);
        options.add(new ChoiceModal.Option(termId + "  " + contract.title(),
            contract.id() + ";" + index, I18n.m_118938_("polis.ui.freight_goods",
                term.remaining(), ItemPickerModal.displayName(term.itemId()))));
      }
    }
    return options;
  }

  private static boolean anyPostable() {
    // The same rule as postable(), but it stops at the first match and builds no options, for the
    // button's enabled check.
    for (Contract contract : ClientState.contracts()) {
      if (contract.state() != ContractState.ACTIVE) continue;
      List<UUID> mine = ClientState.standingIn(contract);
      for (Term term : contract.terms()) if (postable(term, mine)) return true;
    }
    return false;
  }

  private static boolean postable(Term term, List<UUID> mine) {
    // A term can be posted if it is a pending delivery and the player stands for either its debtor
    // or its creditor.
    return term.type() == TermType.DELIVER && term.state() == TermState.PENDING
        && (mine.contains(term.debtor()) || mine.contains(term.creditor()));
  }

  private void choosePost() {
    screen.push(new ChoiceModal("polis.ui.freight_post_title", postable(), picked -> {
      // A value without both parts is ignored. An unparseable index becomes -1.
      String[] parts = picked.split(";");
      if (parts.length < 2) return;
      String contractId = parts[0];
      int index = parseIntOr(parts[1], -1);
      //  the poster sets the fee
      screen.push(new PromptModal("polis.ui.freight_post", "polis.ui.freight_fee",
          "polis.ui.explain_freight_fee", "polis.ui.freight_post", text -> {
            // Typed text is trimmed. A non-number fee is sent as 0, and the board is asked again
            // after posting.
            int fee = parseIntOr(text.strip(), 0);
            Net.toServer(new PolisPayloads.ContractAction("freight_post", contractId,
                "", "", "", index, fee));
            askFreight();
          }).numeric());
    }));
  }

  private void drawFreight(Gfx graphics, int mouseX, int mouseY) {
    // Follows the same sequence as the dark market: the head line, the well, the asking state, the
    // empty state, then the rows.
    if (marketList == null) return;
    if (freightHead != null) {
      freightHead.say(graphics, font(),
          I18n.m_118938_("polis.ui.freight_head"), -5856874);
    }
    Skin.well(graphics, marketList);
    //  before the answer lands the panel says it is asking
    if (!ClientState.freightHeard()) {
      drawNothing(graphics, emptySpec());
      return;
    }
    List<String[]> rows = freightJobs();
    freightRows.bind(marketList.inset(1), rows);
    if (rows.isEmpty()) {
      drawNothing(graphics, emptySpec());
      return;
    }
    graphics.enableScissor(marketList.x() + 1, marketList.y() + 1,
        marketList.right() - 1, marketList.bottom() - 1);
    for (int index = 0; index < rows.size(); index++) {
      Rect line = freightRows.rowAt(index);
      if (!freightRows.showing(line)) continue;
      boolean over = freightRows.indexAt(mouseX, mouseY) == index && marketList.contains(mouseX, mouseY);
      drawJob(graphics, line, rows.get(index), over);
    }
    graphics.disableScissor();
    freightRows.drawBar(graphics, mouseX, mouseY);
  }

  /** Every posted job, parsed -- shared by FREIGHT and MY ORDERS. */
  private static List<String[]> freightJobs() {
    List<String[]> rows = new ArrayList<>();
    // Records with fewer than JOB_FIELDS fields are dropped, so every field index used by drawJob
    // and clickJob exists.
    for (String raw : ClientState.freight()) {
      String[] parts = raw.split(";");
      if (parts.length >= JOB_FIELDS) rows.add(parts);
    }
    return rows;
  }

  /** One posted job: goods, destination and fee.
   *  parts: 0 contract, 1 term, 3 item, 4 quantity, 5 fee, 6 layer, 7 dimension,
   *         8 x ("*" when hidden), 10 z, 11 receiver name, 12 "1" when the job is yours. */
  private void drawJob(Gfx graphics, Rect line, String[] job, boolean hovered) {
    // The plate shows the fee parsed from field 5, 0 when unparseable, and takes one tone for the
    // player's own jobs and another for the rest.
    int fee = parseIntOr(job[5], 0);
    boolean mine = "1".equals(job[12]);
    Rect button = jobButton(line, fee);

    ItemStack shown = new ItemStack(Inventories.item(job[3]));
    graphics.item(shown, line.x() + 3, line.y() + 3);
    int textX = line.x() + 3 + 16 + 6;
    int words = Math.max(0, button.x() - textX - 6);
    String goods = shown.m_41786_().getString();
    // A hidden destination leaves out the coordinates and keeps the layer and the contract/term
    // reference.
    String where = hidden(job)
        ? I18n.m_118938_("polis.ui.freight_where_hidden",
            layerName(parseIntOr(job[6], -1)), job[0] + "/" + job[1])
        : I18n.m_118938_("polis.ui.freight_where",
            layerName(parseIntOr(job[6], -1)), job[8], job[10],
            job[0] + "/" + job[1]);
    int whereTone = hovered ? -856090 : -7370113;

    EntityChip receiver = receiverChip(job);
    // Without a receiver chip, the receiver's name goes into the first line's text. With one, the
    // chip leads the second line.
    if (receiver == null) {
      Ui.fitted(graphics, font(), I18n.m_118938_("polis.ui.freight_row",
          job[4], goods, job[11]), textX, line.y() + 2, words, -856090);
      Ui.fitted(graphics, font(), where, textX, line.y() + 12, words, whereTone);
    } else {
      //  the receiver's chip leads the second line, the destination follows it
      Ui.fitted(graphics, font(), I18n.m_118938_(
          "polis.ui.freight_goods", job[4], goods), textX, line.y() + 2, words, -856090);
      // The chip's width is min(words, max(words / 2, 40)). Examples: 200 gives 100, 60 gives 40,
      // and 30 gives 30.
      Rect chip = receiver.draw(graphics, font(), textX, line.y() + ROW_CHIP_Y,
          Math.min(words, Math.max(words / 2, 40)));
      // Recorded so clickMarket can send clicks on the chip to it.
      chips.add(receiver);
      int whereX = chip.right() + 3;
      Ui.fitted(graphics, font(), "\u00b7 " + where, whereX, line.y() + 12,
          Math.max(0, textX + words - whereX), whereTone);
    }
    PricePlate.draw(graphics, font(), button, Currency.format(fee),
        mine ? -5856874 : -8599569, true, hovered && graphics.pointerIn(button));
  }

  /** Where a chip sits so that it ends at the bottom of a list row. */
  private static final int ROW_CHIP_Y = GOODS_H - EntityChip.HEIGHT;

  /** The chip for the term's receiver, or none when the contract or receiver is unknown. */
  private static EntityChip receiverChip(String[] job) {
    // Field 1 is read as a one-based term number. Unknown contracts, bad numbers and out-of-range
    // terms give no chip.
    Contract contract = ClientState.byId(job[0]);
    int index = parseIntOr(job[1], 0) - 1;
    if (contract == null || index < 0 || index >= contract.terms().size()) return null;
    UUID receiver = contract.terms().get(index).creditor();
    return receiver == null ? null : chipFor(receiver, job[11]);
  }

  private static EntityChip chipFor(UUID id, String name) {
    // A known group id gets a group chip. Any other id gets a plain chip with the given name.
    return ClientState.groupById(id) != null ? EntityChip.body(id, name)
        : new EntityChip(id, name);
  }

  /** Whether the job's destination is hidden. */
  private static boolean hidden(String[] job) {
    // Field 8 is the x coordinate, and an asterisk there marks the destination as hidden.
    return "*".equals(job[8]);
  }

  private static String layerName(int layer) {
    // A negative layer, including an unparseable field, gives the safe wording. Otherwise the
    // layer number is appended to the band key.
    return layer < 0 ? I18n.m_118938_("polis.ui.freight_safe")
        : I18n.m_118938_("polis.ui.dark_band_" + layer);
  }

  private Rect jobButton(Rect line, int fee) {
    return PricePlate.place(font(), line, Currency.format(fee));
  }

  private boolean clickFreight(int mouseX, int mouseY) {
    // Only clicks inside the freight list on a real row reach clickJob.
    if (marketList == null || !marketList.contains(mouseX, mouseY)) return false;
    int index = freightRows.indexAt(mouseX, mouseY);
    String[] job = freightRows.at(index);
    return job != null && clickJob(freightRows.rowAt(index), job, mouseX, mouseY);
  }

  private boolean clickJob(Rect line, String[] job, int mouseX, int mouseY) {
    // Only a click on the fee plate acts. Anywhere else on the row it returns false.
    int fee = parseIntOr(job[5], 0);
    if (!jobButton(line, fee).contains(mouseX, mouseY)) return false;
    String termId = job[0] + "/" + job[1];
    // Three outcomes: the player's own job asks to withdraw; a hidden job only explains itself;
    // any other job asks to mark the destination.
    if ("1".equals(job[12])) {
      //  your own job: withdraw it
      screen.push(new ConfirmModal("polis.ui.freight_withdraw", Component.m_237110_(
          "polis.ui.confirm_freight_withdraw", termId, Currency.format(fee)),
          "polis.ui.freight_withdraw", true, () -> {
            // Withdrawing sends the term number minus one, the same zero-based index receiverChip
            // derives. The board is then asked again.
            Net.toServer(new PolisPayloads.ContractAction("freight_withdraw", job[0],
                "", "", "", parseIntOr(job[1], 0) - 1, 0));
            askFreight();
          }));
    } else if (hidden(job)) {
      screen.push(new HiddenJobModal(Component.m_237110_(
          "polis.ui.confirm_freight_take_hidden", job[4],
          ItemPickerModal.displayName(job[3]), job[11], Currency.format(fee))));
    } else {
      // Whether the destination is in the player's dimension is worked out once, when the dialog
      // opens.
      boolean here = job[7].equals(ClientState.dimension());
      screen.push(new ConfirmModal("polis.ui.freight_take", Component.m_237110_(
          "polis.ui.confirm_freight_take", job[4], ItemPickerModal.displayName(job[3]),
          job[11], job[8], job[10], Currency.format(fee)),
          "polis.ui.freight_mark", false,
          () -> {
            //  a pin only for destinations in the player's current dimension
            if (here) Pins.add(termId, parseIntOr(job[8], 0), parseIntOr(job[10], 0));
          }));
    }
    return true;
  }

  private static int parseIntOr(String text, int fallback) {
    // A null or non-numeric string gives the fallback, because Integer.parseInt throws
    // NumberFormatException for both.
    try { return Integer.parseInt(text); } catch (NumberFormatException notANumber) { return fallback; }
  }

  private void drawLandMarket(Gfx graphics, int mouseX, int mouseY) {
    // Same flow as the other list boards, except that an empty list is shown as soon as there are
    // no parcels, without an asking state.
    if (marketList == null) return;
    Skin.well(graphics, marketList);

    List<Title> forSale = ClientState.forSale();
    // Titles for sale are grouped into parcels, and the expanded parcel's chunks are inserted
    // below it.
    List<LandRow> rows = landRows(Parcels.of(forSale));
    plotRows.bind(marketList.inset(1), rows);
    if (rows.isEmpty()) {
      drawNothing(graphics, emptySpec());
      return;
    }
    graphics.enableScissor(marketList.x() + 1, marketList.y() + 1,
        marketList.right() - 1, marketList.bottom() - 1);
    for (int index = 0; index < rows.size(); index++) {
      Rect line = plotRows.rowAt(index);
      if (!plotRows.showing(line)) continue;
      // Hover needs the pointer inside the list as well as on the row.
      boolean over = plotRows.indexAt(mouseX, mouseY) == index && marketList.contains(mouseX, mouseY);
      LandRow row = rows.get(index);
      if (row.isLot()) drawLot(graphics, line, row.lot(), over, mouseX, mouseY);
      else drawSpot(graphics, line, row.spot(), over);
    }
    graphics.disableScissor();
    plotRows.drawBar(graphics, mouseX, mouseY);
  }

  /** The rows of the plots list: every parcel, and under the expanded one its chunks. */
  private List<LandRow> landRows(List<Parcels.Parcel> lots) {
    List<LandRow> rows = new ArrayList<>();
    // A parcel of one chunk never expands. Only the parcel whose id equals openLot lists its
    // chunks.
    for (Parcels.Parcel lot : lots) {
      rows.add(new LandRow(lot, null));
      if (lot.size() < 2 || !idOf(lot).equals(openLot)) continue;
      for (Title spot : lot.chunks()) rows.add(new LandRow(null, spot));
    }
    return rows;
  }

  /** A parcel's id: the key of its first chunk. */
  private static String idOf(Parcels.Parcel lot) {
    // Assumes the parcel has at least one chunk. The same key is compared with openLot to tell
    // which parcel is expanded.
    return lot.chunks().get(0).key();
  }

  /** A parcel as one line: name, holder, world when elsewhere, and the price plate. */
  private void drawLot(Gfx graphics, Rect line, Parcels.Parcel lot, boolean hovered,
      int mouseX, int mouseY) {
    // The row's hover highlight is dropped while the pointer is on the price plate, so only the
    // plate shows hover.
    Rect buy = buyRect(line, lot);
    boolean onBuy = hovered && buy.contains(mouseX, mouseY);
    catalogueLine(graphics, line, hovered && !onBuy ? 1.0F : 0.0F);
    int textX = line.x() + 6;
    // Parcels with several chunks get a 14-pixel expand mark, and the text shifts right by that
    // much.
    if (lot.size() > 1) {
      //  the expand mark of a parcel with several chunks
      Glyphs.draw(graphics, idOf(lot).equals(openLot)
          ? Glyphs.Mark.MINUS : Glyphs.Mark.PLUS,
          textX + 5, line.y() + line.height() / 2, hovered ? -856090 : -7370113);
      textX += 14;
    }
    int words = Math.max(0, buy.x() - textX - 6);
    Ui.fitted(graphics, font(), lotName(lot), textX, line.y() + 2, words, -856090);
    int worldX = textX;
    // Without a holder id the holder's name is drawn as text. With one, a chip is drawn and
    // recorded for clicks. Either way the world note starts 3 pixels after it.
    if (lot.holder() == null) {
      Ui.fitted(graphics, font(), lot.holderName(), textX, line.y() + 12, words, -7370113);
      worldX = textX + Math.min(words, font().m_92895_(lot.holderName())) + 3;
    } else {
      EntityChip holder = chipFor(lot.holder(), lot.holderName());
      Rect chip = holder.draw(graphics, font(), textX, line.y() + ROW_CHIP_Y, words);
      chips.add(holder);
      worldX = chip.right() + 3;
    }
    // The world note is only added for parcels in a dimension other than the player's.
    if (elsewhere(lot)) {
      Ui.fitted(graphics, font(), I18n.m_118938_("polis.ui.plot_world",
          Worlds.name(lot.dimension())), worldX,
          line.y() + 12, Math.max(0, textX + words - worldX), -3376729);
    }

    // Buying needs at least one group the player can bind. The plate is drawn disabled otherwise,
    // and the tooltip says why.
    boolean mayBuy = !ClientState.boundable().isEmpty();
    PricePlate.draw(graphics, font(), buy, Currency.format(lot.price()),
        -609188, mayBuy, onBuy);
    if (onBuy) {
      graphics.setTooltipForNextFrame(Component.m_237115_(
          mayBuy ? "polis.ui.click_buy_land" : "polis.ui.need_organisation"), mouseX, mouseY);
    }
  }

  /** One chunk of an expanded parcel: its position and price. */
  private void drawSpot(Gfx graphics, Rect line, Title spot, boolean hovered) {
    if (hovered) Ui.surface(graphics, line.inset(3, 1), 0x28FFFFFF);
    // A short vertical rule 11 pixels in marks the row as a chunk of the parcel above. The text
    // starts 6 pixels after it.
    int stemX = line.x() + 6 + 5;
    Skin.verticalRule(graphics, stemX, line.y() + 3, line.bottom() - 3);
    int textX = stemX + 6;
    int textY = line.y() + (line.height() - 9) / 2 + 1;
    // The chunk's own sale price is right-aligned. The position text is cut to end 6 pixels before
    // it.
    String price = Currency.format(spot.salePrice());
    int priceX = line.right() - font().m_92895_(price) - 6;
    graphics.text(font(), price, priceX, textY, -7370113);
    Ui.fitted(graphics, font(),
        I18n.m_118938_("polis.ui.at", spot.blockX(), spot.blockZ()),
        textX, textY, Math.max(0, priceX - 6 - textX),
        hovered ? -856090 : -5856874);
  }

  private Rect buyRect(Rect line, Parcels.Parcel lot) {
    // The plate rect comes from the parcel's formatted price. drawLot and clickLandMarket both use
    // this.
    return PricePlate.place(font(), line, Currency.format(lot.price()));
  }

  /** Whether a parcel is in another world. */
  private static boolean elsewhere(Parcels.Parcel lot) {
    // Compares the parcel's dimension with the player's current one.
    return !lot.dimension().equals(ClientState.dimension());
  }

  /**
   * What the row is called: the parcel's name, a chunk count when it has several chunks,
   * or the position of its one chunk.
   */
  private static String lotName(Parcels.Parcel lot) {
    // A name wins. Otherwise the row says how many chunks the parcel has, or where its single
    // chunk is.
    if (lot.named()) return lot.name();
    if (lot.size() > 1) return Plural.get("polis.ui.plot_chunks", lot.size());
    Title where = lot.chunks().get(0);
    return I18n.m_118938_("polis.ui.land_at", where.blockX(), where.blockZ());
  }

  /** The Browse catalogue: goods, then consigned kinds, sorted, pinned goods first. */
  private static List<BrowseRow> catalogue() {
    List<BrowseRow> rows = new ArrayList<>();
    // Goods are filtered by MarketRow.of with the query. Consigned kinds are matched here against
    // their lowercased display name or item id.
    String query = marketQuery.value();
    if (kind != Kind.CONSIGN) {
      for (MarketRow good : MarketRow.of(query)) rows.add(new BrowseRow(good, null));
    }
    if (kind != Kind.GOODS) {
      // An empty needle keeps every consigned kind.
      String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
      for (ClientState.LotKind consigned : ClientState.lotKinds()) {
        String name = ItemPickerModal.displayName(consigned.itemId())
            .toLowerCase(Locale.ROOT);
        if (!needle.isEmpty() && !name.contains(needle)
            && !consigned.itemId().toLowerCase(Locale.ROOT).contains(needle)) continue;
        rows.add(new BrowseRow(null, consigned));
      }
    }
    // Each comparator is ascending, and descending reverses it. Ties under PRICE, STOCK or DEMAND
    // keep the order goods came in, with goods before consigned kinds.
    Comparator<BrowseRow> order = switch (sort) {
      case NAME -> Comparator.comparing(BrowseRow::name, String.CASE_INSENSITIVE_ORDER);
      case PRICE -> Comparator.comparingInt(BrowseRow::price);
      case STOCK -> Comparator.comparingInt(BrowseRow::stock);
      case DEMAND -> Comparator.comparingInt(BrowseRow::demand);
    };
    // List.sort is stable, so the second sort only moves pinned rows ahead and keeps the chosen
    // order inside each group. The false value of !pinned sorts first.
    rows.sort(descending ? order.reversed() : order);
    rows.sort(Comparator.comparing(row -> !Settings.pinned(row.itemId())));
    return rows;
  }

  private boolean clickMarket(int mouseX, int mouseY) {
    // Chips are only tested when the click is inside the list, so chips drawn in other areas do
    // not catch it.
    if (marketList != null && marketList.contains(mouseX, mouseY)) {
      for (EntityChip chip : chips) {
        if (chip.click(mouseX, mouseY, screen::follow)) return true;
      }
    }
    // The same page-then-board order as draw. The good page only handles book rungs, and the
    // drill-down only handles its lots.
    if (goodPageOpen()) return clickLadder(mouseX, mouseY);
    if (kindPageOpen()) return clickKindPage(mouseX, mouseY);
    return switch (board) {
      case BROWSE -> clickBrowse(mouseX, mouseY);
      case MINE -> clickMine(mouseX, mouseY);
      case PLOTS -> clickLandMarket(mouseX, mouseY);
      case FREIGHT -> clickFreight(mouseX, mouseY);
      case DARK -> clickDarkMarket(mouseX, mouseY);
    };
  }

  /** A sort heading re-sorts; a catalogue row opens its good or its consignments. */
  private boolean clickBrowse(int mouseX, int mouseY) {
    // The oil board returns the good id a click opened, or null. A good opens the normal item
    // page.
    if (kind == Kind.OIL) {
      String good = oil.click(mouseX, mouseY);
      if (good == null) return false;
      openItem(good);
      screen.rebuild();
      return true;
    }
    if (sortRow != null) {
      //  the chosen heading flips direction; a new heading starts ascending, DEMAND descending
      for (Sort option : Sort.values()) {
        Rect cell = sortCell(option);
        if (cell == null || !cell.contains(mouseX, mouseY)) continue;
        descending = sort == option ? !descending : option == Sort.DEMAND;
        sort = option;
        goodsRows.reset();
        screen.rebuild();
        return true;
      }
    }
    // Row clicks must land inside the list. pick returns the row under the pointer, or null.
    if (marketList == null || !marketList.contains(mouseX, mouseY)) return false;
    BrowseRow row = goodsRows.pick(mouseX, mouseY);
    if (row == null) return false;
    // Market goods open the order page, and consigned kinds open the drill-down.
    if (row.good() != null) openItem(row.itemId());
    else openKind(row.itemId());
    screen.rebuild();
    return true;
  }

  /** A click on your own rung cancels it; on anyone else's it opens a trade against it. */
  private boolean clickLadder(int mouseX, int mouseY) {
    Rung rung = ladderRows.pick(mouseX, mouseY);
    // Captions and "nobody here" rungs have no order and are not clickable.
    if (rung == null || rung.order() == null) return false;
    Order order = rung.order();
    if (speaksFor(order.owner())) {
      confirmCancel(order);
    } else {
      // Clicking a sell order buys from it, and clicking a buy order sells into it, always at the
      // order's own price. The quantity comes from TradeModal.
      boolean buying = order.side() == OrderSide.SELL;
      screen.push(new TradeModal(order, buying, quantity -> sendMarket(
          buying ? "buy_now" : "sell_now", order.itemId(), quantity, order.pricePerUnit(), 0L)));
    }
    return true;
  }

  private boolean clickKindPage(int mouseX, int mouseY) {
    // The click is handed to consign with the row rect, so the lot row decides what was hit.
    if (marketList == null || !marketList.contains(mouseX, mouseY)) return false;
    int index = kindRows.indexAt(mouseX, mouseY);
    ClientState.ShownLot lot = kindRows.at(index);
    return lot != null && consign.click(kindRows.rowAt(index), lot, mouseX, mouseY);
  }

  /** Cancel and edit are the row's corners; a click anywhere else opens the order's good. */
  private boolean clickMine(int mouseX, int mouseY) {
    // Headings and clicks outside the list do nothing. Lots go to consign and jobs to clickJob
    // with the same row rect they were drawn in.
    if (!mineRows.area().contains(mouseX, mouseY)) return false;
    int index = mineRows.indexAt(mouseX, mouseY);
    MineRow row = mineRows.at(index);
    if (row == null || row.heading() != null) return false;
    Rect line = mineRows.rowAt(index);
    if (row.lot() != null) return consign.click(line, row.lot(), mouseX, mouseY);
    if (row.job() != null) return clickJob(line, row.job(), mouseX, mouseY);
    Order order = row.order();
    if (cancelRect(line).contains(mouseX, mouseY)) {
      confirmCancel(order);
      return true;
    }
    if (editRect(line).contains(mouseX, mouseY)) {
      // The edit dialog returns the order id, quantity and price, which go out as a modify action
      // with no item id.
      screen.push(new OrderEditModal(order,
          (orderId, quantity, price) -> sendMarket("modify", "", quantity, price, orderId)));
      return true;
    }
    // A click anywhere else on an order card opens its good's page. board stays MINE, so the back
    // button returns here.
    openItem(order.itemId());
    screen.rebuild();
    return true;
  }

  /** Asks before cancelling an order. */
  private void confirmCancel(Order order) {
    // The dialog names the remaining quantity, good and price. The cancel action carries only the
    // order id.
    screen.push(new ConfirmModal("polis.ui.cancel_order", Component.m_237110_(
        "polis.ui.confirm_cancel", order.remaining(),
        ItemPickerModal.displayName(order.itemId()),
        Currency.format(order.pricePerUnit())),
        "polis.ui.cancel_order", true,
        () -> sendMarket("cancel", "", 0, 0, order.id())));
  }

  /**
   * A click on PLOTS: a chunk goes to the map, a parcel row goes to the map or expands,
   * and its price plate buys the parcel for a chosen group.
   */
  private boolean clickLandMarket(int mouseX, int mouseY) {
    if (marketList == null || !marketList.contains(mouseX, mouseY)) return false;
    int index = plotRows.indexAt(mouseX, mouseY);
    LandRow row = plotRows.at(index);
    if (row == null) return false;
    if (!row.isLot()) {
      // Chunks in another world only raise a notice. Chunks here open the map at their position.
      if (!row.spot().dimension().equals(ClientState.dimension())) return elsewhereSaid(row.spot().dimension());
      return screen.follow(Link.plot(row.spot().blockX(), row.spot().blockZ()));
    }
    Parcels.Parcel lot = row.lot();
    Rect buy = buyRect(plotRows.rowAt(index), lot);
    if (!buy.contains(mouseX, mouseY)) {
      // Clicking a single-chunk parcel off the plate goes to its map position. Clicking a larger
      // parcel toggles its expansion without a rebuild.
      if (lot.size() < 2) {
        if (elsewhere(lot)) return elsewhereSaid(lot.dimension());
        Title where = lot.chunks().get(0);
        return screen.follow(Link.plot(where.blockX(), where.blockZ()));
      }
      //  only one parcel is expanded at a time
      openLot = idOf(lot).equals(openLot) ? null : idOf(lot);
      return true;
    }
    // Buying needs a group to buy for. Without one, a notice explains it and the click is
    // consumed.
    if (ClientState.boundable().isEmpty()) {
      ClientState.notice("polis.ui.need_organisation", List.of(), true);
      return true;
    }
    List<String> keys = lot.keys();
    //  at most 256 chunk keys in one request
    if (keys.size() > 256) keys = keys.subList(0, 256);
    List<String> buying = keys;
    int shown = 0;
    // The quoted total adds the sale price of every key the client knows. Unknown keys add
    // nothing.
    for (String key : buying) {
      Title plot = ClientState.titleByKey(key);
      shown += plot == null ? 0 : plot.salePrice();
    }
    int quoted = shown;
    // The group is chosen in a dialog, and the keys, group id and quoted total are sent once one
    // is picked.
    screen.chooseGroup("polis.ui.buy_land", groupId -> screen.sendLandKeysFor(
        "buy", buying, groupId, quoted));
    return true;
  }

  /** Tells the player the plot is in another world. */
  private static boolean elsewhereSaid(String dimension) {
    // Returns true so the click counts as handled after the notice.
    ClientState.notice("polis.ui.plot_not_here", List.of(Worlds.name(dimension)), false);
    return true;
  }

  private void closeItemScreen() {
    // Closing a page keeps the board and cut, so the player returns to the list the page was
    // opened from. The list scrolls are reset.
    openItem(null);
    openedKind = null;
    openLot = null;
    goodsRows.reset();
    plotRows.reset();
    kindRows.reset();
    screen.rebuild();
  }

  private void sendMarket(String action, String itemId, int quantity, int price, long orderId) {
    // The five-argument payload, for actions that carry no party.
    Net.toServer(new PolisPayloads.MarketAction(action, itemId, quantity, price, orderId));
  }

  @Override
  boolean click(int mouseX, int mouseY, int button) {
    return clickMarket(mouseX, mouseY);
  }

  @Override
  boolean scroll(double mouseX, double mouseY, double amount) {
    // On a page, only the page's own list scrolls: the book on the good page, the lots in the
    // drill-down.
    if (goodPageOpen()) {
      return ladderRows.area().contains(mouseX, mouseY) && ladderRows.scrollBy(amount);
    }
    if (kindPageOpen()) {
      return kindRows.area() != null && kindRows.area().contains(mouseX, mouseY)
          && kindRows.scrollBy(amount);
    }
    // Otherwise the scrolled list is the current board's, and the oil board supplies its own on
    // the OIL cut.
    ScrollList<?> rows = switch (board) {
      case BROWSE -> kind == Kind.OIL ? oil.rows() : goodsRows;
      case MINE -> mineRows;
      case PLOTS -> plotRows;
      case FREIGHT -> freightRows;
      case DARK -> wareRows;
    };
    // The scroll only applies when the pointer is over that list's area.
    return rows.area() != null && rows.area().contains(mouseX, mouseY) && rows.scrollBy(amount);
  }

  /** Closes an open page instead of the screen. */
  @Override
  boolean back() {
    // With no page open, Escape is left to the screen. Otherwise the page closes and the screen
    // stays.
    if (!pageOpen()) return false;
    closeItemScreen();
    return true;
  }

  /** Resets every list and the page state when the pane is left. */
  @Override
  void leave() {
    // Scrolls, the open good, the drill-down, chips and request markers are cleared. Board, kind,
    // sort, search text and the expanded parcel are static and remain for the next visit.
    goodsRows.reset();
    plotRows.reset();
    mineRows.reset();
    wareRows.reset();
    freightRows.reset();
    kindRows.reset();
    ladderRows.reset();
    if (oil != null) oil.reset();
    openItem(null);
    openedKind = null;
    chips.clear();
    freightAsked = false;
    askedSalesOf = "";
    askedQuote = "";
  }

  @Override
  GuideTopic guideTopic() {
    // The guide topic opened from this pane is the market one.
    return GuideTopic.MARKET;
  }

  /** Explains taking a hidden freight job; it only closes. */
  private static final class HiddenJobModal extends Modal {
    private final Component words;
    private Rect bodyRow;
    HiddenJobModal(Component words) { this.words = words; }
    @Override public String titleKey() { return "polis.ui.freight_take"; }
    @Override protected int preferredWidth() { return 300; }
    @Override protected int contentHeight() {
      // The content height uses the same sentence measure as compose, so the body row fits the
      // text.
      return sentenceHeight(measureFont(), words.getString(), bodyWidth()) + 3 + 6;
    }
    @Override protected String[] footerKeys() { return new String[] {"polis.ui.close"}; }
    @Override
    protected void compose(Consumer<AbstractWidget> add, Font f) {
      Ui.Column column = new Ui.Column(body());
      // compose records the body row for drawBody. The Close button and the primary action both
      // pop the modal.
      bodyRow = column.row(sentenceHeight(f, words.getString(), column.width()) + 3, 6);
      add.accept(new PolisButton(footerCells(f)[0], Component.m_237115_("polis.ui.close"),
          PolisButton.Style.GHOST, () -> host.pop()));
      primary(() -> host.pop());
    }
    @Override
    protected void drawBody(Gfx graphics, Font f, int mouseX, int mouseY) {
      drawSentence(graphics, f, words.getString(), bodyRow, -5856874);
    }
  }
}
