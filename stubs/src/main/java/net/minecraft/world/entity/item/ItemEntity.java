// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.item.ItemEntity: only what Polis calls.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity implements TraceableEntity {
    private ItemStack item;
    private UUID thrower;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    /** getItem */
    public ItemStack m_32055_() { return item; }

    /** setThrower */
    public void m_32052_(UUID who) { this.thrower = who; }

    /** getOwner: the thrower, found in the level. */
    @Override public Entity m_19749_() {
        return thrower != null && level instanceof ServerLevel server ? server.getEntity(thrower) : null;
    }
}
