// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.vehicle.MinecartTNT: a type only.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MinecartTNT extends AbstractMinecart {
    public MinecartTNT(EntityType<? extends MinecartTNT> type, Level level) { super(type, level); }
}
