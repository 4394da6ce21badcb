package net.lordedex.server;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.lordedex.Vanilla;

/**
 * Counting, taking and giving items in a player's main inventory. Only plain
 * stacks, as {@link Vanilla#plain} judges them, are counted or taken.
 */
public final class Inventories {

	private Inventories() {
	}

	/**
	 * Parses the id; an id that does not parse gives Items.f_41852_ rather than null.
	 */
	public static net.minecraft.world.item.Item item(final String id) {
		final ResourceLocation location = ResourceLocation.m_135820_(id);
		return location == null ? Items.f_41852_ : BuiltInRegistries.f_257033_.m_7745_(location);
	}

	public static String idOf(final net.minecraft.world.item.Item item) {
		return BuiltInRegistries.f_257033_.m_7981_(item).toString();
	}

	public static boolean isPlain(final net.minecraft.world.item.ItemStack stack) {
		return Vanilla.plain(stack);
	}

	/** How many plain {@code item} sit in {@code who}'s main inventory. */
	public static int count(final Player who, final net.minecraft.world.item.Item item) {
		final Inventory inv = who.m_150109_();
		int n = 0;
		// Only the main inventory list is walked, so armour and offhand slots never count.
		for (int i = 0; i < Inventories.mainSlots(inv); i++) {
			final ItemStack stack = inv.m_8020_(i);
			if (!stack.m_41619_() && stack.m_41720_() == item && Inventories.isPlain(stack)) {
				n += stack.m_41613_();
			}
		}
		return n;
	}

	private static int mainSlots(final Inventory inv) {
		return inv.f_35974_.size();
	}

	/** Whether {@code who} carries {@code item}, and only in stacks that are not plain. */
	public static boolean holdsOnlyModified(final Player who, final net.minecraft.world.item.Item item) {
		final Inventory inv = who.m_150109_();
		boolean any = false;
		for (int i = 0; i < Inventories.mainSlots(inv); i++) {
			final ItemStack stack = inv.m_8020_(i);
			if (stack.m_41619_() || stack.m_41720_() != item) {
				continue;
			}
			if (Inventories.isPlain(stack)) {
				return false;
			}
			any = true;
		}
		return any;
	}

	/** Whether {@code who} can take things into their inventory: not dead or dying. */
	public static boolean hands(final Player who) {
		return !who.m_21224_();
	}

	/** Takes up to {@code amount} plain {@code item} from {@code who}, and returns how many were taken. */
	public static int take(final ServerPlayer who, final net.minecraft.world.item.Item item, final int amount) {
		final Inventory inv = who.m_150109_();
		int left = amount;
		for (int i = 0; i < Inventories.mainSlots(inv) && left > 0; i++) {
			final ItemStack stack = inv.m_8020_(i);
			if (stack.m_41619_() || stack.m_41720_() != item || !Inventories.isPlain(stack)) {
				continue;
			}
			// Takes from each matching slot in turn; asking for 10 with stacks of 6 and 8 leaves 0
			// and 4.
			final int take = Math.min(left, stack.m_41613_());
			stack.m_41764_(stack.m_41613_() - take);
			if (stack.m_41613_() <= 0) {
				// An emptied slot is replaced with the empty stack rather than left holding a
				// stack of zero.
				inv.m_6836_(i, ItemStack.f_41583_);
			}
			left -= take;
		}
		// The number actually taken: asking for 10 when only 6 plain are carried returns 6.
		return amount - left;
	}

	/** Adds {@code stack} to {@code who}'s inventory and says whether all of it arrived. */
	public static boolean fitStack(final ServerPlayer who, final ItemStack stack) {
		if (stack.m_41619_() || !Inventories.hands(who)) {
			return false;
		}
		// Counts before and after see only plain stacks, so a stack that is not plain never
		// reports having fully arrived.
		final int before = Inventories.count(who, stack.m_41720_());
		final int asked = stack.m_41613_();

		who.m_150109_().m_36054_(stack);

		return Inventories.count(who, stack.m_41720_()) - before >= asked;
	}

	/** Adds {@code amount} of {@code item} a stack at a time, and returns how many did not fit. */
	public static int fit(final ServerPlayer who, final net.minecraft.world.item.Item item, final int amount) {
		// A negative amount is treated as zero.
		int left = Math.max(0, amount);
		if (!Inventories.hands(who)) {
			return left;
		}
		final int stack = Vanilla.maxStack(item);
		// Gives a full stack at a time: 100 with a maximum stack of 64 goes in as 64, then 36.
		while (left > 0) {
			final int give = Math.min(left, stack);
			final int before = Inventories.count(who, item);
			who.m_150109_().m_36054_(new ItemStack(item, give));
			final int got = Inventories.count(who, item) - before;
			// Stops once nothing more fits, so a full inventory cannot loop forever; the rest is
			// returned.
			if (got <= 0) {
				return left;
			}
			left -= got;
		}
		return 0;
	}
}
