// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.narration.NarratableEntry: named in the bound of
// Screen.addRenderableWidget.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {}
