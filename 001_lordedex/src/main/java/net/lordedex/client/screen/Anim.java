package net.lordedex.client.screen;

/**
 * Time and easing for the menu's motion. Values ease by the time between frames, not by frame
 * count, so a slow frame moves them as far as two quick ones.
 */
public final class Anim {

    private Anim() {
    }

    /** Milliseconds on a clock that never steps back. */
    public static long now() {
        // Taken from nanoTime rather than the wall clock, so a change of system time cannot make
        // elapsed time negative.
        return System.nanoTime() / 1_000_000L;
    }

    public static float clamp01(float t) {
        return t < 0f ? 0f : t > 1f ? 1f : t;
    }

    /** Quick at first, settling at the end (cubic). */
    public static float easeOut(float t) {
        // Clamped first, so a time past the end stays at 1 instead of overshooting.
        float left = 1f - clamp01(t);
        return 1f - left * left * left;
    }

    public static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    /** A value that eases toward wherever it is asked to go. */
    public static final class Value {
        private float value;
        private long at = now();

        /**
         * Moves the value toward {@code target}; {@code speed} is the time constant in
         * milliseconds, so about two thirds of the way is covered in that time.
         */
        public float toward(float target, float speed) {
            long time = now();
            long elapsed = Math.max(0, time - at);
            at = time;
            // A speed of zero or less jumps straight to the target. Example: elapsed equal to
            // speed covers 1 - e^-1, about 0.63 of the gap.
            float step = speed <= 0f ? 1f : 1f - (float) Math.exp(-elapsed / (double) speed);
            value += (target - value) * step;
            // Snapped when close, so an eased value lands exactly on its target.
            if (Math.abs(target - value) < 0.002f) value = target;
            return value;
        }

        public void set(float value) {
            this.value = value;
            this.at = now();
        }
    }

    /** A single run from 0 to 1 over a fixed time, starting when made. */
    public static final class Once {
        private final long start = now();
        private final int millis;

        public Once(int millis) {
            this.millis = millis;
        }

        public float eased() {
            // A length of zero or less counts as already finished.
            return easeOut(millis <= 0 ? 1f : (now() - start) / (float) millis);
        }
    }
}
