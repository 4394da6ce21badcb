package net.lordedex.law;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How the marks of a trespass case add up: each kind with its count and the points it cost, and
 * each visit with the kinds that cost most. The encodings sit inside a case row, so they use
 * commas, colons, bars, pluses and tildes, never semicolons.
 */
public final class CaseTariff {
  /** Kinds named per visit. */
  private static final int TOP = 3;

  /** One visit as the case shows it. */
  public record Visit(long id, long from, long to, int points, List<Top> top) {}

  /** One kind within a visit, with the thing it touched most. */
  public record Top(OffenceKind kind, String what, int count) {}

  /** kind -> {count, points}, in kind order. */
  private final Map<OffenceKind, long[]> lines = new EnumMap<>(OffenceKind.class);
  private long timeOff;

  private CaseTariff() {}

  public static CaseTariff of(List<Offence> visits, int marks) {
    CaseTariff table = new CaseTariff();
    for (Offence visit : visits) {
      for (Map.Entry<OffenceKind, Integer> kind : visit.tally().entrySet()) {
        // A kind's line starts at {0, 0} the first time it is seen.
        long[] line = table.lines.computeIfAbsent(kind.getKey(), k -> new long[2]);
        line[0] += kind.getValue();
        line[1] += Offence.pointsOf(kind.getKey(), kind.getValue());
      }
      // Minutes past the cap of one visit cost nothing; they are the time let off.
      int minutes = visit.tally().getOrDefault(OffenceKind.MINUTE, 0);
      // The cap is in points, so dividing by the weight turns it into minutes. The weight counts
      // as at least 1 so it never divides by zero. With a cap of 60 and a weight of 2, 45 minutes
      // let off 15.
      int cap = OffenceKind.MINUTE.capPerVisit() / Math.max(1, OffenceKind.MINUTE.weight());
      // A visit under the cap lets off nothing, never a negative amount.
      table.timeOff += Math.max(0, minutes - cap);
    }
    return table;
  }

  /** Minutes spent inside that the caps let off. */
  public long timeOff() { return timeOff; }

  /** {@code KIND:count:points} for every kind that was recorded, comma-separated. */
  public String encodeLines() {
    List<String> out = new ArrayList<>();
    // A kind seen 3 times for 12 points is written as KIND:3:12.
    lines.forEach((kind, line) -> out.add(kind.name() + ":" + line[0] + ":" + line[1]));
    return String.join(",", out);
  }

  public static List<Visit> visits(List<Offence> visits) {
    List<Visit> out = new ArrayList<>();
    for (Offence visit : visits) {
      List<Top> top = new ArrayList<>();
      List<Map.Entry<OffenceKind, Integer>> kinds = new ArrayList<>();
      for (Map.Entry<OffenceKind, Integer> kind : visit.tally().entrySet()) {
        // Only deeds are ranked, and ENTRY is left out even though it is one.
        if (kind.getKey().isDeed() && kind.getKey() != OffenceKind.ENTRY) kinds.add(kind);
      }
      // Ranked by points, most first. The sort is stable, so ties keep the tally's order.
      kinds.sort((a, b) -> Long.compare(Offence.pointsOf(b.getKey(), b.getValue()),
          Offence.pointsOf(a.getKey(), a.getValue())));
      // At most TOP kinds; fewer when the visit has fewer.
      for (Map.Entry<OffenceKind, Integer> kind : kinds.subList(0, Math.min(TOP, kinds.size()))) {
        top.add(new Top(kind.getKey(), mostTouched(visit, kind.getKey()), kind.getValue()));
      }
      out.add(new Visit(visit.id(), visit.openedAt(), visit.leftAt(), visit.marks(), top));
    }
    return out;
  }

  /**
   * {@code id,from,to,points,top} per visit, bar-separated; the top is plus-separated
   * {@code KIND~what~count}.
   */
  public static String encodeVisits(List<Offence> visits) {
    List<String> out = new ArrayList<>();
    for (Visit visit : visits(visits)) {
      List<String> top = new ArrayList<>();
      for (Top one : visit.top()) top.add(one.kind().name() + "~" + plain(one.what()) + "~" + one.count());
      out.add(visit.id() + "," + visit.from() + "," + visit.to() + "," + visit.points() + "," + String.join("+", top));
    }
    return String.join("|", out);
  }

  private static String mostTouched(Offence visit, OffenceKind kind) {
    Map<String, Integer> seen = new HashMap<>();
    String best = "";
    int most = 0;
    for (Offence.Act act : visit.acts()) {
      // Acts with no object are not counted. A kind with none gives "".
      if (act.kind() != kind || act.what().isEmpty()) continue;
      // Each act counts at least once. A tie goes to the object that reached the count first.
      int times = seen.merge(act.what(), Math.max(1, act.amount()), Integer::sum);
      if (times > most) {
        most = times;
        best = act.what();
      }
    }
    return best;
  }

  private static String plain(String what) {
    // Each of the separators ; , | + ~ becomes an underscore.
    return what.replaceAll("[;,|+~]", "_");
  }
}
