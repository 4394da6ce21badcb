// Stand-in for Minecraft 1.20.1's net.minecraft.tags.BlockTags: only what Polis calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /** DOORS */
    public static final TagKey<Block> f_13103_ = tag("doors");
    /** TRAPDOORS */
    public static final TagKey<Block> f_13036_ = tag("trapdoors");
    /** BEDS */
    public static final TagKey<Block> f_13038_ = tag("beds");
    /** FENCE_GATES */
    public static final TagKey<Block> f_13055_ = tag("fence_gates");
    /** BUTTONS */
    public static final TagKey<Block> f_13093_ = tag("buttons");
    /** PRESSURE_PLATES */
    public static final TagKey<Block> f_13099_ = tag("pressure_plates");

    private BlockTags() {}

    private static TagKey<Block> tag(String name) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", name));
    }
}
