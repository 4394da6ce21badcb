package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.lordedex.client.ClientState;
import net.lordedex.client.Faces;
import net.lordedex.group.Group;
import net.lordedex.money.Currency;
import net.lordedex.money.Mandate;
import net.lordedex.reputation.TrustProfile;
import net.lordedex.server.Inventories;

/**
 * The bank pane, with three faces on its strip:
 * <ul>
 *   <li><b>Counter</b> - both wallets, the mint tray and the desk (take / put /
 *       send). Wide panes split the wallets, flows and a balance plot into a
 *       side rail; narrower ones show the wallets as tiles above the forms, or
 *       as a readout in the amount label row.</li>
 *   <li><b>Statement</b> - the account figure, in / out flows, a
 *       balance-over-time plot and the scrolled list of movements.</li>
 *   <li><b>Orders</b> - one card per standing order (the account's, then each
 *       boundable body's), with a limit to set, change or turn off.</li>
 * </ul>
 * The build places every widget; {@link #draw(Gfx, int, int)} only paints
 * around them. Every action is sent to the server, which checks it again.
 */
final class BankPane extends Pane
{
    /** Which sub-face the strip has selected. */
    private enum Face
    {
        COUNTER("polis.ui.bank_counter"), HISTORY("polis.ui.bank_statement"),
        AUTOPAY("polis.ui.orders_open");

        final String key;

        Face(String key)
        {
            this.key = key;
        }
    }

    /** Remembered face. Static so a rebuild does not bounce back to the counter. */
    private static Face face = Face.COUNTER;

    /** Gap between the strip and the face body below it. */
    private static final int UNDER_TABS = 6;
    /** Height of one mint row. */
    private static final int MINT_H = 22;
    /** Unconstrained the mint panel lists this many stacks. */
    private static final int MINT_MOST = 3;
    /** Height of the desk (amount row and "To:" row). */
    private static final int DESK_H = 66;
    private static final int TILE_H = StatTile.height(false);
    private static final int TILE_MIN_W = 72;
    /** From this width on, the counter splits into a side rail and the forms. */
    private static final int SPLIT_AT = 400;
    private static final int SIDE_MIN = 160;
    private static final int SIDE_MAX = 260;
    /** Bounds of the side rail's balance plot. */
    private static final int SIDE_CHART_MIN = 48;
    private static final int SIDE_CHART_MAX = 160;

    /** Where the "To:" caption sits. */
    private Rect toLabel;
    private Rect mintLabel;
    private Rect mintTray;
    private Rect mintArea;
    /** The two holdings tiles above the forms, when no side rail holds them. */
    private Rect tiles;
    /** The counter's side rail (null unless the pane is wide enough to split). */
    private Rect sideTiles;
    private Rect sideFlows;
    private Rect sidePlot;

    /** The metal ingots the player carries, one mint row each. */
    private final List<Item> metals = new ArrayList<>();

    private static final int ROW_H = 18;

    /** Width of the widest "ago" phrase: the statement's when-column. */
    private int whenWidth;

    /** Largest scale of the big account figure that heads the statement. */
    private static final int HERO = 3;
    /** Balance-over-time plot bounds on the statement. */
    private static final int CHART_MIN = 72;

    /**
     * One standing-order line: the account's order ({@code body} null) or an
     * order on a boundable body. Built fresh each frame so a newly founded body
     * shows up.
     */
    private record Line(UUID body, String bodyName, Mandate kind)
    {
        /** The limit this line holds: the body's order when it has a body, else the account's. */
        int limit()
        {
            return body == null ? ClientState.order(kind) : ClientState.bodyOrder(body, kind);
        }
    }

    /** Every row to show: account mandates, then each boundable body's mandates that apply to a body. */
    private static List<Line> lines()
    {
        List<Line> out = new ArrayList<>();
        for (Mandate m : Mandate.values())
            out.add(new Line(null, "", m));
        for (Group g : ClientState.boundable())
            for (Mandate m : Mandate.values())
                if (m.forBody())
                    out.add(new Line(g.id(), g.name(), m));
        return out;
    }

    /** The counter's amount field; null outside the counter. */
    private PolisField amountField;
    /** Whatever the player last typed by hand, kept across rebuilds ({@link Draft}). */
    private static final Draft amountTyped = new Draft();
    /**
     * The recipient picked for "To:": a group, a known or connected player, or a
     * name typed blind ({@code id} null). Static so a rebuild keeps it.
     */
    private static Payee payee;

    /** The actor the "To:" field names ({@link #resolve} fills it). */
    private record Payee(String name, UUID id, boolean group) {}
    /** The movement-row text sits a fixed 5px under the row top. */
    private static final int TEXT_TOP = 5;
    private static final int KIND = 16;
    /** Movement text wraps to at most this many lines, then is offered whole. */
    private static final int MOVE_LINES = 2;

    /**
     * Movement keys whose other party is a person. When the translated line ends
     * with that person's name, the name is drawn as a clickable chip after the
     * stem instead of as plain text.
     */
    private static final java.util.Set<String> PERSON_KEYS =
        java.util.Set.of(
                "polis.move.sent",
                "polis.move.received",
            "polis.move.toll_earned",
            "polis.move.toll_paid",
            "polis.move.blood",
            "polis.move.blood_paid",
            "polis.move.bounty_put",
            "polis.move.bounty_pool",
            "polis.move.bounty_back");

    /** The sentinel standing in for the name, cut out to draw the chip after it. */
    private static final String NAME_MARK = "\u0001";

    private Rect headArea;
    private Rect plotArea;
    private Rect listArea;

    /** The balance-over-time plot. */
    private final Chart chart = new Chart();
    /** The statement's rows, clipped and scrolled. */
    private final ScrollList<ClientState.Movement> rows = new ScrollList<>(ROW_H);

    /** The shown movements, read once per frame so rows and the chart agree. */
    private List<ClientState.Movement> shown = List.of();
    /** The name chips drawn this frame, for clicks. */
    private final List<EntityChip> chips = new ArrayList<>();

    /** Lines a card's hint wraps to at most. */
    private static final int CARD_HINT_LINES = 4;

    private Rect autopayIntro;
    private Rect autopayList;
    /** The empty reason, when there is nothing worth showing yet. */
    private EmptyState.Spec autopayEmpty;
    /** The standing-order cards, scrolled as one list. */
    private final ScrollList<Line> cards = new ScrollList<>(ROW_H);

    /** Revision of the data this pane shows: the mirror plus the statement. */
    @Override
    long dataRevision()
    {
        return ClientState.revision() + ClientState.statementRevision();
    }

    void showCounter()
    {
        face = Face.COUNTER;
        rows.reset();
    }

    /** Open straight on the statement. */
    void showMovements()
    {
        face = Face.HISTORY;
        rows.reset();
    }

    @Override
    void build(Rect area)
    {
        content = area;
        forgetAll();
        buildStrip();
        Rect body = belowTabs();
        switch (face)
        {
            case COUNTER -> buildCounter(body);
            case HISTORY -> buildHistory(body);
            case AUTOPAY -> buildAutopay(body);
        }
    }

    private void forgetAll()
    {
        amountField = null;
        toLabel = null;
        mintLabel = null;
        mintTray = null;
        mintArea = null;
        tiles = null;
        sideTiles = null;
        sideFlows = null;
        sidePlot = null;
        metals.clear();
        headArea = null;
        plotArea = null;
        listArea = null;
        autopayIntro = null;
        autopayList = null;
        autopayEmpty = null;
        chips.clear();
    }

    /** The face strip, sized to the content width. */
    private SegmentedTabs strip()
    {
        return screen.denseTabsFor(content.width(), Face.COUNTER.key, Face.HISTORY.key, Face.AUTOPAY.key);
    }

    private Rect belowTabs()
    {
        return content.belowTop(strip().height() + UNDER_TABS);
    }

    private void buildStrip()
    {
        screen.addTabs(strip(), content, face.ordinal(), i -> {
            Face next = Face.values()[i];
            if (face != next)
            {
                face = next;
                rows.reset();
                cards.reset();
            }
            screen.rebuild();
        });
    }

    /** The metal ingots the player carries; empty without a player. */
    private static List<Item> carried()
    {
        LocalPlayer pl = Minecraft.m_91087_().f_91074_;
        return pl == null ? new ArrayList<>() : Currency.metalsHeld(pl);
    }

    /** Bars of a metal the player carries. */
    private static int countOf(Item bar)
    {
        LocalPlayer pl = Minecraft.m_91087_().f_91074_;
        return pl == null ? 0 : Inventories.count(pl, bar);
    }

    /** The mint tray's height for {@code metals} rows (none reads as one muted line). */
    private static int trayHeight(int metals)
    {
        return (metals == 0 ? 11 : MINT_H * metals) + 6;
    }

    /** The forms column's full height: mint label, tray and the desk. */
    private static int formsHeight(int metals)
    {
        return 15 + trayHeight(metals) + 16 + DESK_H;
    }

    private void buildCounter(Rect body)
    {
        metals.addAll(carried());
        Rect form = body;
        if (body.width() >= SPLIT_AT)
        {
            int rail = Math.max(SIDE_MIN, Math.min(SIDE_MAX, body.width() * 2 / 5));
            layOutSide(body.withWidth(rail));
            form = body.rightOf(rail + 16);
        }
        Ui.Column col = new Ui.Column(form);
        // Without a side rail, the wallet tiles go above the forms when there is
        // room for them and a full mint tray.
        if (sideTiles == null && col.remaining() >= TILE_H + 16 + formsHeight(MINT_MOST))
            tiles = col.row(TILE_H, 16);
        buildMint(col);
        buildDesk(col);
    }

    /**
     * The side rail of the wide counter: the wallet tiles, the flow line, then
     * the balance plot in what is left. A narrow rail stacks the two tiles.
     */
    private void layOutSide(Rect rail)
    {
        Ui.Column col = new Ui.Column(rail);
        boolean cells = rail.width() >= 150;
        sideTiles = col.row(cells ? TILE_H : TILE_H * 2 + 6, 10);
        sideFlows = col.row(13, 10);
        if (col.remaining() >= SIDE_CHART_MIN)
            sidePlot = col.row(Math.min(col.remaining(), SIDE_CHART_MAX));
    }

    /** The mint tray: one row per carried metal, each with a mint-all button. */
    private void buildMint(Ui.Column col)
    {
        // Drop the last metals until the forms fit the column.
        while (!metals.isEmpty() && formsHeight(metals.size()) > col.remaining())
            metals.remove(metals.size() - 1);
        mintLabel = col.row(12, 3);
        mintTray = col.row(trayHeight(metals.size()), 16);
        mintArea = mintTray.inset(6, 3);
        if (metals.isEmpty())
            return;
        int allW = Ui.buttonWidth(font(), I18n.m_118938_("polis.ui.mint_all"));
        for (int i = 0; i < metals.size(); i++)
        {
            Item bar = metals.get(i);
            Rect line = new Rect(mintArea.x(), mintArea.y() + i * MINT_H, mintArea.width(), MINT_H);
            screen.addWidget(new PolisButton(new Ui.Row(line.withHeight(ROW_H).offset(0, 2), 6)
                .fromRight(allW), Component.m_237115_("polis.ui.mint_all"),
                PolisButton.Style.PRIMARY, () -> mintAll(bar))
                .enabledWhen(BankPane::custody));
        }
    }

    private void mintAll(Item bar)
    {
        int count = countOf(bar);
        if (count > 0)
            ask("bank_mint", Inventories.idOf(bar) + ";" + count);
    }

    /** The desk: the amount with take / put, then the payee card with send. */
    private void buildDesk(Ui.Column col)
    {
        Rect sumBlock = col.row(28, 10);
        Ui.Row sumSplit = new Ui.Row(sumBlock, 6);
        int[] acts = actWidths(sumBlock.width(), "polis.ui.bank_take", "polis.ui.bank_put");
        Rect takeCell = act(sumSplit.fromRight(acts[0]), sumBlock);
        Rect putCell = act(sumSplit.fromRight(acts[1]), sumBlock);
        amountField = new PolisField(font(), sumSplit.rest(), "polis.ui.bank_amount", null).digits(7);
        screen.addWidget(amountTyped.bind(amountField.box()));
        screen.addWidget(new PolisButton(putCell, Component.m_237115_("polis.ui.bank_put"),
            PolisButton.Style.SECONDARY, () -> ask("bank_deposit", amount()))
            .enabledWhen(() -> custody() != null ? custody()
                : shortOf(ClientState.balance(), "polis.ui.why_no_coin_carried", "polis.ui.why_pocket_short")));
        screen.addWidget(new PolisButton(takeCell, Component.m_237115_("polis.ui.bank_take"),
            PolisButton.Style.SECONDARY, () -> ask("bank_withdraw", amount()))
            .enabledWhen(() -> shortOf(ClientState.account(), "polis.ui.why_account_empty",
                "polis.ui.why_account_short")));
        Rect toBlock = col.row(28);
        toLabel = toBlock.top(9);
        Ui.Row toSplit = new Ui.Row(toBlock, 6);
        int sendW = actWidths(toBlock.width(), "polis.ui.bank_send")[0];
        Rect sendCell = act(toSplit.fromRight(sendW), toBlock);
        Rect rest = toSplit.rest();
        Rect card = new Rect(rest.x(), toBlock.y() + 9 + 3, rest.width(), 16);
        screen.addWidget(new CardButton(card, Component.m_237115_("polis.ui.bank_to"), CardButton.Surface.BARE,
            this::paintPayee, this::pickPayee)
            .tip(Component.m_237115_(payee == null ? "polis.ui.bank_pick_payee" : "polis.ui.bank_payee_change")));
        screen.addWidget(new PolisButton(sendCell, Component.m_237115_("polis.ui.bank_send"),
            PolisButton.Style.SECONDARY, () -> ask("bank_send", amount() + ";" + payee.name()))
            .enabledWhen(() -> payee == null ? Component.m_237115_("polis.ui.why_no_payee")
                : shortOf(ClientState.account(), "polis.ui.why_account_empty", "polis.ui.why_account_short")));
    }

    /**
     * Widths for a row of desk buttons, in key order: their preferred widths,
     * shared out of what the row leaves after a 40px floor for the field.
     */
    private int[] actWidths(int row, String... keys)
    {
        int[] want = new int[keys.length];
        int total = 6 * (keys.length - 1);
        for (int i = 0; i < keys.length; i++)
        {
            want[i] = Ui.buttonWidth(font(), I18n.m_118938_(keys[i]));
            total += want[i];
        }
        return Ui.share(Math.min(Math.max(0, row - 40 - 6), total), 6, want);
    }

    /** A desk button given its width: pinned to the block foot. */
    private static Rect act(Rect cell, Rect block)
    {
        return new Rect(cell.x(), block.bottom() - ROW_H, cell.width(), ROW_H);
    }

    /** Why a take / put / send cannot go ahead for the typed amount, or null when it can. */
    private Component shortOf(int balance, String emptyKey, String shortKey)
    {
        int amt = amountField == null ? 0 : amountField.number();
        if (amt <= 0)
            return Component.m_237115_("polis.ui.why_amount");
        if (balance <= 0)
            return Component.m_237115_(emptyKey);
        return amt > balance ? Component.m_237110_(shortKey, Currency.format(balance)) : null;
    }

    /** Why money cannot be handled here right now, or null when it can. */
    private static Component custody()
    {
        String held = ClientState.custodyRefusal();
        return held == null ? null : Component.m_237115_(held);
    }

    /** The amount comes fresh from the field at press time. */
    private String amount()
    {
        return String.valueOf(amountField.number());
    }

    /** Open the payee picker; a typed name is allowed too. */
    private void pickPayee()
    {
        screen
            .push(new NamePickerModal("polis.ui.bank_payee_title", NamePickerModal.payees(), name -> payee = resolve(name)).allowTyped());
    }

    /**
     * Paints the "To:" card: the payee's face, name and a role note, or the
     * pick prompt when no payee is set, with a chevron at the right. Hover
     * tints the frame.
     */
    private void paintPayee(Gfx g, Rect card, float t)
    {
        Skin.well(g, card);
        if (t > 0.01f)
            Skin.frame(g, card, Skin.mix(-16448251, -10593196, 0.7f * t));
        int chevron = card.right() - 3 - 5 - 1;
        Glyphs.draw(g, Glyphs.Mark.CHEVRON_RIGHT, chevron, card.y() + card.height() / 2,
            t > 0.01f ? -5856874 : -7370113);
        int base = card.y() + (card.height() - 9) / 2 + 1;
        int name = chevron - 5 - 3;
        if (payee == null)
        {
            Ui.fitted(g, font(), I18n.m_118938_("polis.ui.bank_pick_payee"), card.x() + 5,
                base, name - card.x() - 5, -7370113, false);
            return;
        }
        int faceSize = 8;
        int faceX = card.x() + 3;
        int faceY = card.y() + (card.height() - Avatar.outer(faceSize)) / 2;
        if (payee.id() != null && !payee.group())
            Avatar.draw(g, payee.id(), payee.name(), faceX, faceY, faceSize, Faces.online(payee.id()));
        else
            Avatar.empty(g, faceX, faceY, faceSize);
        String note = payeeNote();
        // The note gives way when the name needs the room.
        int noteW = note.isEmpty() ? 0 : font().m_92895_(note) + 6;
        int nameX = faceX + Avatar.outer(faceSize) + 3;
        int nameW = name - nameX;
        if (noteW > 0 && nameW - noteW >= font().m_92895_(payee.name()))
        {
            g.text(font(), note, name - noteW + 6, base, -11119281, false);
            nameW -= noteW;
        }
        Ui.fitted(g, font(), payee.name(), nameX, base, nameW, payee.group() ? -8599569 : -856090);
    }

    /** The role word beside the payee: a group, a typed name, or offline; empty for an online player. */
    private static String payeeNote()
    {
        if (payee.group())
            return I18n.m_118938_("polis.ui.payee_group");
        if (payee.id() == null)
            return I18n.m_118938_("polis.ui.payee_typed");
        return Faces.online(payee.id()) ? "" : I18n.m_118938_("polis.ui.offline");
    }

    /** Resolve a typed/picked name: a group first, then a known profile, then a connected player. */
    private static Payee resolve(String name)
    {
        for (Group g : ClientState.groups())
            if (g.name().equalsIgnoreCase(name))
                return new Payee(g.name(), g.id(), true);
        TrustProfile known = profileNamed(name);
        if (known != null)
            return new Payee(known.name(), known.player(), false);
        ClientPacketListener net = Minecraft.m_91087_().m_91403_();
        if (net != null)
            for (PlayerInfo p : net.m_105142_())
                if (p.m_105312_().getName().equalsIgnoreCase(name))
                    return new Payee(p.m_105312_().getName(), p.m_105312_().getId(), false);
        return new Payee(name, null, false);
    }

    /** The known profile by name, case-blind; null for a null, empty or unknown name. */
    private static TrustProfile profileNamed(String name)
    {
        if (name == null || name.isEmpty())
            return null;
        for (TrustProfile p : ClientState.profiles())
            if (name.equalsIgnoreCase(p.name()))
                return p;
        return null;
    }

    private void ask(String verb, String detail)
    {
        screen.sendSimple(verb, detail);
        screen.sendSimple("bank", ""); // ask for a fresh statement
        amountTyped.clear();
        if (amountField != null)
            amountField.clear();
    }

    // === Draw: strokes only. The widgets own every input. =======================================

    @Override
    void draw(Gfx g, int mx, int my)
    {
        switch (face)
        {
            case COUNTER -> drawCounter(g, mx, my);
            case HISTORY -> drawHistory(g, mx, my);
            case AUTOPAY -> drawAutopay(g, mx, my);
        }
    }

    /** The counter: side rail or tiles, the mint tray, then the desk's captions. */
    private void drawCounter(Gfx g, int mx, int my)
    {
        if (sideTiles != null)
            drawSide(g, mx, my);
        else if (tiles != null)
            drawTiles(g, tiles);
        drawMint(g);
        Ui.label(g, font(), amountField.labelRow(), I18n.m_118938_(amountField.labelKey()));
        if (sideTiles == null && tiles == null)
            drawReadout(g, amountField.labelRow());
        Ui.label(g, font(), toLabel, I18n.m_118938_("polis.ui.bank_to"));
    }

    /** The two money tiles (account / hand). */
    private void drawTiles(Gfx g, Rect area)
    {
        StatTile.Spec account = StatTile.Spec.of(I18n.m_118938_("polis.ui.bank_on_account"),
                Currency.format(ClientState.account()), -609188, null);
        StatTile.Spec hand = StatTile.Spec.of(I18n.m_118938_("polis.ui.bank_on_hand"),
                Currency.format(ClientState.balance()), -856090, null);
        // Stacked when the area is taller than one tile, side by side otherwise.
        if (area.height() > TILE_H)
        {
            StatTile.draw(g, font(), area.withHeight(TILE_H), account);
            StatTile.draw(g, font(), area.belowTop(TILE_H + 6).withHeight(TILE_H), hand);
        }
        else
        {
            int half = (area.width() - 6) / 2;
            StatTile.draw(g, font(), area.withWidth(half), account);
            StatTile.draw(g, font(), new Rect(area.x() + half + 6, area.y(),
                area.width() - half - 6, TILE_H), hand);
        }
    }

    /** The side rail: the tiles, then flows, then the balance plot. */
    private void drawSide(Gfx g, int mx, int my)
    {
        shown = ClientState.movements();
        drawTiles(g, sideTiles);
        drawFlows(g, sideFlows);
        if (sidePlot == null)
            return;
        if (shown.isEmpty())
            Skin.well(g, sidePlot, -16316665, -15987701);
        else
            chart.draw(g, font(), sidePlot, "bank", balanceOverTime(), ClientState.now(), mx, my);
    }

    /**
     * The wallets as a right-aligned readout in the amount label row, when no
     * tiles are shown. The hand reading is dropped first when room runs out;
     * the account reading stays as long as it fits.
     */
    private void drawReadout(Gfx g, Rect row)
    {
        String to = I18n.m_118938_(amountField.labelKey());
        int free = row.width() - font().m_92895_(to) - 16;
        String acctKey = I18n.m_118938_("polis.ui.bank_on_account");
        String acctVal = Currency.format(ClientState.account());
        String heldKey = I18n.m_118938_("polis.ui.bank_on_hand");
        String heldVal = Currency.format(ClientState.balance());
        int acctW = font().m_92895_(acctKey) + 3 + font().m_92895_(acctVal);
        int heldW = font().m_92895_(heldKey) + 3 + font().m_92895_(heldVal);
        int x = row.right();
        if (acctW + 10 + heldW <= free)
            x = pair(g, x, row.y(), heldKey, heldVal, -5856874) - 10;
        if (acctW <= free)
            pair(g, x, row.y(), acctKey, acctVal, -609188);
    }

    /** Key + value pair right-anchored at {@code right}; returns the pair's left x. */
    private int pair(Gfx g, int right, int row, String key, String val, int valColor)
    {
        int vw = font().m_92895_(val);
        g.text(font(), val, right - vw, row, valColor, false);
        int kx = right - vw - 3;
        g.text(font(), key, kx - font().m_92895_(key), row, -7370113, false);
        return kx - font().m_92895_(key);
    }

    /**
     * The mint panel: a heading with the rate note, then per carried metal the
     * ingot, the bar count and what the bars are worth.
     */
    private void drawMint(Gfx g)
    {
        Ui.heading(g, font(), mintLabel, I18n.m_118938_("polis.ui.mint"));
        // The rate note shows at the heading's right only when both fit.
        String rate = ClientState.standard() < 4000L
            ? I18n.m_118938_("polis.ui.mint_explain")
            : I18n.m_118938_("polis.ui.mint_standard", ClientState.standard());
        int labelW = font().m_92895_(I18n.m_118938_("polis.ui.mint")) + 16;
        if (labelW + font().m_92895_(rate) <= mintLabel.width())
            g.text(font(), rate, mintLabel.right() - font().m_92895_(rate), mintLabel.y() + 1,
                -11119281, false);
        Skin.well(g, mintTray);
        if (metals.isEmpty())
        {
            // Nothing carried, or no room left to show a row.
            Ui.text(g, font(), mintArea.withHeight(9),
                I18n.m_118938_(carried().isEmpty() ? "polis.ui.mint_nothing" : "polis.ui.mint_no_room"), -7370113);
            return;
        }
        int allW = Ui.buttonWidth(font(), I18n.m_118938_("polis.ui.mint_all"));
        for (int i = 0; i < metals.size(); i++)
        {
            Item bar = metals.get(i);
            int bars = countOf(bar);
            int rate2 = Currency.rateFor(bar, ClientState.standard());
            Rect line = new Rect(mintArea.x(), mintArea.y() + i * MINT_H, mintArea.width(), MINT_H);
            Skin.slot(g, new Rect(line.x(), line.y() + 2, 18, 18),
                new ItemStack(bar, Math.min(bars, 64)), 0f);
            // Count and name on the first line, the worth on the line under it.
            Rect text = new Rect(line.x() + 22, line.y() + 1,
                Math.max(0, line.width() - 22 - allW - 6), 9);
            Ui.text(g, font(), text,
                I18n.m_118938_("polis.ui.mint_bars", bars, new ItemStack(bar).m_41786_().getString()),
                -5856874);
            drawWorth(g, text.offset(0, 10), bars * rate2, rate2);
        }
    }

    /** One stack's worth, then the per-bar rate when the line has room for it. */
    private void drawWorth(Gfx g, Rect row, int worth, int rate)
    {
        String value = Currency.format(worth);
        Ui.text(g, font(), row, value, -609188);
        String per = I18n.m_118938_("polis.ui.mint_rate", Currency.format(rate));
        int valueW = font().m_92895_(value) + 6;
        if (valueW + font().m_92895_(per) <= row.width())
            g.text(font(), per, row.x() + valueW, row.y(), -11119281, false);
    }

    // === Statement: the hero + chart above the movements list. =====================

    /**
     * Lays out the statement: the hero (caption, account figure, flows) at the
     * largest scale that fits, the balance plot when there is room, and the
     * movements list in the rest.
     */
    private void buildHistory(Rect body)
    {
        Ui.Column col = new Ui.Column(body);
        measureWhen();
        heroScale = heroScale(body.width(), col.remaining() - 10 - LIST_MIN);
        if (heroScale > 0)
            headArea = col.row(headHeight(heroScale), 10);
        if (col.remaining() >= CHART_MIN + 10 + LIST_MIN)
        {
            int plotH = Math.max(CHART_MIN, Math.min(CHART_MAX, (col.remaining() - 10 - LIST_MIN) / 2));
            plotArea = col.row(plotH, 10);
        }
        listArea = col.rest();
    }

    /** Minimum room the hero and plot leave for the list. */
    private static final int LIST_MIN = 60;
    /** The hero region's height at scale {@code s}: caption, figure, flow line. */
    private static int headHeight(int s)
    {
        return 12 + Gfx.bigHeight(s) + 3 + 9 + 4;
    }
    private static final int CHART_MAX = 260;
    private static final int FLOW_MARK = 11;
    /** The hero's scale: the largest that still fits width AND the height offered. */
    private int heroScale = HERO;

    private int heroScale(int width, int remaining)
    {
        String num = Currency.format(ClientState.account());
        for (int s = HERO; s >= 1; s--)
            if (Gfx.bigWidth(font(), num, s) <= width && headHeight(s) <= remaining)
                return s;
        return 0; // no hero: the list gets the whole body
    }
    /** The when-column fits the widest "ago" phrase, sample or real. */
    private void measureWhen()
    {
        int w = 0;
        for (String key : new String[] {"polis.ui.ago_minutes", "polis.ui.ago_hours", "polis.ui.ago_days"})
            w = Math.max(w, font().m_92895_(I18n.m_118938_(key, 55)));
        for (ClientState.Movement m : ClientState.movements())
            w = Math.max(w, font().m_92895_(screen.ago(m.at())));
        whenWidth = w;
    }

    private void drawHistory(Gfx g, int mx, int my)
    {
        shown = ClientState.movements();
        chips.clear();
        if (headArea != null)
            drawHead(g);
        if (plotArea != null && !shown.isEmpty())
            chart.draw(g, font(), plotArea, "bank", balanceOverTime(), ClientState.now(), mx, my);
        else if (plotArea != null)
            Skin.well(g, plotArea, -16316665, -15987701);
        Rect slot = listArea.inset(6, 3);
        rows.bind(slot, shown, m -> rowHeight(slot.width(), m));
        screen.listGround(g, rows, mx, my);
        if (shown.isEmpty())
        {
            // A statement that has not arrived yet says so, rather than reading as empty.
            boolean arrived = ClientState.statementArrived();
            screen.drawEmpty(g, listArea, arrived
                ? EmptyState.Spec.of("coin_stack", "polis.ui.bank_history_empty", "polis.ui.bank_empty_hint")
                : EmptyState.Spec.of((String) null, "polis.ui.bank_asking", null));
            return;
        }
        g.enableScissor(slot.x(), slot.y(), slot.right(), slot.bottom());
        for (int i = 0; i < shown.size(); i++)
        {
            Rect tgt = rows.rowAt(i);
            if (rows.showing(tgt))
                drawMovement(g, tgt, shown.get(i));
        }
        g.disableScissor();
    }

    // === Statement hero + chart + movements list. ===================================================

    /** The hero: caption with the movement count, the big account figure, then the flow line. */
    private void drawHead(Gfx g)
    {
        Ui.Column col = new Ui.Column(headArea);
        Rect eyebrow = col.row(9, 3);
        Ui.label(g, font(), eyebrow, I18n.m_118938_("polis.ui.bank_on_account"));
        if (!shown.isEmpty())
            Ui.numberRight(g, font(), eyebrow, I18n.m_118938_("polis.ui.bank_tail", shown.size()), -11119281);
        Rect hero = col.row(Gfx.bigHeight(heroScale), 3);
        g.bigText(font(), Currency.format(ClientState.account()), hero.x(),
            hero.y(), -609188, heroScale);
        drawFlows(g, col.row(FLOW_MARK + 2));
    }

    /** In and out over the shown movements, in two equal-width columns. */
    private void drawFlows(Gfx g, Rect line)
    {
        int in = 0, out = 0;
        for (ClientState.Movement mv : shown)
        {
            if (mv.aside()) // set-aside movements count as neither in nor out
                continue;
            if (mv.amount() < 0)
                out -= mv.amount();
            else
                in += mv.amount();
        }
        int col = line.width() / 2;
        drawFlow(g, line.withWidth(col), Glyphs.Mark.IN, "polis.ui.bank_in", "+" + Currency.format(in), -10562642);
        drawFlow(g, new Rect(line.x() + col, line.y(), line.width() - col, line.height()),
            Glyphs.Mark.OUT, "polis.ui.bank_out", "-" + Currency.format(out), -2857905);
    }

    private void drawFlow(Gfx g, Rect cell, Glyphs.Mark mark, String wordKey, String amount, int color)
    {
        Glyphs.draw(g, mark, cell.x() + 5, cell.y() + cell.height() / 2, color);
        int room = FLOW_MARK + 6;
        int base = cell.y() + (cell.height() - 9) / 2;
        Rect numRow = new Rect(cell.x() + room, base, Math.max(0, cell.right() - 6 - (cell.x() + room)), 9);
        // The word after the number shows only when both fit.
        Ui.text(g, font(), numRow, amount, color);
        String word = I18n.m_118938_(wordKey);
        int valueW = font().m_92895_(amount) + 6;
        if (valueW + font().m_92895_(word) <= numRow.width())
            g.text(font(), word, numRow.x() + valueW, numRow.y(), -7370113, false);
    }

    /**
     * Balance over time across the shown movements: walks them newest-first
     * backward from the current account, so each point is the balance after
     * that movement. Set-aside movements are skipped. Returns oldest-first.
     */
    private List<Chart.Point> balanceOverTime()
    {
        List<Chart.Point> trend = new ArrayList<>(shown.size());
        int running = ClientState.account();
        for (ClientState.Movement mv : shown)
        {
            if (mv.aside())
                continue;
            trend.add(new Chart.Point(mv.at(), running, Math.abs(mv.amount()), "", ""));
            running -= mv.amount(); // step back to the balance before this movement
        }
        Collections.reverse(trend); // oldest-first for the chart
        return trend;
    }

    /**
     * One movement row: when, kind icon, the text and the signed sum. A line
     * about a known person draws its stem and the person as a chip; other text
     * wraps to {@link #MOVE_LINES} lines and is offered whole when longer.
     */
    private void drawMovement(Gfx g, Rect row, ClientState.Movement mv)
    {
        Cells c = movementCells(row, mv);
        Ui.numberRight(g, font(), c.when(), screen.ago(mv.at()), -11119281);
        Ui.numberRight(g, font(), c.sum(), sumOf(mv), mv.amount() < 0 ? -2857905 : -10562642);
        drawKind(g, mv, c.kind());
        Rect words = c.words();
        TrustProfile face = personOf(mv);
        String lead = face == null ? null : stemOf(mv);
        if (lead != null)
        {
            int stemW = Math.min(font().m_92895_(lead), words.width());
            Ui.fitted(g, font(), lead, words.x(), words.y(), stemW, -5856874);
            int at = words.x() + stemW + 3;
            EntityChip chip = new EntityChip(face.player(), face.name());
            // The chip centres in the one-line row.
            chip.draw(g, font(), at, row.y() + (rowHeight(words.width(), mv) - EntityChip.HEIGHT) / 2,
                words.right() - at);
            chips.add(chip);
            return;
        }
        List<String> got = Ui.wrap(font(), mv.text(), words.width(), MOVE_LINES);
        int y = words.y();
        for (int i = 0; i < got.size(); i++)
            g.text(font(), got.get(i), words.x(), y + i * 10, -5856874);
        if (Ui.lineCount(font(), mv.text(), words.width()) > MOVE_LINES)
            Ui.offerWhole(g, font(), words.withHeight(got.size() * 10), mv.text(), words.width());
    }

    private void drawKind(Gfx g, ClientState.Movement mv, Rect t)
    {
        String sprite = spriteOf(mv.key());
        if (sprite != null)
        {
            g.icon(sprite, t.x(), t.y());
            return;
        }
        boolean in = mv.amount() >= 0;
        Glyphs.draw(g, in ? Glyphs.Mark.IN : Glyphs.Mark.OUT, t.x() + 8, t.y() + 8,
            in ? -10562642 : -2857905);
    }

    /** The sprite for a movement key; null means draw the in / out mark instead. */
    private static String spriteOf(String key)
    {
        return switch (key)
        {
            case "polis.move.sent", "polis.move.received" -> null;
            case "polis.move.tax", "polis.move.land_debt" -> "tax";
            case "polis.move.toll_earned", "polis.move.toll_paid" -> "road";
            case "polis.move.minted" -> "mint";
            case "polis.move.market", "polis.move.dark_market" -> "scales";
            case "polis.move.deposit", "polis.move.withdraw" -> "vault";
            case "polis.move.fine", "polis.move.restitution" -> "gavel";
            case "polis.move.blood", "polis.move.blood_paid",
                "polis.move.bounty_put", "polis.move.bounty_pool", "polis.move.bounty_back" -> "wanted";
            case "polis.move.land_claimed" -> "plot";
            case "polis.move.found" -> "banner";
            case "polis.move.contract" -> "handshake";
            case "polis.move.freight_put", "polis.move.freight_paid", "polis.move.freight_back" -> "freight";
            case "polis.move.no_room", "polis.move.no_room_account", "polis.move.recovered" -> "crate";
            default -> "coin";
        };
    }

    /** The known profile of the line's other party when the key names a person, else null. */
    private static TrustProfile personOf(ClientState.Movement mv)
    {
        return PERSON_KEYS.contains(mv.key()) ? profileNamed(mv.other()) : null;
    }

    /** The translated line up to the name, or null unless something precedes the name and nothing follows it. */
    private static String stemOf(ClientState.Movement mv)
    {
        String line = I18n.m_118938_(mv.key(), NAME_MARK, Currency.format(Math.abs(mv.amount())));
        int at = line.indexOf(NAME_MARK);
        if (at <= 0)
            return null; // nothing precedes the name
        // The chip follows the stem, so the name must end the line.
        String tail = line.substring(at + NAME_MARK.length());
        return tail.isBlank() ? line.substring(0, at).stripTrailing() : null;
    }

    private static String sumOf(ClientState.Movement mv)
    {
        return (mv.amount() < 0 ? "-" : "+") + Currency.format(Math.abs(mv.amount()));
    }

    /** A movement row's cells: when / kind icon / words / sum. */
    private record Cells(Rect when, Rect kind, Rect words, Rect sum) {}

    private Cells movementCells(Rect row, ClientState.Movement mv)
    {
        int width = row.width() - 3 - 6;
        Rect text = new Rect(row.x(), row.y() + TEXT_TOP, width, 9);
        int words = text.x() + whenWidth + 6 + KIND + 6;
        // The words take what the signed sum leaves.
        int sumW = font().m_92895_(sumOf(mv));
        int wordsW = Math.max(0, text.right() - sumW - 6 - words);
        return new Cells(text.withWidth(whenWidth), new Rect(words - 6 - KIND, row.y() + 1, KIND, KIND),
            new Rect(words, text.y(), wordsW, 9), text);
    }

    /** A movement row's height: one line for a person chip, else grown by its wrapped lines. */
    private int rowHeight(int width, ClientState.Movement mv)
    {
        if (personOf(mv) != null && stemOf(mv) != null)
            return 18;
        Rect words = movementCells(new Rect(0, 0, width, 18), mv).words();
        int lines = Math.max(1, Math.min(MOVE_LINES, Ui.lineCount(font(), mv.text(), words.width())));
        return 18 + (lines - 1) * 10;
    }

    // === Autopay standing-order rows: edit a limit, or turn one off. ===========================================

    /**
     * Lays out the standing orders: an asking state until the statement
     * arrives, an empty state with a set-up button when there is no order and
     * no body to hold one, otherwise an intro line over the scrolled cards.
     */
    private void buildAutopay(Rect body)
    {
        if (!ClientState.statementArrived())
        {
            autopayEmpty = EmptyState.Spec.of((String) null, "polis.ui.bank_asking", null);
            autopayList = body;
            return;
        }
        if (noneStanding() && ClientState.boundable().isEmpty())
        {
            autopayEmpty = EmptyState.Spec.of("hourglass", "polis.ui.autopay_empty",
                "polis.ui.autopay_empty_hint").action("polis.ui.autopay_set_up");
            autopayList = body;
            Rect btn = EmptyState.measure(font(), body, autopayEmpty).action();
            if (btn != null)
                screen.addWidget(new PolisButton(btn, Component.m_237115_("polis.ui.autopay_set_up"),
                    PolisButton.Style.PRIMARY, () -> screen.push(new OrdersModal(screen::sendSimple))));
            return;
        }
        Ui.Column col = new Ui.Column(body);
        autopayIntro = col.row(9, 6);
        autopayList = col.rest();
        int row = autopayList.width();
        List<Line> all = lines();
        cards.bind(autopayList, all, ln -> cardHeight(row, ln));
        for (int i = 0; i < all.size(); i++)
        {
            Rect tgt = cards.rowAtTarget(i); // buttons go where the scroll is heading
            if (cards.inside(tgt))
                buildCard(cardCells(tgt, all.get(i)), all.get(i));
        }
    }

    /** Whether no line (account or body) carries a standing limit. */
    private static boolean noneStanding()
    {
        for (Line ln : lines())
            if (ln.limit() > 0)
                return false;
        return true;
    }

    /** One card's set / change button, plus a turn-off button when a limit stands. */
    private void buildCard(Card c, Line ln)
    {
        boolean standing = ln.limit() > 0;
        screen.addWidget(new PolisButton(c.edit(), Component.m_237115_(standing ? "polis.ui.autopay_change" : "polis.ui.autopay_set"),
            PolisButton.Style.SECONDARY, () -> editLimit(ln)));
        if (standing)
            screen.addWidget(PolisButton.iconOnly(c.off(), PolisButton.Style.DANGER,
                Component.m_237115_("polis.ui.autopay_turn_off"), () -> saveLimit(ln, 0)).mark(Glyphs.Mark.TRASH));
    }

    /** Prompt for a line's new limit; an empty entry counts as zero. */
    private void editLimit(Line ln)
    {
        int current = ln.limit();
        screen.push(new PromptModal("polis.ui.autopay_edit", "polis.ui.autopay_limit",
            "polis.ui.autopay_explain", "polis.ui.save", input -> saveLimit(ln, PolisScreen.parseInt(input)))
            .numeric().orZero()
            .explaining(titleOf(ln), current > 0 ? Currency.format(current) : I18n.m_118938_("polis.ui.autopay_off")));
    }

    /**
     * Send one limit edit as {@code KIND=amount}, prefixed {@code for=<body>;}
     * for a body's order, then ask for a fresh statement.
     */
    private void saveLimit(Line ln, int limit)
    {
        String spec = ln.kind().name() + "=" + Math.max(0, limit);
        screen.sendSimple("bank_orders", ln.body() == null ? spec : "for=" + ln.body() + ";" + spec);
        screen.sendSimple("bank", "");
    }

    /** One card's cells: plate, icon, title, wrapped hint and the action buttons. */
    private record Card(Rect plate, Rect picture, Rect title, List<String> hint, int hintTop, Rect edit, Rect off)
    {
    }

    /** Lays out one card: icon and title, the hint under them, then the buttons right-aligned below the hint. */
    private Card cardCells(Rect row, Line ln)
    {
        Mandate mandate = ln.kind();
        Rect plate = new Rect(row.x(), row.y(), Math.max(0, row.width() - 3 - 3), Math.max(0, row.height() - 3));
        Rect inner = plate.inset(6);
        Rect picture = new Rect(inner.x(), inner.y(), ICON, ICON);
        int textX = inner.x() + ICON + 6;
        Rect title = new Rect(textX, inner.y() + 3 + 1, Math.max(0, inner.right() - textX), 9);
        List<String> hint = Ui.wrap(font(), hintOf(ln), title.width(), CARD_HINT_LINES);
        int hintTop = inner.y() + ICON + 3;
        int actsY = hintTop + hint.size() * 10 + 6;
        boolean standing = ln.limit() > 0;
        Ui.Row rowActs = new Ui.Row(new Rect(textX, actsY, title.width(), ROW_H), 6);
        Rect off = standing ? rowActs.fromRight(ROW_H) : null;
        // The label's preferred width, capped by what the row has left.
        String changeLabel = I18n.m_118938_(standing ? "polis.ui.autopay_change" : "polis.ui.autopay_set");
        Rect edit = rowActs.fromRight(Math.min(rowActs.available(), Ui.buttonWidth(font(), changeLabel)));
        return new Card(plate, picture, title, hint, hintTop, edit, off);
    }

    private static final int ICON = 16;

    /** A card's height: measured from its layout, ending a little below the edit button. */
    private int cardHeight(int row, Line ln)
    {
        Card c = cardCells(new Rect(0, 0, row, 0), ln);
        return c.edit().bottom() + 6 + 3;
    }

    private void drawAutopay(Gfx g, int mx, int my)
    {
        if (autopayEmpty != null)
        {
            screen.drawEmpty(g, autopayList, autopayEmpty);
            return;
        }
        Ui.fitted(g, font(), I18n.m_118938_("polis.ui.autopay_sub"), autopayIntro.x(), autopayIntro.y(),
            autopayIntro.width(), -5856874);
        List<Line> all = lines(); // built fresh so a newly founded body has a line this frame
        cards.bind(autopayList, all, ln -> cardHeight(autopayList.width(), ln));
        g.enableScissor(autopayList.x(), autopayList.y(), autopayList.right(), autopayList.bottom());
        for (int i = 0; i < all.size(); i++)
        {
            Rect tgt = cards.rowAt(i);
            if (cards.showing(tgt))
                drawCard(g, cardCells(tgt, all.get(i)), all.get(i));
        }
        g.disableScissor();
        cards.drawBar(g, mx, my);
    }

    /** Render one card: plate, icon, the limit pill and title, then the hint lines. */
    private void drawCard(Gfx g, Card c, Line ln)
    {
        Mandate mandate = ln.kind();
        Skin.plate(g, c.plate());
        g.icon(spriteOf(mandate), c.picture().x(), c.picture().y());
        int limit = ln.limit();
        String pill = limit > 0 ? I18n.m_118938_("polis.ui.autopay_up_to", Currency.format(limit))
            : I18n.m_118938_("polis.ui.autopay_off");
        int pillColor = limit > 0 ? -609188 : -7370113;
        // The pill takes at most half the title row.
        Rect t = c.title();
        int pillW = Math.min(Ui.badgeWidth(font(), pill), t.width() / 2);
        Skin.pill(g, font(), t.right() - pillW, t.y(), pill, pillColor, pillW);
        Ui.fitted(g, font(), titleOf(ln), t.x(), t.y(), t.width() - pillW - 6, -856090);
        int hy = c.hintTop();
        for (String row : c.hint())
        {
            g.text(font(), row, c.title().x(), hy, -7370113, false);
            hy += 10;
        }
    }

    /** Each mandate's card icon. */
    private static String spriteOf(Mandate mandate)
    {
        return switch (mandate)
        {
            case UPKEEP -> "tax";
            case TOLL -> "road";
            case TERM -> "handshake";
        };
    }

    /** A line's name: the mandate, and for a body's order, which body it is for. */
    private static String titleOf(Line line)
    {
        String order = I18n.m_118938_(titleOf(line.kind()));
        return line.body() == null ? order : I18n.m_118938_("polis.ui.autopay_for_body", order, line.bodyName());
    }

    /**
     * The line's hint. For a body's order it names the body and, when known,
     * who set the order.
     */
    private static String hintOf(Line line)
    {
        if (line.body() == null)
            return I18n.m_118938_(line.kind().hintKey());
        String setter = ClientState.bodyOrderSetter(line.body(), line.kind());
        return setter.isEmpty() ? I18n.m_118938_("polis.ui.autopay_body_hint", line.bodyName())
            : I18n.m_118938_("polis.ui.autopay_body_set_by", setter, line.bodyName());
    }

    /** The mandate's title key. */
    private static String titleOf(Mandate kind)
    {
        return switch (kind)
        {
            case UPKEEP -> "polis.ui.autopay_upkeep";
            case TERM -> "polis.ui.autopay_term";
            case TOLL -> "polis.ui.autopay_toll";
        };
    }

    // === Input: the only non-widget interactions are the statement's name chips and scrolling. =============================

    @Override
    boolean click(int mx, int my, int button)
    {
        if (face == Face.HISTORY && listArea != null && rows.area() != null && rows.area().contains(mx, my))
        {
            for (EntityChip chip : chips)
                if (chip.click(mx, my, screen::follow))
                    return true;
            return false;
        }
        return false;
    }

    @Override
    boolean scroll(double mx, double my, double dy)
    {
        if (face == Face.HISTORY && listArea != null && rows.area() != null)
            return rows.area().contains(mx, my) && rows.scrollBy(dy);
        // Rebuild only when the cards actually scrolled, so their buttons follow.
        if (face == Face.AUTOPAY && autopayIntro != null && autopayList.contains(mx, my) && cards.scrollBy(dy))
        {
            screen.rebuild();
            return true;
        }
        return false;
    }

    @Override
    void leave()
    {
        rows.reset();
        cards.reset();
        amountTyped.clear();
        payee = null;
        if (amountField != null)
            amountField.clear();
    }
}
