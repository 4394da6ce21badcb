// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.narration.NarratedElementType.
package net.minecraft.client.gui.narration;

public enum NarratedElementType { TITLE, HINT, USAGE }
