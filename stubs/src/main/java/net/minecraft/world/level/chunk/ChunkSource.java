// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkSource: only what Polis calls.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
    /** getChunkNow: null when that chunk is not loaded. */
    public abstract LevelChunk m_7131_(int chunkX, int chunkZ);
}
