// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntityType: only what Polis calls. Register one in
// BuiltInRegistries.f_256780_ to give it an id; PLAYER, ITEM and PIG (the registry's default) are there already.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player");
    public static final EntityType<ItemEntity> ITEM = register("item");

    /**
     * Takes no factory, category or size, unlike Minecraft's constructor.
     */
    public EntityType() {}

    private static <T extends Entity> EntityType<T> register(String name) {
        return BuiltInRegistries.f_256780_.register(new ResourceLocation("minecraft", name), new EntityType<>());
    }

    /** Makes sure the constants above are registered. */
    public static void bootstrap() {}

    /** getDescriptionId */
    public String m_20675_() {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
        return "entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.f_256780_.m_7981_(this)); }
}
