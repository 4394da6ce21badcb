// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.FlintAndSteelItem: a type only.
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Properties properties) { super(properties); }
}
