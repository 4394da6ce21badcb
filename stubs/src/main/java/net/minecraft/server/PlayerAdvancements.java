// Stand-in for Minecraft 1.20.1's net.minecraft.server.PlayerAdvancements: only what Polis calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;

public class PlayerAdvancements {
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();

    /** getOrStartProgress */
    public synchronized AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress(a.criteria()));
    }

    /** award: true when the criterion was newly met. */
    public synchronized boolean m_135988_(Advancement advancement, String criterion) {
        // Only marks the criterion; Minecraft also sends the change to the player and grants and
        // announces a finished advancement.
        return m_135996_(advancement).m_8196_(criterion);
    }
}
