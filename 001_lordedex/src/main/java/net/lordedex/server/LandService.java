package net.lordedex.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.lordedex.group.Group;
import net.lordedex.land.Commons;
import net.lordedex.land.Parcels;
import net.lordedex.land.Title;
import net.lordedex.land.Veil;
import net.lordedex.money.Currency;
import net.lordedex.net.PolisPayloads;
import net.lordedex.post.Link;

/**
 * Titles to land: claiming, releasing, selling and buying chunks, ways and their tolls, parcel
 * names, the daily land tax and its arrears, and the land book sent to clients. Also answers
 * where the land answers at all: on the charted side of the veil's line, never in the commons
 * for a claim.
 *
 * <p>Every change stamps the title with a new land version, and every removal is logged with
 * one, so the book can send a reader only what moved since the version they hold.
 */
public final class LandService {
    /** Coin per chunk claimed, times the currency index. */
    private static final int CLAIM_COIN = 8;
    /** Tax per chunk per day, times the currency index; homesteads pay none. */
    private static final int TAX_COIN = 1;
    /** Arrears at which land goes derelict, times the currency index. */
    private static final int DERELICT_COIN = 64;
    /**
     * A real-time day, used both for tax days and for the grace spans below.
     */
    private static final long DAY_MILLIS = 86_400_000L;
    /** A derelict title may be seized by another claimant this long after it went derelict. */
    private static final long SEIZE_AFTER_MILLIS = 7 * DAY_MILLIS;
    /** A fresh title bars no one for this long, so neighbours can step off it. */
    private static final long SETTLE_MILLIS = 10 * 60_000L;
    /** The former holder's people stay welcome this long after a handover. */
    private static final long FORMER_MILLIS = 3 * DAY_MILLIS;
    /** The tax pass runs at most this often. */
    private static final long TAX_PASS_MILLIS = 60_000L;
    /** Keys in one request. */
    private static final int BATCH_MAX = 256;
    /** Highest toll per chunk. */
    private static final int TOLL_MAX = 64;
    /** Titles per land book page. */
    private static final int PAGE = 512;
    private static final int PARCEL_NAME_MAX = 24;

    private final PolisState state;
    private final Veil veil;
    private final Commons commons;
    private long taxedAt;

    public LandService(MinecraftServer server, PolisState state, GroupService groups, Veil veil, Commons commons) {
        this.state = state;
        // Null veil and commons are replaced, so the checks below never meet null.
        this.veil = veil == null ? Veil.open() : veil;
        this.commons = commons == null ? Commons.none() : commons;
    }

    /**
     * Polis hands the enclosures over once they exist. Nothing is kept: they follow the land
     * version by themselves, so a change here needs no word to them.
     */
    public void enclosures(EnclosureService enclosures) {
    }

    /** The dimension key every title, act and site is filed under. */
    public static String dimensionOf(Level level) {
        return level.m_46472_().m_135782_().toString();
    }

    /** Arrears at which land goes derelict; also the debt at which a debtor counts as in flight. */
    public static int derelictDebt(int currencyIndex) {
        // An index below 1 counts as 1. For example, index 3 gives 192 and index 0 gives 64.
        return DERELICT_COIN * Math.max(1, currencyIndex);
    }

    private int index() {
        return Currency.index(state.standard());
    }

    // ---- where the land answers ------------------------------------------------------------

    /** Whether the dimension lies outside the veil's world. */
    public boolean elsewhere(String dimension) {
        return veil.elsewhere(dimension);
    }

    public boolean answersFor(ServerPlayer player) {
        return answersAt(dimensionOf(player.m_9236_()), player.m_146903_(), player.m_146907_());
    }

    /** Whether the land answers for a chunk, judged at its middle. */
    public boolean answersFor(String dimension, int chunkX, int chunkZ) {
        // A chunk spans 16 blocks, so its middle is at chunk*16+8. Chunk 3 gives block 56, and
        // chunk -1 gives block -8.
        return answersAt(dimension, (chunkX << 4) + 8, (chunkZ << 4) + 8);
    }

    public boolean answersAt(String dimension, int blockX, int blockZ) {
        return !veil.dark(dimension, blockX, blockZ);
    }

    public int depthPastLine(String dimension, int blockX, int blockZ) {
        return veil.depth(dimension, blockX, blockZ);
    }

    public Title heldAt(String dimension, int chunkX, int chunkZ) {
        return state.titles.get(Title.key(dimension, chunkX, chunkZ));
    }

    public Commons commons() {
        return commons;
    }

    /** Why the player may not hand over goods here, or null when they may: only where the land answers. */
    public String custodyRefusal(ServerPlayer player) {
        if (elsewhere(dimensionOf(player.m_9236_()))) return "polis.err.custody_elsewhere";
        return answersFor(player) ? null : "polis.err.custody_dark";
    }

    // ---- claiming and releasing ------------------------------------------------------------

    /** Claims one chunk for the player, or for a group the player binds. */
    public Result claim(ServerPlayer player, UUID groupId, String titleKey) {
        return claimBatch(player, groupId, List.of(titleKey));
    }

    /** Claims every chunk that may be claimed, paying once; refused only when none may. */
    public Result claimBatch(ServerPlayer player, UUID groupId, List<String> keys) {
        // An empty request or one over BATCH_MAX is refused before anything is looked at.
        if (keys.isEmpty() || keys.size() > BATCH_MAX) return Result.fail("polis.err.land_unknown");
        UUID holder = player.m_20148_();
        String holderName = player.m_36316_().getName();
        if (groupId != null) {
            Group group = state.groups.get(groupId);
            if (group == null || !group.canBind(player.m_20148_())) return Result.fail("polis.err.group_not_officer");
            holder = group.id();
            holderName = group.name();
        }
        long now = System.currentTimeMillis();
        List<String> claimable = new ArrayList<>();
        String refused = null;
        int cost = 0;
        String here = dimensionOf(player.m_9236_());
        for (String key : keys) {
            // Refusals are checked before duplicates, so a repeated key adds no cost and is taken
            // once.
            String why = claimRefusal(key, here, holder, now);
            if (why != null) {
                // Only the first refusal is kept. It is reported only when no key at all can be
                // claimed.
                if (refused == null) refused = why;
                continue;
            }
            if (claimable.contains(key)) continue;
            claimable.add(key);
            Title seized = state.titles.get(key);
            // Seizing derelict land means taking on its arrears, so the debt is added to the fee.
            // take() then clears it.
            cost += CLAIM_COIN * index() + (seized == null ? 0 : seized.debt());
        }
        if (claimable.isEmpty()) return Result.fail(refused);
        // Payment comes before any title changes, so a failed payment leaves the book untouched.
        if (!Purse.burnFrom(state, player, holder, cost, "polis.move.land_claimed", "")) {
            return Result.fail("polis.err.not_enough_money", Currency.format(cost));
        }
        Title first = null;
        for (String key : claimable) {
            Title title = take(key, holder, holderName, now);
            if (first == null) first = title;
        }
        return claimable.size() == 1
                ? Result.ok("polis.msg.land_claimed", first.blockX(), first.blockZ(), Currency.format(cost))
                : Result.ok("polis.msg.land_claimed_many", claimable.size(), Currency.format(cost));
    }

    /** Claims the player's one homestead: free of tax and of the claim fee, on open ground only. */
    public Result claimHomestead(ServerPlayer player, String titleKey) {
        UUID me = player.m_20148_();
        for (Title title : state.titles.values()) {
            // Each player may hold only one homestead, checked across every title.
            if (title.homestead() && me.equals(title.owner())) return Result.fail("polis.err.homestead_held");
        }
        long now = System.currentTimeMillis();
        String refused = claimRefusal(titleKey, dimensionOf(player.m_9236_()), me, now);
        // A homestead needs open ground, so a derelict title that could otherwise be seized is
        // refused here.
        if (refused == null && state.titles.containsKey(titleKey)) refused = "polis.err.land_held";
        if (refused != null) return Result.fail(refused);
        Title title = take(titleKey, me, player.m_36316_().getName(), now);
        title.homestead(true);
        return Result.ok("polis.msg.homestead_claimed", title.blockX(), title.blockZ());
    }

    /** Why the chunk may not be claimed by the holder, or null when it may; only the world the player is in is claimed. */
    private String claimRefusal(String key, String here, UUID holder, long now) {
        int[] chunk = Title.chunkOf(key);
        if (chunk == null) return "polis.err.land_unknown";
        String dimension = Title.dimensionOf(key);
        if (!dimension.equals(here)) return "polis.err.land_elsewhere";
        // The chunk is judged at its middle. A chunk that straddles the veil's line follows
        // whichever side its middle is on.
        if (!answersFor(dimension, chunk[0], chunk[1])) return "polis.err.land_dark";
        if (commons.at(dimension, chunk[0], chunk[1]) != null) return "polis.err.land_commons";
        Title held = state.titles.get(key);
        if (held == null) return null;
        if (holder.equals(held.owner())) return "polis.err.land_yours";
        // Derelict land past its grace is open to anyone who takes on its debt.
        return held.seizableAt() > 0 && now >= held.seizableAt() ? null : "polis.err.land_held";
    }

    /** Puts the chunk in the holder's name, fresh or seized from a derelict holder. */
    private Title take(String key, UUID holder, String holderName, long now) {
        Title title = state.titles.get(key);
        if (title == null) {
            int[] chunk = Title.chunkOf(key);
            title = new Title(Title.dimensionOf(key), chunk[0], chunk[1]);
            state.titles.put(key, title);
        } else {
            // Seized from a derelict holder, who is told.
            Herald.tell(title.owner(), ChatFormatting.RED, link(title), "polis.chat.land_seized",
                    holderName, title.blockX(), title.blockZ());
            // hand() runs before the owner is overwritten below, so formerHolder records the old
            // holder.
            hand(title, now);
        }
        title.owner(holder);
        title.ownerName(holderName);
        title.claimedAt(now);
        // Tax is reckoned from the claim, so the first day falls due a full day later.
        title.taxedAt(now);
        // New holders, fresh or seized, get the settling grace.
        title.settlesAt(now + SETTLE_MILLIS);
        clearArrears(title);
        touch(title);
        return title;
    }

    /** Readies a title for a new holder: the old one's people stay welcome a while, and the old terms go. */
    private static void hand(Title title, long now) {
        title.formerHolder(title.owner());
        title.formerUntil(now + FORMER_MILLIS);
        title.salePrice(0);
        title.homestead(false);
        title.parcel("");
    }

    public Result release(ServerPlayer player, String titleKey) {
        Title title = state.titles.get(titleKey);
        String refused = refusal(player, title);
        if (refused != null) return Result.fail(refused);
        // Debts stay with the land; they are not shed by letting it go.
        if (title.debt() > 0) return Result.fail("polis.err.land_in_debt", Currency.format(title.debt()));
        state.titles.remove(titleKey);
        // The removal is logged, so land book readers drop the key.
        gone(titleKey);
        return Result.ok("polis.msg.land_released", title.blockX(), title.blockZ());
    }

    /** Why the player may not act on the title, or null: it must exist, be theirs or their group's, and be unpledged. */
    private String refusal(ServerPlayer player, Title title) {
        if (title == null) return "polis.err.land_unknown";
        if (!state.speaksFor(player.m_20148_(), title.owner())) return "polis.err.land_not_yours";
        // Pledged land is refused here. mine() lets that one refusal through for the requests that
        // allow it.
        return title.pledgedTo().isEmpty() ? null : "polis.err.land_pledged";
    }

    /** The titles picked by a request, or why the request is refused. */
    private record Pick(List<Title> titles, String refused) {}

    /** The titles under the keys, or the first refusal when any is not the player's to act on. */
    private Pick mine(ServerPlayer player, List<String> keys, boolean pledgedToo) {
        if (keys.isEmpty() || keys.size() > BATCH_MAX) return new Pick(List.of(), "polis.err.land_unknown");
        List<Title> titles = new ArrayList<>();
        for (String key : keys) {
            Title title = state.titles.get(key);
            String refused = refusal(player, title);
            // The scan stops at the first refusal, so the titles gathered so far go unused. When
            // pledgedToo is set, only the pledge refusal is let through.
            if (refused != null && !(pledgedToo && "polis.err.land_pledged".equals(refused))) return new Pick(titles, refused);
            // A key given twice counts once.
            if (!titles.contains(title)) titles.add(title);
        }
        return new Pick(titles, null);
    }

    // ---- selling, ways and parcels ---------------------------------------------------------

    /** Lists the chunks for sale at a price each; 0 takes them off the market. */
    public Result setPrice(ServerPlayer player, List<String> keys, int amount) {
        // Zero is allowed and unlists the land.
        if (amount < 0) return Result.fail("polis.err.positive_values");
        // Pledged land may not be listed; sweepListings also takes such listings down.
        Pick pick = mine(player, keys, false);
        if (pick.refused() != null) return Result.fail(pick.refused());
        List<Title> titles = pick.titles();
        int moved = 0;
        for (Title title : titles) {
            if (title.salePrice() == amount) continue;
            title.salePrice(amount);
            touch(title);
            moved++;
        }
        String key = amount == 0 ? "polis.msg.land_unlisted" : "polis.msg.land_listed";
        // When nothing changed, the result reports every title picked rather than a count of zero.
        return moved == 0 ? Result.same(key, titles.size(), Currency.format(amount))
                : Result.ok(key, moved, Currency.format(amount));
    }

    /** Opens the chunks as a way at a toll per chunk, or closes the way with a negative toll. */
    public Result setWay(ServerPlayer player, List<String> keys, int amount) {
        if (amount > TOLL_MAX) return Result.fail("polis.err.toll_too_high", Currency.format(TOLL_MAX));
        Pick pick = mine(player, keys, true);
        if (pick.refused() != null) return Result.fail(pick.refused());
        List<Title> titles = pick.titles();
        boolean way = amount >= 0;
        // A closed way stores toll 0, so closing a way twice counts as no change.
        int toll = Math.max(0, amount);
        long now = System.currentTimeMillis();
        int moved = 0;
        for (Title title : titles) {
            if (title.way() == way && title.toll() == toll) continue;
            // A toll raised now is not charged on journeys already under way.
            if (way && toll > Math.max(0, title.way() ? title.toll() : 0)) title.tolledAt(now);
            title.way(way);
            title.toll(toll);
            touch(title);
            moved++;
        }
        String key = way ? "polis.msg.land_way" : "polis.msg.land_way_closed";
        return moved == 0 ? Result.same(key, titles.size(), Currency.format(toll))
                : Result.ok(key, moved, Currency.format(toll));
    }

    /** Names the chunks as one parcel; a blank name clears it. */
    public Result setParcel(ServerPlayer player, List<String> keys, String name) {
        // The name is cleaned before it is compared, so sending the same name again moves nothing.
        String cleaned = Naming.clean(name == null ? "" : name, PARCEL_NAME_MAX);
        Pick pick = mine(player, keys, true);
        if (pick.refused() != null) return Result.fail(pick.refused());
        List<Title> titles = pick.titles();
        int moved = 0;
        for (Title title : titles) {
            if (title.parcel().equals(cleaned)) continue;
            title.parcel(cleaned);
            touch(title);
            moved++;
        }
        String key = cleaned.isEmpty() ? "polis.msg.parcel_cleared" : "polis.msg.parcel_named";
        return moved == 0 ? Result.same(key, cleaned, titles.size()) : Result.ok(key, cleaned, moved);
    }

    /**
     * Buys listed chunks for a group the player binds. The quoted sum must match the asking
     * prices, so a price changed meanwhile is never paid unseen. Each seller is paid less the
     * market fee, which is burnt; any debt stays with the land.
     */
    public Result buy(ServerPlayer player, List<String> keys, UUID groupId, int amount) {
        Group group = groupId == null ? null : state.groups.get(groupId);
        if (group == null) return Result.fail("polis.err.land_need_group");
        if (!group.canBind(player.m_20148_())) return Result.fail("polis.err.group_not_officer");
        // A purchase is always for a group; a player cannot buy in their own name.
        if (keys.isEmpty() || keys.size() > BATCH_MAX) return Result.fail("polis.err.land_unknown");
        List<Title> titles = new ArrayList<>();
        Map<UUID, Integer> bySeller = new LinkedHashMap<>();
        int sum = 0;
        for (String key : keys) {
            Title title = state.titles.get(key);
            // A price of 0 means not listed. Land with no holder cannot be bought either.
            if (title == null || title.salePrice() <= 0 || title.owner() == null) return Result.fail("polis.err.land_not_for_sale");
            if (group.id().equals(title.owner())) return Result.fail("polis.err.land_yours");
            if (!title.pledgedTo().isEmpty()) return Result.fail("polis.err.land_pledged");
            // A duplicate key is skipped, so its price is not added twice to the sum.
            if (titles.contains(title)) continue;
            titles.add(title);
            sum += title.salePrice();
            bySeller.merge(title.owner(), title.salePrice(), Integer::sum);
        }
        // The caller's quoted sum must equal the current asking total exactly. The reply carries
        // the new total.
        if (sum != amount) return Result.fail("polis.err.land_price_moved", Currency.format(sum));
        // The whole sum is checked before any coin moves, so no seller is paid for a purchase that
        // fails partway.
        if (Purse.balance(state, group.id()) < sum) {
            return Result.fail("polis.err.treasury_short", group.name(), Currency.format(group.treasury()));
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Integer> sale : bySeller.entrySet()) {
            String seller = "";
            // Sellers are matched by title.owner(). For this reason ownership changes only after
            // every payment, in the loop below.
            for (Title title : titles) if (sale.getKey().equals(title.owner())) seller = title.ownerName();
            // The whole sum was checked above, so each take goes through.
            Purse.take(state, group.id(), sale.getValue(), "polis.move.land_bought", seller);
            int fee = (int) Currency.feeOn(sale.getValue());
            // The seller receives the price less the fee, and the fee itself is burnt.
            Purse.creditOrKeep(state, sale.getKey(), sale.getValue() - fee, "polis.move.land_sold", group.name());
            Purse.feeBurned(state, fee);
            int chunks = 0;
            for (Title title : titles) if (sale.getKey().equals(title.owner())) chunks++;
            Herald.tell(sale.getKey(), ChatFormatting.GOLD, Link.group(group.id()), "polis.chat.land_sold",
                    group.name(), chunks, Currency.format(sale.getValue()));
        }
        for (Title title : titles) {
            // The title's debt is not cleared on a sale; the arrears pass to the buying group.
            hand(title, now);
            title.owner(group.id());
            title.ownerName(group.name());
            title.claimedAt(now);
            title.settlesAt(now + SETTLE_MILLIS);
            touch(title);
        }
        return Result.ok("polis.msg.land_bought", titles.size(), Currency.format(sum), group.name());
    }

    // ---- tax and debt ----------------------------------------------------------------------

    /**
     * Takes the day's tax from each holder whose day has come round. What the holder cannot pay
     * is carried as arrears on the chunk; arrears past the derelict mark make the chunk derelict,
     * and a week after that it may be seized. Runs once a minute.
     */
    public boolean collectTax() {
        long now = System.currentTimeMillis();
        // The pass is throttled by wall time; taxedAt is 0 at start, so the first pass always
        // runs.
        if (now - taxedAt < TAX_PASS_MILLIS) return false;
        taxedAt = now;
        int rate = TAX_COIN * index();
        int derelict = derelictDebt(index());
        boolean changed = false;
        Map<UUID, List<Title>> due = new LinkedHashMap<>();
        for (Title title : state.titles.values()) {
            // Land with no holder is never taxed and its tax day does not advance.
            if (title.owner() == null || now - title.taxedAt() < DAY_MILLIS) continue;
            // One day is taken per pass, so days missed while the server was down come in turn.
            title.taxedAt(title.taxedAt() + DAY_MILLIS);
            changed = true;
            // A homestead's day advances without tax, so it never gathers arrears.
            if (!title.homestead()) due.computeIfAbsent(title.owner(), k -> new ArrayList<>()).add(title);
        }
        // Each holder pays for as many chunks as the purse covers, in one move; the rest fall into arrears.
        for (Map.Entry<UUID, List<Title>> owed : due.entrySet()) {
            List<Title> titles = owed.getValue();
            // Integer division settles how many chunks the purse covers. For example, with 5
            // chunks, rate 2 and balance 7, 3 are paid and 2 fall behind.
            int paid = Math.min(titles.size(), Purse.balance(state, owed.getKey()) / rate);
            // If the burn fails, every chunk in this pass falls into arrears.
            if (paid > 0 && !Purse.burn(state, owed.getKey(), paid * rate, "polis.move.land_tax", "")) paid = 0;
            int behind = 0, lost = 0;
            for (Title title : titles.subList(paid, titles.size())) {
                // arrearsSince is set only on the first unpaid day. settleDebt relies on it to pay
                // the oldest arrears first.
                if (title.debt() == 0) {
                    title.arrearsSince(now);
                    // Only chunks newly behind are counted for the note; chunks already in arrears
                    // add debt silently.
                    behind++;
                }
                title.debt(title.debt() + rate);
                // The derelictAt test stops the seize time being pushed back on each later unpaid
                // day.
                if (title.derelictAt() == 0 && title.debt() >= derelict) {
                    title.derelictAt(now);
                    title.seizableAt(now + SEIZE_AFTER_MILLIS);
                    lost++;
                }
                touch(title);
            }
            // The last chunk is unpaid whenever any is, so the note links to it.
            Title unpaid = titles.get(titles.size() - 1);
            if (behind > 0) Herald.tell(owed.getKey(), ChatFormatting.GOLD, link(unpaid), "polis.chat.land_arrears",
                    behind, Currency.format(debtOf(owed.getKey())));
            if (lost > 0) Herald.tell(owed.getKey(), ChatFormatting.RED, link(unpaid), "polis.chat.land_derelict",
                    lost, Currency.format(debtOf(owed.getKey())));
        }
        return changed;
    }

    private static String place(Title title) {
        return title.blockX() + ", " + title.blockZ();
    }

    private static String link(Title title) {
        return Link.plot(title.blockX(), title.blockZ(), title.dimension());
    }

    /**
     * Every arrears field is reset together. A zero seizableAt is what keeps the land from being
     * seized.
     */
    private static void clearArrears(Title title) {
        title.debt(0);
        title.arrearsSince(0L);
        title.derelictAt(0L);
        title.seizableAt(0L);
    }

    /** Pays the arrears on the chunks from their holder's purse. */
    public Result payDebt(ServerPlayer player, List<String> keys) {
        Pick pick = mine(player, keys, true);
        if (pick.refused() != null) return Result.fail(pick.refused());
        Map<UUID, List<Title>> byOwner = new LinkedHashMap<>();
        int sum = 0;
        for (Title title : pick.titles()) {
            if (title.debt() <= 0) continue;
            // Arrears are grouped by holder, since the player may speak for more than one.
            byOwner.computeIfAbsent(title.owner(), k -> new ArrayList<>()).add(title);
            sum += title.debt();
        }
        if (sum == 0) return Result.fail("polis.err.land_no_debt");
        for (List<Title> owed : byOwner.values()) {
            int due = 0;
            for (Title title : owed) due += title.debt();
            // Every holder's reach is checked before any burn, so a shortfall on a later holder
            // refuses before earlier arrears are paid.
            if (Purse.reachOf(state, player, owed.get(0).owner()) < due) {
                return Result.fail("polis.err.not_enough_money", Currency.format(due));
            }
        }
        for (Map.Entry<UUID, List<Title>> owed : byOwner.entrySet()) {
            int due = 0;
            for (Title title : owed.getValue()) due += title.debt();
            if (!Purse.burnFrom(state, player, owed.getKey(), due, "polis.move.land_tax", "")) {
                return Result.fail("polis.err.not_enough_money", Currency.format(due));
            }
            for (Title title : owed.getValue()) {
                clearArrears(title);
                touch(title);
            }
        }
        return Result.ok("polis.msg.land_debt_paid", Currency.format(sum));
    }

    /** Pays the arrears of the whole parcel holding the block. */
    public Result payParcelDebt(ServerPlayer player, String dimension, int x, int z) {
        // An arithmetic shift takes the chunk with floor, so block -1 falls in chunk -1.
        Title at = heldAt(dimension, x >> 4, z >> 4);
        if (at == null || at.debt() <= 0) return Result.fail("polis.err.land_no_debt");
        List<Title> owing = new ArrayList<>();
        for (Title title : state.titles.values()) {
            if (title.debt() > 0 && at.owner() != null && at.owner().equals(title.owner())) owing.add(title);
        }
        // Only the holder's chunks with arrears form the parcels, so the parcel paid is the
        // connected run of owing land around the block.
        for (Parcels.Parcel parcel : Parcels.of(owing)) {
            if (parcel.chunks().contains(at)) return payDebt(player, parcel.keys());
        }
        return Result.fail("polis.err.land_no_debt");
    }

    /** The arrears on everything a party holds. */
    public int debtOf(UUID party) {
        int debt = 0;
        for (Title title : state.titles.values()) {
            if (party.equals(title.owner())) debt += title.debt();
        }
        return debt;
    }

    /** Pays the party's arrears from its purse as far as it goes, oldest first; returns what was cleared. */
    public int settleDebt(UUID party) {
        List<Title> owing = new ArrayList<>();
        for (Title title : state.titles.values()) {
            if (title.debt() > 0 && party.equals(title.owner())) owing.add(title);
        }
        // The oldest arrears come first, using the stamp set when a chunk first fell behind.
        owing.sort(Comparator.comparingLong(Title::arrearsSince));
        int cleared = 0;
        for (Title title : owing) {
            int paying = Math.min(title.debt(), Purse.balance(state, party));
            // The loop stops at the first chunk the purse cannot touch; later chunks stay owed.
            if (paying <= 0 || !Purse.burn(state, party, paying, "polis.move.land_tax", place(title))) break;
            cleared += paying;
            if (paying == title.debt()) clearArrears(title);
            else title.debt(title.debt() - paying);
            touch(title);
        }
        return cleared;
    }

    /** Takes what a fallen fugitive carries toward his land arrears; returns the coin taken. */
    public int collectArrears(ServerPlayer dead) {
        UUID who = dead.m_20148_();
        int owed = debtOf(who);
        // The most taken is what is owed, or less when the fallen player cannot reach that much.
        int taking = Math.min(owed, Purse.reach(state, dead));
        if (taking <= 0 || !Purse.burnFrom(state, dead, who, taking, "polis.move.land_tax", "")) return 0;
        int left = taking;
        // The burnt coin is spread over the chunks in the book's order, not the oldest first.
        for (Title title : state.titles.values()) {
            if (left <= 0) break;
            if (title.debt() <= 0 || !who.equals(title.owner())) continue;
            int paying = Math.min(left, title.debt());
            left -= paying;
            if (paying == title.debt()) clearArrears(title);
            else title.debt(title.debt() - paying);
            touch(title);
        }
        return taking;
    }

    /** The group's daily tax. */
    public int upkeepOf(UUID groupId) {
        int taxed = 0;
        for (Title title : state.titles.values()) {
            // Homesteads pay no tax, so they are left out of the upkeep but still count in
            // plotsOf.
            if (groupId.equals(title.owner()) && !title.homestead()) taxed++;
        }
        return taxed * TAX_COIN * index();
    }

    /** How many chunks the group holds. */
    public int plotsOf(UUID groupId) {
        int plots = 0;
        for (Title title : state.titles.values()) {
            if (groupId.equals(title.owner())) plots++;
        }
        return plots;
    }

    // ---- upkeep of the book ----------------------------------------------------------------

    /** On login: the player's titles take up the name they now go by. */
    public void joined(ServerPlayer player) {
        UUID me = player.m_20148_();
        String name = player.m_36316_().getName();
        boolean renamed = false;
        for (Title title : state.titles.values()) {
            if (me.equals(title.owner()) && !name.equals(title.ownerName())) {
                title.ownerName(name);
                touch(title);
                renamed = true;
            }
        }
        // A notice goes out only when a title actually took the new name.
        if (renamed) net.lordedex.Polis.moved();
    }

    /** Takes down listings that can no longer be sold: pledged land, or land with no holder. */
    public boolean sweepListings() {
        boolean changed = false;
        for (Title title : state.titles.values()) {
            // Land that is pledged or has no holder cannot be bought, so its listing is taken
            // down.
            if (title.salePrice() > 0 && (title.owner() == null || !title.pledgedTo().isEmpty())) {
                title.salePrice(0);
                touch(title);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Brings titles from older saves up to date: filed under their own key, and stamped with a
     * claim and tax time so no back tax falls due at once.
     */
    public boolean stampLegacy() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        // The map is modified while walking it, so the walk is over a copy.
        for (Map.Entry<String, Title> entry : new ArrayList<>(state.titles.entrySet())) {
            Title title = entry.getValue();
            boolean moved = false;
            if (!entry.getKey().equals(title.key())) {
                state.titles.remove(entry.getKey());
                gone(entry.getKey());
                // When a title is already filed under the right key, it stays and the misfiled
                // copy is dropped.
                state.titles.putIfAbsent(title.key(), title);
                moved = true;
            }
            // A stamp of 0 means no time was stored; stamping now keeps back tax from falling due
            // at once.
            if (title.claimedAt() == 0L) {
                title.claimedAt(now);
                moved = true;
            }
            if (title.taxedAt() == 0L) {
                title.taxedAt(now);
                moved = true;
            }
            if (moved) {
                touch(title);
                changed = true;
            }
        }
        return changed;
    }

    /** Stamps a changed title with a new land version, which also sets enclosures to be worked out afresh. */
    private void touch(Title title) {
        title.version(state.landMoved());
    }

    /** Logs a removed title, so readers drop it. */
    private void gone(String key) {
        state.landGone.put(key, state.landMoved());
    }

    /**
     * The land book pages after the version a reader holds: every title when they hold nothing
     * yet (-1), otherwise the titles changed and the keys removed since. There is always at
     * least one page, so the reader's version moves to the current one; removals ride on the
     * first page, and the whole flag only on the first page of a whole book.
     */
    public List<PolisPayloads.LandBook> book(long held) {
        long version = state.landVersion();
        // A held version of -1, or any negative, asks for every title.
        boolean whole = held < 0;
        List<Title> changed = new ArrayList<>();
        for (Title title : state.titles.values()) {
            if (whole || title.version() > held) changed.add(title);
        }
        List<String> gone = new ArrayList<>();
        // A whole book carries no removals, since the reader replaces everything.
        if (!whole) {
            state.landGone.forEach((key, at) -> {
                if (at > held) gone.add(key);
            });
        }
        List<PolisPayloads.LandBook> pages = new ArrayList<>();
        int from = 0;
        // The do-while yields one page even when nothing changed, so the reader's version still
        // moves. For example, 1100 titles give pages of 512, 512 and 76, with the last flag on the
        // third.
        do {
            int to = Math.min(changed.size(), from + PAGE);
            pages.add(new PolisPayloads.LandBook(version, whole && from == 0,
                    new ArrayList<>(changed.subList(from, to)), from == 0 ? gone : List.of(),
                    to >= changed.size()));
            from = to;
        } while (from < changed.size());
        return pages;
    }
}
