// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Mob: only what Polis calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    /**
     * Nothing sets it, so isLeashed stays false.
     */
    private Entity leashHolder;

    protected Mob(EntityType<?> type, Level level) { super(type, level); }

    /** isLeashed */
    public boolean m_21523_() { return leashHolder != null; }

    /** getLeashHolder */
    public Entity m_21524_() { return leashHolder; }

}
