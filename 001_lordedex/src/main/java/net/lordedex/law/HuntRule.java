package net.lordedex.law;

/** The rules of the hunt, kept apart from the world so they read plainly. */
public final class HuntRule {
  /** How long a catch is kept on the books. */
  private static final long KEPT_MILLIS = 30L * 24L * 3_600_000L;
  /** How often one fugitive may be caught in flight. */
  private static final long FLIGHT_CATCH_MILLIS = 24L * 3_600_000L;

  private HuntRule() {}

  /**
   * A seated reaper may kill a hot or fleeing quarry outside his own groups; a creditor may kill
   * who owes him blood or is being hunted for it. Nobody else kills lawfully.
   */
  public static boolean lawful(boolean slainHot, boolean slainInFlight, boolean slainOwesBlood,
                               boolean handSeated, boolean kin, boolean handIsCreditor) {
    // The kin test binds only the seated reaper. The creditor's right holds whatever groups the
    // two share.
    if (handSeated && !kin && (slainHot || slainInFlight)) return true;
    return handIsCreditor && (slainOwesBlood || slainHot);
  }

  /**
   * The creditor ends his own mark by his own hand. A reaper ends it only once the quarry has
   * been sighted since the mark was made, so a reaper cannot lie in wait at the scene.
   */
  public static boolean ends(boolean seat, boolean kin, boolean mine, long lastSightingAt, long markAt) {
    if (mine) return true;
    // A sighting at the very millisecond of the mark counts as after it.
    return seat && !kin && lastSightingAt >= markAt;
  }

  /** The pool goes to a reaper outside the quarry's groups, and not when he ended his own mark. */
  public static boolean poolTo(boolean seat, boolean kin, boolean creditorEnded) {
    return seat && !kin && !creditorEnded;
  }

  public static boolean kept(long caughtAt, long now) {
    // Strict: a catch exactly thirty days old is no longer kept.
    return now - caughtAt < KEPT_MILLIS;
  }

  public static boolean flightCatchDue(long lastCaught, long now) {
    // Exactly twenty-four hours after the last catch is already due.
    return now - lastCaught >= FLIGHT_CATCH_MILLIS;
  }

  /**
   * Fleeing: owing past the grace, or already warned, while standing where no land answers for
   * him.
   */
  public static boolean fleeing(boolean unarmed, boolean owing, long owingSeconds, long graceSeconds,
                                boolean noticed) {
    // Notice skips the grace: once noticed, he counts as fleeing from the moment he owes.
    return unarmed && owing && (noticed || owingSeconds >= graceSeconds);
  }

  /** Stakes go home once the head has stayed away for the return time. */
  public static boolean poolGoesHome(boolean offenderOnline, long awayForMillis, long returnAfterMillis) {
    // An online offender never sends the stakes home, however long he was away before.
    return !offenderOnline && awayForMillis >= returnAfterMillis;
  }
}
