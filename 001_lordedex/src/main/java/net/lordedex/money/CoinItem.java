package net.lordedex.money;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.lordedex.Polis;

/** A coin worth a whole number of iron coins. */
public class CoinItem extends Item {
    private final int worth;

    public CoinItem(Properties properties, int worth) {
        super(properties);
        this.worth = worth;
    }

    /** Iron coins this coin stands for. */
    public int worth() { return worth; }

    /** On the server, reports the worth of a destroyed coin stack. */
    @Override
    public void m_142023_(ItemEntity entity) {
        super.m_142023_(entity);
        // The client side is skipped, so a destroyed stack is reported once, from the server.
        if (!entity.m_9236_().m_5776_())
            Polis.coinsDestroyed((long) worth * entity.m_32055_().m_41613_());
    }

    /** Adds the coin's worth and, for stacks, the total and its breakdown into
     *  denominations. */
    public void coinTooltip(ItemStack stack, List<Component> tooltip) {
        tooltip.add(Component.m_237110_("polis.tip.coin_worth", worth)
                .m_130940_(ChatFormatting.GOLD));

        if (stack.m_41613_() > 1) {
            // With 64 netherite coins the total is 16384, well within int.
            int total = worth * stack.m_41613_();
            tooltip.add(Component.m_237110_("polis.tip.coin_stack",
                    stack.m_41613_(), total).m_130940_(ChatFormatting.GRAY));
            // Totals under 16 would break down into iron alone and only repeat the total.
            if (total >= 16) // once the total reaches a gold coin
                tooltip.add(Component.m_237110_("polis.tip.coin_breakdown",
                        Currency.breakdown(total)).m_130940_(ChatFormatting.DARK_GRAY));
        }
    }
}
