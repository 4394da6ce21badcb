// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Item: only what Polis calls. Register one in
// BuiltInRegistries.f_257033_ to give it an id.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final int maxDamage;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
    }

    @Override public Item m_5456_() { return this; }

    /** builtInRegistryHolder: carries the id and the tags. */
    public Holder.Reference<Item> m_204114_() {
        return (Holder.Reference<Item>) BuiltInRegistries.f_257033_.m_263177_(this);
    }

    /** getMaxStackSize */
    public int m_41459_() { return maxStackSize; }

    /** getMaxDamage */
    public int m_41462_() { return maxDamage; }

    /** canBeDepleted: whether it wears out. */
    public boolean m_41465_() { return maxDamage > 0; }

    /** getDescriptionId */
    public String m_5524_() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    /** getName: the stack's name when it has no custom one. */
    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5524_()); }

    /** onDestroyed: an item entity of this item was destroyed. */
    public void m_142023_(ItemEntity entity) {}

    /** appendHoverText */
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {}

    /**
     * Full id here; vanilla gives the path only.
     */
    @Override public String toString() { return String.valueOf(BuiltInRegistries.f_257033_.m_7981_(this)); }

    public static class Properties {
        int maxStackSize = 64;
        /**
         * Nothing sets this, so stub items never wear out, unlike vanilla's durability().
         */
        int maxDamage;

        public Properties() {}

        /** stacksTo */
        public Properties m_41487_(int max) {
            this.maxStackSize = max;
            return this;
        }

    }
}
