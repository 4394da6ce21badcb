// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.FireBlock: fire burning the blocks beside it. Only
// what Polis's mixins target.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.MapColor;

public class FireBlock extends BaseFireBlock {
    public FireBlock(MapColor mapColor) { super(mapColor); }

    /** checkBurnOut: a block beside the fire burns away, one time in {@code chance}. */
    protected void m_221150_(Level level, BlockPos pos, int chance, RandomSource random, int age) {
        // Any block burns away here, ignoring vanilla's burn odds.
        if (random.m_188503_(Math.max(1, chance)) == 0) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }
}
