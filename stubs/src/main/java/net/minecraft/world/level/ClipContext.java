// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ClipContext: only what Polis calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    /**
     * The entity is ignored here; vanilla builds a collision context from it.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    /** getFrom */
    public Vec3 from() { return from; }

    /** getTo */
    public Vec3 to() { return to; }

    /** Whether the ray stops in a block of this state: any block with a shape, or a fluid the context sees. */
    public boolean stops(BlockState state) {
        boolean shaped = block == Block.COLLIDER ? state.m_280555_()
                : !state.m_60795_() && !(state.m_60734_() instanceof net.minecraft.world.level.block.LiquidBlock);
        return shaped || fluid != Fluid.NONE && !state.m_60819_().m_76178_() && (fluid != Fluid.SOURCE_ONLY || state.m_60819_().source);
    }

    public enum Block { COLLIDER, OUTLINE }

    public enum Fluid { NONE, SOURCE_ONLY }
}
