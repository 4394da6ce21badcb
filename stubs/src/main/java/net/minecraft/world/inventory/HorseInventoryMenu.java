// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.HorseInventoryMenu: a horse's slots, then the player's.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class HorseInventoryMenu extends AbstractContainerMenu {
    public HorseInventoryMenu(int containerId, Inventory playerInventory, Container horseContainer) {
        super(null, containerId);
        for (int i = 0; i < horseContainer.m_6643_(); i++) m_38897_(new Slot(horseContainer, i, 0, 0));
        // Player slots go 0-35 in order here; vanilla adds the hotbar 0-8 last.
        for (int i = 0; i < 36; i++) m_38897_(new Slot(playerInventory, i, 0, 0));
    }
}
