// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LeverBlock: a type only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class LeverBlock extends Block {
    public LeverBlock(MapColor mapColor) { super(mapColor, false); }
}
