// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.BakedModel: only what Polis calls.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface BakedModel {
    /** The quads on one side, or those bound to no side when side is null. */
    List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random);
}
