// Stand-in for Minecraft 1.20.1's net.minecraft.core.RegistryAccess: only what Polis calls (a type only).
package net.minecraft.core;

public interface RegistryAccess {
    interface Frozen extends RegistryAccess {
    }
}
