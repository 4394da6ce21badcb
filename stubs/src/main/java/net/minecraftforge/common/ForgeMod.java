// Stand-in for Forge's net.minecraftforge.common.ForgeMod: Forge's own registered objects that Polis reads.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {

    /** How far a player reaches to blocks: 4.5 blocks unless something changes it. */
    public static final RegistryObject<Attribute> BLOCK_REACH = new RegistryObject<>(
            new ResourceLocation("forge", "block_reach"), new Attribute("forge.block_reach", 4.5D));
}
