// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.AbstractContainerMenu: only what Polis calls.
// A host makes a menu with an (anonymous) subclass and addSlot.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** slots */
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.f_41583_;

    /**
     * Drops containerId, which Minecraft keeps in a field.
     */
    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
    }

    /** addSlot */
    public Slot m_38897_(Slot slot) {
        f_38839_.add(slot);
        return slot;
    }

    /** getType: as vanilla, a menu made without a type cannot say one. */
    public MenuType<?> m_6772_() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    /** getCarried: the stack on the cursor. */
    public ItemStack m_142621_() { return carried; }

    /** setCarried */
    public void m_142503_(ItemStack stack) { this.carried = stack; }
}
