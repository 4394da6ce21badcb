// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.piston.PistonStructureResolver: only what Polis
// calls. Resolves a straight line of pushed blocks (no slime or honey sticking): solid blocks in front of the piston
// are pushed, up to twelve; non-solid ones are destroyed; a line too long, or reaching the build limit, fails.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class PistonStructureResolver {
    private static final int MAX_PUSH = 12;
    private final Level level;
    private final BlockPos pistonPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pistonPos = pistonPos;
        this.pushDirection = extending ? pistonDirection : opposite(pistonDirection);
    }

    private static Direction opposite(Direction d) { return Direction.values()[d.ordinal() ^ 1]; }

    /** resolve */
    public boolean m_60422_() {
        toPush.clear();
        toDestroy.clear();
        BlockPos at = pistonPos.m_121945_(pushDirection);
        while (true) {
            if (at.m_123342_() < level.m_141937_() || at.m_123342_() >= level.m_151558_()) return false;
            BlockState state = level.m_8055_(at);
            if (state.m_60795_()) return true;
            // Vanilla goes by push reaction, so obsidian or a chest stops the push; here any solid
            // block moves.
            if (!state.m_280555_()) {
                toDestroy.add(at);
                return true;
            }
            if (toPush.size() >= MAX_PUSH) return false;
            toPush.add(at);
            at = at.m_121945_(pushDirection);
        }
    }

    /** getToPush */
    public List<BlockPos> m_60436_() { return toPush; }

    /** getToDestroy */
    public List<BlockPos> m_60437_() { return toDestroy; }
}
