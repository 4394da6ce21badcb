package net.lordedex.law;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/** The weight of what the slain did to the killer's side before the killing. */
public final class Provocation {
  private Provocation() {}

  /** Counts the deeds by kind, each by its amount, and at least one. */
  public static Map<OffenceKind, Integer> tally(Collection<Offence.Act> deeds) {
    Map<OffenceKind, Integer> out = new EnumMap<>(OffenceKind.class);
    for (Offence.Act deed : deeds) {
      // An amount of 0 or below still counts as one deed, and deeds of the same kind add up: acts
      // of amounts 3 and 0 tally 4.
      out.merge(deed.kind(), Math.max(1, deed.amount()), Integer::sum);
    }
    return out;
  }

  /** The deeds as marks, weighed like a trespass visit: each kind up to its cap. */
  public static int marks(Collection<Offence.Act> deeds) {
    long marks = 0;
    for (Map.Entry<OffenceKind, Integer> kind : tally(deeds).entrySet()) {
      // The cap applies to each kind before the kinds are summed. The long product keeps a large
      // tally times its weight from overflowing.
      marks += Math.min((long) kind.getValue() * kind.getKey().weight(), kind.getKey().capPerVisit());
    }
    return (int) Math.min(Integer.MAX_VALUE, marks);
  }
}
