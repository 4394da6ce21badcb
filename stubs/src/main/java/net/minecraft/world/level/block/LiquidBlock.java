// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LiquidBlock: a block holding a fluid.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;

public class LiquidBlock extends Block {
    public LiquidBlock(Fluid fluid, MapColor mapColor) {
        super(mapColor, false);
        this.fluid = fluid.m_76145_();
    }
}
