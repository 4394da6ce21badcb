package net.lordedex.mixin;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.lordedex.server.Witness;

/**
 * Fluid spreading: where each spread starts, so the pourer is carried downstream, and every place
 * the fluid takes.
 */
@Mixin(FlowingFluid.class)
public abstract class FlowingFluidMixin {
    /** The sources of the spreads this one interrupted. */
    @Unique
    private static final List<Long> polis$outer = new ArrayList<>();

    /** spread */
    @Inject(method = "m_76010_", at = @At("HEAD"))
    private void polis$spreading(Level level, BlockPos pos, FluidState state, CallbackInfo info) {
        // Spreads nest inside one another. Each head pushes and its own return pops, so the outer
        // spread's value lies under the inner one.
        polis$outer.add(Witness.spreading(level, pos));
    }

    @Inject(method = "m_76010_", at = @At("RETURN"))
    private void polis$spread(Level level, BlockPos pos, FluidState state, CallbackInfo info) {
        // Handing the value back at the end lets the interrupted spread carry on with its own
        // source.
        Witness.spread(polis$outer.remove(polis$outer.size() - 1));
    }

    /** spreadTo: told once the fluid stands there, with what it replaced. */
    @Inject(method = "m_6364_", at = @At("RETURN"))
    private void polis$flowed(LevelAccessor level, BlockPos pos, BlockState was, Direction direction, FluidState state,
            CallbackInfo info) {
        // At return the fluid already stands at pos, and was is the state it replaced.
        Witness.flowed(level, pos, was);
    }
}
