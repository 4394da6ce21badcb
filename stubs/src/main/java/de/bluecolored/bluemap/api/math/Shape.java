// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.math.Shape): only what Polis calls.
// BlueMap keeps the points as flow-math vectors; the stand-in keeps x and z arrays.
package de.bluecolored.bluemap.api.math;

public class Shape {
    private final double[] xs, zs;

    private Shape(double[] xs, double[] zs) {
        if (xs.length < 3) throw new IllegalArgumentException("A shape has to have at least 3 points!");
        this.xs = xs;
        this.zs = zs;
    }

    public static Shape createRect(double x1, double y1, double x2, double y2) {
        double minX = Math.min(x1, x2), maxX = Math.max(x1, x2), minZ = Math.min(y1, y2), maxZ = Math.max(y1, y2);
        return new Shape(new double[] {minX, maxX, maxX, minX}, new double[] {minZ, minZ, maxZ, maxZ});
    }

    /** A circle drawn with that many points, the first straight along +z from the centre. */
    public static Shape createCircle(double centerX, double centerY, double radius, int points) {
        if (points < 3) throw new IllegalArgumentException("A shape has to have at least 3 points!");
        double[] xs = new double[points], zs = new double[points];
        for (int i = 0; i < points; i++) {
            double angle = 2 * Math.PI * i / points;
            xs[i] = centerX + Math.sin(angle) * radius;
            zs[i] = centerY + Math.cos(angle) * radius;
        }
        return new Shape(xs, zs);
    }

    public double minX() { return java.util.Arrays.stream(xs).min().getAsDouble(); }

    public double maxX() { return java.util.Arrays.stream(xs).max().getAsDouble(); }

    public double minZ() { return java.util.Arrays.stream(zs).min().getAsDouble(); }

    public double maxZ() { return java.util.Arrays.stream(zs).max().getAsDouble(); }
}
