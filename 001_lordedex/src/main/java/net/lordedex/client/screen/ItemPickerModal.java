/*
 * Offers a searchable list of items to pick from and hands the choice to the callback given at
 * construction. Each call to shown() rebuilds the list. Items in the local player's inventory come
 * first, then goods named by the market rows, each listed once in that order and filtered by the
 * search text. A non-empty search then appends other registry items that match, up to a cap. Each
 * row draws the item's slot, its name fitted to the row and, when carried, its count.
 */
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
final class ItemPickerModal extends PickerModal<Item> {

    /** A search over every item stops after this many matches. */
    private static final int FOUND_MAX = 200;

    /**
     * Called only from chosen(), wrapped in answer().
     */
    private final Consumer<Item> onPick;

    ItemPickerModal(Consumer<Item> onPick) {
        this.onPick = onPick;
    }

    // ── item facts the market panes read ──────────────────────────────────────────────────────

    static String idOf(Item item) {
        return Inventories.idOf(item);
    }

    /** How many plain stacks of the item you carry, as the server counts them. */
    static int carried(String itemId) {
        // With no local player, or a null or empty id, nothing is carried and the count is 0.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || itemId == null || itemId.isEmpty()) return 0;
        Item item = Inventories.item(itemId);
        // An id that resolves to Items.f_41852_ is treated as unknown and counts 0 without asking
        // the inventory.
        return item == Items.f_41852_ ? 0 : Inventories.count(player, item);
    }

    static String displayName(String itemId) {
        return Things.nameOf(itemId);
    }

    /** One of the item; the empty stack for no id or an unknown one. */
    static ItemStack stackOf(String itemId) {
        if (itemId == null || itemId.isEmpty()) return ItemStack.f_41583_;
        Item item = Inventories.item(itemId);
        // Each call builds a new stack of one.
        return item == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(item);
    }

    // ── the modal ─────────────────────────────────────────────────────────────────────────────

    @Override
    public String titleKey() {
        return "polis.ui.choose_item";
    }

    @Override
    protected String[] footerKeys() {
        return new String[] {"polis.ui.cancel"};
    }

    /** Carried and quoted goods, filtered; with a search, every matching item after them. */
    @Override
    List<Item> shown() {
        // Trimmed and lower-cased with Locale.ROOT so matching ignores case in any locale;
        // matches() lower-cases names the same way.
        String needle = query.value().trim().toLowerCase(Locale.ROOT);
        // The LinkedHashSet keeps first-seen order and drops duplicates, so an item both carried
        // and quoted appears once, at its inventory place.
        Set<Item> near = new LinkedHashSet<>();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (!stack.m_41619_()) near.add(stack.m_41720_());
            }
        }
        // Quoted ids go through Inventories.item; an unknown id becomes Items.f_41852_, which the
        // next line removes along with any such carried entry.
        for (MarketRow good : MarketRow.of("")) near.add(Inventories.item(good.itemId()));
        near.remove(Items.f_41852_);
        List<Item> out = new ArrayList<>();
        for (Item item : near) {
            if (matches(item, needle)) out.add(item);
        }
        // Only a search walks the whole registry; with an empty search the list stays with carried
        // and quoted goods.
        if (!needle.isEmpty()) {
            for (Item item : BuiltInRegistries.f_257033_) {
                // The cap counts the nearby matches already listed: with 180 of them, only 20
                // registry items can follow, and with 200 or more none are added.
                if (out.size() >= FOUND_MAX) break;
                // near.contains skips every nearby item, matched or not, so nothing is listed
                // twice.
                if (item != Items.f_41852_ && !near.contains(item) && matches(item, needle)) out.add(item);
            }
        }
        return out;
    }

    private static boolean matches(Item item, String needle) {
        // An empty needle accepts everything, so an unsearched list shows all nearby goods.
        if (needle.isEmpty()) return true;
        String id = idOf(item);
        // The id is tested as it stands and the display name lower-cased; a hit in either is a
        // match.
        return id.contains(needle) || displayName(id).toLowerCase(Locale.ROOT).contains(needle);
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        composeList(add, font, "polis.ui.hint_item_search");
        add.accept(new PolisButton(footerCells(font)[0], Component.m_237115_("polis.ui.cancel"), PolisButton.Style.GHOST, () -> host.pop()));
        // Confirming picks only when exactly one item is listed; with zero or several it does
        // nothing. shown() is recomputed, so it reflects the current query.
        primary(() -> {
            List<Item> matches = shown();
            if (matches.size() == 1) chosen(matches.get(0));
        });
    }

    @Override
    void chosen(Item item) {
        answer(() -> onPick.accept(item));
    }

    @Override
    String noneKey() {
        return "polis.ui.items_none";
    }

    @Override
    void drawRow(Gfx graphics, Font font, Rect line, Item item) {
        String id = idOf(item);
        // An 18×18 slot inset 2 pixels holds the icon; the text starts 26 pixels in to clear it.
        Skin.slot(graphics, new Rect(line.x() + 2, line.y() + 1, 18, 18), stackOf(id), 0f);
        int count = carried(id);
        // A count of 0 shows no number, and the name then gets the full width.
        String held = count > 0 ? String.valueOf(count) : "";
        int textX = line.x() + 26;
        // Reserves the count's width plus 6 pixels; a count 12 pixels wide reserves 18, so the
        // name fits into right − 6 − 18 − textX.
        int heldW = held.isEmpty() ? 0 : font.m_92895_(held) + 6;
        Ui.fitted(graphics, font, displayName(id), textX, line.y() + 6, line.right() - 6 - heldW - textX, 0xFFF2EFE6);
        // The count is right-aligned 6 pixels in from the row's right edge, in a dimmer colour
        // than the name.
        if (!held.isEmpty()) graphics.text(font, held, line.right() - 6 - font.m_92895_(held), line.y() + 6, 0xFFA6A196);
    }
}
