// Stand-in for Lootr's noobanidus.mods.lootr.api.blockentity.ILootBlockEntity (Lootr, a mod that gives every player
// his own copy of a loot box): only what Polis calls on a box, by name.
package noobanidus.mods.lootr.api.blockentity;

import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public interface ILootBlockEntity {
    /** The box's own id, which its copies are kept under. */
    UUID getTileId();

    /** The loot table each copy is rolled from; null when it has none. */
    ResourceLocation getTable();

    /** The players who hold a copy: they have opened the box. */
    Set<UUID> getOpeners();

    /** Sends the box's opened look to the players nearby. */
    void updatePacketViaState();
}
