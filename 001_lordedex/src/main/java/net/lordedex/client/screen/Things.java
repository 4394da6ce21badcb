package net.lordedex.client.screen;

import java.util.Locale;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Names of things by registry id, as the game itself names them. */
public final class Things {

    private Things() {
    }

    /**
     * The display name of an item, block or entity id; the id's path made readable when none of
     * them knows it, and empty for an empty id.
     */
    public static String nameOf(String id) {
        if (id == null || id.isEmpty()) return "";
        ResourceLocation at = ResourceLocation.m_135820_(id);
        // An id that gives no location is returned as it was given.
        if (at == null) return id;
        // Items first: a block with an item answers with the same name either way.
        String key = BuiltInRegistries.f_257033_.m_7804_(at) ? BuiltInRegistries.f_257033_.m_7745_(at).m_5524_()
                : BuiltInRegistries.f_256975_.m_7804_(at) ? BuiltInRegistries.f_256975_.m_7745_(at).m_7705_()
                : BuiltInRegistries.f_256780_.m_7804_(at) ? BuiltInRegistries.f_256780_.m_7745_(at).m_20675_()
                : null;
        String named = key == null ? null : I18n.m_118938_(key);
        // A translation equal to its own key counts as unknown, so "minecraft:oak_planks" with no
        // translation still reads "Oak planks".
        return named != null && !named.equals(key) ? named : readable(at.m_135815_());
    }

    /** "oak_planks" as "Oak planks". */
    static String readable(String path) {
        // Only the part after the last slash is kept, so "block/oak_planks" gives "Oak planks"; a
        // path ending in a slash gives an empty name.
        String words = path.substring(path.lastIndexOf('/') + 1).replace('_', ' ');
        return words.isEmpty() ? words : words.substring(0, 1).toUpperCase(Locale.ROOT) + words.substring(1);
    }
}
