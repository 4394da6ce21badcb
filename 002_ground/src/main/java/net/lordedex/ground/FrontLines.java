package net.lordedex.ground;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.RandomState;
import net.lordedex.ground.war.Front;

/**
 * Where the front lines ran, as the generator's JSON gives them: each at a depth along x from the
 * base, bent along z by a noise.
 *
 * <p>{@code xzScale} turns blocks into noise steps, so a smaller scale gives longer bends.
 */
public record FrontLines(int base, List<Double> depths, double sway, double xzScale, DensityFunction.NoiseHolder noise)
{
	/**
	 * A negative sway or an xz_scale past 1 fails to decode.
	 */
	public static final Codec<FrontLines> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.INT.fieldOf("base").forGetter(FrontLines::base),
			Codec.DOUBLE.listOf().fieldOf("depths").forGetter(FrontLines::depths),
			Codec.doubleRange(0, 100_000).fieldOf("sway").forGetter(FrontLines::sway),
			Codec.doubleRange(0, 1).fieldOf("xz_scale").forGetter(FrontLines::xzScale),
			DensityFunction.NoiseHolder.CODEC.fieldOf("noise").forGetter(FrontLines::noise)
	).apply(i, FrontLines::new));

	public FrontLines
	{
		// An unmodifiable copy, so later changes to the caller's list cannot move the lines; a
		// null depth throws here.
		depths = List.copyOf(depths);
	}

	public FrontLines withNoise(DensityFunction.NoiseHolder wired)
	{
		return new FrontLines(base, depths, sway, xzScale, wired);
	}

	public FrontLines wired(RandomState random)
	{
		// As the world's noise-wiring visitor does: the same id, with the noise the random state makes for it.
		return withNoise(new DensityFunction.NoiseHolder(noise.noiseData(), random.getOrCreateNoise(noise.noiseData())));
	}

	/**
	 * Each line reads the noise at its own x, so lines at different depths bend apart.
	 */
	public Front front()
	{
		// Base 100 with depths 300 and 2100 gives lines at x 400 and 2200.
		double[] xs = new double[depths.size()];
		for (int k = 0; k < xs.length; k++)
			xs[k] = base + depths.get(k);
		DensityFunction.NoiseHolder noise = this.noise;
		// The noise is read at y 0 on scaled x and z. With a scale of 0, every line reads one spot
		// for every z and runs straight.
		return new Front(xs, sway, (line, z) -> noise.getValue(xs[line] * xzScale, 0, z * xzScale));
	}
}
