// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BedBlock: only what Polis calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.MapColor;

public class BedBlock extends Block {
    public BedBlock(MapColor mapColor) { super(mapColor, true); }

    /** canSetSpawn: whether beds work in that dimension. */
    public static boolean m_49488_(Level level) { return level.m_6042_().bedWorks(); }
}
