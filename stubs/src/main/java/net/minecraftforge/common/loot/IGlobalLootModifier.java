// Stand-in for Forge's net.minecraftforge.common.loot.IGlobalLootModifier: changes the loot a table has just rolled.
package net.minecraftforge.common.loot;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public interface IGlobalLootModifier {

    /** Hands back the loot to drop, which may be generatedLoot itself, changed. */
    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    /** The codec registered for this modifier's type, under GLOBAL_LOOT_MODIFIER_SERIALIZERS. */
    Codec<? extends IGlobalLootModifier> codec();
}
