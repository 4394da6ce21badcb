// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.BuiltInRegistries: only what Polis calls.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The registries hold the vanilla entries Polis names (Blocks.*, Items.*); a host registers more. */
public final class BuiltInRegistries {
    /** BLOCK */
    public static final DefaultedRegistry<Block> f_256975_ = new MappedRegistry<>(Registries.f_256747_, new ResourceLocation("minecraft", "air"));
    /** ITEM */
    public static final DefaultedRegistry<Item> f_257033_ = new MappedRegistry<>(Registries.f_256913_, new ResourceLocation("minecraft", "air"));
    /** ENTITY_TYPE */
    public static final DefaultedRegistry<EntityType<?>> f_256780_ = new MappedRegistry<>(Registries.f_256939_, new ResourceLocation("minecraft", "pig"));
    /** MENU */
    public static final Registry<MenuType<?>> f_256818_ = new MappedRegistry<>(Registries.f_256798_, null);

    static {
        Blocks.bootstrap();
        Items.bootstrap();
        EntityType.bootstrap();
    }

    private BuiltInRegistries() {}
}
