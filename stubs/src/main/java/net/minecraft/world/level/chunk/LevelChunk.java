// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.LevelChunk: only what Polis calls. A view of its
// level's blocks; empty (as vanilla's EmptyLevelChunk) when the level has not loaded it.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk implements BlockGetter {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    /** isEmpty */
    public boolean m_6430_() { return !level.m_7232_(pos.f_45578_, pos.f_45579_); }

    @Override public BlockEntity m_7702_(BlockPos at) { return level.m_7702_(at); }

    @Override public BlockState m_8055_(BlockPos at) { return level.m_8055_(at); }

    @Override public int m_141937_() { return level.m_141937_(); }

    @Override public int m_151558_() { return level.m_151558_(); }
}
