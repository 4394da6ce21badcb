package net.lordedex.land;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Titles gathered into parcels. Chunks of one holder in one world that carry the same parcel
 * name make one parcel wherever they lie; unnamed chunks make one parcel per touching patch.
 * Shared by the server and the client, so it reads nothing but the titles.
 */
public final class Parcels {

  private Parcels() {}

  /** One parcel: its chunks, and what they add up to. */
  public record Parcel(String name, List<Title> chunks) {

    public boolean named() { return !name.isEmpty(); }
    public int size() { return chunks.size(); }
    /**
     * A parcel is always built from a non-empty group or patch, so chunk 0 exists.
     */
    public String dimension() { return chunks.get(0).dimension(); }
    public UUID holder() { return chunks.get(0).owner(); }
    public String holderName() { return chunks.get(0).ownerName(); }

    /** The chunk deepest in debt, which stands for the parcel; the first one on a tie. */
    public Title deepest() {
      Title deepest = chunks.get(0);
      for (Title chunk : chunks) if (chunk.debt() > deepest.debt()) deepest = chunk;
      return deepest;
    }

    public int debt() {
      int debt = 0;
      for (Title chunk : chunks) debt += chunk.debt();
      return debt;
    }

    /** Chunks that have gone derelict for their debt. */
    public int derelictChunks() {
      int derelict = 0;
      for (Title chunk : chunks) if (chunk.derelictAt() > 0) derelict++;
      return derelict;
    }

    public int price() {
      int price = 0;
      for (Title chunk : chunks) price += chunk.salePrice();
      return price;
    }

    public List<String> keys() {
      List<String> keys = new ArrayList<>();
      for (Title chunk : chunks) keys.add(chunk.key());
      return keys;
    }
  }

  /** The parcels of the titles, in the order their first chunks come. */
  public static List<Parcel> of(List<Title> titles) {
    // Grouped first by holder, world and name; unnamed groups are then split into touching patches.
    Map<String, List<Title>> grouped = new LinkedHashMap<>();
    for (Title title : titles) {
      // Objects.toString writes a null owner as "null", so ownerless titles group together instead
      // of failing.
      String group = Objects.toString(title.owner()) + "|" + title.dimension() + "|" + title.parcel();
      grouped.computeIfAbsent(group, k -> new ArrayList<>()).add(title);
    }
    List<Parcel> parcels = new ArrayList<>();
    for (List<Title> group : grouped.values()) {
      String name = group.get(0).parcel();
      // A named group stays one parcel even when its chunks lie apart.
      if (!name.isEmpty()) parcels.add(new Parcel(name, group));
      else for (List<Title> patch : patches(group)) parcels.add(new Parcel("", patch));
    }
    return parcels;
  }

  /** Splits chunks into patches that touch side by side. */
  private static List<List<Title>> patches(List<Title> chunks) {
    Map<Long, Title> at = new HashMap<>();
    for (Title chunk : chunks) at.put(spot(chunk.chunkX(), chunk.chunkZ()), chunk);
    List<List<Title>> patches = new ArrayList<>();
    for (Title seed : chunks) {
      // A chunk already taken into an earlier patch is skipped. Chunks leave the map as they are
      // queued, so each joins one patch only.
      if (at.remove(spot(seed.chunkX(), seed.chunkZ())) == null) continue;
      List<Title> patch = new ArrayList<>();
      Deque<Title> open = new ArrayDeque<>();
      open.add(seed);
      while (!open.isEmpty()) {
        Title chunk = open.poll();
        patch.add(chunk);
        // Only the four sides count; chunks touching at a corner make separate patches.
        int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] side : sides) {
          Title next = at.remove(spot(chunk.chunkX() + side[0], chunk.chunkZ() + side[1]));
          if (next != null) open.add(next);
        }
      }
      patches.add(patch);
    }
    return patches;
  }

  private static long spot(int x, int z) {
    // x fills the high 32 bits and z the low; the mask stops a negative z from setting the high
    // bits, so (1, -1) gives 0x00000001FFFFFFFF.
    return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
  }
}
