package net.lordedex.client.screen;

/**
 * A screen rectangle in gui pixels: the one currency of layout. Every method returns a new
 * rectangle; none moves this one.
 */
public record Rect(int x, int y, int width, int height) {

    public int right() {
        return x + width;
    }

    public int bottom() {
        return y + height;
    }

    public int centerX() {
        // An odd width rounds the centre down; for example x = 0 and width 5 give 2.
        return x + width / 2;
    }

    /** Doubles, so mouse events can be tested without a cast; edges follow fill (right and bottom out). */
    public boolean contains(double px, double py) {
        // With x = 10 and width 5, the points 10 up to but not including 15 are inside.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /** The strip of height {@code h} along the top. */
    public Rect top(int h) {
        // A strip taller than the rectangle is clipped to its full height.
        return new Rect(x, y, width, Math.min(h, height));
    }

    /** The strip of height {@code h} along the bottom. */
    public Rect bottom(int h) {
        int kept = Math.min(h, height);
        return new Rect(x, y + height - kept, width, kept);
    }

    /** What is left after dropping {@code h} from the top. */
    public Rect belowTop(int h) {
        // The top moves down by h even when h is taller than the rectangle; only the height is
        // clamped.
        return new Rect(x, y + h, width, Math.max(0, height - h));
    }

    /** What is left after dropping {@code h} from the bottom. */
    public Rect aboveBottom(int h) {
        return new Rect(x, y, width, Math.max(0, height - h));
    }

    /** What is right of the first {@code w} pixels. */
    public Rect rightOf(int w) {
        return new Rect(x + w, y, Math.max(0, width - w), height);
    }

    public Rect inset(int all) {
        return inset(all, all);
    }

    /** Shrunk on each side; a negative inset grows it. Never below zero size. */
    public Rect inset(int dx, int dy) {
        // For example, (0, 0, 10, 10).inset(6) gives (6, 6, 0, 0): the size is clamped, but the
        // corner still moves.
        return new Rect(x + dx, y + dy, Math.max(0, width - 2 * dx), Math.max(0, height - 2 * dy));
    }

    public Rect withWidth(int w) {
        return new Rect(x, y, Math.max(0, w), height);
    }

    public Rect withHeight(int h) {
        return new Rect(x, y, width, Math.max(0, h));
    }

    public Rect offset(int dx, int dy) {
        return new Rect(x + dx, y + dy, width, height);
    }

    /** Two equal halves with {@code gap} between; the right one takes an odd pixel. */
    public Rect[] columns(int gap) {
        // For example, width 21 with a gap of 4 gives a left column of 8 and a right column of 9
        // starting at x + 12.
        int left = Math.max(0, (width - gap) / 2);
        return new Rect[] {withWidth(left), new Rect(x + left + gap, y, Math.max(0, width - left - gap), height)};
    }
}
