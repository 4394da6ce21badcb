// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.SpriteContents: only what Polis calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class SpriteContents implements AutoCloseable {
    private final NativeImage image;

    public SpriteContents(NativeImage image) {
        this.image = image;
    }

    /** Forge: the image before animation frames were cut from it. */
    public NativeImage getOriginalImage() { return image; }

    public int m_246492_() { return image.m_84982_(); }

    public int m_245330_() { return image.m_85084_(); }

    @Override
    public void close() { image.close(); }
}
