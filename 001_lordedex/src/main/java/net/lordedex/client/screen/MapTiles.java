package net.lordedex.client.screen;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.lordedex.api.PolisApi;
import net.lordedex.client.ClientState;
import net.lordedex.land.Veil;

public final class MapTiles {

    // Pixels per chunk side: one pixel per block at the region level.
    public static final int SAMPLES = 16;

    // Chunks per region side.
    public static final int REGION = 32;
    /**
     * 32 chunks of 16 pixels make 512 pixels per side, so region files and tile files are both 512
     * x 512.
     */
    public static final int REGION_PIXELS = REGION * SAMPLES;
    // Side of region images written by older builds; they are scaled up when read.
    private static final int OLD_REGION_PIXELS = REGION_PIXELS / 4;

    // Each tile level folds FAN x FAN tiles of the level below.
    public static final int FAN = 2;

    // Pyramid levels, the region level included.
    public static final int LEVELS = 7;

    // A sampled chunk older than this is sampled again.
    private static final long STALE_MILLIS = 60_000;

    // Regions kept in memory; past this the least recently touched is stored and dropped.
    private static final int RESIDENT_REGIONS = 32;

    // Tiles kept in memory; past this the least recently touched is stored and dropped.
    private static final int RESIDENT_TILES = 40;

    // Disk reads still allowed in the current pass.
    private static int loadBudget;

    // Markers for the slice: not settled yet, and drawn uncut.
    private static final short UNKNOWN_SLICE = Short.MIN_VALUE;
    private static final short OPEN_SKY = Short.MAX_VALUE;

    // The slice follows the player only once the feet are more than this many blocks away from it.
    private static final int SLICE_SLACK = 8;

    // Height the map is cut at; nothing above it is drawn.
    private static short slice = UNKNOWN_SLICE;

    public static int blocksPerPixel(int level) {
        // Level 0 is one block per pixel and every level doubles that, so level 6 is 64 blocks per
        // pixel.
        return 1 << level;
    }

    public static int chunksPerTile(int level) {
        // For example, level 2 tiles cover 32 * 4 = 128 chunks per side, which is 4 x 4 regions.
        return REGION * blocksPerPixel(level);
    }

    private static final class Region {
        /**
         * Row-major ARGB in the order NativeImage holds it, with red and blue swapped. Zero alpha
         * means no ground was drawn there.
         */
        final int[] pixels = new int[REGION_PIXELS * REGION_PIXELS];
        // Per chunk, laid out as chunkZ * REGION + chunkX: when that chunk was sampled, 0 if never.
        final long[] sampledAt = new long[REGION * REGION];
        // Per chunk: the slice it was sampled at.
        final short[] sliceAt = blankSlices();
        boolean dirty;
        long touched;

        // Rises with every change to the pixels.
        long revision = born();

        // Number of chunks with a non-zero sample time.
        int surveyed;

        void surveyed(int index, long at) {
            // Counts a chunk only on its first non-zero time, so sampling it again does not raise
            // surveyed twice.
            if (sampledAt[index] == 0 && at != 0) {
                surveyed++;
            }
            sampledAt[index] = at;
        }
    }

    // A tile above the region level, folded from its FAN x FAN children. Quadrants are laid out as
    // (z % 2) * 2 + x % 2.
    private static final class Tile {
        final int[] pixels = new int[REGION_PIXELS * REGION_PIXELS];
        // Per quadrant: the child revision folded in, or one of UNFOLDED, UNWALKED and FROM_DISK.
        final long[] foldedAt = new long[4];
        // Per quadrant: chunks walked beneath it.
        final int[] walked = new int[4];
        boolean dirty;
        long revision = born();
        long touched;

        Tile(long folded) {
            // FROM_DISK for a tile read whole from its file, UNFOLDED for one that still has to be
            // built.
            Arrays.fill(foldedAt, folded);
        }

        int walked() {
            int total = 0;
            for (int each : walked) {
                total += each;
            }
            return total;
        }

        boolean whole() {
            // UNWALKED and FROM_DISK both count as settled; only an UNFOLDED quadrant keeps the
            // tile from being written or folded upward.
            for (long folded : foldedAt) {
                if (folded == UNFOLDED) {
                    return false;
                }
            }
            return true;
        }
    }

    private record TileKey(int level, int x, int z) {
    }

    // Nothing folded into the quadrant yet.
    private static final long UNFOLDED = -1;
    // No child on disk beneath the quadrant.
    private static final long UNWALKED = -2;
    // The quadrant was folded from a file read from disk.
    private static final long FROM_DISK = -3;

    private static long births;

    // Every region and tile starts its revisions in a range of its own, so a new one never repeats a revision
    // an earlier one had.
    private static long born() {
        // The counter sits in the high 32 bits, so the nth object born starts at n << 32 and can
        // rise about four billion times before reaching the next one's range.
        return ++births << 32;
    }

    private static short[] blankSlices() {
        short[] slices = new short[REGION * REGION];
        Arrays.fill(slices, UNKNOWN_SLICE);
        return slices;
    }

    private static final Map<Long, Region> RESIDENT = new HashMap<>();
    private static final Map<TileKey, Tile> TILES = new HashMap<>();
    // Per level, the keys of tiles that have region files on disk beneath them.
    private static final List<Set<Long>> KNOWN = new ArrayList<>();

    static {
        for (int each = 0; each < LEVELS; each++) {
            KNOWN.add(new HashSet<>());
        }
    }
    // Reads running on Util's worker pool.
    private static final Map<Path, CompletableFuture<int[]>> READING = new HashMap<>();
    // Paths with writes or deletes in flight, counted; they are not read until these are done.
    private static final Map<Path, Integer> WRITING = new ConcurrentHashMap<>();

    // Read result for a missing or unreadable file.
    private static final int[] ABSENT = new int[0];

    // World and dimension the current folder belongs to.
    private static String world = "";
    private static String dimension = "";
    private static Path folder;
    private static Path worldFolder;

    // Rises whenever drawn pixels change; the map keys its raster cache to it.
    private static long revision;

    // Dimension key seen by the last settle().
    private static Object lastKey;

    // Chunks looked at per survey pass.
    private static final int EXAMINE_PER_TICK = 96;

    // Chunks sampled at most per survey pass.
    private static final int SAMPLE_PER_TICK = 2;

    // How often the survey writes dirty regions and tiles.
    private static final long FLUSH_MILLIS = 20_000;

    // Position of the survey in the square around the player.
    private static int sweep;
    private static long lastFlush;

    private static final int UNREAD = -1;
    // File holding the reground stamp these tiles were drawn against.
    private static final String REGROUND_FILE = "reground";
    private static int drawnAgainst = UNREAD;

    public static final int NOTHING = Integer.MIN_VALUE;

    private static boolean known(int level, int x, int z) {
        return KNOWN.get(level).contains(regionKey(x, z));
    }

    private MapTiles() {
    }

    public static long revision() {
        return revision;
    }

    // Starts a pass that may read this many files, settling the slice and dropping regrown ground first.
    public static void beginPass(int regionReads) {
        loadBudget = regionReads;
        Minecraft client = Minecraft.m_91087_();
        ClientLevel level = client.f_91073_;
        if (level != null) {
            settleSlice(client, level);
            regrow(client, level);
        }
    }

    private static void settleSlice(Minecraft client, ClientLevel level) {
        // Dimensions without a ceiling are drawn uncut. Only ceilinged ones get a slice that
        // follows the player's height.
        if (!level.m_6042_().f_63856_()) {
            slice = OPEN_SKY;
            return;
        }
        LocalPlayer me = client.f_91074_;
        int y = me == null ? level.m_141937_() : Mth.m_14107_(me.m_20186_());
        // With 8 blocks of slack, small climbs and drops do not force every chunk to be sampled
        // again at a new slice.
        if (slice == OPEN_SKY || slice == UNKNOWN_SLICE || Math.abs(y - slice) > SLICE_SLACK) {
            // The cut is kept inside the build range, so it can be stored as a short.
            slice = (short) Mth.m_14045_(y, level.m_141937_(), level.m_151558_() - 1);
        }
    }

    public static int ceiling(ClientLevel level) {
        return slice != OPEN_SKY && slice != UNKNOWN_SLICE
                ? Math.min(level.m_151558_() - 1, slice)
                : level.m_151558_() - 1;
    }

    public static boolean sliced() {
        return slice != OPEN_SKY && slice != UNKNOWN_SLICE;
    }

    public static int sliceY() {
        return slice;
    }

    // Samples one chunk if it was never sampled, is stale, or was cut at another slice.
    private static boolean chunk(int chunkX, int chunkZ) {
        Minecraft client = Minecraft.m_91087_();
        ClientLevel level = client.f_91073_;
        if (level == null) {
            return false;
        }
        Region region = regionAt(Math.floorDiv(chunkX, REGION), Math.floorDiv(chunkZ, REGION));
        if (region == null) {
            return false;
        }
        int localX = Math.floorMod(chunkX, REGION);
        int localZ = Math.floorMod(chunkZ, REGION);
        int slot = localZ * REGION + localX;
        long now = Anim.now();
        boolean known = region.sampledAt[slot] != 0;
        // A chunk also counts as stale when it was cut at a different slice than the current one.
        // Moving the slice therefore redraws everything in sight, one pass at a time.
        boolean stale = !known || now - region.sampledAt[slot] > STALE_MILLIS || region.sliceAt[slot] != slice;
        if (stale && level.m_7232_(chunkX, chunkZ) && sample(level, chunkX, chunkZ, region, localX, localZ)) {
            region.sliceAt[slot] = slice;
            region.surveyed(slot, now);
            region.dirty = true;
            region.revision++;
            revision++;
            // The new region, and every tile above it, is recorded so pixels() will look for it
            // before any file exists.
            known(Math.floorDiv(chunkX, REGION), Math.floorDiv(chunkZ, REGION));
            return true;
        }
        return false;
    }

    private static Region regionAt(int regionX, int regionZ) {
        Minecraft client = Minecraft.m_91087_();
        ClientLevel level = client.f_91073_;
        if (level != null && settle(client, level)) {
            return resident(regionX, regionZ, true);
        }
        return null;
    }

    // The pixels of a region (level 0) or tile, or null while there is nothing to draw or it is still loading.
    public static int[] pixels(int level, int x, int z) {
        Minecraft client = Minecraft.m_91087_();
        ClientLevel world = client.f_91073_;
        if (world == null || !settle(client, world)) {
            return null;
        }
        if (level == 0) {
            Region region = resident(x, z, false);
            // A region with no surveyed chunks has only transparent pixels, so it reads as nothing
            // to draw.
            return region != null && region.surveyed != 0 ? region.pixels : null;
        }
        if (!known(level, x, z)) {
            return null;
        }
        Tile tile = residentTile(level, x, z);
        if (tile == null) {
            return null;
        }
        foldIn(level, x, z, tile);
        // Folding may read or build children, so the walked count is only checked once folding is
        // done.
        return tile.walked() == 0 ? null : tile.pixels;
    }

    public static long revisionOf(int level, int x, int z) {
        if (level == 0) {
            Region region = RESIDENT.get(regionKey(x, z));
            return region == null ? -1 : region.revision;
        }
        Tile tile = TILES.get(new TileKey(level, x, z));
        return tile == null ? -1 : tile.revision;
    }

    public static int walked(int level, int x, int z) {
        if (level == 0) {
            Region region = RESIDENT.get(regionKey(x, z));
            return region == null ? 0 : region.surveyed;
        }
        Tile tile = TILES.get(new TileKey(level, x, z));
        return tile == null ? 0 : tile.walked();
    }

    public static int surveyedIn(int regionX, int regionZ, int fromChunkX, int fromChunkZ, int toChunkX, int toChunkZ) {
        Region region = RESIDENT.get(regionKey(regionX, regionZ));
        if (region == null) {
            return 0;
        }
        int walked = 0;
        for (int chunkZ = fromChunkZ; chunkZ <= toChunkZ; chunkZ++) {
            // floorMod maps the chunk coordinates into this region's 0..31 slots, so the range can
            // be given in world chunks.
            int row = Math.floorMod(chunkZ, REGION) * REGION;
            for (int chunkX = fromChunkX; chunkX <= toChunkX; chunkX++) {
                if (region.sampledAt[row + Math.floorMod(chunkX, REGION)] != 0) {
                    walked++;
                }
            }
        }
        return walked;
    }

    // Looks over the square of chunks around the player a slice at a time and samples the ones due,
    // then writes to disk when the flush clock says so.
    public static void survey() {
        Minecraft client = Minecraft.m_91087_();
        ClientLevel level = client.f_91073_;
        if (level == null || client.f_91074_ == null) {
            sweep = 0;
            return;
        }
        if (!PolisApi.maySurvey(client.f_91074_)) {
            flushOnClock();
            return;
        }
        // Each survey pass is allowed one file read.
        beginPass(1);
        int here = client.f_91074_.m_146902_().f_45578_;
        int there = client.f_91074_.m_146902_().f_45579_;
        // The survey stays one chunk inside the render distance, with a radius of at least 2. For
        // example, a render distance of 10 gives radius 9, a 19 x 19 square and 361 cells.
        int radius = Math.max(2, client.f_91066_.m_193772_() - 1);
        int span = radius * 2 + 1;
        int cells = span * span;
        int taken = 0;
        for (int looked = 0; looked < EXAMINE_PER_TICK && taken < SAMPLE_PER_TICK; looked++) {
            // Once the whole square has been looked at, the sweep starts again at its corner on
            // the next pass rather than wrapping around in this one.
            if (sweep >= cells) {
                sweep = 0;
                break;
            }
            int dx = sweep % span - radius;
            int dz = sweep / span - radius;
            sweep++;
            int chunkX = here + dx;
            int chunkZ = there + dz;
            if (level.m_7232_(chunkX, chunkZ) && chunk(chunkX, chunkZ)) {
                taken++;
            }
        }
        flushOnClock();
    }

    private static void flushOnClock() {
        long now = Anim.now();
        if (now - lastFlush > FLUSH_MILLIS) {
            lastFlush = now;
            flush();
        }
    }

    // Writes every dirty resident region and whole tile.
    public static void flush() {
        if (folder == null) {
            return;
        }
        for (Map.Entry<Long, Region> entry : RESIDENT.entrySet()) {
            store(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<TileKey, Tile> entry : TILES.entrySet()) {
            storeTile(entry.getKey(), entry.getValue());
        }
    }

    // Points the folder at the current world and dimension, dropping everything held for the previous one.
    private static boolean settle(Minecraft client, ClientLevel level) {
        Object key = level.m_46472_();
        // Comparing the dimension key by identity makes this the fast path. The string checks
        // below only run when the key object changes.
        if (key == lastKey && folder != null) {
            return true;
        }
        lastKey = key;

        String nowWorld = worldName(client);
        String nowDimension = level.m_46472_().m_135782_().toString()
                .replace(':', '.').replace('/', '.');
        // A new key object for the same world and dimension keeps all cached state. It only
        // reports whether the folder could be set up.
        if (nowWorld.equals(world) && nowDimension.equals(dimension)) {
            return folder != null;
        }

        // Dirty data is written to the old folder before the folder is repointed.
        flush();
        RESIDENT.clear();
        TILES.clear();
        // Reads still pending for the old folder are dropped, so their results never land in the
        // new world's maps.
        READING.clear();
        for (Set<Long> known : KNOWN) {
            known.clear();
        }
        MapInk.forget();
        drawnAgainst = UNREAD;
        world = nowWorld;
        dimension = nowDimension;

        worldFolder = client.f_91069_.toPath().resolve("polis-maps").resolve(world);
        folder = worldFolder.resolve(dimension);
        try {
            Files.createDirectories(folder);
            try (Stream<Path> files = Files.list(folder)) {
                files.forEach(MapTiles::remember);
            }
        } catch (IOException failure) {
            // With no folder, nothing is stored and settle() keeps answering false.
            folder = null;
            worldFolder = null;
        }
        revision++;
        return folder != null;
    }

    // When the veil's reground stamp has risen past the one these files were drawn against, deletes every
    // tile file and each region file touching dark ground, and drops them from memory.
    private static void regrow(Minecraft client, ClientLevel level) {
        // When the world name has changed, for example because the veil's creation stamp has
        // arrived, lastKey is cleared so settle() takes the slow path and switches folders.
        if (world != null && !worldName(client).equals(world)) {
            lastKey = null;
        }
        if (!settle(client, level)) {
            return;
        }
        String key = level.m_46472_().m_135782_().toString();
        Veil veil = ClientState.veil();
        int now = veil.reground(key);
        if (drawnAgainst == UNREAD) {
            drawnAgainst = readReground();
        }
        // Only a reground stamp higher than the stored one does the work, so this runs once per
        // rise.
        if (now <= drawnAgainst) {
            return;
        }
        List<Path> stale = new ArrayList<>();
        List<Path> kept = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            files.forEach(file -> {
                String name = file.getFileName().toString();
                // Every tile file covers many regions, so all of them go. Region files go only
                // when they touch dark ground.
                if (name.startsWith("m") && name.endsWith(".png")) {
                    stale.add(file);
                } else if (name.startsWith("r.") && name.endsWith(".png")) {
                    (pastTheLine(veil, key, name) ? stale : kept).add(file);
                }
            });
        } catch (IOException failure) {
            return;
        }
        // Try again on a later pass once pending writes to these files are done.
        for (Path path : stale) {
            // Nothing has been changed yet, so returning here leaves drawnAgainst where it was and
            // the whole step runs again on a later pass.
            if (WRITING.containsKey(path)) {
                return;
            }
        }
        // The region key's halves are split back into region x and z.
        RESIDENT.entrySet().removeIf(entry -> regionPastTheLine(veil, key,
                (int) (entry.getKey() >> 32), (int) (long) entry.getKey()));
        TILES.clear();
        READING.keySet().removeIf(stale::contains);
        for (Set<Long> known : KNOWN) {
            known.clear();
        }
        kept.forEach(MapTiles::remember);
        for (Path path : stale) {
            // Marked as writing before the worker starts, so fetch() cannot start a read of a file
            // that is about to be deleted.
            startWriting(path);
        }
        int drawn = now;
        Path marker = folder.resolve(REGROUND_FILE);
        Util.m_183992_().execute(() -> {
            try {
                for (Path file : stale) {
                    Files.deleteIfExists(file);
                }
                // The stamp is written after the deletes, so a failed delete is followed by no
                // marker.
                Files.writeString(marker, Integer.toString(drawn));
            } catch (IOException ignored) {
            } finally {
                stale.forEach(MapTiles::doneWriting);
            }
        });
        drawnAgainst = now;
        revision++;
    }

    private static int readReground() {
        Path marker = folder.resolve(REGROUND_FILE);
        try {
            // A missing, negative or unparsable marker reads as 0.
            return Files.isRegularFile(marker) ? Math.max(0, Integer.parseInt(Files.readString(marker).trim())) : 0;
        } catch (IOException | NumberFormatException unreadable) {
            return 0;
        }
    }

    private static boolean pastTheLine(Veil veil, String dimension, String name) {
        String[] parts = name.split("\\.");
        // Only names shaped like "r.<x>.<z>.png" are region files.
        if (parts.length != 4) {
            return false;
        }
        try {
            return regionPastTheLine(veil, dimension, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (NumberFormatException notOurs) {
            return false;
        }
    }

    // Whether any corner of the region lies on dark ground.
    private static boolean regionPastTheLine(Veil veil, String dimension, int regionX, int regionZ) {
        // A region spans 32 * 16 = 512 blocks, so region 1 runs from block 512 through 1023. Only
        // the four corners are tested.
        int west = regionX * REGION * 16;
        int north = regionZ * REGION * 16;
        int east = west + REGION * 16 - 1;
        int south = north + REGION * 16 - 1;
        return veil.dark(dimension, west, north) || veil.dark(dimension, east, north)
                || veil.dark(dimension, west, south) || veil.dark(dimension, east, south);
    }

    private static void remember(Path path) {
        String name = path.getFileName().toString();
        if (!name.startsWith("r.") || !name.endsWith(".png")) {
            return;
        }
        String[] parts = name.split("\\.");
        if (parts.length != 4) {
            return;
        }
        try {
            known(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (NumberFormatException ignored) {
        }
    }

    // Marks a region, and every tile above it, as having a file on disk.
    private static void known(int regionX, int regionZ) {
        for (int level = 0; level < LEVELS; level++) {
            // At level n a tile spans 2^n regions per side. floorDiv puts negative regions in the
            // right tile; for example, region -1 falls in tile -1 at level 1.
            int across = 1 << level;
            KNOWN.get(level).add(regionKey(Math.floorDiv(regionX, across), Math.floorDiv(regionZ, across)));
        }
    }

    public static Path worldFolder() {
        Minecraft client = Minecraft.m_91087_();
        ClientLevel level = client.f_91073_;
        if (level == null) {
            return worldFolder;
        }
        settle(client, level);
        return worldFolder;
    }

    private static String worldName(Minecraft client) {
        ServerData server = client.m_91089_();
        String raw = server != null
                ? server.f_105363_
                : client.m_91092_() != null ? client.m_91092_().m_129910_().m_5462_() : "unknown";
        // Anything outside a-z, 0-9, dot, underscore and hyphen becomes an underscore, so the name
        // can be used as a folder name.
        String cleaned = raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
        String name = cleaned.isEmpty() ? "unknown" : cleaned;
        // The veil's creation stamp, when known, keeps maps of a recreated world apart.
        long made = ClientState.veil().made();
        return made > 0 ? name + "@" + made : name;
    }

    private static long regionKey(int x, int z) {
        // x fills the high 32 bits and z the low 32, masked so a negative z does not sign-extend
        // over x. For example (1, -1) gives 0x00000001_FFFFFFFF, and (int) (key >> 32) and (int)
        // key give the pair back.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    // Starts reading a file on the worker pool and answers null until the pixels are in. A read is not
    // started while a write to the same file is pending or the pass has no reads left.
    private static int[] fetch(Path path) {
        CompletableFuture<int[]> reading = READING.get(path);
        if (reading == null) {
            // The budget is only spent when a read starts. Polling a read already running costs
            // nothing.
            if (WRITING.containsKey(path) || loadBudget <= 0) {
                return null;
            }
            loadBudget--;
            READING.put(path, CompletableFuture.supplyAsync(() -> readPixels(path), Util.m_183992_())
                    .exceptionally(failed -> ABSENT));
            return null;
        }
        if (!reading.isDone()) {
            return null;
        }
        // A finished read is taken out, so a later call reads the file again instead of reusing
        // stale pixels.
        READING.remove(path);
        return reading.getNow(ABSENT);
    }

    private static Region resident(int x, int z, boolean create) {
        long key = regionKey(x, z);
        Region region = RESIDENT.get(key);
        if (region == null) {
            if (folder != null && known(0, x, z)) {
                // It has a file: wait for the read.
                int[] read = fetch(fileFor(x, z));
                if (read == null) {
                    return null;
                }
                region = regionOf(read);
            } else if (!create) {
                return null;
            } else {
                region = new Region();
            }
            region.touched = Anim.now();
            RESIDENT.put(key, region);
            // The region just added is kept out of eviction, so the caller always gets it back
            // resident.
            evict(key);
            revision++;
        }
        region.touched = Anim.now();
        return region;
    }

    private static void evict(long keep) {
        while (RESIDENT.size() > RESIDENT_REGIONS) {
            Long oldest = null;
            long age = Long.MAX_VALUE;
            for (Map.Entry<Long, Region> candidate : RESIDENT.entrySet()) {
                // Compares a boxed Long key to a long, which unboxes it to a value comparison.
                if (candidate.getKey() != keep && candidate.getValue().touched < age) {
                    age = candidate.getValue().touched;
                    oldest = candidate.getKey();
                }
            }
            if (oldest == null) {
                return;
            }
            // An evicted region is stored first, so dirty pixels reach disk before it is dropped.
            store(oldest, RESIDENT.remove(oldest));
        }
    }

    private static Path fileFor(int x, int z) {
        return folder.resolve("r." + x + "." + z + ".png");
    }

    private static Path tileFile(TileKey key) {
        return folder.resolve("m" + key.level() + "." + key.x() + "." + key.z() + ".png");
    }

    // Builds a region from read pixels. Old-size images are scaled up; any other size gives an empty region.
    private static Region regionOf(int[] read) {
        Region region = new Region();
        if (read.length == REGION_PIXELS * REGION_PIXELS) {
            System.arraycopy(read, 0, region.pixels, 0, read.length);
        } else if (read.length == OLD_REGION_PIXELS * OLD_REGION_PIXELS) {
            final int grow = REGION_PIXELS / OLD_REGION_PIXELS;
            for (int y = 0; y < REGION_PIXELS; y++) {
                for (int x = 0; x < REGION_PIXELS; x++) {
                    // Nearest-neighbour scaling: for example, new pixel (5, 9) takes old pixel (1,
                    // 2).
                    region.pixels[y * REGION_PIXELS + x] = read[y / grow * OLD_REGION_PIXELS + x / grow];
                }
            }
        } else {
            return region;
        }
        for (int cz = 0; cz < REGION; cz++) {
            for (int cx = 0; cx < REGION; cx++) {
                if (opaque(region.pixels, cx, cz)) {
                    // The sample time is not saved; an early one counts the chunk as surveyed and stale.
                    region.surveyed(cz * REGION + cx, 1);
                }
            }
        }
        return region;
    }

    private static boolean opaque(int[] pixels, int chunkX, int chunkZ) {
        for (int sz = 0; sz < SAMPLES; sz++) {
            int row = (chunkZ * SAMPLES + sz) * REGION_PIXELS + chunkX * SAMPLES;
            for (int sx = 0; sx < SAMPLES; sx++) {
                // Any pixel with alpha means the chunk had ground drawn.
                if ((pixels[row + sx] >>> 24) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void store(long key, Region region) {
        if (folder == null || region == null || !region.dirty) {
            return;
        }
        int x = (int) (key >> 32);
        int z = (int) key;
        // Written from a copy, because the worker encodes later while the survey keeps drawing
        // into the live array.
        write(fileFor(x, z), region.pixels.clone());
        region.dirty = false;
        known(x, z);
        // The quadrant slot is (z mod 2) * 2 + (x mod 2). For example, region (3, -2) goes to tile
        // (1, -1) at level 1, slot 1.
        above(1, Math.floorDiv(x, FAN), Math.floorDiv(z, FAN),
                Math.floorMod(z, FAN) * FAN + Math.floorMod(x, FAN), region.pixels, region.surveyed,
                region.revision);
    }

    // A child of tile (level, x, z) has changed. If that tile is resident the child is folded into it;
    // otherwise every tile file on the path up is deleted and resident ancestors lose that quadrant.
    private static void above(int level, int x, int z, int slot, int[] pixels, int walked, long revision) {
        if (level >= LEVELS) {
            return;
        }
        Tile tile = TILES.get(new TileKey(level, x, z));
        if (tile != null) {
            fold(tile, slot, pixels, walked);
            // Records the child revision this fold came from, so foldIn() will not fold the same
            // revision again.
            tile.foldedAt[slot] = revision;
            return;
        }
        int cx = x;
        int cz = z;
        for (int up = level; up < LEVELS; up++) {
            // A tile that is not resident cannot be updated in place, so its file and every file
            // above it are deleted to be rebuilt later.
            discard(tileFile(new TileKey(up, cx, cz)));
            int px = Math.floorDiv(cx, FAN);
            int pz = Math.floorDiv(cz, FAN);
            Tile parent = TILES.get(new TileKey(up + 1, px, pz));
            if (parent != null) {
                // A resident parent must fold this child again before it counts as whole.
                parent.foldedAt[Math.floorMod(cz, FAN) * FAN + Math.floorMod(cx, FAN)] = UNFOLDED;
            }
            cx = px;
            cz = pz;
        }
    }

    private static void discard(Path path) {
        startWriting(path);
        Util.m_183992_().execute(() -> {
            try {
                Files.deleteIfExists(path);
            } catch (IOException ignored) {
            } finally {
                doneWriting(path);
            }
        });
    }

    // Every write or delete goes through these two, so reads can wait for it.
    private static void startWriting(Path path) {
        // A count, so overlapping writes or deletes on one path keep it blocked until the last one
        // is done.
        WRITING.merge(path, 1, Integer::sum);
    }

    private static void doneWriting(Path path) {
        // Returning null removes the entry when the count reaches zero.
        WRITING.computeIfPresent(path, (key, count) -> count > 1 ? count - 1 : null);
    }

    private static void write(Path path, int[] pixels) {
        startWriting(path);
        Util.m_183992_().execute(() -> {
            try (NativeImage image = new NativeImage(REGION_PIXELS, REGION_PIXELS, false)) {
                for (int y = 0; y < REGION_PIXELS; y++) {
                    for (int x = 0; x < REGION_PIXELS; x++) {
                        image.m_84988_(x, y, pixels[y * REGION_PIXELS + x]);
                    }
                }
                image.m_85066_(path);
            } catch (IOException | RuntimeException ignored) {
            } finally {
                doneWriting(path);
            }
        });
    }

    private static int[] readPixels(Path path) {
        if (!Files.isRegularFile(path)) {
            return ABSENT;
        }
        try (InputStream in = Files.newInputStream(path);
             NativeImage image = NativeImage.m_85058_(in)) {
            int width = image.m_84982_();
            // Only square images at the current or the old size are accepted. Anything else reads
            // as ABSENT.
            if (width != image.m_85084_() || (width != REGION_PIXELS && width != OLD_REGION_PIXELS)) {
                return ABSENT;
            }
            int[] pixels = new int[width * width];
            for (int y = 0; y < width; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = image.m_84985_(x, y);
                }
            }
            return pixels;
        } catch (IOException failure) {
            return ABSENT;
        }
    }

    // The tile at (level, x, z), read from its file when there is one; null while that read is pending.
    private static Tile residentTile(int level, int x, int z) {
        TileKey key = new TileKey(level, x, z);
        Tile tile = TILES.get(key);
        if (tile == null) {
            Path path = tileFile(key);
            // isRegularFile runs on the calling thread. A missing file skips fetch() and spends no
            // read.
            if (folder != null && Files.isRegularFile(path)) {
                int[] read = fetch(path);
                if (read == null) {
                    return null;
                }
                if (read.length == REGION_PIXELS * REGION_PIXELS) {
                    tile = new Tile(FROM_DISK);
                    System.arraycopy(read, 0, tile.pixels, 0, read.length);
                    countWalked(tile, level);
                } else {
                    tile = new Tile(UNFOLDED);
                }
            } else {
                tile = new Tile(UNFOLDED);
            }
            TILES.put(key, tile);
            evictTiles(key);
        }
        tile.touched = Anim.now();
        return tile;
    }

    // Brings each quadrant of a tile up to date from its child: a resident region or whole tile when there
    // is one, otherwise the child's file or a child tile built on the way.
    private static void foldIn(int level, int x, int z, Tile tile) {
        // Once one child tile cannot be finished now, the rest wait for a later pass.
        boolean building = false;
        for (int slot = 0; slot < 4; slot++) {
            int childX = x * FAN + slot % FAN;
            int childZ = z * FAN + slot / FAN;
            long folded = tile.foldedAt[slot];
            if (level == 1) {
                Region region = RESIDENT.get(regionKey(childX, childZ));
                if (region != null) {
                    // A child read from disk that has not changed since is current, so nothing is
                    // folded again.
                    boolean current = folded == region.revision || folded == FROM_DISK && !region.dirty;
                    if (!current) {
                        fold(tile, slot, region.pixels, region.surveyed);
                        tile.foldedAt[slot] = region.revision;
                    }
                } else if (folded == UNFOLDED) {
                    if (!known(0, childX, childZ)) {
                        tile.foldedAt[slot] = UNWALKED;
                    } else {
                        int[] read = fetch(fileFor(childX, childZ));
                        if (read != null) {
                            Region shape = regionOf(read);
                            fold(tile, slot, shape.pixels, shape.surveyed);
                            tile.foldedAt[slot] = FROM_DISK;
                        }
                    }
                }
            } else {
                Tile child = TILES.get(new TileKey(level - 1, childX, childZ));
                // A partial child tile is never folded; its quadrant waits, which keeps incomplete
                // tiles from spreading upward.
                if (child != null && child.whole()) {
                    boolean current = folded == child.revision || folded == FROM_DISK && !child.dirty;
                    if (!current) {
                        fold(tile, slot, child.pixels, child.walked());
                        tile.foldedAt[slot] = child.revision;
                    }
                } else if (folded == UNFOLDED) {
                    if (!known(level - 1, childX, childZ)) {
                        tile.foldedAt[slot] = UNWALKED;
                    } else if (!building) {
                        Tile built = residentTile(level - 1, childX, childZ);
                        if (built == null) {
                            // At most one child tile build is pending per call, so a single pass
                            // does not start reads across the whole subtree.
                            building = true;
                        } else {
                            foldIn(level - 1, childX, childZ, built);
                            if (built.whole()) {
                                fold(tile, slot, built.pixels, built.walked());
                                tile.foldedAt[slot] = built.revision;
                            } else {
                                building = true;
                            }
                        }
                    }
                }
            }
        }
    }

    // Halves a child's image into one quadrant of the tile: each pixel averages the ground among its four
    // source pixels and stays empty when none has any.
    private static void fold(Tile tile, int quadrant, int[] pixels, int walked) {
        // 256 is REGION_PIXELS / FAN, half of the 512-pixel side.
        int side = 256;
        int px = quadrant % FAN * side;
        int pz = quadrant / FAN * side;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int count = 0;
                int red = 0;
                int green = 0;
                int blue = 0;
                for (int sub = 0; sub < FAN * FAN; sub++) {
                    // Source pixel (2x + sub % 2, 2y + sub / 2), so out pixel (x, y) covers the 2
                    // x 2 block at (2x, 2y).
                    int argb = pixels[(x * FAN + sub % FAN) + (y * FAN + sub / FAN) * REGION_PIXELS];
                    // Only ground pixels are averaged, so the edges of empty areas do not darken
                    // the colour.
                    if ((argb >>> 24) != 0) {
                        count++;
                        blue += argb & 0xFF;
                        green += (argb >>> 8) & 0xFF;
                        red += (argb >>> 16) & 0xFF;
                    }
                }
                int out = (pz + y) * REGION_PIXELS + px + x;
                // Channel positions are kept as they are, so the red-blue swap of the source stays
                // in the tile.
                tile.pixels[out] = count == 0 ? 0
                        : 0xFF000000 | (red / count) << 16 | (green / count) << 8 | blue / count;
            }
        }
        tile.walked[quadrant] = walked;
        tile.dirty = true;
        tile.revision++;
        revision++;
    }

    // Estimates the walked chunks of a tile read from disk from its ground pixels.
    private static void countWalked(Tile tile, int level) {
        int side = REGION_PIXELS / FAN;
        // At level L a pixel covers (2^L)^2 blocks, and a chunk has 256 blocks. For example, at
        // level 4 one pixel is 256 / 256 = 1 chunk.
        double perPixel = blocksPerPixel(level) * (double) blocksPerPixel(level) / SAMPLES / SAMPLES;
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            int lit = 0;
            int px = quadrant % FAN * side;
            int pz = quadrant / FAN * side;
            for (int y = 0; y < side; y++) {
                int row = (pz + y) * REGION_PIXELS + px;
                for (int x = 0; x < side; x++) {
                    if ((tile.pixels[row + x] >>> 24) != 0) {
                        lit++;
                    }
                }
            }
            // This is only an estimate: ground that was surveyed but drawn transparent is not
            // counted.
            tile.walked[quadrant] = (int) Math.round(lit * perPixel);
        }
    }

    private static void evictTiles(TileKey keep) {
        while (TILES.size() > RESIDENT_TILES) {
            TileKey oldest = null;
            long age = Long.MAX_VALUE;
            for (Map.Entry<TileKey, Tile> candidate : TILES.entrySet()) {
                if (!candidate.getKey().equals(keep) && candidate.getValue().touched < age) {
                    age = candidate.getValue().touched;
                    oldest = candidate.getKey();
                }
            }
            if (oldest == null) {
                return;
            }
            storeTile(oldest, TILES.remove(oldest));
        }
    }

    // Only whole tiles are written.
    private static void storeTile(TileKey key, Tile tile) {
        // A partial tile is never written, because a file is always read back as FROM_DISK in
        // every quadrant.
        if (folder == null || tile == null || !tile.dirty || !tile.whole()) {
            return;
        }
        write(tileFile(key), tile.pixels.clone());
        tile.dirty = false;
        above(key.level() + 1, Math.floorDiv(key.x(), FAN), Math.floorDiv(key.z(), FAN),
                Math.floorMod(key.z(), FAN) * FAN + Math.floorMod(key.x(), FAN), tile.pixels, tile.walked(),
                tile.revision);
    }

    // One column as walk() finds it: the ground's height and block, and the top of any water above it.
    private static final class Column {
        int floor;
        BlockState ground;
        int water;
    }

    // Draws one chunk into its place in the region, shading each column by the rise against its north and
    // west neighbours and tinting it where water lies over it. False when no column found ground.
    private static boolean sample(ClientLevel level, int cx, int cz, Region region, int regX, int regZ) {
        LevelChunk chunk = level.m_6325_(cx, cz);
        // An empty chunk has nothing to draw, so the chunk stays unsampled.
        if (chunk.m_6430_()) {
            return false;
        }
        int ceiling = ceiling(level);
        int baseX = cx << 4;
        int baseZ = cz << 4;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Column column = new Column();

        // Heights for the chunk plus a one-block border on the north and west.
        int walking = 17;
        int[] walked = new int[walking * walking];
        boolean any = false;
        int[] ink = new int[SAMPLES * SAMPLES];

        for (int sz = -1; sz < SAMPLES; sz++) {
            for (int sx = -1; sx < SAMPLES; sx++) {
                int x = baseX + sx;
                int z = baseZ + sz;
                walk(level, x, z, ceiling, pos, column);
                walked[(sz + 1) * walking + sx + 1] = column.floor;
                // Border columns only give heights to compare against and are never drawn. Columns
                // with no ground are left transparent.
                if (sx < 0 || sz < 0 || column.floor == Integer.MIN_VALUE) {
                    continue;
                }
                int northN = walked[(sz + 1 - 1) * walking + sx + 1];
                int floor = column.floor;
                int westN = walked[(sz + 1) * walking + sx];
                // With no neighbour height the rise counts as zero, so the edges of cut-out holes
                // are not shaded.
                if (northN == Integer.MIN_VALUE) {
                    northN = floor;
                }
                if (westN == Integer.MIN_VALUE) {
                    westN = floor;
                }

                pos.m_122178_(x, column.floor, z);
                int argb = MapInk.colour(level, column.ground, pos);
                argb = scale(argb, light(floor - northN, floor - westN, column.water != Integer.MIN_VALUE)
                        * (1.0 + grain(x, z)));
                if (column.water != Integer.MIN_VALUE) {
                    pos.m_122178_(x, column.water, z);
                    int bed = MapInk.colour(level, Blocks.f_49990_.m_49966_(), pos);
                    // The tint rises by 0.06 per block of depth, from 0.45 up to 0.88. For
                    // example, 3 blocks of water gives 0.63.
                    double tint = Mth.m_14008_(0.45 + (column.water - floor) * 0.06, 0.45, 0.88);
                    argb = mix(argb, bed, tint);
                }
                // Stored with red and blue swapped, as NativeImage holds them.
                ink[sz * SAMPLES + sx] = 0xFF000000 | (argb & 0xFF) << 16 | (argb & 0xFF00) | ((argb >>> 16) & 0xFF);
                any = true;
            }
        }
        if (!any) {
            return false;
        }
        for (int row = 0; row < SAMPLES; row++) {
            System.arraycopy(ink, row * SAMPLES, region.pixels,
                    (regZ * SAMPLES + row) * REGION_PIXELS + regX * SAMPLES, SAMPLES);
        }
        return true;
    }

    // Walks a column down from the ceiling, noting the first water, and stops at the first ground: magma,
    // a fluid other than water, or a block with a collision shape that MapInk calls solid.
    private static void walk(ClientLevel level, int x, int z, int ceiling, BlockPos.MutableBlockPos pos,
                             Column out) {
        out.floor = Integer.MIN_VALUE;
        out.ground = null;
        out.water = Integer.MIN_VALUE;
        if (!level.m_7232_(SectionPos.m_123171_(x), SectionPos.m_123171_(z))) {
            return;
        }
        int floor = level.m_141937_();
        // WORLD_SURFACE gives the height just above the top block, so subtracting 1 starts the
        // walk on the top block itself.
        int top = Math.min(ceiling, level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1);
        // The walk stops just above the minimum build height, so the bottom layer is never taken
        // as ground.
        for (int y = top; y > floor; y--) {
            pos.m_122178_(x, y, z);
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) {
                continue;
            }
            FluidState fluid = state.m_60819_();
            boolean water = fluid.m_205070_(FluidTags.f_13131_);
            // Only the first water met from above is recorded, so water deeper down does not
            // change the surface height.
            if (water && out.water == Integer.MIN_VALUE) {
                out.water = y; // the top of the surface water
            }
            boolean ground = state.m_60713_(Blocks.f_50125_)
                    || (!fluid.m_76178_() && !water)
                    || (!state.m_60812_(level, pos).m_83281_() && MapInk.of(state).solid());
            if (ground) {
                out.floor = y;
                out.ground = state;
                return;
            }
        }
    }

    // Brightens rising ground and darkens falling ground, more weakly under water.
    private static double light(int dropNorth, int dropWest, boolean water) {
        double steep = (dropNorth + dropWest) / 2.0;
        // A mean drop of 0.2 or less counts as flat. The effect reaches full strength at 1.7; for
        // example, a mean rise of 1 gives a lift of about 0.53 and a factor of about 1.11.
        double lift = Mth.m_14008_((Math.abs(steep) - 0.2) / 1.5, 0.0, 1.0);
        double factor = steep > 0 ? 1.0 + 0.20 * lift : steep < 0 ? 1.0 - 0.35 * lift : 1.0;
        // Under water, shading keeps 60% of its strength.
        return water ? 1.0 + (factor - 1.0) * 0.6 : factor;
    }

    // A small fixed brightness jitter per column, within two percent either way.
    private static double grain(int x, int z) {
        // Spreads neighbouring columns apart so flat ground does not come out as one flat colour;
        // the low byte of the mixed hash maps 0..255 onto -0.02..+0.02.
        int hash = x * 73856093 ^ z * 19349663;
        hash ^= hash >>> 13;
        hash *= 1540483477;
        hash ^= hash >>> 15;
        // (hash & 0xFF) / 255 lies in 0..1, so the result lies between -0.02 and +0.02.
        return (((hash & 0xFF) / 255.0) - 0.5) * 0.04;
    }

    private static int scale(int argb, double factor) {
        int red = (int) Mth.m_14008_(((argb >>> 16) & 0xFF) * factor, 0, 255);
        int green = (int) Mth.m_14008_(((argb >>> 8) & 0xFF) * factor, 0, 255);
        int blue = (int) Mth.m_14008_((argb & 0xFF) * factor, 0, 255);
        return (red << 16) | (green << 8) | blue;
    }

    private static int mix(int floor, int bed, double amount) {
        int red = (int) Math.round(((floor >>> 16) & 0xFF) * (1 - amount) + ((bed >>> 16) & 0xFF) * amount);
        int green = (int) Math.round(((floor >>> 8) & 0xFF) * (1 - amount) + ((bed >>> 8) & 0xFF) * amount);
        int blue = (int) Math.round((floor & 0xFF) * (1 - amount) + (bed & 0xFF) * amount);
        return (red << 16) | (green << 8) | blue;
    }

    // The highest block at or below the ceiling with a map colour, or Integer.MIN_VALUE when there is none
    // or the chunk is not loaded.
    public static int groundY(ClientLevel level, int x, int z, int ceiling, BlockPos.MutableBlockPos pos) {
        if (!level.m_7232_(SectionPos.m_123171_(x), SectionPos.m_123171_(z))) {
            return Integer.MIN_VALUE;
        }
        int floor = level.m_141937_();
        int top = Math.min(ceiling, level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1);
        if (top <= floor) {
            return Integer.MIN_VALUE;
        }
        for (int y = top; y > floor; y--) {
            pos.m_122178_(x, y, z);
            // Blocks with no map colour, air included, are stepped past.
            if (level.m_8055_(pos).m_284242_(level, pos) != MapColor.f_283808_) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }
}
