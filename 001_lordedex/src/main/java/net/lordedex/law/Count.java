package net.lordedex.law;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The counting of a ballot. */
public final class Count {
  private Count() {}

  /**
   * Candidates by votes, most first. Ties fall by a draw seeded with the term, so every reader
   * sees the same order and the draw changes from one term to the next.
   */
  public static List<UUID> order(Map<UUID, Integer> tallies, long seed) {
    // Sorts a copy of the keys, so the tallies are left untouched.
    List<UUID> out = new ArrayList<>(tallies.keySet());
    out.sort((one, other) -> {
      // The arguments are reversed so the most votes come first. A candidate missing from the
      // tallies counts 0.
      int votes = Integer.compare(tallies.getOrDefault(other, 0), tallies.getOrDefault(one, 0));
      // The same seed always gives the same order; a new term reshuffles the ties.
      return votes != 0 ? votes : Long.compare(draw(one, seed), draw(other, seed));
    });
    return out;
  }

  private static long draw(UUID who, long seed) {
    // A SplitMix64 finaliser: spreads the bits so nearby ids and seeds draw far apart.
    long z = seed * 0x9E3779B97F4A7C15L ^ who.getMostSignificantBits() ^ Long.rotateLeft(who.getLeastSignificantBits(), 17);
    z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
    z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
    return z ^ (z >>> 31);
  }
}
