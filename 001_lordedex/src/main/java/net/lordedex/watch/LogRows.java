package net.lordedex.watch;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lordedex.law.OffenceKind;
import net.lordedex.law.OffenceKind.Severity;

/**
 * Stays as text rows, written by the server for the log view and read back by the client. A row is
 * {@code id;person;actorKind;actorType;behalfName;actorName;relation;holder;from;to;severity;points;
 * restoredPermille;tops}, where tops are {@code KIND what count} joined by {@code |}.
 */
public final class LogRows {
    /** Most act tallies a row carries. */
    private static final int TOPS = 8;
    /** A row must fit the wire's line bound. */
    private static final int ROW = 512;

    private LogRows() {}

    /** One stay as the client shows it; times in seconds. */
    public record Stay(String id, UUID person, String actorKind, String actorType, String behalfName,
            String actorName, String relation, UUID holder, long from, long to, Severity severity, int points,
            int restoredPermille, List<Top> top) {}

    /** One tally of a stay: a kind of act, what it was done to, and how much. */
    public record Top(OffenceKind kind, String what, int count) {}

    /**
     * A stay from its acts, the biggest tallies first.
     *
     * @param relation how the doer stands to the holder: own, member, guest, stranger or empty
     * @param restored sequence numbers already put back
     */
    public static Stay of(Sessions.Session session, String relation, Set<Long> restored) {
        Actor actor = session.acts().get(0).actor();
        Map<String, Top> tallies = new LinkedHashMap<>();
        Map<OffenceKind, Integer> charged = new EnumMap<>(OffenceKind.class);
        Severity worst = Severity.NONE;
        int changes = 0;
        int undone = 0;
        for (Act act : session.acts()) {
            tallies.merge(act.kind().name() + " " + act.what(), new Top(act.kind(), act.what(), act.amount()),
                    (was, add) -> new Top(was.kind(), was.what(), was.count() + add.count()));
            if (act.kind().severity().ordinal() > worst.ordinal()) worst = act.kind().severity();
            // Points are what charged visits ran up, each kind held to its cap as a visit holds it.
            if ((act.flags() & 8) != 0) charged.merge(act.kind(), act.amount(), Integer::sum);
            if (act.changedBlock()) {
                changes++;
                if (restored != null && restored.contains(act.seq())) undone++;
            }
        }
        long points = 0;
        for (var each : charged.entrySet()) {
            points += Math.min((long) each.getValue() * each.getKey().weight(), each.getKey().capPerVisit());
        }
        if (points > 0 && worst == Severity.NONE) worst = Severity.LOW;
        List<Top> top = new ArrayList<>(tallies.values());
        top.sort((one, other) -> other.count() * Math.max(1, other.kind().weight())
                - one.count() * Math.max(1, one.kind().weight()));
        boolean player = actor.kind() == Actor.Kind.PLAYER;
        String name = actor.kind() == Actor.Kind.MACHINE ? actor.profile() : player ? actor.personName() : "";
        Sessions.Ref ref = session.ref();
        return new Stay(ref.id(), actor.person(), actor.kind().name(), actor.type(), player ? "" : actor.personName(),
                name, relation, ref.holder(), ref.from(), ref.to(), worst, (int) Math.min(Integer.MAX_VALUE, points),
                changes == 0 ? 0 : undone * 1000 / changes, List.copyOf(top.subList(0, Math.min(TOPS, top.size()))));
    }

    public static String row(Stay stay) {
        String head = stay.id() + ";" + text(stay.person()) + ";" + stay.actorKind() + ";" + clean(stay.actorType())
                + ";" + clean(stay.behalfName()) + ";" + clean(stay.actorName()) + ";" + stay.relation() + ";"
                + text(stay.holder()) + ";" + stay.from() + ";" + stay.to() + ";" + stay.severity().name() + ";"
                + stay.points() + ";" + stay.restoredPermille() + ";";
        StringBuilder row = new StringBuilder(head);
        for (Top top : stay.top()) {
            String one = (row.length() > head.length() ? "|" : "") + top.kind().name() + " "
                    + clean(top.what()).replace("|", "").replace(" ", "") + " " + top.count();
            // Tallies that do not fit are left off; the biggest come first.
            if (row.length() + one.length() > ROW) break;
            row.append(one);
        }
        return row.toString();
    }

    /** A stay back from its row, or null when the row is not one. */
    public static Stay stay(String row) {
        String[] f = row == null ? new String[0] : row.split(";", -1);
        if (f.length < 14) return null;
        try {
            List<Top> top = new ArrayList<>();
            for (String one : f[13].isEmpty() ? new String[0] : f[13].split("\\|")) {
                String[] t = one.split(" ", -1);
                if (t.length == 3) top.add(new Top(OffenceKind.valueOf(t[0]), t[1], Integer.parseInt(t[2])));
            }
            return new Stay(f[0], uuid(f[1]), f[2], f[3], f[4], f[5], f[6], uuid(f[7]), Long.parseLong(f[8]),
                    Long.parseLong(f[9]), Severity.valueOf(f[10]), Integer.parseInt(f[11]), Integer.parseInt(f[12]),
                    List.copyOf(top));
        } catch (IllegalArgumentException unreadable) {
            return null;
        }
    }

    private static String text(UUID id) {
        return id == null ? "" : id.toString();
    }

    private static UUID uuid(String text) {
        return text.isEmpty() ? null : UUID.fromString(text);
    }

    /** Text without the row's separator. */
    static String clean(String text) {
        return text == null ? "" : text.replace(";", " ");
    }
}
