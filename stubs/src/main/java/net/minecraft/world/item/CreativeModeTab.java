// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CreativeModeTab: only what Polis calls.
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {

    private CreativeModeTab(Builder b) {
    }

    /** builder (Forge) */
    public static Builder builder() { return new Builder(); }

    /**
     * Each setter ignores its argument, so the built tab keeps no title, icon or items, unlike
     * vanilla's.
     */
    public static class Builder {

        /** title */
        public Builder m_257941_(Component title) { return this; }

        /** icon */
        public Builder m_257737_(Supplier<ItemStack> icon) { return this; }

        /** displayItems */
        public Builder m_257501_(DisplayItemsGenerator generator) { return this; }

        /** build */
        public CreativeModeTab m_257652_() { return new CreativeModeTab(this); }
    }

    public static class ItemDisplayParameters {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        /** accept */
        void m_257865_(ItemDisplayParameters params, Output output);
    }

    @FunctionalInterface
    public interface Output {
        /** accept */
        void m_246326_(ItemLike item);
    }
}
