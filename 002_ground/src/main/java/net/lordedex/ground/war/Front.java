package net.lordedex.ground.war;

/**
 * The lines the war was fought along. Each line runs along z at its own x, swayed to either side
 * by up to {@code sway} blocks as its bend says.
 */
public final class Front
{
	/** How far line {@code line} leans at {@code z}, from -1 to 1 of the sway. */
	public interface Bend
	{
		double at(int line, double z);
	}

	private final double[] xs;
	private final double sway;
	private final Bend bend;

	public Front(double[] xs, double sway, Bend bend)
	{
		// Cloned, so the caller can change its array without moving the lines.
		this.xs = xs.clone();
		this.sway = sway;
		this.bend = bend;
	}

	public int lines()
	{
		return xs.length;
	}

	/** Where line {@code line} crosses {@code z}. */
	public double x(int line, double z)
	{
		// The clamp holds the line within its sway whatever the bend gives, which mayReach relies on.
		return xs[line] + sway * Math.max(-1, Math.min(1, bend.at(line, z)));
	}

	/**
	 * How far {@code (x, z)} lies across the nearest line, measured along x. Past {@code gone} the
	 * answer is only known to be at least {@code gone}.
	 */
	public double distance(double x, double z, double gone)
	{
		// With no lines, the answer stays infinity.
		double best = Double.POSITIVE_INFINITY;
		// |x - base| - sway is the nearest a line can come. With base 100, sway 10 and x 200 that
		// is 90, so with gone 48 the line is skipped.
		for (int k = 0; k < xs.length; k++)
			// The bend is the costly step, so a line whose sway cannot bring it nearer is skipped.
			if (Math.abs(x - xs[k]) - sway < Math.min(best, gone))
				best = Math.min(best, Math.abs(x - x(k, z)));
		return best;
	}

	/**
	 * Whether line {@code line} may come within {@code marginBefore} of {@code fromX} or
	 * {@code marginAfter} of {@code toX}, or between them. It takes the whole sway, so it may
	 * answer yes where the line keeps away.
	 */
	public boolean mayReach(int line, double fromX, double toX, double marginBefore, double marginAfter)
	{
		// The line sways over base ± sway, and the test is whether that span meets fromX -
		// marginBefore to toX + marginAfter. Base 100 and sway 10 reach 110: from 120 with margin
		// 10 meets it, from 121 does not.
		return xs[line] + sway >= fromX - marginBefore && xs[line] - sway <= toX + marginAfter;
	}
}
