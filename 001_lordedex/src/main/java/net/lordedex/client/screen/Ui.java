package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Layout and text helpers shared by every pane and modal: cursors that cut rows and cells out of a
 * {@link Rect}, folded button rows, and the text styles of the house (cut to fit, wrapped, right
 * aligned).
 */
public final class Ui {

    private Ui() {
    }

    // The house inks: bright, muted and brass.
    private static final int INK = 0xFFF2EFE6;
    private static final int MUTED = 0xFF8F8A7F;
    private static final int BRASS = 0xFFF6B45C;

    /** Gap between folded button cells, across and down. */
    private static final int CELL_GAP = 4;
    /** What a button adds round its label. */
    private static final int BUTTON_PAD = 16;
    private static final String ELLIPSIS = "...";

    // ── layout cursors ─────────────────────────────────────────────────────────────────────────

    /** A vertical cursor: rows are cut from the top down. */
    public static final class Column {
        private final Rect area;
        private int cursor;

        public Column(Rect area) {
            this.area = area;
            this.cursor = area.y();
        }

        public Rect row(int height) {
            return row(height, 0);
        }

        /** The next row of {@code height}, then {@code gapAfter} skipped. */
        public Rect row(int height, int gapAfter) {
            Rect row = new Rect(area.x(), cursor, area.width(), Math.max(0, height));
            // A negative height counts as zero, but the gap is added as given.
            cursor += Math.max(0, height) + gapAfter;
            return row;
        }

        /** Everything below the cursor. */
        public Rect rest() {
            return new Rect(area.x(), cursor, area.width(), remaining());
        }

        public int remaining() {
            return Math.max(0, area.bottom() - cursor);
        }

        public int width() {
            return area.width();
        }

        public boolean fits(int height) {
            // Not clamped like remaining: a cursor already past the bottom never fits anything,
            // not even a zero height.
            return cursor + height <= area.bottom();
        }

        public int cursor() {
            return cursor;
        }

        public void gap(int pixels) {
            // Unlike row, any value is taken, so a negative gap moves the cursor back up.
            cursor += pixels;
        }
    }

    /** A horizontal cursor cutting cells from the left and from the right, a gap after each. */
    public static final class Row {
        private final Rect area;
        private final int gap;
        private int left;
        private int right;

        public Row(Rect area, int gap) {
            this.area = area;
            this.gap = gap;
            this.left = area.x();
            this.right = area.right();
        }

        public Rect cell(int width) {
            // Widths are held to what is left between the ends; cells asked for past that come out
            // zero wide.
            int w = Math.max(0, Math.min(width, available()));
            Rect cell = new Rect(left, area.y(), w, area.height());
            left += w + gap;
            return cell;
        }

        public Rect fromRight(int width) {
            int w = Math.max(0, Math.min(width, available()));
            right -= w;
            Rect cell = new Rect(right, area.y(), w, area.height());
            // The gap is taken after the cell, so it lies between this cell and the next one cut
            // from the right.
            right -= gap;
            return cell;
        }

        /** What lies between the two ends. */
        public Rect rest() {
            return new Rect(left, area.y(), available(), area.height());
        }

        public int available() {
            // Never negative, even after gaps push the two ends past each other.
            return Math.max(0, right - left);
        }
    }

    /**
     * Buttons folded onto as few rows as the width allows. Cells are kept as preferred widths per
     * row; {@link #fill} stretches each row across the area, {@link #into} keeps them as measured.
     */
    public static final class Buttons {
        private final int rowHeight;
        /** Per row, the preferred widths of its cells, in label order. */
        private final List<int[]> rows;

        private Buttons(int rowHeight, List<int[]> rows) {
            this.rowHeight = rowHeight;
            this.rows = rows;
        }

        public int rowCount() {
            return rows.size();
        }

        public int height() {
            // A 4px gap between rows and none after the last: two rows of 20 make 44.
            return rows.isEmpty() ? 0 : rows.size() * rowHeight + (rows.size() - 1) * CELL_GAP;
        }

        /** One cell per label, each row shared out over the whole width of {@code area}. */
        public Rect[] fill(Rect area) {
            return place(area, true);
        }

        /** One cell per label at its measured width, from the area's left. */
        public Rect[] into(Rect area) {
            return place(area, false);
        }

        private Rect[] place(Rect area, boolean stretch) {
            List<Rect> cells = new ArrayList<>();
            int y = area.y();
            for (int[] widths : rows) {
                // Unstretched cells keep their preferred widths as they stand.
                int[] shared = stretch ? share(area.width(), CELL_GAP, widths) : widths;
                Row row = new Row(new Rect(area.x(), y, area.width(), rowHeight), CELL_GAP);
                for (int i = 0; i < shared.length; i++) {
                    // The last stretched cell takes the rounding, so the row ends flush.
                    cells.add(stretch && i == shared.length - 1 ? row.rest() : row.cell(shared[i]));
                }
                y += rowHeight + CELL_GAP;
            }
            return cells.toArray(new Rect[0]);
        }
    }

    /** Cells sized to their labels, folding onto more rows when the width runs out. */
    public static Buttons buttons(Font font, int width, int rowHeight, String... labels) {
        int[] wants = new int[labels.length];
        // A label wider than the whole width is capped to it, so it sits alone on its row.
        for (int i = 0; i < labels.length; i++) wants[i] = Math.min(width, buttonWidth(font, labels[i]));
        List<int[]> rows = new ArrayList<>();
        List<Integer> row = new ArrayList<>();
        int used = 0;
        for (int want : wants) {
            // The gap counts only between cells: cells of 60 and 70 take 134.
            int add = row.isEmpty() ? want : CELL_GAP + want;
            // A row's first cell is always placed, so every row holds at least one cell and the
            // loop always ends.
            if (!row.isEmpty() && used + add > width) {
                rows.add(row.stream().mapToInt(Integer::intValue).toArray());
                row.clear();
                add = want;
                used = 0;
            }
            row.add(want);
            used += add;
        }
        if (!row.isEmpty()) rows.add(row.stream().mapToInt(Integer::intValue).toArray());
        return new Buttons(rowHeight, rows);
    }

    /**
     * Cells of one width, as many to a row as the widest label allows; the rows then share the
     * width evenly.
     */
    public static Buttons even(Font font, int width, int rowHeight, String... labels) {
        int widest = 0;
        for (String label : labels) widest = Math.max(widest, buttonWidth(font, label));
        // No labels give no rows, so the height is zero; perRow is set to 1 only to avoid a zero
        // step.
        int perRow = labels.length == 0 ? 1
                : Math.max(1, Math.min(labels.length, (width + CELL_GAP) / Math.max(1, widest + CELL_GAP)));
        List<int[]> rows = new ArrayList<>();
        for (int start = 0; start < labels.length; start += perRow) {
            int count = Math.min(perRow, labels.length - start);
            int[] widths = new int[count];
            // Equal preferences, so fill shares the row out evenly.
            java.util.Arrays.fill(widths, 1);
            rows.add(widths);
        }
        return new Buttons(rowHeight, rows);
    }

    /** A button's preferred width for its label. */
    public static int buttonWidth(Font font, String label) {
        return font.m_92895_(label) + BUTTON_PAD;
    }

    /**
     * Widths for cells that prefer {@code preferred}, sharing {@code total} less the gaps: spare room
     * is spread evenly, a shortfall taken from each in proportion.
     */
    public static int[] share(int total, int gap, int... preferred) {
        int n = preferred.length;
        int[] out = new int[n];
        if (n == 0) return out;
        // The gaps come off first; room never goes below zero.
        int room = Math.max(0, total - gap * (n - 1));
        long wanted = 0;
        for (int p : preferred) wanted += Math.max(0, p);
        int given = 0;
        for (int i = 0; i < n; i++) {
            int p = Math.max(0, preferred[i]);
            // Spare room is split evenly, not in proportion: 40 and 60 in 120 give 50 and 70. A
            // shortfall scales each: 40 and 60 in 50 give 20 and 30. The long product keeps p *
            // room from overflowing.
            out[i] = wanted <= room ? p + (int) ((room - wanted) / n)
                    : wanted == 0 ? 0 : (int) ((long) p * room / wanted);
            given += out[i];
        }
        // Rounding leftovers go to the last cell.
        out[n - 1] += Math.max(0, room - given);
        return out;
    }

    /** A toolbar's leading button and the rest of the bar (a search field), with a 6px gap. */
    public static int[] toolbarWidths(int available, int firstPreferred) {
        // The leading button gets at most half of what is left after the 6px gap: 200 available
        // with 120 preferred gives 97 and 97.
        int first = Math.min(firstPreferred, Math.max(0, (available - 6) / 2));
        return new int[] {first, Math.max(0, available - first - 6)};
    }

    // ── fitting text ───────────────────────────────────────────────────────────────────────────

    /** Whether the text is wider than {@code width}. */
    public static boolean cut(Font font, String value, int width) {
        return font.m_92895_(value) > width;
    }

    /** The text cut to {@code width}, ending in an ellipsis when it was cut. */
    public static String clip(Font font, String value, int width) {
        if (value == null) return "";
        if (!cut(font, value, width)) return value;
        // The ellipsis is reserved first; if it alone fills the width, the result is empty.
        int room = width - font.m_92895_(ELLIPSIS);
        if (room <= 0) return "";
        int end = value.length();
        while (end > 0 && font.m_92895_(value.substring(0, end)) > room) end--;
        // Trailing spaces go so the ellipsis sits against the last word.
        return value.substring(0, end).stripTrailing() + ELLIPSIS;
    }

    public static void fitted(Gfx graphics, Font font, String value, int x, int y, int width, int colour) {
        fitted(graphics, font, value, x, y, width, colour, false);
    }

    public static void fitted(Gfx graphics, Font font, String value, int x, int y, int width, int colour,
            boolean shadow) {
        // Nothing is drawn for null or empty text or a width of zero or less.
        if (width <= 0 || value == null || value.isEmpty()) return;
        graphics.text(font, clip(font, value, width), x, y, colour, shadow);
    }

    /** One line in a row, vertically centred, cut to the row. */
    public static void text(Gfx graphics, Font font, Rect row, String value, int colour) {
        fitted(graphics, font, value, row.x(), middle(row), row.width(), colour);
    }

    /** Where a 9px line sits to be centred in the row. */
    private static int middle(Rect row) {
        // A 20px row puts the text 6px down; a row shorter than 8 puts it at the top.
        return row.y() + Math.max(0, (row.height() - 8) / 2);
    }

    /**
     * A cut label sliding to show its hidden end, then back: the whole text walks through the room
     * and rests a moment at each end.
     */
    public static void sliding(Gfx graphics, Font font, String value, int x, int y, int room, int colour) {
        int over = font.m_92895_(value) - room;
        if (over <= 0) {
            graphics.text(font, value, x, y, colour);
            return;
        }
        // 25ms a pixel, with a 600ms rest at each end.
        long cycle = over * 25L * 2 + 1200;
        long t = Anim.now() % cycle;
        int shift;
        // Rest, walk left a pixel per 25ms, rest, walk back: 40px over gives a 40*25*2+1200 =
        // 3200ms cycle.
        if (t < 600) shift = 0;
        else if (t < 600 + over * 25L) shift = (int) ((t - 600) / 25);
        else if (t < 1200 + over * 25L) shift = over;
        else shift = over - (int) ((t - 1200 - over * 25L) / 25);
        // Clipped from one pixel above the line to 10 below, so only the room shows while the text
        // slides.
        graphics.enableScissor(x, y - 1, x + room, y + 10);
        graphics.text(font, value, x - shift, y, colour);
        graphics.disableScissor();
    }

    /** Offers the whole text as a tooltip while its cut form is hovered. */
    public static void offerWhole(Gfx graphics, Font font, Rect area, String whole, int width) {
        // Offered only when the whole text really was cut and the pointer is over its area.
        if (whole == null || !cut(font, whole, width) || !graphics.pointerIn(area)) return;
        graphics.offerTooltipForNextFrame(Component.m_237113_(whole), graphics.pointerX(), graphics.pointerY());
    }

    /** Word-wrapped lines; past {@code maxLines} the last shown line ends in an ellipsis. */
    public static List<String> wrap(Font font, String value, int width, int maxLines) {
        List<String> all = wrapAll(font, value, width);
        // A maxLines of zero or less means no limit.
        if (maxLines <= 0 || all.size() <= maxLines) return all;
        List<String> shown = new ArrayList<>(all.subList(0, maxLines));
        // The next line's first word never fit on the last line, so clipping the two always cuts.
        shown.set(maxLines - 1, clip(font, shown.get(maxLines - 1) + " " + all.get(maxLines), width));
        return shown;
    }

    /** How many lines the text takes, unlimited. */
    public static int lineCount(Font font, String value, int width) {
        return wrapAll(font, value, width).size();
    }

    private static List<String> wrapAll(Font font, String value, int width) {
        List<String> lines = new ArrayList<>();
        if (value == null || value.isEmpty()) return lines;
        // The -1 keeps trailing empty paragraphs, so a text ending in a newline ends with a blank
        // line.
        for (String paragraph : value.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            // Repeated spaces come through as empty words, so the extra spaces stay in the line.
            for (String word : paragraph.split(" ")) {
                String tried = line.length() == 0 ? word : line + " " + word;
                if (font.m_92895_(tried) <= width) {
                    line.setLength(0);
                    line.append(tried);
                    continue;
                }
                if (line.length() > 0) lines.add(line.toString());
                line.setLength(0);
                // A word wider than the line is broken where it runs out.
                String rest = word;
                // A single character is never broken, even when it is wider than the line. The
                // last piece of a long word starts the next line, so later words can join it.
                while (rest.length() > 1 && font.m_92895_(rest) > width) {
                    int end = rest.length() - 1;
                    while (end > 1 && font.m_92895_(rest.substring(0, end)) > width) end--;
                    lines.add(rest.substring(0, end));
                    rest = rest.substring(end);
                }
                line.append(rest);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** A wrapped paragraph down a column, as many lines as fit up to {@code maxLines}. */
    public static void paragraph(Gfx graphics, Font font, Column column, String value, int colour, int maxLines) {
        for (String line : wrap(font, value, column.width(), maxLines)) {
            // Stops at the column's bottom even before maxLines; each line takes 9px plus a 1px
            // gap.
            if (!column.fits(9)) return;
            Rect row = column.row(9, 1);
            graphics.text(font, line, row.x(), row.y(), colour);
        }
    }

    // ── the house styles ───────────────────────────────────────────────────────────────────────

    /** A section heading, in brass. */
    public static void heading(Gfx graphics, Font font, Rect row, String value) {
        fitted(graphics, font, value, row.x(), middle(row), row.width(), BRASS);
    }

    /** A field caption. */
    public static void label(Gfx graphics, Font font, Rect row, String value) {
        fitted(graphics, font, value, row.x(), middle(row), row.width(), MUTED);
    }

    /** A card's title line. */
    public static void title(Gfx graphics, Font font, Rect row, String value) {
        fitted(graphics, font, value, row.x(), middle(row), row.width(), INK);
    }

    /** A large title: double size where it fits the row, else ordinary size. */
    public static void display(Gfx graphics, Font font, Rect row, String value, int colour) {
        // Double size only when both its height and width fit; otherwise the text is cut at normal
        // size.
        if (row.height() >= Gfx.bigHeight(2) && Gfx.bigWidth(font, value, 2) <= row.width()) {
            graphics.bigText(font, value, row.x(), row.y() + (row.height() - Gfx.bigHeight(2)) / 2, colour, 2);
            return;
        }
        fitted(graphics, font, value, row.x(), middle(row), row.width(), colour);
    }

    /** A figure set flush right in its row. */
    public static void numberRight(Gfx graphics, Font font, Rect row, String value, int colour) {
        String shown = clip(font, value, row.width());
        // Clipped before measuring, so the right edge stays flush even when the figure is cut.
        graphics.text(font, shown, row.right() - font.m_92895_(shown), middle(row), colour);
    }

    /** A figure set from the left. */
    public static void number(Gfx graphics, Font font, Rect row, String value, int colour) {
        fitted(graphics, font, value, row.x(), middle(row), row.width(), colour);
    }

    /** A stat cell: the caption small above, the figure under it. */
    public static void stat(Gfx graphics, Font font, Rect cell, String label, String value, int colour) {
        fitted(graphics, font, label, cell.x(), cell.y(), cell.width(), MUTED);
        fitted(graphics, font, value, cell.x(), cell.y() + 10, cell.width(), colour);
    }

    public static int badgeWidth(Font font, String value) {
        return font.m_92895_(value) + 8;
    }

    /** A small pill: a tinted ground, a frame and the word, all in the one colour. */
    public static void badge(Gfx graphics, Font font, int x, int y, String value, int colour) {
        int w = badgeWidth(font, value);
        // The pill is 11px tall; the ground and frame use the text colour at alphas 0x30 and 0x90.
        graphics.fill(x, y, x + w, y + 11, withAlpha(colour, 0x30));
        graphics.outline(x, y, w, 11, withAlpha(colour, 0x90));
        graphics.text(font, value, x + 4, y + 2, colour);
    }

    /** A hairline across. */
    public static void divider(Gfx graphics, int x, int y, int right) {
        graphics.fill(x, y, right, y + 1, 0xFF2A2926);
    }

    /** A wash over an area, for hover. */
    public static void surface(Gfx graphics, Rect area, int argb) {
        graphics.fill(area.x(), area.y(), area.right(), area.bottom(), argb);
    }

    /** The colour with its alpha replaced (0..255). */
    public static int withAlpha(int argb, int alpha) {
        // Alpha outside 0..255 is clamped rather than wrapped; the colour's own alpha is dropped.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (argb & 0xFFFFFF);
    }

    // ── time ───────────────────────────────────────────────────────────────────────────────────

    /** A span in whole minutes, hours and minutes, or days and hours. */
    public static String duration(long millis) {
        // Negative spans read as zero and minutes are floored: 59.9 seconds is 0 minutes, 90
        // minutes is 1 hour 30, 1500 minutes is 1 day 1 hour.
        long minutes = Math.max(0, millis) / 60_000L;
        if (minutes < 60) return I18n.m_118938_("polis.time.span_minutes", minutes);
        if (minutes < 24 * 60) return I18n.m_118938_("polis.time.span_hours", minutes / 60, minutes % 60);
        return I18n.m_118938_("polis.time.span_days", minutes / (24 * 60), (minutes / 60) % 24);
    }

    /** How long before {@code now} a moment was, in its largest whole unit. */
    public static String ago(long now, long at) {
        long minutes = Math.max(0, now - at) / 60_000L;
        if (minutes < 60) return I18n.m_118938_("polis.ui.ago_minutes", minutes);
        // Each unit is floored, so 47 hours reads as 1 day; a moment after now reads as 0 minutes.
        long hours = minutes / 60;
        return hours < 24 ? I18n.m_118938_("polis.ui.ago_hours", hours) : I18n.m_118938_("polis.ui.ago_days", hours / 24);
    }
}
