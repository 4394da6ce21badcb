package net.lordedex.watch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stays: one doer's acts on one holder's ground in one dimension, without a pause of more than
 * {@link #GAP} seconds. A stay is named by its session id, {@code holder,dimension,from,to,doerKey}.
 */
public final class Sessions {
    /** Ten minutes without an act ends a stay. */
    public static final long GAP = 600L;

    private Sessions() {}

    /**
     * What a session id names; times in seconds.
     *
     * @param actor the doer's key ({@link Actor#key()})
     */
    public record Ref(UUID holder, String dimension, long from, long to, String actor) {
        /** The session id. The doer key holds no comma, so it can go last. */
        public String id() {
            return holder + "," + dimension + "," + from + "," + to + "," + actor;
        }

        /** Whether an act is this stay's: same holder, dimension and doer, within its times. */
        public boolean holds(Act act) {
            return holder.equals(act.holder()) && dimension.equals(act.dimension()) && act.at() >= from
                    && act.at() <= to && actor.equals(Act.label(act.actor()));
        }
    }

    /** One stay and its acts, oldest first. */
    public record Session(Ref ref, List<Act> acts) {}

    /** The stay a session id names, or null when the id is not one. */
    public static Ref read(String sessionId) {
        if (sessionId == null) return null;
        String[] f = sessionId.split(",", 5);
        if (f.length < 5) return null;
        try {
            long from = Long.parseLong(f[2]);
            long to = Long.parseLong(f[3]);
            return from > to || f[1].isEmpty() ? null : new Ref(UUID.fromString(f[0]), f[1], from, to, f[4]);
        } catch (IllegalArgumentException unreadable) {
            return null;
        }
    }

    /** Splits acts into stays, oldest first. */
    public static List<Session> of(Collection<Act> acts) {
        List<Act> sorted = new ArrayList<>(acts);
        sorted.sort(Comparator.comparingLong(Act::at).thenComparingLong(Act::seq));
        Map<String, List<Act>> open = new HashMap<>();
        List<List<Act>> runs = new ArrayList<>();
        for (Act act : sorted) {
            if (act.holder() == null) continue;
            String key = act.holder() + "," + act.dimension() + "," + Act.label(act.actor());
            List<Act> run = open.get(key);
            // A pause longer than the gap starts a new stay for the same doer.
            if (run == null || act.at() - run.get(run.size() - 1).at() > GAP) {
                run = new ArrayList<>();
                open.put(key, run);
                runs.add(run);
            }
            run.add(act);
        }
        List<Session> sessions = new ArrayList<>(runs.size());
        for (List<Act> run : runs) {
            Act first = run.get(0);
            sessions.add(new Session(new Ref(first.holder(), first.dimension(), first.at(),
                    run.get(run.size() - 1).at(), Act.label(first.actor())), List.copyOf(run)));
        }
        return sessions;
    }
}
