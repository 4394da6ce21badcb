package net.lordedex.law;

/** What a case is brought on. */
public enum Ground {
  /** Visits to closed ground, with their recorded acts. */
  TRESPASS,
  /** Tolls run up on someone's roads and left unpaid. */
  TOLL,
  /** A contract payment owed and not made. */
  DEBT,
  /** A contract promise, other than a payment, not kept. */
  PROMISE,
  /** A killer answers a blood mark by pointing at what the slain did first. */
  PROVOCATION
}
