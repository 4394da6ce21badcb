// Lootr's stand-in (see Lootr.java): the players' copies of one box, as Lootr keeps them with the world's data. Each copy
// is rolled from the box's table on its player's first open, through the host's loot engine.
package net.lordedex.stubs.lootr;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import noobanidus.mods.lootr.api.inventory.ILootrInventory;

public final class Copies extends SavedData {

    /** A chest's slots, as a barrel's and a shulker box's. */
    private static final int SLOTS = 27;

    private final BlockPos pos;
    private final Map<UUID, Copy> byPlayer = new LinkedHashMap<>();

    public Copies(BlockPos pos) {
        this.pos = pos;
    }

    /** The player's copy; on his first open it is rolled from the table, on a seed of its own. */
    public synchronized Copy of(UUID player, ResourceLocation table) {
        return byPlayer.computeIfAbsent(player, who -> {
            Copy copy = new Copy(pos, RandomSource.m_216327_().m_188505_());
            if (table == null) return copy;
            List<ItemStack> rolled = RandomizableContainerBlockEntity.lootRoller.apply(table, copy.seed);
            for (int slot = 0; slot < Math.min(SLOTS, rolled.size()); slot++) copy.items.set(slot, rolled.get(slot));
            m_77762_();
            return copy;
        });
    }

    /** Every player's copy goes: the box is rolled anew for everyone. */
    public synchronized void clear() {
        byPlayer.clear();
    }

    /** The player's copy goes: his next open rolls a fresh one. */
    public synchronized void clearInventory(UUID player) {
        byPlayer.remove(player);
    }

    public synchronized Map<UUID, Copy> all() {
        return new LinkedHashMap<>(byPlayer);
    }

    /** One player's copy of the box. */
    public static final class Copy implements ILootrInventory {
        private final BlockPos pos;
        private final long seed;
        private final NonNullList<ItemStack> items = NonNullList.m_122780_(SLOTS, ItemStack.f_41583_);

        Copy(BlockPos pos, long seed) {
            this.pos = pos;
            this.seed = seed;
        }

        @Override public BlockPos getPos() { return pos; }

        @Override public int m_6643_() { return items.size(); }

        @Override public ItemStack m_8020_(int slot) { return items.get(slot); }

        @Override public void m_6836_(int slot, ItemStack stack) { items.set(slot, stack); }

        @Override public String toString() {
            return items.stream().filter(stack -> !stack.m_41619_()).toList() + ", rolled on seed " + seed;
        }
    }
}
