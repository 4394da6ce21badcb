package net.lordedex.mixin;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.lordedex.server.Witness;

/**
 * Every block a level sets on held ground, for the {@link Witness} to fold into net changes when
 * every block change is watched.
 */
@Mixin(Level.class)
public abstract class LevelMixin {
    /** The state before each set in progress; sets nest through neighbour updates. Null where unwatched. */
    @Unique
    private final List<BlockState> polis$was = new ArrayList<>();
    /** The chunk last asked about, the land version it was asked under, and whether it was held. */
    @Unique
    private long polis$chunk = Long.MIN_VALUE;
    @Unique
    private long polis$version;
    @Unique
    private boolean polis$held;

    /** setBlock */
    @Inject(method = "m_7731_", at = @At("HEAD"))
    private void polis$before(BlockPos pos, BlockState state, int flags, CallbackInfoReturnable<Boolean> info) {
        Level level = (Level) (Object) this;
        // One entry is pushed on every call, null included, so the matching RETURN always pops its
        // own even when neighbour updates nest other sets in between. The held check runs only
        // while every change is watched.
        polis$was.add(Witness.everyChange() && polis$held(level, pos) ? level.m_8055_(pos) : null);
    }

    @Inject(method = "m_7731_", at = @At("RETURN"))
    private void polis$after(BlockPos pos, BlockState state, int flags, CallbackInfoReturnable<Boolean> info) {
        // Pops this call's own entry, since any nested sets have already popped theirs.
        BlockState was = polis$was.remove(polis$was.size() - 1);
        // A set that returns false reports nothing, even on held ground.
        if (was != null && info.getReturnValue()) Witness.anyChange((Level) (Object) this, pos, was, state);
    }

    /** Whether the place's chunk is held, asked again only for another chunk or after the land moved. */
    @Unique
    private boolean polis$held(Level level, BlockPos pos) {
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;
        // X goes in the high 32 bits and Z in the low. The mask stops a negative Z from filling
        // the high bits; X=1, Z=-1 gives 0x00000001FFFFFFFF.
        long chunk = (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
        // A change of land version forces a fresh ask even for the same chunk.
        if (chunk != polis$chunk || polis$version != Witness.landVersion()) {
            polis$chunk = chunk;
            polis$version = Witness.landVersion();
            polis$held = Witness.holds(level, chunkX, chunkZ);
        }
        return polis$held;
    }
}
