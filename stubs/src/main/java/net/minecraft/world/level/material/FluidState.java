// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FluidState: only what Polis calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;
    /** Whether this is a source block rather than flowing fluid. */
    public final boolean source;

    public FluidState(Fluid fluid, boolean source) {
        this.fluid = fluid;
        this.source = source;
    }

    /** is(tag) */
    public boolean m_205070_(TagKey<Fluid> tag) { return fluid.m_205069_().m_203656_(tag); }

    /** isEmpty */
    public boolean m_76178_() { return fluid == Fluids.f_76191_; }
}
