// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.BlockModelShaper: only what Polis calls.
// No models or textures are loaded, so every block has an empty model and no sprite.
package net.minecraft.client.renderer.block;

import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    private static final BakedModel EMPTY = (state, side, random) -> List.of();

    public BakedModel m_110893_(BlockState state) { return EMPTY; }

    public TextureAtlasSprite m_110882_(BlockState state) { return null; }
}
