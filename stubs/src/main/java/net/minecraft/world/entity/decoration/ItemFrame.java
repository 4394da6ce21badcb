// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.decoration.ItemFrame: only what Polis calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
    /**
     * Nothing sets it, so getItem stays empty.
     */
    private ItemStack item = ItemStack.f_41583_;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) { super(type, level); }

    /** getItem */
    public ItemStack m_31822_() { return item; }

}
