/*
 * Runs an operator's rollback of one holder's logged session in three stages: a checked request, a
 * staged preview and a budgeted apply. `preview` validates the request, registers a `Pending`
 * entry and hands `prepare` to the book reader. The callback trims positions changed meanwhile and
 * lets `planned` build a `Plan` under a random token, shown to the operator as client-only block
 * updates. `apply` moves that plan from `plans` to the `applying` queue. Each `tick` then expires
 * stale previews and writes queued spots through `put`, and `finish` reports and logs the outcome.
 * `changed` feeds live block edits into all three collections so that touched positions are never
 * overwritten, and the collections together are capped at `MAX_PLANS`.
 */
package net.lordedex.server;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.lordedex.Polis;
import net.lordedex.PolisMod;
import net.lordedex.Vanilla;
import net.lordedex.land.Title;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;
import net.lordedex.watch.Act;
import net.lordedex.watch.Actor;
import net.lordedex.watch.Query;
import net.lordedex.watch.RestorePlan;
import net.lordedex.watch.RestoreRequest;
import net.lordedex.watch.Sessions;
import net.lordedex.watch.WatchBook;

/** Previews and applies block restores of a holder's logged session for an operator. */
public final class Restorer {
    /**
     * Block tag checked on both sides of a step. A state in it counts as excluded in the preview
     * and is refused again in `put`.
     */
    private static final TagKey<Block> NOT_RESTORED =
            TagKey.m_203882_(Registries.f_256747_, Vanilla.id("not_restored"));
    /**
     * A staged preview lives 5 minutes (300,000 ms) after `Plan.made`. Both `apply` and `tick`
     * test this.
     */
    private static final long PLAN_MILLIS = 5L * 60_000L;
    /**
     * A running plan is stopped with `restore_timeout` 10 minutes after `started`, even if spots
     * remain.
     */
    private static final long APPLY_MILLIS = 10L * 60_000L;
    /**
     * 2,000,000 ns, which is 2 ms of wall time per tick, shared by every running plan.
     */
    private static final long BUDGET_NANOS = 2_000_000L;
    /**
     * Combined limit on in-flight reads, staged plans and running plans. `preview` refuses as busy
     * once the sum reaches 16.
     */
    private static final int MAX_PLANS = 16;
    private static final int FLAGS = 18;
    private static final DateTimeFormatter SPAN =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);

    private final LandService land;
    private final TrespassService trespass;
    private final WatchService watch;
    private final WatchBook book;
    private final LogService logs;
    private final SecureRandom tokens = new SecureRandom();
    /**
     * Staged previews keyed by their positive token, waiting for `apply` or expiry.
     */
    private final Map<Long, Plan> plans = new HashMap<>();
    /**
     * At most one in-flight read per operator UUID. The callback compares entries by identity to
     * detect that a result is stale.
     */
    private final Map<UUID, Pending> pending = new HashMap<>();
    /**
     * Running plans in FIFO order. `tick` walks from the front, so earlier plans take their time
     * share first.
     */
    private final Deque<Plan> applying = new ArrayDeque<>();

    /**
     * One block to write. `expect` is the state string the live block must still show, and `seqs`
     * are the log entries marked restored after the write.
     */
    private record Spot(ServerLevel level, BlockPos at, BlockState target,
                        String expect, List<Long> seqs) {
        /** Returns the coordinate key used for conflict checks. */
        String key() {
            // Uses the same format as `position`, so keys built from an `Act` in `changed` match,
            // e.g. "dim@10,64,-3".
            return position(LandService.dimensionOf(level), at.m_123341_(), at.m_123342_(), at.m_123343_());
        }
    }

    /**
     * `conflicts` counts steps dropped for later changes. `tooLarge` comes with an empty list when
     * more than 4096 steps were produced.
     */
    private record Prepared(List<RestorePlan.Step> steps, int conflicts, boolean tooLarge) {}

    /**
     * `changed` collects keys the holder touched while the read was running.
     */
    private record Pending(RestoreRequest request, Sessions.Ref ref, Set<String> changed) {}

    /**
     * Mutable state of one restore from preview to finish. `preview` stays intact for `unshow`,
     * while `blocks` is drained as spots are written or dropped.
     */
    private static final class Plan {
        final long token;
        final UUID owner;
        final String ownerName;
        final UUID holder;
        final RestoreRequest request;
        /**
         * Refreshed by `tick` to the live player object, because a reconnect yields a new
         * instance.
         */
        ServerPlayer connection;
        final ServerLevel previewLevel;
        final List<Spot> preview;
        final Deque<Spot> blocks;
        /**
         * `positions` holds every previewed key and drives matching in `changed`. `changed` holds
         * keys edited since planning, and `put` rejects those.
         */
        final Set<String> positions = new HashSet<>();
        final Set<String> changed = new HashSet<>();
        /**
         * `made` drives preview expiry, `started` is set by `apply`, and `reported` throttles
         * progress packets to one per second.
         */
        final long made = System.currentTimeMillis();
        long started;
        long reported;
        int done;
        int removed;
        int conflicts;

        Plan(long token, ServerPlayer owner, UUID holder, RestoreRequest request,
             List<Spot> preview, int conflicts) {
            this.token = token;
            this.owner = owner.m_20148_();
            this.ownerName = owner.m_36316_().getName();
            this.holder = holder;
            this.request = request;
            this.connection = owner;
            this.previewLevel = (ServerLevel) owner.m_9236_();
            // The copy is kept apart from `blocks`, so draining the queue never loses the list
            // `unshow` needs.
            this.preview = List.copyOf(preview);
            this.blocks = new ArrayDeque<>(preview);
            this.conflicts = conflicts;
            for (Spot spot : preview) positions.add(spot.key());
        }
    }

    /** Creates the restore coordinator over the shared command services. */
    public Restorer(LandService land, TrespassService trespass, WatchService watch,
                    WatchBook book, LogService logs) {
        this.land = land;
        this.trespass = trespass;
        this.watch = watch;
        this.book = book;
        this.logs = logs;
    }

    /** Marks only a concrete server block-state change as live-world conflict. */
    public void changed(Act act) {
        // Precedence makes this return for non-block acts, or when all three collections are
        // empty.
        if (!act.changedBlock() || pending.isEmpty() && plans.isEmpty() && applying.isEmpty()) return;
        String key = position(act.dimension(), act.x(), act.y(), act.z());
        // Steps are not known during a read, so any edit by the same holder in the same dimension
        // inside the request area is recorded. `withoutChanged` later drops steps at those keys.
        for (Pending reading : pending.values()) {
            if (reading.ref().holder().equals(act.holder())
                    && reading.ref().dimension().equals(act.dimension())
                    && reading.request().containsPosition(act)) {
                reading.changed().add(key);
            }
        }
        // Staged and running plans match by exact key, whoever made the edit.
        for (Plan plan : plans.values()) if (plan.positions.contains(key)) plan.changed.add(key);
        for (Plan plan : applying) if (plan.positions.contains(key)) plan.changed.add(key);
    }

    /** Checks a restore request and reads its steps off-thread before building a preview. */
    public void preview(ServerPlayer player, String request) {
        RestoreRequest decoded = RestoreRequest.read(request);
        // If decoding fails, the id is the text before the first ';' so the refusal still names a
        // session. `String.valueOf` turns a null request into "null".
        String id = decoded == null ? String.valueOf(request).split(";", -1)[0] : decoded.sessionId();
        if (!LogAccess.restores(player)) {
            refuse(player, id, "polis.err.restore_admin");
            return;
        }
        // Runs after the permission check, so an old preview is dropped and unshown even if this
        // request is then refused.
        forgetPreview(player);
        if (decoded == null) {
            refuse(player, id, "polis.err.restore_request");
            return;
        }
        // Refuses while the book is not settled, while the player already has a read in flight or
        // a running restore, or once the global cap is reached.
        if (!book.settled() || pending.containsKey(player.m_20148_()) || busy(player.m_20148_())
                || pending.size() + plans.size() + applying.size() >= MAX_PLANS) {
            refuse(player, id, "polis.err.restore_busy");
            return;
        }
        Sessions.Ref ref = Sessions.read(id);
        // The window must lie inside the session, must not end in the future, and must start at
        // most 30 days (2,592,000 s) ago. For example, with now at 3,000,000 s, `from` must be at
        // least 408,000.
        if (decoded.from() < ref.from() || decoded.to() > ref.to()
                || decoded.to() > System.currentTimeMillis() / 1000L
                || decoded.from() < System.currentTimeMillis() / 1000L - 30L * 86_400L) {
            refuse(player, id, "polis.err.restore_request");
            return;
        }
        // Registered before the read starts so that `changed` can collect edits made during the
        // scan.
        Pending reading = new Pending(decoded, ref, new HashSet<>());
        pending.put(player.m_20148_(), reading);
        CompletableFuture<Prepared> future = book.reader().ask(() -> prepare(ref, decoded));
        // A failed read becomes null, so the callback reports `restore_read_failed` instead of
        // dropping the request silently.
        Polis.later(future.handle((value, error) -> error == null ? value : null), prepared -> {
            // The entry is missing or replaced if the player cancelled or issued a new request,
            // and then this result is stale.
            if (pending.get(player.m_20148_()) != reading) return;
            pending.remove(player.m_20148_());
            // The player may have left or reconnected, and permission may have been revoked during
            // the read, so both are rechecked here.
            ServerPlayer live = LogAccess.current(player);
            if (live == null) return;
            if (!LogAccess.restores(live)) refuse(live, id, "polis.err.restore_admin");
            else if (prepared == null) refuse(live, id, "polis.err.restore_read_failed");
            else if (prepared.tooLarge()) refuse(live, id, "polis.err.restore_limit");
            else planned(live, ref.holder(), decoded, withoutChanged(prepared, reading.changed()));
        });
    }

    /** Builds restore steps for the request and drops positions that were changed later. */
    private Prepared prepare(Sessions.Ref ref, RestoreRequest request) {
        // The first pass selects keys that have a matching act. The second pass keeps every
        // positive-seq act at those keys, matching or not, so `RestorePlan` sees each position's
        // full history.
        LogService.Found found = logs.find(ref, Set.of(ref.holder()));
        // With no session found, the plan is empty, and `planned` then answers `restore_nothing`.
        if (found == null) return new Prepared(List.of(), 0, false);
        Set<String> selected = new HashSet<>();
        for (Act act : found.session().acts()) {
            if (act.seq() > 0 && request.matches(act)) {
                selected.add(position(act.dimension(), act.x(), act.y(), act.z()));
            }
        }
        List<Act> acts = new ArrayList<>();
        Map<String, Long> lastRequested = new HashMap<>();
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (Act act : found.session().acts()) {
            String key = position(act.dimension(), act.x(), act.y(), act.z());
            if (act.seq() <= 0 || !selected.contains(key)) continue;
            acts.add(act);
            // Keeps the highest sequence number seen per key. This is the cut-off for detecting
            // later edits.
            lastRequested.merge(key, act.seq(), Math::max);
            minX = Math.min(minX, act.chunkX());
            minZ = Math.min(minZ, act.chunkZ());
            maxX = Math.max(maxX, act.chunkX());
            maxZ = Math.max(maxZ, act.chunkZ());
        }
        List<RestorePlan.Step> steps = RestorePlan.of(acts, found.restored(), null, true);
        // More than 4096 steps is refused as a whole with `restore_limit`, not truncated.
        if (steps.size() > 4096) return new Prepared(List.of(), 0, true);
        if (steps.isEmpty()) return new Prepared(List.of(), 0, false);
        Set<String> laterOwner = new HashSet<>();
        // Scans acts by any actor from session start to now in the session's dimension and chunk
        // box. At a planned key, a seq above the plan's last one means a later edit. For example,
        // last 120 and found 135 drops the step as a conflict.
        Query later = Query.of(null, ref.from(), System.currentTimeMillis() / 1000L)
                .in(Set.of(ref.dimension())).box(minX, minZ, maxX, maxZ);
        for (Act act : book.reader().scanNow(later)) {
            String key = position(act.dimension(), act.x(), act.y(), act.z());
            Long requested = lastRequested.get(key);
            if (requested != null && act.seq() > requested) laterOwner.add(key);
        }
        List<RestorePlan.Step> allowed = new ArrayList<>();
        for (RestorePlan.Step step : steps) {
            if (!laterOwner.contains(position(step.dimension(), step.x(), step.y(), step.z()))) {
                allowed.add(step);
            }
        }
        return new Prepared(allowed, steps.size() - allowed.size(), false);
    }

    /** Removes steps whose live position changed while the scan was running. */
    private static Prepared withoutChanged(Prepared prepared, Set<String> changed) {
        if (changed.isEmpty()) return prepared;
        List<RestorePlan.Step> kept = new ArrayList<>();
        for (RestorePlan.Step step : prepared.steps()) {
            if (!changed.contains(position(step.dimension(), step.x(), step.y(), step.z()))) kept.add(step);
        }
        // For example, 2 earlier conflicts with 10 steps of which 7 are kept gives 2 + 10 - 7 = 5.
        return new Prepared(kept, prepared.conflicts() + prepared.steps().size() - kept.size(), false);
    }

    /** Re-checks staged coordinates on the server thread and sends a visual preview. */
    private void planned(ServerPlayer player, UUID holder,
                         RestoreRequest request, Prepared prepared) {
        MinecraftServer server = player.m_20194_();
        List<Spot> item = new ArrayList<>();
        Map<String, int[]> summary = new TreeMap<>();
        Set<String> generated = new HashSet<>();
        int conflicts = prepared.conflicts();
        // Local counter of steps whose chunk is not loaded. It is distinct from the `pending`
        // field.
        int pending = 0;
        int excluded = 0;
        int blockEntities = 0;
        for (RestorePlan.Step step : prepared.steps()) {
            ServerLevel level = levelOf(server, step.dimension());
            BlockState target = parse(step.target());
            BlockState expect = parse(step.expect());
            // An unknown dimension, an unparsable state, or a holder who no longer holds the chunk
            // all count as conflicts.
            if (level == null || target == null || expect == null
                    || !holds(holder, step.dimension(), step.x(), step.z())) {
                conflicts++;
                continue;
            }
            if (target.m_204336_(NOT_RESTORED) || expect.m_204336_(NOT_RESTORED)) {
                excluded++;
                continue;
            }
            // Either state satisfying `m_155947_` puts the step under `blockEntities`, and it is
            // skipped.
            if (target.m_155947_() || expect.m_155947_()) {
                blockEntities++;
                continue;
            }
            BlockPos at = new BlockPos(step.x(), step.y(), step.z());
            // A null chunk cannot be checked now. The spot is kept and counted as pending, and
            // `put` checks it once the chunk is loaded.
            LevelChunk chunk = level.m_7726_().m_7131_(step.x() >> 4, step.z() >> 4);
            if (chunk == null) pending++;
            else {
                BlockState current = chunk.m_8055_(at);
                // Live and expected states are compared as strings produced by
                // `WatchService.stateOf`.
                if (!WatchService.stateOf(current).equals(step.expect())) {
                    conflicts++;
                    continue;
                }
                if (chunk.m_7702_(at) != null) {
                    blockEntities++;
                    continue;
                }
            }
            item.add(new Spot(level, at, target, step.expect(), step.seqs()));
            // Counts distinct dimension-and-chunk pairs. The arithmetic shift floors negatives,
            // e.g. x=35, z=-1 gives chunk 2,-1.
            generated.add(step.dimension() + "@" + (step.x() >> 4) + "," + (step.z() >> 4));
            String block = RestorePlan.blockOf(target.m_60795_() ? step.expect() : step.target());
            // A target satisfying `m_60795_` is tallied in column 1 under the expected block, and
            // `tick` counts it as removed. Other targets go to column 0.
            summary.computeIfAbsent(block, ignored -> new int[2])[target.m_60795_() ? 1 : 0]++;
        }
        // ';' separates the echo's fields, so any in the holder's name is replaced with a space.
        String echo = logs.nameOf(holder).replace(";", " ") + ";" + request.encode();
        if (item.isEmpty()) {
            Net.toPlayer(player, new PolisPayloads.RestorePreview(request.sessionId(), 0L,
                    List.of(), conflicts, pending, 0, "polis.err.restore_nothing",
                    excluded, blockEntities, 0, echo));
            return;
        }
        long token;
        // Masking clears the sign bit, so tokens are non-negative and never the -1 that `tokenOf`
        // returns for bad text. Zero and taken values are drawn again.
        do token = tokens.nextLong() & Long.MAX_VALUE;
        while (token == 0 || plans.containsKey(token));
        Plan plan = new Plan(token, player, holder, request, item, conflicts);
        plans.put(token, plan);
        int visible = 0;
        for (Spot spot : item) {
            // Packets show the target state to this player only, for spots in their level with a
            // loaded chunk. The world itself is unchanged until `apply`.
            if (visible(player, spot)) {
                player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(spot.at(), spot.target()));
                visible++;
            }
        }
        List<String> blocks = new ArrayList<>();
        // Each row reads "block;column0;column1". Rows are sorted by block because `summary` is a
        // `TreeMap`.
        summary.forEach((block, counts) -> blocks.add(block + ";" + counts[0] + ";" + counts[1]));
        Net.toPlayer(player, new PolisPayloads.RestorePreview(request.sessionId(), token,
                blocks, conflicts, pending, generated.size(), "", excluded,
                blockEntities, visible, echo));
    }

    /** Cancels a pending, staged or running restore of the player. */
    public void cancel(ServerPlayer player, String token) {
        // The literal "pending" cancels an in-flight read. Its callback then finds no entry and
        // discards the result.
        if ("pending".equals(token)) {
            pending.remove(player.m_20148_());
            forgetPreview(player);
            return;
        }
        Plan plan = plans.get(tokenOf(token));
        // Only the connection that previewed the plan may cancel it. Other callers fall through
        // and nothing happens.
        if (plan != null && LogAccess.same(plan.connection, player)) {
            plans.remove(plan.token);
            unshow(player, plan);
            return;
        }
        for (Plan running : applying) {
            // Blocks already written stay in place. `finish` reports the counters reached so far.
            if (running.token == tokenOf(token) && LogAccess.same(running.connection, player)) {
                applying.remove(running);
                finish(running, "polis.err.restore_cancelled");
                return;
            }
        }
    }

    /** Starts the staged plan only for a fresh confirmation by the operator who previewed it. */
    public Result apply(ServerPlayer player, String token) {
        Plan plan = plans.get(tokenOf(token));
        // Losing permission also cancels whatever plan this token names for the player.
        if (!LogAccess.restores(player)) {
            cancel(player, token);
            return Result.fail("polis.err.restore_admin");
        }
        if (plan == null || !LogAccess.same(plan.connection, player)
                || System.currentTimeMillis() - plan.made > PLAN_MILLIS) {
            if (plan != null) cancel(player, token);
            return Result.fail("polis.err.restore_expired");
        }
        // The fake preview is reverted before real writes begin, so the client then sees only
        // actual changes.
        plans.remove(plan.token);
        unshow(player, plan);
        plan.started = System.currentTimeMillis();
        applying.addLast(plan);
        report(plan, false, "");
        // The count includes spots still waiting for their chunk to load.
        return Result.ok("polis.msg.restore_started", plan.blocks.size());
    }

    /** Expires stale previews and applies running plans within a per-tick time budget. */
    public void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // A staged plan survives only while it is within `PLAN_MILLIS`, its operator is online and
        // permitted, and the operator is still in the level where the preview was built. Otherwise
        // it is dropped, unshown and reported expired.
        for (Iterator<Plan> it = plans.values().iterator(); it.hasNext(); ) {
            Plan plan = it.next();
            ServerPlayer current = LogAccess.current(plan.connection);
            boolean same = current != null;
            if (same) plan.connection = current;
            if (now - plan.made <= PLAN_MILLIS && same && LogAccess.restores(plan.connection)
                    && plan.previewLevel.equals(plan.connection.m_9236_())) continue;
            it.remove();
            if (same) {
                unshow(plan.connection, plan);
                report(plan, true, "polis.err.restore_expired");
            }
        }

        // One deadline covers all running plans in this tick. Plans past it wait until the next
        // tick.
        long deadline = System.nanoTime() + BUDGET_NANOS;
        for (Iterator<Plan> it = applying.iterator();
             it.hasNext() && System.nanoTime() < deadline; ) {
            Plan plan = it.next();
            ServerPlayer current = LogAccess.current(plan.connection);
            if (current == null) {
                it.remove();
                finish(plan, "polis.err.restore_disconnected");
                continue;
            }
            plan.connection = current;
            if (!LogAccess.restores(current)) {
                it.remove();
                finish(plan, "polis.err.restore_admin");
                continue;
            }
            // Fair share from now, capped at the global deadline. With 4 running plans each gets
            // up to 500,000 ns, but a plan that overruns shortens the others.
            long share = Math.min(deadline, System.nanoTime()
                    + BUDGET_NANOS / Math.max(1, applying.size()));
            // The countdown starts from the queue size, so each spot is tried at most once per
            // tick even when it is re-queued at the tail.
            for (int available = plan.blocks.size(); available-- > 0 && System.nanoTime() < share; ) {
                Spot spot = plan.blocks.removeFirst();
                LevelChunk chunk = spot.level().m_7726_().m_7131_(
                        spot.at().m_123341_() >> 4, spot.at().m_123343_() >> 4);
                if (chunk == null) {
                    // A spot in an unloaded chunk rotates to the back and is retried on later
                    // ticks until the plan times out.
                    plan.blocks.addLast(spot);
                    continue;
                }
                if (put(plan, spot, chunk)) {
                    if (spot.target().m_60795_()) plan.removed++;
                    else plan.done++;
                } else plan.conflicts++;
            }
            // Uses `now` from the start of the tick, which can be slightly earlier than the work
            // just done.
            if (plan.blocks.isEmpty() || now - plan.started > APPLY_MILLIS) {
                it.remove();
                finish(plan, plan.blocks.isEmpty() ? "" : "polis.err.restore_timeout");
            } else if (now - plan.reported >= 1000L) {
                report(plan, false, "");
            }
        }
    }

    /** Writes one block if it still matches the expected state and the holder still holds the land. */
    private boolean put(Plan plan, Spot spot, LevelChunk chunk) {
        BlockState current = chunk.m_8055_(spot.at());
        // Everything is rechecked at write time, because the world, the land and permissions may
        // have changed since the preview.
        if (plan.changed.contains(spot.key())
                || !WatchService.stateOf(current).equals(spot.expect())
                || current.m_204336_(NOT_RESTORED) || spot.target().m_204336_(NOT_RESTORED)
                || current.m_155947_() || spot.target().m_155947_()
                || chunk.m_7702_(spot.at()) != null
                || !holds(plan.holder, LandService.dimensionOf(spot.level()),
                spot.at().m_123341_(), spot.at().m_123343_())) return false;
        // A write reported as failed counts as a conflict and nothing is logged for it.
        if (!spot.level().m_7731_(spot.at(), spot.target(), FLAGS)) return false;
        // Records the write under an actor built from the operator, then marks the spot's log
        // entries restored in the book.
        watch.restored(Actor.restore(plan.owner, plan.ownerName), spot.level(),
                spot.at(), current, spot.target());
        book.restored(spot.seqs());
        return true;
    }

    /** Sends the final summary and logs the restore. */
    private void finish(Plan plan, String reason) {
        // Sends the final status first, then the result message to the operator and, if different,
        // to the holder.
        report(plan, true, reason);
        String span = SPAN.format(Instant.ofEpochSecond(plan.request.from()))
                + " — " + SPAN.format(Instant.ofEpochSecond(plan.request.to())) + " UTC";
        // The last value is the number of spots left unwritten, nonzero when the plan was stopped,
        // cancelled or timed out.
        Object[] values = {plan.ownerName, logs.nameOf(plan.holder), span, plan.done,
                plan.removed, plan.conflicts, plan.blocks.size()};
        Herald.tell(plan.owner, ChatFormatting.GREEN, "", "polis.msg.restore_result", values);
        if (!plan.owner.equals(plan.holder)) {
            Herald.tell(plan.holder, ChatFormatting.GREEN, "", "polis.msg.restore_result", values);
        }
        Polis.changed();
        PolisMod.LOGGER.info("Polis restore: operator {} ({}), holder {}, request {}: "
                        + "restored {}, removed {}, conflicts {}, remaining {}, stop {}",
                plan.ownerName, plan.owner, plan.holder, plan.request.encode(), plan.done,
                plan.removed, plan.conflicts, plan.blocks.size(), reason);
    }

    /** Sends the progress counters to the operator if still connected. */
    private static void report(Plan plan, boolean finished, String reason) {
        // The timestamp advances even when nothing is sent, keeping the once-per-second throttle
        // in `tick`.
        plan.reported = System.currentTimeMillis();
        if (LogAccess.connected(plan.connection)) {
            Net.toPlayer(plan.connection, new PolisPayloads.RestoreStatus(plan.token,
                    plan.done, plan.removed, plan.conflicts, plan.blocks.size(), finished, reason));
        }
    }

    /** Tests whether the player is in the spot's level and its chunk is loaded. */
    private static boolean visible(ServerPlayer player, Spot spot) {
        return spot.level().equals(player.m_9236_())
                && spot.level().m_7726_().m_7131_(spot.at().m_123341_() >> 4,
                spot.at().m_123343_() >> 4) != null;
    }

    /** Resends the real block state for every previewed position the player can see. */
    private static void unshow(ServerPlayer player, Plan plan) {
        for (Spot spot : plan.preview) {
            if (visible(player, spot)) {
                // This packet form is built from the level and position rather than from a given
                // state, replacing the previewed target on the client.
                player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(spot.level(), spot.at()));
            }
        }
    }

    /** Drops the player's staged previews. */
    private void forgetPreview(ServerPlayer player) {
        for (Iterator<Plan> it = plans.values().iterator(); it.hasNext(); ) {
            Plan old = it.next();
            // Matches by UUID, so previews tied to an older connection of the same operator are
            // dropped too.
            if (old.owner.equals(player.m_20148_())) {
                it.remove();
                unshow(player, old);
            }
        }
    }

    /** Prevents one operator from queuing a second running restore. */
    private boolean busy(UUID owner) {
        for (Plan plan : applying) if (plan.owner.equals(owner)) return true;
        return false;
    }

    /** Checks whether the holder still holds the land at the position. */
    private boolean holds(UUID holder, String dimension, int x, int z) {
        // `floorDiv` keeps negative coordinates in the right chunk, e.g. x=-1 gives -1, where
        // truncating division would give 0.
        Title title = land.heldAt(dimension, Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        return holder.equals(trespass.holderOf(title));
    }

    /** Canonical per-dimension coordinate used for plan overlap and conflict checks. */
    private static String position(String dimension, int x, int y, int z) {
        return dimension + "@" + x + "," + y + "," + z;
    }

    /** Finds the server level for a dimension key. */
    private static ServerLevel levelOf(MinecraftServer server, String dimension) {
        // Returns null when no level matches, and `planned` counts that as a conflict.
        for (ServerLevel level : server.m_129785_()) {
            if (LandService.dimensionOf(level).equals(dimension)) return level;
        }
        return null;
    }

    /** Parses a full block state string, or returns null if it is invalid. */
    private static BlockState parse(String state) {
        try {
            return BlockStateParser.m_245437_(BuiltInRegistries.f_256975_.m_255303_(), state, false)
                    .f_234748_();
        } catch (CommandSyntaxException | RuntimeException ignored) {
            return null;
        }
    }

    /** Sends an empty preview carrying the refusal reason. */
    private static void refuse(ServerPlayer player, String id, String reason) {
        // Token 0 marks a refusal with no plan, since `planned` never issues 0.
        Net.toPlayer(player, new PolisPayloads.RestorePreview(id, 0L, List.of(), 0, 0, 0, reason, 0, 0, 0, ""));
    }

    /** Parses a client token, returning -1 for malformed text. */
    private static long tokenOf(String token) {
        try {
            // Null or blank text becomes "", which fails parsing and yields -1, matching no plan.
            return Long.parseLong(token == null ? "" : token.trim());
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /** Drops pending work and finishes running restores as stopped. */
    public void stop() {
        // Pending reads and staged plans are discarded without packets. Only running plans get a
        // final status and log entry.
        pending.clear();
        plans.clear();
        while (!applying.isEmpty()) finish(applying.removeFirst(), "polis.err.restore_stopped");
    }

    /** Drops a disconnected operator's pending, staged and running restores. */
    public void forget(UUID player) {
        pending.remove(player);
        // Staged plans are removed without `unshow`, because the operator is gone.
        plans.values().removeIf(plan -> plan.owner.equals(player));
        for (Iterator<Plan> it = applying.iterator(); it.hasNext(); ) {
            Plan plan = it.next();
            if (plan.owner.equals(player)) {
                it.remove();
                finish(plan, "polis.err.restore_disconnected");
            }
        }
    }
}
