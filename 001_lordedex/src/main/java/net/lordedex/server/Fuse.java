package net.lordedex.server;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Remembers who set off beds, anchors, crystals and TNT carts, to blame their blasts. Kept in
 * memory only: a blast follows its lighting within seconds.
 */
final class Fuse {
    /** Ten seconds of game time: longer than a TNT cart's fuse. */
    private static final long TICKS = 200L;
    /** A blast centred this far from the lit place, in blocks, is still the lighter's. */
    private static final double REACH = 8.0;
    /** Most lightings kept. */
    private static final int MOST = 256;

    private record Lit(UUID who, String dimension, double x, double y, double z, long tick) {}

    /** Newest first. */
    private final Deque<Lit> lit = new ArrayDeque<>();

    /** Note that someone set off a thing at a place. */
    void lit(UUID who, Level level, BlockPos at, long gameTime) {
        // The block's centre, so distances are measured the same way as to a blast's centre.
        lit.addFirst(new Lit(who, LandService.dimensionOf(level), at.m_123341_() + 0.5, at.m_123342_() + 0.5,
                at.m_123343_() + 0.5, gameTime));
        while (lit.size() > MOST) lit.removeLast();
    }

    /** The newest lighter of something near the blast's centre, lit lately, or null. */
    UUID lighterOf(String dimension, Vec3 centre, long gameTime) {
        // The scan runs newest first, so the most recent lighter near the blast is the one blamed.
        // Stale entries are pruned on the way.
        for (Iterator<Lit> it = lit.iterator(); it.hasNext(); ) {
            Lit one = it.next();
            // Game time restarts with each level's clock; a lighting from its future is stale too.
            if (gameTime - one.tick() > TICKS || one.tick() > gameTime) {
                it.remove();
                continue;
            }
            double dx = one.x() - centre.f_82479_;
            double dy = one.y() - centre.f_82480_;
            double dz = one.z() - centre.f_82481_;
            // Squared distances avoid a square root: within 8 blocks means at most 64.
            if (one.dimension().equals(dimension) && dx * dx + dy * dy + dz * dz <= REACH * REACH) return one.who();
        }
        return null;
    }
}
