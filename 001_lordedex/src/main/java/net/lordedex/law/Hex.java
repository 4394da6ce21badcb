package net.lordedex.law;

import java.util.UUID;

/**
 * A pointy-topped hexagonal cell in axial coordinates, used to tell where someone is without
 * giving the block. {@code size} is the distance from the centre to a corner, in blocks.
 */
public record Hex(int q, int r, int size) {
  private static final double ROOT3 = Math.sqrt(3.0);

  /** Where a hunted player was read, and when. */
  public record Sighting(UUID who, String dimension, Hex cell, long at) {}

  /** The cell holding the block. */
  public static Hex of(int blockX, int blockZ, int size) {
    // The size is held to at least 1, so a zero or negative size never divides by zero. The held
    // size is the one stored in the cell.
    int s = Math.max(1, size);
    double fq = (ROOT3 / 3.0 * blockX - blockZ / 3.0) / s;
    double fr = (2.0 / 3.0 * blockZ) / s;
    // Cube rounding: round all three axes and fix the one that moved most.
    double fs = -fq - fr;
    long q = Math.round(fq), r = Math.round(fr), c = Math.round(fs);
    double dq = Math.abs(q - fq), dr = Math.abs(r - fr), dc = Math.abs(c - fs);
    // The three cube coordinates must sum to zero. Rebuilding the axis that rounded furthest keeps
    // that sum exact.
    if (dq > dr && dq > dc) {
      q = -r - c;
    } else if (dr > dc) {
      r = -q - c;
    }
    return new Hex((int) q, (int) r, s);
  }

  public double centreX() {
    // Example: q=1, r=2, size=10 gives x = 10·√3·2 ≈ 34.6 and z = 10·1.5·2 = 30.
    return size * ROOT3 * (q + r / 2.0);
  }

  public double centreZ() {
    return size * 1.5 * r;
  }

  /** The cell's width from flat side to flat side, in blocks. */
  public int across() {
    // Example: size 10 gives 17 blocks.
    return (int) Math.round(size * ROOT3);
  }

  /** {@code q,r,size}; no semicolons, so it sits inside a row. */
  public String row() {
    return q + "," + r + "," + size;
  }

  /** The cell a {@link #row()} names, or null when the text is not one. */
  public static Hex parse(String row) {
    // Null text reads as no parts, so it answers null instead of throwing.
    String[] parts = row == null ? new String[0] : row.split(",");
    if (parts.length != 3) return null;
    try {
      return new Hex(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
          Integer.parseInt(parts[2].trim()));
    } catch (NumberFormatException bad) {
      return null;
    }
  }
}
