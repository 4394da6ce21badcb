// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.SkinManager: only what Polis calls.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    /** No skins are downloaded here, so it is the default skin for the profile's uuid. */
    public ResourceLocation m_240306_(GameProfile profile) { return DefaultPlayerSkin.m_118627_(profile.getId()); }
}
