// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.math.Color): only what Polis calls.
package de.bluecolored.bluemap.api.math;

public class Color {
    private final int r, g, b;
    private final float alpha;

    public Color(int r, int g, int b, float alpha) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.alpha = alpha;
    }

}
