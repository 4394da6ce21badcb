// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.TooltipFlag: only what Polis names.
package net.minecraft.world.item;

public interface TooltipFlag {

    /** isAdvanced */
    boolean m_7050_();
}
