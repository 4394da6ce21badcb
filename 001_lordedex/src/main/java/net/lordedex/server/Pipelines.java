package net.lordedex.server;

/**
 * Oil piped across the Line from a seep in the Dark: it counts toward the week's oil out, and
 * toward the well's own tally while the well is charted.
 */
public final class Pipelines {

    private final PolisState state;
    private final LandService land;

    public Pipelines(PolisState state, LandService land) {
        this.state = state;
        this.land = land;
    }

    /** Records oil piped from a seep; false when none counts: nothing flowed, or the well lies where the land answers. */
    public boolean piped(String seepId, long mb) {
        // Zero or negative flow is never counted.
        if (mb <= 0) return false;
        // Ids are cleaned before lookup, as seeps are keyed by cleaned id.
        ChartedSeep seep = seepId == null ? null : state.seeps.get(Naming.clean(seepId));
        // A well on the charted side sends nothing across the Line; an uncharted seep is taken at its word.
        if (seep != null && land.answersAt(seep.dimension, seep.x, seep.z)) return false;
        state.oilOutMb += mb;
        // Only a charted seep keeps its own tally; an uncharted one adds only to the week.
        if (seep != null) seep.pipedMb += mb;
        return true;
    }

    /** The oil week turned: every well's pipe tally starts afresh. */
    public static void turn(PolisState state, long now) {
        for (ChartedSeep seep : state.seeps.values()) {
            seep.pipedMb = 0;
        }
    }
}
