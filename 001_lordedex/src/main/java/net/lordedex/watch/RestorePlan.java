package net.lordedex.watch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Turns the logged block changes at each place into the one write that undoes them. */
public final class RestorePlan {

    private RestorePlan() {}

    /**
     * One place to put back.
     *
     * @param target the state before the first change, to put back
     * @param expect the state after the last change, which must still stand there
     * @param seqs   the acts the step undoes
     */
    public record Step(String dimension, int x, int y, int z, String target, String expect, List<Long> seqs) {}

    /**
     * The steps undoing the block changes among {@code acts}, one per place, lowest first so blocks
     * that need support get it back first.
     *
     * @param restored     sequence numbers already restored
     * @param keep         which acts to undo, or null for every one
     * @param skipRestored leave out acts already restored
     */
    public static List<Step> of(List<Act> acts, Set<Long> restored, Predicate<Act> keep, boolean skipRestored) {
        Map<String, List<Act>> byPlace = new LinkedHashMap<>();
        for (Act act : acts) {
            if (!act.changedBlock() || keep != null && !keep.test(act)) continue;
            if (skipRestored && restored != null && restored.contains(act.seq())) continue;
            byPlace.computeIfAbsent(act.dimension() + "@" + act.x() + "," + act.y() + "," + act.z(),
                    place -> new ArrayList<>()).add(act);
        }
        List<Step> steps = new ArrayList<>();
        for (List<Act> place : byPlace.values()) {
            place.sort(Comparator.comparingLong(Act::seq));
            Act first = place.get(0);
            Act last = place.get(place.size() - 1);
            // Changes that end where they began leave nothing to put back.
            if (first.before().equals(last.after())) continue;
            List<Long> seqs = new ArrayList<>(place.size());
            for (Act act : place) seqs.add(act.seq());
            steps.add(new Step(first.dimension(), first.x(), first.y(), first.z(), first.before(), last.after(),
                    List.copyOf(seqs)));
        }
        steps.sort(Comparator.comparingInt(Step::y).thenComparing(Step::dimension)
                .thenComparingInt(Step::x).thenComparingInt(Step::z));
        return steps;
    }

    /** The block id of a full state, {@code minecraft:oak_stairs[facing=east]} giving {@code minecraft:oak_stairs}. */
    public static String blockOf(String blockState) {
        if (blockState == null) return "";
        int end = blockState.length();
        int bracket = blockState.indexOf('[');
        int brace = blockState.indexOf('{');
        if (bracket >= 0) end = bracket;
        if (brace >= 0 && brace < end) end = brace;
        return blockState.substring(0, end);
    }
}
