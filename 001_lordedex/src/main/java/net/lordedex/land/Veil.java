package net.lordedex.land;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dark line. In the home world the charted land is the box the line draws, a side left
 * unset running on without end; past the line lies the Dark, banded by depth. Other worlds are
 * elsewhere: never dark. The veil travels to clients as its {@link #rows()} and is read back by
 * {@link #of}, so both sides judge the same ground. In the rules file it is an object with
 * {@code world}, {@code west}, {@code north}, {@code east}, {@code south}, {@code made},
 * {@code reground} and {@code strikes}.
 */
public final class Veil {

  /** Depth in blocks at which each band begins; there are seven, as the cache tables expect. */
  private static final int[] BAND_FROM = {0, 250, 500, 1_000, 2_000, 4_000, 8_000};
  /** How far a side left unset is drawn out, for the sides shown to players. */
  private static final double FAR = 30_000_000;

  /** One straight side of the line: along x or z, from and to along it, at plane across it. */
  public record Side(boolean alongX, double from, double to, double plane) {}

  // Plain fields with a no-arg constructor, so the rules file can also be read straight into a
  // veil by Gson; a map the file leaves out stays empty.
  /** The home world, or null for an open veil. */
  private String world;
  /** Charted bounds in blocks, inclusive; null where the side is unset. */
  private Integer west, north, east, south;
  /**
   * 0 means unknown; rows() leaves the made row out when made is 0, and it reads back as 0.
   */
  private long made;
  private Map<String, Integer> reground = new HashMap<>();
  private Map<String, Integer> strikes = new HashMap<>();

  private Veil() {}

  private Veil(String world, Integer west, Integer north, Integer east, Integer south, long made,
      Map<String, Integer> reground, Map<String, Integer> strikes) {
    this.world = world;
    this.west = west;
    this.north = north;
    this.east = east;
    this.south = south;
    this.made = made;
    this.reground = reground;
    this.strikes = strikes;
  }

  /** A veil that draws everything and has no dark side. */
  public static Veil open() {
    return new Veil();
  }

  /**
   * A veil from its rows: {@code world;<dimension>}, {@code line;<west>;<north>;<east>;<south>}
   * (blocks, a side left empty when unset), {@code made;<stamp>}, {@code reground;<dimension>;<n>}
   * and {@code strike;<world>;<n>}. Unreadable rows are passed over; without a world it is open.
   */
  public static Veil of(List<String> rows) {
    String world = null;
    // West, north, east, south: the same order as the line row.
    Integer[] line = new Integer[4];
    long made = 0L;
    Map<String, Integer> reground = new HashMap<>();
    Map<String, Integer> strikes = new HashMap<>();
    for (String row : rows) {
      // A limit of -1 keeps trailing empty fields, so empty last sides read as unset. A short row
      // stops the loop and leaves the remaining sides null.
      String[] f = row.split(";", -1);
      try {
        switch (f[0]) {
          // A blank world leaves the veil open.
          case "world" -> world = f.length > 1 && !f[1].isBlank() ? f[1].trim() : null;
          case "line" -> {
            // If a side fails to parse, the rest of the row is skipped, but the sides before it
            // stay set.
            for (int side = 0; side < 4 && side + 1 < f.length; side++)
              line[side] = f[side + 1].isBlank() ? null : Integer.valueOf(f[side + 1].trim());
          }
          case "made" -> made = Long.parseLong(f[1].trim());
          // For a repeated dimension or world, the later row wins.
          case "reground" -> reground.put(f[1].trim(), Integer.parseInt(f[2].trim()));
          case "strike" -> strikes.put(f[1].trim(), Integer.parseInt(f[2].trim()));
          default -> { }
        }
      } catch (RuntimeException unreadable) {
        // A malformed row is skipped; the rest of the veil still reads.
      }
    }
    // Without a world the bounds are kept, but whole() and depth() ignore them.
    return new Veil(world, line[0], line[1], line[2], line[3], made, reground, strikes);
  }

  public List<String> rows() {
    List<String> rows = new ArrayList<>();
    // Bounds travel only with a world, so an open veil sends no line row.
    if (world != null) {
      rows.add("world;" + world);
      rows.add("line;" + text(west) + ";" + text(north) + ";" + text(east) + ";" + text(south));
    }
    if (made > 0) rows.add("made;" + made);
    reground.forEach((dimension, stamp) -> rows.add("reground;" + dimension + ";" + stamp));
    strikes.forEach((where, count) -> rows.add("strike;" + where + ";" + count));
    return rows;
  }

  private static String text(Integer bound) {
    return bound == null ? "" : bound.toString();
  }

  public static int bands() {
    return BAND_FROM.length;
  }

  /** The band a depth past the line falls in, 0 at the line itself. */
  public static int bandOf(int depthPastLine) {
    int band = 0;
    while (band + 1 < BAND_FROM.length && depthPastLine >= BAND_FROM[band + 1]) band++;
    return band;
  }

  /** Whether the veil hides nothing. */
  public boolean whole() {
    // A world with no side set hides nothing either.
    return world == null || (west == null && north == null && east == null && south == null);
  }

  /** Whether the map draws this place: everything but the Dark. */
  public boolean draws(String dimension, int x, int z) {
    return !dark(dimension, x, z);
  }

  /** Whether the place lies past the line. */
  public boolean dark(String dimension, int x, int z) {
    // Bounds are inclusive, so a place exactly on the line is depth 0 and drawn.
    return depth(dimension, x, z) > 0;
  }

  /** Blocks past the line, 0 on charted ground or elsewhere. */
  public int depth(String dimension, int x, int z) {
    // An open veil, and any other dimension, has no depth.
    if (world == null || !world.equals(dimension)) return 0;
    long past = 0;
    // Long arithmetic keeps far coordinates from overflowing. The greatest side counts, not the
    // sum: with west -100, x = -350 is 250 past.
    if (west != null) past = Math.max(past, (long) west - x);
    if (east != null) past = Math.max(past, (long) x - east);
    if (north != null) past = Math.max(past, (long) north - z);
    if (south != null) past = Math.max(past, (long) z - south);
    // Clamped so a depth beyond int range still reads as very deep.
    return (int) Math.min(Integer.MAX_VALUE, past);
  }

  /** Whether the dimension lies outside the veil's world. */
  public boolean elsewhere(String dimension) {
    return world != null && !world.equals(dimension);
  }

  /** A stamp that rises each time the dimension's land was made anew; 0 when never. */
  public int reground(String dimensionKey) {
    return reground.getOrDefault(dimensionKey, 0);
  }

  /** When the world was made, or 0 when unknown. */
  public long made() {
    return made;
  }

  /** How many times the world has been struck, e.g. a rift world reset. */
  public int strike(String worldId) {
    return strikes.getOrDefault(worldId, 0);
  }

  /** The set sides of the line, each drawn between the sides that meet it. */
  public List<Side> sides() {
    List<Side> sides = new ArrayList<>();
    // An unset side is pushed out to FAR, so the sides meeting it run on.
    double w = west == null ? -FAR : west, e = east == null ? FAR : east;
    double n = north == null ? -FAR : north, s = south == null ? FAR : south;
    // West and east run along z from north to south, at their x as the plane.
    if (west != null) sides.add(new Side(false, n, s, w));
    if (east != null) sides.add(new Side(false, n, s, e));
    if (north != null) sides.add(new Side(true, w, e, n));
    if (south != null) sides.add(new Side(true, w, e, s));
    return sides;
  }
}
