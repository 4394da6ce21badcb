// Stand-in for Minecraft 1.20.1's net.minecraft.world.MenuProvider: what makes the menu a player opens (openMenu).
package net.minecraft.world;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * No getDisplayName, unlike Minecraft's, so a lambda fits here.
 */
@FunctionalInterface
public interface MenuProvider {
    /** createMenu */
    AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player);
}
