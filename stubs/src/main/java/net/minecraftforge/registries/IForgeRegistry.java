// Stand-in for Forge's net.minecraftforge.registries.IForgeRegistry: here only names a vanilla registry by its key.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public interface IForgeRegistry<V> {
    ResourceKey<Registry<V>> getRegistryKey();
}
