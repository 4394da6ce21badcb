/*
 * Declares the three coin items and the mod's creative tab through two deferred registers in the
 * "polis" namespace. register must receive the mod event bus before any RegistryObject here can be
 * resolved with get(). The coin worths given here in iron coins (1, 16, 256) match the
 * denomination table in Currency.
 */
package net.lordedex.money;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class PolisItems {

    private PolisItems() {}

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "polis");
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "polis");

    /** The 1i coin, the bottom of the ladder. */
    public static final RegistryObject<Coin> IRON_COIN =
            coin("iron_coin", 1);

    /** The 16i coin. */
    public static final RegistryObject<Coin> GOLD_COIN =
            coin("gold_coin", 16);

    /** The 256i coin. */
    public static final RegistryObject<Coin> NETHERITE_COIN =
            coin("netherite_coin", 256);

    /** The mod's creative tab, holding the three coins. */
    public static final RegistryObject<CreativeModeTab> TAB = TABS.register("polis",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("polis.tab.creative"))
                    .m_257737_(() -> new ItemStack((ItemLike) GOLD_COIN.get()))
                    .m_257501_((params, out) -> {
                        // The tab lists the coins from smallest to largest worth, and each get()
                        // runs only when the tab's contents are built.
                        out.m_246326_(IRON_COIN.get());
                        out.m_246326_(GOLD_COIN.get());
                        out.m_246326_(NETHERITE_COIN.get());
                    })
                    .m_257652_());

    private static RegistryObject<Coin> coin(String id, int worth) {
        // Every coin stacks to 64, and the supplier builds the Coin only when the register fires,
        // not when the field is initialized.
        return ITEMS.register(id, () -> new Coin(new Item.Properties().m_41487_(64), worth));
    }

    public static void register(IEventBus bus) {
        // Both registers must be attached, or the tab would refer to coin items that were never
        // registered.
        ITEMS.register(bus);
        TABS.register(bus);
    }
}
