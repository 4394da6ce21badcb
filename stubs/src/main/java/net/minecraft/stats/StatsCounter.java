// Stand-in for Minecraft 1.20.1's net.minecraft.stats.StatsCounter: only what Polis calls.
package net.minecraft.stats;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class StatsCounter {
    /**
     * Nothing here ever sets a value, so every stat reads 0; Minecraft counts them.
     */
    private final Map<Stat<?>, Integer> values = new ConcurrentHashMap<>();

    /** getValue: 0 when never counted. */
    public int m_13015_(Stat<?> stat) { return values.getOrDefault(stat, 0); }

}
