/*
 * Wraps the two hopper moves, eject and suck-in. At the start of each, Witness.hop gets the level,
 * source position, destination position, the hopper, and a flag: true for eject, false for
 * suck-in. Its result, which may be null, goes on one static stack shared by both moves. At the
 * matching return the newest entry is popped and passed to Witness.hopped, so each move closes
 * with the hop it opened.
 */
package net.lordedex.mixin;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.lordedex.server.Witness;

/** Goods a hopper carries from one holder's ground to another's. */
@Mixin(HopperBlockEntity.class)
public abstract class HopperBlockEntityMixin {
    /** The hops in progress, null where nothing crosses a holder's line. */
    @Unique
    private static final List<Witness.Hop> polis$hops = new ArrayList<>();

    /** ejectItems: from the hopper into the store it faces. */
    @Inject(method = "m_155562_", at = @At("HEAD"))
    private static void polis$ejecting(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper,
            CallbackInfoReturnable<Boolean> info) {
        // The source is the hopper's own position and the destination is the neighbour computed
        // from its block state.
        polis$hops.add(Witness.hop(level, pos, pos.m_121945_(state.m_61143_(HopperBlock.f_54021_)), hopper, true));
    }

    @Inject(method = "m_155562_", at = @At("RETURN"))
    private static void polis$ejected(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper,
            CallbackInfoReturnable<Boolean> info) {
        // Removes the last entry, the one this eject's start added.
        Witness.hopped(polis$hops.remove(polis$hops.size() - 1));
    }

    /** suckInItems: from the store above into the hopper. */
    @Inject(method = "m_155552_", at = @At("HEAD"))
    private static void polis$sucking(Level level, HopperBlockEntity hopper, CallbackInfoReturnable<Boolean> info) {
        // Suck-in gets no position argument, so the position is read from the hopper entity.
        BlockPos at = hopper.m_58899_();
        // The arguments are the reverse of eject: the position above is the source and the hopper
        // is the destination.
        polis$hops.add(Witness.hop(level, at.m_121945_(Direction.UP), at, hopper, false));
    }

    @Inject(method = "m_155552_", at = @At("RETURN"))
    private static void polis$sucked(Level level, HopperBlockEntity hopper, CallbackInfoReturnable<Boolean> info) {
        // Pops the entry this suck-in's start pushed, keeping the stack balanced with eject.
        Witness.hopped(polis$hops.remove(polis$hops.size() - 1));
    }
}
