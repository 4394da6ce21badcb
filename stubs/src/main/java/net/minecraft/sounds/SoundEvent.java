// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvent: only what Polis calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    public SoundEvent(ResourceLocation location) { this.location = location; }

    @Override public String toString() { return String.valueOf(location); }
}
