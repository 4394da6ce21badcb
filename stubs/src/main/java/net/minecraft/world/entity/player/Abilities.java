// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Abilities: only what Polis calls.
package net.minecraft.world.entity.player;

public class Abilities {
    /** instabuild: creative building. */
    public boolean f_35937_;
}
