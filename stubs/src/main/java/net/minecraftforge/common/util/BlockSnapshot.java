// Stand-in for Forge's net.minecraftforge.common.util.BlockSnapshot: a block as it was before a placement replaced it.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {

    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState replacedBlock;

    /**
     * Forge's snapshot factory reads the replaced state from the level at pos; here the caller
     * passes it in, unchecked.
     */
    public BlockSnapshot(LevelAccessor level, BlockPos pos, BlockState replacedBlock) {
        this.level = level;
        this.pos = pos;
        this.replacedBlock = replacedBlock;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getReplacedBlock() {
        return replacedBlock;
    }
}
