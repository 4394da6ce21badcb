// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BlockAndTintGetter: only what Polis calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockAndTintGetter extends BlockGetter {
    /** canSeeSky: nothing solid and no fluid above the position (there is no light engine here). */
    default boolean m_46861_(BlockPos pos) {
        for (int y = pos.m_123342_() + 1; y < m_151558_(); y++) {
            BlockState state = m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_()));
            if (state.m_280555_() || !state.m_60819_().m_76178_()) return false;
        }
        return true;
    }
}
