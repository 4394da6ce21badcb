package net.lordedex.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.lordedex.Vanilla;
import net.lordedex.client.ClientState;
import net.lordedex.land.Title;

/**
 * Terrain for one map view, drawn at whatever zoom the view is
 * currently at.
 *
 * <p>Tiles come in levels zero to six; each level up covers twice as
 * many chunks a side.  Every tile holds two textures: the <b>ground</b>
 * from {@link MapTiles}, and the <b>wash</b> of title and dark-zone
 * colours drawn over it.  A tile whose ground is not ready yet is
 * covered by a stop-gap from a neighbouring level.
 */
final class MapCanvas implements AutoCloseable {

    /** How many tiles are kept at once. */
    private static final int MOST = 48;

    /** Passed to {@link MapTiles} at the start of each frame. */
    private static final int READS_PER_FRAME = 4;

    /** Wash rebuilds of coarse tiles allowed per frame. */
    private static final int WASHES_PER_FRAME = 4;

    /** A wash is at most {@value} pixels a side however large its tile is. */
    private static final int WASH_MOST = 512;

    private final String name;

    /** Every tile we hold, whatever its level. */
    private final Map<Long, Tile> tiles = new HashMap<>();

    /** Coarse wash rebuilds still allowed this frame. */
    private int washBudget;

    /** The dimension these tiles are of. */
    private String dimension = "";

    /** What the last draw found not yet surveyed. */
    private float blank;

    MapCanvas(String name) {
        this.name = name;
    }

    /** The share of the visible world not yet surveyed, as of the last draw. */
    float unsurveyed() {
        return blank;
    }

    /**
     * Which level is worth looking at for this zoom level: the one whose
     * pixels come closest to one window pixel, coarsened until a
     * screenful of its tiles fits in what is kept.
     */
    private static int levelFor(MapCamera camera, Rect frame) {
        double scale = camera.cell() * Minecraft.m_91087_().m_91268_().m_85449_();
        double target = 16.0 / Math.max(0.001, scale);
        // Example: a scaled cell of 2 gives target 8, so level 3, where one texture pixel is about
        // one window pixel.
        int level = Mth.m_14107_(Math.log(Math.max(1, target)) / Math.log(2));
        level = Mth.m_14045_(level, 0, 6);
        // Coarsen until a screenful of tiles fits in what is kept.
        while (level < 6) {
            double span = (double) MapTiles.chunksPerTile(level) * camera.cell();
            // One extra tile each way, because a view that does not start on a tile edge straddles
            // one more.
            long across = (long) Math.ceil(frame.width() / span) + 1;
            long down = (long) Math.ceil(frame.height() / span) + 1;
            if (across * down <= MOST) {
                break;
            }
            level++;
        }
        return level;
    }

    /** Draw the visible terrain. */
    void draw(Gfx gfx, MapCamera camera) {
        String now = ClientState.dimension();
        // Tiles of another dimension would show the wrong ground, so a dimension change drops them
        // all.
        if (!now.equals(dimension)) {
            close();
            dimension = now;
        }
        // The budgets are reset before any tile refreshes, so each frame gets fresh allowances.
        MapTiles.beginPass(READS_PER_FRAME);
        washBudget = WASHES_PER_FRAME;

        Rect frame = camera.frame();
        int level = levelFor(camera, frame);
        int chunks = MapTiles.chunksPerTile(level);
        int firstX = camera.firstChunkX(), lastX = camera.lastChunkX();
        int firstZ = camera.firstChunkZ(), lastZ = camera.lastChunkZ();
        // Filter linearly only once a texture pixel is smaller than a
        // window pixel.
        boolean smooth = camera.cell() * Minecraft.m_91087_().m_91268_().m_85449_()
                * MapTiles.blocksPerPixel(level) / 16.0 < 1.0;

        // Visible chunks, and how many of them are not yet surveyed.
        double seen = 0;
        double missing = 0;

        RenderSystem.enableBlend();
        for (int tz = Math.floorDiv(firstZ, chunks); tz <= Math.floorDiv(lastZ, chunks); tz++) {
            for (int tx = Math.floorDiv(firstX, chunks); tx <= Math.floorDiv(lastX, chunks); tx++) {
                Rect box = boxOf(camera, tx, tz, chunks * 16);
                if (overlap(box, frame) <= 0) {
                    continue;            // off screen
                }
                // Only the part of this tile inside the view counts
                // towards the unsurveyed share.
                int fromChunkX = Math.max(firstX, tx * chunks);
                int toChunkX = Math.min(lastX, tx * chunks + chunks - 1);
                int fromChunkZ = Math.max(firstZ, tz * chunks);
                int toChunkZ = Math.min(lastZ, tz * chunks + chunks - 1);
                double inView = (double) (toChunkX - fromChunkX + 1)
                        * (toChunkZ - fromChunkZ + 1);

                Tile tile = tileFor(level, tx, tz);
                tile.refresh();
                seen += inView;
                if (level == 0) {
                    missing += inView - MapTiles.surveyedIn(tx, tz,
                            fromChunkX, fromChunkZ, toChunkX, toChunkZ);
                } else {
                    // Coarse tiles only know how many chunks were walked, so the whole tile's
                    // share is applied to the part in view.
                    missing += inView * (1
                            - MapTiles.walked(level, tx, tz) / ((double) chunks * chunks));
                }
                if (!tile.ready()) {
                    stopGap(gfx, camera, level, tx, tz, box);
                }
                tile.draw(gfx, box, smooth);
            }
        }
        RenderSystem.disableBlend();

        // Zero when nothing was visible, so an empty view does not count as unsurveyed.
        blank = seen <= 0 ? 0 : (float) Math.max(0, missing / seen);
        // Eviction runs after drawing, so tiles drawn this frame have the newest touch time and
        // are the last to go.
        evict();
    }

    /**
     * Covers a tile that has no image of its own: with its part of a
     * ready coarser tile up to two levels up, or else with whichever of
     * the four finer tiles are ready.
     */
    private void stopGap(Gfx gfx, MapCamera camera, int level, int tx, int tz, Rect box) {
        int span = 512;
        // Only the two coarser levels are tried; beyond that the borrowed part would be at most 64
        // pixels stretched over the whole tile.
        for (int up = 1; level + up < 7 && up <= 2; up++) {
            int scale = 1 << up;
            Tile parent = tiles.get(keyOf(level + up, Math.floorDiv(tx, scale), Math.floorDiv(tz, scale)));
            if (parent != null && parent.ready()) {
                // The parent texture is 512 pixels a side, so one level up a tile takes a
                // 256-pixel quarter and two levels up a 128-pixel sixteenth.
                int part = span / scale;
                parent.drawPart(gfx, box, Math.floorMod(tx, scale) * part,
                        Math.floorMod(tz, scale) * part, part);
                return;
            }
        }
        if (level == 0) {
            return;
        }
        // Each finer tile is drawn in its own box, so a partial set of children leaves gaps rather
        // than being stretched.
        int missingSpan = MapTiles.chunksPerTile(level - 1) * 16;
        for (int z = 0; z < 2; z++) {
            for (int x = 0; x < 2; x++) {
                Tile child = tiles.get(keyOf(level - 1, tx * 2 + x, tz * 2 + z));
                if (child != null && child.ready()) {
                    // The whole 512-pixel child texture is drawn, which covers one quarter of this
                    // tile's box.
                    child.drawPart(gfx, boxOf(camera, tx * 2 + x, tz * 2 + z, missingSpan), 0, 0, span);
                }
            }
        }
    }

    // --- placing -------------------------------------------------------

    /**
     * The screen box of a tile of `span` blocks.  Each edge is rounded
     * on its own, so two abutting tiles share the same boundary.
     */
    private static Rect boxOf(MapCamera camera, int tx, int tz, int span) {
        int x = (int) Math.round(camera.screenX((double) tx * span));
        int right = (int) Math.round(camera.screenX((double) (tx + 1) * span));
        int y = (int) Math.round(camera.screenY((double) tz * span));
        int bottom = (int) Math.round(camera.screenY((double) (tz + 1) * span));
        // Width and height are at least one pixel, so even a very distant tile still draws.
        return new Rect(x, y, Math.max(1, right - x), Math.max(1, bottom - y));
    }

    /** What a box has in common with the camera frame, in window pixels. */
    private static double overlap(Rect box, Rect frame) {
        // Box edges are exclusive, so boxes that only touch have zero overlap and are skipped.
        int wide = Math.min(box.right(), frame.right()) - Math.max(box.x(), frame.x());
        int tall = Math.min(box.bottom(), frame.bottom()) - Math.max(box.y(), frame.y());
        return wide <= 0 || tall <= 0 ? 0 : (double) wide * tall;
    }

    // --- one tile ------------------------------------------------------

    private static long keyOf(int level, int x, int z) {
        // Level takes the top four bits and x and z thirty bits each, so a tile index wraps once
        // it passes thirty bits; keys for distinct levels never collide because the level bits do
        // not overlap the others.
        return ((long) level << 60)
                ^ ((x & 0x3FFFFFFFL) << 30)
                ^ (z & 0x3FFFFFFFL);
    }

    private Tile tileFor(int level, int x, int z) {
        long key = keyOf(level, x, z);
        Tile tile = tiles.get(key);
        if (tile == null) {
            tile = new Tile(level, x, z, key);
            tiles.put(key, tile);
        }
        return tile;
    }

    /** Keep at most {@link #MOST} tiles, dropping the least recently drawn first. */
    private void evict() {
        if (tiles.size() <= MOST) {
            return;
        }
        List<Tile> held = new ArrayList<>(tiles.values());
        held.sort((one, other) -> Long.compare(one.touched, other.touched));
        // Only the surplus over MOST is removed, oldest first.
        for (int i = 0; i < held.size() - MOST; i++) {
            Tile going = held.get(i);
            tiles.remove(going.key);
            going.close();
        }
    }

    /** Drop everything we hold. */
    @Override
    public void close() {
        for (Tile tile : tiles.values()) {
            tile.close();
        }
        tiles.clear();
    }

    /** One tile's two textures. */
    private final class Tile implements AutoCloseable {

        private final long key;
        private final int level;
        private final int tileX;
        private final int tileZ;
        private final int chunks;     // chunks this tile covers

        private final int washSide;   // wash pixels per side
        private final int perWashPixel;

        private final ResourceLocation groundId;
        private final ResourceLocation washId;
        private DynamicTexture ground;
        private DynamicTexture wash;

        private long groundAt = -1;   // tile revision the ground shows
        private boolean hasGround;

        private long landAt = Long.MIN_VALUE;
        private long corridorsAt = Long.MIN_VALUE;

        private int layersAt = Integer.MIN_VALUE;

        private boolean hasWash;

        private long touched;

        Tile(int level, int tileX, int tileZ, long key) {
            this.level = level;
            this.tileX = tileX;
            this.tileZ = tileZ;
            this.key = key;
            this.chunks = MapTiles.chunksPerTile(level);
            // At most WASH_MOST pixels a side: a 1024-chunk tile gets a 512-pixel wash, two chunks
            // per pixel.
            this.washSide = Math.min(chunks, WASH_MOST);
            this.perWashPixel = chunks / washSide;

            String label = level + "." + tileX + "." + tileZ;
            // Minus signs are written as `m`.
            this.groundId = Vanilla.id("map/" + name + "/g" + label.replace('-', 'm'));
            this.washId = Vanilla.id("map/" + name + "/w" + label.replace('-', 'm'));
        }

        /** Marks the tile as used and brings both textures up to date. */
        void refresh() {
            touched = Anim.now();
            refreshGround();
            refreshWash();
        }

        private void refreshGround() {
            int[] pixels = MapTiles.pixels(level, tileX, tileZ);
            long revision = MapTiles.revisionOf(level, tileX, tileZ);
            // Until the tile has a revision, the stored revision is left as it is, so the ground
            // is tried again next frame.
            if (revision < 0) {
                return;              // no revision known yet
            }
            if (revision == groundAt) {
                return;
            }
            groundAt = revision;
            // The revision is recorded even when there are no pixels, so an empty tile is not
            // asked for again until its revision changes.
            hasGround = pixels != null;
            if (!hasGround) {
                return;
            }
            int side = 512;
            if (ground == null) {
                ground = open(groundId, side);
            }
            NativeImage image = ground.m_117991_();
            if (image == null) {
                return;
            }
            // The ground source is read as a 512 by 512 row-major array.
            for (int py = 0; py < side; py++) {
                for (int px = 0; px < side; px++) {
                    image.m_84988_(px, py, pixels[py * side + px]);
                }
            }
            ground.m_117985_();
        }

        private void refreshWash() {
            int layers = LandPane.layerPrint();
            long land = ClientState.landRevision();
            long corridors = ClientState.corridorRevision();
            if (land == landAt && corridors == corridorsAt && layers == layersAt) {
                return;
                // Nothing the wash shows has changed.
            }
            // Coarse tiles that already have a wash share a per-frame
            // rebuild budget; level zero always rebuilds.
            if (level > 0 && hasWash && washBudget <= 0) {
                return;
            }
            if (level > 0) {
                washBudget--;
            }
            // Revisions are recorded before the image is built, so a failed image fetch is not
            // retried until something changes.
            landAt = land;
            corridorsAt = corridors;
            layersAt = layers;

            if (wash == null) {
                wash = open(washId, washSide);
            }
            NativeImage image = wash.m_117991_();
            if (image == null) {
                return;
            }
            // A single chunk per pixel is checked chunk by chunk; coarser washes place each known
            // title at the pixel it falls in.
            hasWash = perWashPixel == 1 ? washByChunk(image) : washByTitle(image);
            wash.m_117985_();
        }

        /**
         * The wash when one pixel is one chunk: each chunk's title colour,
         * with the dark-zone colour composited over it.
         */
        private boolean washByChunk(NativeImage image) {
            boolean any = false;
            for (int z = 0; z < washSide; z++) {
                for (int x = 0; x < washSide; x++) {
                    int chunkX = tileX * chunks + x;
                    int chunkZ = tileZ * chunks + z;
                    Title title = ClientState.titleAtChunk(chunkX, chunkZ);
                    int rgba = title == null ? 0 : LandPane.washColourOf(title);
                    rgba = over(LandPane.darkZoneColourOf(chunkX, chunkZ), rgba);
                    any |= rgba != 0;
                    image.m_84988_(x, z, abgr(rgba));
                }
            }
            return any;
        }

        /**
         * The wash when one pixel is several chunks: the dark-zone colour
         * first, then each title on this tile over the pixel it falls in.
         */
        private boolean washByTitle(NativeImage image) {
            boolean any = false;
            int fromX = tileX * chunks;
            int fromZ = tileZ * chunks;
            for (int py = 0; py < washSide; py++) {
                for (int px = 0; px < washSide; px++) {
                    // A cell is read at its centre, not its corner.
                    int inkAt = LandPane.darkZoneColourOf(
                            fromX + px * perWashPixel + perWashPixel / 2,
                            fromZ + py * perWashPixel + perWashPixel / 2);
                    any |= inkAt != 0;
                    image.m_84988_(px, py, abgr(inkAt));
                }
            }
            for (Title title : ClientState.here()) {
                // Title offsets are in chunks from the tile's corner and are divided down to wash
                // pixels when written.
                int pixelX = (title.chunkX() - fromX);
                int pixelZ = (title.chunkZ() - fromZ);
                if (pixelX < 0 || pixelZ < 0 || pixelX >= chunks || pixelZ >= chunks) {
                    continue;        // not on this tile
                }
                int rgba = LandPane.washColourOf(title);
                if (rgba == 0) {
                    continue;
                }
                image.m_84988_(pixelX / perWashPixel, pixelZ / perWashPixel, abgr(rgba));
                any = true;
            }
            return any;
        }

        /** Whether the ground texture can be drawn. */
        boolean ready() {
            return hasGround && ground != null;
        }

        /** One square part of the ground texture, stretched over the box. */
        void drawPart(Gfx gfx, Rect box, int fromX, int fromZ, int size) {
            int side = 512;
            // Stop-gap parts always filter linearly, since they are stretched well past their own
            // size.
            ground.m_117960_(true, false);
            gfx.raw().m_280411_(groundId, box.x(), box.y(), box.width(), box.height(),
                    fromX, fromZ, size, size, side, side);
        }

        void draw(Gfx gfx, Rect box, boolean smooth) {
            int side = 512;
            if (hasGround && ground != null) {
                ground.m_117960_(smooth, false);
                gfx.raw().m_280411_(groundId, box.x(), box.y(), box.width(), box.height(),
                        0.0F, 0.0F, side, side, side, side);
            }
            if (hasWash && wash != null) {
                gfx.raw().m_280411_(washId, box.x(), box.y(), box.width(), box.height(),
                        0.0F, 0.0F, washSide, washSide, washSide, washSide);
            }
        }

        private DynamicTexture open(ResourceLocation id, int side) {
            DynamicTexture texture = new DynamicTexture(side, side, false);
            // Each texture is registered under its own id so draws can find it by name; close
            // unregisters it before freeing it.
            texture.m_117960_(false, false);       // nearest-neighbour by default
            Minecraft.m_91087_().m_91097_().m_118495_(id, texture);
            return texture;
        }

        @Override
        public void close() {
            if (ground != null) {
                Minecraft.m_91087_().m_91097_().m_118513_(groundId);
                ground.close();
                ground = null;
            }
            if (wash != null) {
                Minecraft.m_91087_().m_91097_().m_118513_(washId);
                wash.close();
                wash = null;
            }
        }
    }

    // --- colours -------------------------------------------------------

    /** One ARGB colour composited over another. */
    private static int over(int src, int dst) {
        int a = src >>> 24;
        if (a == 0) {
            return dst;
        }
        int da = dst >>> 24;
        if (da == 0 || a == 255) {
            return src;
        }
        // Standard source-over alpha: for example, a at 128 over da at 255 gives oa 255.
        int oa = a + da * (255 - a) / 255;
        if (oa == 0) {
            return 0;
        }
        return (oa << 24)
                | (channel(src, dst, a, da, oa, 16) << 16)
                | (channel(src, dst, a, da, oa, 8) << 8)
                | channel(src, dst, a, da, oa, 0);
    }

    private static int channel(int src, int dst, int a, int da, int oa, int shift) {
        int s = (src >>> shift) & 0xFF;
        int d = (dst >>> shift) & 0xFF;
        // Each channel is weighted by its effective alpha and divided by the combined alpha; the
        // min guards against integer rounding pushing past 255.
        return Math.min(255, (s * a + d * da * (255 - a) / 255) / oa);
    }

    /** {@code 0xAARRGGBB} to the {@code 0xAABBGGRR} the texture stores. */
    private static int abgr(int rgba) {
        // Red and blue swap places, while alpha and green stay where they are.
        return (rgba & 0xFF00FF00) | ((rgba & 0x00FF0000) >>> 16) | ((rgba & 0x000000FF) << 16);
    }
}
