// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.AdvancementProgress: only what Polis calls.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress implements Comparable<AdvancementProgress> {
    private final List<String> required;
    private final Set<String> done = new LinkedHashSet<>();

    public AdvancementProgress(List<String> required) { this.required = required; }

    /** isDone: every criterion met. */
    public boolean m_8193_() { return !required.isEmpty() && done.containsAll(required); }

    /** grantProgress: true when the criterion was one not met before. */
    public boolean m_8196_(String criterion) { return required.contains(criterion) && done.add(criterion); }

    /**
     * Minecraft orders by earliest progress date; this stub counts criteria met.
     */
    @Override public int compareTo(AdvancementProgress o) { return Integer.compare(done.size(), o.done.size()); }
}
