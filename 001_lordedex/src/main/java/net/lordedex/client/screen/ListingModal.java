/*
 * Builds the modal for placing a market order. compose lays out an optional party row, an item row
 * that pushes the item picker, the quantity and price fields, and the Sell, Buy and Cancel
 * buttons. drawBody and overlay then paint the labels, the carried count, the running total and
 * the chosen item over those rows. The static whyNot checks are used in two places: the buttons
 * use them to decide whether they are enabled, and place runs them again before handing the order
 * to the Submit callback through answer. Typed text lives in Drafts, so the constructor can
 * prefill it before any field exists.
 */
package net.lordedex.client.screen;

import java.util.UUID;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.money.Currency;
import net.lordedex.server.MarketService;

/**
 * Putting an order on the market. Sell and Buy are both always offered; {@code sellFirst} picks
 * which of them is the primary button.
 */
public final class ListingModal extends Modal {
	/** Places the order. */
	public interface Submit {
		/**
		 * sell is true for a sell order; group is whatever party was picked, and stays null when
		 * none was picked or the party row is not built.
		 */
		void place(boolean sell, String itemId, int qty, int price, UUID group);
	}

	private final Submit submit;
	private final boolean sellFirst;
	/**
	 * Fixed at construction from PartyPicker.offered(). It decides whether compose builds the
	 * party row and whether contentHeight adds 21 pixels for it.
	 */
	private final boolean bodies;
	private String itemId;

	/** The party the order is placed for; null until one is picked. */
	private UUID group;

	/**
	 * Assigned in compose and read by drawBody and overlay. overlay returns early while itemRow is
	 * still null.
	 */
	private Rect partyRow, itemLabel, itemRow, carriedRow, totalRow;

	/** Typed text for the quantity and price fields. */
	private final Draft quantityTyped = new Draft();
	private final Draft priceTyped = new Draft();

	private PolisField quantityField;
	private PolisField priceField;

	public ListingModal(String initialItemId, Submit submit) {
		this(initialItemId, true, 0, 0, submit);
	}

	/** Quantity and price are prefilled only when positive. */
	public ListingModal(String initialItemId, boolean sellFirst, int prefillQuantity, int prefillPrice, Submit submit) {
		this.itemId = initialItemId;
		this.sellFirst = sellFirst;
		this.submit = submit;
		this.bodies = PartyPicker.offered();
		if (prefillQuantity > 0) quantityTyped.set(String.valueOf(prefillQuantity));
		if (prefillPrice > 0) priceTyped.set(String.valueOf(prefillPrice));
	}

	@Override
	public String titleKey() {return "polis.ui.new_listing";}

	@Override
	protected int preferredWidth() {return 300;}
	@Override
	protected int contentHeight() {return (bodies ? 21 : 0) + 31 + 19 + 31 + 12;}
	@Override
	protected String[] footerKeys() {return new String[]{"polis.ui.sell", "polis.ui.buy", "polis.ui.cancel"};}

	@Override
	protected void compose(java.util.function.Consumer<net.minecraft.client.gui.components.AbstractWidget> add, net.minecraft.client.gui.Font font) {
		Ui.Column col = new Ui.Column(body());

		// The party picker row, only when acting for others is offered.
		partyRow = null;
		if (bodies) {
			partyRow = col.row(18, 3);
			add.accept(new PolisButton(partyRow, net.minecraft.network.chat.Component.m_237113_(PartyPicker.label(group)),
					PolisButton.Style.SECONDARY, () -> PartyPicker.choose(host, g -> group = g))
					.leftAligned(true));
		}

		// The item row opens the item picker.
		Rect itemBlock = col.row(28, 3);
		itemLabel = itemBlock.top(9);
		// Placed below the 9-pixel label and a 3-pixel gap and 16 pixels tall, so it fills the
		// 28-pixel block exactly (9+3+16).
		itemRow = new Rect(itemBlock.x(), itemBlock.y() + 9 + 3, itemBlock.width(), 16);
		add.accept(new PolisButton(itemRow, net.minecraft.network.chat.Component.m_237119_(),
				PolisButton.Style.SECONDARY,
				() -> host.push(new ItemPickerModal(id -> itemId = ItemPickerModal.idOf(id)))).leftAligned(true));

		carriedRow = col.row(13, 6);

		Ui.Row nums = new Ui.Row(col.row(28, 3), 6);
		// Splits the row, less one 6-pixel gap, into two halves. With 288 pixels available, half
		// is 141; the price field takes whatever rest() leaves.
		int half = (nums.available() - 6) / 2;
		quantityField = new PolisField(font, nums.cell(half), "polis.ui.hint_qty", null).digits(6);
		priceField = new PolisField(font, nums.rest(), "polis.ui.hint_price", null).digits(9);
		add.accept(quantityField.box());
		add.accept(priceField.box());

		totalRow = col.row(12);

		Rect[] f = footerCells(font);
		Rect sellCell = f[0], buyCell = f[1];
		add.accept(new PolisButton(f[2], net.minecraft.network.chat.Component.m_237115_("polis.ui.cancel"),
				PolisButton.Style.GHOST, () -> host.pop()));
		PolisButton buy = new PolisButton(buyCell, net.minecraft.network.chat.Component.m_237115_("polis.ui.buy"),
				sellFirst ? PolisButton.Style.SECONDARY : PolisButton.Style.PRIMARY, () -> place(false));
		PolisButton sell = new PolisButton(sellCell, net.minecraft.network.chat.Component.m_237115_("polis.ui.sell"),
				sellFirst ? PolisButton.Style.PRIMARY : PolisButton.Style.SECONDARY, () -> place(true));
		add.accept(buy);
		add.accept(sell);

		// Buying is checked against the party's money, selling against the carried items; each
		// button shows why it is disabled.
		buy.enabledWhen(() -> whyNotBuy(quantityField, priceField, group));
		sell.enabledWhen(() -> whyNotSell(itemId, quantityField, priceField));

		quantityTyped.bind(quantityField.box());
		priceTyped.bind(priceField.box());
		// The primary action calls place directly in the direction sellFirst favours, so it
		// bypasses the buttons' enabled state.
		primary(() -> place(sellFirst));
	}

	/** The checks that need nothing beyond what was typed. */
	static net.minecraft.network.chat.Component whyNot(PolisField qty, PolisField price) {
		if (!qty.positive()) return net.minecraft.network.chat.Component.m_237115_("polis.ui.why_quantity");
		if (!price.positive()) return net.minecraft.network.chat.Component.m_237115_("polis.ui.why_price");
		// The order's total has to fit in an int.
		if (MarketService.worth(qty.number(), price.number()) > Integer.MAX_VALUE) {
			return net.minecraft.network.chat.Component.m_237115_("polis.ui.why_too_large");
		}
		return null;
	}

	/** The buy check without a chosen party. */
	static net.minecraft.network.chat.Component whyNotBuy(PolisField qty, PolisField price) {
		return whyNotBuy(qty, price, null);
	}

	static net.minecraft.network.chat.Component whyNotBuy(PolisField qty, PolisField price, UUID group) {
		net.minecraft.network.chat.Component base = whyNot(qty, price);
		if (base != null) return base;
		long cost = MarketService.worth(qty.number(), price.number());
		// The cost is compared with PartyPicker.reach for the chosen party, which may be null. The
		// cast to int cannot overflow, because whyNot has already rejected totals above
		// Integer.MAX_VALUE.
		return cost <= PartyPicker.reach(group) ? null
				: net.minecraft.network.chat.Component.m_237110_("polis.err.not_enough_money",
						Currency.format((int) cost));
	}

	static net.minecraft.network.chat.Component whyNotSell(String itemId, PolisField qty, PolisField price) {
		// A custody refusal applies whatever the amount.
		String custody = net.lordedex.client.ClientState.custodyRefusal();
		if (custody != null) return net.minecraft.network.chat.Component.m_237115_(custody);
		net.minecraft.network.chat.Component base = whyNot(qty, price);
		if (base != null) return base;
		return qty.number() <= ItemPickerModal.carried(itemId) ? null
				: net.minecraft.network.chat.Component.m_237110_("polis.err.not_enough_items", qty.number());
	}

	private void place(boolean sell) {
		net.minecraft.network.chat.Component why = sell
				? whyNotSell(itemId, quantityField, priceField)
				: whyNotBuy(quantityField, priceField, group);
		// The checks are repeated because the primary action reaches this method without going
		// through a button's enabled check. A failed check just does nothing, and the modal stays
		// open.
		if (why != null) return;
		// The values are copied into locals so the lambda given to answer carries them as they
		// were at the click.
		String item = itemId;
		int qty = quantityField.number();
		int price = priceField.number();
		java.util.UUID hand = group;
		answer(() -> submit.place(sell, item, qty, price, hand));
	}

	@Override
	protected void drawBody(Gfx gfx, net.minecraft.client.gui.Font font, int mx, int my) {
		Ui.label(gfx, font, itemLabel, I18n.m_118938_("polis.ui.item"));

		int carried = ItemPickerModal.carried(itemId);
		Ui.text(gfx, font, carriedRow, carried > 0
						? I18n.m_118938_("polis.ui.you_carry", carried)
						: I18n.m_118938_("polis.ui.you_carry_none"),
				carried > 0 ? 0xFFA6A196 : 0xFF8F8A7F);

		Ui.label(gfx, font, quantityField.labelRow(), I18n.m_118938_(quantityField.labelKey()));
		Ui.label(gfx, font, priceField.labelRow(), I18n.m_118938_(priceField.labelKey()));

		// There are three cases. A total above Integer.MAX_VALUE shows an error in red. A positive
		// total is shown in blue; for example, quantity 10 at price 5 shows 50. Zero or less shows
		// the hint in grey.
		long total = MarketService.worth(quantityField.number(), priceField.number());
		Ui.text(gfx, font, totalRow,
				total > Integer.MAX_VALUE ? I18n.m_118938_("polis.err.order_too_large", Currency.format(Integer.MAX_VALUE))
						: total > 0 ? I18n.m_118938_("polis.ui.listing_total", Currency.format((int) total))
								: I18n.m_118938_("polis.ui.listing_hint"),
				total > Integer.MAX_VALUE ? 0xFFD4644F : total > 0 ? 0xFF7CC7EF : 0xFF8F8A7F);
	}

	@Override
	protected void overlay(Gfx gfx, net.minecraft.client.gui.Font font, int mx, int my) {
		// The chosen item's icon and name, drawn over the item row button.
		if (itemRow == null) return;
		net.minecraft.world.item.ItemStack icon = ItemPickerModal.stackOf(itemId);
		// The slot is highlighted (1f) only while the pointer is over the item row.
		Skin.slot(gfx, itemRow.withWidth(18), icon, itemRow.contains(mx, my) ? 1f : 0f);
		int lx = itemRow.x() + 24;
		// The name starts 24 pixels in, clear of the 18-pixel slot, and is fitted to end 6 pixels
		// short of the row's right edge. While the stack's item is Items.f_41852_, the choose-item
		// prompt is shown instead.
		Ui.fitted(gfx, font, icon.m_41720_() == net.minecraft.world.item.Items.f_41852_
						? I18n.m_118938_("polis.ui.choose_item") : icon.m_41786_().getString(),
				lx, itemRow.y() + 4, itemRow.right() - 6 - lx, 0xFFF2EFE6);
	}
}
