// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FlowingFluid: a fluid that spreads into the open
// places below and beside it. Only what Polis's mixins target.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public abstract class FlowingFluid extends Fluid {
    /** createLegacyBlock: the block that holds this fluid. */
    protected abstract BlockState m_5804_(FluidState state);

    /** spread: from a place into each open neighbour, down first. */
    protected void m_76010_(Level level, BlockPos pos, FluidState state) {
        for (Direction direction : new Direction[] {Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            BlockPos to = pos.m_121945_(direction);
            BlockState there = level.m_8055_(to);
            // Passes its own state on; vanilla passes a lower flowing level.
            if (there.m_60795_()) m_6364_(level, to, there, direction, state);
        }
    }

    /** spreadTo: the fluid takes the place. */
    protected void m_6364_(LevelAccessor level, BlockPos pos, BlockState was, Direction direction, FluidState state) {
        level.m_7731_(pos, m_5804_(state), 3);
    }
}
