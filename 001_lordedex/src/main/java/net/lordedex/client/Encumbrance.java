package net.lordedex.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.lordedex.PolisMod;

/**
 * Load, read off the Encumbered mod when it is installed.
 *
 * <p>Everything is found by reflection, so the game runs the same without it.
 */
public final class Encumbrance {

    private Encumbrance() {}

    private static final String OVERLAY = "com.khofonyx.encumbered.client.WeightOverlay";
    private static final String TOOLTIPS = "com.khofonyx.encumbered.client.ToolTipHandler";
    private static final String CONFIG = "com.khofonyx.encumbered.ServerConfig";
    private static final String DATA_MAPS = "com.khofonyx.encumbered.datamaps.EncumberedDataMaps";

    public static final int GRAMS_A_UNIT = 50;

    private static final double WHOLE = 1;
    /** Weights below this are written with two decimals, the rest with one. */
    private static final double TWO_PLACES_BELOW = 10;

    /** The lowest band starts at this share of the first threshold. */
    private static final double SHOWN_FROM = 0.5;
    /** A band already shown is only left below this share of its threshold. */
    private static final double FALLS_AT = 0.95;

    private static final int HIDDEN = -1;

    private static final int PERCENT = 100;
    private static final int PERCENT_CAP = 999;

    /** Whether Encumbered is there; null until first looked up. */
    private static volatile Boolean present;

    private static Method syncedWeight;
    private static Field firstStep;
    private static Field secondStep;
    private static Method configGet;
    private static Method weightOf;

    /** The band drawn at the last look. */
    private static int shown = HIDDEN;

    /** Encumbered's own classes that draw the load. */
    private static final List<Class<?>> DRAWERS = new ArrayList<>();

    /**
     * A load reading.
     *
     * @param percent share of the next threshold, capped at 999
     * @param level   the band, 0 to 2
     * @param key     translation key of the band
     */
    public record Reading(int percent, int level, String key) {}

    /**
     * The reading of a weight against the two thresholds, or null below every band.
     *
     * <p>The percent is measured against the next threshold: the first one in the
     * lowest band, the second one above it.
     */
    public static Reading read(double weight, double first, double second, int before) {
        // A threshold that is not positive turns every band off, and it also keeps the division
        // below away from zero in the lowest band.
        if (first <= 0) return null;
        int level = levelOf(weight, first, second, before);
        if (level == HIDDEN) return null;
        // For example, with thresholds 100 and 200 a weight of 150 is band 1 and reads 75 percent
        // of 200.
        double next = level >= 1 ? second : first;
        // The second threshold can still be zero or negative. The cap holds the figure to three
        // digits: 2500 against 200 would be 1250 and is written as 999.
        int percent = next <= 0 ? PERCENT_CAP
                : (int) Math.min(PERCENT_CAP, Math.floor(PERCENT * weight / next));
        return switch (level) {
            case 2 -> new Reading(percent, level, "polis.band.load_over");
            case 1 -> new Reading(percent, level, "polis.band.load_heavy");
            default -> new Reading(percent, level, "polis.band.load");
        };
    }

    /**
     * The band a weight is in, with some slack for bands at or below the one shown
     * before, so the sign does not flicker at a threshold.
     */
    private static int levelOf(double weight, double first, double second, int before) {
        // For example, thresholds 100 and 200 give steps 50, 100 and 200.
        double[] steps = {first * SHOWN_FROM, first, second};
        for (int level = steps.length - 1; level >= 0; level--) {
            double on = steps[level];
            // Bands are tried from the top down. At or below the band shown before, 95 percent of
            // the step is enough. With the first threshold at 100, 96 keeps band 1 once it is
            // shown, but needs 100 to enter it.
            if (weight >= (level <= before ? on * FALLS_AT : on)) return level;
        }
        return HIDDEN;
    }

    /** The current load, as synced by Encumbered. */
    public static Reading now() {
        if (!available()) return null;
        try {
            float weight = (float) syncedWeight.invoke(null);
            Reading load = read(weight, step(firstStep), step(secondStep), shown);
            // This band is the slack input for the next call, so it must be updated on every
            // reading.
            shown = load == null ? HIDDEN : load.level();
            return load;
        } catch (Throwable notYet) {
            // After a failed read the next reading starts without slack.
            shown = HIDDEN;
            return null;
        }
    }

    /**
     * The two thresholds, in Encumbered's own units; null when Encumbered is not
     * there or the first threshold is not positive.
     */
    public static double[] steps() {
        if (!available()) return null;
        try {
            double first = step(firstStep);
            double second = step(secondStep);
            return first > 0 ? new double[] {first, second} : null;
        } catch (Throwable notYet) {
            return null;
        }
    }

    /** The percent of the first threshold at which the sign appears. */
    public static int shownFromPercent() {
        // 0.5 × 100 = 50.
        return (int) Math.round(SHOWN_FROM * PERCENT);
    }

    /** A weight written for display. */
    public static String figureOf(double weight) {
        return figure(weight);
    }

    /** Encumbered's drawing classes, empty when it is not there. */
    public static List<Class<?>> drawers() {
        // A copy, so callers cannot change the shared list.
        return available() ? List.copyOf(DRAWERS) : List.of();
    }

    /**
     * The weight line for a stack, per item and for the whole stack when there is
     * more than one; null when it cannot be read.
     */
    public static Component tooltip(ItemStack stack) {
        if (stack.m_41619_() || !available()) return null;
        double each;
        try {
            Holder<Item> holder = BuiltInRegistries.f_257033_.m_263177_(stack.m_41720_());
            each = ((Number) weightOf.invoke(null, holder)).doubleValue();
        } catch (Throwable unread) {
            return null;
        }
        // For example, 0.25 each in a stack of 16 is written as 0.25 and 4.
        Component line = stack.m_41613_() > 1
                ? Component.m_237110_("polis.tooltip.weight_stack",
                        figure(each), figure(each * stack.m_41613_()))
                : Component.m_237110_("polis.tooltip.weight", figure(each));
        return line.m_6881_().m_130940_(ChatFormatting.GRAY);
    }

    /** A weight without trailing zeros. */
    static String figure(double weight) {
        // Whole weights have no decimals, so 3.0 is written as 3.
        if (weight % 1 == 0) return String.valueOf((long) weight);
        // Locale.ROOT keeps '.' as the decimal mark, which the trimming below matches on.
        String written = String.format(Locale.ROOT, weight < TWO_PLACES_BELOW ? "%.2f" : "%.1f", weight);
        // Zeros are trimmed only after a point, then a bare point: 2.50 becomes 2.5, and 12.04
        // becomes 12.0 and then 12.
        return written.contains(".") ? written.replaceAll("0+$", "").replaceAll("\\.$", "") : written;
    }

    private static double step(Field field) throws ReflectiveOperationException {
        // The thresholds are static fields, and their get() is expected to give a Number.
        return ((Number) configGet.invoke(field.get(null))).doubleValue();
    }

    private static boolean available() {
        // Once the answer is known, this volatile read is all it costs. Only the first lookups go
        // through the synchronized find.
        Boolean known = present;
        return known != null ? known : find();
    }

    private static synchronized boolean find() {
        // Checked again under the lock, so the reflection runs only once even when callers race.
        if (present == null) {
            try {
                Class<?> overlay = Class.forName(OVERLAY);
                Class<?> config = Class.forName(CONFIG);
                syncedWeight = overlay.getMethod("getSyncedWeight");
                firstStep = config.getField("THRESHOLD_1");
                secondStep = config.getField("THRESHOLD_2");
                // The get method is looked up on the first threshold's type and used for both
                // thresholds.
                configGet = firstStep.getType().getMethod("get");
                weightOf = Class.forName(DATA_MAPS).getMethod("getWeight", Holder.class);
                DRAWERS.add(overlay);
                DRAWERS.add(Class.forName(TOOLTIPS));
                // Set only after every handle is stored, so a reader that sees true through the
                // volatile field also sees the handles.
                present = true;
                PolisMod.LOGGER.info("Polis: Encumbered found, its load is drawn as a sign.");
            } catch (Throwable missing) {
                // The overlay may already be in the list when a later lookup fails, so it is
                // emptied again.
                DRAWERS.clear();
                present = false;
            }
        }
        return present;
    }
}
