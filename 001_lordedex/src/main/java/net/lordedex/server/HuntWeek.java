package net.lordedex.server;

import java.util.List;

/** The hunt's weekly counts, by the kinds the renegade service counts them under. */
public final class HuntWeek {

    /** Marks made, court sentences, catches, and blood payments. */
    public static final List<String> KINDS = List.of("marks", "sentences", "catches", "paid");

    /**
     * There are no instances; the class only holds the kinds.
     */
    private HuntWeek() {}
}
