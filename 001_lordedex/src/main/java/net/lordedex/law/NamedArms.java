package net.lordedex.law;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The book of named arms. Pure rules: the service brings the facts of the world, the book
 * records them and answers the lines to announce. Only what happens where it can be witnessed
 * is said at once; the rest waits in the arm's unsaid lines.
 */
public final class NamedArms {
  /** A held arm not seen for this long is given up as lost. */
  private static final long QUIET_MILLIS = 30L * 24L * 3_600_000L;
  /** A change of holder is said at most this often per arm. */
  private static final long HOLDER_SAID_MILLIS = 3_600_000L;
  /** Dark hands show only their day. */
  private static final long DAY_MILLIS = 24L * 3_600_000L;

  private NamedArms() {}

  /** What a line says. */
  public enum Said { ISSUED, OUT, HOLDER, FOUND, FORGED, COMMISSION, LOST, NOTHING }

  /** One arm's answer to a sighting: its stamp (0 for none), whether it is forged, and what to say. */
  public record Seen(NamedArm row, int stamp, boolean forged, Said said) {}

  /** A weapon of the book seen in someone's hands. */
  public record Sight(String weapon, int serial, UUID who, String whoName, boolean witnessed,
                      boolean wornOut, int layer) {}

  /** The lines to say, and one answer per sighting in the order given. */
  public record Pass(List<Seen> lines, List<Seen> perSight) {}

  /** The stored book. */
  public static final class Book {
    private List<NamedArm> rows = new ArrayList<>();
    private int nextSerial = 1;
    private int moves;

    public int moves() { return moves; }
    public Iterable<NamedArm> rows() { return rows; }
  }

  public static String killEvent(String entityDescriptionId) {
    return "kill|" + entityDescriptionId;
  }

  public static String riftEvent(int layer) {
    return "rift|" + layer;
  }

  /**
   * Issues the weapon once per part under one serial. A weapon whose original is still in the
   * world is not issued again.
   */
  public static Iterable<NamedArm> issue(Book book, String trigger, String weaponId, List<String> parts,
                                         String event, String operator, long now, int layer, boolean witnessed) {
    List<NamedArm> out = new ArrayList<>();
    // When an original still lives, nothing is issued and no serial is used up.
    if (!commissionOpen(book, weaponId)) return out;
    // All parts share one serial; find and shown treat the first part as the arm.
    int serial = book.nextSerial++;
    // With no parts, one row with an empty part is issued.
    for (String part : parts.isEmpty() ? List.of("") : parts) {
      NamedArm arm = new NamedArm(serial, part, weaponId, trigger, event, operator, now);
      arm.said(witnessed);
      if (!witnessed) arm.unsaid().add(Said.ISSUED);
      book.rows.add(arm);
      out.add(arm);
    }
    // moves rises once per change, not once per row.
    book.moves++;
    return out;
  }

  public static void retract(Book book, NamedArm arm) {
    if (book.rows.remove(arm)) book.moves++;
  }

  public static Pass seen(Book book, List<Sight> sights, long now, Predicate<String> commissioned) {
    List<Seen> lines = new ArrayList<>();
    List<Seen> per = new ArrayList<>(sights.size());
    for (Sight sight : sights) {
      Seen answer = sighted(book, sight, now, commissioned);
      per.add(answer);
      if (answer.said() != Said.NOTHING) lines.add(answer);
    }
    return new Pass(lines, per);
  }

  private static Seen sighted(Book book, Sight sight, long now, Predicate<String> commissioned) {
    NamedArm arm = sight.serial() > 0 ? find(book, sight.serial()) : null;
    // A matching serial on a different weapon is treated as unknown.
    if (arm != null && !arm.weapon().equals(sight.weapon())) arm = null;
    if (arm == null) {
      // An unstamped or unknown piece of a book weapon is a copy; commissions are made, not copied.
      if (sight.serial() > 0 || sight.who() == null || commissioned.test(sight.weapon())) {
        return new Seen(null, 0, false, Said.NOTHING);
      }
      NamedArm original = originalOf(book, sight.weapon());
      // An empty trigger marks the copy as not genuine. copyOf stays 0 when no original exists.
      NamedArm copy = new NamedArm(book.nextSerial++, "", sight.weapon(), "", "", null, now);
      copy.state(NamedArm.State.FORGED);
      copy.copyOf(original == null ? 0 : original.serial());
      // An unwitnessed hand is dark.
      copy.heldBy(sight.who(), sight.whoName(), now, !sight.witnessed());
      book.rows.add(copy);
      book.moves++;
      return new Seen(copy, copy.serial(), true, say(copy, Said.FORGED, sight.witnessed()));
    }
    boolean forged = arm.state() == NamedArm.State.FORGED;
    if (arm.state() == NamedArm.State.VOID) return new Seen(arm, 0, false, Said.NOTHING);
    // Wearing out ends only a live arm. The loss is said only if the arm was already said and the
    // wearing out was witnessed.
    if (sight.wornOut() && arm.live()) {
      arm.lost("worn", now, arm.said() && sight.witnessed());
      book.moves++;
      return new Seen(arm, arm.serial(), forged, arm.lostSaid() ? Said.LOST : Said.NOTHING);
    }
    // Every sighting refreshes seenAt, which keeps the arm from going quiet.
    arm.seenAt(now);
    // && binds tighter than ||. Silence comes with no hand, or with the same holder on an arm not
    // lost. A lost arm seen again in its old hand is found.
    if (sight.who() == null || sight.who().equals(arm.holder()) && arm.state() != NamedArm.State.LOST) {
      return new Seen(arm, arm.serial(), forged, Said.NOTHING);
    }
    Said line = arm.state() == NamedArm.State.LOST ? Said.FOUND
        : arm.firstHolderName().isEmpty() ? Said.OUT : Said.HOLDER;
    // A forgery reads FORGED only until it has had a named holder; after that, HOLDER.
    if (forged) line = arm.firstHolderName().isEmpty() ? Said.FORGED : Said.HOLDER;
    arm.heldBy(sight.who(), sight.whoName(), now, !sight.witnessed());
    book.moves++;
    return new Seen(arm, arm.serial(), forged, say(arm, line, sight.witnessed()));
  }

  /** Says the line now when witnessed; otherwise keeps it for later. */
  private static Said say(NamedArm arm, Said line, boolean witnessed) {
    if (witnessed) {
      arm.said(true);
      return line;
    }
    // Each kind of line is kept once, however often it happens unseen.
    if (!arm.unsaid().contains(line)) arm.unsaid().add(line);
    return Said.NOTHING;
  }

  /** The genuine arm of this weapon still in the world, if any. */
  private static NamedArm originalOf(Book book, String weapon) {
    for (NamedArm arm : book.rows) {
      // Unlike commissionOpen, this counts lost arms too, so a copy can point at a lost original.
      if (arm.weapon().equals(weapon) && !arm.trigger().isEmpty() && arm.state() != NamedArm.State.VOID) {
        return arm;
      }
    }
    return null;
  }

  /** A genuine, stamped arm in a known hand. */
  public static boolean heldGenuine(Sight sight, Seen seen) {
    return sight.who() != null && seen.row() != null && seen.stamp() > 0 && !seen.forged()
        && sight.who().equals(seen.row().holder());
  }

  /** The arm left the world; null when there was nothing to change. */
  public static NamedArm lost(Book book, int serial, String how, long now, boolean witnessed) {
    NamedArm arm = find(book, serial);
    if (arm == null || !arm.live()) return null;
    // A loss is announced only when the arm was already said and the loss was witnessed.
    arm.lost(how, now, arm.said() && witnessed);
    book.moves++;
    return arm;
  }

  public static NamedArm inLot(Book book, int serial, long lotId) {
    NamedArm arm = find(book, serial);
    if (arm == null) return null;
    arm.lot(lotId);
    book.moves++;
    return arm;
  }

  public static NamedArm outOfLot(Book book, int serial) {
    NamedArm arm = find(book, serial);
    if (arm == null) return null;
    arm.lot(0L);
    book.moves++;
    return arm;
  }

  /** Sold through a lot: the buyer holds it, and the change is said if the arm is known. */
  public static Seen sold(Book book, int serial, UUID buyer, String buyerName, long now) {
    NamedArm arm = find(book, serial);
    if (arm == null) return null;
    arm.lot(0L);
    // A sale is always a seen hand, never a dark one.
    arm.heldBy(buyer, buyerName, now, false);
    book.moves++;
    return new Seen(arm, arm.serial(), arm.state() == NamedArm.State.FORGED,
        arm.said() ? Said.HOLDER : Said.NOTHING);
  }

  public static boolean kept(Book book, int serial, UUID by, String byName, long now) {
    NamedArm arm = find(book, serial);
    if (arm == null || !arm.live()) return false;
    arm.kept(by, byName, now);
    book.moves++;
    return true;
  }

  /** A weapon may be made anew only while no original of it is in the world. */
  public static boolean commissionOpen(Book book, String weapon) {
    for (NamedArm arm : book.rows) {
      if (arm.weapon().equals(weapon) && !arm.trigger().isEmpty() && arm.live()) return false;
    }
    return true;
  }

  /** A smith makes the weapon; null when it may not be made. */
  public static Seen commission(Book book, Sight sight, long now) {
    if (!commissionOpen(book, sight.weapon())) return null;
    // The non-empty trigger makes a commissioned arm an original, so it closes the commission for
    // its weapon.
    NamedArm arm = new NamedArm(book.nextSerial++, "", sight.weapon(), "commission",
        "commission|" + sight.whoName(), null, now);
    arm.heldBy(sight.who(), sight.whoName(), now, !sight.witnessed());
    book.rows.add(arm);
    book.moves++;
    return new Seen(arm, arm.serial(), false, say(arm, Said.COMMISSION, sight.witnessed()));
  }

  /** The lines owed about this player's arms, now that he stands where he is seen. */
  public static Iterable<Seen> back(Book book, UUID player, long now) {
    List<Seen> out = new ArrayList<>();
    for (NamedArm arm : book.rows) {
      // Lines wait until their own holder comes into view; a null player gets none.
      if (arm.unsaid().isEmpty() || player == null || !player.equals(arm.holder())) continue;
      for (Said line : arm.unsaid()) {
        out.add(new Seen(arm, arm.serial(), arm.state() == NamedArm.State.FORGED, line));
      }
      arm.unsaid().clear();
      // Once its lines are handed out, the arm counts as said.
      arm.said(true);
      book.moves++;
    }
    return out;
  }

  /** Held arms not seen for a month are given up as lost. */
  public static Iterable<NamedArm> quiet(Book book, long now) {
    List<NamedArm> out = new ArrayList<>();
    for (NamedArm arm : book.rows) {
      // An arm sitting in a lot is never given up as quiet.
      if (arm.state() == NamedArm.State.HELD && arm.lot() == 0L && now - arm.seenAt() > QUIET_MILLIS) {
        arm.lost("quiet", now, arm.said());
        book.moves++;
        if (arm.said()) out.add(arm);
      }
    }
    return out;
  }

  public static NamedArm voided(Book book, int serial) {
    NamedArm arm = find(book, serial);
    if (arm == null || arm.state() == NamedArm.State.VOID) return null;
    arm.state(NamedArm.State.VOID);
    // A void arm drops its owed lines, so back never announces them.
    arm.unsaid().clear();
    book.moves++;
    return arm;
  }

  /** A change of holder is said once an hour per arm at most, so a passing blade does not flood chat. */
  public static boolean sayNow(NamedArm arm, long now) {
    // saidAt starts at 0, so the first change is always said.
    if (now - arm.saidAt() < HOLDER_SAID_MILLIS) return false;
    arm.saidAt(now);
    return true;
  }

  /** The announced arms, newest serial first; a missing book shows none. */
  public static List<NamedArm> shown(Book book, int most) {
    List<NamedArm> out = new ArrayList<>();
    if (book == null) return out;
    for (int i = book.rows.size() - 1; i >= 0; i--) {
      NamedArm arm = book.rows.get(i);
      if (!arm.said()) continue;
      // One row per serial: the first part stands for the rest, as every change goes to it (find).
      if (!out.isEmpty() && out.get(out.size() - 1).serial() == arm.serial()) out.set(out.size() - 1, arm);
      else if (out.size() < most) out.add(arm);
      else break;
    }
    return out;
  }

  public static NamedArm find(Book book, int serial) {
    if (book == null) return null;
    for (NamedArm arm : book.rows) {
      if (arm.serial() == serial) return arm;
    }
    return null;
  }

  /** When a hand held the arm, as shown: a dark hand only by its day. */
  public static long shownAt(NamedArm.Hand hand) {
    // Example: at = 1.5 days in millis shows as exactly 1 day. floorMod keeps times before the
    // epoch rounding down too.
    return hand.dark() ? hand.at() - Math.floorMod(hand.at(), DAY_MILLIS) : hand.at();
  }
}
