package net.lordedex.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.group.Group;

/**
 * The porter: goods held for a player or a group when they cannot be handed over, kept in
 * {@link PolisState#held} until drawn. A player draws from their own store and from the store of
 * every group they may bind.
 */
public final class Porter {

    /**
     * Built for its static members only; never instantiated.
     */
    private Porter() {}

    /** Why a player may not take goods where they stand, or null when they may. */
    private static Function<ServerPlayer, String> custody = player -> null;
    /** Parties whose store changed since {@link #settled} was last asked. */
    private static final Set<UUID> settled = new LinkedHashSet<>();

    public static void custody(Function<ServerPlayer, String> refusal) {
        // A null refusal resets custody so every player may take goods wherever they stand.
        custody = refusal == null ? player -> null : refusal;
    }

    /**
     * Clears both static parts: custody allows everyone again and pending change marks are dropped
     * unreported.
     */
    public static void forget() {
        custody = player -> null;
        settled.clear();
    }

    /** Holds {@code count} of {@code itemId} for {@code party}. */
    public static void hold(PolisState state, UUID party, String itemId, int count) {
        // Null parties or items and counts of zero or less hold nothing and do not mark the party
        // changed.
        if (party == null || itemId == null || count <= 0) {
            return;
        }
        // The store is made on first hold and keeps lines in first-held order; merging through sum
        // caps a line at Integer.MAX_VALUE instead of wrapping negative.
        state.held.computeIfAbsent(party, p -> new LinkedHashMap<>()).merge(itemId, count, Porter::sum);
        // Marked so the next settled() reports this party.
        settled.add(party);
    }

    /** Hands the goods to the player now where custody allows and they fit; holds the rest. */
    public static void giveHere(PolisState state, MinecraftServer server, UUID player, String itemId, int count) {
        // A negative count becomes zero, which hold then ignores.
        int left = Math.max(0, count);
        ServerPlayer here = server == null ? null : server.m_6846_().m_11259_(player);
        // With no server, no player found or a custody refusal, the whole count is held; fit
        // returns what did not fit.
        if (here != null && left > 0 && custody.apply(here) == null) {
            left = Inventories.fit(here, Inventories.item(itemId), left);
        }
        // When everything fit, left is 0 and hold does nothing.
        hold(state, player, itemId, left);
    }

    /** How many goods in all are held for {@code party}. */
    public static int held(PolisState state, UUID party) {
        Map<String, Integer> goods = party == null ? null : state.held.get(party);
        int total = 0;
        if (goods != null) {
            for (int count : goods.values()) {
                // Capped like the lines, so a total past Integer.MAX_VALUE stays at
                // Integer.MAX_VALUE.
                total = sum(total, count);
            }
        }
        return total;
    }

    /** How many goods wait in every store the player may draw from. */
    public static int waiting(PolisState state, ServerPlayer player) {
        int total = 0;
        for (UUID party : drawable(state, player)) {
            total = sum(total, held(state, party));
        }
        return total;
    }

    /** The player's own store first, then the store of each group they may bind. */
    public static List<UUID> drawable(PolisState state, ServerPlayer player) {
        return state.partiesOf(player.m_20148_());
    }

    /** Draws every line of {@code party}'s store that fits; returns how many goods were handed over. */
    public static int withdrawAll(PolisState state, ServerPlayer player, UUID party) {
        Map<String, Integer> goods = state.held.get(party);
        int taken = 0;
        if (goods != null) {
            // The keys are copied because withdraw removes lines, and can remove the store, while
            // this loop runs.
            for (String itemId : new ArrayList<>(goods.keySet())) {
                // Integer.MAX_VALUE asks for the whole line; withdraw checks on every call that
                // the player may draw from the party.
                taken = sum(taken, withdraw(state, player, party, itemId, Integer.MAX_VALUE));
            }
        }
        return taken;
    }

    /**
     * Draws up to {@code max} of one line into the player's inventory, from a store they may draw
     * from; what does not fit stays held. Returns how many were handed over.
     */
    public static int withdraw(PolisState state, ServerPlayer player, UUID party, String itemId, int max) {
        Map<String, Integer> goods = party == null ? null : state.held.get(party);
        Integer count = goods == null ? null : goods.get(itemId);
        // A missing line, a non-positive max or a store the player may not draw from hands over
        // nothing and marks nothing.
        if (count == null || max <= 0 || !drawable(state, player).contains(party)) {
            return 0;
        }
        // With 40 held, max 64 and room for 32, asked is 40, fit leaves 8, 32 are taken and 8 stay
        // held.
        int asked = Math.min(count, max);
        int taken = asked - Inventories.fit(player, Inventories.item(itemId), asked);
        // Nothing fit, so the store is left as it was and the party is not marked.
        if (taken <= 0) {
            return 0;
        }
        if (count - taken > 0) {
            goods.put(itemId, count - taken);
        } else {
            goods.remove(itemId);
            // An emptied store is removed, so no party keeps an empty map in held.
            if (goods.isEmpty()) {
                state.held.remove(party);
            }
        }
        settled.add(party);
        return taken;
    }

    /** The store as the player sees it: one "party;name;item;count" row per line they may draw. */
    public static List<String> contents(PolisState state, ServerPlayer player) {
        List<String> rows = new ArrayList<>();
        for (UUID party : drawable(state, player)) {
            Map<String, Integer> goods = state.held.get(party);
            if (goods == null) {
                continue;
            }
            // Any party not in groups is named for the viewing player, which is their own store.
            String name = Naming.clean(nameOf(state, party, player));
            for (Map.Entry<String, Integer> line : goods.entrySet()) {
                rows.add(party + ";" + name + ";" + Naming.clean(line.getKey()) + ";" + line.getValue());
            }
        }
        return rows;
    }

    /** The parties whose store changed since the last call; empty when none did. */
    public static List<UUID> settled() {
        if (settled.isEmpty()) {
            return List.of();
        }
        // Copied before clearing; each party appears once, in the order first changed since the
        // last call.
        List<UUID> changed = new ArrayList<>(settled);
        settled.clear();
        return changed;
    }

    /** The player's own name, or the group's. */
    private static String nameOf(PolisState state, UUID party, ServerPlayer player) {
        Group group = state.groups.get(party);
        return group != null ? group.name() : player.m_36316_().getName();
    }

    /** Adds counts without overflowing. */
    private static int sum(int a, int b) {
        // Adding in long cannot overflow, so Integer.MAX_VALUE + 1 gives Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, (long) a + b);
    }
}
