/*
 * Builds a tooltip through chained calls: of starts it, row and text append entries in order, and
 * offer hands the card to the graphics to be drawn in the next frame. draw measures the widest
 * entry, wraps notes to that width, sizes a plate from the wrapped line count and paints the
 * heading and entries on it.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;

/** A tooltip of several lines: a heading, label/value rows and wrapped notes, drawn last. */
final class HoverCard {

    /**
     * Notes add at most this much to the card's width, and longer ones wrap; label/value rows are
     * not capped.
     */
    private static final int TEXT_MAX = 200;

    /** A row with a value is a label/value pair; without one, a note. */
    private record Line(String label, String value, int colour) {
    }

    private final String heading;
    private final List<Line> lines = new ArrayList<>();

    private HoverCard(String heading) {
        this.heading = heading;
    }

    static HoverCard of(String heading) {
        return new HoverCard(heading);
    }

    HoverCard row(String label, String value, int colour) {
        lines.add(new Line(label, value, colour));
        return this;
    }

    HoverCard text(String note) {
        lines.add(new Line(note, null, 0xFFA6A196));
        return this;
    }

    /** Asks for this card to be drawn over everything this frame. */
    void offer(Gfx graphics, int x, int y) {
        graphics.setCardForNextFrame(this, x, y);
    }

    void draw(Gfx graphics, Font font, int x, int y) {
        int width = font.m_92895_(heading);
        for (Line line : lines) {
            // A row needs its label, a 12-pixel gap and its value: a 50-pixel label with a
            // 30-pixel value asks for 92.
            width = Math.max(width, line.value() == null ? Math.min(TEXT_MAX, font.m_92895_(line.label()))
                    : font.m_92895_(line.label()) + 12 + font.m_92895_(line.value()));
        }
        List<String> shown = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (Line line : lines) {
            List<String> wrapped = line.value() == null ? Ui.wrap(font, line.label(), width, 0) : List.of(line.label());
            for (String part : wrapped) {
                shown.add(part);
                colours.add(line.colour());
                values.add(line.value());
            }
        }
        // 13 pixels for the heading, 10 per wrapped line, and 3 of padding only when any line
        // exists: two lines give 36.
        int height = 13 + shown.size() * 10 + (shown.isEmpty() ? 0 : 3);
        int left = Math.max(2, x + 10);
        // The card sits above and right of the pointer, kept at least 2 pixels from the top and
        // left edges.
        int top = Math.max(2, y - height - 4);
        Skin.plate(graphics, new Rect(left, top, width + 8, height), 0xF0161615, 0xF0121211, 0xFF3A3935);
        graphics.text(font, heading, left + 4, top + 3, 0xFFF2EFE6);
        int lineY = top + 16;
        for (int i = 0; i < shown.size(); i++) {
            String value = values.get(i);
            graphics.text(font, shown.get(i), left + 4, lineY, value == null ? colours.get(i) : 0xFF8F8A7F);
            // Values are right-aligned to the card's inner width, in the row's colour, while the
            // label is muted.
            if (value != null) graphics.text(font, value, left + 4 + width - font.m_92895_(value), lineY, colours.get(i));
            lineY += 10;
        }
    }
}
