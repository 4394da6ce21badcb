package net.lordedex.land;

import java.util.ArrayList;
import java.util.List;

/** The chunks a short move passes through. */
public final class ChunkLine {

  private ChunkLine() {}

  /**
   * Every chunk entered walking from one chunk to another, each as {x, z}: the start left out, the
   * end included. Steps go one axis at a time, the longer way first, so no chunk is skipped at a
   * corner.
   */
  public static List<int[]> between(int fromChunkX, int fromChunkZ, int toChunkX, int toChunkZ) {
    List<int[]> entered = new ArrayList<>();
    int x = fromChunkX;
    int z = fromChunkZ;
    // The same start and end give an empty list.
    while (x != toChunkX || z != toChunkZ) {
      // Ties step along x: from (0,0) to (2,1) this enters (1,0), (2,0) and then (2,1).
      if (Math.abs(toChunkX - x) >= Math.abs(toChunkZ - z)) x += Integer.signum(toChunkX - x);
      else z += Integer.signum(toChunkZ - z);
      entered.add(new int[] {x, z});
    }
    return entered;
  }
}
