// Stand-in for Minecraft 1.20.1's net.minecraft.stats.Stats: only what Polis calls.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    /** CUSTOM */
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>();
    /** PLAY_TIME, in ticks */
    public static final ResourceLocation f_144255_ = new ResourceLocation("minecraft", "play_time");

    private Stats() {}
}
