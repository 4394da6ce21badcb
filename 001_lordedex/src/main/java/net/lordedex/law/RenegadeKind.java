package net.lordedex.law;

import java.util.List;

/** Why a player is marked, and the ladder a mark climbs with every live mark before it. */
public enum RenegadeKind {
  /** A wrongful killing: owes blood to the slain. */
  BLOOD,
  /** Sentenced by the court. */
  OUTLAW,
  /** Running from debts out where the law does not reach. */
  FLIGHT;

  /** Blood owed for one killing at an index of one. */
  private static final int BLOOD_DEBT = 50;

  /**
   * One rung: the bounty at an index of one, how long the hunt runs hot, and how coarse a
   * sighting reads. Higher rungs run longer and read finer.
   */
  public record Step(int bounty, long window, int cell) {
    public int bounty(int index) {
      // An index of 0 or below is read as 1, so the first rung pays 20 even then. At index 3 it
      // pays 60.
      return bounty * Math.max(1, index);
    }
  }

  private static final List<Step> LADDER = List.of(
      new Step(20, 10L * 60_000L, 192),
      new Step(40, 20L * 60_000L, 128),
      new Step(80, 40L * 60_000L, 64));

  /** The debt a mark of this kind carries, scaled by the currency index. */
  public int debt(int index) {
    // Only BLOOD carries a debt; OUTLAW and FLIGHT owe nothing. At index 2 a killing owes 100.
    return this == BLOOD ? BLOOD_DEBT * Math.max(1, index) : 0;
  }

  /** The rung for this many live marks already standing, held between the first and the top. */
  public static Step step(int standing) {
    // A negative count gives the first rung, and a count past the top stays on the top rung: 5
    // standing marks give the 80 rung.
    return LADDER.get(Math.max(0, Math.min(top(), standing)));
  }

  public static Step first() {
    return LADDER.get(0);
  }

  /** The rung from which a manhunt is cried. */
  public static int top() {
    // Adding a rung to LADDER raises the manhunt rung with it.
    return LADDER.size() - 1;
  }
}
