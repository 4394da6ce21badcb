package net.lordedex.server;

import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.lordedex.Vanilla;
import net.lordedex.land.Veil;

/**
 * The dark caches: registered chests on uncharted ground that refill from a
 * loot table once their season has run. The season and the table follow the
 * depth band the cache sits in. With personal loot installed, a due cache is
 * turned into a per-player box; otherwise the shared chest is refilled.
 */
public final class DarkCache {

    /**
     * One day in milliseconds; the long suffix keeps the product in long arithmetic.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60_000L;

    /** The refill season of each depth band. */
    private static final long[] SEASONS = {
            DAY_MILLIS, DAY_MILLIS * 7, DAY_MILLIS * 7,
            DAY_MILLIS * 7, DAY_MILLIS * 14, DAY_MILLIS * 14, DAY_MILLIS * 14
    };

    /** A wait in whole hours below two days, otherwise in days rounded up. */
    static Component waitOf(long millis) {
        long hours = CacheSeason.hoursOf(millis);
        // Below 48 hours the wait is shown in hours, so 47 hours reads as 47 hours rather than 2
        // days.
        if (hours < 48L) {
            return Component.m_237110_("polis.chat.cache_hours", hours);
        }
        // Days are rounded up: 49 hours gives (49 + 23) / 24 = 3 days, and exactly 48 hours gives
        // 2.
        return Component.m_237110_("polis.chat.cache_days", (hours + 23L) / 24L);
    }

    /** The longest season; stamps older than twice this are pruned. */
    private static final long LONGEST_SEASON = Arrays.stream(SEASONS).max().orElse(DAY_MILLIS);

    /** The loot table each tier fills from. */
    private static final String[] TABLES = {
            "polis:dark_cache", "polis:dark_cache_deep", "polis:dark_cache_far"
    };

    /** The loot tier of each depth band. */
    private static final int[] TIER_OF_LAYER = { 0, 0, 1, 1, 2, 2, 2 };

    private final PolisState state;
    private final LandService land;

    public DarkCache(PolisState state, LandService land) {
        // Both per-band tables are indexed by layer, so a band count that differs from either
        // table would index out of range later; failing here surfaces the mismatch at
        // construction.
        if (SEASONS.length != Veil.bands() || TIER_OF_LAYER.length != Veil.bands()) {
            throw new IllegalStateException("DarkCache has " + SEASONS.length + " seasons and "
                    + TIER_OF_LAYER.length + " tiers for " + Veil.bands() + " layers");
        }
        this.state = state;
        this.land = land;
    }

    /** What a reach did: nothing further, refilled the chest, or opened a fresh personal box. */
    public enum Reach { NOTHING, MOVED, TAKEN }

    /**
     * Handle a player reaching for the chest at {@code at}. Only registered
     * caches on uncharted ground answer.
     */
    public Reach reachedFor(ServerPlayer from, Level level, BlockPos at, Direction face) {
        BlockEntity chest;
        // A position with no block entity cannot hold loot, so the reach is ignored.
        if ((chest = level.m_7702_(at)) == null) {
            return Reach.NOTHING;
        }
        String dimension = LandService.dimensionOf(level);
        // Spectators never trigger a cache, and a sneaking player holding an item is left to the
        // item's own use.
        if (from.m_5833_()
                || (from.m_36341_() && !from.m_21205_().m_41619_())) {
            return Reach.NOTHING;
        }
        String site = keyOf(dimension, at);
        // Only positions registered through register answer; any other chest behaves normally.
        if (!state.cacheSites.contains(site)) {
            return Reach.NOTHING;
        }
        // Caches only answer outside charted land.
        if (!land.answersAt(dimension, at.m_123341_(), at.m_123343_()) && !land.elsewhere(dimension)) {
            // Wall time is kept beside the drift-clock time so that waits shown to players can be
            // converted back into real time.
            long wall = System.currentTimeMillis();
            long now = state.drift.now(wall);
            int layer = layerAt(dimension, at.m_123341_(), at.m_123343_());
            PersonalLoot loot = PersonalLoot.installed();
            // Personal loot takes precedence whenever it is installed; the shared stamp is still
            // the one consulted for the season.
            if (loot.present()) {
                return personal(from, level, at, face, chest, loot, layer, site, now, wall);
            }
            return shared(from, chest, layer, site, now, wall);
        }
        return Reach.NOTHING;
    }

    /** The cache at {@code key} in shared mode: one stamp, one chest for everyone. */
    private Reach shared(ServerPlayer player, BlockEntity chest, int layer, String key, long now, long wall) {
        long season = SEASONS[layer];
        Long last = state.caches.get(key);
        // When the season has not run, last is non-null, so computing the remaining wait below
        // cannot unbox null.
        if (!CacheSeason.ran(last, now, season)) {
            long driftLeft = last + season - now;
            Component count = waitOf(wallWait(driftLeft, wall));
            Herald.chat(player.m_20148_(), ChatFormatting.GRAY, "polis.chat.cache_empty", count);
            return Reach.NOTHING;
        }
        // The stamp is written only after a successful fill, so a failed fill leaves the cache due
        // for the next reach.
        if (chest instanceof RandomizableContainerBlockEntity fill
                && Vanilla.loot(chest, TABLES[TIER_OF_LAYER[layer]],
                player.m_217043_().m_188505_())) {
            fill.m_59640_(player);
            chest.m_6596_();
            stamp(key, now);
            // Right after a refill the wait shown is a full season, converted to wall time.
            Herald.chat(player.m_20148_(), ChatFormatting.GOLD, "polis.chat.cache_opened", waitOf(wallWait(season, wall)));
            Milestones.award(player, Milestone.CACHE_OPENED);
            return Reach.MOVED;
        }
        return Reach.NOTHING;
    }

    /**
     * The cache at {@code site} in personal loot mode: a due chest is turned
     * into a personal box, and each due season arms it with the tier's table.
     */
    private Reach personal(ServerPlayer player, Level level, BlockPos site, Direction face, BlockEntity chest,
                           PersonalLoot loot, int layer, String key, long now, long wall) {
        long season = SEASONS[layer];
        Long last = state.caches.get(key);
        boolean due = CacheSeason.ran(last, now, season);
        boolean fresh = false;
        // An ordinary chest becomes a personal box only when due; a chest that is already personal
        // skips the wait message and reports its own timer below.
        if (!loot.isPersonal(chest)) {
            if (!due) {
                long driftLeft = last + season - now;
                Component count = waitOf(wallWait(driftLeft, wall));
                Herald.chat(player.m_20148_(), ChatFormatting.GRAY, "polis.chat.cache_empty", count);
                return Reach.NOTHING;
            }
            if (!loot.convert(level, site)) {
                return Reach.NOTHING;
            }
            // Conversion replaces the block entity, so the stale reference is reloaded before
            // arming.
            chest = level.m_7702_(site);
            fresh = true;
        }
        if (due) {
            if (!fresh) {
                // A box converted on this reach is already new; only an existing personal box
                // needs its rolls refreshed before re-arming.
                loot.refresh(level, chest);
            }
            if (!loot.arm(chest, TABLES[TIER_OF_LAYER[layer]], player.m_217043_().m_188505_())) {
                return Reach.NOTHING;
            }
            stamp(key, now);
            // last is updated locally so the wait below counts from this refill, and so it is
            // non-null even when the cache had no stamp.
            last = now;
        }
        // When not due and already personal, last came from the stamp; a null stamp here would
        // fail on unboxing.
        long driftLeft = last + season - now;
        long wait = wallWait(driftLeft, wall);
        player.m_5661_(Component.m_237110_("polis.chat.cache_own", waitOf(wait))
                .m_130940_(ChatFormatting.GOLD), true);
        Milestones.award(player, Milestone.CACHE_OPENED);
        // A freshly converted box is opened for the player right away.
        if (fresh) {
            loot.open(player, site, face);
            return Reach.TAKEN;
        }
        // A personal box that is not due still reports the timer but counts as NOTHING so the
        // normal open proceeds.
        return due ? Reach.MOVED : Reach.NOTHING;
    }

    /** The drift-clock wait as wall time, plus whatever is left of a calm. */
    private long wallWait(long driftLeft, long wall) {
        long calmEnds = state.drift.calmEnds(wall);
        // A negative drift wait is clamped to zero, then any remaining calm is added: 2 hours left
        // plus 30 minutes of calm shows 150 minutes.
        return Math.max(0L, driftLeft) + (calmEnds > 0L ? calmEnds - wall : 0L);
    }

    /** Whether the block at {@code at} is a registered cache. */
    public boolean isSite(Level level, BlockPos at) {
        return state.cacheSites.contains(keyOf(LandService.dimensionOf(level), at));
    }

    /** What happened when a cache's registration changed. */
    public enum Site { ADDED, ALREADY, REMOVED, ABSENT, CHARTED }

    /**
     * Record {@code at} as a cache. Only chests on uncharted ground count;
     * ALREADY reports a repeated add.
     */
    public Site register(Level level, BlockPos at) {
        String dimension = LandService.dimensionOf(level);
        if (land.answersAt(dimension, at.m_123341_(), at.m_123343_()) || land.elsewhere(dimension)) {
            return Site.CHARTED;
        }
        // Set add reports false on a duplicate, which becomes ALREADY without touching state.
        return state.cacheSites.add(keyOf(dimension, at)) ? Site.ADDED : Site.ALREADY;
    }

    /** Drop {@code at} as a cache, clearing its loot table and its stamp. */
    public Site unregister(Level level, BlockPos at) {
        String key = keyOf(LandService.dimensionOf(level), at);
        BlockEntity chest;
        if ((chest = level.m_7702_(at)) != null) {
            // The loot table is cleared only when the block entity is loaded; the stamp and
            // registration are dropped regardless.
            Vanilla.unloot(chest);
        }
        state.caches.remove(key);
        return state.cacheSites.remove(key) ? Site.REMOVED : Site.ABSENT;
    }

    /** All registered cache sites. */
    public List<String> sites() {
        // A copy is returned so callers cannot change the registered set.
        return List.copyOf(state.cacheSites);
    }

    private void stamp(String key, long now) {
        state.caches.put(key, now);
        // Each stamp also prunes every stamp older than twice the longest season; with a 14-day
        // longest season that is 28 days.
        state.caches.values().removeIf(last -> now - last > 2 * LONGEST_SEASON);
    }

    private int layerAt(String dimension, int blockX, int blockZ) {
        // Bands past the last table entry are clamped to the deepest season and tier.
        return Math.min(SEASONS.length - 1, Veil.bandOf(land.depthPastLine(dimension, blockX, blockZ)));
    }

    private static String keyOf(String dimension, BlockPos at) {
        // Key format is dimension;x;y;z, so caches at the same column but a different height are
        // distinct.
        return dimension + ";" + at.m_123341_() + ";" + at.m_123342_() + ";" + at.m_123343_();
    }

}
