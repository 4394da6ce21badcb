// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.MapColor: only what Polis calls.
package net.minecraft.world.level.material;

public class MapColor {
    /** NONE */
    public static final MapColor f_283808_ = new MapColor(0, 0);
    /** col: the RGB */
    public final int f_283871_;

    /**
     * Id is dropped.
     */
    public MapColor(int id, int col) {
        this.f_283871_ = col;
    }
}
