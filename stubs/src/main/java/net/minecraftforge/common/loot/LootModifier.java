// Stand-in for Forge's net.minecraftforge.common.loot.LootModifier: a global loot modifier that acts only when all its
// conditions hold.
package net.minecraftforge.common.loot;

import com.google.gson.JsonArray;
import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public abstract class LootModifier implements IGlobalLootModifier {

    /** This host knows no loot condition types, so only an empty "conditions" list reads or writes. */
    private static final Codec<LootItemCondition[]> CONDITIONS = Codec.of(
            json -> json != null && json.isJsonArray() && json.getAsJsonArray().isEmpty()
                    ? DataResult.success(new LootItemCondition[0])
                    : DataResult.error(() -> "No loot condition types here: " + json),
            conditions -> conditions.length == 0 ? DataResult.success(new JsonArray())
                    : DataResult.error(() -> "Loot conditions cannot be written here"));

    protected final LootItemCondition[] conditions;

    protected LootModifier(LootItemCondition[] conditions) {
        this.conditions = conditions;
    }

    /** The "conditions" field every modifier's codec starts with. */
    protected static <T extends LootModifier> Products.P1<RecordCodecBuilder.Mu<T>, LootItemCondition[]> codecStart(
            RecordCodecBuilder.Instance<T> instance) {
        // Forge's codec for this field reads any registered loot condition type, but here a
        // modifier whose JSON lists any condition fails to decode, so only unconditional modifiers
        // load.
        return instance.group(CONDITIONS.fieldOf("conditions").forGetter(modifier -> modifier.conditions));
    }

    @Override
    public final ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        for (LootItemCondition condition : conditions) {
            if (!condition.test(context)) {
                return generatedLoot;
            }
        }
        return doApply(generatedLoot, context);
    }

    protected abstract ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);
}
