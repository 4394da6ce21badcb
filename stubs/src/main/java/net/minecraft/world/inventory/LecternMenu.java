// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.LecternMenu: the lectern's one book slot.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class LecternMenu extends AbstractContainerMenu {
    public LecternMenu(int containerId, Container lectern) {
        super(null, containerId);
        m_38897_(new Slot(lectern, 0, 0, 0));
    }
}
