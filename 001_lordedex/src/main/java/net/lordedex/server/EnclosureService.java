package net.lordedex.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.lordedex.land.Title;
import net.lordedex.land.Ways;

/**
 * Finds players walled in by other holders' closed ground and opens a corridor out for each: the
 * fewest closed chunks between the pocket they stand in and open country. On the corridor they
 * are never barred, and its tolls are capped.
 *
 * <p>A player counts as walled in when, from where they stand, no chunk open to them reaches
 * {@link #REACH} chunks away. Each reading is kept until the player moves chunk or the land,
 * a charter or a membership changes; until then the cheap {@link #corridorKnown} answers from it.
 */
public final class EnclosureService {
    /** How far out, in chunks, open country must be reached. */
    private static final int REACH = 24;
    /**
     * The search square has the player's chunk at its centre: with REACH 24 it is 49 chunks on a
     * side, 2401 cells in all.
     */
    private static final int SIDE = 2 * REACH + 1;
    /** Corridor chunks listed in a row; a longer corridor still stands, only the row is cut. */
    private static final int ROW_CHUNKS = 48;

    /**
     * The corridor holds chunks packed by pack(); the anchor is the chunk the player stood in when
     * the siege was found.
     */
    private record Siege(String name, String dimension, int anchorX, int anchorZ, Set<Long> corridor) {}

    /** Where a player was when last read: the reading holds while they stay in that chunk. */
    private record Read(String dimension, int chunkX, int chunkZ) {}

    private final MinecraftServer server;
    private final PolisState state;
    private final LandService land;
    private final TrespassService trespass;
    /**
     * Insertion order fixes the order of rows(). A player found walled in again keeps their place,
     * and one freed and walled in again moves to the end.
     */
    private final Map<UUID, Siege> sieges = new LinkedHashMap<>();
    private final Map<UUID, Read> read = new HashMap<>();
    private List<String> rows = List.of();
    /** The land, charter and membership versions the readings were made against. */
    private long land0 = -1, charters0 = -1, members0 = -1;

    public EnclosureService(MinecraftServer server, PolisState state, GroupService groups, LandService land,
            TrespassService trespass) {
        this.server = server;
        this.state = state;
        this.land = land;
        this.trespass = trespass;
    }

    /**
     * This answers from the last census or reading without checking whether the land or charters
     * have since changed.
     */
    public boolean enclosed(UUID player) {
        return sieges.containsKey(player);
    }

    /** The chunk {x, z} where the player was walled in, or null when they are not. */
    public int[] anchorOf(UUID player) {
        Siege siege = sieges.get(player);
        return siege == null ? null : new int[] {siege.anchorX(), siege.anchorZ()};
    }

    /** One row per walled-in player, {@code player;name;dimension;anchorX;anchorZ;x:z,x:z...}. */
    public List<String> rows() {
        return rows;
    }

    public void forget(UUID player) {
        read.remove(player);
        if (sieges.remove(player) != null) rows = rowsOf();
    }

    /** Once the land, a charter or a membership has changed, every reading is worked out again before it is trusted. */
    private void fresh() {
        // Any one version moving clears every reading. Sieges stay until each player is read
        // again.
        if (state.landVersion() == land0 && state.charterVersion == charters0 && state.membershipVersion == members0) return;
        read.clear();
        land0 = state.landVersion();
        charters0 = state.charterVersion;
        members0 = state.membershipVersion;
    }

    /** Whether the chunk is on the player's corridor, or null while the player has not been read here. */
    public Boolean corridorKnown(UUID player, String dimension, int chunkX, int chunkZ) {
        fresh();
        // Null, rather than false, lets callers tell an unread player from one who is off the
        // corridor.
        if (!read.containsKey(player)) return null;
        Siege siege = sieges.get(player);
        return siege != null && siege.dimension().equals(dimension) && siege.corridor().contains(pack(chunkX, chunkZ));
    }

    /** Whether the chunk is on the player's corridor, reading the player now when needed. */
    public boolean onCorridor(UUID player, String dimension, int chunkX, int chunkZ) {
        fresh();
        if (!read.containsKey(player)) {
            ServerPlayer online = server.m_6846_().m_11259_(player);
            // Only an online player can be read. An offline one stays unread, so the answer below
            // is false.
            if (online != null && readPlayer(online, System.currentTimeMillis())) rows = rowsOf();
        }
        return Boolean.TRUE.equals(corridorKnown(player, dimension, chunkX, chunkZ));
    }

    /** Reads every player online who moved chunk or whose reading went stale; true when the rows changed. */
    public boolean census(long now) {
        fresh();
        boolean changed = false;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ChunkPos here = player.m_146902_();
            Read was = read.get(player.m_20148_());
            // Same chunk and same dimension: the reading still holds, so the search is skipped.
            if (was != null && was.chunkX() == here.f_45578_ && was.chunkZ() == here.f_45579_
                    && was.dimension().equals(LandService.dimensionOf(player.m_9236_()))) continue;
            changed |= readPlayer(player, now);
        }
        if (changed) rows = rowsOf();
        return changed;
    }

    /** Works out whether the player is walled in where they stand; true when that changed. */
    private boolean readPlayer(ServerPlayer player, long now) {
        UUID who = player.m_20148_();
        String dimension = LandService.dimensionOf(player.m_9236_());
        ChunkPos here = player.m_146902_();
        // The reading is recorded before the corridor check, so a player walking their corridor
        // counts as read there.
        read.put(who, new Read(dimension, here.f_45578_, here.f_45579_));
        Siege old = sieges.get(who);
        // Walking out along the corridor keeps the siege as it was found.
        if (old != null && old.dimension().equals(dimension) && old.corridor().contains(pack(here.f_45578_, here.f_45579_))) {
            return false;
        }
        Siege siege = siegeOf(who, player.m_36316_().getName(), dimension, here.f_45578_, here.f_45579_, now);
        if (siege == null) return sieges.remove(who) != null;
        sieges.put(who, siege);
        // Record equality compares the corridor sets by content, so an identical result leaves the
        // rows untouched.
        return !siege.equals(old);
    }

    /**
     * The siege of a player at a chunk, or null when open ground reaches the edge of the search.
     * Open chunks cost nothing to cross and closed ones one each, so the cheapest way from the
     * start to the edge crosses the fewest closed chunks; those are the corridor.
     */
    private Siege siegeOf(UUID who, String name, String dimension, int startX, int startZ, long now) {
        byte[] open = new byte[SIDE * SIDE]; // 0 unknown, 1 open, 2 closed
        int[] cost = new int[SIDE * SIDE];
        int[] from = new int[SIDE * SIDE];
        Arrays.fill(cost, Integer.MAX_VALUE);
        // The centre cell: 24 * 49 + 24 = 1200.
        int start = REACH * SIDE + REACH;
        open[start] = 1; // where the player stands never walls them in
        cost[start] = 0;
        from[start] = -1;
        Deque<Integer> queue = new ArrayDeque<>();
        queue.add(start);
        int out = -1;
        // The queue never runs dry first: every cell costs at most one to cross, so some edge cell
        // is always reached.
        while (out < 0) {
            int cell = queue.pollFirst();
            // Cells are numbered row by row, cell = cz * SIDE + cx.
            int cx = cell % SIDE, cz = cell / SIDE;
            if (cx == 0 || cz == 0 || cx == SIDE - 1 || cz == SIDE - 1) {
                // Cells leave the queue cheapest first, so the first edge reached is the cheapest;
                // reached with only open chunks behind it, there is no siege.
                if (cost[cell] == 0) return null;
                out = cell;
                continue;
            }
            // Only interior cells get here, so every neighbour is still inside the square.
            int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int[] side : sides) {
                int next = (cz + side[1]) * SIDE + cx + side[0];
                if (open[next] == 0) {
                    // Grid to world: grid (REACH, REACH) is the start chunk, so grid (0, 0) is
                    // start minus 24 on each axis.
                    open[next] = closed(who, dimension, startX + cx + side[0] - REACH,
                            startZ + cz + side[1] - REACH, now) ? (byte) 2 : (byte) 1;
                }
                // Each cell is looked up at most once; its open or closed answer is then reused.
                int step = cost[cell] + (open[next] == 2 ? 1 : 0);
                // A cell may sit in the queue more than once; an entry left behind by a cheaper
                // arrival only repeats steps that change nothing.
                if (step >= cost[next]) continue;
                cost[next] = step;
                from[next] = cell;
                // Free steps go to the front, so cells leave the queue cheapest first.
                if (open[next] == 2) queue.addLast(next);
                else queue.addFirst(next);
            }
        }
        Set<Long> corridor = new LinkedHashSet<>();
        // The path is walked back from the edge to the start, which alone has from = -1, so the
        // corridor lists chunks edge first.
        for (int cell = out; cell >= 0; cell = from[cell]) {
            // Only closed chunks go in; the start is marked open, so it is never part of the
            // corridor.
            if (open[cell] == 2) corridor.add(pack(startX + cell % SIDE - REACH, startZ + cell / SIDE - REACH));
        }
        return new Siege(name, dimension, startX, startZ, corridor);
    }

    /** Whether the chunk is closed to the player: held, not a way, not excused and not admitted. */
    private boolean closed(UUID who, String dimension, int chunkX, int chunkZ, long now) {
        Title held = land.heldAt(dimension, chunkX, chunkZ);
        return held != null && !Ways.isWay(held) && !trespass.excused(who, held, now)
                && !trespass.mayEnter(who, held.owner());
    }

    private List<String> rowsOf() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<UUID, Siege> entry : sieges.entrySet()) {
            Siege siege = entry.getValue();
            StringBuilder row = new StringBuilder().append(entry.getKey()).append(';').append(siege.name())
                    .append(';').append(siege.dimension()).append(';').append(siege.anchorX())
                    .append(';').append(siege.anchorZ()).append(';');
            int listed = 0;
            for (long chunk : siege.corridor()) {
                // Only the first 48 chunks are listed, edge first; the corridor itself keeps them
                // all.
                if (listed++ >= ROW_CHUNKS) break;
                if (listed > 1) row.append(',');
                // Unpacks as pack() packed: the high 32 bits are x and the low 32 bits, read as
                // signed, are z.
                row.append((int) (chunk >> 32)).append(':').append((int) chunk);
            }
            out.add(row.toString());
        }
        return List.copyOf(out);
    }

    private static long pack(int x, int z) {
        // z is masked so its sign bits do not spill into x. For example, pack(1, -1) =
        // 0x1_FFFFFFFF, which unpacks to 1 and -1.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }
}
