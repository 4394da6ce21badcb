package net.lordedex.land;

import java.util.ArrayList;
import java.util.List;

/**
 * The commons: named areas of land held by everyone and claimable by no one. Each travels as a
 * row {@code name;dimension;x1;z1;x2;z2}, corners in chunks, both inclusive. In the rules file it
 * is {@code {"areas": [{"name", "dimension", "minX", "minZ", "maxX", "maxZ"}]}}.
 */
public final class Commons {

  /** One commons area. */
  public record Area(String name, String dimension, int minX, int minZ, int maxX, int maxZ) {

    boolean holds(String dimension, int chunkX, int chunkZ) {
      // The dimension must match exactly. Corners are inclusive, so minX equal to maxX still
      // covers one column.
      return this.dimension.equals(dimension) && chunkX >= minX && chunkX <= maxX
          && chunkZ >= minZ && chunkZ <= maxZ;
    }
  }

  // A plain field with a no-arg constructor, so the rules file can be read straight into it by Gson.
  private List<Area> areas = List.of();

  private Commons() {}

  public static Commons none() {
    return new Commons();
  }

  /** The area holding the chunk, or null outside the commons. */
  public Area at(String dimension, int chunkX, int chunkZ) {
    // Where areas overlap, the first one listed wins.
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
