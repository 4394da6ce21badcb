package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.lordedex.api.Seep;
import net.lordedex.api.Throat;
import net.lordedex.law.Hex;

/** The rules of charted seeps, pure over the register: filing, point claims, names and the rows players are sent. */
public final class SeepRule {

    /** A well is shown only to the hex cell it lies in, this many blocks across. */
    private static final int CELL = 48;
    /**
     * Passed to Naming.clean together with the typed well name.
     */
    private static final int NAME_MAX = 24;

    private SeepRule() {}

    /** What filing a surveyed seep does: a point claim on a charted well, or the charting of a new one. */
    public enum Filing { POINT, CHART }

    public static Filing filing(boolean alreadyCharted) {
        return alreadyCharted ? Filing.POINT : Filing.CHART;
    }

    /** Whether the holder, or anyone on their side, already charted the well or holds a point on it. */
    public static boolean holdsPoint(ChartedSeep seep, UUID holder, BiPredicate<UUID, UUID> sameSide) {
        if (seep == null || holder == null) return false;
        // The charter is asked first, then each point holder, through sameSide with the holder as
        // the first argument.
        if (sameSide.test(holder, seep.chartedById)) return true;
        for (UUID held : seep.holders) if (sameSide.test(holder, held)) return true;
        return false;
    }

    /** The typed well name, cleaned; "" when nothing nameable is left. */
    public static String name(String typed) {
        String clean = Naming.clean(typed == null ? "" : typed, NAME_MAX);
        // A name with no letter or digit, such as "---", counts as no name.
        return clean.chars().anyMatch(Character::isLetterOrDigit) ? clean : "";
    }

    /** Whether another well already goes by the name, or has it for an id, ignoring case. */
    public static boolean nameTaken(Map<String, ChartedSeep> seeps, String name, String exceptId) {
        // Cleaned the same way as the register's keys, which archiveRows looks up by a cleaned id.
        String except = Naming.clean(exceptId == null ? "" : exceptId);
        for (ChartedSeep seep : seeps.values()) {
            if (seep.id.equals(except)) continue;
            // The id is compared as well, so a new name cannot copy another well's id.
            if (seep.shown().equalsIgnoreCase(name) || seep.id.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /** The cell a well is shown in. */
    public static Hex cell(int x, int z) {
        // Rows carry this cell rather than the well's x and z.
        return Hex.of(x, z, CELL);
    }

    /** One row per well, as every player is sent: {@code id;dimension;q;r;size;name;weeklyCap;flowPerHour;layer}. */
    public static List<String> rows(Map<String, ChartedSeep> seeps, Function<ChartedSeep, Throat> throat) {
        List<String> rows = new ArrayList<>();
        for (ChartedSeep seep : seeps.values()) {
            Hex cell = cell(seep.x, seep.z);
            Throat now = throat.apply(seep);
            // Nine fields; only the shown name has ';' turned into ',' so it cannot split the row.
            rows.add(seep.id + ";" + seep.dimension + ";" + cell.q() + ";" + cell.r() + ";" + cell.size() + ";"
                    + seep.shown().replace(';', ',') + ";" + now.weeklyCap() + ";" + now.flowPerHour() + ";" + seep.layer);
        }
        return rows;
    }

    /** The survey archive: every seep the oil mod lists, {@code id;layer;name}, the name empty while it is uncharted. */
    public static List<String> archiveRows(Map<String, ChartedSeep> seeps, List<Seep> listed) {
        List<String> rows = new ArrayList<>();
        for (Seep seep : listed) {
            ChartedSeep charted = seeps.get(Naming.clean(seep.id()));
            // An uncharted seep still gets three fields, with an empty name.
            rows.add(seep.id() + ";" + seep.layer() + ";" + (charted == null ? "" : charted.shown().replace(';', ',')));
        }
        return rows;
    }

    /** Where the wells the player holds a point on lie: {@code seepId;x;z}. */
    public static List<String> pointsFor(Map<String, ChartedSeep> seeps, UUID player, BiPredicate<UUID, UUID> sameSide) {
        List<String> rows = new ArrayList<>();
        for (ChartedSeep seep : seeps.values()) {
            // Unlike rows, these carry the exact x and z, and only to the point's holder side.
            if (holdsPoint(seep, player, sameSide)) rows.add(seep.id + ";" + seep.x + ";" + seep.z);
        }
        return rows;
    }
}
