package net.lordedex.post;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A sliding allowance per key: at most {@code perWindow} admissions within any window, with the
 * last value left for each key. Past {@code cap} keys the longest-idle one is forgotten.
 */
public final class Pace<T> {

    private final int perWindow;
    private final long windowMillis;
    private final Map<String, Slot<T>> slots;

    private static final class Slot<T> {
        final ArrayDeque<Long> times = new ArrayDeque<>();
        T last;
    }

    public Pace(int perWindow, long windowMillis, int cap) {
        this.perWindow = perWindow;
        this.windowMillis = windowMillis;
        // Access order, so the eldest entry is the one used least recently.
        this.slots = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Slot<T>> eldest) {
                // Checked after each insert, so at most cap keys remain. The least recently used
                // key goes, with its times and last value.
                return size() > cap;
            }
        };
    }

    /** Whether one more is allowed for the key now; an admission is counted. */
    public boolean admit(String key, long now) {
        // An unseen key starts a slot, which may push out the least recently used one.
        Slot<T> slot = slots.computeIfAbsent(key, k -> new Slot<>());
        while (!slot.times.isEmpty() && now - slot.times.peekFirst() >= windowMillis) slot.times.pollFirst();
        // With 3 per 60,000 ms, admissions at 0, 10 and 20 refuse one at 50 but allow one at
        // 60,000. A refusal is not recorded, so it does not lengthen the wait.
        if (slot.times.size() >= perWindow) return false;
        slot.times.addLast(now);
        return true;
    }

    /** The last value left for the key, or null. */
    public T last(String key) {
        // A get on an access-ordered map counts as a use, so reading last also keeps the key from
        // being forgotten.
        Slot<T> slot = slots.get(key);
        return slot == null ? null : slot.last;
    }

    public void left(String key, T value) {
        slots.computeIfAbsent(key, k -> new Slot<>()).last = value;
    }

    public void clear() {
        slots.clear();
    }
}
