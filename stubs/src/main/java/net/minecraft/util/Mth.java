// Stand-in for Minecraft 1.20.1's net.minecraft.util.Mth: only what Polis calls.
package net.minecraft.util;

/**
 * sin and cos call Math here; Minecraft reads them from a lookup table.
 */
public final class Mth {
    private Mth() {}

    /** clamp(double) */
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    /** clamp(float) */
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    /** clamp(int) */
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    /** sin */
    public static float m_14031_(float radians) { return (float) Math.sin(radians); }

    /** cos */
    public static float m_14089_(float radians) { return (float) Math.cos(radians); }

    /** floor(double) */
    public static int m_14107_(double v) { return (int) Math.floor(v); }

    /** floor(float) */
    public static int m_14143_(float v) { return (int) Math.floor(v); }

    /** ceil(float) */
    public static int m_14167_(float v) { return (int) Math.ceil(v); }

    /** wrapDegrees(double): into [-180, 180). */
    public static double m_14175_(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
}
