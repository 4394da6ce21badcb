// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BlockGetter: only what Polis calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter extends LevelHeightAccessor {
    /** getBlockEntity: null when there is none. */
    BlockEntity m_7702_(BlockPos pos);

    /** getBlockState */
    BlockState m_8055_(BlockPos pos);

    /**
     * clip: walks the blocks the segment crosses, in order, and answers the first one the context stops at
     * (every block shape is a full cube here), else a miss at the end point.
     */
    default BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.from(), to = ctx.to();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - frac(from.f_82479_) : frac(from.f_82479_));
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - frac(from.f_82480_) : frac(from.f_82480_));
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - frac(from.f_82481_) : frac(from.f_82481_));
        // A ray that starts inside a stopping block hits at its start with face UP and inside
        // false, where vanilla reports the point as inside.
        Direction face = Direction.UP;
        double t = 0;
        // A zero-length ray still tests its start block here, where vanilla answers a miss when
        // from equals to.
        while (t <= 1.0) {
            BlockPos pos = new BlockPos(x, y, z);
            if (ctx.stops(m_8055_(pos))) {
                return new BlockHitResult(new Vec3(from.f_82479_ + dx * t, from.f_82480_ + dy * t, from.f_82481_ + dz * t), face, pos, false);
            }
            if (tx < ty && tx < tz) {
                t = tx; tx += tdx; x += sx; face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty < tz) {
                t = ty; ty += tdy; y += sy; face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz; tz += tdz; z += sz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        Direction away = Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : Math.abs(dy) >= Math.abs(dz) ? (dy > 0 ? Direction.DOWN : Direction.UP) : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
        return BlockHitResult.m_82426_(to, away, BlockPos.m_274561_(to.f_82479_, to.f_82480_, to.f_82481_));
    }

    private static double frac(double v) { return v - Math.floor(v); }
}
