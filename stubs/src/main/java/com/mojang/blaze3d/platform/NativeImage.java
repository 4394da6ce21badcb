// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.NativeImage: only what Polis calls.
// Pixels live in a plain array, packed ABGR as the real one packs them; files are PNG through ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * useCalloc is ignored and the pixels always start zeroed, whereas the real image leaves them
     * unset when calloc is not asked for.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int m_84982_() { return width; }

    public int m_85084_() { return height; }

    public int m_84985_(int x, int y) { return pixels[index(x, y)]; }

    public void m_84988_(int x, int y, int abgr) { pixels[index(x, y)] = abgr; }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        return y * width + x;
    }

    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage read = ImageIO.read(in);
        if (read == null) throw new IOException("not an image");
        NativeImage image = new NativeImage(read.getWidth(), read.getHeight(), false);
        for (int y = 0; y < image.height; y++)
            for (int x = 0; x < image.width; x++)
                image.pixels[y * image.width + x] = swapRedBlue(read.getRGB(x, y));
        return image;
    }

    public void m_85066_(Path path) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                out.setRGB(x, y, swapRedBlue(pixels[y * width + x]));
        if (!ImageIO.write(out, "png", path.toFile())) throw new IOException("no PNG writer");
    }

    /** ABGR to ARGB and back: the same swap of the red and blue bytes. */
    private static int swapRedBlue(int colour) {
        return colour & 0xFF00FF00 | colour >> 16 & 0xFF | (colour & 0xFF) << 16;
    }

    /**
     * Frees nothing, and pixels stay readable after close, whereas the real image frees its memory
     * and then refuses pixel access.
     */
    @Override
    public void close() {}
}
