package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;

/**
 * The placeholder a screen shows where it has nothing to list yet: an
 * optional picture, a title, a wrapped hint and optional action buttons,
 * laid out and centred as one block.
 */
final class EmptyState {
    /** The picture's drawn size. */
    static final int PICTURE = 32;

    /** The widest the text is allowed to be, before it is wrapped. */
    static final int MEASURE = 220;

    private static final int HINT_LINES = 6;

    /** The opacity a picture is drawn at. */
    private static final float PICTURE_ALPHA = 0.7f;

    /**
     * The content of one state, produced by the screen that knows its own
     * game; this class knows only how to lay it down. The picture is a
     * sprite name or a drawn {@link Glyphs.Mark}; the title and hint are
     * lang keys, and the actions are lang keys for the buttons, in order.
     */
    record Spec(String sprite, Glyphs.Mark mark, String titleKey, String hintKey, String actionKey, List<String> more) {
        /** A state with at most one action. */
        Spec(String sprite, Glyphs.Mark mark, String titleKey, String hintKey, String actionKey) {
            // An action list built here is always empty; only actions() fills it.
            this(sprite, mark, titleKey, hintKey, actionKey, List.of());
        }

        /** A state with a sprite and no action. */
        static Spec of(String sprite, String titleKey, String hintKey) {
            return new Spec(sprite, null, titleKey, hintKey, null);
        }

        /** The same place with one thing you can do here. */
        Spec action(String key) {
            return new Spec(sprite, mark, titleKey, hintKey, key, more);
        }

        /** The same place with more than one thing you can do here, in
         *  the order given. */
        Spec actions(String first, String... rest) {
            return new Spec(sprite, mark, titleKey, hintKey, first, List.of(rest));
        }

        /** Every action said here, in the order they are offered; none
         *  when there is no first action. */
        List<String> actionKeys() {
            List<String> keys = new ArrayList<>();
            if (actionKey != null) {
                keys.add(actionKey);
                // Extra actions count only behind a first one: with no first action, more is
                // ignored.
                keys.addAll(more);
            }
            return keys;
        }

        /** A state whose picture is a drawn mark instead of a sprite. */
        static Spec marked(Glyphs.Mark mark, String titleKey, String hintKey) {
            return new Spec(null, mark, titleKey, hintKey, null);
        }

        boolean hasPicture() {
            return (sprite != null && !sprite.isEmpty()) || mark != null;
        }
    }

    /** Where each piece of a state sits, measured before it is drawn so
     *  the picture, the words and the action are centred as one unit. */
    record Placed(Rect picture, Rect title, List<String> hint, int hintTop, Rect action) {}

    private EmptyState() {
    }

    /**
     * Where the state's pieces sit within the area. While the whole does
     * not fit, the picture is dropped first, then the hint's lines from
     * the end, then the actions; what remains is centred vertically.
     */
    static Placed measure(Font font, Rect area, Spec spec) {
        // A 6-pixel margin on every side keeps the block off the area's edges; everything below is
        // measured against this inner rectangle.
        Rect inner = area.inset(6, 6);
        int width = Math.min(inner.width(), MEASURE);
        String hintText = spec.hintKey() == null ? "" : I18n.m_118938_(spec.hintKey());
        // The hint is wrapped to at most HINT_LINES lines, copied into a mutable list so the
        // fitting loop can drop lines from the end.
        List<String> hint = new ArrayList<>(Ui.wrap(font, hintText, width, HINT_LINES));
        boolean picture = spec.hasPicture();
        List<String> keys = spec.actionKeys();
        boolean action = !keys.isEmpty();
        int buttons = keys.size();
        // Pieces are dropped one at a time in a fixed order: picture, then hint lines, then
        // actions. The title is never dropped, so an area shorter than 9 pixels ends with the
        // break and an overflowing block.
        while (height(picture, hint.size(), action ? buttons : 0) > inner.height()) {
            if (picture) {
                picture = false;
            } else if (!hint.isEmpty()) {
                hint.remove(hint.size() - 1);
            } else if (action) {
                action = false;
            } else {
                break;
            }
        }
        int total = height(picture, hint.size(), action ? buttons : 0);
        // The block is centred in the room left over; when it still overflows, the offset is
        // clamped to zero so it starts at the inner top rather than above it.
        int top = inner.y() + Math.max(0, (inner.height() - total) / 2);
        int centre = inner.centerX();

        Rect pictureAt = null;
        if (picture) {
            pictureAt = new Rect(centre - PICTURE / 2, top, PICTURE, PICTURE);
            top += PICTURE + 10;
        }

        Rect title = new Rect(inner.x(), top, inner.width(), 9);
        top += 9;
        // The hint sits 3 pixels under the title's 9-pixel row and each line takes 10; with no
        // hint, top stays just under the title.
        int hintTop = top + 3;
        if (!hint.isEmpty()) {
            top = hintTop + hint.size() * 10;
        }

        Rect actionAt = null;
        if (action) {
            // The buttons share the width of the widest label, kept
            // within the area.
            int widest = 0;
            for (String key : keys) {
                widest = Math.max(widest, Ui.buttonWidth(font, I18n.m_118938_(key)));
            }
            int buttonWidth = Math.min(inner.width(), widest);
            // The stack height is one pitch per button less the last button's 3-pixel gap, so two
            // buttons take 2 * 21 - 3 = 39 pixels, matching height().
            actionAt = new Rect(centre - buttonWidth / 2, top + 10, buttonWidth, buttons * buttonStep() - 3);
        }

        return new Placed(pictureAt, title, hint, hintTop, actionAt);
    }

    /** The vertical pitch of one button in the action stack. */
    static int buttonStep() {
        return 21;
    }

    /**
     * Must add up exactly as measure() places things, or the fitting loop and the centring
     * disagree. For example, a picture, two hint lines and one button give 9 + 42 + 23 + 28 = 102.
     */
    private static int height(boolean picture, int hintLines, int buttons) {
        int height = 9;
        if (picture) {
            height += PICTURE + 10;
        }
        if (hintLines > 0) {
            height += 3 + hintLines * 10;
        }
        if (buttons > 0) {
            height += 10 + buttons * buttonStep() - 3;
        }
        return height;
    }

    /**
     * Lays the state down: the picture, then the title, then the hint
     * beneath it. The action area is only measured here, not drawn.
     */
    static void draw(Gfx graphics, Font font, Rect area, Spec spec) {
        Placed placed = measure(font, area, spec);
        if (placed.picture() != null) {
            Rect at = placed.picture();
            // A picture is placed only when the spec has a picture, so a missing or empty sprite
            // here means the picture is a mark.
            if (spec.sprite() == null || spec.sprite().isEmpty()) {
                // A drawn mark, in a faded ink, at twice its size.
                int ink = Ui.withAlpha(0xffa6a196, Math.round(255 * PICTURE_ALPHA));
                // The mark is drawn at twice its size, so offsets of 8 in its own units put it 16
                // pixels in, which centres a 16-unit mark in the 32-pixel box.
                graphics.scaled(at.x(), at.y(), 2, () -> Glyphs.draw(graphics, spec.mark(), 8, 8, ink));
            } else {
                // The sprite, scaled up and faded.
                graphics.scaled(at.x(), at.y(), FigureArt.DENSITY,
                        () -> graphics.icon(spec.sprite(), 0, 0, PICTURE_ALPHA));
            }
        }
        String title = I18n.m_118938_(spec.titleKey());
        Rect row = placed.title();
        // The title is centred on its own width, capped at the row's width so that a long title
        // starts at the row's left edge.
        int titleWidth = Math.min(font.m_92895_(title), row.width());
        // A long title is held inside the row rather than painted off
        // either end of it.
        Ui.fitted(graphics, font, title, row.centerX() - titleWidth / 2, row.y(), row.width(), 0xfff2efe6);
        int lineY = placed.hintTop();
        for (String line : placed.hint()) {
            graphics.centeredText(font, line, row.centerX(), lineY, 0xff8f8a7f);
            lineY += 10;
        }
    }

}
