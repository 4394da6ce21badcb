package net.lordedex.land;

import java.util.UUID;
import java.util.function.Predicate;

/** The timing rules of tenure: when a new title settles, and how long the former holder's people stay welcome. */
public final class Tenure {

  private Tenure() {}

  /** Whether the title has settled; until then its ground bars no one. */
  public static boolean settled(Title title, long now) {
    // A settling time already passed, or zero, means settled.
    return now >= title.settlesAt();
  }

  /** Whether the player is one of the former holder's people while the handover lasts. */
  public static boolean formerAdmitted(Title title, UUID player, long now, Predicate<UUID> belongsToFormer) {
    // The handover ends at formerUntil itself. The predicate runs only while there is a former
    // holder and time remains.
    return title.formerHolder() != null && now < title.formerUntil() && belongsToFormer.test(player);
  }

  /** The fare on a journey begun at {@code journeyStart}: a toll raised since then is not charged on it. */
  public static int fareFor(Title title, int base, long journeyStart) {
    // A toll raised at exactly the journey's start is still charged; only a later one is waived.
    return title.tolledAt() > journeyStart ? 0 : base;
  }
}
