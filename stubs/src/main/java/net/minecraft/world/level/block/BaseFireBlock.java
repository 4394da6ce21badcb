// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BaseFireBlock: a type only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public abstract class BaseFireBlock extends Block {
    protected BaseFireBlock(MapColor mapColor) { super(mapColor, false); }
}
