package net.lordedex.watch;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.Level;

/** Who poured the fluid at a place, remembered for {@link #KEEP_MILLIS} from the last note. */
public final class Pourers {
    /** Five minutes: long enough for a flow to run its course. */
    private static final long KEEP_MILLIS = 5L * 60_000L;
    /** Past this many places, expired ones are swept out on the next note. */
    private static final int SWEEP_AT = 4096;

    private record Pour(UUID who, long at) {}

    /** By level object, then packed position. */
    private final Map<Level, Map<Long, Pour>> byLevel = new IdentityHashMap<>();
    private int size;
    /** The size at which the next sweep runs; doubled past what a sweep leaves, so sweeps stay rare. */
    private int sweepAt = SWEEP_AT;

    public void put(Level level, long packedPos, UUID who, long now) {
        if (who == null) return;
        if (byLevel.computeIfAbsent(level, any -> new HashMap<>()).put(packedPos, new Pour(who, now)) == null) size++;
        if (size > sweepAt) sweep(now);
    }

    /** The pourer at a place, or null when none is known or it has expired. */
    public UUID at(Level level, long packedPos, long now) {
        Map<Long, Pour> places = byLevel.get(level);
        Pour pour = places == null ? null : places.get(packedPos);
        return pour == null || now - pour.at() > KEEP_MILLIS ? null : pour.who();
    }

    public boolean none() {
        return size == 0;
    }

    public void clear() {
        byLevel.clear();
        size = 0;
        sweepAt = SWEEP_AT;
    }

    private void sweep(long now) {
        size = 0;
        for (var places = byLevel.values().iterator(); places.hasNext(); ) {
            Map<Long, Pour> each = places.next();
            each.values().removeIf(pour -> now - pour.at() > KEEP_MILLIS);
            if (each.isEmpty()) places.remove();
            size += each.size();
        }
        sweepAt = Math.max(SWEEP_AT, size * 2);
    }
}
