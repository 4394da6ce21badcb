// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.RespawnAnchorBlock: only what Polis calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.MapColor;

public class RespawnAnchorBlock extends Block {
    public RespawnAnchorBlock(MapColor mapColor) { super(mapColor, true); }

    /** canSetSpawn: whether anchors work in that dimension. */
    public static boolean m_55850_(Level level) { return level.m_6042_().respawnAnchorWorks(); }
}
