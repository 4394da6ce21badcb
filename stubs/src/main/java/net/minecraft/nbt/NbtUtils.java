// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NbtUtils: only what Polis calls.
package net.minecraft.nbt;

import com.mojang.authlib.GameProfile;

public final class NbtUtils {
    private NbtUtils() {}

    /** writeGameProfile: Id and Name as the vanilla skull reads them. */
    public static CompoundTag m_129230_(CompoundTag tag, GameProfile profile) {
        if (profile.getName() != null && !profile.getName().isEmpty()) tag.m_128359_("Name", profile.getName());
        if (profile.getId() != null) tag.m_128362_("Id", profile.getId());
        // Writes no Properties, unlike vanilla.
        return tag;
    }
}
