package net.lordedex.watch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Folds repeated unattributed edits at one place into net changes. A place edited once is written
 * straight away; one edited again within {@link #RECENT_TURNS} ticks starts a run, and the run is
 * handed out by {@link #close} once it has been quiet for {@link #QUIET_MILLIS}.
 *
 * @param <T> what one edit carries
 */
public final class ChangeFold<T> {
    /** A place edited again within five seconds of ticks is folded. */
    private static final int RECENT_TURNS = 100;
    /** A run idle this long is closed. */
    private static final long QUIET_MILLIS = 5_000L;
    /** Most runs held at once; past it, edits are written straight away. */
    private static final int MAX_RUNS = 4096;

    /** A closed run: the place, its first and last edit, and how many edits it holds. */
    public record Folded<T>(long pos, T first, T last, int repeats) {}

    private static final class Run<T> {
        final long pos;
        final T first;
        T last;
        int repeats = 1;
        long at;

        Run(long pos, T first, long at) {
            this.pos = pos;
            this.first = first;
            this.last = first;
            this.at = at;
        }
    }

    private final Map<String, Run<T>> runs = new LinkedHashMap<>();
    /** The tick each place was last written straight away. */
    private final Map<String, Integer> recent = new HashMap<>();
    /** Places an attributed act took this tick and the last, so their edits are not written twice. */
    private Set<String> claims = new HashSet<>();
    private Set<String> claimsBefore = new HashSet<>();
    private int turn;

    private static String key(String dimension, long pos) {
        return dimension + "@" + pos;
    }

    public void clear() {
        runs.clear();
        recent.clear();
        claims.clear();
        claimsBefore.clear();
    }

    public void claim(String dimension, long pos) {
        claims.add(key(dimension, pos));
    }

    public boolean claimed(String dimension, long pos) {
        String key = key(dimension, pos);
        return claims.contains(key) || claimsBefore.contains(key);
    }

    /** Takes an edit into the fold; true means it was not folded and should be written now. */
    public boolean offer(String dimension, long pos, long now, T change) {
        String key = key(dimension, pos);
        Run<T> run = runs.get(key);
        if (run != null) {
            run.last = change;
            run.repeats++;
            run.at = now;
            return false;
        }
        Integer seen = recent.get(key);
        if (seen == null || turn - seen > RECENT_TURNS || runs.size() >= MAX_RUNS) {
            recent.put(key, turn);
            return true;
        }
        recent.remove(key);
        runs.put(key, new Run<>(pos, change, now));
        return false;
    }

    /** Once a tick: claims age, and places long unedited are forgotten. */
    public void turn() {
        turn++;
        Set<String> aged = claimsBefore;
        aged.clear();
        claimsBefore = claims;
        claims = aged;
        if (turn % RECENT_TURNS == 0) recent.values().removeIf(seen -> turn - seen > RECENT_TURNS);
    }

    /** Hands out and forgets the runs quiet since {@link #QUIET_MILLIS} before {@code now}. */
    public Iterable<Folded<T>> close(long now) {
        List<Folded<T>> closed = new ArrayList<>();
        for (Iterator<Run<T>> it = runs.values().iterator(); it.hasNext(); ) {
            Run<T> run = it.next();
            if (now - run.at < QUIET_MILLIS) continue;
            it.remove();
            closed.add(new Folded<>(run.pos, run.first, run.last, run.repeats));
        }
        return closed;
    }
}
