package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.lordedex.client.ClientState;
import net.lordedex.money.Currency;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;

/**
 * Lists consigned lots, draws their rows and price plates, and handles clicks on them.
 *
 * <p>Lots are asked for when the tab opens, and asked again when the shown ones have gone stale.
 */
final class ConsignView {

    static final int ROW_H = 22;

    /**
     * Least time between two asks after the revision or the kind has moved.
     */
    private static final long REASK_MILLIS = 2000L;

    /**
     * An ask left unanswered for longer than this is sent again.
     */
    private static final long UNHEARD_MILLIS = 1000L;

    private final PolisScreen screen;
    private final Font font;
    private long askedRevision = -1;
    private long askedAt;
    private String askedKind = "";

    ConsignView(PolisScreen screen) {
        this.screen = screen;
        this.font = screen.font();
    }

    /**
     * Drops the lots held and asks for them afresh.
     */
    void open(String kind) {
        ClientState.forgetLots();
        ask(kind);
    }

    /**
     * Asks again if the last ask went unanswered, or if the revision or the kind has moved since it
     * was sent.
     */
    void reask(String kind) {
        // A null kind is treated as the empty kind so it compares equal to what ask stores.
        String wanted = kind == null ? "" : kind;
        long since = Util.m_137550_() - askedAt;
        // An unanswered ask is repeated after one second, ahead of the two-second limit on moves.
        if (!ClientState.lotsHeard() && since >= UNHEARD_MILLIS) {
            ask(wanted);
            return;
        }
        // A change inside the window is picked up by a later call once enough time has passed.
        boolean moved = ClientState.revision() != askedRevision || !wanted.equals(askedKind);
        // A move seen before two seconds is not lost: the fields still differ, so a later call
        // sends it.
        if (moved && since >= REASK_MILLIS) ask(wanted);
    }

    /**
     * The last answer is no longer to be trusted — the next reask goes out at once.
     */
    void stale() {
        // Zeroing askedAt makes "since" larger than both windows, and -1 never equals a real
        // revision, so the next reask sends.
        askedAt = 0;
        askedRevision = -1;
    }

    private void ask(String kind) {
        askedRevision = ClientState.revision();
        askedAt = Util.m_137550_();
        askedKind = kind == null ? "" : kind;
        screen.sendSimple("lots", askedKind);
    }

    /**
     * The open lots of one item.
     */
    static List<ClientState.ShownLot> ofKind(String itemId) {
        List<ClientState.ShownLot> out = new ArrayList<>();
        for (ClientState.ShownLot lot : ClientState.lots()) if (lot.open() && lot.itemId().equals(itemId)) out.add(lot);
        return out;
    }

    /**
     * The lots waiting to be collected.
     */
    static List<ClientState.ShownLot> waiting() {
        List<ClientState.ShownLot> out = new ArrayList<>();
        for (ClientState.ShownLot lot : ClientState.lots()) if (lot.waiting()) out.add(lot);
        return out;
    }

    /**
     * The lots that are the player's own.
     */
    static List<ClientState.ShownLot> mine() {
        List<ClientState.ShownLot> out = new ArrayList<>();
        for (ClientState.ShownLot lot : ClientState.lots()) if (lot.mine()) out.add(lot);
        return out;
    }

    /**
     * The condition left as a percentage, empty for goods that do not wear.
     */
    static String wear(ItemStack stack) {
        int left = condition(stack);
        return left < 0 ? "" : left + "%";
    }

    /**
     * The colour of the condition figure: well kept, worn, or nearly broken.
     */
    static int wearColour(ItemStack stack) {
        int left = condition(stack);
        // 67 and above is well kept, 34 to 66 worn, below 34 nearly broken; -1 also falls into the
        // last band but wear hides it.
        if (left >= 67) return -10562642;
        if (left >= 34) return -5856874;
        return -2857905;
    }

    private static int condition(ItemStack stack) {
        // Returns -1 for goods without durability; wear turns that into an empty string.
        if (!stack.m_41763_() || stack.m_41776_() <= 0) return -1;
        // Percentage of durability left, rounded: max 250 with damage 100 gives 60.
        return (int) Math.round(100.0 * (stack.m_41776_() - stack.m_41773_()) / stack.m_41776_());
    }

    /**
     * The word a plate carries: the price, or a verb for a lot waiting to be collected or one's own.
     */
    private static String plateLabel(ClientState.ShownLot lot) {
        if (lot.waiting()) return I18n.m_118938_("polis.ui.consign_collect");
        if (lot.mine()) return I18n.m_118938_("polis.ui.consign_take_back");
        return Currency.format(lot.price());
    }

    /**
     * Where a row's plate stands on the given line — used by both drawing and clicking.
     */
    Rect plate(Rect line, ClientState.ShownLot lot) {
        return PricePlate.place(font, line, plateLabel(lot));
    }

    private static final int EDIT = 16;

    /**
     * Where a lot's price is edited — beside the plate, and only on the player's own lots.
     */
    Rect edit(Rect line, ClientState.ShownLot lot) {
        if (!lot.mine()) return null;
        Rect plate = plate(line, lot);
        // The edit box sits 3 pixels left of the plate and is vertically centred on the line.
        return new Rect(plate.x() - 3 - EDIT, line.y() + (line.height() - EDIT) / 2, EDIT, EDIT);
    }

    /**
     * Whether a click on the plate goes through — read by drawing and clicking alike.
     */
    private static boolean live(ClientState.ShownLot lot) {
        if (lot.waiting() || lot.mine()) {
            // Collecting and taking back are refused while custody is refused or the same lot's
            // press is still pending.
            return ClientState.custodyRefusal() == null && !Pending.waiting(pressKey(lot));
        }
        // A buy is live only if the price fits within balance plus account together.
        return lot.price() <= ClientState.balance() + ClientState.account();
    }

    private static String pressKey(ClientState.ShownLot lot) {
        // One pending key per lot id, so a press on one lot does not block others.
        return "consign_" + lot.id();
    }

    /**
     * One row of the listing: the item, its name and condition, a line beneath, and the plate.
     */
    void drawRow(Gfx graphics, Rect line, ClientState.ShownLot lot, boolean over, int mouseX, int mouseY) {
        Rect plate = plate(line, lot);
        Rect edit = edit(line, lot);

        // The row is highlighted only while the pointer is off its plate and edit button.
        boolean onPlate = over && plate.contains(mouseX, mouseY);
        boolean onEdit = over && edit != null && edit.contains(mouseX, mouseY);
        if (over && !onPlate && !onEdit) Ui.surface(graphics, line.inset(1, 0), 0x28FFFFFF);

        ItemStack stack = lot.stack();
        int iconX = line.x() + 3;
        int iconY = line.y() + (line.height() - 16) / 2;
        graphics.item(stack, iconX, iconY);
        graphics.itemDecorations(font, stack, iconX, iconY);

        int textX = iconX + 16 + 6;
        // Text stops 6 pixels short of the edit button when there is one, otherwise of the plate.
        int right = (edit != null ? edit.x() : plate.x()) - 6;
        int words = Math.max(0, right - textX);

        // The condition is right-aligned and given room first; the name is what gets cut.
        String wear = wear(stack);
        int wearWidth = wear.isEmpty() ? 0 : font.m_92895_(wear) + 6;
        Ui.fitted(graphics, font, stack.m_41786_().getString(), textX, line.y() + 3 - 1,
                Math.max(0, words - wearWidth), -856090);
        // The wear figure is dropped entirely when the row is too narrow to hold it.
        if (!wear.isEmpty() && words > wearWidth) {
            graphics.text(font, wear, right - font.m_92895_(wear), line.y() + 3 - 1, wearColour(stack), false);
        }

        String under;
        if (lot.waiting()) {
            under = I18n.m_118938_("polis.ui.consign_waiting");
        } else if (lot.mine()) {
            under = I18n.m_118938_("polis.ui.consign_yours", Currency.format(lot.price()));
        } else {
            under = I18n.m_118938_("polis.ui.consign_seller", lot.sellerName());
        }
        Ui.fitted(graphics, font, under, textX, line.y() + 3 - 1 + 9 + 1, words,
                lot.waiting() ? -609188 : (over ? -5856874 : -7370113));

        boolean live = live(lot);
        int tone = lot.waiting() ? -609188 : (lot.mine() ? -5856874 : -10562642);
        PricePlate.draw(graphics, font, plate, plateLabel(lot), tone, live, onPlate);

        if (edit != null) {
            Skin.plate(graphics, edit, onEdit ? 1f : 0f);
            Glyphs.draw(graphics, Glyphs.Mark.EDIT, edit.centerX(), edit.y() + edit.height() / 2,
                    onEdit ? -856090 : -5856874);
        }

        // Tooltips: the item itself, the edit button, or why the plate will not act.
        Rect icon = new Rect(iconX, iconY, 16, 16);
        if (over && icon.contains(mouseX, mouseY)) {
            graphics.setItemTooltipForNextFrame(stack, mouseX, mouseY);
        } else if (onEdit) {
            graphics.setTooltipForNextFrame(Component.m_237115_("polis.ui.consign_reprice"), mouseX, mouseY);
        } else if (onPlate && !live) {
            graphics.setTooltipForNextFrame(whyDead(lot), mouseX, mouseY);
        }
    }

    /**
     * Why this lot's plate would not act — a custody refusal, a press still waiting for its reply,
     * or, for a buy, not enough money.
     */
    private static Component whyDead(ClientState.ShownLot lot) {
        if (lot.waiting() || lot.mine()) {
            String custody = ClientState.custodyRefusal();
            return custody != null ? Component.m_237115_(custody) : Component.m_237115_("polis.ui.why_sending");
        }
        return Component.m_237110_("polis.err.not_enough_money", Currency.format(lot.price()));
    }

    /**
     * {@code true} if the click was answered. Collecting is sent at once; taking back and buying
     * ask for confirmation first.
     */
    boolean click(Rect line, ClientState.ShownLot lot, int mouseX, int mouseY) {
        Rect edit = edit(line, lot);
        if (edit != null && edit.contains(mouseX, mouseY)) {
            reprice(lot);
            return true;
        }
        if (!plate(line, lot).contains(mouseX, mouseY)) return false;
        // A click on a dead plate still counts as answered, so it does not fall through to the
        // row.
        if (!live(lot)) return true;
        String name = lot.stack().m_41786_().getString();
        if (lot.waiting()) {
            // Collecting goes through Pending so repeated clicks are held back until the reply.
            Pending.send(pressKey(lot), () -> send("lot_collect", 0, lot.id()));
        } else if (lot.mine()) {
            screen.push(new ConfirmModal("polis.ui.consign_take_back",
                    Component.m_237110_("polis.ui.confirm_consign_take_back", name), "polis.ui.consign_take_back",
                    false, () -> send("lot_withdraw", 0, lot.id())));
        } else {
            screen.push(new ConfirmModal("polis.ui.consign_buy",
                    Component.m_237110_("polis.ui.confirm_consign_buy", name, lot.sellerName(),
                            Currency.format(lot.price())),
                    "polis.ui.consign_buy", true,
                    () -> send("lot_buy", lot.price(), lot.id())));
        }
        return true;
    }

    /**
     * Asks for a new price for one of the player's lots; text that is not a number is ignored.
     */
    private void reprice(ClientState.ShownLot lot) {
        screen.push(new PromptModal("polis.ui.consign_reprice", "polis.ui.hint_price",
                "polis.ui.consign_reprice_explain", "polis.ui.save", typed -> {
            int price;
            try {
                price = Integer.parseInt(typed.strip());
            } catch (NumberFormatException notANumber) {
                return;
            }
            // Any parsed integer is sent, including zero or negatives; only non-numbers are
            // dropped.
            send("lot_reprice", price, lot.id());
        }).explaining(lot.stack().m_41786_().getString(), Currency.format(lot.price())).priced());
    }

    /**
     * Sends a market action on one lot and marks the shown lots stale.
     */
    private void send(String action, int price, long id) {
        Net.toServer(new PolisPayloads.MarketAction(action, "", 0, price, id));
        // Marking stale makes the next reask go out at once, so the list reflects the action.
        stale();
    }
}
