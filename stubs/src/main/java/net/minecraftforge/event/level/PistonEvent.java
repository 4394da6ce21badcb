// Stand-in for Forge's net.minecraftforge.event.level.PistonEvent: a piston about to push or pull.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class PistonEvent extends BlockEvent {

    private final PistonStructureResolver structureHelper;

    /** state is the piston block at pos; structureHelper (not yet resolved) may be null. */
    public PistonEvent(Level level, BlockPos pos, BlockState state, PistonStructureResolver structureHelper) {
        super(level, pos, state);
        this.structureHelper = structureHelper;
    }

    public PistonStructureResolver getStructureHelper() {
        return structureHelper;
    }

    @Cancelable
    public static class Pre extends PistonEvent {
        public Pre(Level level, BlockPos pos, BlockState state, PistonStructureResolver structureHelper) {
            super(level, pos, state, structureHelper);
        }
    }
}
