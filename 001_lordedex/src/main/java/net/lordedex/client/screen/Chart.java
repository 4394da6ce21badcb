package net.lordedex.client.screen;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.lordedex.money.Currency;

/**
 * A price chart drawn as a stepped line.
 *
 * <p>The plot shows a shallow area wash under the line, an optional
 * moving-average trend, dotted grid rules with their labels in the right
 * gutter, a volume band on tall plots and a pulsing marker on the latest
 * price. Switching the subject wipes the line on again with an eased reveal,
 * and the vertical range eases toward its new bounds.</p>
 */
public final class Chart {

    /**
     * One plotted price: when it happened, the value, the quantity, and the
     * buyer and seller (both empty when there is no deal to show).
     */
    public record Point(
        long at,
        int value,
        int quantity,
        String buyer,
        String seller
    ) {
    }

    /** Fewer points than this draw no trend line. */
    private static final int TREND_MINIMUM = 5;

    private static final float TREND_WEIGHT = 1.6F;

    /** Most horizontal rules across the plot. */
    private static final int GRID_LINES = 4;

    /** Plot height needed before a volume band is split off. */
    private static final int VOLUME_ROOM = 56;

    /** Widest volume bar. */
    private static final int VOLUME_BAR = 5;

    /** Alpha of the area wash at the top of the plot. */
    private static final int AREA_ALPHA = 0x52;

    private final Anim.Value lowShown = new Anim.Value();
    private final Anim.Value highShown = new Anim.Value();
    private boolean ranged;

    private Anim.Once reveal = new Anim.Once(420);
    private String subject = "";

    private int shown;

    /** How many points the last draw plotted. */
    public int shown() {
        return shown;
    }

    /**
     * Draws the price chart into the plot. {@code now} is the time each
     * point's age in the tooltip is measured against.
     */
    public void draw(
        final Gfx gfx,
        final Font font,
        final Rect plot,
        final String subject,
        final List<Point> points,
        final long now,
        final int mouseX,
        final int mouseY
    ) {
        Skin.well(gfx, plot, -16316665, -15987701);
        // A new subject restarts the reveal and drops the eased range, so the first draw of the
        // new subject snaps to its bounds instead of easing from the old ones.
        if (!subject.equals(this.subject)) {
            this.subject = subject;
            this.reveal = new Anim.Once(420);
            this.ranged = false;
        }
        // Null and empty lists both draw the no-trades message and report zero shown points.
        if (points == null || points.isEmpty()) {
            shown = 0;
            Ui.text(gfx, font, plot.inset(6, 6).withHeight(9),
                I18n.m_118938_("polis.ui.no_trades"), -7370113);
            return;
        }

        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (final Point point : points) {
            low = Math.min(low, point.value());
            high = Math.max(high, point.value());
        }

        final Rect inner = plot.inset(2);

        // Round grid values spanning the range.
        final int lines = Mth.m_14045_(inner.height() / 20, 1, GRID_LINES);
        // The span is at least 1 so a flat series still gets a positive step.
        final int step = niceStep(Math.max(1, high - low), lines);
        // Snaps the bounds outward to whole steps; floorDiv keeps negative prices rounding down.
        // With values 103 to 187 and step 20 the bounds become 100 and 200.
        low = Math.floorDiv(low, step) * step;
        // High is kept at least one step above low, so a flat series never gives a zero range.
        high = Math.max(low + step, (int) (Math.ceil(high / (double) step) * step));

        if (!ranged) {
            lowShown.set(low);
            highShown.set(high);
            ranged = true;
        }
        final float lowDraw = lowShown.toward(low, 160);
        final float highDraw = highShown.toward(high, 160);
        // The eased bounds can briefly cross while animating; the range stays at least 1 so the
        // division in valueToYExact never hits zero.
        final float range = Math.max(1, highDraw - lowDraw);

        // The field leaves a label gutter on the right; a plot too small for
        // it drops the gutter.
        final String widest = Currency.format(high);
        // The gutter fits the label of the highest grid value plus the six-pixel label offset and
        // two pixels of padding.
        int gutter = font.m_92895_(widest) + 6 + 2;
        Rect field = new Rect(inner.x() + 3, inner.y() + 4,
            inner.width() - gutter - 3, inner.height() - 8);
        if (field.width() < 24 || field.height() < 16) {
            field = inner.inset(1);
            gutter = 0;
        }
        // Taller plots split the field: price on top, volume below. A short
        // chart is all line.
        Rect volume = null;
        // The volume band needs at least two points, since bar width comes from the spacing
        // between the first two.
        if (inner.height() >= VOLUME_ROOM && points.size() >= 2) {
            // The band takes a fifth of the field height, kept between 9 and 20 pixels; three more
            // pixels separate it from the price field.
            final int band = Mth.m_14045_(field.height() / 5, 9, 20);
            volume = field.bottom(band);
            field = field.aboveBottom(band + 3);
        }

        for (int value = low; value <= high; value += step) {
            final int y = valueToY(value, lowDraw, range, field);
            // While the range eases, some grid values fall outside the field; those rows are
            // skipped rather than drawn at the clamped edge.
            if (y < field.y() - 1 || y > field.bottom()) {
                continue;
            }
            // The baseline row at the low bound is drawn solid-coloured; the others are dimmer.
            dottedRow(gfx, field.x(), y, field.right(),
                value == low ? -12961483 : Ui.withAlpha(-12961483, 0x88));
            if (gutter > 0) {
                final String label = Currency.format(value);
                gfx.text(font, label, field.right() + 6,
                    Mth.m_14045_(y - 4, field.y(), field.bottom() - 8), -11119281);
            }
        }

        // Only the newest points that fit, about one per two pixels.
        final int visible = Math.min(points.size(), Math.max(2, field.width() / 2));
        final List<Point> tail = points.subList(points.size() - visible, points.size());
        shown = tail.size();

        // The colour follows the visible tail only, first to last, not the whole series.
        final int rise = tail.get(tail.size() - 1).value() - tail.get(0).value();
        // Rising, falling and flat each get their own colour.
        final int tone = rise > 0 ? -2857905 : rise < 0 ? -8599569 : -5856874;

        // The reveal wipes the line on by growing the clip.
        final float progress = reveal.eased();
        final int revealed = field.x() + Math.round(field.width() * progress);
        // The clip spans the full plot height so dots and marker halos near the field edges are
        // not cut off vertically.
        gfx.enableScissor(field.x(), plot.y() + 1,
            Math.max(field.x(), revealed), plot.bottom() - 1);

        final int[] pointX = new int[tail.size()];
        final int[] pointY = new int[tail.size()];
        for (int i = 0; i < tail.size(); i++) {
            // A single point sits at the right edge.
            pointX[i] = tail.size() == 1
                ? field.right() - 1
                : field.x() + Math.round((field.width() - 1) * (float) i / (tail.size() - 1));
            pointY[i] = valueToY(tail.get(i).value(), lowDraw, range, field);
        }

        // Area first, so the trend and the line draw over it.
        drawArea(gfx, field, pointX, pointY, tone);

        // The trend under the line, only when there are enough points.
        final boolean trended = drawTrend(gfx, field, tail, lowDraw, range);

        drawSteps(gfx, field, pointX, pointY, tone);

        if (volume != null) {
            drawVolume(gfx, volume, tail, pointX);
        }
        // The volume bars share the clip, so they wipe on together with the line.
        gfx.disableScissor();

        final int lastX = pointX[tail.size() - 1];
        final int lastY = pointY[tail.size() - 1];

        // The latest-price marker appears once the reveal is done.
        if (progress > 0.98F) {
            lastPrice(gfx, font, field, lastX, lastY, tone, tail.get(tail.size() - 1).value(), gutter > 0);
        }

        // Hover: crosshair on the nearest point, with its value and age.
        if (plot.contains(mouseX, mouseY) && progress > 0.98F) {
            int nearest = 0;
            // Nearest by horizontal distance only; on ties the earlier point wins.
            for (int i = 1; i < pointX.length; i++) {
                if (Math.abs(pointX[i] - mouseX) < Math.abs(pointX[nearest] - mouseX)) {
                    nearest = i;
                }
            }
            crosshair(gfx, field, pointX[nearest], pointY[nearest], tone);
            final Point point = tail.get(nearest);
            // A point with neither buyer nor seller has no deal line.
            final Component body = point.buyer().isEmpty() && point.seller().isEmpty() ? null
                : Component.m_237110_("polis.ui.chart_deal", point.buyer(),
                    point.quantity(), point.seller());
            gfx.setTooltipForNextFrame(Component.m_237110_("polis.ui.chart_point",
                Currency.format(point.value()), Ui.ago(now, point.at())), body, mouseX, mouseY);
        }

        if (trended) {
            legend(gfx, font, field);
        }
    }

    /** The wash under the line, fading to the floor. */
    private void drawArea(
        final Gfx gfx,
        final Rect field,
        final int[] pointX,
        final int[] pointY,
        final int tone
    ) {
        // Each wash fades to fully transparent at the field floor.
        final int foot = Ui.withAlpha(tone, 0);
        final float depth = Math.max(1, field.height() - 1);
        for (int i = 0; i < pointX.length; i++) {
            final int from = pointX[i];
            final int to = i + 1 < pointX.length ? pointX[i + 1] : field.right();
            final int y = pointY[i];
            // Points at or below the floor have no area to wash, and zero-width steps are skipped.
            if (to <= from || y >= field.bottom()) {
                continue;
            }
            // Lower points start with a fainter wash.
            final int head = Ui.withAlpha(tone,
                Math.round(AREA_ALPHA * (1.0F - (y - field.y()) / depth)));
            gfx.gradient(from, y, to, field.bottom(), head, foot);
        }
    }

    /** The stepped line, with a dot on each point. */
    private void drawSteps(
        final Gfx gfx,
        final Rect field,
        final int[] pointX,
        final int[] pointY,
        final int tone
    ) {
        final int bright = Ui.withAlpha(tone, 0xFF);
        for (int i = 0; i < pointX.length; i++) {
            final int y = pointY[i];
            final int from = pointX[i];
            final int to = i + 1 < pointX.length ? pointX[i + 1] : field.right();
            // Each step is at least one pixel wide; the last runs on to the right edge.
            gfx.fill(from, y, Math.max(from + 1, to), y + 1, bright);
            if (i + 1 < pointX.length) {
                final int next = pointY[i + 1];
                // The vertical riser sits at the next point's x, joining the two levels and
                // including both end rows.
                gfx.fill(to, Math.min(y, next), to + 1, Math.max(y, next) + 1, bright);
            }
            // A 3x3 dot centred on each point.
            gfx.fill(from - 1, y - 1, from + 2, y + 2, bright);
        }
    }

    /**
     * The trend: a trailing moving average, smoothed by monotone cubic
     * interpolation and drawn as an anti-aliased hairline. Returns whether
     * there were enough points to draw it.
     */
    private boolean drawTrend(
        final Gfx gfx,
        final Rect field,
        final List<Point> tail,
        final float lowDraw,
        final float range
    ) {
        if (tail.size() < TREND_MINIMUM) {
            return false;
        }
        // Averages over about a fifth of the points.
        final int window = Mth.m_14045_(tail.size() / 5, 2, 9);
        final float[] smoothed = new float[tail.size()];
        for (int i = 0; i < tail.size(); i++) {
            // Early points average over fewer values, so the trend starts at the first price
            // rather than lagging in from zero.
            final int from = Math.max(0, i - window + 1);
            float sum = 0;
            for (int j = from; j <= i; j++) {
                sum += tail.get(j).value();
            }
            smoothed[i] = sum / (i - from + 1);
        }
        final float[] slopes = monotoneSlopes(smoothed);
        final int colour = Ui.withAlpha(-609188, 0xCC);
        float previous = Float.NaN;
        for (int x = field.x(); x < field.right(); x++) {
            // Maps each pixel column to a fractional point index, 0 at the left edge and the last
            // index at the right.
            final float position = (tail.size() - 1)
                * (x - field.x()) / (float) Math.max(1, field.width() - 1);
            final float value = hermite(smoothed, slopes, position);
            final float y = valueToYExact(value, lowDraw, range, field);
            // The first column only seeds the previous height; each later column draws from it to
            // the new height.
            if (!Float.isNaN(previous)) {
                column(gfx, x, previous, y, colour, field);
            }
            previous = y;
        }
        return true;
    }

    /** Bars under the plot, each point's quantity against the largest. */
    private void drawVolume(
        final Gfx gfx,
        final Rect band,
        final List<Point> tail,
        final int[] pointX
    ) {
        // Starting at 1 keeps the division safe when every quantity is zero.
        int heaviest = 1;
        for (final Point point : tail) {
            heaviest = Math.max(heaviest, point.quantity());
        }
        // Bar width follows the spacing between points; every bar is at least
        // one pixel tall.
        final int spacing = tail.size() < 2 ? band.width() : Math.max(1, pointX[1] - pointX[0]);
        // Bars leave a one-pixel gap between neighbours and are between 1 and VOLUME_BAR wide.
        final int width = Mth.m_14045_(spacing - 1, 1, VOLUME_BAR);
        gfx.fill(band.x(), band.y() - 3 + 1, band.right(), band.y() - 3 + 2, Ui.withAlpha(-12961483, 0x88));
        for (int i = 0; i < tail.size(); i++) {
            final int height = Math.max(1, band.height() * tail.get(i).quantity() / heaviest);
            final int left = pointX[i] - width / 2;
            final int top = band.bottom() - height;
            // Each bar is coloured by its move from the previous point; the first bar has no
            // predecessor and gets the flat colour.
            final int tone = i == 0 ? -5856874
                : tail.get(i).value() > tail.get(i - 1).value() ? -2857905
                    : tail.get(i).value() < tail.get(i - 1).value() ? -8599569 : -5856874;
            gfx.gradient(left, top, left + width, band.bottom(),
                Ui.withAlpha(tone, 0xCC), Ui.withAlpha(tone, 0x55));
        }
        gfx.fill(band.x(), band.bottom(), band.right(), band.bottom() + 1,
            Ui.withAlpha(-12961483, 0xAA));
    }

    /** Labels the trend line's colour in the top right of the field. */
    private void legend(
        final Gfx gfx,
        final Font font,
        final Rect field
    ) {
        final String label = I18n.m_118938_("polis.ui.chart_trend");
        final int width = font.m_92895_(label);
        final int x = field.right() - width - 12;
        final int y = field.y();
        // The legend is dropped when it would crowd the left twenty pixels of the field.
        if (x < field.x() + 20) {
            return;
        }
        gfx.fill(x - 10, y + 4, x - 2, y + 5, Ui.withAlpha(-609188, 0xCC));
        gfx.text(font, label, x, y, -11119281, false);
    }

    /**
     * A pulsing marker on the latest point and, when labelled, its value in
     * a tag in the right gutter.
     */
    private void lastPrice(
        final Gfx gfx,
        final Font font,
        final Rect field,
        final int x,
        final int y,
        final int stroke,
        final int value,
        final boolean labelled
    ) {
        // The outer halo's alpha breathes between 0x1A and 0x3C.
        final float breath = 0.5F + 0.5F * (float) Math.sin(Anim.now() / 700.0);
        gfx.fill(x - 3, y - 3, x + 4, y + 4, Ui.withAlpha(stroke, Math.round(0x1A + 0x22 * breath)));
        gfx.fill(x - 2, y - 2, x + 3, y + 3, Ui.withAlpha(stroke, 0x66));
        gfx.fill(x - 1, y - 1, x + 2, y + 2, Ui.withAlpha(stroke, 0xFF));

        // Without a gutter there is no room for the tag.
        if (!labelled) {
            return;
        }
        // A tag in the right gutter, centred on the line's height.
        final String text = Currency.format(value);
        final Rect tag = new Rect(field.right() + 2,
            Mth.m_14045_(y - 5, field.y(), field.bottom() - 11),
            font.m_92895_(text) + 6, 11);
        gfx.fill(tag.x(), tag.y(), tag.right(), tag.bottom(), -16119287);
        gfx.gradient(tag.x(), tag.y(), tag.right(), tag.bottom(),
            Ui.withAlpha(stroke, 0x66), Ui.withAlpha(stroke, 0x3A));
        Skin.frame(gfx, tag, Ui.withAlpha(stroke, 0x99));
        gfx.text(font, text, tag.x() + 3, tag.y() + 2, stroke, false);
    }

    /** A dotted vertical guide and a marker on the hovered point. */
    private void crosshair(
        final Gfx gfx,
        final Rect field,
        final int x,
        final int y,
        final int stroke
    ) {
        for (int row = field.y(); row < field.bottom(); row += 2) {
            gfx.fill(x, row, x + 1, row + 1, Ui.withAlpha(-5856874, 0x66));
        }
        gfx.fill(x - 2, y - 2, x + 3, y + 3, Ui.withAlpha(-856090, 0x40));
        gfx.fill(x - 1, y - 1, x + 2, y + 2, Ui.withAlpha(stroke, 0xFF));
    }

    /**
     * One pixel column of the trend from {@code fromY} to {@code toY}; pixels
     * the stroke only partly covers get a proportional share of the alpha.
     */
    private void column(
        final Gfx gfx,
        final int x,
        final float fromY,
        final float toY,
        final int colour,
        final Rect clip
    ) {
        float top = Math.min(fromY, toY);
        float bottom = Math.max(fromY, toY);
        // Strokes thinner than 1.6 pixels are widened to exactly 1.6 around their centre, so flat
        // stretches do not thin out or vanish.
        if (bottom - top < 1.6F) {
            // Nearly flat stretches get a minimum thickness, centred on the
            // true position.
            final float center = (top + bottom) / 2.0F;
            top = center - 0.8F;
            bottom = center + 0.8F;
        }
        final int first = Mth.m_14143_(top);
        // Rows first to last cover every pixel the span touches; rows outside the clip are
        // skipped.
        final int last = Mth.m_14167_(bottom) - 1;
        final int base = (colour >>> 24) & 0xFF;
        for (int y = first; y <= last; y++) {
            if (y < clip.y() || y >= clip.bottom()) {
                continue;
            }
            // How much of this pixel the stroke covers.
            final float covered = Math.min(y + 1.0F, bottom) - Math.max(y, top);
            if (covered <= 0.0F) {
                continue;
            }
            gfx.fill(x, y, x + 1, y + 1, Ui.withAlpha(colour, Math.round(base * Anim.clamp01(covered))));
        }
    }

    /** A horizontal dotted row from {@code fromX} to {@code toX}. */
    private void dottedRow(final Gfx gfx, final int fromX, final int y, final int toX, final int colour) {
        // One lit pixel in every three.
        for (int x = fromX; x < toX; x += 3) {
            gfx.fill(x, y, Math.min(x + 1, toX), y + 1, colour);
        }
    }

    /** Maps a price to a pixel row inside the field, price rising upward. */
    private static int valueToY(final float value, final float lowDraw, final float range, final Rect field) {
        return Math.round(valueToYExact(value, lowDraw, range, field));
    }

    private static float valueToYExact(final float value, final float lowDraw, final float range, final Rect field) {
        final float fraction = Anim.clamp01((value - lowDraw) / range);
        // Clamped to the field: value lowDraw maps to the bottom row and lowDraw + range to the
        // top row.
        return field.bottom() - 1 - fraction * (field.height() - 1);
    }

    /** The smallest 1, 2 or 5 times a power of ten that is at least range / wanted. */
    private static int niceStep(final int range, final int wanted) {
        final double raw = range / (double) Math.max(1, wanted);
        // The floor of 1e-6 avoids the logarithm of zero.
        final double magnitude = Math.pow(10, Math.floor(Math.log10(Math.max(1e-6, raw))));
        final double normalised = raw / magnitude;
        // A range of 340 over 4 lines gives raw 85, magnitude 10, normalised 8.5, so the step is
        // 100.
        final double chosen = normalised <= 1 ? 1
            : normalised <= 2 ? 2
                : normalised <= 5 ? 5 : 10;
        return Math.max(1, (int) Math.round(chosen * magnitude));
    }

    /**
     * Fritsch-Carlson monotone slopes: an interpolant through the points that
     * never overshoots them.
     */
    private static float[] monotoneSlopes(final float[] y) {
        final int n = y.length;
        final float[] slopes = new float[n];
        if (n < 2) {
            return slopes;
        }
        final float[] secants = new float[n - 1];
        for (int i = 0; i < n - 1; i++) {
            secants[i] = y[i + 1] - y[i];
        }
        // End slopes use the one adjacent secant.
        slopes[0] = secants[0];
        slopes[n - 1] = secants[n - 2];
        for (int i = 1; i < n - 1; i++) {
            // At a local peak or dip the slope is zero, so the curve flattens there instead of
            // overshooting.
            slopes[i] = secants[i - 1] * secants[i] <= 0 ? 0 : (secants[i - 1] + secants[i]) / 2;
        }
        for (int i = 0; i < n - 1; i++) {
            if (secants[i] == 0) {
                slopes[i] = 0;
                slopes[i + 1] = 0;
                continue;
            }
            final float alpha = slopes[i] / secants[i];
            final float beta = slopes[i + 1] / secants[i];
            final float radius = alpha * alpha + beta * beta;
            // Scaling slopes back inside a circle of radius 3 keeps each segment monotone.
            if (radius > 9) {
                final float scale = 3 / (float) Math.sqrt(radius);
                slopes[i] = scale * alpha * secants[i];
                slopes[i + 1] = scale * beta * secants[i];
            }
        }
        return slopes;
    }

    /** Hermite evaluation of the monotone spline at fractional {@code position}. */
    private static float hermite(final float[] values, final float[] slopes, final float position) {
        final int last = values.length - 1;
        if (last <= 0) {
            return values.length == 0 ? 0 : values[0];
        }
        // The index is clamped so the last position uses the final segment with t = 1 rather than
        // reading past the array.
        final int index = Mth.m_14045_((int) Math.floor(position), 0, last - 1);
        final float t = Anim.clamp01(position - index);
        final float t2 = t * t;
        final float t3 = t2 * t;
        final float h00 = 2 * t3 - 3 * t2 + 1;
        final float h10 = t3 - 2 * t2 + t;
        final float h01 = -2 * t3 + 3 * t2;
        final float h11 = t3 - t2;
        return h00 * values[index] + h10 * slopes[index] + h01 * values[index + 1] + h11 * slopes[index + 1];
    }
}
