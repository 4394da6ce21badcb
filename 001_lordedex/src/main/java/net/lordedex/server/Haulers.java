package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This week's oil haulers: whoever carried oil across the Line, by name, with the buckets they
 * carried. The tally lives in {@link PolisState#haulers} and starts afresh each oil week.
 */
public final class Haulers {

    /** Haulers named in one week's book. */
    private static final int NAMED = 5;

    private Haulers() {}

    /** A hauler of the week and the buckets they carried. */
    public record Named(String name, long buckets) {}

    /** Counts oil a party carried; nothing is counted for a nameless carrier. */
    public static void hauled(PolisState state, String name, long buckets) {
        // A null name is read as empty, so it is dropped below like any nameless carrier.
        String clean = Naming.clean(name == null ? "" : name);
        // Zero or negative buckets are ignored, so a tally never shrinks between turns.
        if (clean.isEmpty() || buckets <= 0) return;
        state.haulers.merge(clean, buckets, Long::sum);
    }

    /** The week's leading haulers, most buckets first; on a tie the name decides. */
    public static List<Named> week(PolisState state) {
        List<Named> all = new ArrayList<>();
        for (Map.Entry<String, Long> entry : state.haulers.entrySet()) {
            if (entry.getValue() > 0) all.add(new Named(entry.getKey(), entry.getValue()));
        }
        // The most buckets come first. Equal counts fall back to the name, ignoring case, so the
        // order does not depend on the map.
        all.sort((a, b) -> a.buckets() != b.buckets() ? Long.compare(b.buckets(), a.buckets())
                : a.name().compareToIgnoreCase(b.name()));
        // The first NAMED entries are copied, so the list returned is not a view of the longer
        // one.
        return all.size() > NAMED ? new ArrayList<>(all.subList(0, NAMED)) : all;
    }

    /** Starts the next week's tally; called once the week's book is closed. */
    public static void turn(PolisState state) {
        state.haulers.clear();
    }
}
