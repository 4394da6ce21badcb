package net.lordedex.post;

import java.util.ArrayList;
import java.util.List;

/** A person's filed notes, oldest first, and when they last read them. */
public final class Inbox {

    /** Notes kept; past this the oldest drop off and are counted. */
    private static final int KEPT = 200;

    /** How long a note stays open for the same note to fold into it. */
    private static final long FOLD_MILLIS = 60L * 60L * 1000L;

    private List<Entry> entries = new ArrayList<>();
    private long seenAt;
    private int dropped;

    public List<Entry> entries() { return entries; }

    public long seenAt() { return seenAt; }

    /** Notes that fell off the end since the inbox began. */
    public int dropped() { return dropped; }

    /** Notes that came after the inbox was last opened. */
    public int unread() {
        int count = 0;
        // Strictly after, so a note stamped at the very moment of reading counts as read.
        for (Entry entry : entries) if (entry.at() > seenAt) count++;
        return count;
    }

    public void seen(long now) {
        // Never moves back, so an out-of-order call cannot make read notes unread again.
        seenAt = Math.max(seenAt, now);
    }

    /** Whether this very entry is still filed here. */
    public boolean holds(Entry entry) {
        // Matched by identity, since Entry does not override equals.
        for (Entry held : entries) if (held == entry) return true;
        return false;
    }

    /**
     * The newest note with the same key, link and weight filed within the fold window, or null.
     * The tokens may differ: folding brings them up to date.
     */
    public Entry recent(String key, String name, List<String> tokens, boolean grave, long now) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            // Notes are oldest first, so once one falls outside the window every earlier one does
            // too.
            if (now - entry.at() >= FOLD_MILLIS) break;
            if (entry.key().equals(key) && entry.name().equals(name) && entry.grave() == grave) return entry;
        }
        return null;
    }

    /** Moves the entry to the newest place. */
    public void raise(Entry entry) {
        // Does nothing when the entry is no longer filed, such as after it dropped off the end.
        if (entries.remove(entry)) entries.add(entry);
    }

    public void file(Entry entry) {
        entries.add(entry);
        // Each removal is counted in dropped.
        while (entries.size() > KEPT) {
            entries.remove(0);
            dropped++;
        }
    }
}
