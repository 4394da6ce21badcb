// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureManager: only what Polis calls.
// Textures are kept by id, so a host can look at what was registered.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    public final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void m_118495_(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void m_118513_(ResourceLocation id) {
        textures.remove(id);
    }
}
