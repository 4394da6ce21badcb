package net.lordedex.client.screen;

/**
 * Vector marks drawn from pixels rather than textures, so they stay crisp at every gui scale and
 * take the ink of whatever carries them. Each mark is 11 pixels square and drawn about its centre;
 * the strokes below are given from -5 to 5 on each axis.
 */
final class Glyphs {

    private Glyphs() {
    }

    /**
     * The strokes run from -5 to 5 on each axis, so a mark fills an 11 by 11 pixel box around the
     * point it is drawn at.
     */
    enum Mark {
        ARROW_DOWN(0, -5, 0, 4, -4, 0, 0, 4, 0, 4, 4, 0),
        ARROW_UP(0, 5, 0, -4, -4, 0, 0, -4, 0, -4, 4, 0),
        CHECK(-5, 0, -2, 3, -2, 3, 5, -4),
        CHEVRON_LEFT(2, -4, -2, 0, -2, 0, 2, 4),
        CHEVRON_RIGHT(-2, -4, 2, 0, 2, 0, -2, 4),
        EDIT(-4, 4, 3, -3, -3, 4, 4, -3, -5, 5, -3, 5, 3, -5, 5, -3),
        GOTO(-4, 4, 4, -4, 0, -4, 4, -4, 4, -4, 4, 0, -4, -2, -4, 4, -4, 4, 2, 4),
        HELP(-2, -5, 2, -5, 3, -4, 3, -2, 2, -1, 0, -1, 0, 0, 0, 1, 0, 4, 0, 4, -3, -4, -2, -5),
        IN(0, -5, 0, 1, -3, -2, 0, 1, 0, 1, 3, -2, -5, 3, -5, 5, -5, 5, 5, 5, 5, 5, 5, 3),
        MINUS(-4, 0, 4, 0),
        OUT(0, 1, 0, -5, -3, -2, 0, -5, 0, -5, 3, -2, -5, 3, -5, 5, -5, 5, 5, 5, 5, 5, 5, 3),
        PLUS(-4, 0, 4, 0, 0, -4, 0, 4),
        SANDS(-4, -5, 4, -5, -4, 5, 4, 5, -3, -4, 3, 4, 3, -4, -3, 4, -1, 3, 1, 3),
        SEARCH(2, 2, 5, 5, 3, 2, 5, 4),
        STAR(0, -5, -3, 4, 0, -5, 3, 4, -5, -2, 5, -2, -5, -2, 3, 4, 5, -2, -3, 4),
        STAR_OUTLINE(0, -5, -2, -2, 0, -5, 2, -2, -2, -2, -5, -2, 2, -2, 5, -2, -5, -2, -2, 1, 5, -2, 2, 1,
                -2, 1, -3, 4, 2, 1, 3, 4, -3, 4, 0, 2, 3, 4, 0, 2),
        TRASH(-5, -3, 5, -3, -1, -5, 1, -5, -4, -2, -3, 5, 4, -2, 3, 5, -3, 5, 3, 5, -1, -1, -1, 3, 1, -1, 1, 3);

        /** Strokes as x0, y0, x1, y1 quadruples. */
        private final int[] strokes;

        Mark(int... strokes) {
            this.strokes = strokes;
        }
    }

    static void draw(Gfx graphics, Mark mark, int centreX, int centreY, int colour) {
        int[] s = mark.strokes;
        // Strokes are read four numbers at a time, and a trailing group of fewer than four is
        // ignored.
        for (int i = 0; i + 3 < s.length; i += 4) {
            line(graphics, centreX + s[i], centreY + s[i + 1], centreX + s[i + 2], centreY + s[i + 3], colour);
        }
        // The two round parts: the lens of SEARCH and the body of a filled STAR.
        if (mark == Mark.SEARCH) ring(graphics, centreX - 1, centreY - 1, 3, colour);
        // Fill ends are exclusive, as in line(), so this solid block covers x -2..2 and y -2..1
        // about the centre.
        if (mark == Mark.STAR) graphics.fill(centreX - 2, centreY - 2, centreX + 3, centreY + 2, colour);
    }

    /** A one-pixel line, stepped along its longer axis. */
    private static void line(Gfx graphics, int x0, int y0, int x1, int y1, int colour) {
        // Stepping along the longer axis puts one dot on each pixel of that axis. For (0,0) to
        // (4,2), steps is 4 and y runs 0, 1, 1, 2, 2.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            // When steps is 0, the guard uses the start point directly instead of dividing by
            // zero, so a zero-length stroke draws one pixel.
            int x = steps == 0 ? x0 : x0 + Math.round((x1 - x0) * i / (float) steps);
            int y = steps == 0 ? y0 : y0 + Math.round((y1 - y0) * i / (float) steps);
            graphics.fill(x, y, x + 1, y + 1, colour);
        }
    }

    private static void ring(Gfx graphics, int cx, int cy, int r, int colour) {
        // There are 24 samples 15 degrees apart. At radius 3 several of them round to the same
        // pixel, which just paints it again.
        for (int a = 0; a < 24; a++) {
            double t = a * Math.PI / 12;
            int x = cx + (int) Math.round(Math.cos(t) * r);
            int y = cy + (int) Math.round(Math.sin(t) * r);
            graphics.fill(x, y, x + 1, y + 1, colour);
        }
    }
}
