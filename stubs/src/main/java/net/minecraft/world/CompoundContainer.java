// Stand-in for Minecraft 1.20.1's net.minecraft.world.CompoundContainer: two containers as one (a double chest).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public class CompoundContainer implements Container {
    private final Container first;
    private final Container second;

    public CompoundContainer(Container first, Container second) {
        this.first = first;
        this.second = second;
    }

    @Override public int m_6643_() { return first.m_6643_() + second.m_6643_(); }

    @Override public ItemStack m_8020_(int slot) {
        return slot >= first.m_6643_() ? second.m_8020_(slot - first.m_6643_()) : first.m_8020_(slot);
    }

    @Override public void m_6836_(int slot, ItemStack stack) {
        if (slot >= first.m_6643_()) second.m_6836_(slot - first.m_6643_(), stack);
        else first.m_6836_(slot, stack);
    }
}
