// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.OwnableEntity: only what Polis calls.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    /** getOwnerUUID: null when it has no owner. */
    UUID m_21805_();
}
