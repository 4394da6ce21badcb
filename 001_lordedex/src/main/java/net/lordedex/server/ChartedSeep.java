package net.lordedex.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A seep filed as a named well, kept in {@link PolisState#seeps} under its cleaned id: where it
 * lies, the cap and flow copied from the survey, who charted it, who holds a point claim on it,
 * and its last closed weeks. Plain fields, so it saves as it is.
 */
public final class ChartedSeep {

    /**
     * The string fields start empty rather than null, so a fresh seep can be saved and shown
     * before anything is filled in.
     */
    public String id = "";
    public String dimension = "";
    public int x;
    public int z;
    public int layer;
    public int weeklyCap;
    public int flowPerHour;
    public int taps;
    public long chartedAt;
    public String chartedBy = "";
    public UUID chartedById;
    public String name = "";
    /** Point claims filed after the charting. */
    public Set<UUID> holders = new LinkedHashSet<>();
    /** The last closed weeks, oldest first; at most twelve are kept. */
    public List<Week> weeks = new ArrayList<>();
    /** Oil piped across the Line from the well since the turn of the oil week, in millibuckets. */
    public long pipedMb;

    /** The well's name, or its id while it has none. */
    public String shown() {
        // A null or empty name falls back to the id.
        return name == null || name.isEmpty() ? id : name;
    }

    public Week lastWeek() {
        // Null when no week has closed yet; callers must allow for that.
        return weeks.isEmpty() ? null : weeks.get(weeks.size() - 1);
    }

    /** The cap the well had that week, as the week was reported; the stored cap when it was not. */
    public long capOf(Week week) {
        // A week with no cap of its own (zero or less), or no week at all, takes the cap stored
        // now.
        return week != null && week.cap > 0 ? week.cap : weeklyCap;
    }

    /** One closed week of the well, as the oil mod reported it. */
    public static final class Week {
        public long weekStart;
        public long drawn;
        public long dryHours;
        public long fullHours;
        public long cap;

        /** For Gson. */
        public Week() {}

        public Week(long weekStart, long drawn, long dryHours, long fullHours, long cap) {
            this.weekStart = weekStart;
            this.drawn = drawn;
            this.dryHours = dryHours;
            this.fullHours = fullHours;
            this.cap = cap;
        }
    }
}
