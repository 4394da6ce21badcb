// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelWriter: only what Polis calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelWriter {
    /** setBlock: true when the block changed. */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);
}
