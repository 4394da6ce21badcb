// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Block: only what Polis calls. Build one with
// new Block(mapColor, blocksMotion) and the plain setters, then register it in BuiltInRegistries.f_256975_.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class Block extends BlockBehaviour implements ItemLike {
    private final MapColor mapColor;
    public final boolean blocksMotion;
    public boolean air;
    public boolean hasBlockEntity;
    public FluidState fluid = Fluids.f_76191_.m_76145_();
    private final Map<Map<String, String>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(MapColor mapColor, boolean blocksMotion) {
        this.mapColor = mapColor;
        this.blocksMotion = blocksMotion;
        this.defaultState = state(Map.of());
    }

    public Block air() { this.air = true; return this; }

    public Block withBlockEntity() { this.hasBlockEntity = true; return this; }

    /** The one state with these property values. */
    public synchronized BlockState state(Map<String, String> values) {
        return states.computeIfAbsent(new HashMap<>(values), v -> new BlockState(this, v));
    }

    /** defaultBlockState */
    public BlockState m_49966_() { return defaultState; }

    /** defaultMapColor */
    public MapColor m_284356_() { return mapColor; }

    /** asItem: the item registered under this block's id, else air. */
    @Override public Item m_5456_() {
        return BuiltInRegistries.f_257033_.m_7745_(BuiltInRegistries.f_256975_.m_7981_(this));
    }

    /** getDescriptionId */
    public String m_7705_() {
        var id = BuiltInRegistries.f_256975_.m_7981_(this);
        return "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.f_256975_.m_7981_(this)); }
}
