// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelHeightAccessor: only what Polis calls.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /** getMinBuildHeight */
    int m_141937_();

    /** getMaxBuildHeight: one above the highest block. */
    int m_151558_();
}
