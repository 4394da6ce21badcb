// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.item.ItemInput: only what Polis calls.
package net.minecraft.commands.arguments.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemInput {
    private final Item item;
    private final CompoundTag tag;

    public ItemInput(Item item, CompoundTag tag) {
        this.item = item;
        this.tag = tag;
    }

    /** getItem */
    public Item m_120979_() { return item; }

    /** createItemStack */
    public ItemStack m_120980_(int count, boolean checkSize) {
        ItemStack stack = new ItemStack(item, count);
        if (tag != null) stack.m_41751_(tag.m_6426_());
        return stack;
    }
}
