// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Gui: the in-game HUD, named as the type of
// Minecraft.f_91065_ and the base of Forge's ForgeGui.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class Gui {

    public Gui(Minecraft minecraft) {
    }
}
