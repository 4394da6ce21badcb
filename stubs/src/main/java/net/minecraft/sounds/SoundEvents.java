// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvents: only what Polis calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /** BELL_BLOCK */
    public static final SoundEvent f_11699_ = of("block.bell.use");
    /** BOOK_PAGE_TURN */
    public static final SoundEvent f_11713_ = of("item.book.page_turn");
    /** NOTE_BLOCK_PLING */
    public static final Holder.Reference<SoundEvent> f_12216_ = held("block.note_block.pling");
    /** STONE_BUTTON_CLICK_ON */
    public static final SoundEvent f_12444_ = of("block.stone_button.click_on");
    /** UI_BUTTON_CLICK */
    public static final Holder.Reference<SoundEvent> f_12490_ = held("ui.button.click");
    /** UI_LOOM_TAKE_RESULT */
    public static final SoundEvent f_12492_ = of("ui.loom.take_result");
    /** VILLAGER_NO */
    public static final SoundEvent f_12507_ = of("entity.villager.no");
    /** AMETHYST_BLOCK_CHIME */
    public static final SoundEvent f_144243_ = of("block.amethyst_block.chime");

    private SoundEvents() {}

    private static SoundEvent of(String name) { return new SoundEvent(new ResourceLocation("minecraft", name)); }

    private static Holder.Reference<SoundEvent> held(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        // This holder is built by hand and entered in no registry, unlike vanilla, which registers
        // each of these sound events in its built-in sound event registry.
        return new Holder.Reference<>(ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("minecraft", "sound_event")), id), new SoundEvent(id));
    }
}
