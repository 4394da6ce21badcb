// Stand-in for Minecraft 1.20.1's net.minecraft.core.HolderLookup: only what Polis calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
    /** get(key) */
    Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key);

    interface RegistryLookup<T> extends HolderLookup<T> {
    }
}
