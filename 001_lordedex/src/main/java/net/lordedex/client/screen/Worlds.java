package net.lordedex.client.screen;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

/** Readable names of dimensions. */
final class Worlds {

    private Worlds() {
    }

    /** "polis.world.<namespace>.<path>" where the language has it, else the path made readable. */
    static String name(String dimensionId) {
        if (dimensionId == null || dimensionId.isEmpty()) return "";
        ResourceLocation at = ResourceLocation.m_135820_(dimensionId);
        // An id that does not parse is shown as it came.
        if (at == null) return dimensionId;
        // Slashes become dots, so "a:b/c" looks up "polis.world.a.b.c".
        String key = "polis.world." + at.m_135827_() + "." + at.m_135815_().replace('/', '.');
        String named = I18n.m_118938_(key);
        // Getting the key itself back means the language has no name for it.
        return named.equals(key) ? Things.readable(at.m_135815_()) : named;
    }
}
