// Stand-in for Lootr's noobanidus.mods.lootr.api.inventory.ILootrInventory: one player's copy of a box, the container a
// menu shows him; only what Polis calls, by name.
package noobanidus.mods.lootr.api.inventory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;

public interface ILootrInventory extends Container {
    /** Where the box of this copy stands. */
    BlockPos getPos();
}
