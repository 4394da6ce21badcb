// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity: only what
// Polis calls. A container of slots that may carry a loot-table reference instead, saved as vanilla saves them.
// There are no loot tables here: unpacking fills empty slots with what lootRoller gives (nothing unless a host sets it).
package net.minecraft.world.level.block.entity;

import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class RandomizableContainerBlockEntity extends BlockEntity implements Container {
    /** Rolls a table with a seed into stacks; vanilla reads the tables from the data packs. */
    public static volatile BiFunction<ResourceLocation, Long, List<ItemStack>> lootRoller = (table, seed) -> List.of();
    private final NonNullList<ItemStack> items;
    protected ResourceLocation lootTable;
    protected long lootTableSeed;

    public RandomizableContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        this.items = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    /** setLootTable; null clears it. */
    public void m_59626_(ResourceLocation table, long seed) {
        this.lootTable = table;
        this.lootTableSeed = seed;
    }

    /** unpackLootTable */
    public void m_59640_(Player opener) {
        if (lootTable == null) return;
        List<ItemStack> rolled = lootRoller.apply(lootTable, lootTableSeed);
        lootTable = null;
        int slot = 0;
        for (ItemStack stack : rolled) {
            while (slot < items.size() && !items.get(slot).m_41619_()) slot++;
            if (slot == items.size()) break;
            // Fills the first empty slots in order and drops the rest; vanilla scatters the stacks
            // over random empty slots.
            items.set(slot, stack);
        }
        m_6596_();
    }

    @Override public int m_6643_() { return items.size(); }

    /**
     * Vanilla unpacks a pending loot table before reading a slot; this stub does not.
     */
    @Override public ItemStack m_8020_(int slot) { return items.get(slot); }

    /**
     * Vanilla also unpacks a pending loot table first and cuts the count to the stack limit; this
     * stub stores the stack as given.
     */
    @Override public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        m_6596_();
    }

    @Override public void m_142466_(CompoundTag tag) {
        if (tag.m_128425_("LootTable", Tag.TAG_STRING)) {
            lootTable = ResourceLocation.m_135820_(tag.m_128461_("LootTable"));
            lootTableSeed = tag.m_128454_("LootTableSeed");
            return;
        }
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.f_41583_);
        ListTag list = tag.m_128437_("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128445_("Slot") & 255;
            if (slot < items.size()) items.set(slot, ItemStack.m_41712_(entry));
        }
    }

    @Override protected void m_183515_(CompoundTag tag) {
        if (lootTable != null) {
            tag.m_128359_("LootTable", lootTable.toString());
            if (lootTableSeed != 0L) tag.m_128356_("LootTableSeed", lootTableSeed);
            return;
        }
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128344_("Slot", (byte) i);
            list.add(items.get(i).m_41739_(entry));
        }
        tag.m_128365_("Items", list);
    }
}
