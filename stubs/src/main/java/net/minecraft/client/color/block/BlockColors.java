// Stand-in for Minecraft 1.20.1's net.minecraft.client.color.block.BlockColors: only what Polis calls.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    /** No biome tints are known here, so every block reads as untinted (-1). */
    public int m_92577_(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) { return -1; }
}
