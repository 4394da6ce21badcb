package net.lordedex.law;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** One running ballot: who stands, and whom each voter backs. Cleared when a term is counted. */
public final class Election {
  /** voter -> candidate; a voter backs one candidate at a time. */
  private Map<UUID, UUID> ballots = new LinkedHashMap<>();
  /** candidate -> name, in the order they stood. */
  private Map<UUID, String> candidates = new LinkedHashMap<>();

  public Map<UUID, UUID> ballots() { return ballots; }
  public Map<UUID, String> candidates() { return candidates; }

  /**
   * Scans every ballot. A candidate nobody backs, or who never stood, gets 0.
   */
  public int tallyFor(UUID candidate) {
    int votes = 0;
    for (UUID backed : ballots.values()) {
      if (backed.equals(candidate)) votes++;
    }
    return votes;
  }

  /** Starts the next ballot empty. */
  public void clear() {
    // Candidates must stand again for the next ballot.
    ballots.clear();
    candidates.clear();
  }
}
