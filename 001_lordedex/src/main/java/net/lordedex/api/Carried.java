package net.lordedex.api;

import java.util.function.Consumer;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Walks the stacks a player is carrying and hands each one to a visit.
 *
 * <p>Every stack comes with a way to put a replacement back into the place it was
 * taken from.
 */
@FunctionalInterface
public interface Carried {

    /** Every inventory slot of the player, then the stack held on the cursor. */
    Carried PLAIN = (player, visit) -> {
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            // The lambda needs an effectively final copy of the loop index, so each put writes
            // back to the slot it was read from.
            int at = i;
            visit.accept(inventory.m_8020_(i), stack -> inventory.m_6836_(at, stack));
        }
        // The cursor stack is visited last, after every inventory slot, and its put replaces what
        // the cursor holds.
        visit.accept(player.f_36096_.m_142621_(),
                stack -> player.f_36096_.m_142503_(stack));
    };

    /** Visits each carried stack of the player. */
    void each(Player player, Visit visit);

    /** One carried stack, and the way to put a replacement back. */
    @FunctionalInterface
    interface Visit {
        /**
         * A put stores its stack in the place this stack was taken from.
         */
        void accept(ItemStack stack, Consumer<ItemStack> put);
    }
}
