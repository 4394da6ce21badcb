package net.lordedex.law;

/** How a judge has sat: votes cast on cases heard, and cases let pass without one. */
public record BenchRecord(int cast, int missed) {
  /**
   * The record of a judge who has not yet sat.
   */
  public static final BenchRecord NONE = new BenchRecord(0, 0);
}
