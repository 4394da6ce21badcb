// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Explosion: only what Polis calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Entity source;
    private final Vec3 position;

    /**
     * Level and radius are not kept here, unlike vanilla.
     */
    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.source = source;
        this.position = new Vec3(x, y, z);
    }

    /** getPosition (Forge) */
    public Vec3 getPosition() { return position; }

    /** getDirectSourceEntity, e.g. the primed TNT. */
    public Entity m_253049_() { return source; }

    /** getIndirectSourceEntity: the living source itself, or whoever the source traces back to. */
    public LivingEntity m_252906_() {
        if (source instanceof LivingEntity living) return living;
        if (source instanceof TraceableEntity traced && traced.m_19749_() instanceof LivingEntity owner) return owner;
        return null;
    }
}
