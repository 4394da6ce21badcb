// Stand-in for Minecraft 1.20.1's net.minecraft.core.SectionPos: only what Polis calls.
package net.minecraft.core;

/** Packs to a long as vanilla does: 22 bits x, 22 bits z, 20 bits y. */
public class SectionPos extends Vec3i {
    public SectionPos(int x, int y, int z) { super(x, y, z); }

    /** blockToSectionCoord */
    public static int m_123171_(int block) { return block >> 4; }

    /** asLong(x, y, z) */
    public static long m_123209_(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    /** x(packed) */
    public static int m_123213_(long packed) { return (int) (packed >> 42); }

    /** z(packed) */
    public static int m_123230_(long packed) { return (int) (packed << 22 >> 42); }
}
