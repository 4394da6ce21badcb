/*
 * Tallies one party's standing in a single pass over the cases, skipping void ones. Each case the
 * party filed counts as brought, and each case against them counts once and then by outcome, with
 * a conviction adding its sentence's fine and ban minutes.
 */
package net.lordedex.law;

import java.util.Collection;
import java.util.UUID;

/** One party's standing before the court, counted over the cases kept. */
public record CourtRecord(int brought, int against, int convicted, int acquitted, int lapsed,
                          int fineTotal, int banMinutes) {

  public static CourtRecord of(Collection<Case> cases, UUID who) {
    int brought = 0, against = 0, convicted = 0, acquitted = 0, lapsed = 0, fines = 0, ban = 0;
    // A null party matches no case, so every count stays zero.
    if (who != null) {
      for (Case one : cases) {
        if (one.state() == Case.State.VOID) continue;
        if (who.equals(one.complainant())) brought++;
        // A party who is both complainant and accused counts on both sides.
        if (!who.equals(one.accused())) continue;
        against++;
        switch (one.state()) {
          case CONVICTED -> {
            convicted++;
            fines += one.sentence().fine();
            ban += one.sentence().banMinutes();
          }
          case CLEARED -> acquitted++;
          case LAPSED -> lapsed++;
          // Open and withdrawn cases count as against but add to no outcome.
          default -> { }
        }
      }
    }
    return new CourtRecord(brought, against, convicted, acquitted, lapsed, fines, ban);
  }
}
