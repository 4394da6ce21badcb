package net.lordedex.law;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** A seated roll with terms: the bench of judges, or the reapers. */
public final class Parliament {
  private Map<UUID, String> seats = new LinkedHashMap<>();
  private Map<UUID, Long> since = new LinkedHashMap<>();
  /** Terms each person has sat, kept after they leave. */
  private Map<UUID, Integer> served = new LinkedHashMap<>();
  private long term;
  private long termEndsAt;
  /** The seats the roll was last sized to; 0 before the first sizing. */
  private int sized;
  private int sizedActive;
  private int sizedMarked;

  public Map<UUID, String> seats() { return seats; }
  /**
   * A null person is never seated.
   */
  public boolean seated(UUID who) { return who != null && seats.containsKey(who); }
  public long term() { return term; }
  public long termEndsAt() { return termEndsAt; }
  /** Sets when the running term is counted, as for the first ballot of a roll never elected. */
  public void termEndsAt(long at) { this.termEndsAt = at; }
  public int sizedActive() { return sizedActive; }
  public int sizedMarked() { return sizedMarked; }

  public long seatedSince(UUID who) {
    return seated(who) ? since.getOrDefault(who, 0L) : 0L;
  }

  public int termsServed(UUID who) {
    return served.getOrDefault(who, 0);
  }

  /** Seats someone for the running term; a seat already held keeps its start. */
  public void seat(UUID who, String name, long now) {
    // Reseating someone only updates the name. The start and the served count stay as they were.
    if (seats.put(who, name == null ? "" : name) == null) {
      since.put(who, now);
      served.merge(who, 1, Integer::sum);
    }
  }

  public boolean unseat(UUID who) {
    // The served count is kept after the seat is given up.
    since.remove(who);
    return seats.remove(who) != null;
  }

  /** The seats of this roll, held to the most it may have; an unsized roll has them all. */
  public int size(int most) {
    // Example: sized to 5 with at most 3 allowed gives 3.
    return sized <= 0 ? most : Math.min(most, sized);
  }

  /** Sizes the roll to the population it serves. */
  public void sized(int seats, int active, int marked) {
    // A roll is never sized below one seat, so 0 stays the mark of an unsized roll.
    this.sized = Math.max(1, seats);
    this.sizedActive = active;
    this.sizedMarked = marked;
  }

  /** Opens the next term; whoever still sits serves one term more. */
  public void nextTerm(long endsAt) {
    term++;
    termEndsAt = endsAt;
    // Someone seated during the last term and still sitting now counts both terms.
    for (UUID who : seats.keySet()) served.merge(who, 1, Integer::sum);
  }
}
