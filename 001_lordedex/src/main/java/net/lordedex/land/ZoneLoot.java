package net.lordedex.land;

import net.lordedex.api.DarkZone;

/**
 * Which rolled loot is kept at a layer. Outside the Dark (layer -1) only plain vanilla goods and
 * what the pack marks safe or junk are kept; in the Dark everything is, but what belongs deeper
 * than the layer. What the pack marks never is always dropped. Membership comes from tags, so
 * the rules never name an item.
 */
public final class ZoneLoot {

  private ZoneLoot() {}

  /** The pack's groups, each an item tag under {@code loot/}. */
  public enum Group {
    SAFE("loot/safe"),
    DARK_VANILLA("loot/dark_vanilla"),
    JUNK("loot/junk"),
    NEVER("loot/never");

    private final String path;

    Group(String path) {
      this.path = path;
    }

    public String path() {
      return path;
    }
  }

  /** How an item is looked up in the pack's tags. */
  public interface Tags<T> {
    boolean in(T item, Group group);

    boolean vanilla(T item);

    /** Whether the item belongs deeper than the layer. */
    boolean deeper(T item, int layer);
  }

  /** The word of a layer in the deeper-than tags: {@code safe} outside the Dark, else the layer's word. */
  public static String place(int layer) {
    // Any negative layer reads as outside the Dark.
    return layer < 0 ? "safe" : DarkZone.LAYER_WORDS.get(layer);
  }

  /** Whether rolls of this loot table are judged: the chests of structures. */
  public static boolean judged(String lootTablePath) {
    // A null path is never judged. Only paths beginning with "chests/" are.
    return lootTablePath != null && lootTablePath.startsWith("chests/");
  }

  public static <T> boolean keeps(T item, Tags<T> tags, int layer) {
    // Never and deeper are checked first, so they override safe, junk and any Dark layer.
    if (tags.in(item, Group.NEVER) || tags.deeper(item, layer)) return false;
    // Inside the Dark, whatever survived the first check is kept.
    if (layer >= 0 || tags.in(item, Group.SAFE) || tags.in(item, Group.JUNK)) return true;
    // On charted ground vanilla goods stay unless they are the Dark's own.
    return tags.vanilla(item) && !tags.in(item, Group.DARK_VANILLA);
  }
}
