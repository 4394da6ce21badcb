package net.lordedex.client.screen;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.lordedex.client.ClientState;
import net.lordedex.market.Crossing;
import net.lordedex.market.Lot;
import net.lordedex.money.Currency;
import net.lordedex.server.Inventories;

/**
 * Puts an item the player holds on the market.
 */
final class ConsignModal extends Modal {

    /**
     * Row heights, on the interface scale.
     */
    private static final int ITEM_H = 20;
    private static final int CELL = 18;

    private final int slot;
    private final ItemStack stack;
    private final String itemId;
    private final Submit submit;

    private final Draft priceTyped = new Draft();
    /**
     * The name the lot goes up under; null means the player's own.
     */
    private UUID party;
    /**
     * Read once when the modal is built, so the party row and contentHeight agree for the modal's
     * whole life.
     */
    private final boolean bodies = PartyPicker.offered();
    private PolisField priceField;
    private Rect itemRow;
    private Rect quoteRow;
    private Rect salesRow;

    ConsignModal(int slot, ItemStack stack, Submit submit) {
        this.slot = slot;
        this.stack = stack;
        this.itemId = Inventories.idOf(stack.m_41720_());
        this.submit = submit;
    }

    @Override
    public String titleKey() {
        return "polis.ui.consign_held";
    }

    @Override
    protected int preferredWidth() {
        return 280;
    }

    @Override
    protected int contentHeight() {
        // The optional party button takes a row of 18 and a gap of 3; the rest is item 20+6, price
        // 28+6, quote 18+3 and a sales line of 9, so 96 without the button and 117 with it.
        return (bodies ? 18 + 3 : 0)
                + ITEM_H + 6 + 28 + 6 + CELL + 3 + 9;
    }

    @Override
    protected String[] footerKeys() {
        return new String[] {"polis.ui.consign_held", "polis.ui.cancel"};
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        Ui.Column rows = new Ui.Column(body());

        if (bodies) {
            add.accept(new PolisButton(rows.row(18, 3), Component.m_237113_(PartyPicker.label(party)),
                            PolisButton.Style.SECONDARY, () -> PartyPicker.choose(host, id -> party = id))
                    .leftAligned(true));
        }

        // The item row is drawn in drawBody; only its rectangle is kept here.
        itemRow = rows.row(ITEM_H, 6);

        priceField = new PolisField(font, rows.row(28, 6), "polis.ui.hint_price", null).digits(9);
        add.accept(priceField.box());

        quoteRow = rows.row(CELL, 3);
        salesRow = rows.row(9);

        Rect[] actions = footerCells(font);
        PolisButton consign = new PolisButton(actions[0], Component.m_237115_("polis.ui.consign_held"),
                PolisButton.Style.PRIMARY, this::commit);
        // The button is enabled only while refusal returns null; the same reason is shown as its
        // hint.
        consign.enabledWhen(this::refusal);
        add.accept(consign);
        add.accept(new PolisButton(actions[1], Component.m_237115_("polis.ui.cancel"),
                PolisButton.Style.GHOST, () -> host.pop()));

        priceTyped.bind(priceField.box());
        primary(this::commit);
    }

    /**
     * Why the lot cannot be put up yet, or null when it can — the reason is the hint.
     */
    private Component refusal() {
        String custody = ClientState.custodyRefusal();
        if (custody != null) return Component.m_237115_(custody);
        // Sixteen open lots per name is the limit checked here; the same figure is passed into the
        // message.
        if (ownOpen(party) >= 16)
            return Component.m_237110_("polis.err.consign_full", 16);
        if (!priceField.positive()) return Component.m_237115_("polis.ui.why_price");
        return null;
    }

    /**
     * Open lots the given name (or the player, when null) already has on the market.
     */
    private static int ownOpen(UUID party) {
        // A null party stands for the player, so lots are counted against selfId.
        UUID who = party != null ? party : ClientState.selfId();
        int open = 0;
        for (ClientState.ShownLot lot : ClientState.lots()) {
            if (lot.open() && lot.seller().equals(who)) open++;
        }
        return open;
    }

    @Override
    protected void drawBody(Gfx graphics, Font font, int mouseX, int mouseY) {
        // The item beside its name.
        Rect slotRect = new Rect(itemRow.x(), itemRow.y() + 1, CELL, CELL);
        Skin.slot(graphics, slotRect, stack, 0f);
        if (slotRect.contains(mouseX, mouseY)) graphics.setItemTooltipForNextFrame(stack, mouseX, mouseY);

        int textX = slotRect.right() + 6;
        int room = Math.max(0, itemRow.right() - textX);
        String wear = ConsignView.wear(stack);
        // Six pixels of gap are reserved before the wear figure, and the name is cut to what is
        // left.
        int wearWidth = wear.isEmpty() ? 0 : font.m_92895_(wear) + 6;
        Ui.fitted(graphics, font, stack.m_41786_().getString(), textX, itemRow.y() + 5,
                Math.max(0, room - wearWidth), -856090);
        if (!wear.isEmpty()) {
            graphics.text(font, wear, itemRow.right() - font.m_92895_(wear), itemRow.y() + 5,
                    ConsignView.wearColour(stack), false);
        }

        Ui.label(graphics, font, priceField.labelRow(), I18n.m_118938_(priceField.labelKey()));

        drawSentence(graphics, font, quote(), quoteRow,
                priceField.positive() ? -8599569 : -7370113);

        // Recent sales of this kind — only once something has sold.
        ClientState.LotKind kind = ClientState.lotKind(itemId);
        // kind is null for an item with no sales data; the line stays blank until at least one
        // sale.
        if (kind != null && kind.sold() > 0) {
            Ui.fitted(graphics, font,
                    Plural.get("polis.ui.consign_sold_lately", kind.sold(), kind.sold(), Currency.format(kind.median())),
                    salesRow.x(), salesRow.y(), salesRow.width(), -7370113);
        }
    }

    /**
     * What the typed price comes to, with the fee taken off where there is one.
     */
    private String quote() {
        if (!priceField.positive()) return I18n.m_118938_("polis.ui.consign_head");
        int price = priceField.number();
        long[] day = ClientState.feeDay(itemId);
        // fee comes from the item's two fee-day figures and the price; with a price of 1000 and a
        // fee of 50 the quote shows 950 received and 50 in fee.
        int fee = Crossing.feeOwed(day[0], day[1], price);
        return fee > 0
                ? I18n.m_118938_("polis.ui.consign_quote_fee", Currency.format(price - fee), Currency.format(fee))
                : I18n.m_118938_("polis.ui.consign_quote", Currency.format(price));
    }

    private void commit() {
        // Checked again because primary(this::commit) can reach this without the button being
        // pressed.
        if (refusal() != null) return;
        int price = priceField.number();
        // Fingerprint of the goods as they are now, sent along with the lot.
        long print = Lot.fingerprint(stack.m_41613_(), stack.m_41773_());
        // Copied to a local so the answer sends the party chosen now, even if the field changes
        // before it runs.
        UUID forParty = party;
        answer(() -> submit.consign(slot, itemId, price, print, forParty));
    }

    /**
     * Sends the lot: slot, item id, price, the goods' fingerprint and the name it goes up under.
     */
    interface Submit {
        void consign(int slot, String itemId, int price, long print, UUID party);
    }
}
