package net.lordedex.client.screen;

import net.minecraft.client.gui.Font;

/** The head line of a market board: a sentence, and an optional button at its right. */
final class BoardHead {

    private static final int HEAD_H = 18;
    private static final int GAP = 6;

    private final Rect line;
    private final Rect button;

    private BoardHead(Rect line, Rect button) {
        this.line = line;
        this.button = button;
    }

    /** Lays the head along the top of {@code rest}; no button for a null label. */
    static BoardHead lay(Font font, Rect rest, String buttonLabel) {
        Ui.Row row = new Ui.Row(rest.top(HEAD_H), GAP);
        // The button is taken from the row's right first, so the sentence gets whatever width
        // remains.
        Rect button = buttonLabel == null ? null : row.fromRight(Ui.buttonWidth(font, buttonLabel));
        return new BoardHead(row.rest(), button);
    }

    /** The list's area under the head. */
    static Rect below(Rect rest) {
        // Skips the head height plus the gap, matching the space lay takes.
        return rest.belowTop(HEAD_H + GAP);
    }

    Rect button() {
        return button;
    }

    void say(Gfx graphics, Font font, String text, int colour) {
        Ui.text(graphics, font, line, text, colour);
        Ui.offerWhole(graphics, font, line, text, line.width());
    }
}
