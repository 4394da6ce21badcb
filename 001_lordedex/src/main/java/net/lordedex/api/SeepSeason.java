package net.lordedex.api;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Locale;

/** The seeps' season: the day of the week a band's seeps breathe. */
public final class SeepSeason {

    private SeepSeason() {}

    /**
     * The translation key naming the weekday of a breath day, given as days since the epoch,
     * e.g. {@code polis.ui.weekday_monday}.
     */
    public static String dayKey(long breathDay) {
        // Epoch day 0 is 1970-01-01, a Thursday, so dayKey(0) gives "polis.ui.weekday_thursday".
        DayOfWeek day = LocalDate.ofEpochDay(breathDay).getDayOfWeek();
        // Locale.ROOT keeps the key the same whatever the player's locale is.
        return "polis.ui.weekday_" + day.name().toLowerCase(Locale.ROOT);
    }
}
