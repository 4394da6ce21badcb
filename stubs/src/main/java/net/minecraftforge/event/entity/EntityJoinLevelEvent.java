// Stand-in for Forge's net.minecraftforge.event.entity.EntityJoinLevelEvent: an entity is added to a level.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityJoinLevelEvent extends EntityEvent {

    private final boolean loadedFromDisk;

    public EntityJoinLevelEvent(Entity entity, boolean loadedFromDisk) {
        super(entity);
        this.loadedFromDisk = loadedFromDisk;
    }

    /** True when the entity comes back with a saved chunk rather than being newly spawned. */
    public boolean loadedFromDisk() {
        return loadedFromDisk;
    }
}
