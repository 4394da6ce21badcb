// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.DefaultPlayerSkin: only what Polis calls.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = new ResourceLocation("minecraft", "textures/entity/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("minecraft", "textures/entity/alex.png");

    /** Steve or Alex, fixed by the uuid so a player always wears the same one. */
    public static ResourceLocation m_118627_(UUID id) {
        // Null gives Steve here; Minecraft throws.
        return id == null || (id.hashCode() & 1) == 0 ? STEVE : ALEX;
    }
}
