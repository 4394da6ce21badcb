package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.lordedex.server.Inventories;

/**
 * Picks an item: what you carry and what the market quotes come first; a search reaches every
 * item the game knows.
 */
final class ItemPickerModal extends Modal {

    private static final int ROW_H = 20;
    private static final int ROWS = 7;
    /** A search over every item stops after this many matches. */
    private static final int FOUND_MAX = 200;

    private final Consumer<Item> onPick;
    private final Draft query = new Draft();
    private final ScrollList<Item> rows = new ScrollList<>(ROW_H);

    ItemPickerModal(Consumer<Item> onPick) {
        this.onPick = onPick;
    }

    // ── item facts the market panes read ──────────────────────────────────────────────────────

    static String idOf(Item item) {
        return Inventories.idOf(item);
    }

    /** How many plain stacks of the item you carry, as the server counts them. */
    static int carried(String itemId) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || itemId == null || itemId.isEmpty()) return 0;
        Item item = Inventories.item(itemId);
        return item == Items.f_41852_ ? 0 : Inventories.count(player, item);
    }

    static String displayName(String itemId) {
        return Things.nameOf(itemId);
    }

    /** One of the item; the empty stack for no id or an unknown one. */
    static ItemStack stackOf(String itemId) {
        if (itemId == null || itemId.isEmpty()) return ItemStack.f_41583_;
        Item item = Inventories.item(itemId);
        return item == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(item);
    }

    // ── the modal ─────────────────────────────────────────────────────────────────────────────

    @Override
    public String titleKey() {
        return "polis.ui.choose_item";
    }

    @Override
    protected int preferredWidth() {
        return 240;
    }

    @Override
    protected boolean scrollsItself() {
        return true;
    }

    @Override
    protected int contentHeight() {
        return 16 + 6 + ROWS * ROW_H;
    }

    @Override
    protected String[] footerKeys() {
        return new String[] {"polis.ui.cancel"};
    }

    /** Carried and quoted goods, filtered; with a search, every matching item after them. */
    private List<Item> shown() {
        String needle = query.value().trim().toLowerCase(Locale.ROOT);
        Set<Item> near = new LinkedHashSet<>();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (!stack.m_41619_()) near.add(stack.m_41720_());
            }
        }
        for (MarketRow good : MarketRow.of("")) near.add(Inventories.item(good.itemId()));
        near.remove(Items.f_41852_);
        List<Item> out = new ArrayList<>();
        for (Item item : near) {
            if (matches(item, needle)) out.add(item);
        }
        if (!needle.isEmpty()) {
            for (Item item : BuiltInRegistries.f_257033_) {
                if (out.size() >= FOUND_MAX) break;
                if (item != Items.f_41852_ && !near.contains(item) && matches(item, needle)) out.add(item);
            }
        }
        return out;
    }

    private static boolean matches(Item item, String needle) {
        if (needle.isEmpty()) return true;
        String id = idOf(item);
        return id.contains(needle) || displayName(id).toLowerCase(Locale.ROOT).contains(needle);
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        Ui.Column column = new Ui.Column(body());
        add.accept(query.bind(PolisField.bare(font, column.row(16, 6), Component.m_237115_("polis.ui.hint_item_search")),
                text -> rows.reset()));
        rows.bind(column.rest(), shown());
        add.accept(new PolisButton(footerCells(font)[0], Component.m_237115_("polis.ui.cancel"), PolisButton.Style.GHOST, () -> host.pop()));
        primary(() -> {
            List<Item> matches = shown();
            if (matches.size() == 1) pick(matches.get(0));
        });
    }

    private void pick(Item item) {
        answer(() -> onPick.accept(item));
    }

    @Override
    protected void drawBody(Gfx graphics, Font font, int mouseX, int mouseY) {
        List<Item> list = shown();
        rows.bind(rows.area(), list);
        Rect area = rows.area();
        Skin.well(graphics, area);
        if (list.isEmpty()) {
            Ui.text(graphics, font, area.inset(6, 4).top(12), I18n.m_118938_("polis.ui.items_none"), 0xFF8F8A7F);
            return;
        }
        graphics.enableScissor(area.x() + 1, area.y() + 1, area.right() - 1, area.bottom() - 1);
        for (int i = 0; i < list.size(); i++) {
            Rect line = rows.rowAt(i);
            if (!rows.showing(line)) continue;
            String id = idOf(list.get(i));
            boolean lit = rows.indexAt(mouseX, mouseY) == i;
            Skin.listLine(graphics, line, lit ? 1f : 0f);
            Skin.slot(graphics, new Rect(line.x() + 2, line.y() + 1, 18, 18), stackOf(id), 0f);
            int count = carried(id);
            String held = count > 0 ? String.valueOf(count) : "";
            int textX = line.x() + 26;
            int heldW = held.isEmpty() ? 0 : font.m_92895_(held) + 6;
            Ui.fitted(graphics, font, displayName(id), textX, line.y() + 6, line.right() - 6 - heldW - textX, 0xFFF2EFE6);
            if (!held.isEmpty()) graphics.text(font, held, line.right() - 6 - font.m_92895_(held), line.y() + 6, 0xFFA6A196);
        }
        graphics.disableScissor();
        rows.drawBar(graphics, mouseX, mouseY);
    }

    @Override
    public boolean click(int mouseX, int mouseY) {
        Item hit = answered() ? null : rows.pick(mouseX, mouseY);
        if (hit != null) {
            pick(hit);
            return true;
        }
        return super.click(mouseX, mouseY);
    }

    @Override
    public void scroll(double delta) {
        rows.scrollBy(delta);
    }
}
