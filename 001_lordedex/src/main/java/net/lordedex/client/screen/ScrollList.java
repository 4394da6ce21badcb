package net.lordedex.client.screen;

import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.util.Mth;

/**
 * A scrolling list is its {@link Rect}, the items it holds, where it sits in
 * them, and the hit tests over them. It does not draw the rows &mdash; callers
 * draw each row and paint the scrollbar through {@link #drawBar}.
 *
 * <p>Rows are spaced one stride apart, each {@code rowHeight} tall. When row
 * heights are passed to {@link #bind(Rect, List, ToIntFunction)}, each row takes
 * its own measured height plus the stride's gap, and the offset search, hit
 * test and scrollbar follow those measured rows.
 *
 * @param <T> Item held by the list.
 */
public final class ScrollList<T> {

    /**
     * Row-to-row distance; the gap between rows is stride minus rowHeight, and a rowHeight larger
     * than stride gives a negative gap, so rows overlap.
     */
    private final int stride;
    private final int rowHeight;
    /** The region the list draws into. */
    private Rect area = new Rect(0, 0, 0, 0);
    private List<T> items = List.of();
    /**
     * Offset the list is heading for. Every bind, scroll and reveal clamps it to 0..maxScroll.
     */
    private int target;
    private final Anim.Value glide = new Anim.Value();
    /** The displayed offset, eased toward the target on each bind. */
    private int shown;
    /**
     * Top of each measured row within the content. Used only while measured is set, and
     * reallocated only when the item count changes.
     */
    private int[] offsets = new int[0];
    private int[] heights = new int[0];
    private boolean measured;
    /**
     * Height of the measured content, from the top of the first row to the bottom of the last,
     * with no trailing gap.
     */
    private int total;

    /** @param stride Pixels between successive rows. */
    public ScrollList(int stride, int rowHeight) {
        // Clamped to at least 1, so indexAt never divides by zero and a row always has height.
        this.stride = Math.max(1, stride);
        this.rowHeight = Math.max(1, rowHeight);
    }

    public ScrollList(int stride) { this(stride, stride); }

    /** Points the list at a region and its items, with rows at the fixed stride. */
    public void bind(Rect area, List<T> items) {
        bind(area, items, null);
    }

    public void bind(Rect area, List<T> items, ToIntFunction<T> rowHeights) {
        this.area = area;
        this.items = items == null ? List.of() : items;
        measure(rowHeights);
        // The content may have shrunk since the last bind, so the target is clamped again before
        // the glide eases toward it.
        target = Mth.m_14045_(target, 0, maxScroll());
        // The glide moves only when bind runs, so the list has to be bound every frame for the
        // motion to finish.
        shown = Math.round(glide.toward(target, 90f));
    }

    private void measure(ToIntFunction<T> rowHeights) {
        measured = rowHeights != null;
        if (!measured) return;
        int count = items.size();
        // Old arrays are reused when the count is the same, and every entry is rewritten below, so
        // stale values never survive.
        if (offsets.length != count) {
            offsets = new int[count];
            heights = new int[count];
        }
        int gap = stride - rowHeight;
        int at = 0;
        for (int index = 0; index < count; index++) {
            offsets[index] = at;
            // A measured height below 1 is raised to 1, so each row can still be hit.
            heights[index] = Math.max(1, rowHeights.applyAsInt(items.get(index)));
            at += heights[index] + gap;
        }
        // Takes back the gap added after the last row. For example, heights 10 and 12 with a gap
        // of 2 give at = 26 and total = 24. An empty list gives 0.
        total = Math.max(0, at - gap);
    }

    public Rect area() { return area; }

    /** The number of items being held. */
    public int count() { return items.size(); }

    /** The item at {@code index}, or {@code null} past the ends. */
    public T at(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /** The item under a mouse position, or {@code null}. */
    public T pick(double mouseX, double mouseY) {
        return at(indexAt(mouseX, mouseY));
    }

    /** The content's full height, for the scrollbar's thumb. */
    public int contentHeight() {
        if (measured) return total;
        // N rows take N-1 strides plus one row height. For example, 3 rows with stride 12 and
        // rowHeight 10 give 34.
        return items.isEmpty() ? 0 : (items.size() - 1) * stride + rowHeight;
    }

    /** The furthest the content can scroll. */
    public int maxScroll() {
        return Math.max(0, contentHeight() - area.height());
    }

    public boolean overflows() { return maxScroll() > 0; }

    /**
     * The rectangle row {@code index} sits in, at the displayed offset.
     *
     * <p>This is where the row is <em>drawn</em>, mid-glide included; whatever
     * must hold while the list moves reads {@link #rowAtTarget(int) the target
     * row} instead.
     */
    public Rect rowAt(int index) {
        // Indices outside the measured range fall back to the fixed stride, so callers can ask
        // about any index without bounds errors.
        if (!measured || index < 0 || index >= offsets.length) {
            return new Rect(area.x(), area.y() - shown + index * stride,
                    area.width(), rowHeight);
        }
        return new Rect(area.x(), area.y() - shown + offsets[index],
                area.width(), heights[index]);
    }

    /** Whether a row overlaps the list's area at all. */
    public boolean showing(Rect row) {
        return row.bottom() > area.y() && row.y() < area.bottom();
    }

    /**
     * The rectangle row {@code index} sits in once any glide has landed.
     */
    public Rect rowAtTarget(int index) {
        if (!measured || index < 0 || index >= offsets.length) {
            return new Rect(area.x(), area.y() - target + index * stride,
                    area.width(), rowHeight);
        }
        return new Rect(area.x(), area.y() - target + offsets[index],
                area.width(), heights[index]);
    }

    /** Whether a row lies wholly inside the list's area. */
    public boolean inside(Rect row) {
        return row.y() >= area.y() && row.bottom() <= area.bottom();
    }

    /** The row index under a point, or {@code -1}. */
    public int indexAt(double mouseX, double mouseY) {
        if (!area.contains(mouseX, mouseY)) return -1;
        // Find against the same transform `rowAt` draws with, or the row under
        // the pointer is never the row the click lands on.
        int at = (int) mouseY - area.y() + shown;
        if (measured) {
            for (int index = 0; index < offsets.length; index++) {
                // A measured row's hit span runs up to the next row's offset, so the gap below a
                // row counts as that row. The last row ends at its own bottom.
                int end = index + 1 < offsets.length
                        ? offsets[index + 1] : offsets[index] + heights[index];
                if (at >= offsets[index] && at < end) return index;
            }
            return -1;
        }
        // For a point inside the area, at is never negative.
        int index = at / stride;
        return index >= 0 && index < items.size() ? index : -1;
    }

    /** Turns a wheel notch; reports whether the view actually moved. */
    public boolean scrollBy(double wheel) {
        // One notch moves one stride. A positive wheel value scrolls toward the top.
        int moved = Mth.m_14045_(target - (int) Math.round(wheel * stride),
                0, maxScroll());
        if (moved == target) return false;
        target = moved;
        return true;
    }

    /** Moves the view, no more than needed, to leave a row in the open. */
    public void reveal(int index) {
        if (index < 0 || index >= items.size() || area.height() <= 0) return;
        // Same geometry as rowAtTarget, so a revealed row lands where rowAtTarget reports it.
        int top = measured && index < offsets.length ? offsets[index] : index * stride;
        int bottom = top + (measured && index < heights.length ? heights[index] : rowHeight);
        if (top < target) target = top;
        else if (bottom > target + area.height()) target = bottom - area.height();
        target = Mth.m_14045_(target, 0, maxScroll());
    }

    /** Jumps back to the top at once, without a glide. */
    public void reset() {
        target = 0;
        shown = 0;
        // The glide is reset too; otherwise the next bind would ease back from the old offset.
        glide.set(0f);
    }

    public void drawBar(Gfx graphics, int mouseX, int mouseY) {
        Skin.scrollbar(graphics,
                new Rect(area.right() - 3, area.y(), 3, area.height()),
                contentHeight(), shown, area.contains(mouseX, mouseY));
    }
}
