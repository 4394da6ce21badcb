package net.lordedex.land;

import java.util.UUID;

/**
 * One claimed chunk. Stored in the state under {@link #key()} and sent to clients in the land
 * book, so the fields stay plain and the strings never null.
 */
public final class Title {

  /**
   * Strings start empty so a title read back without them keeps the never-null rule.
   */
  private String dimension = "";
  private int chunkX;
  private int chunkZ;
  private UUID owner;
  private String ownerName = "";
  private long claimedAt;
  private int debt;
  private int salePrice;
  private String pledgedTo = "";
  private boolean homestead;
  private boolean way;
  private int toll;
  private String parcel = "";
  private long arrearsSince;
  private long derelictAt;
  private long seizableAt;
  private long settlesAt;
  private UUID formerHolder;
  private long formerUntil;
  /** When tax was last taken; server side only, never on the wire. */
  private long taxedAt;
  /** When the toll was last raised, so journeys begun before it are not charged it. */
  private long tolledAt;
  /** The land version this title last changed at; the book sends titles newer than a reader holds. */
  private long version;

  /**
   * Leaves every string empty, every number 0 and the UUIDs null.
   */
  public Title() {}

  public Title(String dimension, int chunkX, int chunkZ) {
    this.dimension = dimension;
    this.chunkX = chunkX;
    this.chunkZ = chunkZ;
  }

  /**
   * The key of a chunk. The dimension comes first and the chunk numbers last, split by slashes,
   * so the key reads back with {@link #chunkOf} whatever colons the dimension holds.
   */
  public static String key(String dimension, int chunkX, int chunkZ) {
    // For example, key("minecraft:overworld", -3, 12) gives "minecraft:overworld/-3/12".
    return dimension + "/" + chunkX + "/" + chunkZ;
  }

  public String key() {
    return key(dimension, chunkX, chunkZ);
  }

  /** The dimension of a key, or null when the key is malformed. */
  public static String dimensionOf(String key) {
    // Goes through chunkOf first, so a key whose chunk numbers do not parse gives null rather than
    // a partial dimension.
    return chunkOf(key) == null ? null : key.substring(0, split(key));
  }

  /** The {x, z} chunk of a key, or null when the key is malformed. */
  public static int[] chunkOf(String key) {
    int middle = key == null ? -1 : split(key);
    // A key with fewer than two slashes, or with nothing before the second slash from the end, has
    // no dimension and reads as malformed.
    if (middle <= 0) return null;
    int last = key.lastIndexOf('/');
    try {
      // Only the last two fields are numbers, so "a:b/c/-3/12" reads as chunk {-3, 12} in
      // dimension "a:b/c".
      return new int[] {Integer.parseInt(key.substring(middle + 1, last)), Integer.parseInt(key.substring(last + 1))};
    } catch (NumberFormatException malformed) {
      return null;
    }
  }

  /** Where the dimension ends: the second slash from the end, or -1. */
  private static int split(String key) {
    int last = key.lastIndexOf('/');
    // No slash, or a single slash at the very start, gives -1; with one slash, the search before
    // it also gives -1.
    return last <= 0 ? -1 : key.lastIndexOf('/', last - 1);
  }

  /** The block at the middle of the chunk, where links and "at x, z" point. */
  public int blockX() { return (chunkX << 4) + 8; }
  /**
   * Chunk -3 spans blocks -48 to -33, so its middle is -40. The shift works the same on negative
   * chunks.
   */
  public int blockZ() { return (chunkZ << 4) + 8; }

  public String dimension() { return dimension; }
  /**
   * These setters turn null into the empty string, which keeps the never-null rule.
   */
  public void dimension(String dimension) { this.dimension = dimension == null ? "" : dimension; }
  public int chunkX() { return chunkX; }
  public void chunkX(int chunkX) { this.chunkX = chunkX; }
  public int chunkZ() { return chunkZ; }
  public void chunkZ(int chunkZ) { this.chunkZ = chunkZ; }
  public UUID owner() { return owner; }
  public void owner(UUID owner) { this.owner = owner; }
  public String ownerName() { return ownerName; }
  public void ownerName(String ownerName) { this.ownerName = ownerName == null ? "" : ownerName; }
  public long claimedAt() { return claimedAt; }
  public void claimedAt(long claimedAt) { this.claimedAt = claimedAt; }
  public int debt() { return debt; }
  public void debt(int debt) { this.debt = debt; }
  public int salePrice() { return salePrice; }
  public void salePrice(int salePrice) { this.salePrice = salePrice; }
  public String pledgedTo() { return pledgedTo; }
  public void pledgedTo(String pledgedTo) { this.pledgedTo = pledgedTo == null ? "" : pledgedTo; }
  public boolean homestead() { return homestead; }
  public void homestead(boolean homestead) { this.homestead = homestead; }
  public boolean way() { return way; }
  public void way(boolean way) { this.way = way; }
  public int toll() { return toll; }
  /**
   * Stored as given; Ways.tollOf reads a negative toll as free.
   */
  public void toll(int toll) { this.toll = toll; }
  public String parcel() { return parcel; }
  public void parcel(String parcel) { this.parcel = parcel == null ? "" : parcel; }
  public long arrearsSince() { return arrearsSince; }
  public void arrearsSince(long arrearsSince) { this.arrearsSince = arrearsSince; }
  public long derelictAt() { return derelictAt; }
  public void derelictAt(long derelictAt) { this.derelictAt = derelictAt; }
  public long seizableAt() { return seizableAt; }
  public void seizableAt(long seizableAt) { this.seizableAt = seizableAt; }
  public long settlesAt() { return settlesAt; }
  public void settlesAt(long settlesAt) { this.settlesAt = settlesAt; }
  public UUID formerHolder() { return formerHolder; }
  public void formerHolder(UUID formerHolder) { this.formerHolder = formerHolder; }
  public long formerUntil() { return formerUntil; }
  public void formerUntil(long formerUntil) { this.formerUntil = formerUntil; }
  public long taxedAt() { return taxedAt; }
  public void taxedAt(long taxedAt) { this.taxedAt = taxedAt; }
  public long tolledAt() { return tolledAt; }
  public void tolledAt(long tolledAt) { this.tolledAt = tolledAt; }
  /**
   * Compared against what a reader already holds, so it should only rise when the title changes.
   */
  public long version() { return version; }
  public void version(long version) { this.version = version; }
}
