// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageTypes: only what Polis calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    /** THORNS */
    ResourceKey<DamageType> f_268440_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "thorns"));
}
