package net.lordedex.client.screen;

import java.util.UUID;

import net.lordedex.client.Faces;

/** A player's face in a one-pixel frame, the frame lit green while they are online. */
final class Avatar {

    private Avatar() {
    }

    /** The framed box a face of {@code size} takes. */
    static int outer(int size) {
        return size + 2;
    }

    /** {@code x} and {@code y} name the frame's corner; the face sits one pixel in. */
    static void draw(Gfx graphics, UUID id, String name, int x, int y, int size, boolean online) {
        // With no id, the empty well is drawn in place of a framed face.
        if (id == null) {
            empty(graphics, x, y, size);
            return;
        }
        // The frame is size plus two, leaving a one-pixel border on every side of the face.
        Skin.frame(graphics, new Rect(x, y, outer(size), outer(size)), online ? 0xFF5ED3AE : 0xFF3A3935);
        Faces.draw(graphics, id, name, x + 1, y + 1, size);
    }

    /** The frame with a dark ground, for no one. */
    static void empty(Gfx graphics, int x, int y, int size) {
        Rect box = new Rect(x, y, outer(size), outer(size));
        Skin.well(graphics, box);
    }
}
