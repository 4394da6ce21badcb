package net.lordedex.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * A figure with its caption above and an optional line under it, on a plate. The figure is drawn
 * at double size when the tile is tall enough for it.
 */
final class StatTile {

    private StatTile() {
    }

    private static final int PAD_X = 6;
    private static final int PAD_Y = 5;

    /** What a tile says; {@code sub} may be null. */
    record Spec(String caption, String figure, int figureColour, String sub) {
        static Spec of(String caption, String figure, int figureColour, String sub) {
            return new Spec(caption, figure, figureColour, sub);
        }
    }

    /** Caption, gap, a double-size figure and, with a sub line, its gap and line. */
    static int height(boolean withSub) {
        // Without a sub line this is 22 plus the double-size figure height; with one it is 12
        // more.
        return PAD_Y + 9 + 3 + Gfx.bigHeight(2) + (withSub ? 3 + 9 : 0) + PAD_Y;
    }

    /** The caption's row; {@code keep} is room held back at its right. */
    static Rect captionRow(Rect tile, int keep) {
        return new Rect(tile.x() + PAD_X, tile.y() + PAD_Y, Math.max(0, tile.width() - PAD_X * 2 - keep), 9);
    }

    static void draw(Gfx graphics, Font font, Rect tile, Spec spec) {
        draw(graphics, font, tile, spec, 0);
    }

    static void draw(Gfx graphics, Font font, Rect tile, Spec spec, int keep) {
        Skin.plate(graphics, tile);
        body(graphics, font, tile, spec, keep);
    }

    private static void body(Gfx graphics, Font font, Rect tile, Spec spec, int keep) {
        Rect caption = captionRow(tile, keep);
        Ui.fitted(graphics, font, spec.caption(), caption.x(), caption.y(), caption.width(), 0xFF8F8A7F);
        // Room ignores keep, so the figure and sub line may run under the caption's held-back
        // space.
        int room = tile.width() - PAD_X * 2;
        int figureY = caption.bottom() + 3;
        // Double size needs both the no-sub height and a double-width figure that fits in room;
        // otherwise the figure is fitted at normal size.
        boolean big = tile.height() >= height(false) && Gfx.bigWidth(font, spec.figure(), 2) <= room;
        if (big) {
            graphics.bigText(font, spec.figure(), caption.x(), figureY, spec.figureColour(), 2);
        } else {
            Ui.fitted(graphics, font, spec.figure(), caption.x(), figureY, room, spec.figureColour());
        }
        // The sub line sits under whichever size was drawn and is dropped if it would pass the
        // tile's bottom.
        int subY = figureY + (big ? Gfx.bigHeight(2) : 9) + 3;
        if (spec.sub() != null && subY + 9 <= tile.bottom())
            Ui.fitted(graphics, font, spec.sub(), caption.x(), subY, room, 0xFFA6A196);
    }

    /** The tile as a button: the same face, lifting on hover. */
    static CardButton button(Font font, Rect tile, Spec spec, Component label, Runnable onPress) {
        // Draws only the body at the tile's rect; the card button paints the surface and lift
        // itself.
        return new CardButton(tile, label, CardButton.Surface.RAISED,
                (graphics, body, lit) -> StatTile.body(graphics, font, tile, spec, 0), onPress);
    }
}
