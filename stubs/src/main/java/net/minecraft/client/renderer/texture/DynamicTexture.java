// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.DynamicTexture: only what Polis calls.
// A texture whose pixels live in a NativeImage; there is no GPU to upload them to.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    public void m_117985_() {}

    public NativeImage m_117991_() { return pixels; }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
