package net.lordedex.land;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Whether a creature hangs in the air with nothing it could stand on beneath it, and whether a
 * movement reads as passing through rather than hovering.
 */
public final class Airspace {

  /** How many blocks below the feet are searched for something to stand on. */
  public static final int FREEBOARD = 8;

  /** Speed, in blocks per second, at which a span counts as passing through. */
  public static final double PASSING_SPEED = 8.0;
  /**
   * Length of a passing span in milliseconds; nothing in this file reads it, so callers decide how
   * it is used.
   */
  public static final long PASSING_WINDOW_MILLIS = 3_000;

  /**
   * Whether moving {@code blocksMoved} blocks in {@code millis} milliseconds reads as travelling
   * rather than hovering. Spans shorter than one and a half seconds always pass.
   */
  public static boolean passing(double blocksMoved, long millis) {
    // Short spans are let through before dividing, so a zero or tiny span never yields a huge or
    // infinite speed.
    if (millis < 1_500) return true;
    // Speed is blocks per second: 24 blocks over 3000 ms is 24 / 3.0 = 8.0, exactly PASSING_SPEED,
    // so it passes.
    return blocksMoved / (millis / 1_000.0) >= PASSING_SPEED;
  }

  private Airspace() {}

  /**
   * Whether {@code entity} (or whatever it rides, down to the bottom of the stack) is off the
   * ground with neither a motion-blocking block nor a fluid within {@link #FREEBOARD} blocks below
   * its feet. Unloaded chunks and climbing never count as overflying.
   */
  public static boolean overflying(Entity entity) {
    if (entity == null) return false;
    // Checks the bottom of any riding stack, so a rider is judged by its mount's footing.
    Entity body = entity.m_20201_();
    if (body.m_20096_()) return false;
    Level level = body.m_9236_();
    // do not force a chunk just to look down
    BlockPos foot = BlockPos.m_274561_(body.m_20185_(), body.m_20186_(), body.m_20189_());
    // Chunk coordinates are block coordinates shifted right by four (x = 37 gives chunk 2); a null
    // chunk is treated as grounded rather than loaded.
    if (level.m_7726_().m_7131_(foot.m_123341_() >> 4, foot.m_123343_() >> 4) == null) return false;
    // climbing is not flying
    if (body instanceof LivingEntity living && living.m_6147_()) return false;
    int floor = level.m_141937_();
    // The range is inclusive, so nine rows are tested: the foot row and FREEBOARD rows beneath it.
    for (int drop = 0; drop <= FREEBOARD; drop++) {
      int y = foot.m_123342_() - drop;
      // Below the world's minimum height there is nothing to land on, so the creature counts as
      // overflying at once.
      if (y < floor) return true; // fell off the world
      BlockPos below = new BlockPos(foot.m_123341_(), y, foot.m_123343_());
      BlockState state = level.m_8055_(below);
      if (state.m_280555_()) return false;
      // Any fluid, even without a motion-blocking state, counts as something to come down into.
      if (!state.m_60819_().m_76178_()) return false;
    }
    return true;
  }
}
