// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.RandomState: a world seed's noises. Each noise
// id gets its own seed from the world's, so the same seed and id always give the same noise.
package net.minecraft.world.level.levelgen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class RandomState {
    private final long seed;
    private final Map<ResourceLocation, NormalNoise> noises = new ConcurrentHashMap<>();

    public RandomState(long seed) { this.seed = seed; }

    /** getOrCreateNoise */
    public NormalNoise getOrCreateNoise(ResourceLocation id) {
        // Same seed gives other noise than vanilla.
        return noises.computeIfAbsent(id, k -> new NormalNoise(seed ^ k.toString().hashCode() * 0x9E3779B97F4A7C15L));
    }
}
