package net.lordedex.law;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** One visit of an offender to a holder's ground, with what was done there. */
public final class Offence {
  /** Acts kept as evidence per visit; later ones are only counted. */
  private static final int ACTS_MAX = 400;

  /** One recorded act: time, kind, place, what it touched, and how many. */
  public record Act(long at, OffenceKind kind, int x, int y, int z, String what, int amount) {}

  private long id;
  private UUID offender;
  private String offenderName = "";
  private UUID holder;
  private String holderName = "";
  private String dimension = "";
  private long openedAt;
  private long leftAt;
  private int chunkX;
  private int chunkZ;
  private int deepestChunks;
  private int deepestTrespassed;
  private boolean entered;
  private boolean presentBefore;
  private boolean settled;
  /**
   * The tally counts every act. The act list below stops at ACTS_MAX.
   */
  private Map<OffenceKind, Integer> tally = new EnumMap<>(OffenceKind.class);
  private List<Act> acts = new ArrayList<>();
  private int actsDropped;

  public Offence() {}

  public Offence(long id, UUID offender, String offenderName, UUID holder, String holderName,
                 String dimension, long now) {
    this.id = id;
    this.offender = offender;
    this.offenderName = offenderName == null ? "" : offenderName;
    this.holder = holder;
    this.holderName = holderName == null ? "" : holderName;
    this.dimension = dimension == null ? "" : dimension;
    this.openedAt = now;
    // leftAt starts at the opening, so a fresh visit is 0 minutes long.
    this.leftAt = now;
  }

  public long id() { return id; }
  public UUID offender() { return offender; }
  public String offenderName() { return offenderName; }
  public UUID holder() { return holder; }
  public String holderName() { return holderName; }
  public String dimension() { return dimension; }
  public long openedAt() { return openedAt; }
  public int chunkX() { return chunkX; }
  public void chunkX(int chunkX) { this.chunkX = chunkX; }
  public int chunkZ() { return chunkZ; }
  public void chunkZ(int chunkZ) { this.chunkZ = chunkZ; }
  public long leftAt() { return leftAt; }
  public void leftAt(long leftAt) { this.leftAt = leftAt; }
  public int deepestChunks() { return deepestChunks; }
  public void deepestChunks(int depth) { this.deepestChunks = depth; }
  public int deepestTrespassed() { return deepestTrespassed; }
  public void deepestTrespassed(int depth) { this.deepestTrespassed = depth; }
  public boolean entered() { return entered; }
  public boolean presentBefore() { return presentBefore; }
  public void presentBefore(boolean presentBefore) { this.presentBefore = presentBefore; }
  public boolean settled() { return settled; }
  public void settled(boolean settled) { this.settled = settled; }
  /** The live tally; the trespass service writes MINUTE and DEPTH into it directly. */
  public Map<OffenceKind, Integer> tally() { return tally; }
  public List<Act> acts() { return acts; }
  public int actsDropped() { return actsDropped; }

  /** Whole minutes from the opening of the visit to the last time it was seen. */
  public long minutes() {
    // Example: 150 000 ms from opening to last seen is 2 minutes. A leftAt before the opening
    // counts as 0.
    return Math.max(0L, leftAt - openedAt) / 60_000L;
  }

  public void record(OffenceKind kind, int count, long now, int x, int y, int z, String detail) {
    // The count is added even past the act cap, so marks stay complete. A negative count lowers
    // the tally.
    tally.merge(kind, count, Integer::sum);
    if (acts.size() < ACTS_MAX) {
      acts.add(new Act(now, kind, x, y, z, detail == null ? "" : detail, count));
    } else {
      // Past the cap only the number of dropped acts is kept.
      actsDropped++;
    }
    // Any ENTRY record sets entered, whatever its count.
    if (kind == OffenceKind.ENTRY) entered = true;
  }

  /** What the visit costs: each kind's count by its weight, held to that kind's cap. */
  public int marks() {
    long marks = 0;
    for (Map.Entry<OffenceKind, Integer> kind : tally.entrySet()) {
      marks += pointsOf(kind.getKey(), kind.getValue());
    }
    // The sum is taken in long and held to Integer.MAX_VALUE instead of wrapping.
    return (int) Math.min(Integer.MAX_VALUE, marks);
  }

  /** One kind's share of the marks. */
  public static long pointsOf(OffenceKind kind, int count) {
    // A negative count counts as zero. Example: weight 3, count 10, cap 20 gives 20, not 30.
    return Math.min((long) Math.max(0, count) * kind.weight(), kind.capPerVisit());
  }
}
