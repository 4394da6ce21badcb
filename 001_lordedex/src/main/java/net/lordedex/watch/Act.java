package net.lordedex.watch;

import java.util.UUID;

import net.lordedex.law.OffenceKind;

/**
 * One logged act on held ground. Times are in seconds since the epoch; {@code seq} is given by the
 * {@link WatchBook} when it writes the act, and is 0 until then.
 *
 * <p>Flags: 1 the actor is on the holder's side, 2 a store someone else had open at the same time,
 * 4 a folded run of unattributed changes, 8 a visit was charged.
 *
 * @param before  the block state before, or empty when the act changed no block
 * @param after   the block state after, or empty
 * @param offence the charged visit's id, or 0
 * @param payload the block entity or item data, or null
 */
public record Act(long seq, long at, String dimension, int x, int y, int z, UUID holder, Actor actor,
        OffenceKind kind, String before, String after, String what, int amount, long offence, int flags,
        byte[] payload) {

    public Act {
        before = before == null ? "" : before;
        after = after == null ? "" : after;
        what = what == null ? "" : what;
    }

    /** The same act under the sequence number the book gave it. */
    Act numbered(long number) {
        return new Act(number, at, dimension, x, y, z, holder, actor, kind, before, after, what, amount, offence,
                flags, payload);
    }

    public int chunkX() {
        return x >> 4;
    }

    public int chunkZ() {
        return z >> 4;
    }

    /** Whether a block state actually changed: both states are known and they differ. */
    public boolean changedBlock() {
        return !before.isEmpty() && !after.isEmpty() && !before.equals(after);
    }

    /** The doer's key, {@code kind/type/person}, as the rows carry it. */
    public static String label(Actor actor) {
        return actor == null ? "" : actor.key();
    }
}
