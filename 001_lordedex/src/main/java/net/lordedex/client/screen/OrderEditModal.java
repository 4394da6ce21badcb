/*
 * Lets the user change the quantity and unit price of a resting market order, then sends the new
 * values through the caller's Edit callback. The two fields are made anew on each compose, while
 * the drafts, filled in the constructor from the order, are bound to each new box. Save and Enter
 * share one check through ListingModal.whyNot. The body shows the order's side and item above the
 * fields and the running total below them.
 */
package net.lordedex.client.screen;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.market.Order;
import net.lordedex.market.OrderSide;
import net.lordedex.money.Currency;
import net.lordedex.server.MarketService;

/** Changes a resting order's quantity and price; the fields start at what it holds now. */
final class OrderEditModal extends Modal {

    /** Sends the change. */
    interface Edit {
        void apply(long orderId, int quantity, int price);
    }

    private final Order order;
    private final Edit onEdit;
    private final Draft quantityTyped = new Draft();
    private final Draft priceTyped = new Draft();
    private PolisField quantityField;
    private PolisField priceField;
    private Rect whatRow;
    private Rect totalRow;

    OrderEditModal(Order order, Edit onEdit) {
        this.order = order;
        this.onEdit = onEdit;
        // The quantity starts from what is still remaining on the order, not from the amount first
        // placed.
        quantityTyped.set(String.valueOf(order.remaining()));
        priceTyped.set(String.valueOf(order.pricePerUnit()));
    }

    @Override
    public String titleKey() {
        return "polis.ui.order_edit";
    }

    @Override
    protected int preferredWidth() {
        return 280;
    }

    @Override
    protected int contentHeight() {
        // Matches the rows compose takes: 12 for the item line, a 6 gap, 28 for the fields, a 6
        // gap and 12 for the total, 64 in all.
        return 12 + 6 + 28 + 6 + 12;
    }

    @Override
    protected String[] footerKeys() {
        return new String[] {"polis.ui.save", "polis.ui.cancel"};
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        Ui.Column column = new Ui.Column(body());
        whatRow = column.row(12, 6);
        Ui.Row nums = new Ui.Row(column.row(28, 6), 6);
        // Quantity takes half of the width left after the 6-pixel gap, and price gets the rest.
        quantityField = new PolisField(font, nums.cell((nums.available() - 6) / 2), "polis.ui.hint_qty", null).digits(6);
        priceField = new PolisField(font, nums.rest(), "polis.ui.hint_price", null).digits(9);
        // The drafts outlive each build, so binding them to the new boxes carries the typed text
        // over.
        quantityTyped.bind(quantityField.box());
        priceTyped.bind(priceField.box());
        add.accept(quantityField.box());
        add.accept(priceField.box());
        totalRow = column.row(12);
        Rect[] cells = footerCells(font);
        // cells[0] and cells[1] follow the footerKeys order, Save then Cancel.
        add.accept(new PolisButton(cells[1], Component.m_237115_("polis.ui.cancel"), PolisButton.Style.GHOST, () -> host.pop()));
        add.accept(new PolisButton(cells[0], Component.m_237115_("polis.ui.save"), PolisButton.Style.PRIMARY, this::save)
                .enabledWhen(() -> ListingModal.whyNot(quantityField, priceField)));
        primary(this::save);
    }

    private void save() {
        // The same check as the button, so Enter cannot send what the button refuses.
        if (ListingModal.whyNot(quantityField, priceField) != null) return;
        // The values are read now, before answer pops the modal, so the edit sends what the fields
        // held when Save or Enter was pressed.
        long id = order.id();
        int quantity = quantityField.number();
        int price = priceField.number();
        answer(() -> onEdit.apply(id, quantity, price));
    }

    @Override
    protected void drawBody(Gfx graphics, Font font, int mouseX, int mouseY) {
        Ui.text(graphics, font, whatRow, I18n.m_118938_(order.side() == OrderSide.SELL ? "polis.ui.order_edit_sell" : "polis.ui.order_edit_buy",
                ItemPickerModal.displayName(order.itemId())), 0xFFA6A196);
        Ui.label(graphics, font, quantityField.labelRow(), I18n.m_118938_(quantityField.labelKey()));
        Ui.label(graphics, font, priceField.labelRow(), I18n.m_118938_(priceField.labelKey()));
        // The total is worked out as a long and shown only when it is positive and fits an int,
        // since Currency.format takes an int. For example, 5 at 20 shows 100, and an empty or zero
        // field leaves the line blank.
        long total = MarketService.worth(quantityField.number(), priceField.number());
        Ui.text(graphics, font, totalRow, total > 0 && total <= Integer.MAX_VALUE
                ? I18n.m_118938_("polis.ui.listing_total", Currency.format((int) total)) : "", 0xFF7CC7EF);
    }
}
