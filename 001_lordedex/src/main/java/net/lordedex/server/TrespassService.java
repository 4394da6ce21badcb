package net.lordedex.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.lordedex.group.Group;
import net.lordedex.group.GroupRole;
import net.lordedex.land.Airspace;
import net.lordedex.land.Tenure;
import net.lordedex.land.Title;
import net.lordedex.land.Ways;
import net.lordedex.law.Charter;
import net.lordedex.law.Offence;
import net.lordedex.law.OffenceKind;
import net.lordedex.post.Link;
import net.lordedex.reputation.TrustProfile;

public final class TrespassService {

    /** The deepest, in chunks, that a spot inside a holding is measured. */
    private static final int DEPTH_LIMIT = 16;

    /** How long a player may be out of the barred ground before their visit is closed. */
    private static final long VISIT_GAP_MILLIS = 30_000L;

    /** Offences kept per offender and holder before older spendable ones are dropped. */
    private static final int MAX_PER_PAIR = 64;

    /** How long after it ended a spendable offence is kept. */
    private static final long KEPT_MILLIS = 30L * 24L * 60L * 60L * 1000L;

    private final MinecraftServer server;
    private final PolisState state;
    private final GroupService groups;
    private final LandService land;
    private EnclosureService enclosures;
    private CourtService court;

    /** player -> id of the offence they are currently accruing. */
    private final Map<UUID, Long> open = new HashMap<>();
    /** player -> last moment they were seen on barred ground. */
    private final Map<UUID, Long> lastSeenInside = new HashMap<>();
    /** player -> recent {time, x, z} samples, kept while they fly. */
    private final Map<UUID, ArrayDeque<double[]>> flight = new HashMap<>();
    /** offence id -> the kinds already announced for that visit. */
    private final Map<Long, EnumSet<OffenceKind>> told = new HashMap<>();
    /** player -> the holder whose ground they last stood on lawfully. */
    private final Map<UUID, UUID> lawfulOn = new HashMap<>();
    /** A player's leave to stand on a holder's ground without being charged for it.
     *  @param presentBefore the ground was claimed after the player was last seen. */
    private record Grace(UUID holder, boolean presentBefore) {}
    private final Map<UUID, Grace> grace = new HashMap<>();

    /** What a member of a group is still watched for on the group's ground. */
    private static final Set<OffenceKind> MEMBER_WATCHED =
            EnumSet.of(OffenceKind.BLOCK_EXPLODED, OffenceKind.FIRE_SET, OffenceKind.FLUID_POURED,
                       OffenceKind.CONTAINER_BROKEN, OffenceKind.KILL);

    /** What a stranger is watched for even on ground that is not closed. */
    private static final Set<OffenceKind> OPEN_HARM =
            EnumSet.of(OffenceKind.BLOCK_BROKEN, OffenceKind.BLOCK_EXPLODED, OffenceKind.FIRE_SET,
                       OffenceKind.FLUID_POURED, OffenceKind.ITEM_TAKEN,
                       OffenceKind.CONTAINER_BROKEN, OffenceKind.MOB_KILLED);

    /** Most crossed chunks remembered per player between two looks. */
    private static final int STEPS_MAX = 256;

    public TrespassService(MinecraftServer server, PolisState state,
                           GroupService groups, LandService land) {
        this.server = server;
        this.state = state;
        this.groups = groups;
        this.land = land;
    }

    public void enclosures(EnclosureService enclosures) {
        this.enclosures = enclosures;
    }

    public void court(CourtService court) {
        this.court = court;
    }

    // ---- charters ------------------------------------------------------------------------

    public Charter charter(UUID holder, String holderName) {
        return state.charters.computeIfAbsent(holder, id -> new Charter(id, holderName));
    }

    public Charter charterOrNull(UUID holder) {
        return holder == null ? null : state.charters.get(holder);
    }

    /** The id to key a charter, an offence or a permit by, from what a title carries. */
    public UUID holderOf(Title title) {
        return title == null ? null : title.owner();
    }

    /**
     * Is {@code player} shut out of {@code held} here? Wilderness, ways, flying over, the
     * player's own corridor and excused ground are never barred.
     */
    private boolean barred(ServerPlayer player, Title held, boolean high, long now) {
        if (held == null) return false;
        if (Ways.isWay(held)) return false;
        if (high) return false;
        if (onOwnCorridor(player, held)) return false;
        if (excused(player.m_20148_(), held, now)) return false;
        return !mayEnter(player.m_20148_(), holderOf(held));
    }

    /**
     * Is {@code player} excused on {@code held}? Titles not yet settled excuse everyone; after
     * that, see {@link Tenure#formerAdmitted}.
     */
    public boolean excused(UUID player, Title held, long now) {
        return held != null && (!Tenure.settled(held, now)
                || Tenure.formerAdmitted(held, player, now,
                        person -> belongsTo(person, held.formerHolder())));
    }

    /** Is {@code person} the former holder itself, or a member of the group that held it? */
    private boolean belongsTo(UUID person, UUID former) {
        if (person == null || former == null) return false;
        if (person.equals(former)) return true;
        Group body = state.groups.get(former);
        return body != null && body.isMember(person);
    }

    /** Has a non-group {@code holder} been away long enough for their homestead to lie dormant? */
    public boolean dormant(UUID holder, long now) {
        return holder != null && !state.groups.containsKey(holder)
                && Presence.awayFor(holder, now) >= Presence.clocks().homesteadDormantMillis();
    }

    /** Is {@code player} on the open corridor of their own enclosure, here? */
    private boolean onOwnCorridor(ServerPlayer player, Title held) {
        return enclosures.onCorridor(player.m_20148_(), held.dimension(), held.chunkX(),
                held.chunkZ());
    }

    /**
     * Is {@code player} allowed onto {@code holder}'s ground? The holder and members of the
     * holding group always are; otherwise the charter decides, and a missing charter or a
     * dormant holder lets anyone in.
     */
    public boolean mayEnter(UUID player, UUID holder) {
        if (player == null || holder == null) return true;
        if (player.equals(holder)) return true;
        Group body = state.groups.get(holder);
        if (body != null && body.isMember(player)) return true;
        Charter standing = state.charters.get(holder);
        return standing == null || standing.admits(player) || dormant(holder, System.currentTimeMillis());
    }

    /** Does {@code player} ride free on {@code holder}'s ground - the holder, a member, or
     *  someone the charter names? */
    public boolean ridesFree(UUID player, UUID holder) {
        if (player == null || holder == null) return true;
        if (player.equals(holder)) return true;
        Group body = state.groups.get(holder);
        if (body != null && body.isMember(player)) return true;
        Charter standing = state.charters.get(holder);
        return standing != null && standing.names(player);
    }

    /** Every holder {@code player} rides free on: themselves, groups they belong to, and
     *  charters that name them. */
    public List<String> ridesFreeOn(UUID player) {
        Set<String> free = new LinkedHashSet<>();
        free.add(player.toString());
        for (Group body : state.groups.values()) {
            if (body.isMember(player)) free.add(body.id().toString());
        }
        for (Charter standing : state.charters.values()) {
            if (standing.names(player)) free.add(standing.holder().toString());
        }
        return new ArrayList<>(free);
    }

    /**
     * Is {@code player}'s presence on {@code holder}'s ground watched? Only where the charter is
     * closed, the player is not trusted and the holder is not dormant; the holder and members of
     * the holding group never are.
     */
    public boolean watched(UUID player, UUID holder) {
        if (player == null || holder == null || player.equals(holder)) return false;
        Group body = state.groups.get(holder);
        if (body != null && body.isMember(player)) return false;
        Charter standing = state.charters.get(holder);
        return standing != null && standing.closed() && !standing.trusts(player)
                && !dormant(holder, System.currentTimeMillis());
    }

    /**
     * Is this act watched? When presence is, when a stranger does open harm, and when a plain
     * member of the holding group does something in {@link #MEMBER_WATCHED}.
     */
    public boolean watchedFor(UUID player, UUID holder, OffenceKind kind) {
        if (watched(player, holder)) return true;
        if (OPEN_HARM.contains(kind) && stranger(player, holder)) return true;
        Group body = holder == null ? null : state.groups.get(holder);
        return body != null && player != null && body.roleOf(player) == GroupRole.MEMBER
                && MEMBER_WATCHED.contains(kind);
    }

    /**
     * Is {@code player} a stranger to {@code holder} - not the holder, not a member and not
     * trusted by the charter?
     */
    public boolean stranger(UUID player, UUID holder) {
        if (player == null || holder == null || player.equals(holder)) return false;
        Group body = state.groups.get(holder);
        if (body != null && body.isMember(player)) return false;
        Charter standing = state.charters.get(holder);
        return standing == null || !standing.trusts(player);
    }

    /**
     * Does {@code person} act for {@code holder} - the holder itself, or someone who can bind
     * the holding group?
     */
    public boolean holderSide(UUID person, UUID holder) {
        if (person == null || holder == null) return false;
        if (person.equals(holder)) return true;
        Group body = state.groups.get(holder);
        return body != null && body.canBind(person);
    }

    /** Each line is {@code "<holderId>;<refusedToThisPlayer>"} for every closed charter whose
     *  holder is not dormant. */
    public List<String> closedHolders(UUID player) {
        List<String> standing = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Charter charter : state.charters.values()) {
            if (!charter.closed() || dormant(charter.holder(), now)) continue;
            standing.add(charter.holder() + ";" + !mayEnter(player, charter.holder()));
        }
        return standing;
    }

    // ---- offences -------------------------------------------------------------------------

    /**
     * How many chunks {@code (chunkX, chunkZ)} lies inside {@code holder}'s ground: the
     * breadth-first distance to the nearest chunk not held by them, at least 1 and at most
     * {@link #DEPTH_LIMIT}.
     */
    public int depthAt(String dimension, UUID holder, int chunkX, int chunkZ) {
        Set<Long> unowned = new HashSet<>();
        Deque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[] {chunkX, chunkZ, 0});
        // The start chunk is marked as seen before the loop, so the neighbour check never queues
        // it again; despite the set's name, it holds every chunk already queued, owned or not.
        unowned.add(ChunkPos.m_45589_(chunkX, chunkZ));
        while (!queue.isEmpty()) {
            int[] at = queue.removeFirst();
            Title held = land.heldAt(dimension, at[0], at[1]);
            boolean ours = held != null && holder.equals(held.owner());
            // The first chunk not held by this holder ends the search; breadth-first order makes
            // its distance the shortest. The start itself scores 1, not 0: standing on unheld
            // ground still counts as depth 1.
            if (!ours) return Math.max(1, at[2]);
            // Chunks at the limit are not expanded, so the search stays within a diamond of radius
            // DEPTH_LIMIT around the start.
            if (at[2] >= DEPTH_LIMIT) continue;
            for (int[] step : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = at[0] + step[0];
                int nz = at[1] + step[1];
                if (unowned.add(ChunkPos.m_45589_(nx, nz))) {
                    queue.add(new int[] {nx, nz, at[2] + 1});
                }
            }
        }
        // Reached only when every chunk within DEPTH_LIMIT steps belongs to the holder.
        return DEPTH_LIMIT;
    }

    /** A chunk crossed between two looks, with the height it was crossed at. */
    private record Step(String dimension, int chunkX, int chunkZ, int blockY) {}
    private final Map<UUID, List<Step>> walked = new HashMap<>();

    /** Remember a chunk the player crossed, up to {@link #STEPS_MAX} until the next look. */
    public void crossed(ServerPlayer player, String dimension, int chunkX, int chunkZ) {
        List<Step> mine = walked.computeIfAbsent(player.m_20148_(), id -> new ArrayList<>());
        // Steps past the cap are dropped, not rotated in, so the earliest crossings of a long move
        // are the ones judged.
        if (mine.size() >= STEPS_MAX) return;
        mine.add(new Step(dimension, chunkX, chunkZ, player.m_146904_()));
    }

    /** Drop what is remembered about the player's movement; offences are left as they are. */
    public void forgetSteps(UUID player) { walked.remove(player); flight.remove(player);
        // The grace told to the client is forgotten too, so the next graceToTell starts from
        // nothing rather than from a stale answer.
        lawfulOn.remove(player); grace.remove(player); graceTold.remove(player); }

    /** The holder id of the player's current grace, or an empty string once it is gone;
     *  {@code null} when that has not changed since it was last told. */
    public String graceToTell(UUID player) {
        Grace kept = grace.get(player);
        String standing = kept == null ? "" : kept.holder().toString();
        String told = graceTold.get(player);
        // With nothing told yet, an empty answer is not worth sending; otherwise only a change
        // from what was last told is returned.
        if (told == null ? standing.isEmpty() : told.equals(standing)) return null;
        graceTold.put(player, standing);
        return standing;
    }

    private final Map<UUID, String> graceTold = new HashMap<>();

    private long lastSlowPass;

    /** Grant grace on the ground the player logs in on, noting whether it was claimed since
     *  they were last seen. */
    public void joined(ServerPlayer player, long now) {
        UUID id = player.m_20148_();
        // A login never carries over lawful standing from before; grace below is the only leave
        // granted on joining.
        lawfulOn.remove(id);
        Title under = land.heldAt(LandService.dimensionOf(player.m_9236_()),
                player.m_146902_().f_45578_, player.m_146902_().f_45579_);
        if (under == null || under.owner() == null) {
            grace.remove(id);
            return;
        }
        UUID holder = under.owner();
        TrustProfile profile = state.profiles.get(id);
        // A player with no profile, or one never seen, counts as lastSeen 0, which never marks the
        // ground as claimed after them.
        long before = profile == null ? 0 : profile.lastSeen();
        grace.put(id, new Grace(holder, before > 0 && under.claimedAt() > before));
    }

    public boolean follow(ServerPlayer player, long now) {
        boolean changed = false;
        List<Step> route = walked.remove(player.m_20148_());
        /* Chunks crossed since the last look are judged first, then where the player stands now. */
        if (route != null) for (Step step : route) {
            changed |= presentAt(player, step.dimension(), step.chunkX(), step.chunkZ(),
                    false, (step.chunkX() << 4) + 8, step.blockY(), (step.chunkZ() << 4) + 8, now);
        }
        ChunkPos at = player.m_146902_();
        changed |= presentAt(player, LandService.dimensionOf(player.m_9236_()), at.f_45578_, at.f_45579_,
                passingOver(player, now), player.m_146903_(), player.m_146904_(), player.m_146907_(), now);
        return changed;
    }

    /**
     * Is {@code player} flying over the ground rather than standing on it? Judged by
     * {@link Airspace#passing} from how far they moved over the last few seconds of samples.
     */
    private boolean passingOver(ServerPlayer player, long now) {
        UUID id = player.m_20148_();
        // Leaving flight drops the samples, so the next flight is measured from scratch.
        if (!Airspace.overflying(player)) {
            flight.remove(id);
            return false;
        }
        ArrayDeque<double[]> recent = flight.computeIfAbsent(id, k -> new ArrayDeque<>());
        recent.addLast(new double[] {now, player.m_20185_(), player.m_20189_()});
        // Samples older than three seconds are dropped, but two are always kept, so after a pause
        // the distance may span more than three seconds.
        while (recent.size() > 2 && now - recent.peekFirst()[0] > 3000.0) {
            recent.removeFirst();
        }
        double[] first = recent.peekFirst();
        // When there is only one sample this is zero over zero milliseconds, and Airspace.passing
        // decides what that means.
        double across = Math.hypot(player.m_20185_() - first[1], player.m_20189_() - first[2]);
        return Airspace.passing(across, (long) (now - first[0]));
    }

    /**
     * Judge the player's presence in {@code (chunkX, chunkZ)} and answer whether the ledger
     * changed - charges were laid, or a visit closed.
     */
    private boolean presentAt(ServerPlayer player, String dimension, int chunkX, int chunkZ,
                              boolean overflown, int atX, int atY, int atZ, long now) {
        Title held = land.heldAt(dimension, chunkX, chunkZ);
        UUID id = player.m_20148_();
        // Spectators can still have an open visit closed once they have been away long enough.
        if (player.m_5833_()) return closeIfStale(id, now); // spectators are never charged
        UUID holder = holderOf(held);
        /* Grace only lasts while the player stays on the same holder's ground. */
        Grace kept = grace.get(id);
        // Grace is dropped as soon as the player stands on another holder's ground or on unheld
        // ground, where holder is null and equals fails.
        if (kept != null && !kept.holder().equals(holder)) {
            grace.remove(id);
            kept = null;
        }
        boolean barred = barred(player, held, overflown, now);
        /* Ground that just became barred under someone who stood there lawfully gets grace. */
        if (barred && kept == null && holder != null && holder.equals(lawfulOn.get(id))) {
            kept = new Grace(holder, false);
            grace.put(id, kept);
        }
        if (holder != null && !overflown) {
            // Lawful standing is remembered only for held ground walked on, not flown over, so
            // flying in does not earn grace later.
            if (!barred) lawfulOn.put(id, holder);
        } else {
            lawfulOn.remove(id);
        }
        // While grace holds, barred ground is treated like open ground and nothing is charged.
        if (barred && kept == null) {
            lastSeenInside.put(id, now);
            boolean charged = false;
            Offence visit = current(id);
            // A visit belongs to one holder; crossing onto another barred holder closes the old
            // one and opens a new one.
            if (visit == null || !visit.holder().equals(holderOf(held))) {
                closeVisit(id);
                visit = new Offence(state.nextOffenceId++, id, player.m_36316_().getName(),
                        holderOf(held), held.ownerName(), dimension, now);
                visit.chunkX(chunkX);
                visit.chunkZ(chunkZ);
                state.offences.put(visit.id(), visit);
                open.put(id, visit.id());
                // Pruning runs after the new offence is open, so hasOpenVisit keeps it from being
                // dropped at once.
                prune(id, visit.holder());
                charged = true;
            }
            if (!visit.entered()) {
                visit.record(OffenceKind.ENTRY, 1, now, atX, atY, atZ, "");
                announce(visit, OffenceKind.ENTRY, chunkX, chunkZ);
                charged = true;
            }
            // leftAt moves forward on every barred look, and the minute tally below is worked out
            // from it.
            visit.leftAt(now);
            charged |= deepen(visit, dimension, chunkX, chunkZ, true);
            /* Minutes spent inside are tallied as they pass. */
            long minutes = visit.minutes();
            // MINUTE is written only when the count changes, so an unchanged look does not report
            // the ledger as changed. Counts past Integer.MAX_VALUE are held at that value.
            if (minutes > 0 && !Integer.valueOf((int) minutes).equals(visit.tally().get(OffenceKind.MINUTE))) {
                visit.tally().put(OffenceKind.MINUTE, (int) Math.min(minutes, Integer.MAX_VALUE));
                charged = true;
            }
            return charged;
        }
        /* Not barred: the open visit stays open until the player has been out of barred
         * ground for VISIT_GAP_MILLIS. */
        boolean moved = walkedLawfully(id, held, dimension, chunkX, chunkZ, overflown);
        // closeIfStale comes first, so the visit is still closed even when walking did not move
        // anything.
        return closeIfStale(id, now) || moved;
    }

    /** The offence the player accrues here, continuing the open one only while it is on the
     *  same holder's ground. */
    private Offence ensureVisit(ServerPlayer player, Title held, String dimension, long now) {
        UUID id = player.m_20148_();
        Offence existing = current(id);
        // Unlike presentAt, this opens a visit without ENTRY, so an act on open ground does not
        // count as trespass.
        if (existing != null && existing.holder().equals(holderOf(held))) return existing;
        closeVisit(id);
        Offence visit = new Offence(state.nextOffenceId++, id, player.m_36316_().getName(),
                holderOf(held), held.ownerName(), dimension, now);
        visit.chunkX(held.chunkX());
        visit.chunkZ(held.chunkZ());
        state.offences.put(visit.id(), visit);
        open.put(id, visit.id());
        lastSeenInside.put(id, now);
        // Depth is noted but not as trespassed, and since the visit has no ENTRY, no DEPTH charge
        // follows yet.
        deepen(visit, dimension, held.chunkX(), held.chunkZ(), false);
        prune(id, visit.holder());
        return visit;
    }

    /** Record how deep into the holding the visit reached, and for entered visits charge
     *  {@code DEPTH} for every trespassed chunk beyond the first two. */
    private boolean deepen(Offence visit, String dimension, int chunkX, int chunkZ,
                           boolean barred) {
        int depth = depthAt(dimension, visit.holder(), chunkX, chunkZ);
        boolean changed = false;
        if (depth > visit.deepestChunks()) {
            visit.deepestChunks(depth);
            changed = true;
        }
        if (barred && depth > visit.deepestTrespassed()) {
            visit.deepestTrespassed(depth);
            changed = true;
        }
        if (!visit.entered()) return changed;
        // The first two chunks are free: reaching depth 5 gives a DEPTH tally of 3.
        int charged = Math.max(0, visit.deepestTrespassed() - 2);
        Integer was = visit.tally().get(OffenceKind.DEPTH);
        // The DEPTH tally only ever rises, so walking back out never lowers it.
        if (charged > 0 && (was == null || was < charged)) {
            visit.tally().put(OffenceKind.DEPTH, charged);
            return true;
        }
        return changed;
    }

    /** Update the depth of the open visit while the player walks lawfully on the same
     *  holder's ground. */
    private boolean walkedLawfully(UUID player, Title held, String dimension, int chunkX, int chunkZ, boolean overflown) {
        Offence visit = current(player);
        UUID holder = holderOf(held);
        // Overflight and other holders' ground leave the open visit's depth untouched.
        if (overflown || visit == null || holder == null || !holder.equals(visit.holder())) return false;
        return deepen(visit, dimension, chunkX, chunkZ, false);
    }

    public Offence current(UUID player) {
        Long id = open.get(player);
        return id == null ? null : state.offences.get(id);
    }

    public boolean hasOpenVisit(long offenceId) {
        // This scans every open visit, so it costs time in proportion to the players with open
        // visits.
        return open.containsValue(offenceId);
    }

    /** The visit a watched act of {@code kind} on {@code held} is recorded into, opening one if
     *  needed; {@code null} when the act is not watched. */
    public Offence visitFor(ServerPlayer player, Title held, OffenceKind kind, long now) {
        if (held == null || !watchedFor(player.m_20148_(), holderOf(held), kind)) return null;
        Offence visit = ensureVisit(player, held, held.dimension(), now);
        // Any watched act keeps the visit from going stale, even on open ground.
        lastSeenInside.put(player.m_20148_(), now);
        /* Acting on ground claimed since they were last seen is noted on the visit. */
        Grace kept = grace.get(player.m_20148_());
        // This is noted only when the grace is for the same holder and the ground was claimed
        // after the player was last seen.
        if (kept != null && kept.presentBefore() && kept.holder().equals(visit.holder())) {
            visit.presentBefore(true);
        }
        return visit;
    }

    public void charge(Offence visit, OffenceKind kind, int count, long now, int x, int y, int z, String detail) {
        visit.record(kind, count, now, x, y, z, detail);
        visit.leftAt(now);
        announce(visit, kind, visit.chunkX(), visit.chunkZ());
    }

    /** Tell the holder's audience about a weighted kind, once per kind per visit. */
    private void announce(Offence visit, OffenceKind kind, int chunkX, int chunkZ) {
        // Kinds with weight 0 are recorded but never announced.
        if (visit == null || kind.weight() == 0) return;
        // The told set is cleared when the visit closes, so each kind is announced again on the
        // next visit.
        if (!told.computeIfAbsent(visit.id(), id -> EnumSet.noneOf(OffenceKind.class))
                .add(kind)) return;
        Component line = Component.m_237110_("polis.chat.watch_" + kind.name().toLowerCase(),
                        visit.offenderName(), chunkX << 4, chunkZ << 4)
                .m_130940_(colourOf(kind));
        tellHolder(visit.holder(), line, soundOf(kind));
    }

    /** Tell the holder the offender has left, if the visit left any marks. */
    private void announceDeparture(Offence visit) {
        // A departure is told only when the visit left marks; a visit with none closes in silence.
        if (visit == null || visit.marks() <= 0) return;
        Herald.tell(visit.holder(), ChatFormatting.GRAY,
                Link.plot(visit.chunkX() << 4, visit.chunkZ() << 4, visit.dimension()),
                "polis.chat.watch_left", visit.offenderName());
    }

    private void tellHolder(UUID holder, Component line, SoundEvent sound) {
        if (holder == null || server == null) return;
        for (UUID id : Herald.audienceFor(holder)) {
            ServerPlayer online = server.m_6846_().m_11259_(id);
            if (online == null) continue;
            online.m_213846_(line);
            if (sound != null) {
                online.m_6330_(sound, SoundSource.MASTER, 0.6f, 1.0f);
            }
        }
    }

    static ChatFormatting colourOf(OffenceKind kind) {
        return switch (kind.severity()) {
            case HIGH -> ChatFormatting.RED;
            case LOW -> ChatFormatting.GOLD;
            case NONE -> ChatFormatting.YELLOW;
        };
    }

    private static SoundEvent soundOf(OffenceKind kind) {
        return switch (kind) {
            case BLOCK_EXPLODED, FIRE_SET, FLUID_POURED, ITEM_TAKEN, KILL,
                 CONTAINER_BROKEN -> SoundEvents.f_12507_;
            case BLOCK_BROKEN, CONTAINER_OPENED,
                 MOB_KILLED -> SoundEvents.f_12216_.m_203334_();
            default -> null;
        };
    }

    private boolean closeIfStale(UUID player, long now) {
        Long seen = lastSeenInside.get(player);
        // The visit closes only after VISIT_GAP_MILLIS (30 s) away from barred ground; a player
        // with no sighting recorded is left alone.
        return seen != null && now - seen >= VISIT_GAP_MILLIS && closeVisit(player);
    }

    /** Close {@code who}'s open visit only if it is on {@code holder}'s ground. */
    public boolean closeVisitOn(UUID who, UUID holder) {
        Offence visit = current(who);
        if (visit == null || holder == null || !holder.equals(visit.holder())) return false;
        return closeVisit(who);
    }

    public boolean closeVisit(UUID player) {
        // The sighting is cleared even when no visit is open, so a later closeIfStale does nothing
        // until the next barred look.
        lastSeenInside.remove(player);
        Long id = open.remove(player);
        if (id == null) return false;
        // The told kinds are cleared before the departure line, and the offence itself stays in
        // the ledger.
        told.remove(id);
        announceDeparture(state.offences.get(id));
        return true;
    }

    /**
     * Keep the offences between one offender and one holder near {@link #MAX_PER_PAIR} by
     * dropping the oldest spendable ones; what is not spendable is kept even past the cap.
     */
    private void prune(UUID offender, UUID holder) {
        List<Offence> pair = new ArrayList<>();
        for (Offence o : state.offences.values()) {
            if (offender.equals(o.offender()) && holder.equals(o.holder())) pair.add(o);
        }
        int held = pair.size();
        // Nothing is dropped until the pair has more than MAX_PER_PAIR offences; then the oldest
        // disposable ones go, by how many are over. If too few are disposable, more than
        // MAX_PER_PAIR remain.
        if (held <= MAX_PER_PAIR) return;
        Set<Long> disposed = court == null ? Set.of() : court.releasedEvidence(System.currentTimeMillis());
        pair.removeIf(offence -> !disposable(offence, disposed));
        // Sorting is by leftAt, the last time the offence was touched, not by when it opened.
        pair.sort((a, b) -> Long.compare(a.leftAt(), b.leftAt())); // oldest first
        int excess = held - MAX_PER_PAIR;
        for (int i = 0; i < excess && i < pair.size(); i++) state.offences.remove(pair.get(i).id());
    }

    /** May this offence be dropped: not settled, or its evidence released by the court, and
     *  no visit still open on it. */
    private boolean disposable(Offence offence, Set<Long> disposed) {
        // A settled offence is kept unless the court has released its evidence; an offence with an
        // open visit is always kept.
        return (!offence.settled() || disposed.contains(offence.id())) && !hasOpenVisit(offence.id());
    }

    /** Once a minute: drop spendable offences older than {@link #KEPT_MILLIS} and warn holders
     *  whose homestead is close to dormancy. */
    public boolean slowPass(long now) {
        // This runs at most once every 60 s, whatever the caller's tick rate.
        if (now - lastSlowPass < 60000L) return false;
        lastSlowPass = now;
        boolean changed = false;
        Set<Long> disposed = court == null ? Set.of() : court.releasedEvidence(now);
        List<Long> gone = new ArrayList<>();
        for (Offence offence : state.offences.values()) {
            if (now - offence.leftAt() > KEPT_MILLIS && disposable(offence, disposed)) {
                gone.add(offence.id());
            }
        }
        for (Long id : gone) {
            state.offences.remove(id);
            changed = true;
        }
        return changed | warnDormancy(now);
    }

    /** Remind holders of closed charters, once per absence, when three quarters of the
     *  dormancy window have passed. */
    private boolean warnDormancy(long now) {
        long window = Presence.clocks().homesteadDormantMillis();
        boolean changed = false;
        for (Charter charter : state.charters.values()) {
            UUID holder = charter.holder();
            if (!charter.closed() || holder == null || state.groups.containsKey(holder)) continue;
            long away = Presence.awayFor(holder, now);
            // Long.MAX_VALUE from awayFor is treated as no known absence and skipped. Warnings go
            // only in the last quarter of the window: with a 40-day window, from day 30 until day
            // 40.
            if (away == Long.MAX_VALUE || away < window * 3 / 4 || away >= window) continue;
            // One warning per absence: a warning dated at or after the last sighting has already
            // covered this absence.
            if (charter.dormancyWarned() >= Presence.lastSeen(holder)) continue;
            // Whole days are left, rounded down but never below 1: with 36 hours left this shows
            // 1.
            String left = String.valueOf(Math.max(1, (window - away) / 86400000L));
            Herald.remind(holder, ChatFormatting.GOLD, "", "polis.chat.homestead_dormant_soon", left);
            charter.dormancyWarned(now);
            changed = true;
        }
        return changed;
    }

    // ---- commands -------------------------------------------------------------------------

    public Result setClosed(ServerPlayer actor, UUID holder, boolean closed) {
        if (!mayBind(actor, holder)) return Result.fail("polis.err.not_your_ground");
        String key = closed ? "polis.msg.ground_closed" : "polis.msg.ground_opened";
        Charter existing = charterOrNull(holder);
        boolean already = existing != null && existing.closed();
        // Setting the state the charter already has changes nothing and does not create a charter;
        // an absent charter counts as open.
        if (already == closed) return Result.same(key);
        Charter charter = charter(holder, nameOf(actor, holder));
        charter.closed(closed);
        // charterVersion is raised on every change to a charter, so those who track it notice.
        state.charterVersion++;
        if (closed) Milestones.award(actor, Milestone.BORDER_CLOSED);
        return Result.ok(key);
    }

    public Result permit(ServerPlayer actor, UUID holder, String name, boolean allow) {
        return permit(actor, holder, name, allow, true);
    }

    public Result permit(ServerPlayer actor, UUID holder, String name, boolean allow, boolean citizen) {
        if (!mayBind(actor, holder)) return Result.fail("polis.err.not_your_ground");
        // Names are matched without regard to case; when several permits match, the first entry
        // found is the one removed.
        String wanted = name.trim();
        if (wanted.isEmpty()) {
            return Result.fail("polis.err.no_such_player");
        }
        Charter charter = charter(holder, nameOf(actor, holder));
        if (!allow) {
            for (Map.Entry<UUID, String> entry : charter.permits().entrySet()) {
                if (entry.getValue().equalsIgnoreCase(wanted)) {
                    charter.permits().remove(entry.getKey());
                    state.charterVersion++;
                    return Result.ok("polis.msg.permit_taken", entry.getValue());
                }
            }
            /* Then the visitor list. */
            for (Map.Entry<UUID, String> entry : charter.visitors().entrySet()) {
                if (entry.getValue().equalsIgnoreCase(wanted)) {
                    charter.visitors().remove(entry.getKey());
                    state.charterVersion++;
                    return Result.ok("polis.msg.permit_taken", entry.getValue());
                }
            }
            return Result.fail("polis.err.no_such_permit", wanted);
        }
        UUID who = null;
        String display = wanted;
        // Online players are looked up first; offline players are found by a known profile name.
        ServerPlayer online = actor.m_9236_().m_7654_().m_6846_().m_11255_(wanted);
        if (online != null) {
            who = online.m_20148_();
            display = online.m_36316_().getName();
        } else {
            TrustProfile profile = profileNamed(wanted);
            if (profile != null) {
                who = profile.player();
                display = profile.name();
            }
        }
        if (who == null) return Result.fail("polis.err.unknown_party", wanted);
        /* A player sits on one list only: naming them again moves them. */
        charter.permits().remove(who);
        charter.visitors().remove(who);
        (citizen ? charter.permits() : charter.visitors()).put(who, display);
        state.charterVersion++;
        Milestones.award(actor, Milestone.GUEST_NAMED);
        return Result.ok(citizen ? "polis.msg.permit_given" : "polis.msg.visitor_given", display);
    }

    private boolean mayBind(ServerPlayer actor, UUID holder) {
        if (actor.m_20148_().equals(holder)) return true;
        Group body = state.groups.get(holder);
        return body != null && body.canBind(actor.m_20148_());
    }

    /** A known profile by name, for players who are offline; the last match found wins. */
    private TrustProfile profileNamed(String name) {
        TrustProfile best = null;
        for (TrustProfile profile : state.profiles.values()) {
            // Profiles with no player id are skipped, so a name alone never produces a permit.
            if (profile.player() == null || !name.equalsIgnoreCase(profile.name())) continue;
            best = profile;
        }
        return best;
    }

    private String nameOf(ServerPlayer actor, UUID holder) {
        Group body = state.groups.get(holder);
        // A group holder's charter is named after the group; otherwise it is named after the
        // acting player.
        return body != null ? body.name() : actor.m_36316_().getName();
    }

    /** Unsettled offences against a player, for the count shown to them. */
    public List<Offence> unsettledAgainst(UUID offender) {
        List<Offence> found = new ArrayList<>();
        for (Offence offence : state.offences.values()) {
            if (offence.offender().equals(offender) && !offence.settled()) found.add(offence);
        }
        return found;
    }

    /** Every offence recorded against a player's ground, for the holder. */
    public List<Offence> onGroundOf(UUID holder) {
        List<Offence> found = new ArrayList<>();
        for (Offence offence : state.offences.values()) {
            if (holder.equals(offence.holder())) found.add(offence);
        }
        return found;
    }
}
