// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.TraceableEntity: only what Polis calls.
package net.minecraft.world.entity;

public interface TraceableEntity {
    /** getOwner: null when it has none. */
    Entity m_19749_();
}
