// Stand-in for Forge's net.minecraftforge.client.gui.overlay.ForgeGui: the HUD, with how high its bars stack on each side.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

public class ForgeGui extends Gui {

    /** Pixels taken from the bottom by the bars on the left (health, armour) and right (food, air) of the hotbar. */
    public int leftHeight = 39;
    public int rightHeight = 39;

    public ForgeGui(Minecraft minecraft) {
        super(minecraft);
    }
}
