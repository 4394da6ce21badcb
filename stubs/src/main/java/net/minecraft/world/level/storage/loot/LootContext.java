// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.LootContext: only what Polis calls. The
// level, the table being rolled and the parameters it was given.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final ServerLevel level;
    private final ResourceLocation tableId;
    private final Map<LootContextParam<?>, Object> params = new HashMap<>();

    public LootContext(ServerLevel level, ResourceLocation tableId) {
        this.level = level;
        this.tableId = tableId;
    }

    /** The host's way to give a parameter before the roll, as vanilla's LootParams.Builder.withParameter does. */
    public <T> LootContext withParameter(LootContextParam<T> param, T value) {
        params.put(param, value);
        return this;
    }

    /** getQueriedLootTableId (Forge) */
    public ResourceLocation getQueriedLootTableId() { return tableId; }

    /** hasParam */
    public boolean m_78936_(LootContextParam<?> param) { return params.containsKey(param); }

    /** getLevel */
    public ServerLevel m_78952_() { return level; }

    /** getParamOrNull */
    @SuppressWarnings("unchecked")
    public <T> T m_78953_(LootContextParam<T> param) { return (T) params.get(param); }
}
