package net.lordedex.watch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Goods hoppers carried between holders' ground, summed by place and item until drained. */
public final class HopperTally {

    /** Items carried from one place to another; places are packed block positions. */
    public record Line(String dimension, long from, long to, String item, int count) {}

    private record Key(String dimension, long from, long to, String item) {}

    private final Map<Key, Integer> counts = new LinkedHashMap<>();

    public void add(String dimension, long fromPos, long toPos, String itemId, int count) {
        counts.merge(new Key(dimension, fromPos, toPos, itemId), count, Integer::sum);
    }

    /** Everything tallied since the last drain; the tally starts again empty. */
    public Iterable<Line> drain() {
        List<Line> lines = new ArrayList<>(counts.size());
        counts.forEach((key, count) -> lines.add(new Line(key.dimension(), key.from(), key.to(), key.item(), count)));
        counts.clear();
        return lines;
    }
}
