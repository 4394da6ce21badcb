// Stand-in for authlib's com.mojang.authlib.minecraft.MinecraftSessionService: only what Polis calls.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;

public interface MinecraftSessionService {
    /** The profile with its properties (skin textures) filled in, when the service knows them. */
    GameProfile fillProfileProperties(GameProfile profile, boolean requireSecure);
}
