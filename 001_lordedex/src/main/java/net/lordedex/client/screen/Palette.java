package net.lordedex.client.screen;

import net.lordedex.law.OffenceKind;

/** Colours that carry a meaning of their own. */
final class Palette {

    private Palette() {
    }

    /** The stripe of an offence's severity: red for high, amber for low, grey for none. */
    static int of(OffenceKind.Severity severity) {
        // A missing severity is drawn like NONE; a switch on a null enum would throw.
        if (severity == null) return 0xFF5E5C54;
        return switch (severity) {
            case HIGH -> 0xFFD4644F;
            case LOW -> 0xFFF6B45C;
            case NONE -> 0xFF5E5C54;
        };
    }
}
