// Stand-in for Minecraft 1.20.1's net.minecraft.util.RandomSource: only what Polis calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** nextLong */
    long m_188505_();

    /** nextInt(bound) */
    int m_188503_(int bound);

    /** create(seed) */
    static RandomSource m_216335_(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public long m_188505_() { return random.nextLong(); }

            @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        };
    }

    /** create() */
    static RandomSource m_216327_() { return m_216335_(System.nanoTime()); }
}
