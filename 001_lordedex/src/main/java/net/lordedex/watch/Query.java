package net.lordedex.watch;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

/** Which acts to read from the {@link WatchBook}: an immutable filter, narrowed step by step. */
public final class Query {
    /** Holders whose ground is read; null for any. */
    private final Set<UUID> holders;
    /** Seconds, both ends inclusive. */
    private final long from;
    private final long to;
    /** Dimensions read; null for every one the book knows. */
    private final Set<String> dimensions;
    /** Chunk corners, inclusive, or null for anywhere. */
    private final int[] box;
    /** Holders on which acts of the holder's own side are shown; null shows them everywhere. */
    private final Set<UUID> ownSeen;

    private Query(Set<UUID> holders, long from, long to, Set<String> dimensions, int[] box, Set<UUID> ownSeen) {
        this.holders = holders;
        this.from = from;
        this.to = to;
        this.dimensions = dimensions;
        this.box = box;
        this.ownSeen = ownSeen;
    }

    /** Acts on the ground of these holders (null for anyone's) between two times in seconds. */
    public static Query of(Collection<UUID> holders, long fromSeconds, long toSeconds) {
        return new Query(holders == null ? null : Set.copyOf(holders), fromSeconds, toSeconds, null, null, null);
    }

    /** Acts the holder's own side did are kept only on these holders. */
    public Query ownSeenOn(Set<UUID> holders) {
        return new Query(this.holders, from, to, dimensions, box, Set.copyOf(holders));
    }

    public Query in(Set<String> dimensions) {
        return new Query(holders, from, to, Set.copyOf(dimensions), box, ownSeen);
    }

    /** Only acts in the chunks between these corners, both inclusive. */
    public Query box(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        return new Query(holders, from, to, dimensions,
                new int[] {minChunkX, minChunkZ, maxChunkX, maxChunkZ}, ownSeen);
    }

    long from() {
        return from;
    }

    long to() {
        return to;
    }

    /** The dimensions asked for, or null for all. */
    Set<String> dimensions() {
        return dimensions;
    }

    /** Whether an act answers the query. */
    public boolean test(Act act) {
        if (act.at() < from || act.at() > to) return false;
        if (holders != null && !holders.contains(act.holder())) return false;
        if (dimensions != null && !dimensions.contains(act.dimension())) return false;
        if (box != null && (act.chunkX() < box[0] || act.chunkZ() < box[1]
                || act.chunkX() > box[2] || act.chunkZ() > box[3])) return false;
        // Flag 1 marks the holder's own side.
        return ownSeen == null || (act.flags() & 1) == 0 || ownSeen.contains(act.holder());
    }
}
