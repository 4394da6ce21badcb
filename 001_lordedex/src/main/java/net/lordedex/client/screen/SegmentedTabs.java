package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * A strip of equal segments sharing one well, built on the same
 * {@link Ui.Buttons Buttons} cells used elsewhere, with a two-pixel inset
 * between the well's edges and its segments.
 *
 * <p>There are two forms. {@link #segments segments} builds one
 * {@link PolisButton} per key, filling the strip's cells, with the well grounded
 * behind the first. {@link #seat} takes cells laid out by the caller and insets
 * them into segment buttons, grounding a well behind each row of cells.
 */
final class SegmentedTabs {

    /** The gap between a strip's well edges and its cells. */
    static final int INSET = 2;
    /** The default segment height. */
    static final int SEGMENT_H = 14;
    /** A denser segment height. */
    static final int DENSE_H = 12;

    private final Ui.Buttons fold;
    private final String[] keys;

    private SegmentedTabs(Ui.Buttons fold, String[] keys) {
        this.fold = fold;
        this.keys = keys;
    }

    /** A strip at the default segment height. */
    static SegmentedTabs of(Font font, int width, String... keys) {
        return of(font, width, SEGMENT_H, keys);
    }

    /** A strip fitted to {@code width}, the well's inset taken off its cells. */
    static SegmentedTabs of(Font font, int width, int segmentHeight,
                            String... keys) {
        String[] labels = new String[keys.length];
        // Labels are translated once here. The raw keys are kept for the buttons, which are built
        // from translation components.
        for (int i = 0; i < keys.length; i++) labels[i] = I18n.m_118938_(keys[i]);
        // Cells are laid out in the width inside the well, so a strip narrower than both insets
        // gets zero width instead of a negative one.
        return new SegmentedTabs(Ui.even(font, Math.max(0, width - INSET * 2),
                segmentHeight, labels), keys.clone());
    }

    /** Strip height: its segments and their inset on both sides. */
    int height() {
        // The inset is added above and below the folded rows.
        return fold.height() + INSET * 2;
    }

    /** The segments' row count &mdash; 1 when all fit, more under a narrow width. */
    int rows() {
        return fold.rowCount();
    }

    /** The strip's footprint at {@code at}. */
    Rect strip(Rect at) {
        return at.withHeight(height());
    }

    /** The segment cells inside the strip's well. */
    Rect[] cells(Rect at) {
        Rect well = strip(at);
        // The cells sit INSET in from every edge of the well. Their height is the folded height,
        // so the well is 2*INSET taller.
        return fold.fill(new Rect(well.x() + INSET, well.y() + INSET,
                Math.max(0, well.width() - INSET * 2), fold.height()));
    }

    /** One button per segment, the first grounding the well behind the whole
     *  strip; the segment at {@code chosen} is marked selected. */
    List<PolisButton> segments(Rect at, int chosen, IntConsumer pick) {
        Rect well = strip(at);
        Rect[] cells = cells(at);
        List<PolisButton> made = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            int index = i;
            // This relies on fill returning one cell per key. A shorter array would throw here.
            PolisButton segment = new PolisButton(cells[i],
                            Component.m_237115_(keys[i]),
                            PolisButton.Style.SEGMENT, () -> pick.accept(index))
                    .selected(i == chosen);
            // Only one segment grounds the well, so the strip's background is drawn once, behind
            // every row.
            if (i == 0) segment.groundBehind(well);
            made.add(segment);
        }
        return made;
    }

    /**
     * A {@link PolisButton} per cell, labelled from {@code labels}: each cell is
     * cut by {@link #INSET} top and bottom, and the first and last cell of each
     * row also at their outer ends. The first cell of each row grounds a well
     * spanning that row up to its last cell.
     */
    static List<PolisButton> seat(Rect[] cells, List<Component> labels,
                                  int chosen, IntConsumer pick) {
        List<PolisButton> made = new ArrayList<>();
        for (int i = 0; i < cells.length; i++) {
            Rect cell = cells[i];
            // A change in y marks a row boundary. This relies on the caller listing cells row by
            // row, left to right.
            boolean first = i == 0 || cells[i - 1].y() != cell.y();
            boolean last = i == cells.length - 1 || cells[i + 1].y() != cell.y();
            int left = cell.x() + (first ? INSET : 0);
            // Only a row's outer ends are inset. Inner cells touch their neighbours, so the
            // segments read as one strip.
            int right = cell.right() - (last ? INSET : 0);
            int index = i;
            // Cells narrower or shorter than the insets become zero-sized, never negative.
            PolisButton segment = new PolisButton(new Rect(left, cell.y() + INSET,
                    Math.max(0, right - left), Math.max(0, cell.height() - INSET * 2)),
                    labels.get(i), PolisButton.Style.SEGMENT, () -> pick.accept(index))
                    .selected(i == chosen);
            if (first) {
                int end = i;
                // Scans forward to the last cell on the same row, so the well spans exactly that
                // row.
                while (end + 1 < cells.length
                        && cells[end + 1].y() == cell.y()) end++;
                segment.groundBehind(new Rect(cell.x(), cell.y(),
                        cells[end].right() - cell.x(), cell.height()));
            }
            made.add(segment);
        }
        return made;
    }
}
