// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.InventoryMenu: the player's own menu, one slot per
// inventory slot (no crafting grid here).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        // Slot i is inventory index i; vanilla's menu puts crafting and armour slots first.
        for (int i = 0; i < inventory.m_6643_(); i++) m_38897_(new Slot(inventory, i, 0, 0));
    }
}
