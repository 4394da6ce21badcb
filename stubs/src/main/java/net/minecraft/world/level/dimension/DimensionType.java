// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.dimension.DimensionType: only what Polis calls
// (f_63856_ is hasSkyLight, called by its field name as vanilla's record accessor is).
package net.minecraft.world.level.dimension;

public record DimensionType(boolean f_63856_, boolean bedWorks, boolean respawnAnchorWorks) {
    public static final DimensionType OVERWORLD = new DimensionType(true, true, false);
    public static final DimensionType NETHER = new DimensionType(false, false, true);
    public static final DimensionType END = new DimensionType(false, false, false);
}
