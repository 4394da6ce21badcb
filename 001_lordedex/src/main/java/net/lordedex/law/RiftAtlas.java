package net.lordedex.law;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;

/** The atlas of closed rifts and the worlds their crews named. */
public final class RiftAtlas {
  /** Entries kept; the oldest go first. */
  private static final int KEPT = 512;
  /** How long after a closing its crew may name the world. */
  private static final long NAMING_MILLIS = 7L * 24L * 3_600_000L;

  private RiftAtlas() {}

  /** How a naming went. */
  public enum Answer { NAMED, NOT_CREW, ALREADY, TAKEN, BLANK }

  public static void record(List<AtlasEntry> atlas, AtlasEntry entry) {
    // The new entry carries its world's name, so dropping old entries never drops the name.
    entry.name(worldName(atlas, entry.strike()));
    atlas.add(entry);
    while (atlas.size() > KEPT) atlas.remove(0);
  }

  /**
   * Naming sets every entry of a strike alike, so the first named entry found serves. Returns null
   * when none is named.
   */
  public static String worldName(List<AtlasEntry> atlas, int strike) {
    for (AtlasEntry entry : atlas) {
      if (entry.strike() == strike && entry.name() != null) return entry.name();
    }
    return null;
  }

  /** A crew member names the world of his newest closing within the naming time. */
  public static Answer name(List<AtlasEntry> atlas, UUID who, String name, long now,
                            BiPredicate<String, String> same) {
    if (name == null || name.isBlank()) return Answer.BLANK;
    AtlasEntry mine = closedBy(atlas, who, now);
    if (mine == null) return Answer.NOT_CREW;
    // A world is named only once. A second naming is refused; it never overwrites the first.
    if (worldName(atlas, mine.strike()) != null) return Answer.ALREADY;
    // A name must differ from every name in the atlas, as the given test judges sameness.
    for (AtlasEntry entry : atlas) {
      if (entry.name() != null && same.test(entry.name(), name)) return Answer.TAKEN;
    }
    for (AtlasEntry entry : atlas) {
      // Every entry of the strike takes the name, so trimming old entries keeps it.
      if (entry.strike() == mine.strike()) entry.name(name);
    }
    return Answer.NAMED;
  }

  /** The newest closing this player crewed within the naming time, or null. */
  public static AtlasEntry closedBy(List<AtlasEntry> atlas, UUID who, long now) {
    for (int i = atlas.size() - 1; i >= 0; i--) {
      AtlasEntry entry = atlas.get(i);
      // An expired entry is skipped rather than ending the scan, so older entries are still
      // checked.
      if (now - entry.closedAt() > NAMING_MILLIS) continue;
      if (entry.crew().contains(who)) return entry;
    }
    return null;
  }

  public static AtlasEntry newestOn(List<AtlasEntry> atlas, int strike) {
    for (int i = atlas.size() - 1; i >= 0; i--) {
      if (atlas.get(i).strike() == strike) return atlas.get(i);
    }
    return null;
  }

  /** Takes the name off a world; the name it had, or null when it had none. */
  public static String unname(List<AtlasEntry> atlas, int strike) {
    String had = worldName(atlas, strike);
    for (AtlasEntry entry : atlas) {
      if (entry.strike() == strike) entry.name(null);
    }
    return had;
  }

  /** The newest entries, newest first. */
  public static List<AtlasEntry> newest(List<AtlasEntry> atlas, int most) {
    List<AtlasEntry> out = new ArrayList<>();
    // A most of 0 or below gives an empty list.
    for (int i = atlas.size() - 1; i >= 0 && out.size() < most; i--) out.add(atlas.get(i));
    return out;
  }
}
