// Stand-in for Minecraft 1.20.1's net.minecraft.stats.StatsCounter: only what Polis calls.
package net.minecraft.stats;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class StatsCounter {
    private final Map<Stat<?>, Integer> values = new ConcurrentHashMap<>();

    /** getValue: 0 when never counted. */
    public int m_13015_(Stat<?> stat) { return values.getOrDefault(stat, 0); }

    /** setValue */
    public void m_6085_(net.minecraft.world.entity.player.Player player, Stat<?> stat, int value) { values.put(stat, value); }

    /** increment */
    public void m_13023_(net.minecraft.world.entity.player.Player player, Stat<?> stat, int by) { values.merge(stat, by, Integer::sum); }
}
