package net.lordedex.law;

/** What a conviction costs, from the marks of the case and the convictions before it. */
public final class Tariff {
  /** Coin per mark at an index of one. */
  private static final int FINE_PER_MARK = 2;
  /** Marks from which a conviction also puts the offender on the ladder. */
  private static final int BAN_FROM = 20;
  /** The longest time on the ladder one sentence gives: a week. */
  private static final int BAN_MOST = 7 * 24 * 60;

  private Tariff() {}

  /** The fine and the minutes on the renegade ladder; a ban of 0 means a fine alone. */
  public record Sentence(int fine, int banMinutes) {
    public static final Sentence NONE = new Sentence(0, 0);
  }

  /**
   * Each prior conviction doubles the fine once more, up to eight times. The ban starts at the
   * BAN_FROM marks, or at any marks once there are priors, and grows the same way.
   */
  public static Sentence of(int marks, int priors, int index) {
    if (marks <= 0) return Sentence.NONE;
    // Priors are held to 0..3, so the weight is 1, 2, 4 or 8. Negative priors count as none.
    long weight = 1L << Math.min(3, Math.max(0, priors));
    // 10 marks with 1 prior at index 2 give 10 * 2 * 2 * 2 = 80 coin.
    long fine = (long) marks * FINE_PER_MARK * Math.max(1, index) * weight;
    // The same case has fewer than 20 marks but a prior, so the ban is 10 * 3 * 2 = 60 minutes.
    // Any ban is capped at BAN_MOST.
    long ban = marks >= BAN_FROM || priors > 0 ? (long) marks * 3L * weight : 0L;
    return new Sentence((int) Math.min(Integer.MAX_VALUE, fine), (int) Math.min(BAN_MOST, ban));
  }
}
