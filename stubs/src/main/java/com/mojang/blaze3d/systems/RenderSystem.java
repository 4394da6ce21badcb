// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.systems.RenderSystem: only what Polis calls. Nothing is
// drawn, so blend state does nothing.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}
}
