package net.lordedex.server;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.lordedex.law.OffenceKind;
import net.lordedex.watch.Actor;
import net.lordedex.watch.ChangeFold;
import net.lordedex.watch.HopperTally;
import net.lordedex.watch.Pourers;

/**
 * Hooks for block, fluid and hopper changes. Everything worth keeping is handed to the
 * {@link WatchService}, and only from the server thread the watch was installed on.
 *
 * <p>Unattributed block changes are only noted by {@link #anyChange}; {@link #tick} folds them
 * into net changes through the {@link ChangeFold} and, once a minute, writes the hopper moves and
 * the folded changes.
 *
 * <p>Skipped while no watch is installed.
 */
public final class Witness {

    private static WatchService watch;
    /** The server thread, set when the watch is installed; the hooks off it never act. */
    private static Thread serverThread;
    /** Whether unattributed edits are folded into net changes. */
    private static boolean everyChange;
    /** Supplies the current land version; read every tick. */
    private static LongSupplier landSource = () -> 0L;
    /** The land version as last read. */
    private static long landVersion = Long.MIN_VALUE;
    /** Folds repeated unattributed edits at one place into net changes. */
    private static final ChangeFold<Change> FOLD = new ChangeFold<>();
    /** Hopper-carried goods since the last minute; written once a minute. */
    private static final HopperTally HOPPERS = new HopperTally();
    /** Who poured fluid, by place and time; carried downstream as it flows. */
    private static final Pourers POURERS = new Pourers();
    /** Each level's dimension key, derived once. */
    private static final Map<Level, String> DIMENSIONS = new IdentityHashMap<>();
    /** Edits heard since the last tick, and those handed over to be offered to the fold on the next. */
    private static List<Change> heard = new ArrayList<>();
    private static List<Change> pending = new ArrayList<>();
    /** The last minute since the unix epoch that {@link #tick} handled. */
    private static long minute;

    /** The level and source of the spreading in force. */
    private static Level flowLevel;
    private static long flowFrom;

    /** A block change heard by {@link #anyChange}, waiting to be folded. */
    private record Change(Level level, long pos, BlockState was, BlockState now) {}

    /** What was at a place before the change, held over the gap until the change has been made. */
    public record Before(Level level, BlockPos at, BlockState state, byte[] payload) {}

    private Witness() {}

    /** A hopper move in progress: both ends and the hopper's contents before it moved. */
    public record Hop(String dimension, BlockPos from, BlockPos to, Container hopper, boolean out,
            Item[] items, int[] counts) {}

    /** Install the watch for a session, or clear it with {@code null}, and with it everything heard so far. */
    public static void install(WatchService archive, boolean everyBlockChange, LongSupplier landVersion) {
        watch = archive;
        // Folding is off whenever the watch is cleared, whatever was asked for.
        everyChange = archive != null && everyBlockChange;
        // Only the installing thread may act: hooks fired on any other thread are ignored.
        serverThread = archive == null ? null : Thread.currentThread();
        // Without a supplier the land version stays at zero; it is read once now so it holds a
        // value before the first tick.
        landSource = landVersion == null ? () -> 0L : landVersion;
        Witness.landVersion = landSource.getAsLong();
        FOLD.clear();
        HOPPERS.drain();
        POURERS.clear();
        DIMENSIONS.clear();
        // Fresh lists, so edits heard under the previous watch are never offered under this one.
        heard = new ArrayList<>();
        pending = new ArrayList<>();
        flowLevel = null;
    }

    /** Install, or clear, the watch without folding every block change. */
    public static void install(WatchService archive) {
        install(archive, false, null);
    }

    /** A block change from a named source, handed to the watch unless it is client-side or nothing changed. */
    public static void changed(Level level, BlockPos at, BlockState before, BlockState after, String source) {
        // Compared by identity: block states are shared instances, so an unchanged state is the
        // same object.
        if (watch == null || level == null || level.m_5776_() || before == after) return;
        watch.natural(level, at, before, after, source);
    }

    /** The state at a place before something is about to change it, or null when the place has no holder. */
    public static Before before(Level level, BlockPos at, boolean payload) {
        // Places without a holder are not snapshotted, so after and its callers write nothing for
        // them.
        if (!onServer(level) || watch.holderAt(dimensionOf(level), at.m_123341_(), at.m_123343_()) == null) return null;
        var state = level.m_8055_(at);
        // The block entity's contents go with it, so the record says what sat inside.
        var held = payload && state.m_155947_() ? WatchService.payloadOf(level, at) : null;
        return new Before(level, at.m_7949_(), state, held);
    }

    /** Write the change made since {@code before}, if it is worth writing. */
    public static void after(Before before, Actor actor, OffenceKind kind) {
        // A null before stands for an unheld place or a call off the server thread, so there is
        // nothing to write.
        if (before == null || watch == null) return;
        var now = before.level().m_8055_(before.at());
        if (!worthWriting(before.state(), now)) return;
        watch.changed(actor, before.level(), before.at(), kind, before.state(), now, before.payload(), 1, 0);
    }

    /** A block burnt away by fire. */
    public static void burnt(Before before) {
        after(before, Actor.nature("#fire", null, ""), OffenceKind.BLOCK_BURNT);
    }

    /** A block carried off by a contraption. */
    public static void carried(Before before) {
        after(before, Actor.nature("#contraption", null, ""), OffenceKind.BLOCK_MOVED);
    }

    /** A block a contraption broke. */
    public static void crushed(Before before) {
        after(before, Actor.nature("#contraption", null, ""), OffenceKind.BLOCK_BROKEN);
    }

    /** A block a machine broke, answered for by the given machine or else a generic one. */
    public static void machineBroke(Before before, Actor machine) {
        after(before, machine != null ? machine : Actor.machine("create:machine", "create:machine", null, ""),
                OffenceKind.BLOCK_BROKEN);
    }

    /** A change of blocks, as opposed to the same block wearing another state or none to speak of. */
    private static boolean worthWriting(BlockState was, BlockState now) {
        // The same block in another state, such as a rotated or lit one, counts as no change at
        // all.
        if (was == now || was.m_60734_() == now.m_60734_()) return false;
        // Air, liquid or fire giving way to one another: nothing was taken.
        return !hollow(was) || !hollow(now);
    }

    /** A place holding nothing worth owning: air, liquid, and fire. */
    private static boolean hollow(BlockState state) {
        return state.m_60795_() || state.m_60734_() instanceof LiquidBlock
                || state.m_60734_() instanceof BaseFireBlock;
    }

    /** Note who poured the fluid held at a place. */
    public static void poured(Level level, BlockPos at, UUID who) {
        if (onServer(level)) POURERS.put(level, at.m_121878_(), who, System.currentTimeMillis());
    }

    /** Note the place a fluid spreads from, returning the previous one so it can be restored. */
    public static long spreading(Level level, BlockPos from) {
        // Spreads can nest; the caller keeps the returned source and passes it to spread to
        // restore the outer one when the inner spread ends.
        var was = flowFrom;
        flowLevel = level;
        flowFrom = from.m_121878_();
        return was;
    }

    /** Close the spreading {@link #spreading} opened, restoring the one it interrupted. */
    public static void spread(long previous) {
        flowFrom = previous;
    }

    /** Note fluid taking a place that held something, passing the pourer on downstream. */
    public static void flowed(LevelAccessor accessor, BlockPos at, BlockState was) {
        if (!(accessor instanceof Level level) || !onServer(level)) return;
        // Carry the pourer from the spreading source to this place.
        UUID pourer = null;
        // The pourer is only looked up while a spread on this same level is in force; otherwise
        // flowFrom could name a place on another level.
        if (!POURERS.none() && level == flowLevel) {
            var now = System.currentTimeMillis();
            pourer = POURERS.at(level, flowFrom, now);
            if (pourer != null) POURERS.put(level, at.m_121878_(), pourer, now);
        }
        // The pourer is carried on even when the lost block was hollow, so fluid over open ground
        // still passes its pourer further downstream.
        if (hollow(was)) return; // Losing air, liquid or fire costs nothing.
        var now = level.m_8055_(at);
        if (!worthWriting(was, now)) return;
        watch.changed(Actor.nature("#flow", pourer, pourer == null ? "" : Actors.nameOf(pourer)), level, at,
                OffenceKind.FLOWED_OVER, was, now, null, 1, 0);
    }

    /**
     * Snapshot a hopper before it moves items between {@code from} and {@code to}, or null when
     * both ends are in one chunk or have the same holder.
     */
    public static Hop hop(Level level, BlockPos from, BlockPos to, Container hopper, boolean out) {
        // Both ends in one chunk share a holder.
        if (from.m_123341_() >> 4 == to.m_123341_() >> 4 && from.m_123343_() >> 4 == to.m_123343_() >> 4) return null;
        if (!onServer(level)) return null;
        var dimension = dimensionOf(level);
        var source = watch.holderAt(dimension, from.m_123341_(), from.m_123343_());
        var destination = watch.holderAt(dimension, to.m_123341_(), to.m_123343_());
        // Equal holders, including both ends having none, mean goods stayed with one owner, so the
        // move is not tallied.
        if (Objects.equals(source, destination)) return null;
        // Copy the hopper's contents to compare with after the move.
        int size = hopper.m_6643_();
        var items = new Item[size];
        var counts = new int[size];
        for (int slot = 0; slot < size; slot++) {
            ItemStack stack = hopper.m_8020_(slot);
            items[slot] = stack.m_41720_();
            counts[slot] = stack.m_41613_();
        }
        return new Hop(dimension, from.m_7949_(), to.m_7949_(), hopper, out, items, counts);
    }

    /** Count what a hop moved, once the move has happened. */
    public static void hopped(Hop hop) {
        if (hop == null) return;
        // The difference between the contents before and after, signed by direction, is what moved.
        var moved = new LinkedHashMap<Item, Integer>();
        // Taking stock out of the hopper counts the before contents as positive and the after
        // contents as negative; feeding it in reverses both, so a positive net is always what
        // crossed from one end to the other.
        int sign = hop.out() ? 1 : -1;
        for (int slot = 0; slot < hop.items().length; slot++) {
            // Slots are merged by item, so stacks of one item split over several slots net out
            // together; a slot filled with a different item counts as one item leaving and another
            // arriving.
            moved.merge(hop.items()[slot], sign * hop.counts()[slot], Integer::sum);
        }
        for (int slot = 0; slot < hop.items().length; slot++) {
            var stack = hop.hopper().m_8020_(slot);
            moved.merge(stack.m_41720_(), -sign * stack.m_41613_(), Integer::sum);
        }
        for (var each : moved.entrySet()) {
            // Air is the hole left in the buffer, not an item in it: there is nothing to write.
            if (each.getValue() > 0 && each.getKey() != Items.f_41852_) {
                HOPPERS.add(hop.dimension(), hop.from().m_121878_(), hop.to().m_121878_(),
                        String.valueOf(BuiltInRegistries.f_257033_.m_7981_(each.getKey())), each.getValue());
            }
        }
    }

    /** Whether every block change is folded and written. */
    public static boolean everyChange() {
        return everyChange;
    }

    /** The land version as last read. */
    public static long landVersion() {
        return landVersion;
    }

    /** Whether the chunk at these coordinates has a holder. */
    public static boolean holds(Level level, int chunkX, int chunkZ) {
        // Shifting by four turns the chunk coordinate into its first block, so chunk 2 is checked
        // at block 32.
        return onServer(level) && watch.holderAt(dimensionOf(level), chunkX << 4, chunkZ << 4) != null;
    }

    /** Note a block change made on the server thread, to be folded on a later tick. */
    public static void anyChange(Level level, BlockPos at, BlockState was, BlockState now) {
        // The thread check also drops every edit while no watch is installed, since serverThread
        // is then null.
        if (Thread.currentThread() != serverThread || !worthWriting(was, now)) return;
        heard.add(new Change(level, at.m_121878_(), was, now));
    }

    /** Mark a place as claimed so the fold does not write its unattributed edits. */
    static void claim(String dimension, int x, int y, int z) {
        // Claims matter only while unattributed edits are folded; otherwise nothing would read
        // them.
        if (everyChange) FOLD.claim(dimension, BlockPos.m_121882_(x, y, z));
    }

    /**
     * Run every server tick: offer the edits heard on the previous tick to the fold, and once a
     * minute write the hopper moves and the folded changes.
     */
    public static void tick() {
        if (watch == null) return;
        landVersion = landSource.getAsLong();
        long now = System.currentTimeMillis();
        if (everyChange) {
            // Edits not claimed and accepted by the fold are written straight away.
            for (var change : pending) {
                var dimension = dimensionOf(change.level());
                if (!FOLD.claimed(dimension, change.pos())
                        && FOLD.offer(dimension, change.pos(), now, change)) {
                    write(change.level(), change.pos(), change.was(), change.now(), 1, 0);
                }
            }
            pending.clear();
            // Swap rather than reallocate: the cleared pending list becomes the new heard list, so
            // edits heard this tick are offered on the next one, a tick after they were made.
            var turned = pending;
            pending = heard;
            heard = turned;
            FOLD.turn();
        }
        // Whole minutes since the epoch: at now = 125000 ms this is 2, so the hopper tally and the
        // fold are flushed at most once per change of minute, on the first tick after the
        // boundary.
        long thisMinute = now / 60000L;
        if (thisMinute == minute) return;
        minute = thisMinute;

        for (var line : HOPPERS.drain()) {
            watch.itemsMoved(line.dimension(), BlockPos.m_122022_(line.from()), BlockPos.m_122022_(line.to()), line.item(), line.count());
        }
        // Repeated edits at one place are written as one net change.
        if (everyChange) {
            // A folded run is written with its first before-state, its last after-state and its
            // repeat count, so edits that cancel out still surface as one record.
            for (var folded : FOLD.close(now)) {
                write(folded.last().level(), folded.pos(), folded.first().was(),
                        folded.last().now(), folded.repeats(), 4);
            }
        }
    }

    /** Write a net change at a place, attributed to the world. */
    private static void write(Level level, long pos, BlockState was, BlockState now, int amount, int flags) {
        watch.changed(Actor.nature("#world", null, ""), level, BlockPos.m_122022_(pos),
                OffenceKind.BLOCK_CHANGED, was, now, null, amount, flags);
    }

    /** A change happening on the server thread, on a watched level. */
    private static boolean onServer(Level level) {
        return watch != null && level != null && !level.m_5776_() && Thread.currentThread() == serverThread;
    }

    /** A level's dimension key, derived once. */
    private static String dimensionOf(Level level) {
        // Keyed by identity, so each level object has its key derived once, until install clears
        // the map.
        return DIMENSIONS.computeIfAbsent(level, LandService::dimensionOf);
    }
}
