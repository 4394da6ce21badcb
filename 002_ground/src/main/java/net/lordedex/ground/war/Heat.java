package net.lordedex.ground.war;

import java.util.List;

/**
 * How hot the land has got from the lines it fought at.
 *
 * <p>Heat comes from two places: the front lines - hottest at the line, spent further out - and
 * the belts, bands of depth where the ground is warm regardless of the front.
 *
 * <p>Depth counts along x from the base. A depth before the lookback or from {@code coldFrom} on
 * is cold, as is any depth within the wall band of a wall.
 */
public final class Heat
{
	/** A band of depth that is warm: heat rises from {@code low} to full over the belt edge, and falls again toward {@code high}. */
	public record Belt(double low, double high) { }

	/** The rules fitted to a pack, apart from the front lines themselves. */
	public record Bands(
		double frontFull,
		double frontGone,
		List<Belt> belts,
		double beltEdge,
		double coldFrom,
		double lookback,
		List<Double> walls,
		double wallBand
	)
	{
		/**
		 * The copies keep the record from changing later through lists the caller still holds.
		 */
		public Bands
		{
			belts = List.copyOf(belts);
			walls = List.copyOf(walls);
		}

		/** Why these rules are invalid, or null if they are fine. */
		public String fault()
		{
			// Each test is negated so that a NaN in any field fails it and is reported.
			if (!(frontFull >= 0 && frontGone > frontFull))
				return "a front's heat has to fall to nought further out than it is full: " + frontFull + ", " + frontGone;
			if (!(beltEdge > 0))
				return "a belt's edge has to be positive: " + beltEdge;
			// Each belt needs room for a rising and a falling edge: with an edge of 10, a belt
			// from 0 to 20 fails and one from 0 to 21 passes.
			for (Belt belt : belts)
				if (!(belt.high - belt.low > 2 * beltEdge))
					return "a belt has to be wider than both its edges: " + belt;
			if (!(lookback >= 0 && wallBand >= 0))
				return "the lookback and the wall band have to be positive";
			if (!(coldFrom > lookback))
				return "the war has to leave traces somewhere past the lookback: " + coldFrom;
			return null;
		}
	}

	private final Front front;
	private final double base;
	private final Bands bands;

	public Heat(Front front, int base, Bands bands)
	{
		if (bands.fault() != null)
			throw new IllegalArgumentException(bands.fault());

		this.front = front;
		this.base = base;
		this.bands = bands;
	}

	public Bands bands()
	{
		return bands;
	}

	/** How much of the war has gone into the ground at {@code (x, z)}, from 0 to 1. */
	public double at(double x, double z)
	{
		double depth = x - base;
		if (cold(depth))
			return 0;
		// A full belt settles the answer, so the front distance, the costlier step, is skipped.
		double heat = belt(depth);
		if (heat >= 1)
			return 1;

		double gone = bands.frontGone;
		// Passing gone lets the front stop looking past where its heat is spent.
		double distance = front.distance(x, z, gone);
		if (distance < gone)
			heat = Math.max(heat, Math.min(1, (gone - distance) / (gone - bands.frontFull)));

		return heat;
	}

	/**
	 * Whether heat could be read anywhere in a stretch of the world between {@code fromX} and
	 * {@code toX}.
	 *
	 * <p>The answer may read warm where the ground is not, but never cold where it is warm.
	 */
	public boolean mayBeWarm(double fromX, double toX)
	{
		double from = fromX - base;
		double to = toX - base;

		// Walls are ignored here because they only make the ground colder, so leaving them out can
		// only make the answer read warm.
		if (to < bands.lookback || from >= bands.coldFrom)
			return false;
		for (Belt belt : bands.belts)
			if (to > belt.low && from < belt.high)
				return true;

		for (int k = 0; k < front.lines(); k++)
			// The front reaches as far as its heat is gone, in both margins.
			if (front.mayReach(k, fromX, toX, bands.frontGone, bands.frontGone))
				return true;
		return false;
	}

	private boolean cold(double depth)
	{
		if (depth < bands.lookback || depth >= bands.coldFrom)
			return true;
		for (double wall : bands.walls)
			if (Math.abs(depth - wall) < bands.wallBand)
				return true;
		return false;
	}

	private double belt(double depth)
	{
		double heat = 0;
		double edge = bands.beltEdge;
		for (Belt belt : bands.belts)
		{
			// This is the distance to the nearer end of the belt. With a belt from 0 to 100 and an
			// edge of 10, depth 5 gives 0.5 and depth 50 gives 1.
			double in = Math.min(depth - belt.low, belt.high - depth);
			if (in > 0)
				heat = Math.max(heat, Math.min(1, in / edge));
		}
		return heat;
	}
}
