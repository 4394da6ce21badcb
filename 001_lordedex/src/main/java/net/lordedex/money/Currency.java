package net.lordedex.money;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.lordedex.Vanilla;
import net.lordedex.server.Inventories;

/**
 * All worths are counted in iron coins, the 1i unit.
 */
public final class Currency {

    /** Coin items and their worth in iron coins, largest first; built lazily. */
    private static Map<Item, Integer> denominations;

    /**
     * Filled on first use, since the coin items exist only after registration; the insertion
     * order, largest first, is relied on by give, breakdown and reversed.
     */
    public static Map<Item, Integer> denominations() {
        if (denominations == null) {
            Map<Item, Integer> table = new LinkedHashMap<>();
            table.put(PolisItems.NETHERITE_COIN.get(), 256);
            table.put(PolisItems.GOLD_COIN.get(), 16);
            table.put(PolisItems.IRON_COIN.get(), 1);
            denominations = table;
        }
        return denominations;
    }

    /** Worth of the gold coin. */
    public static int goldCoin() {
        return denominations().get(PolisItems.GOLD_COIN.get());
    }

    /** Worth of the netherite coin. */
    public static int netheriteCoin() {
        return denominations().get(PolisItems.NETHERITE_COIN.get());
    }

    /** Ingot metals and their full worth, strongest first. */
    private static final Map<String, Integer> METALS = buildMetals();
    private static Map<String, TagKey<Item>> metalTags;
    public static final long STANDARD = 4000L;

    /**
     * Insertion order decides which metal metalOf matches first and the order metalsHeld reports.
     */
    private static Map<String, Integer> buildMetals() {
        Map<String, Integer> table = new LinkedHashMap<>();
        table.put("netherite", 1024);
        table.put("gold", 64);
        table.put("iron", 4);
        return table;
    }

    private static TagKey<Item> tagFor(String metal) {
        if (metalTags == null) {
            Map<String, TagKey<Item>> table = new LinkedHashMap<>();
            for (String m : METALS.keySet())
                table.put(m, Vanilla.ingotTag(m));
            metalTags = table;
        }
        return metalTags.get(metal);
    }

    /** Which metal this is, asked through the item's ingot tags. Null for anything
     *  else. */
    public static String metalOf(Item item) {
        if (item == null || item == Items.f_41852_) return null;
        for (String metal : METALS.keySet()) {
            TagKey<Item> tag = tagFor(metal);
            // The first metal whose ingot tag holds the item wins, strongest first.
            if (tag != null && item.m_204114_().m_203656_(tag)) return metal;
        }
        return null;
    }

    /** The full worth of an ingot; 0 for items that are no known metal. */
    public static int worthOf(Item metal) {
        String m = metalOf(metal);
        return m == null ? 0 : METALS.getOrDefault(m, 0);
    }

    /** The distinct metal items in plain stacks the player carries, strongest
     *  metal first. */
    public static List<Item> metalsHeld(Player player) {
        Map<String, List<Item>> held = new LinkedHashMap<>();
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_41619_() || !Inventories.isPlain(stack)) continue;
            String m = metalOf(stack.m_41720_());
            if (m != null) {
                List<Item> kinds = held.computeIfAbsent(m, k -> new ArrayList<>());
                // Each item kind is listed once, however many stacks of it are carried.
                if (!kinds.contains(stack.m_41720_()))
                    kinds.add(stack.m_41720_()); // kinds only: quantity is not the rate
            }
        }
        List<Item> out = new ArrayList<>();
        for (String m : METALS.keySet())
            out.addAll(held.getOrDefault(m, List.of()));
        return out;
    }

    /** The rate for one of a metal at the given standard: its worth halved once per
     *  step reached, never below 1. */
    public static int rateFor(Item metal, long standard) {
        int worth = worthOf(metal);
        // Example: gold ingot worth 64 at standard 20000 passes two steps, 64 / 4 = 16; netherite
        // at 64000 gives 1024 / 8 = 128.
        return worth <= 0 ? 0 : Math.max(1, worth / shrink(standard));
    }

    /** Standards at which the rate ladder halves again. */
    private static final long[] STEPS = {4_000, 16_000, 64_000};

    /** Divisor for the fee: a fiftieth of proceeds. */
    private static final int FEE_SHARE = 50;

    private static int shrink(long standardValue) {
        int d = 1;
        for (long t : STEPS) {
            // Stops at the first step not reached, so the steps must stay in ascending order.
            if (standardValue >= t) d *= 2; else break;
        }
        return d;
    }

    /** Number of rungs on the rate ladder. */
    public static int rateSteps() { return STEPS.length + 1; }

    /** The standard at which the ladder next steps, or {@code Long.MAX_VALUE} on the
     *  last rung. */
    public static long nextStep(long standardValue) {
        // Example: 5000 gives 16000; at 64000 or above there is no further step.
        for (long t : STEPS) if (standardValue < t) return t;
        return Long.MAX_VALUE;
    }

    /**
     * Never less than 1, so standards below 4000 still report index 1.
     */
    public static int index(long standardValue) { return (int) Math.max(1, standardValue / 4_000); }

    /** The fee on a sale's proceeds: a fiftieth, rounded down, none on negative
     *  proceeds. */
    public static long feeOn(long proceeds) { return Math.max(0, proceeds) / FEE_SHARE; }
    public static int feeShare() { return FEE_SHARE; }

    private Currency() {}

    public static boolean isCoin(Item item) {
        return denominations().containsKey(item);
    }

    /** Total worth of the coins the player carries, in iron coins. */
    public static int balance(ServerPlayer player) {
        Inventory inv = player.m_150109_();
        int total = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            Integer worth = denominations().get(stack.m_41720_());
            // Counts every slot of the inventory, including stacks isPlain would exclude
            // elsewhere.
            if (worth != null) total += worth * stack.m_41613_();
        }
        return total;
    }

    /** Whether a payment was covered, and how much change did not fit in the
     *  inventory. */
    public record Paid(boolean done, int unplaced) {
        public static final Paid NOTHING = new Paid(true, 0);
        public static final Paid SHORT = new Paid(false, 0);
    }

    /** Take exactly this much from the player's coins. Coins are drained smallest
     *  first; if that leaves a remainder, one larger coin is broken and the change
     *  given back. */
    public static Paid take(ServerPlayer player, int amount) {
        // Zero or negative amounts succeed without touching the inventory.
        if (amount <= 0) return Paid.NOTHING;
        // Checked first so nothing is drained when the player cannot cover the whole amount.
        if (balance(player) < amount) return Paid.SHORT;

        int left = amount;
        // Drains whole coins only, never more than is owed, so left never goes below zero here.
        for (var e : reversed()) {
            left -= drain(player, e.getKey(), e.getValue(), left);
            if (left <= 0) break;
        }
        // Example: owing 20 with one gold and three iron: 3 iron drain, 17 remain, gold can't
        // drain; then 256 would be broken if held, else the gold, returning change.
        if (left > 0)
            for (var e : reversed()) {
                int worth = e.getValue();
                // Only a coin worth more than the remainder is broken, so the change worth - left
                // is always positive.
                if (worth <= left || countOf(player, e.getKey()) == 0) continue;
                removeOne(player, e.getKey());
                // Change that does not fit is reported as unplaced; the payment still counts as
                // done.
                return new Paid(true, give(player, worth - left));
            }
        return new Paid(left <= 0, 0);
    }

    /** Pay out an amount in coins, largest first. Returns iron that did not fit. */
    public static int give(ServerPlayer player, int amount) {
        int left = Math.max(0, amount);
        for (var e : denominations().entrySet()) {
            int worth = e.getValue();
            int give = left / worth;
            if (give <= 0) continue;
            // Coins that did not fit stay in left, so smaller denominations are not used to make
            // up for them.
            left -= (give - Inventories.fit(player, e.getKey(), give)) * worth;
        }
        return left;
    }

    /** The amount in iron coins, e.g. "19i". */
    public static String format(int amount) {
        return amount + "i";
    }

    /** The amount split into denominations, e.g. "1g 3i". */
    public static String breakdown(int amount) {
        // Zero and negative amounts both read as "0i".
        if (amount <= 0) return "0i";
        StringBuilder s = new StringBuilder();
        int left = amount;
        for (var e : denominations().entrySet()) {
            int n = left / e.getValue();
            if (n <= 0) continue;
            left -= n * e.getValue();
            if (!s.isEmpty()) s.append(' ');
            // Example: 275 gives "1n 1g 3i".
            s.append(n).append(suffix(e.getValue()));
        }
        return s.toString();
    }

    /**
     * Falls back to 'i' for any worth other than 256 and 16.
     */
    private static char suffix(int worth) {
        return switch (worth) {
            case 256 -> 'n';
            case 16 -> 'g';
            default -> 'i';
        };
    }

    private static List<Map.Entry<Item, Integer>> reversed() {
        List<Map.Entry<Item, Integer>> all = new ArrayList<>(denominations().entrySet());
        Collections.reverse(all); // smallest first: small change drains before anything large
        return all;
    }

    /** Units of one denomination carried in the inventory. */
    private static int countOf(ServerPlayer player, Item item) {
        Inventory inv = player.m_150109_();
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41720_() == item) n += s.m_41613_();
        }
        return n;
    }

    /** Remove up to {@code owed / worth} coins of a denomination; the value taken. */
    private static int drain(ServerPlayer player, Item item, int worth, int owed) {
        // Takes whole coins up to what is owed, never more than carried.
        int n = Math.min(countOf(player, item), owed / worth);
        if (n <= 0) return 0;
        Inventory inv = player.m_150109_();
        int left = n;
        for (int i = 0; i < inv.m_6643_() && left > 0; i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41720_() != item) continue;
            int take = Math.min(left, s.m_41613_());
            s.m_41764_(s.m_41613_() - take);
            // Emptied slots are set to the empty stack rather than left with count zero.
            if (s.m_41613_() <= 0) inv.m_6836_(i, ItemStack.f_41583_);
            left -= take;
        }
        return (n - left) * worth;
    }

    /** Take one coin of the given kind from the first slot holding it. */
    private static void removeOne(ServerPlayer player, Item item) {
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41720_() == item) {
                s.m_41764_(s.m_41613_() - 1);
                if (s.m_41613_() <= 0) inv.m_6836_(i, ItemStack.f_41583_);
                return;
            }
        }
    }
}
