/*
 * Wraps the fire block's burn-out check. At its start a snapshot of the position goes to
 * Witness.before, and at its return that snapshot goes to Witness.burnt. One static list shared by
 * every fire block acts as a stack, so a nested check pairs with its own snapshot.
 */
package net.lordedex.mixin;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FireBlock;
import net.lordedex.server.Witness;

/** Blocks fire burns away on held ground, with what they held. */
@Mixin(FireBlock.class)
public abstract class FireBlockMixin {
    /** What stood at each place being burnt, until the burning is done. */
    @Unique
    private static final List<Witness.Before> polis$burning = new ArrayList<>();

    /** checkBurnOut */
    @Inject(method = "m_221150_", at = @At("HEAD"))
    private void polis$catching(Level level, BlockPos pos, int chance, RandomSource random, int age, CallbackInfo info) {
        // Taken before the body runs, so the snapshot holds what stood there before any burning.
        polis$burning.add(Witness.before(level, pos, true));
    }

    @Inject(method = "m_221150_", at = @At("RETURN"))
    private void polis$burnt(Level level, BlockPos pos, int chance, RandomSource random, int age, CallbackInfo info) {
        // Pops the newest entry, which is the one this call's start pushed.
        Witness.burnt(polis$burning.remove(polis$burning.size() - 1));
    }
}
