// Stand-in for Minecraft 1.20.1's net.minecraft.core.Registry: only what Polis calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    /** getTag */
    Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag);

    /** getTagOrEmpty */
    Iterable<Holder<T>> m_206058_(TagKey<T> tag);

    /** asLookup */
    HolderLookup.RegistryLookup<T> m_255303_();

    /** wrapAsHolder */
    Holder<T> m_263177_(T value);

    /** getOptional */
    Optional<T> m_6612_(ResourceLocation id);

    /** get: null when absent (a defaulted registry answers its default instead). */
    T m_7745_(ResourceLocation id);

    /** containsKey */
    boolean m_7804_(ResourceLocation id);

    /** getKey: null when the value is not registered (a defaulted registry answers its default key). */
    ResourceLocation m_7981_(T value);

    /** Stand-in: adds an entry (vanilla does this while bootstrapping and Forge while registering). */
    <V extends T> V register(ResourceLocation id, V value);

    /** Stand-in: puts values in a tag (vanilla reads tags from data packs). */
    @SuppressWarnings("unchecked")
    void tag(TagKey<T> tag, T... values);
}
