package net.lordedex.client;

import java.util.Locale;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.screen.Gfx;
import net.lordedex.money.Currency;

/**
 * The icons of the HUD row, and the short figures written beside them.
 */
public enum HudIcon {

    RENEGADE(Side.YOU, "renegade"),

    DEBT(Side.YOU, "debt"),

    BOUNTY(Side.YOU, "bounty"),

    TIMER(Side.YOU, "timer"),

    NERVE(Side.YOU, "nerves"),

    HUNTING(Side.YOU, "hunt"),

    LOAD(Side.YOU, "load"),

    CONTAMINATED(Side.YOU, "contaminated"),

    CLOSED(Side.PLACE, "territory_closed", true),

    PAID(Side.PLACE, "territory_paid", true),

    LEAVE(Side.PLACE, "territory_leave", true),

    OPEN(Side.PLACE, "territory_open", true),

    OWN(Side.PLACE, "territory_own", true),

    CORRIDOR(Side.PLACE, "corridor", true),

    SULFUR(Side.PLACE, "sulfur"),

    OXYGEN(Side.PLACE, "oxygen"),

    CLEAN_AIR(Side.PLACE, "clean_air"),

    DARK_ZONE(Side.PLACE, "dark_zone"),

    OIL(Side.PLACE, "oil"),

    RENEGADE_BADGE(Side.CORNER, "renegade_badge"),

    REAPER(Side.CORNER, "reaper"),

    JUDGE(Side.CORNER, "parliamentarian");

    public static final int SIZE = 16;

    private static final int THOUSAND = 1000;

    /** Below this, thousands are written with one decimal. */
    private static final int TEN_THOUSAND = 10_000;

    private static final int MILLION = 1_000_000;

    private static final int TENTHS = 10;

    /**
     * Each unit is counted in the one below it: milliseconds a second, seconds a minute, minutes
     * an hour, hours a day.
     */
    private static final long SECOND = 1000;
    private static final long MINUTE = 60;
    private static final long HOUR = 60;
    private static final long DAY = 24;

    /** Where an icon sits. */
    public enum Side { YOU, PLACE, CORNER }

    private final Side side;
    private final String sprite;
    private final boolean territory;

    HudIcon(Side side, String sprite) {
        this(side, sprite, false);
    }

    HudIcon(Side side, String sprite, boolean territory) {
        this.side = side;
        this.sprite = sprite;
        this.territory = territory;
    }

    public Side side() {
        return side;
    }

    /** Whether the icon tells the standing of the territory you are in. */
    public boolean territory() {
        return territory;
    }

    /** The translation key of the icon's meaning. */
    public String meaning() {
        return "polis.hud." + name().toLowerCase(Locale.ROOT);
    }

    public void draw(Gfx g, int x, int y, float alpha) {
        g.icon("hud/" + sprite, x, y, alpha);
    }

    /** An amount of money; from a thousand on, written as a short count. */
    public static String money(int amount) {
        // A negative amount is written as 0.
        int saved = Math.max(0, amount);
        // Only amounts below a thousand go through Currency.format. From a thousand on they are
        // written as a plain short count.
        return saved < THOUSAND ? Currency.format(saved) : count(saved);
    }

    /** A count written short: thousands with one decimal below ten thousand, then whole thousands and millions. */
    public static String count(int num) {
        int fig = Math.max(0, num);
        if (fig < THOUSAND) return String.valueOf(fig);
        if (fig < TEN_THOUSAND) {
            // Truncated, never rounded: 1999 is 19 tenths, written as 1.9, and 9999 is written as
            // 9.9, not 10.0.
            int tenths = (fig / 100);
            return I18n.m_118938_("polis.figure.thousands",
                    String.format(Locale.ROOT, "%d.%d", tenths / 10, tenths % 10));
        }
        if (fig < MILLION) {
            // Also truncated: 12,999 is written as 12 thousand.
            return I18n.m_118938_("polis.figure.thousands", fig / THOUSAND);
        }
        // For example, 2,500,000 is written as 2 million.
        return I18n.m_118938_("polis.figure.millions", fig / MILLION);
    }

    /** A span of time in its largest whole unit: seconds, minutes, hours or days. */
    public static String time(long millis) {
        // Truncated to whole seconds: 59,999 ms is 59 seconds. A negative span is 0.
        long seconds = Math.max(0, millis / SECOND);
        if (seconds < MINUTE) {
            return I18n.m_118938_("polis.time.span_seconds", seconds);
        }
        long minutes = seconds / MINUTE;
        if (minutes < HOUR) {
            return I18n.m_118938_("polis.time.span_minutes", minutes);
        }
        long hours = minutes / HOUR;
        if (hours < DAY) {
            return I18n.m_118938_("polis.figure.hours", hours);
        }
        // For example, 50 hours is written as 2 days.
        return I18n.m_118938_("polis.figure.days", hours / DAY);
    }

    /** A depth in blocks; when blurred, only roughly, in whole thousands. */
    public static String depth(int blocks, boolean blurred) {
        if (blurred) {
            // A negative depth counts as 0. For example, 12,800 is about 12 thousand.
            return I18n.m_118938_("polis.figure.about",
                    I18n.m_118938_("polis.figure.thousands",
                            Math.max(0, blocks) / THOUSAND));
        }
        // Unblurred depths get the same short form, so a negative depth is written as 0.
        return count(blocks);
    }
}
