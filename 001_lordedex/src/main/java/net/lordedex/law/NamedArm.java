package net.lordedex.law;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** One numbered named weapon, or a copy of one, with the hands it has passed through. */
public final class NamedArm {
  /** Where the arm stands. Anything past VOID reads as a copy. */
  public enum State { LOOSE, HELD, LOST, VOID, FORGED }

  /** One hand that held the arm; a dark hand held it where nobody could see. */
  public record Hand(String name, long at, boolean dark) {}

  private int serial;
  private String part = "";
  private String weapon = "";
  /** What issued it; empty for a copy or forgery. */
  private String trigger = "";
  private String event = "";
  /**
   * Unlike the other texts, operator is kept as given and may be null.
   */
  private String operator;
  private boolean said;
  private State state = State.LOOSE;
  private UUID holder;
  private String holderName = "";
  private String firstHolderName = "";
  private int copyOf;
  private long issuedAt;
  private long heldAt;
  private long seenAt;
  private boolean lostSaid;
  private String lostHow = "";
  private long lostAt;
  private long keptAt;
  private String keptByName = "";
  private long lot;
  private long saidAt;
  /** Lines the book owes the world, said once the holder stands where he can be seen. */
  private List<NamedArms.Said> unsaid = new ArrayList<>();
  /**
   * Every change of holder adds a hand; the list is never trimmed.
   */
  private List<Hand> hands = new ArrayList<>();

  public NamedArm() {}

  NamedArm(int serial, String part, String weapon, String trigger, String event, String operator, long now) {
    this.serial = serial;
    this.part = part == null ? "" : part;
    this.weapon = weapon;
    this.trigger = trigger == null ? "" : trigger;
    this.event = event == null ? "" : event;
    this.operator = operator;
    this.issuedAt = now;
    this.seenAt = now;
  }

  public int serial() { return serial; }
  public String part() { return part; }
  public String weapon() { return weapon; }
  public String trigger() { return trigger; }
  public String event() { return event; }
  public String operator() { return operator; }
  public boolean said() { return said; }
  public State state() { return state; }
  public UUID holder() { return holder; }
  public String holderName() { return holderName; }
  public String firstHolderName() { return firstHolderName; }
  public int copyOf() { return copyOf; }
  public long issuedAt() { return issuedAt; }
  public long heldAt() { return heldAt; }
  public boolean lostSaid() { return lostSaid; }
  public String lostHow() { return lostHow; }
  public long lostAt() { return lostAt; }
  public long keptAt() { return keptAt; }
  public String keptByName() { return keptByName; }
  public long lot() { return lot; }
  public List<NamedArms.Said> unsaid() { return unsaid; }
  public List<Hand> hands() { return hands; }

  /** Loose or held: still in the world as itself. */
  public boolean live() {
    return state == State.LOOSE || state == State.HELD;
  }

  /**
   * These setters are package-private, so only the book changes an arm's state.
   */
  void said(boolean said) { this.said = said; }
  void state(State state) { this.state = state; }
  void copyOf(int serial) { this.copyOf = serial; }
  void seenAt(long at) { this.seenAt = at; }
  long seenAt() { return seenAt; }
  void lot(long lot) { this.lot = lot; }
  long saidAt() { return saidAt; }
  void saidAt(long at) { this.saidAt = at; }

  void lost(String how, long now, boolean said) {
    state = State.LOST;
    lostHow = how == null ? "" : how;
    lostAt = now;
    // lostSaid records whether the loss is announced. The caller passes true only for an arm
    // already said and seen going.
    lostSaid = said;
  }

  void kept(UUID by, String byName, long now) {
    keptByName = byName == null ? "" : byName;
    // Keeping changes neither the state nor the holder. The next heldBy clears it.
    keptAt = now;
  }

  /** A new hand takes the arm; the first hand is remembered. */
  void heldBy(UUID who, String name, long now, boolean dark) {
    holder = who;
    holderName = name == null ? "" : name;
    // The first non-empty name sticks. An empty name leaves the slot open for the next hand.
    if (firstHolderName.isEmpty()) firstHolderName = holderName;
    heldAt = now;
    seenAt = now;
    keptAt = 0L;
    keptByName = "";
    // A forgery stays FORGED through every hand. Any other state, LOST included, becomes HELD.
    if (state != State.FORGED) state = State.HELD;
    hands.add(new Hand(holderName, now, dark));
  }
}
