// Stand-in for Forge's net.minecraftforge.event.entity.EntityEvent: the base of every event about one entity.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

public class EntityEvent extends Event {

    private final Entity entity;

    public EntityEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The entity moved into another 16-block section; both positions are packed SectionPos longs. */
    public static class EnteringSection extends EntityEvent {

        private final long packedOldPos;
        private final long packedNewPos;

        public EnteringSection(Entity entity, long packedOldPos, long packedNewPos) {
            super(entity);
            this.packedOldPos = packedOldPos;
            this.packedNewPos = packedNewPos;
        }

        public long getPackedOldPos() {
            return packedOldPos;
        }

        public long getPackedNewPos() {
            return packedNewPos;
        }

        /** True when the section's x or z differs, i.e. a chunk border was crossed (a SectionPos packs x in bits 42-63, z in 20-41). */
        public boolean didChunkChange() {
            return (packedOldPos >> 42) != (packedNewPos >> 42)
                    || (packedOldPos << 22 >> 42) != (packedNewPos << 22 >> 42);
        }
    }
}
