// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.DensityFunction: the NoiseHolder 002_ground uses.
package net.minecraft.world.level.levelgen;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public interface DensityFunction {
    /** A noise named by id; it reads 0 until wired with the noise a RandomState makes for its id. */
    record NoiseHolder(ResourceLocation noiseData, NormalNoise noise) {
        /** CODEC: the noise's id, e.g. "polis:front". */
        public static final Codec<NoiseHolder> CODEC = Codec.of(json -> {
            ResourceLocation id = json.isJsonPrimitive() ? ResourceLocation.m_135820_(json.getAsString()) : null;
            return id == null ? DataResult.error(() -> "Not a noise id: " + json) : DataResult.success(new NoiseHolder(id, null));
        }, holder -> DataResult.success(new JsonPrimitive(holder.noiseData().toString())));

        /** getValue */
        public double getValue(double x, double y, double z) { return noise == null ? 0.0 : noise.m_75380_(x, y, z); }
    }
}
