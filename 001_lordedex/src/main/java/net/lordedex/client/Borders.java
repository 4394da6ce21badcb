package net.lordedex.client;

/**
 * Whether the border display is on. The display itself comes from whoever supplies the wall
 * hooks to {@link PolisClient#install}; it is lit by the same key press that runs their toggle.
 */
public final class Borders {

    private static boolean lit;

    private Borders() {}

    /** On only where a wall was supplied at all. */
    public static boolean lit() {
        // Toggling without a wall still flips the flag, but nothing is shown until a wall is
        // supplied.
        return PolisClient.hasWall() && lit;
    }

    /** Flipped by the border key, right after the wall's own toggle. */
    public static void toggle() {
        // Flips on every press with no other state, so two presses return the display to where it
        // was.
        lit = !lit;
    }
}
