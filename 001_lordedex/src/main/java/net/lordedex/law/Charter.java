package net.lordedex.law;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** A holder's word on who may come onto its ground: citizens hold permits, guests visit. */
public final class Charter {
  private UUID holder;
  private boolean closed;
  private Map<UUID, String> permits = new LinkedHashMap<>();
  private Map<UUID, String> visitors = new LinkedHashMap<>();
  private long dormancyWarned;

  public Charter() {}

  public Charter(UUID holder, String holderName) {
    this.holder = holder;
  }

  public UUID holder() { return holder; }
  public boolean closed() { return closed; }
  public void closed(boolean closed) { this.closed = closed; }
  public Map<UUID, String> permits() { return permits; }
  public Map<UUID, String> visitors() { return visitors; }
  public long dormancyWarned() { return dormancyWarned; }
  public void dormancyWarned(long at) { this.dormancyWarned = at; }

  /** Open ground admits anyone; closed ground only those the charter names. */
  public boolean admits(UUID player) {
    // On open ground even a null player is admitted; closed ground never admits null.
    return !closed || names(player);
  }

  /** A citizen, not a mere guest. */
  public boolean trusts(UUID player) {
    // Visitors are named but not trusted.
    return player != null && permits.containsKey(player);
  }

  public boolean names(UUID player) {
    return player != null && (permits.containsKey(player) || visitors.containsKey(player));
  }
}
