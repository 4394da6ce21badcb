// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.HitResult: only what Polis calls.
package net.minecraft.world.phys;

public abstract class HitResult {

    /**
     * Unlike Minecraft, this stub drops the location.
     */
    protected HitResult(Vec3 location) {}

    /** getType */
    public abstract Type m_6662_();

    public enum Type { MISS, BLOCK }
}
