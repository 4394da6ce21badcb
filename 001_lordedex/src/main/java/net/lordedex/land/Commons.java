package net.lordedex.land;

import java.util.ArrayList;
import java.util.List;

/**
 * The commons: named areas of land held by everyone and claimable by no one. Each travels as a
 * row {@code name;dimension;x1;z1;x2;z2}, corners in chunks, both inclusive; {@link #of} reads
 * the rows back on either side. In the rules file it is {@code {"areas": [{"name", "dimension",
 * "minX", "minZ", "maxX", "maxZ"}]}}.
 */
public final class Commons {

  /** One commons area. */
  public record Area(String name, String dimension, int minX, int minZ, int maxX, int maxZ) {

    boolean holds(String dimension, int chunkX, int chunkZ) {
      return this.dimension.equals(dimension) && chunkX >= minX && chunkX <= maxX
          && chunkZ >= minZ && chunkZ <= maxZ;
    }
  }

  // A plain field with a no-arg constructor, so the rules file can be read straight into it by Gson.
  private List<Area> areas = List.of();

  private Commons() {}

  private Commons(List<Area> areas) {
    this.areas = areas;
  }

  public static Commons none() {
    return new Commons();
  }

  /** The commons from their rows; an unreadable row is passed over. */
  public static Commons of(List<String> rows) {
    List<Area> areas = new ArrayList<>();
    for (String row : rows) {
      String[] f = row.split(";");
      if (f.length < 6 || f[0].isBlank()) continue;
      try {
        int x1 = Integer.parseInt(f[2].trim()), z1 = Integer.parseInt(f[3].trim());
        int x2 = Integer.parseInt(f[4].trim()), z2 = Integer.parseInt(f[5].trim());
        areas.add(new Area(f[0].trim(), f[1].trim(), Math.min(x1, x2), Math.min(z1, z2),
            Math.max(x1, x2), Math.max(z1, z2)));
      } catch (NumberFormatException unreadable) {
        // Skipped; the other areas still stand.
      }
    }
    return new Commons(List.copyOf(areas));
  }

  /** The area holding the chunk, or null outside the commons. */
  public Area at(String dimension, int chunkX, int chunkZ) {
    for (Area area : areas) if (area.holds(dimension, chunkX, chunkZ)) return area;
    return null;
  }

  public List<String> rows() {
    List<String> rows = new ArrayList<>();
    for (Area a : areas) {
      rows.add(a.name() + ";" + a.dimension() + ";" + a.minX() + ";" + a.minZ() + ";" + a.maxX() + ";" + a.maxZ());
    }
    return rows;
  }
}
