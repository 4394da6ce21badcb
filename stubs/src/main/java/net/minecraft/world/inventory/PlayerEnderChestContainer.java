// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.PlayerEnderChestContainer: 27 slots.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() { super(27); }
}
