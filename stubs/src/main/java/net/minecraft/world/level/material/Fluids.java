// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluids: what the Blocks stand-in needs.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

public final class Fluids {
    /** EMPTY */
    public static final Fluid f_76191_ = new Fluid();
    /** WATER */
    public static final Fluid f_76193_ = new Fluid();

    static {
        f_76193_.m_205069_().tags.add(FluidTags.f_13131_);
    }

    private Fluids() {}
}
