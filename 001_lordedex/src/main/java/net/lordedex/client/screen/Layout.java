package net.lordedex.client.screen;

/** How much room the menu has, from its scaled width. */
enum Layout {
    /** Narrow: the rail folds by default. */
    COMPACT,
    REGULAR;

    /** Below this many gui pixels a layout is compact. */
    private static final int COMPACT_BELOW = 400;

    static Layout of(int screenWidth) {
        // A width of 399 is compact; 400 and up is regular.
        return screenWidth < COMPACT_BELOW ? COMPACT : REGULAR;
    }
}
