// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.PlayerFaceRenderer: only what Polis calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class PlayerFaceRenderer {
    /** Only text is recorded, so a face draws nothing. */
    public static void m_280354_(GuiGraphics graphics, ResourceLocation skin, int x, int y, int size) {}
}
