/*
 * A Forge global loot modifier, serialized under "zone_filter" in the "polis" namespace, that
 * passes each generated loot list to ZoneLootRoll.apply. The static block queues the codec
 * supplier when the class loads. register must then be given the mod event bus so that the
 * deferred register actually registers the codec.
 */
package net.lordedex.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.lordedex.land.ZoneLootRoll;

/**
 * A global loot modifier that passes generated loot through the zone loot roll.
 */
public final class ZoneFilter extends LootModifier {

    /**
     * The codec reads and writes only the base loot conditions through codecStart, so the modifier
     * has no settings of its own.
     */
    public static final Codec<ZoneFilter> CODEC = RecordCodecBuilder.create(instance ->
            codecStart(instance).apply(instance, ZoneFilter::new)
    );

    private static final DeferredRegister<Codec<? extends IGlobalLootModifier>> SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "polis");

    static {
        SERIALIZERS.register("zone_filter", () -> CODEC);
    }

    public ZoneFilter(LootItemCondition[] conditions) {
        super(conditions);
    }

    public static void register(IEventBus modBus) {
        SERIALIZERS.register(modBus);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        ZoneLootRoll.apply(loot, context);
        // The same list object goes back, so the result is whatever the list holds after the roll.
        return loot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
