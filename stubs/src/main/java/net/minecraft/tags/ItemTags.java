// Stand-in for Minecraft 1.20.1's net.minecraft.tags.ItemTags: only what Polis calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    /** BEDS */
    public static final TagKey<Item> f_13146_ = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", "beds"));

    private ItemTags() {}
}
