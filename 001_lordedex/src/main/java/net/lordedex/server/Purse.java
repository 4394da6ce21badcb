/*
 * Moves coins between the coins a player carries, personal accounts and group treasuries in
 * PolisState, and records each change as a Move. put and take are the base steps: for a group, the
 * treasury holds the balance and the account only notes the move; for anyone else, the account
 * applies it. credit adds lien settlement, and mint and burn also adjust the circulation counter.
 * Coins that cannot be placed go through keep, which tries the account first and then holds them
 * as items.
 */
package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.lordedex.group.Group;
import net.lordedex.money.Account;
import net.lordedex.money.Currency;
import net.lordedex.money.Mandate;
import net.lordedex.money.Move;

public final class Purse {
	private Purse() {}

	public static int balance(PolisState state, UUID party) {
		if (party == null) return 0;
		Group city = state.groups.get(party);
		if (city != null) return city.treasury();
		Account account = state.accounts.get(party);
		return account == null ? 0 : account.coins();
	}

	/**
	 * This is the headroom before the int balance overflows; for example, with a balance of
	 * MAX_VALUE minus 10, an amount of 20 fails canReceive.
	 */
	public static int room(PolisState state, UUID party) {
		return Integer.MAX_VALUE - balance(state, party);
	}

	public static boolean canReceive(PolisState state, UUID party, int amount) {
		if (amount <= 0) return true;
		return party != null && room(state, party) >= amount;
	}

	public static int reach(PolisState state, ServerPlayer player) {
		return Currency.balance(player) + balance(state, player.m_20148_());
	}

	/**
	 * Carried coins are spent first and the account covers the rest; for example, paying 50 while
	 * carrying 30 takes 30 from the inventory and 20 from the account. It fails before anything
	 * moves if the account holds less than 20.
	 */
	public static boolean spend(PolisState state, ServerPlayer player, int amount, String why, String other) {
		if (amount <= 0) return true;
		int fromPocket = Math.min(amount, Currency.balance(player));
		int rest = amount - fromPocket;
		if (rest > balance(state, player.m_20148_())) return false;
		Currency.Paid paid = Currency.Paid.NOTHING;
		if (fromPocket > 0) {
			paid = Currency.take(player, fromPocket);
			if (!paid.done()) return false;
		}
		if (rest > 0 && !take(state, player.m_20148_(), rest, why, other)) {
			// If the account draw fails after coins were taken from the inventory, those coins are
			// given back, and whatever does not fit, plus any change that was never placed, goes
			// to keep.
			keep(state, player.m_20148_(), Currency.give(player, fromPocket) + paid.unplaced());
			return false;
		}
		if (fromPocket > 0) {
			// The amount from the inventory never touched the account balance, so it is only
			// noted, which keeps the statement complete.
			state.account(player.m_20148_()).note(new Move(System.currentTimeMillis(), why, other, -fromPocket), true);
		}
		keep(state, player.m_20148_(), paid.unplaced());
		return true;
	}

	/**
	 * First tries to credit the amount with a no-room label, and only if that fails holds it as
	 * coin items.
	 */
	public static void keep(PolisState state, UUID party, int unplaced) {
		if (unplaced <= 0) return;
		if (put(state, party, unplaced, "polis.move.no_room", "")) return;
		store(state, party, unplaced);
	}

	// Holds coins that fit neither inventory nor account as items, largest denomination first
	private static void store(PolisState state, UUID party, int amount) {
		int left = Math.max(0, amount);
		for (Map.Entry<Item, Integer> coin : Currency.denominations().entrySet()) {
			// For example, if the denominations were 100 and 10, an amount of 250 gives two of 100
			// and five of 10; any remainder below the smallest coin stays in left.
			int many = left / coin.getValue();
			if (many <= 0) continue;
			Porter.hold(state, party, Inventories.idOf(coin.getKey()), many);
			left -= many * coin.getValue();
		}
		// Only the part actually held as items is noted on the account.
		int stored = Math.max(0, amount) - left;
		if (stored > 0) {
			state.account(party)
					.note(new Move(System.currentTimeMillis(), "polis.move.no_room_account", "", stored), true);
		}
	}

	/**
	 * Counts carried coins only when the actor is the party itself.
	 */
	public static int reachOf(PolisState state, ServerPlayer actor, UUID party) {
		int own = actor != null && actor.m_20148_().equals(party) ? Currency.balance(actor) : 0;
		return balance(state, party) + own;
	}

	/**
	 * Only a party acting for itself can also pay from its inventory; otherwise only the account
	 * or treasury is drawn.
	 */
	public static boolean pay(PolisState state, ServerPlayer actor, UUID party, int amount, String why, String other) {
		if (actor != null && actor.m_20148_().equals(party)) return spend(state, actor, amount, why, other);
		return take(state, party, amount, why, other);
	}

	/**
	 * A non-positive amount succeeds without doing anything. A group treasury is checked and
	 * lowered here, while for other parties the account's apply decides the result.
	 */
	public static boolean take(PolisState state, UUID party, int amount, String why, String other) {
		if (amount <= 0) return true;
		if (party == null) return false;
		Move move = new Move(System.currentTimeMillis(), why, other, -amount);
		Group city = state.groups.get(party);
		if (city != null) {
			if (city.treasury() < amount) return false;
			city.treasury(city.treasury() - amount);
			state.account(party).note(move, false);
			return true;
		}
		return state.account(party).apply(move);
	}

	public static long moved(PolisState state, UUID party) {
		if (party == null) return 0L;
		Account account = state.accounts.get(party);
		return account == null ? 0L : account.moved();
	}

	/**
	 * The circulation counter rises only after the credit succeeds.
	 */
	public static boolean mint(PolisState state, UUID party, int amount, String why, String other) {
		if (amount <= 0 || party == null) return false;
		if (!credit(state, party, amount, why, other)) return false;
		state.circulationMoved(amount);
		return true;
	}

	public static boolean burn(PolisState state, UUID party, int amount, String why, String other) {
		if (amount <= 0) return true;
		if (!take(state, party, amount, why, other)) return false;
		state.circulationMoved(-amount);
		return true;
	}

	public static boolean burnFrom(PolisState state, ServerPlayer actor, UUID party, int amount, String why, String other) {
		if (amount <= 0) return true;
		if (!pay(state, actor, party, amount, why, other)) return false;
		state.circulationMoved(-amount);
		return true;
	}

	public static void feeBurned(PolisState state, int amount) {
		if (amount > 0) state.circulationMoved(-amount);
	}

	/**
	 * Clamps the long to the int range before negating it.
	 */
	public static void vanished(PolisState state, long amount) {
		if (amount > 0) state.circulationMoved((int) -Math.min(Integer.MAX_VALUE, amount));
	}

	/**
	 * Liens see the arrival only after the coins have actually been placed.
	 */
	public static boolean credit(PolisState state, UUID party, int amount, String why, String other) {
		if (!put(state, party, amount, why, other)) return false;
		Liens.arrived(state, party, amount);
		return true;
	}

	/**
	 * Unlike creditOrKeep, this skips the lien pass.
	 */
	public static void refund(PolisState state, UUID party, int amount, String why, String other) {
		if (amount <= 0 || party == null) return;
		if (!put(state, party, amount, why, other)) keep(state, party, amount);
	}

	public static void creditOrKeep(PolisState state, UUID party, int amount, String why, String other) {
		if (amount <= 0 || party == null) return;
		if (!credit(state, party, amount, why, other)) keep(state, party, amount);
	}

	/**
	 * Returns false for a non-positive amount, a null party or a credit that would overflow.
	 */
	private static boolean put(PolisState state, UUID party, int amount, String why, String other) {
		if (amount <= 0 || party == null) return false;
		if (!canReceive(state, party, amount)) return false;
		Move move = new Move(System.currentTimeMillis(), why, other, amount);
		Group city = state.groups.get(party);
		if (city != null) {
			city.treasury(city.treasury() + amount);
			state.account(party).note(move, false);
			return true;
		}
		return state.account(party).apply(move);
	}

	public static boolean transfer(PolisState state, UUID from, UUID to, int amount, String fromName, String toName) {
		if (amount <= 0 || from == null || to == null || from.equals(to)) return false;
		// Room at the receiver is checked before the sender is debited, so the later credit is not
		// refused for overflow after the coins have left.
		if (!canReceive(state, to, amount)) return false;
		if (!take(state, from, amount, "polis.move.sent", toName)) return false;
		credit(state, to, amount, "polis.move.received", fromName);
		return true;
	}

	public static boolean deposit(PolisState state, ServerPlayer player, int amount) {
		if (amount <= 0) return false;
		// Room is checked before any coins leave the inventory, and the change that take could not
		// place is passed to keep afterwards.
		if (!canReceive(state, player.m_20148_(), amount)) return false;
		Currency.Paid paid = Currency.take(player, amount);
		if (!paid.done()) return false;
		credit(state, player.m_20148_(), amount, "polis.move.deposit", "");
		keep(state, player.m_20148_(), paid.unplaced());
		return true;
	}

	public static boolean withdraw(PolisState state, ServerPlayer player, int amount) {
		if (amount > 0 && take(state, player.m_20148_(), amount, "polis.move.withdraw", "")) {
			// Coins that give cannot fit into the inventory are passed to keep.
			keep(state, player.m_20148_(), Currency.give(player, amount));
			return true;
		}
		return false;
	}

	/**
	 * Each row has the form "NAME;ceiling" for a mandate whose ceiling is above 0, in the enum's
	 * order.
	 */
	public static List<String> orders(PolisState state, UUID party) {
		Account account = state.accounts.get(party);
		List<String> rows = new ArrayList<>();
		if (account == null) return rows;
		for (Mandate mandate : Mandate.values()) {
			int ceiling = account.order(mandate);
			if (ceiling > 0) rows.add(mandate.name() + ";" + ceiling);
		}
		return rows;
	}

	public static List<String> statement(PolisState state, UUID party) {
		Account account = state.accounts.get(party);
		List<String> rows = new ArrayList<>();
		if (account == null) return rows;
		// Inserting at index 0 lists the moves in the reverse of the order that moves() returns
		// them.
		for (Move move : account.moves()) rows.add(0, move.row());
		return rows;
	}
}
