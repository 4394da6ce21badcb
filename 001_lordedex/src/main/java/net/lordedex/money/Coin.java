/*
 * Coin is a CoinItem whose only addition is the hover tooltip.
 */
package net.lordedex.money;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** A coin item whose tooltip shows its worth and the stack's total. */
public final class Coin extends CoinItem {

    public Coin(Item.Properties properties, int worth) {
        super(properties, worth);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        // The level and flag are ignored, so the tooltip shows the same worth and stack total
        // lines everywhere.
        coinTooltip(stack, tooltip);
    }
}
