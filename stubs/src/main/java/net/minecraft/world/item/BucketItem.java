// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BucketItem: a type only.
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(Properties properties) { super(properties); }
}
