// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.item.ItemInput: only what Polis calls.
package net.minecraft.commands.arguments.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;

public class ItemInput {
    private final Item item;

    /**
     * The tag is discarded, unlike vanilla.
     */
    public ItemInput(Item item, CompoundTag tag) {
        this.item = item;
    }

    /** getItem */
    public Item m_120979_() { return item; }

}
