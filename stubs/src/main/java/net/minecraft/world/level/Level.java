// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level: only what Polis calls. Keeps its blocks
// (position -> state; absent means air) and block entities in memory. Every chunk counts as loaded unless a host
// clears allChunksLoaded and lists loadedChunks (ChunkPos.m_45589_ longs).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;

public abstract class Level implements LevelAccessor, AutoCloseable {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = key("overworld");
    /** NETHER */
    public static final ResourceKey<Level> f_46429_ = key("the_nether");
    /** END */
    public static final ResourceKey<Level> f_46430_ = key("the_end");

    private static final RegistryAccess NO_REGISTRIES = new RegistryAccess() {};
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final boolean clientSide;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final ChunkSource chunkSource = new ChunkSource() {
        @Override public LevelChunk m_7131_(int x, int z) { return m_7232_(x, z) ? m_6325_(x, z) : null; }
    };
    protected long gameTime;
    public boolean allChunksLoaded = true;
    public final Set<Long> loadedChunks = new HashSet<>();

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.clientSide = clientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", name));
    }

    /** getGameTime */
    public long m_46467_() { return gameTime; }

    public void setGameTime(long time) { this.gameTime = time; }

    /** dimension */
    public ResourceKey<Level> m_46472_() { return dimension; }

    /** isClientSide */
    public boolean m_5776_() { return clientSide; }

    /** getChunk */
    public LevelChunk m_6325_(int chunkX, int chunkZ) { return new LevelChunk(this, new ChunkPos(chunkX, chunkZ)); }

    /** getServer: null on a client. */
    public MinecraftServer m_7654_() { return null; }

    /** registryAccess: the server's; a level without one has none to offer. */
    public RegistryAccess m_9598_() { return m_7654_() != null ? m_7654_().m_206579_() : NO_REGISTRIES; }

    /** getChunkSource */
    public ChunkSource m_7726_() { return chunkSource; }

    /**
     * Fixed at -64 to 320 for every dimension, where vanilla takes the build range from the
     * dimension type.
     */
    @Override public int m_141937_() { return -64; }

    @Override public int m_151558_() { return 320; }

    @Override public boolean m_7232_(int chunkX, int chunkZ) {
        return allChunksLoaded || loadedChunks.contains(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    @Override public DimensionType m_6042_() { return dimensionType; }

    private boolean outside(BlockPos pos) { return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_(); }

    @Override public BlockState m_8055_(BlockPos pos) {
        // Outside the build range this answers plain air, where vanilla answers void air.
        BlockState state = outside(pos) ? null : blocks.get(pos.m_121878_());
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    @Override public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos.m_121878_()); }

    /** setBlock: a block entity goes when its block is replaced by one of another kind or one without. */
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored: no neighbour updates, client sync or lighting happen here, unlike
        // vanilla.
        if (outside(pos)) return false;
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        long at = pos.m_121878_();
        if (state.m_60795_()) blocks.remove(at);
        else blocks.put(at, state);
        if (old.m_155947_() && (!state.m_155947_() || old.m_60734_() != state.m_60734_())) {
            BlockEntity gone = blockEntities.remove(at);
            if (gone != null) gone.m_7651_();
        }
        if (state.m_155947_() && !blockEntities.containsKey(at)) {
            BlockEntity made = state.m_60734_().newBlockEntity.apply(pos.m_7949_(), state);
            made.m_142339_(this);
            blockEntities.put(at, made);
        }
        return true;
    }

    @Override public void close() {}
}
