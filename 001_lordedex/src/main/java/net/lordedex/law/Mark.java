package net.lordedex.law;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A renegade mark. It runs hot for its window while the offender is online (the hunt), and its
 * debt stands until paid or lapsed. Offline, the hot clock pauses; under defence, the mark is
 * frozen: the clock stops, the debt is not collected and the lapse waits, until the court rules.
 */
public final class Mark {
  /** How long an unpaid debt stands before it lapses, not counting time under defence. */
  private static final long LAPSE_MILLIS = 30L * 24L * 3_600_000L;
  /** How long a mark that is neither hot nor standing is kept for the records. */
  private static final long KEPT_MILLIS = 30L * 24L * 3_600_000L;

  private long id;
  private UUID offender;
  private String offenderName = "";
  private UUID creditor;
  private String creditorName = "";
  private RenegadeKind kind = RenegadeKind.BLOOD;
  private int owed;
  private int bounty;
  private long at;
  private int rung;
  private boolean hunted;
  private List<UUID> offenderBodies = new ArrayList<>();
  /** When the hot window ends while running; while paused, read against pausedAt. */
  private long hotUntil;
  /** When the hot clock was stopped; 0 while it runs. */
  private long pausedAt;
  private long caughtAt;
  private long frozenAt;
  /** Time spent under defence, added to the lapse. */
  private long frozenFor;
  private boolean outlasted;

  public Mark() {}

  public Mark(long id, UUID offender, String offenderName, UUID creditor, String creditorName,
              RenegadeKind kind, int owed, int bounty, long at, long windowMillis, String dimension,
              int chunkX, int chunkZ, int rung, boolean hunted) {
    this.id = id;
    this.offender = offender;
    this.offenderName = offenderName == null ? "" : offenderName;
    this.creditor = creditor;
    this.creditorName = creditorName == null ? "" : creditorName;
    this.kind = kind;
    this.owed = Math.max(0, owed);
    this.bounty = Math.max(0, bounty);
    this.at = at;
    // A negative window is held to zero, so such a mark is never hot (now < at fails from the
    // start).
    this.hotUntil = at + Math.max(0L, windowMillis);
    this.rung = rung;
    this.hunted = hunted;
  }

  /** The groups of each side at the moment of the deed. */
  public void sides(List<UUID> offenderBodies, List<UUID> creditorBodies) {
    // Only the offender's groups are kept; the creditor's list is taken but not stored.
    this.offenderBodies = new ArrayList<>(offenderBodies);
  }

  public long id() { return id; }
  public UUID offender() { return offender; }
  public String offenderName() { return offenderName; }
  public UUID creditor() { return creditor; }
  public String creditorName() { return creditorName; }
  public RenegadeKind kind() { return kind; }
  public int owed() { return owed; }
  public int bounty() { return bounty; }
  public long at() { return at; }
  public int rung() { return rung; }
  public boolean hunted() { return hunted; }
  public List<UUID> offenderBodies() { return offenderBodies; }
  public long hotUntil() { return hotUntil; }
  public boolean paused() { return pausedAt > 0L; }
  public boolean frozen() { return frozenAt > 0L; }
  public long frozenAt() { return frozenAt; }
  public boolean outlasted() { return outlasted; }

  /** A seated reaper has been online while the mark ran. */
  public void watched() {
    hunted = true;
  }

  public void settle(int amount) {
    // A negative payment counts as nothing, and owed never drops below zero.
    owed = Math.max(0, owed - Math.max(0, amount));
  }

  public boolean hot(long now) {
    // Once caught, a mark is never hot again, even after resume.
    if (caughtAt > 0L) return false;
    // While paused, the answer is frozen at the moment of pausing. It does not change however long
    // the pause lasts.
    return paused() ? hotUntil > pausedAt : now < hotUntil;
  }

  /** The time under a defence still being heard is added when the mark thaws. */
  public long lapseAt() {
    return at + LAPSE_MILLIS + frozenFor;
  }

  public boolean standing(long now) {
    // A frozen mark with debt stands even past its lapse time.
    return owed > 0 && (frozen() || now < lapseAt());
  }

  public boolean live(long now) {
    return hot(now) || standing(now);
  }

  /** Stops the hot clock at {@code at}; false when it was already stopped or had run out. */
  public boolean pause(long at) {
    if (paused() || caughtAt > 0L || at >= hotUntil) return false;
    // pausedAt of 0 means running, so a pause at time 0 is stored as 1.
    pausedAt = Math.max(1L, at);
    return true;
  }

  /** Runs the hot clock again with the time it had left; a mark under defence stays stopped. */
  public boolean resume(long now) {
    if (!paused() || frozen()) return false;
    // Example: hot until 10:00 and paused at 9:40 leaves 20 minutes. Resumed at 12:00, it runs
    // until 12:20.
    hotUntil = now + Math.max(0L, hotUntil - pausedAt);
    pausedAt = 0L;
    return true;
  }

  public void caught(long now) {
    caughtAt = now;
    // The window is cut at the catch, or at the pause if stopped. After a catch, hotUntil never
    // runs past the moment the mark stopped being hot.
    hotUntil = Math.min(hotUntil, paused() ? pausedAt : now);
    pausedAt = 0L;
  }

  /** True once, when the hot window has run out on a running mark that was never caught. */
  public boolean outlastedNow(long now) {
    // The paused and frozen checks keep a stopped clock from being reported as outlasted. The flag
    // makes the true answer come only once.
    if (outlasted || caughtAt > 0L || paused() || frozen() || now < hotUntil) return false;
    outlasted = true;
    return true;
  }

  /**
   * Neither hot nor standing, and long enough past both to leave the records. A debt still owed
   * stopped standing when it lapsed; a paid one is counted from the deed.
   */
  public boolean archived(long now) {
    // Example: paid at deed day 0 with hotUntil day 2: it leaves the records after day 32. If
    // still owing, the count runs from the lapse instead.
    return !live(now) && !frozen() && now - Math.max(hotUntil, owed > 0 ? lapseAt() : at) > KEPT_MILLIS;
  }

  /** Put under defence: the hot clock and the lapse stop until the court rules. */
  public void freeze(long now) {
    if (frozen()) return;
    frozenAt = Math.max(1L, now);
    // Only a running clock with time left is stopped. A mark already paused keeps its own
    // pausedAt.
    if (!paused() && caughtAt == 0L && now < hotUntil) pausedAt = frozenAt;
  }

  public void thaw(long now, boolean online) {
    if (!frozen()) return;
    // Time under defence adds up over every freeze, pushing lapseAt later each time.
    frozenFor += Math.max(0L, now - frozenAt);
    frozenAt = 0L;
    // Offline, the clock stopped by the freeze stays stopped until a later resume.
    if (online) resume(now);
  }

  /** The mark wrongs the one it is owed to, for as long as it lives. */
  public boolean wrongs(UUID victim, long now) {
    return victim != null && victim.equals(creditor) && live(now);
  }
}
