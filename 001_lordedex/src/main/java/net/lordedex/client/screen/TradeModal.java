/*
 * A modal that asks only for a quantity to trade against one resting order at that order's own
 * unit price, buying from it when buying is set and selling into it otherwise. compose cuts the
 * rows and creates the quantity field, and refusal, trade and drawBody all read them, so compose
 * has to run before any of those. The buy or sell button and the primary action both lead to
 * trade, which checks refusal again before handing the quantity to the caller's IntConsumer
 * through answer. drawBody shows a running total beside the money or items the player has.
 */
package net.lordedex.client.screen;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;
import net.lordedex.market.Order;
import net.lordedex.money.Currency;
import net.lordedex.server.MarketService;

/**
 * Trades against a resting order at its own price: buying from a sell order or selling into a buy
 * order. Only the quantity is asked; it is held to what the order has left, what you can pay and
 * what you carry.
 */
final class TradeModal extends Modal {

    private final Order order;
    private final boolean buying;
    private final IntConsumer onQuantity;
    private final Draft typed = new Draft();
    private PolisField quantityField;
    private Rect whatRow;
    private Rect totalRow;

    TradeModal(Order order, boolean buying, IntConsumer onQuantity) {
        this.order = order;
        this.buying = buying;
        this.onQuantity = onQuantity;
    }

    @Override
    public String titleKey() {
        return buying ? "polis.ui.trade_buy" : "polis.ui.trade_sell";
    }

    @Override
    protected int preferredWidth() {
        return 280;
    }

    private String what() {
        return I18n.m_118938_(buying ? "polis.ui.trade_buy_from" : "polis.ui.trade_sell_to",
                ItemPickerModal.displayName(order.itemId()), order.ownerName(), Currency.format(order.pricePerUnit()),
                order.remaining());
    }

    @Override
    protected int contentHeight() {
        // The sum must match the rows cut in compose: the wrapped sentence, a 6px gap, the 28px
        // field, another 6px gap and the 12px total row.
        return sentenceHeight(measureFont(), what(), bodyWidth()) + 6 + 28 + 6 + 12;
    }

    @Override
    protected String[] footerKeys() {
        return new String[] {buying ? "polis.ui.buy" : "polis.ui.sell", "polis.ui.cancel"};
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        Ui.Column column = new Ui.Column(body());
        whatRow = column.row(sentenceHeight(font, what(), column.width()), 6);
        quantityField = new PolisField(font, column.row(28, 6), "polis.ui.hint_qty", null).digits(6);
        typed.bind(quantityField.box());
        add.accept(quantityField.box());
        totalRow = column.row(12);
        Rect[] cells = footerCells(font);
        add.accept(new PolisButton(cells[1], Component.m_237115_("polis.ui.cancel"), PolisButton.Style.GHOST, () -> host.pop()));
        // The button's enabled state is tied to refusal, so it follows whatever the typed quantity
        // currently allows.
        add.accept(new PolisButton(cells[0], Component.m_237115_(footerKeys()[0]), PolisButton.Style.PRIMARY, this::trade)
                .enabledWhen(this::refusal));
        primary(this::trade);
    }

    /** Why the typed quantity cannot trade, or null. */
    private Component refusal() {
        // The checks run in order and the first failure is returned: a positive quantity, then no
        // more than the order has left, then money when buying, or custody and then the carried
        // count when selling.
        int quantity = quantityField.number();
        if (quantity <= 0) return Component.m_237115_("polis.ui.why_quantity");
        if (quantity > order.remaining()) return Component.m_237110_("polis.ui.why_order_left", order.remaining());
        if (buying) {
            long cost = MarketService.worth(quantity, order.pricePerUnit());
            // The cost is a long, so it is capped at Integer.MAX_VALUE before the int cast;
            // without the cap a very large cost could wrap negative in the message.
            return cost <= ClientState.spendable() ? null
                    : Component.m_237110_("polis.err.not_enough_money", Currency.format((int) Math.min(Integer.MAX_VALUE, cost)));
        }
        String custody = ClientState.custodyRefusal();
        if (custody != null) return Component.m_237115_(custody);
        return quantity <= ItemPickerModal.carried(order.itemId()) ? null
                : Component.m_237110_("polis.err.not_enough_items", quantity);
    }

    private void trade() {
        // Refusal is checked again here so the same limits hold whether the button or the primary
        // action triggered the trade.
        if (refusal() != null) return;
        // The quantity is read now, so the lambda passed to answer captures a fixed value and not
        // the live field.
        int quantity = quantityField.number();
        answer(() -> onQuantity.accept(quantity));
    }

    @Override
    protected void drawBody(Gfx graphics, Font font, int mouseX, int mouseY) {
        drawSentence(graphics, font, what(), whatRow, 0xFFA6A196);
        Ui.label(graphics, font, quantityField.labelRow(), I18n.m_118938_(quantityField.labelKey()));
        long total = MarketService.worth(quantityField.number(), order.pricePerUnit());
        // When buying, have is the spendable money; when selling, it is the count of the order's
        // item that the player carries.
        int have = buying ? ClientState.spendable() : ItemPickerModal.carried(order.itemId());
        String haveText = buying ? I18n.m_118938_("polis.ui.you_have", Currency.format(have))
                : I18n.m_118938_("polis.ui.you_carry", have);
        // The total is added only when it is positive and fits an int; otherwise only the holdings
        // text appears. The colour turns blue for any positive total, including one too large to
        // show.
        Ui.text(graphics, font, totalRow, total > 0 && total <= Integer.MAX_VALUE
                ? I18n.m_118938_("polis.ui.listing_total", Currency.format((int) total)) + " · " + haveText : haveText,
                total > 0 ? 0xFF7CC7EF : 0xFF8F8A7F);
    }
}
