// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Block: only what Polis calls. Build one with
// new Block(mapColor, blocksMotion) and the plain setters, then register it in BuiltInRegistries.f_256975_.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

public class Block extends BlockBehaviour implements ItemLike {
    private final MapColor mapColor;
    public final boolean blocksMotion;
    public boolean air;
    /** Makes the block entity a placed state of this block carries (vanilla's EntityBlock.newBlockEntity); null for a block with none. */
    public BiFunction<BlockPos, BlockState, BlockEntity> newBlockEntity;
    public FluidState fluid = Fluids.f_76191_.m_76145_();
    private final Map<Map<String, String>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(MapColor mapColor, boolean blocksMotion) {
        this.mapColor = mapColor;
        this.blocksMotion = blocksMotion;
        this.defaultState = state(Map.of());
    }

    public Block air() { this.air = true; return this; }

    public Block withBlockEntity(BiFunction<BlockPos, BlockState, BlockEntity> maker) {
        this.newBlockEntity = maker;
        return this;
    }

    /** The one state with these property values. */
    public synchronized BlockState state(Map<String, String> values) {
        return states.computeIfAbsent(new HashMap<>(values), v -> new BlockState(this, v));
    }

    /** defaultBlockState */
    public BlockState m_49966_() { return defaultState; }

    /** withPropertiesOf: this block's state carrying the other state's property values. */
    public BlockState m_152465_(BlockState from) { return state(from.values()); }

    /** use: what using the block does; plain blocks do nothing. */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** defaultMapColor */
    public MapColor m_284356_() { return mapColor; }

    /** asItem: the item registered under this block's id, else air. */
    @Override public Item m_5456_() {
        // Matches by id here; vanilla maps each block to the item placing it, whose id can differ.
        return BuiltInRegistries.f_257033_.m_7745_(BuiltInRegistries.f_256975_.m_7981_(this));
    }

    /** getDescriptionId */
    public String m_7705_() {
        var id = BuiltInRegistries.f_256975_.m_7981_(this);
        return "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    /**
     * Bare id here; vanilla wraps it as Block{id}.
     */
    @Override public String toString() { return String.valueOf(BuiltInRegistries.f_256975_.m_7981_(this)); }
}
