// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerLevel: only what Polis calls. Made with
// new ServerLevel(server, Level.f_46428_, DimensionType.OVERWORLD), it joins its server's levels; entities join it
// with addEntity (players too, by teleportTo or addEntity), or as the game adds a new one, with addFreshEntity.
package net.minecraft.server.level;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    /**
     * Always the origin here; Minecraft reads the spawn from the world's level data.
     */
    private BlockPos sharedSpawn = BlockPos.ZERO;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type, false);
        this.server = server;
        if (server != null) server.addLevel(this);
    }

    @Override public MinecraftServer m_7654_() { return server; }

    /** getSharedSpawnPos */
    public BlockPos m_220360_() { return sharedSpawn; }

    /** Puts an entity in this level (taking it out of the one it was in). */
    public void addEntity(Entity entity) {
        if (entity.m_9236_() instanceof ServerLevel was && was != this) was.removeEntity(entity);
        entity.setLevel(this);
        entities.put(entity.m_20148_(), entity);
    }

    /** addFreshEntity: a new entity joins as Forge adds it, after EntityJoinLevelEvent (not loaded from disk); false when cancelled. */
    public boolean m_7967_(Entity entity) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, false))) return false;
        addEntity(entity);
        return true;
    }

    public void removeEntity(Entity entity) { entities.remove(entity.m_20148_(), entity); }

    /** The entities in this level, in the order they joined. */
    public List<Entity> entities() { return List.copyOf(entities.values()); }

    /** getEntity: null when it is not in this level. */
    public Entity getEntity(UUID id) { return entities.get(id); }

    @Override public String toString() { return "ServerLevel[" + m_46472_().m_135782_() + "]"; }
}
