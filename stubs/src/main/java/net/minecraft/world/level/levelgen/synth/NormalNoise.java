// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.synth.NormalNoise: seeded smooth noise, two
// Perlin samplers summed at slightly different scales as vanilla does, one octave, values about -1..1. (Vanilla reads
// each noise's octaves from the data packs; there are none here.)
package net.minecraft.world.level.levelgen.synth;

import java.util.Random;

public class NormalNoise {
    private static final double INPUT_FACTOR = 1.0181268882175227;
    private static final double VALUE_FACTOR = 1.0 / 6.0 / 0.2;
    private final Perlin first;
    private final Perlin second;

    public NormalNoise(long seed) {
        // Seeded through java.util.Random, so a seed gives other values than in vanilla, which
        // draws from its own random sources.
        Random random = new Random(seed);
        this.first = new Perlin(random);
        this.second = new Perlin(random);
    }

    /** getValue */
    public double m_75380_(double x, double y, double z) {
        return (first.at(x, y, z) + second.at(x * INPUT_FACTOR, y * INPUT_FACTOR, z * INPUT_FACTOR)) * VALUE_FACTOR;
    }

    /** Improved Perlin noise over a seeded permutation, with a seeded offset. */
    private static final class Perlin {
        private final int[] p = new int[512];
        private final double xo, yo, zo;

        Perlin(Random random) {
            xo = random.nextDouble() * 256.0;
            yo = random.nextDouble() * 256.0;
            zo = random.nextDouble() * 256.0;
            for (int i = 0; i < 256; i++) p[i] = i;
            for (int i = 0; i < 256; i++) {
                int j = i + random.nextInt(256 - i), t = p[i];
                p[i] = p[j];
                p[j] = t;
            }
            System.arraycopy(p, 0, p, 256, 256);
        }

        double at(double x, double y, double z) {
            x += xo; y += yo; z += zo;
            int X = (int) Math.floor(x), Y = (int) Math.floor(y), Z = (int) Math.floor(z);
            x -= X; y -= Y; z -= Z;
            X &= 255; Y &= 255; Z &= 255;
            double u = fade(x), v = fade(y), w = fade(z);
            int a = p[X] + Y, aa = p[a] + Z, ab = p[a + 1] + Z, b = p[X + 1] + Y, ba = p[b] + Z, bb = p[b + 1] + Z;
            return lerp(w, lerp(v, lerp(u, grad(p[aa], x, y, z), grad(p[ba], x - 1, y, z)),
                            lerp(u, grad(p[ab], x, y - 1, z), grad(p[bb], x - 1, y - 1, z))),
                    lerp(v, lerp(u, grad(p[aa + 1], x, y, z - 1), grad(p[ba + 1], x - 1, y, z - 1)),
                            lerp(u, grad(p[ab + 1], x, y - 1, z - 1), grad(p[bb + 1], x - 1, y - 1, z - 1))));
        }

        private static double fade(double t) { return t * t * t * (t * (t * 6 - 15) + 10); }

        private static double lerp(double t, double a, double b) { return a + t * (b - a); }

        private static double grad(int hash, double x, double y, double z) {
            int h = hash & 15;
            double u = h < 8 ? x : y, v = h < 4 ? y : h == 12 || h == 14 ? x : z;
            return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
        }
    }
}
