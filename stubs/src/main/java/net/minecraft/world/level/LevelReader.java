// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelReader: only what Polis calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * isLoaded ignores height here; vanilla's fails outside build height.
 */
public interface LevelReader extends BlockAndTintGetter {
    /** hasChunk */
    boolean m_7232_(int chunkX, int chunkZ);

    /** dimensionType */
    DimensionType m_6042_();

    /** isLoaded */
    default boolean m_46749_(BlockPos pos) { return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    /** getHeight: one above the highest block the heightmap counts, or the floor when there is none. */
    default int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            BlockState state = m_8055_(new BlockPos(x, y, z));
            if (type.counts(state)) return y + 1;
        }
        return m_141937_();
    }
}
