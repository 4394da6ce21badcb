package net.lordedex.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Who has struck whom, and when. Held in memory only: a feud does not outlive the server. */
final class Feud {

    /** A feud stands this long after the last blow. */
    private static final long FEUD_MILLIS = 60_000L;
    /** Someone struck or struck at within this long is in the middle of a fight. */
    private static final long FIGHT_MILLIS = 15_000L;

    /** One hitter's blows on one victim: the first of the feud and the last. */
    private static final class Blows {
        /**
         * Times are in milliseconds; last = 0 marks a pair that has not yet been struck.
         */
        long first;
        long last;
    }

    /** hitter -> victim -> blows. */
    private final Map<UUID, Map<UUID, Blows>> struck = new HashMap<>();

    void struck(UUID hitter, UUID victim, long now) {
        // Blows with no known side, or on oneself, are never recorded.
        if (hitter == null || victim == null || hitter.equals(victim)) {
            return;
        }
        Blows blows = struck.computeIfAbsent(hitter, id -> new HashMap<>()).computeIfAbsent(victim, id -> new Blows());
        // A blow after the feud went cold starts a new one.
        if (blows.last == 0L || now - blows.last > FEUD_MILLIS) {
            blows.first = now;
        }
        blows.last = now;
    }

    /** Whether the hit counts as deliberate aggression: a real blow, not a blast, thorns or a stray. */
    static boolean aimed(float amount, boolean blast, boolean thorns, boolean unaimed) {
        return amount > 0.0F && !blast && !thorns && !unaimed;
    }

    /** Ends every feud they held or were owed. */
    void forget(UUID who) {
        // Removes them both as hitter and as victim. Victims emptied this way leave an empty map
        // behind.
        struck.remove(who);
        for (Map<UUID, Blows> victims : struck.values()) {
            victims.remove(who);
        }
    }

    /** {@code by} struck {@code on} lately, and struck first. */
    boolean opened(UUID by, UUID on, long now) {
        Blows mine = live(by, on, now);
        if (mine == null) {
            return false;
        }
        Blows theirs = live(on, by, now);
        // Equal first-blow times make neither side the opener.
        return theirs == null || mine.first < theirs.first;
    }

    /** Struck or was struck within the last few seconds. */
    boolean fighting(UUID who, long now) {
        for (Map.Entry<UUID, Map<UUID, Blows>> hitter : struck.entrySet()) {
            for (Map.Entry<UUID, Blows> victim : hitter.getValue().entrySet()) {
                if ((who.equals(hitter.getKey()) || who.equals(victim.getKey()))
                        && now - victim.getValue().last <= FIGHT_MILLIS) {
                    return true;
                }
            }
        }
        return false;
    }

    private Blows live(UUID hitter, UUID victim, long now) {
        Blows blows = struck.getOrDefault(hitter, Map.of()).get(victim);
        return blows == null || now - blows.last > FEUD_MILLIS ? null : blows;
    }
}
