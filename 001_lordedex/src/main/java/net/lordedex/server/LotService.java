/*
 * Keeps consignment lots in the shared PolisState lot map and moves each one from listing to its
 * end. list takes a stack out of a player's inventory as text and stores it in a new open Lot. buy
 * settles the money and marks the lot sold. withdraw and collect hand the stack back through
 * deliver, which is the only method here that removes a lot from the map, and expire marks the
 * lots of long-absent sellers as returned. speaks decides who may act for a seller or collector,
 * and rowsFor builds the throttled read view that mayAsk gates.
 */
package net.lordedex.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.lordedex.Vanilla;
import net.lordedex.api.PolisApi;
import net.lordedex.market.Lot;
import net.lordedex.market.LotSale;
import net.lordedex.money.Currency;
import net.lordedex.post.Link;

/**
 * Consignment: listing, buying, repricing, withdrawing, collecting and expiring lots.
 */
public final class LotService {

    /** Most lots of other sellers one answer carries. */
    public static final int LOTS_SENT = 96;
    /** Budget of stack text characters in one answer. */
    public static final int ANSWER_CHARS = 256 * 1024;
    /** Least time between two askings by one reader. */
    public static final long ASK_MILLIS = 250;

    private final MinecraftServer server;
    private final PolisState state;
    private final MarketService market;
    /**
     * Read on each use and may yield null, so every call into the arms service checks for null
     * first.
     */
    private final java.util.function.Supplier<NamedArmsService> arms;
    private final java.util.function.Function<ServerPlayer, String> custody;
    /** Last asking per reader. */
    private final Map<UUID, Long> askedAt = new HashMap<>();
    private long expiredAt;

    public LotService(MinecraftServer server, PolisState state, MarketService market,
            java.util.function.Supplier<NamedArmsService> arms, java.util.function.Function<ServerPlayer, String> custody) {
        this.server = server;
        this.state = state;
        this.market = market;
        this.arms = arms;
        // A non-null string from custody makes bought stacks stay as waiting lots instead of being
        // handed over; a null function is replaced by one that always answers null.
        this.custody = custody != null ? custody : player -> null;
    }

    /** Consign what the seller holds, into the seller's own charge. */
    public Result list(ServerPlayer seller, String kind, int slot, long print, int price) {
        return list(seller, kind, slot, print, price, null);
    }

    /** Consign into the given party's charge, if the seller speaks for it. */
    public Result list(ServerPlayer seller, String kind, int slot, long print, int price, java.util.UUID party) {
        // Price is checked before anything else, so a zero or negative price never reaches the
        // inventory.
        if (price <= 0) return Result.fail("polis.err.positive_values");
        java.util.UUID charge = party == null ? seller.m_20148_() : party;
        // A charge other than the seller passes only when its group exists and lets the seller
        // bind it.
        if (!speaks(seller.m_20148_(), charge)) return Result.fail("polis.err.not_officer");
        // The group lookup cannot miss here, because speaks already returned false for any foreign
        // charge without a group.
        String chargeName = charge.equals(seller.m_20148_())
                ? seller.m_36316_().getName()
                : state.groups.get(charge).name();
        Inventory inventory = seller.m_150109_();
        // slot is one-based from the client, so slot 3 reads index 2; zero or less falls back to
        // inventory.f_35977_.
        int index = slot > 0 ? slot - 1 : inventory.f_35977_;
        if (index < 0 || index >= inventory.f_35974_.size()) return Result.fail("polis.err.consign_changed");
        ItemStack held = inventory.m_8020_(index);
        if (held.m_41619_()) return Result.fail("polis.err.consign_empty");
        String kindNow = Inventories.idOf(held.m_41720_());
        // Kind and fingerprint guard against the stack changing between the client's view and this
        // request; the fingerprint is only compared when an explicit slot was given.
        if (kind != null && !kind.isEmpty() && !kind.equals(kindNow)) return Result.fail("polis.err.consign_changed");
        if (slot > 0 && print != Lot.fingerprint(held.m_41613_(), held.m_41773_()))
            return Result.fail("polis.err.consign_changed");
        if (Currency.isCoin(held.m_41720_()))
            return Result.fail("polis.err.coin_not_goods");
        if (Inventories.isPlain(held)) return Result.fail("polis.err.consign_plain");
        // At most 16 open lots per charge, counted by a full scan of the lot map.
        if (openOf(charge) >= 16) return Result.fail("polis.err.consign_full", 16);
        String stack;
        try {
            stack = Vanilla.stackText(held, server.m_206579_());
        } catch (RuntimeException e) {
            return Result.fail("polis.err.consign_unreadable");
        }
        if (stack.isEmpty()) return Result.fail("polis.err.consign_unreadable");
        // The stack text is capped at 8192 characters.
        if (stack.length() > 8192) return Result.fail("polis.err.consign_too_much");
        // The stored text must read back to the same stack text.
        ItemStack back = Vanilla.stackOf(stack, server.m_206579_());
        if (!stack.equals(Vanilla.stackText(back, server.m_206579_()))) return Result.fail("polis.err.consign_unreadable");
        // A positive serial is passed on to the arms service with the new lot id.
        int serial = PolisApi.armoury().serialOf(held);
        // The post-increment gives every lot a fresh id from the shared counter.
        Lot lot = new Lot(state.nextLotId++, charge, chargeName,
                kindNow, held.m_41613_(), stack, price, System.currentTimeMillis(), serial);
        // The slot is emptied only after every check passed, so any failure above leaves the
        // inventory as it was; the whole stack count moves into the lot.
        inventory.m_6836_(index, ItemStack.f_41583_);
        state.lots().put(lot.id(), lot);
        if (serial > 0 && arms.get() != null) arms.get().inLot(serial, lot.id());
        Milestones.award(seller, Milestone.LOT_CONSIGNED);
        return Result.ok("polis.msg.consign_listed", Currency.format(price));
    }

    public Result buy(ServerPlayer buyer, long id, int shownPrice) {
        Lot lot = state.lots().get(id);
        if (lot == null || !lot.open()) return Result.fail("polis.err.consign_gone");
        // Rejects lots the buyer may not buy and lots of any party the buyer speaks for.
        if (!lot.buyableBy(buyer.m_20148_()) || speaks(buyer.m_20148_(), lot.seller()))
            return Result.fail("polis.err.consign_own");
        // The buyer must confirm the current price, so a reprice between viewing and buying fails
        // here instead of charging more.
        if (shownPrice != lot.price())
            return Result.fail("polis.err.consign_price_moved", Currency.format(lot.price()));
        // A buyer who cannot take the stack now may only have so many lots waiting.
        boolean handable = custody.apply(buyer) == null && Inventories.hands(buyer)
                && buyer.m_150109_().m_36062_() >= 0;
        // At most 32 waiting lots for a buyer who cannot take the stack now.
        if (!handable && waitingFor(buyer.m_20148_()) >= 32)
            return Result.fail("polis.err.consign_waiting_full", 32);
        // The fee is worked out before any money moves, so a full seller account fails the sale
        // before the buyer pays.
        int fee = market.feeFor(lot.seller(), lot.itemId(), lot.price());
        if (!Purse.canReceive(state, lot.seller(), lot.price() - fee))
            return Result.fail("polis.err.account_full", lot.sellerName());
        // If spending fails, nothing has changed yet.
        if (!Purse.spend(state, buyer, lot.price(), "polis.move.market", lot.itemId()))
            return Result.fail("polis.err.not_enough_money", Currency.format(lot.price()));
        long now = System.currentTimeMillis();
        // The fee actually charged is taken again here and used for the credit; with price 100 and
        // fee 5 the seller gets 95 and 5 is burned.
        fee = market.chargeFee(lot.seller(), lot.itemId(), lot.price());
        Purse.credit(state, lot.seller(), lot.price() - fee, "polis.move.market", lot.itemId());
        Purse.feeBurned(state, fee);
        // The lot stays in the map after sale until deliver or collect removes it.
        lot.sold(buyer.m_20148_(), buyer.m_36316_().getName(), now);
        ItemStack stack = stackOf(lot);
        // If the stored text no longer rebuilds a stack, the raw item id is shown instead.
        Component what = stack.m_41619_() ? Component.m_237113_(lot.itemId()) : stack.m_41786_();
        if (fee > 0) Herald.tell(lot.seller(), ChatFormatting.GREEN, Link.lots(),
                "polis.chat.lot_sold_fee", what, lot.buyerName(),
                Currency.format(lot.price() - fee), Currency.format(fee));
        else Herald.tell(lot.seller(), ChatFormatting.GREEN, Link.lots(),
                "polis.chat.lot_sold", what, lot.buyerName(), Currency.format(lot.price()));
        if (lot.serial() > 0 && arms.get() != null) arms.get().sold(lot.serial(), buyer.m_20148_(), buyer.m_36316_().getName());
        // Milestones only count sales between parties at arm's length.
        boolean fair = Trust.armsLength(state, buyer.m_20148_(), lot.seller(), now);
        if (fair) {
            Milestones.award(server, buyer.m_20148_(), Milestone.BOUGHT);
            Milestones.award(server, lot.seller(), Milestone.SOLD);
        }
        // Each sale is recorded with its arm's-length flag, then the history for that item is
        // trimmed.
        state.lotSales().add(new net.lordedex.market.LotSale(lot.itemId(), lot.price(), now, fair));
        LotSale.trim(state.lotSales(), lot.itemId());
        // The handing-over is tried only without custody; if that or deliver fails, the sold lot
        // waits for collect.
        boolean handed = custody.apply(buyer) == null && deliver(buyer, lot);
        Herald.tell(buyer.m_20148_(), ChatFormatting.GREEN, Link.lots(),
                handed ? "polis.chat.lot_bought" : "polis.chat.lot_bought_kept",
                what, lot.sellerName(), Currency.format(lot.price()));
        return Result.ok(handed ? "polis.msg.consign_bought" : "polis.msg.consign_bought_kept");
    }

    public Result reprice(ServerPlayer seller, long id, int price) {
        Lot lot = state.lots().get(id);
        if (lot == null || !lot.open() || !speaks(seller.m_20148_(), lot.seller()))
            return Result.fail("polis.err.consign_not_yours");
        if (price <= 0) return Result.fail("polis.err.positive_values");
        // Asking for the same price changes nothing and answers with Result.same.
        if (price == lot.price())
            return Result.same("polis.msg.consign_repriced", Currency.format(price));
        lot.price(price);
        return Result.ok("polis.msg.consign_repriced", Currency.format(price));
    }

    /** Take an open lot back, unsold. */
    public Result withdraw(ServerPlayer seller, long id) {
        Lot lot = state.lots().get(id);
        if (lot == null || !lot.open() || !speaks(seller.m_20148_(), lot.seller()))
            return Result.fail("polis.err.consign_not_yours");
        // On failure the lot stays open and unchanged.
        if (!deliver(seller, lot)) return Result.fail("polis.err.no_room");
        return Result.ok("polis.msg.consign_taken_back");
    }

    public Result collect(ServerPlayer buyer, long id) {
        Lot lot = state.lots().get(id);
        // Only closed lots can be collected, and only by whoever speaks for the lot's collector.
        if (lot == null || lot.open() || !speaks(buyer.m_20148_(), lot.collector()))
            return Result.fail("polis.err.consign_not_yours");
        if (!deliver(buyer, lot)) return Result.fail("polis.err.no_room");
        return Result.ok("polis.msg.consign_collected");
    }

    /** Put a lot's stack into a free slot of the player's inventory and remove the lot; false leaves the lot as it was. */
    private boolean deliver(ServerPlayer to, Lot lot) {
        // Every refusal returns before any change, so a false result leaves both the inventory and
        // the lot untouched.
        if (!Inventories.hands(to)) return false;
        ItemStack stack = stackOf(lot);
        if (stack.m_41619_()) return false;
        Inventory inventory = to.m_150109_();
        int slot = inventory.m_36062_();
        if (slot < 0) return false;
        inventory.m_6836_(slot, stack);
        // The lot is removed only after its stack is in the inventory.
        state.lots().remove(lot.id());
        if (lot.serial() > 0 && arms.get() != null) arms.get().outOfLot(lot.serial());
        return true;
    }

    private ItemStack stackOf(Lot lot) {
        return Vanilla.stackOf(lot.stack(), server.m_206579_());
    }

    /**
     * Return open lots whose seller and speakers have all been away for the order expiry time. Runs at most once a minute.
     */
    public boolean expire(long now) {
        // Runs at most once per 60 seconds; expiredAt starts at 0, so the first call runs as soon
        // as now is at least 60000.
        if (now - expiredAt < 60_000) return false;
        expiredAt = now;
        long after = Presence.clocks().orderExpiryMillis();
        boolean moved = false;
        // Iterates a copy of the lot values.
        for (Lot lot : new java.util.ArrayList<>(state.lots().values())) {
            if (!lot.open() || Presence.here(lot.seller())) continue;
            long seen = 0;
            // seen becomes the latest last-seen time among the seller's speakers; with no
            // speakers, or none ever seen, it stays 0 and the lot is kept.
            for (UUID speaker : Presence.speakersFor(lot.seller())) seen = Math.max(seen, Presence.lastSeen(speaker));
            if (seen > 0 && now - seen >= after) {
                // Only marks the lot returned; it stays in the map, no longer open.
                lot.returned();
                moved = true;
                ItemStack stack = stackOf(lot);
                Herald.tell(lot.seller(), ChatFormatting.GRAY, Link.lots(), "polis.chat.lot_expired",
                        stack.m_41619_() ? Component.m_237113_(lot.itemId()) : stack.m_41786_(),
                        after / 86_400_000L);
            }
        }
        return moved;
    }

    /** Whether the person is the party itself or may bind the party's group. */
    private boolean speaks(java.util.UUID person, java.util.UUID party) {
        // Null on either side never speaks.
        if (person == null || party == null) return false;
        if (person.equals(party)) return true;
        net.lordedex.group.Group body = state.groups.get(party);
        // A party with no group is spoken for only by itself.
        return body != null && body.canBind(person);
    }

    /** Number of lots waiting for the player to collect. */
    public int waitingFor(UUID player) {
        int uncollected = 0;
        for (Lot lot : state.lots().values()) if (lot.waitsFor(player)) uncollected++;
        return uncollected;
    }

    private int openOf(UUID seller) {
        int open = 0;
        for (Lot lot : state.lots().values()) if (lot.open() && seller.equals(lot.seller())) open++;
        return open;
    }

    /** Throttle a reader who asks again before ASK_MILLIS has passed. */
    public boolean mayAsk(UUID player, long now) {
        Long last = askedAt.get(player);
        if (last != null && now - last < ASK_MILLIS) return false;
        askedAt.put(player, now);
        // Once the map passes 4096 readers, entries older than a minute are dropped; if all are
        // recent, it stays above 4096.
        if (askedAt.size() > 4096) askedAt.values().removeIf(t -> now - t > 60_000);
        return true;
    }

    /**
     * What one reader sees: lots waiting for them, their own open lots,
     * open lots of the asked kind, and an index of all open kinds.
     */
    public Answer rowsFor(UUID reader, String wantKind) {
        List<Lot> mine = new ArrayList<>();
        List<Lot> others = new ArrayList<>();
        List<Lot> waiting = new ArrayList<>();
        // Per kind: open count and lowest price.
        Map<String, int[]> kinds = new TreeMap<>();
        Map<String, Long> newest = new HashMap<>();
        for (Lot lot : state.lots().values()) {
            // Closed lots go to the reader's waiting list when the reader speaks for their
            // collector; other closed lots are skipped entirely.
            if (!lot.open() && speaks(reader, lot.collector())) { waiting.add(lot); continue; }
            if (!lot.open()) continue;
            // Slot 0 counts open lots of the kind and slot 1 keeps the lowest price, starting at
            // Integer.MAX_VALUE so the first lot's price always wins.
            int[] tally = kinds.computeIfAbsent(lot.itemId(), k -> new int[] { 0, Integer.MAX_VALUE });
            tally[0]++;
            tally[1] = Math.min(tally[1], lot.price());
            newest.merge(lot.itemId(), lot.listedAt(), Math::max);
            // A lot the reader speaks for goes only to mine, even when its kind matches wantKind.
            if (speaks(reader, lot.seller())) mine.add(lot);
            else if (wantKind != null && wantKind.equals(lot.itemId())) others.add(lot);
        }
        // Own lots are newest first; others are cheapest first, then oldest first at equal price.
        mine.sort(java.util.Comparator.comparingLong(Lot::listedAt).reversed());
        others.sort(java.util.Comparator.<Lot>comparingInt(Lot::price).thenComparingLong(Lot::listedAt));
        List<String> index = new ArrayList<>();
        // Each index row is kind;count;lowest price;newest listing time;sale summary, in the
        // TreeMap's sorted kind order.
        for (Map.Entry<String, int[]> kindEntry : kinds.entrySet())
            index.add(kindEntry.getKey() + ";" + kindEntry.getValue()[0] + ";" + kindEntry.getValue()[1]
                    + ";" + newest.getOrDefault(kindEntry.getKey(), 0L)
                    + ";" + net.lordedex.market.LotSale.summary(state.lotSales(), kindEntry.getKey()));
        // Waiting and own lots first, then others, within the character budget and the cap on others.
        List<Lot> sent = new ArrayList<>();
        long size = 0;
        int othersSent = 0;
        List<Lot> chosen = new ArrayList<>(waiting);
        chosen.addAll(mine);
        int othersFrom = chosen.size();
        chosen.addAll(others);
        // The first lot is always sent even if its text alone exceeds the budget. The loop stops
        // at the first lot that would overflow, without trying smaller ones after it. For example,
        // with waiting and own lots at 200000 characters, a next lot of 70000 ends the answer.
        // Other sellers' lots also stop at 96.
        for (int i = 0; i < chosen.size(); i++) {
            Lot lot = chosen.get(i);
            boolean isOther = i >= othersFrom;
            if (!sent.isEmpty() && size + lot.stack().length() > ANSWER_CHARS) break;
            if (isOther && othersSent >= LOTS_SENT) break;
            sent.add(lot);
            size += lot.stack().length();
            if (isOther) othersSent++;
        }
        List<String> rows = new ArrayList<>();
        List<String> stacks = new ArrayList<>();
        for (Lot lot : sent) {
            // Row fields are id;open flag;price;seller;seller name;listing time;item id;count.
            rows.add(lot.id() + ";" + (lot.open() ? 1 : 0) + ";" + lot.price() + ";"
                    + lot.seller() + ";" + lot.sellerName() + ";" + lot.listedAt()
                    + ";" + lot.itemId() + ";" + lot.count());
            stacks.add(lot.stack());
        }
        return new Answer(rows, stacks, index);
    }

    /**
     * rows and stacks line up by position, one entry per sent lot; index covers every open kind
     * whatever was sent.
     */
    public record Answer(List<String> rows, List<String> stacks, List<String> index) {}
}
