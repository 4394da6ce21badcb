// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.Heightmap: only what Polis calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE(s -> !s.m_60795_()),
        MOTION_BLOCKING(s -> s.m_280555_() || !s.m_60819_().m_76178_());

        private final Predicate<BlockState> counts;

        Types(Predicate<BlockState> counts) { this.counts = counts; }

        /** Whether a block of this state tops this heightmap. */
        public boolean counts(BlockState state) { return counts.test(state); }
    }
}
