package net.lordedex.client.screen;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.lordedex.money.Currency;
import net.lordedex.server.Inventories;

/**
 * Picks what to sell from a model of the player's inventory. A plain stack
 * opens a buy order for its item; any other stack is consigned from its slot.
 * Coins are not goods and cannot be picked.
 */
final class SellModal extends Modal {

    /** Where the modal's choices are handed on. */
    interface Forms {

        /** Opens a buy order against {@code itemId} for {@code count}. */
        void order(String itemId, int count);

        /** Consigns the stack {@code slot} holds, passed as a copy of it. */
        void consign(int slot, ItemStack stack);

        /** Opens a buy order without a picked item. */
        void buyOrder();
    }
    /** One inventory cell's edge. */
    private static final int CELL = 18;
    /** The inventory's width: three storage rows and the hotbar. */
    private static final int COLUMNS = 9;
    /**
     * Three storage rows plus the hotbar row.
     */
    private static final int ROWS = 4;
    /** A gap between the storage rows and the hotbar. */
    private static final int GAP = 3;

    private final Forms forms;
    private Rect grid;
    private Rect whatRow;

    SellModal(Forms forms) {
        this.forms = forms;
    }

    @Override
    public String titleKey() {
        return "polis.ui.sell_title";
    }

    @Override
    protected int preferredWidth() {
        return 198;
    }

    @Override
    protected int contentHeight() {
        // The grid, a gap of 6, the 18-pixel sentence row, and a gap of 6. The row heights and
        // gaps match compose.
        return gridHeight() + 6 + 18 + 6;
    }

    private static int gridHeight() {
        // Three storage rows, the gap, then the hotbar: 3*18 + 3 + 18 = 75.
        return (ROWS - 1) * CELL + GAP + CELL;
    }

    @Override
    protected String[] footerKeys() {
        return new String[] {
                "polis.ui.buy_order", "polis.ui.cancel" };
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        Ui.Column column = new Ui.Column(body());
        Rect gridRow = column.row(gridHeight(), 6);
        // The 162-pixel grid is centred in the body row. A narrower row gives a negative margin,
        // and the grid spills out on both sides.
        grid = new Rect(gridRow.x() + (gridRow.width() - COLUMNS * CELL) / 2,
                gridRow.y(), COLUMNS * CELL, gridHeight());
        whatRow = column.row(18, 6);

        Rect[] cells = footerCells(font);
        add.accept(new PolisButton(cells[0],
                Component.m_237115_("polis.ui.buy_order"),
                PolisButton.Style.SECONDARY, () -> answer(forms::buyOrder)));
        add.accept(new PolisButton(cells[1],
                Component.m_237115_("polis.ui.cancel"),
                PolisButton.Style.GHOST, () -> host.pop()));
    }

    /**
     * The inventory slot a grid cell shows &mdash; rows 0..2 are the main
     * store, 9..35, and row 3 is the hotbar, 0..8.
     */
    private static int slotOf(int row, int column) {
        // For example, row 1, column 4 maps to slot 9 + 9 + 4 = 22, and row 3, column 4 maps to
        // hotbar slot 4.
        return row < ROWS - 1
                ? 9 + row * COLUMNS + column : column;
    }

    /** The rectangle a grid cell sits in, the hotbar set off by the gap. */
    private Rect cellAt(int row, int column) {
        int gap = row == ROWS - 1 ? GAP : 0;
        return new Rect(grid.x() + column * CELL, grid.y() + row * CELL + gap,
                CELL, CELL);
    }

    /** The stack a slot holds on the client right now. */
    private static ItemStack stackIn(int slot) {
        Minecraft client = Minecraft.m_91087_();
        // When there is no player, every cell shows empty, so nothing can be picked.
        if (client.f_91074_ == null) return ItemStack.f_41583_;
        Inventory inventory = client.f_91074_.m_150109_();
        // Slots past the main inventory list read as empty.
        return slot >= 0 && slot < inventory.f_35974_.size()
                ? inventory.m_8020_(slot) : ItemStack.f_41583_;
    }

    /**
     * The sentence describing what picking a stack would do: a prompt for an
     * empty cell, a refusal for a coin, a buy order for a plain stack, and a
     * consignment for anything else.
     */
    private static String whatFor(ItemStack stack) {
        if (stack.m_41619_())
            return I18n.m_118938_("polis.ui.sell_pick");
        // Coins are checked before the plain test, so a coin is always refused, never turned into
        // an order.
        if (Currency.isCoin(stack.m_41720_()))
            return I18n.m_118938_("polis.err.coin_not_goods");
        if (Inventories.isPlain(stack))
            return I18n.m_118938_("polis.ui.sell_to_book",
                    ItemPickerModal.carried(Inventories.idOf(stack.m_41720_())));
        return I18n.m_118938_("polis.ui.sell_to_consign");
    }

    @Override
    protected void drawBody(Gfx graphics, Font font, int mouseX, int mouseY) {
        ItemStack hovered = ItemStack.f_41583_;
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                Rect cell = cellAt(row, column);
                ItemStack stack = stackIn(slotOf(row, column));
                boolean over = cell.contains(mouseX, mouseY);
                // Only cells holding something for sale brighten under the cursor.
                boolean sellable = !stack.m_41619_()
                        && !Currency.isCoin(stack.m_41720_());
                Skin.slot(graphics, cell, over && sellable ? 1f : 0f);
                if (!stack.m_41619_()) {
                    graphics.item(stack, cell.x() + 1, cell.y() + 1);
                    graphics.itemDecorations(font, stack,
                            cell.x() + 1, cell.y() + 1);
                }
                if (over) hovered = stack;
            }
        }
        if (!hovered.m_41619_())
            graphics.setItemTooltipForNextFrame(hovered, mouseX, mouseY);

        // Three colours in the same order as whatFor's cases: one for the empty prompt, one for a
        // coin refusal, one shared by both sale sentences.
        int colour = hovered.m_41619_() ? -7370113
                : Currency.isCoin(hovered.m_41720_()) ? -2857905 : -5856874;
        drawSentence(graphics, font, whatFor(hovered), whatRow, colour);
    }

    @Override
    public boolean click(int mouseX, int mouseY) {
        // grid is null until compose runs. Once a choice has been answered, grid clicks fall
        // through, so a second pick can't be sent.
        if (grid != null && !answered()) {
            for (int row = 0; row < ROWS; row++) {
                for (int column = 0; column < COLUMNS; column++) {
                    if (!cellAt(row, column).contains(mouseX, mouseY)) continue;
                    int slot = slotOf(row, column);
                    ItemStack stack = stackIn(slot);
                    if (stack.m_41619_() || Currency.isCoin(stack.m_41720_()))
                        return true; // nothing to sell here, but the click is taken
                    if (Inventories.isPlain(stack)) {
                        String itemId = Inventories.idOf(stack.m_41720_());
                        // The carried count is read when the click happens and captured for the
                        // order.
                        int carried = ItemPickerModal.carried(itemId);
                        answer(() -> forms.order(itemId, carried));
                    } else {
                        // The stack is copied now, so later changes to the slot don't alter what
                        // is consigned.
                        ItemStack copy = stack.m_41777_();
                        answer(() -> forms.consign(slot, copy));
                    }
                    return true;
                }
            }
        }
        return super.click(mouseX, mouseY);
    }
}
