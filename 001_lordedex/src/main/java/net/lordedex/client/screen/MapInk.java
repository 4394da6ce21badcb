package net.lordedex.client.screen;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * The ink of a block: the colour it would be painted in.
 *
 * <p>Measured by <b>averaging the pixels of the sprite the block
 * wears</b>, weighted by their alpha, so transparent pixels do not
 * count.  The share of the square that is drawn is kept as the
 * coverage.  A block with a tint index is tinted per position by
 * Minecraft's own block colours.  When no sprite can be averaged, the
 * block's map colour is used instead.
 */
final class MapInk {

    /** Coverage at or above which a block counts as solid. */
    private static final int SOLID_ENOUGH = 64;

    /**
     * @param rgb   the average drawn colour, unshaded
     * @param cover how much of the square is painted, 0 to 255
     * @param tint  the tint index it is drawn with, or {@code -1}
     */
    record Ink(int rgb, int cover, int tint) {

        /** Enough of its own to stand alone. */
        boolean solid() {
            return cover >= SOLID_ENOUGH;
        }
    }

    /** Measured inks, by block state. */
    private static final Map<BlockState, Ink> INKS = new HashMap<>();

    /** Models with random quad choice want a stable seed, not time. */
    private static final RandomSource PICK = RandomSource.m_216335_(0L);

    private MapInk() {
    }

    /** Forgets every measured ink. */
    static void forget() {
        INKS.clear();
    }

    /** The ink of one block, measured once. */
    static Ink of(BlockState state) {
        Ink ink = INKS.get(state);
        if (ink == null) {
            ink = measure(state);
            INKS.put(state, ink);
        }
        return ink;
    }

    /** The final colour of this block in this place, tinted. */
    static int colour(BlockAndTintGetter world, BlockState state, BlockPos pos) {
        Ink ink = of(state);
        if (ink.tint() < 0) {
            return ink.rgb();
        }
        // A tint of -1 means there is no block colour for this position, so the untinted ink is
        // used.
        int tint = Minecraft.m_91087_().m_91298_().m_92577_(state, world, pos, ink.tint());
        if (tint == -1) {
            return ink.rgb();
        }
        return multiply(ink.rgb(), tint);
    }

    private static Ink measure(BlockState state) {
        try {
            BlockModelShaper shaper = Minecraft.m_91087_().m_91289_().m_110907_();
            TextureAtlasSprite sprite = null;
            int tint = -1;

            BakedModel model = shaper.m_110893_(state);
            // Prefer the top face; otherwise the quads not bound to a side.
            List<BakedQuad> quads = model.m_213637_(state, Direction.UP, PICK);
            if (quads.isEmpty()) {
                quads = model.m_213637_(state, null, PICK);
            }
            if (!quads.isEmpty()) {
                BakedQuad top = quads.get(0);
                sprite = top.m_173410_();
                tint = top.m_111305_();
            }
            if (sprite == null) {
                sprite = shaper.m_110882_(state);
                // Water with no quad of its own gets tint index 0 so it takes the biome water
                // colour.
                if (state.m_60819_().m_205070_(FluidTags.f_13131_)) {
                    tint = 0;
                }
            }

            // A null result means no sprite was found, which drops through to the map colour.
            Ink ink = average(sprite, tint);
            if (ink != null) {
                return ink;
            }
        } catch (RuntimeException odd) {
            // A broken model must not stop the others from being drawn.
        }
        // Nothing to average: fall back to the block's map colour.
        return fallback(state);
    }

    private static Ink average(TextureAtlasSprite sprite, int tint) {
        if (sprite == null) {
            return null;
        }
        SpriteContents contents = sprite.m_245424_();
        // The original image, not the current animation frame.
        NativeImage image = contents.getOriginalImage();
        int width = Math.min(contents.m_246492_(), image.m_84982_());
        int height = Math.min(contents.m_245330_(), image.m_85084_());
        if (width <= 0 || height <= 0) {
            return null;
        }
        long red = 0;
        long green = 0;
        long blue = 0;
        long weight = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = image.m_84985_(x, y);
                int alpha = pixel >>> 24;
                if (alpha == 0) {
                    continue;
                }
                // ABGR in the atlas; weight by how much is drawn.
                red += (long) (pixel & 0xFF) * alpha;
                green += (long) ((pixel >>> 8) & 0xFF) * alpha;
                blue += (long) ((pixel >>> 16) & 0xFF) * alpha;
                weight += alpha;
            }
        }
        if (weight == 0) {
            // Fully transparent: no colour and no coverage.
            return new Ink(0, 0, tint);
        }
        int rgb = (int) (red / weight) << 16 | (int) (green / weight) << 8 | (int) (blue / weight);
        // Coverage is the mean alpha over every pixel, transparent ones included: half the pixels
        // at 255 gives 127.
        int cover = (int) (weight / ((long) width * height));
        return new Ink(rgb, cover, tint);
    }

    private static Ink fallback(BlockState state) {
        MapColor colour = state.m_60734_().m_284356_();
        // A block with no map colour is left blank with no coverage.
        if (colour == MapColor.f_283808_) {
            return new Ink(0, 0, -1);
        }
        return new Ink(colour.f_283871_, 255, -1);
    }

    /** An RGB colour multiplied by an RGB tint. */
    static int multiply(int rgb, int tint) {
        // Dividing by 255 makes a white tint leave the colour unchanged.
        int red = ((rgb >>> 16) & 0xFF) * ((tint >>> 16) & 0xFF) / 255;
        int green = ((rgb >>> 8) & 0xFF) * ((tint >>> 8) & 0xFF) / 255;
        int blue = (rgb & 0xFF) * (tint & 0xFF) / 255;
        return red << 16 | green << 8 | blue;
    }
}
