package net.lordedex.ground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import org.junit.Test;

import net.minecraft.world.level.levelgen.RandomState;
import net.lordedex.ground.war.Heat;

public class HeatConfigTest
{
	/**
	 * Base 100, so depth is x - 100. Lines at depths 300 and 2100 (past cold_from), a belt from 1000
	 * to 1400 with a wall in it at 1200.
	 */
	private static String config(double frontFull, double frontGone, double beltHigh)
	{
		return "{\"front\": {\"base\": 100, \"depths\": [300, 2100], \"sway\": 20, \"xz_scale\": 0.02,"
				+ " \"noise\": \"polis:front\"},"
				+ " \"front_full\": " + frontFull + ", \"front_gone\": " + frontGone + ","
				+ " \"belts\": [{\"low\": 1000, \"high\": " + beltHigh + "}], \"belt_edge\": 40,"
				+ " \"cold_from\": 2000, \"lookback\": 50, \"walls\": [1200], \"wall_band\": 16}";
	}

	private static DataResult<HeatConfig> decode(String json)
	{
		return HeatConfig.CODEC.parse(JsonParser.parseString(json));
	}

	/** Unwired, the noise reads 0, so each line lies exactly at its depth. */
	private static Heat straight()
	{
		// front_full 8 and front_gone 48 give full heat within 8 of a line and none from 48 out,
		// falling in a straight line between.
		return decode(config(8, 48, 1400)).getOrThrow().heat();
	}

	@Test
	public void beltWarmsAlongItsEdge()
	{
		Heat heat = straight();
		// The belt runs 1000 to 1400 with edge 40, so heat climbs from 0 at each bound to 1 at 40
		// in. Depth 1160 is 40 in from 1400, so 1; 1020 is 20 in, so 0.5; 1390 is 10 in, so 0.25.
		assertEquals(1, heat.at(100 + 1200 - 40, 0), 1e-9);
		assertEquals(0.5, heat.at(100 + 1000 + 20, 0), 1e-9);
		assertEquals(0.25, heat.at(100 + 1400 - 10, 0), 1e-9);
	}

	@Test
	public void frontIsFullAtTheLineAndSpentAwayFromIt()
	{
		Heat heat = straight();
		assertEquals(1, heat.at(400, 7), 1e-9);
		assertEquals(1, heat.at(400 + 8, 7), 1e-9);
		// At 28 from the line: (48 - 28) / (48 - 8) = 0.5.
		assertEquals(0.5, heat.at(400 - 28, 7), 1e-9);
		assertEquals(0, heat.at(400 + 48, 7), 1e-9);
		assertEquals(0, heat.at(400 + 90, 7), 1e-9);
	}

	@Test
	public void coldPastColdFromAndInsideAWall()
	{
		Heat heat = straight();
		// The second line lies past cold_from, so its own ground is cold.
		assertEquals(0, heat.at(100 + 2100, 0), 1e-9);
		// Depth 1215 lies within wall_band 16 of the wall at 1200. 1217 lies past it, deep in the
		// belt, so it is full.
		assertEquals(0, heat.at(100 + 1200 + 15, 0), 1e-9);
		assertEquals(1, heat.at(100 + 1200 + 17, 0), 1e-9);
	}

	@Test
	public void wiredLinesBendAndMayBeWarmNeverMissesWarmth()
	{
		Heat heat = decode(config(8, 48, 1400)).getOrThrow().wired(new RandomState(42)).heat();
		boolean bent = false;
		// Each 16-wide stretch where any sample is warm must be one that mayBeWarm allows;
		// mayBeWarm may allow more.
		for (double from = -100; from < 2400; from += 16)
		{
			boolean warm = false;
			for (double x = from; x < from + 16; x++)
				for (double z = -600; z <= 600; z += 25)
					warm |= heat.at(x, z) > 0;
			if (warm)
				assertTrue("warm in " + from, heat.mayBeWarm(from, from + 15));
		}
		// Along z the wired line leaves its depth, which the unwired one never does.
		for (double z = -600; z <= 600; z += 25)
			bent |= Math.abs(heat.at(400, z) - 1) > 1e-9;
		assertTrue(bent);
	}

	@Test
	public void invalidBandsFailToDecodeWithTheirFault()
	{
		// front_full past front_gone fails. The expected text comes from Bands.fault on the same
		// two values.
		DataResult<HeatConfig> gone = decode(config(48, 8, 1400));
		assertEquals(new Heat.Bands(48, 8, List.of(), 40, 2000, 50, List.of(), 16).fault(),
				gone.error().orElse(null));
		// This belt is 80 wide, which is not wider than its two edges, 40 + 40.
		DataResult<HeatConfig> narrow = decode(config(8, 48, 1080));
		assertEquals("a belt has to be wider than both its edges: " + new Heat.Belt(1000, 1080), narrow.error().orElse(null));
	}
}
