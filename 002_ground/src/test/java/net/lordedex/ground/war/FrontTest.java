package net.lordedex.ground.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import org.junit.Test;

import net.minecraft.world.level.levelgen.RandomState;
import net.lordedex.ground.FrontLines;

public class FrontTest
{
	private static DataResult<FrontLines> decode(String sway, String scale, String noise)
	{
		return FrontLines.CODEC.parse(JsonParser.parseString("{\"base\": 100, \"depths\": [300, 2100], \"sway\": " + sway
				+ ", \"xz_scale\": " + scale + ", \"noise\": " + noise + "}"));
	}

	/** Lines at 0 and 100 swaying 10; the bend leans by z / 100, past +-1 only as far as the whole sway. */
	private static final Front TWO = new Front(new double[] { 0, 100 }, 10, (line, z) -> z / 100);

	/**
	 * The distance runs along x to the nearest line where it crosses z, held within its sway; a line whose base lies
	 * past gone but whose sway brings it within gone still counts, and past gone the answer is at least gone.
	 */
	@Test
	public void distanceToTheNearestSwayedLine()
	{
		// At z 100 the lines are at 10 and 110, so x 45 is 35 from the first.
		assertEquals(35, TWO.distance(45, 100, 48), 1e-9);
		// At z -100 the lines are at -10 and 90, so x 60 is 30 from the second.
		assertEquals(30, TWO.distance(60, -100, 48), 1e-9);
		assertEquals(5, TWO.distance(95, -500, 48), 1e-9);
		// Base 100 lies 55 from x 155, past gone 48, but swayed to 110 the line lies 45 away and
		// counts.
		assertEquals(45, TWO.distance(155, 500, 48), 1e-9);
		assertEquals(45, TWO.distance(-55, -500, 48), 1e-9);
		assertTrue(TWO.distance(200, 0, 48) >= 48);
		assertEquals(100, TWO.distance(200, 0, 1000), 1e-9);
	}

	/**
	 * mayReach answers yes wherever the line may come within the margins of the stretch (the whole sway, the margin
	 * before fromX, the one after toX) and no where it cannot.
	 */
	@Test
	public void mayReachNeverMissesTheLine()
	{
		assertTrue(TWO.mayReach(1, 120, 200, 10, 0));
		assertFalse(TWO.mayReach(1, 121, 200, 10, 0));
		assertFalse(TWO.mayReach(1, 120, 200, 0, 10));
		// On the far side, to 80 plus margin 10 just reaches 90; 79 does not, and the before
		// margin does not help.
		assertTrue(TWO.mayReach(1, 0, 80, 0, 10));
		assertFalse(TWO.mayReach(1, 0, 79, 0, 10));
		assertFalse(TWO.mayReach(1, 0, 80, 10, 0));
		assertTrue("the line inside the stretch", TWO.mayReach(1, 95, 105, 0, 0));

		Front wired = decode("20", "0.02", "\"polis:front\"").getOrThrow().wired(new RandomState(7)).front();
		for (int k = 0; k < wired.lines(); k++)
			for (double z = -3000; z <= 3000; z += 37)
			{
				double x = wired.x(k, z);
				// Wherever the true x lies within the stretch widened by 16 before and 24 after,
				// mayReach must say yes.
				for (double from = x - 60; from <= x + 60; from += 4)
					if (x >= from - 16 && x <= from + 15 + 24)
						assertTrue(k + " at " + z + " from " + from, wired.mayReach(k, from, from + 15, 16, 24));
			}
	}

	/**
	 * The JSON gives each line at base plus its depth, where an unwired noise leaves it; wired, each line reads the
	 * noise at its own x, so lines bend apart, within the sway; a scale of 0 reads one spot, so the lines run straight.
	 * A negative sway or a scale past 1 fails to decode.
	 */
	@Test
	public void frontLinesDecode()
	{
		Front straight = decode("20", "0.02", "\"polis:front\"").getOrThrow().front();
		assertEquals(2, straight.lines());
		// Unwired, the noise reads 0, so the lines sit at 100 + 300 and 100 + 2100 for any z.
		assertEquals(400, straight.x(0, 1234), 1e-9);
		assertEquals(2200, straight.x(1, -77), 1e-9);

		Front wired = decode("20", "0.02", "\"polis:front\"").getOrThrow().wired(new RandomState(7)).front();
		boolean apart = false;
		for (double z = -3000; z <= 3000; z += 50)
		{
			assertTrue(Math.abs(wired.x(0, z) - 400) <= 20 && Math.abs(wired.x(1, z) - 2200) <= 20);
			apart |= Math.abs((wired.x(0, z) - 400) - (wired.x(1, z) - 2200)) > 1;
		}
		assertTrue(apart);
		// With scale 0, the noise is read at one spot for every z.
		Front flat = decode("20", "0", "\"polis:front\"").getOrThrow().wired(new RandomState(7)).front();
		assertEquals(flat.x(0, 0), flat.x(0, 2500), 1e-9);

		assertTrue(decode("-1", "0.02", "\"polis:front\"").error().isPresent());
		assertTrue(decode("20", "1.5", "\"polis:front\"").error().isPresent());
	}
}
