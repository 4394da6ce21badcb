// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Blocks: the blocks Polis names, registered.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    /** AIR */
    public static final Block f_50016_ = register("air", new Block(MapColor.f_283808_, false).air());
    /** WATER */
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.f_76193_, new MapColor(12, 0x4040FF)));
    /** SNOW: the snow layer, one layer deep by default, so nothing stops on it. */
    public static final Block f_50125_ = register("snow", new Block(new MapColor(8, 0xFFFFFF), false));

    private Blocks() {}

    private static Block register(String name, Block block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", name), block);
    }

    /** Makes sure the constants above are registered. */
    public static void bootstrap() {}
}
