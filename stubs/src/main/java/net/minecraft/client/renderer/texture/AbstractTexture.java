// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.AbstractTexture: only what Polis calls.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {

    public void m_117960_(boolean blur, boolean mipmap) {
    }

    @Override
    public void close() {}
}
