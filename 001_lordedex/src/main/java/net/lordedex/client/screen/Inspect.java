package net.lordedex.client.screen;

import java.util.HashSet;
import java.util.Set;

import net.lordedex.PolisMod;
import net.lordedex.client.Settings;

/**
 * The layout inspector, on while {@link Settings#inspect()}: every label cut short is ringed in
 * red, and each cut label and each column line dropped for want of room is logged once per laid
 * size.
 */
final class Inspect {

    private Inspect() {
    }

    /** What was already logged at this size, so a frame does not log it again. */
    private static final Set<String> SEEN = new HashSet<>();

    /** The laid-out size changed: what was logged describes a size no longer shown. */
    static void reset() {
        SEEN.clear();
    }

    /** A column line that had no room. */
    static void dropped(String value) {
        if (Settings.inspect() && SEEN.add("dropped:" + value))
            PolisMod.LOGGER.info("[polis-inspect] dropped line: {}", value);
    }

    /** A button label cut to {@code room} of the {@code fullWidth} it needs. */
    static void cut(Gfx graphics, Rect where, String full, int room, int fullWidth) {
        if (!Settings.inspect()) return;
        // The red frame is drawn every frame while inspecting, but logging happens once per label
        // and width.
        Skin.frame(graphics, where, 0xFFFF5050);
        // The width is part of the key, so the same label cut at a new width is logged again.
        if (SEEN.add("cut:" + full + "@" + where.width()))
            PolisMod.LOGGER.info("[polis-inspect] cut label: {} ({} of {} px)", full, room, fullWidth);
    }
}
