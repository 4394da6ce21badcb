// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockBehaviour: the state methods Polis calls.
// A block is air or not, solid (blocks motion) or not, may hold a fluid and a block entity, and has a map colour.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    /**
     * Every state of a block shares its map colour, collision and fluid; vanilla lets these vary
     * by state.
     */
    public abstract static class BlockStateBase {
        private final Block owner;
        private final Map<String, String> values;

        protected BlockStateBase(Block owner, Map<String, String> values) {
            this.owner = owner;
            this.values = Collections.unmodifiableMap(new TreeMap<>(values));
        }

        /** The property values, by name, in name order. */
        public Map<String, String> values() { return values; }

        /** getBlock */
        public Block m_60734_() { return owner; }

        /** getValue: the state's value of a property it has. */
        public <T extends Comparable<T>> T m_61143_(net.minecraft.world.level.block.state.properties.Property<T> property) {
            return property.m_6215_(values.get(property.m_61708_())).orElseThrow(() ->
                    new IllegalArgumentException("Cannot get property " + property.m_61708_() + " as it does not exist in " + owner));
        }

        /** is(block) */
        public boolean m_60713_(Block block) { return owner == block; }

        /** is(tag) */
        public boolean m_204336_(TagKey<Block> tag) {
            return BuiltInRegistries.f_256975_.m_263177_(owner).m_203656_(tag);
        }

        /** hasBlockEntity */
        public boolean m_155947_() { return owner.newBlockEntity != null; }

        /** blocksMotion */
        public boolean m_280555_() { return owner.blocksMotion; }

        /** isAir */
        public boolean m_60795_() { return owner.air; }

        /** getFluidState */
        public FluidState m_60819_() { return owner.fluid; }

        /** getMapColor */
        public MapColor m_284242_(BlockGetter level, BlockPos pos) { return owner.m_284356_(); }

        /** use */
        public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.m_6227_((BlockState) this, level, hit.m_82425_(), player, hand, hit);
        }

        /** getCollisionShape */
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return owner.blocksMotion ? VoxelShape.BLOCK : VoxelShape.EMPTY; }
    }
}
