// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluid: what FluidState needs. Its holder carries
// its tags.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;

public class Fluid {
    private final Holder.Reference<Fluid> holder = new Holder.Reference<>(null, this);
    private final FluidState source = new FluidState(this, true);

    /** builtInRegistryHolder */
    public Holder.Reference<Fluid> m_205069_() { return holder; }

    /** defaultFluidState */
    public FluidState m_76145_() { return source; }
}
