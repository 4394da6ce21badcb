package net.lordedex.law;

/**
 * What can be recorded. The weight is what a kind costs, and the cap bounds how much of it one
 * visit can run up.
 */
public enum OffenceKind {
  /**
   * Each pair is weight then cap per visit; zero weight with zero cap means the kind is recorded
   * but costs nothing.
   */
  ENTRY(2, 2), MINUTE(1, 10), DEPTH(1, 8),
  BLOCK_BROKEN(3, 30), BLOCK_PLACED(1, 10), BLOCK_EXPLODED(3, 60),
  FIRE_SET(6, 30), FLUID_POURED(6, 30), FARMLAND_TRAMPLED(1, 10),
  CONTAINER_OPENED(4, 20), WORKSTATION_USED(0, 0), CONTAINER_BROKEN(1, 40),
  ITEM_TAKEN(1, 40), ITEM_PUT(0, 0), ITEM_PICKED(1, 20),
  /**
   * KILL alone is uncapped, so each kill keeps adding its full weight.
   */
  KILL(25, Integer.MAX_VALUE), PLAYER_CAUGHT(0, 0), MOB_KILLED(4, 40),
  DECOR_BROKEN(3, 20),

  // Not offences, but the same bookkeeping.
  BLOCK_USED(0, 0), BLOCK_CHANGED(0, 0), SIGN_EDITED(0, 0),
  ITEM_DROPPED(0, 0), FRAME_ITEM_PUT(0, 0), FRAME_ITEM_TAKEN(0, 0),
  VEHICLE_BROKEN(0, 0), LEASHED(0, 0), MOUNTED(0, 0),
  BLOCK_BURNT(0, 0), FLOWED_OVER(0, 0), BLOCK_MOVED(0, 0),
  ITEMS_MOVED(0, 0), RESTORED(0, 0), NOT_RECORDED(0, 0),
  LOOT_OPENED(0, 0);

  /** How badly the kind reads in the record. */
  public enum Severity { NONE, LOW, HIGH }

  /** The heading the record files a kind under. */
  public enum Group { PRESENCE, BUILDING, CONTAINERS, LIFE, USE }

  private final int weight;
  /** The cap on this kind per visit. */
  private final int capPerVisit;

  OffenceKind(int weight, int capPerVisit) {
    this.weight = weight;
    this.capPerVisit = capPerVisit;
  }

  public Severity severity() {
    return switch (this) {
      // These six are HIGH whatever their weight, so a CONTAINER_BROKEN weighing only 1 still
      // reads high.
      case BLOCK_EXPLODED, FIRE_SET, FLUID_POURED,
           CONTAINER_BROKEN, ITEM_TAKEN, KILL -> Severity.HIGH;
      // Other kinds read LOW with any positive weight and NONE at zero.
      default -> weight > 0 ? Severity.LOW : Severity.NONE;
    };
  }

  /** The group the record files this under. */
  public Group group() {
    return switch (this) {
      case ENTRY, MINUTE, DEPTH -> Group.PRESENCE;
      case BLOCK_USED, SIGN_EDITED, LEASHED, MOUNTED -> Group.USE;
      case FRAME_ITEM_PUT, FRAME_ITEM_TAKEN, ITEM_PUT, ITEM_DROPPED, ITEMS_MOVED -> Group.CONTAINERS;
      case BLOCK_BROKEN, BLOCK_PLACED, BLOCK_EXPLODED, DECOR_BROKEN,
           BLOCK_BURNT, FLOWED_OVER, BLOCK_MOVED, RESTORED, VEHICLE_BROKEN -> Group.BUILDING;
      // Fire, fluid and trampling file under building even though they are separate deeds.
      case FIRE_SET, FLUID_POURED, FARMLAND_TRAMPLED -> Group.BUILDING;
      case CONTAINER_OPENED, WORKSTATION_USED, CONTAINER_BROKEN, ITEM_TAKEN, ITEM_PICKED, LOOT_OPENED -> Group.CONTAINERS;
      case KILL, PLAYER_CAUGHT, MOB_KILLED -> Group.LIFE;
      // NOT_RECORDED and BLOCK_CHANGED land here, falling back to building.
      default -> Group.BUILDING;
    };
  }

  public int weight() { return weight; }
  public int capPerVisit() { return capPerVisit; }
  /** Whether this is a deed rather than time or depth spent in the land. */
  public boolean isDeed() { return this != MINUTE && this != DEPTH; }

  /**
   * Which way this kind moves the place: {@code -1} for removals and damage, {@code +1} for
   * additions, {@code 0} otherwise.
   */
  public int sign() {
    return switch (this) {
      case BLOCK_PLACED, ITEM_PUT, ITEM_DROPPED, FRAME_ITEM_PUT, RESTORED -> 1;
      case BLOCK_BROKEN, BLOCK_EXPLODED, FIRE_SET, FLUID_POURED, FARMLAND_TRAMPLED,
           CONTAINER_BROKEN, ITEM_TAKEN, ITEM_PICKED, KILL, MOB_KILLED, DECOR_BROKEN,
           FRAME_ITEM_TAKEN, VEHICLE_BROKEN, BLOCK_BURNT -> -1;
      // Kinds that neither add nor remove, such as entry, opening or use, leave the place
      // unchanged.
      default -> 0;
    };
  }
}
