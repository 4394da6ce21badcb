/*
 * Decodes the heat settings from the generator's JSON: a "front" object read by FrontLines.CODEC,
 * with the band fields at the same level beside it, since BANDS is a map codec merged into
 * MAP_CODEC. Decoded band rules are checked with Heat.Bands.fault, so bad values become a decode
 * error rather than the exception Heat's constructor would throw. withNoise and wired return
 * copies in which only the front lines are replaced, and heat() builds the Heat from them.
 */
package net.lordedex.ground;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.RandomState;
import net.lordedex.ground.war.Heat;

/**
 * How hot the land gets: the front lines and the rules that read them, read from the generator's
 * JSON.
 */
public record HeatConfig(FrontLines front, Heat.Bands bands) {

	private static final Codec<Heat.Belt> BELT = RecordCodecBuilder.create(i -> i.group(
			Codec.DOUBLE.fieldOf("low").forGetter(Heat.Belt::low),
			Codec.DOUBLE.fieldOf("high").forGetter(Heat.Belt::high)
	).apply(i, Heat.Belt::new));

	/**
	 * The ranges only bound single values to 0..100000; rules across fields, such as front_gone
	 * above front_full or each belt wider than twice belt_edge, are left to fault().
	 */
	private static final MapCodec<Heat.Bands> BANDS = RecordCodecBuilder.<Heat.Bands>mapCodec(i -> i.group(
			Codec.doubleRange(0, 100_000).fieldOf("front_full").forGetter(Heat.Bands::frontFull),
			Codec.doubleRange(0, 100_000).fieldOf("front_gone").forGetter(Heat.Bands::frontGone),
			BELT.listOf().fieldOf("belts").forGetter(Heat.Bands::belts),
			Codec.doubleRange(0, 100_000).fieldOf("belt_edge").forGetter(Heat.Bands::beltEdge),
			Codec.DOUBLE.fieldOf("cold_from").forGetter(Heat.Bands::coldFrom),
			Codec.doubleRange(0, 100_000).fieldOf("lookback").forGetter(Heat.Bands::lookback),
			Codec.DOUBLE.listOf().fieldOf("walls").forGetter(Heat.Bands::walls),
			Codec.doubleRange(0, 100_000).fieldOf("wall_band").forGetter(Heat.Bands::wallBand)
	).apply(i, Heat.Bands::new)).validate(b -> b.fault() == null ? DataResult.success(b) : DataResult.error(b::fault));

	public static final MapCodec<HeatConfig> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			FrontLines.CODEC.fieldOf("front").forGetter(HeatConfig::front),
			BANDS.forGetter(HeatConfig::bands)
	).apply(i, HeatConfig::new));

	public static final Codec<HeatConfig> CODEC = MAP_CODEC.codec();

	public HeatConfig withNoise(DensityFunction.NoiseHolder wired) {
		return new HeatConfig(front.withNoise(wired), bands);
	}

	/** The front lines wired to the world's random state. */
	public HeatConfig wired(RandomState random) {
		return new HeatConfig(front.wired(random), bands);
	}

	/**
	 * Each call builds a new Heat from the current front lines, so call it on the wired copy.
	 */
	public Heat heat() {
		return new Heat(front.front(), front.base(), bands);
	}
}
