package net.lordedex.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.land.Passage;
import net.lordedex.land.Tenure;
import net.lordedex.land.Title;
import net.lordedex.land.Ways;
import net.lordedex.money.Currency;

/**
 * Tolls for crossing claimed land. Each chunk entered is booked on a tab kept per holder; tabs
 * are settled against the traveller's purse on a clock and when the journey ends, and whatever
 * cannot be paid is carried as an open debt (a {@link Passage}) until it is paid, forgiven or
 * lapses.
 */
public final class TollService {
    private record Waiting(String dimension, int chunkX, int chunkZ, long at) {}

    /**
     * Crossings whose corridor status was not yet known when they happened. They are booked in
     * order on the next {@link #follow} or {@link #settleAll}, at most {@link #WAITING_MAX} per player.
     */
    private final Map<UUID, List<Waiting>> waiting = new HashMap<>();
    private static final int WAITING_MAX = 256;

    /** An open debt untouched for this long is written off. */
    private static final long LAPSE_MILLIS = 30 * 86_400_000L;
    private long lastLapse;

    /** A pause this long ends the journey: every tab is settled and cleared. */
    private static final long JOURNEY_GAP_MILLIS = 10_000;
    /** How often a live journey settles its tabs against the purse. */
    private static final long SETTLE_EVERY_MILLIS = 60_000;
    /** Passage records kept before settled ones are pruned. */
    private static final int MAX_RECORDS = 2000;

    /** Owed to one holder during the current journey. */
    private static final class Tab {
        String holderName = "";
        int chunks;
        int owed;
        /** Running toll shown on the meter; unlike {@link #owed}, not reset by settling. */
        int run;
        long lastAt;
        /** When this tab was last settled, or first opened. */
        long settledAt;
        /** Chunk keys already charged this journey: each chunk is paid once per journey. */
        final Set<String> paidFor = new HashSet<>();

        Tab(long now) {
            settledAt = now;
        }
    }

    private final Map<UUID, Map<UUID, Tab>> tabs = new HashMap<>();
    private final Map<UUID, Long> journeyStart = new HashMap<>();
    /** The meter value last shown to each player. */
    private final Map<UUID, Integer> told = new HashMap<>();
    /** Open debts, one passage id per (payer, holder). */
    private final Map<UUID, Map<UUID, Long>> openDebts = new HashMap<>();
    private final PolisState state;
    private final LandService land;
    private final TrespassService trespass;
    private final EnclosureService enclosures;

    public TollService(PolisState state, LandService land, TrespassService trespass,
                       EnclosureService enclosures) {
        this.state = state;
        this.land = land;
        this.trespass = trespass;
        this.enclosures = enclosures;
        // Rebuild the debt index from the stored passages.
        for (Passage p : state.passages.values()) {
            if (!p.settled()) {
                openDebts.computeIfAbsent(p.payer(), k -> new HashMap<>()).put(p.holder(), p.id());
            }
        }
    }

    private int running(UUID player) {
        Map<UUID, Tab> byHolder = tabs.get(player);
        if (byHolder == null) return 0;
        int run = 0;
        for (Tab tab : byHolder.values()) run += tab.run;
        return run;
    }

    /** The journey's running toll if it changed since it was last shown, otherwise -1. */
    public int meterFor(UUID player) {
        int run = running(player);
        Integer last = told.get(player);
        // With nothing shown yet, a zero meter is not worth showing; any other value, or a change
        // back to zero after a shown value, is reported once.
        if (last == null ? run == 0 : last == run) return -1;
        told.put(player, run);
        return run;
    }

    /** Books held crossings, then settles the tabs that are due. True if anything was settled. */
    public boolean follow(ServerPlayer player, long now) {
        catchUp(player);
        return settleStale(player, now);
    }

    /** A player crossed a chunk boundary. Books the chunk against whoever holds it, if anyone does. */
    public void entered(ServerPlayer player, String dimension, int chunkX, int chunkZ,
                          long now) {
        book(player, dimension, chunkX, chunkZ, now, false);
    }

    /**
     * @param mayCompute whether the corridor status may be worked out now when it is not already
     *     known; otherwise the crossing is held for later
     */
    private void book(ServerPlayer player, String dimension, int chunkX, int chunkZ,
                        long now, boolean mayCompute) {
        Title title = land.heldAt(dimension, chunkX, chunkZ);
        int base = Ways.tollOf(title);
        if (base <= 0) return;
        if (trespass.ridesFree(player.m_20148_(), title.owner())) return;
        // On a corridor the toll is capped at 1 per chunk.
        Boolean known = enclosures.corridorKnown(player.m_20148_(), dimension, chunkX, chunkZ);
        if (known == null && mayCompute) {
            known = enclosures.onCorridor(player.m_20148_(), dimension, chunkX, chunkZ);
        }
        if (known == null) {
            // Still unknown: hold the crossing and book it later.
            List<Waiting> queue = waiting.computeIfAbsent(player.m_20148_(),
                k -> new ArrayList<>());
            if (queue.size() < WAITING_MAX) queue.add(new Waiting(dimension, chunkX, chunkZ, now));
            return;
        }
        Map<UUID, Tab> byHolder = tabs.computeIfAbsent(player.m_20148_(), k -> new HashMap<>());
        // An empty holder map means a new journey; after a journey gap the map is cleared rather
        // than removed, so this also restarts the clock.
        if (byHolder.isEmpty()) journeyStart.put(player.m_20148_(), now);
        // The fare is worked out against the journey's start time, so a crossing booked late from
        // the waiting queue still counts as part of the same journey.
        base = Tenure.fareFor(title, base, journeyStart.getOrDefault(player.m_20148_(), now));
        // Only the corridor cap is applied here; a fare of 0 still opens a tab and marks the chunk
        // paid.
        if (known) base = Math.min(base, 1);

        Tab tab = byHolder.computeIfAbsent(title.owner(), k -> new Tab(now));
        // A repeat chunk costs nothing but still counts as activity, so it keeps the journey from
        // ending by the gap rule.
        if (!tab.paidFor.add(title.key())) {
            tab.lastAt = now;
            return;
        }
        tab.holderName = title.ownerName();
        tab.chunks++;
        tab.owed += base;
        tab.run += base;
        tab.lastAt = now;
    }

    private void catchUp(ServerPlayer player) {
        // Removed before booking, so a crossing that is still unknown after booking is queued
        // again rather than lost with the old list.
        List<Waiting> waited = waiting.remove(player.m_20148_());
        if (waited == null) return;

        // Book the held crossings in the order they happened, at the time they happened.
        for (Waiting pending : waited) {
            // mayCompute is true here, so the corridor status is worked out if possible instead of
            // the crossing being held again.
            book(player, pending.dimension(), pending.chunkX(), pending.chunkZ(), pending.at(), true);
        }
    }

    /**
     * Settles every tab whose settle interval has passed; when the journey has ended, settles all
     * of them and clears the journey.
     */
    private boolean settleStale(ServerPlayer player, long now) {
        Map<UUID, Tab> byHolder = tabs.get(player.m_20148_());
        if (byHolder == null || byHolder.isEmpty()) return false;
        long last = 0;
        // The journey's last activity is the latest crossing across all holders, not per tab.
        for (Tab tab : byHolder.values()) last = Math.max(last, tab.lastAt);
        boolean ended = now - last >= JOURNEY_GAP_MILLIS;

        boolean settled = false;
        for (Map.Entry<UUID, Tab> entry : byHolder.entrySet()) {
            Tab tab = entry.getValue();
            // While the journey lasts, each tab settles on its own minute clock; once it ends,
            // every tab settles regardless of when it last did.
            if (!ended && now - tab.settledAt < SETTLE_EVERY_MILLIS) continue;
            tab.settledAt = now;
            settled |= settle(player, entry.getKey(), tab, now);
        }
        if (ended) {
            byHolder.clear();
            journeyStart.remove(player.m_20148_());
        }
        return settled;
    }

    /** Settles and forgets the player's whole journey, e.g. when they leave. */
    public boolean settleAll(ServerPlayer player) {
        if (player == null) return false;
        catchUp(player);
        Map<UUID, Tab> byHolder = tabs.remove(player.m_20148_());
        journeyStart.remove(player.m_20148_());
        told.remove(player.m_20148_());
        if (byHolder == null) return false;
        long now = System.currentTimeMillis();
        boolean settled = false;
        for (Map.Entry<UUID, Tab> entry : byHolder.entrySet()) {
            settled |= settle(player, entry.getKey(), entry.getValue(), now);
        }
        return settled;
    }

    /**
     * Charges what the tab gathered since its last settle, together with any open debt to the same
     * holder. What cannot be paid is added to the open debt. False if there was nothing to charge.
     */
    private boolean settle(ServerPlayer player, UUID holder, Tab tab, long now) {
        // The counters are reset before any charge is tried, so a failed payment is carried only
        // as debt and never charged twice from the tab.
        int chunks = tab.chunks;
        int fresh = tab.owed;
        tab.chunks = 0;
        tab.owed = 0;
        if (fresh <= 0) return false;

        Passage owing = openDebt(player.m_20148_(), holder);
        int wasOwing = owing == null ? 0 : owing.owed();
        int due = fresh + wasOwing;

        // Bounded by what the payer can reach and what the holder's purse can take.
        int amount = Math.min(due, Math.min(Purse.reach(state, player), Purse.room(state, holder)));
        // A failed spend counts as nothing paid, so the whole due amount falls to the debt
        // branches below.
        if (amount > 0 && !Purse.spend(state, player, amount, "polis.move.toll_paid", tab.holderName)) {
            amount = 0;
        }
        if (amount > 0) {
            Purse.credit(state, holder, amount, "polis.move.toll_earned", player.m_36316_().getName());
            Milestones.award(player, Milestone.TOLL_PAID);
            Milestones.award(player.f_8924_, holder, Milestone.TOLL_EARNED);
            Herald.chat(holder, ChatFormatting.AQUA, "polis.chat.toll_earned",
                    player.m_36316_().getName(), Currency.format(amount));
        }

        // Coin pays the old debt first.
        int oldPart = Math.min(amount, wasOwing);
        if (owing != null) {
            owing.pay(oldPart, now);
            if (owing.settled()) {
                Map<UUID, Long> debts = openDebts.get(player.m_20148_());
                if (debts != null) debts.remove(holder);
            }
        }

        // What could not be paid is newly owed.
        int unpaid = fresh - (amount - oldPart);
        if (unpaid <= 0) return true;

        // A debt cleared just above gets a new passage, so a settled passage is never reopened.
        if (owing == null || owing.settled()) {
            owing = new Passage(state.nextPassageId++, player.m_20148_(), player.m_36316_().getName(),
                    holder, tab.holderName, now);
            state.passages.put(owing.id(), owing);
            openDebts.computeIfAbsent(player.m_20148_(), k -> new HashMap<>()).put(holder, owing.id());
            // Pruning runs after the new debt is indexed, so the new passage cannot be dropped.
            prune();
        }
        owing.add(chunks, unpaid, now);
        Herald.chat(player.m_20148_(), ChatFormatting.GOLD, "polis.chat.toll_owed",
                tab.holderName, Currency.format(owing.owed()));
        Herald.chat(holder, ChatFormatting.GOLD, "polis.chat.toll_unpaid",
                player.m_36316_().getName(), Currency.format(unpaid));
        return true;
    }

    // ─── Reading and paying ────────────────────────────────────────────────────────────────────

    public static long settleEverySeconds() {
        return SETTLE_EVERY_MILLIS / 1000;
    }

    /**
     * Open debts where any of the parties is payer or holder, newest first, one row each as
     * {@code id;payer;payerName;holder;holderName;owed;chunks;lastAt}.
     */
    public List<String> debtRows(List<UUID> parties) {
        List<Passage> open = new ArrayList<>();
        for (Passage p : state.passages.values()) {
            if (!p.settled() && p.owed() > 0 && (parties.contains(p.payer()) || parties.contains(p.holder()))) {
                open.add(p);
            }
        }
        // Sorted by last activity, newest first.
        open.sort((x, y) -> Long.compare(y.lastAt(), x.lastAt()));
        List<String> rows = new ArrayList<>();
        for (Passage p : open) {
            rows.add(p.id() + ";" + p.payer() + ";" + p.payerName() + ";" + p.holder() + ";"
                    + p.holderName() + ";" + p.owed() + ";" + p.chunks() + ";" + p.lastAt());
        }
        return rows;
    }

    /** Open debts of one payer owed to any of the given holders, newest first. */
    public List<Passage> owedBy(UUID payer, List<UUID> holders) {
        List<Passage> open = new ArrayList<>();
        for (Passage p : state.passages.values()) {
            if (!p.settled() && p.owed() > 0 && payer.equals(p.payer()) && holders.contains(p.holder())) {
                open.add(p);
            }
        }
        open.sort((x, y) -> Long.compare(y.lastAt(), x.lastAt()));
        return open;
    }

    /** Closes a debt without collecting anything on it. */
    void forgive(Passage debt) {
        // Paying the full owed amount marks the debt settled without moving any coin.
        debt.pay(debt.owed(), System.currentTimeMillis());
        Map<UUID, Long> byHolder = openDebts.get(debt.payer());
        if (byHolder != null) byHolder.remove(debt.holder());
    }

    /** Forgives every open debt owed to one holder and returns them. */
    public List<Passage> forgiveOwedTo(UUID holder) {
        List<Passage> written = new ArrayList<>();
        for (Passage debt : state.passages.values()) {
            if (!debt.settled() && debt.owed() > 0 && holder.equals(debt.holder())) written.add(debt);
        }
        // Collected first and forgiven afterwards, so the passage map is not changed while it is
        // being walked.
        for (Passage debt : written) forgive(debt);
        return written;
    }

    /** The payer pays as much of one of their own debts as they can. */
    public Result payDebt(ServerPlayer player, long passageId) {
        Passage debt = state.passages.get(passageId);
        if (debt == null || debt.settled() || debt.owed() <= 0) return Result.fail("polis.err.debt_gone");
        if (!player.m_20148_().equals(debt.payer())) return Result.fail("polis.err.not_your_debt");
        int paid = collect(debt, player, debt.owed());
        if (paid <= 0) return Result.fail("polis.err.no_coin");
        Herald.chat(debt.holder(), ChatFormatting.AQUA, "polis.chat.toll_earned",
                player.m_36316_().getName(), Currency.format(paid));
        if (debt.settled()) return Result.ok("polis.msg.debt_cleared", debt.holderName());
        return Result.ok("polis.msg.debt_part_paid", Currency.format(paid), Currency.format(debt.owed()));
    }

    /**
     * Moves up to {@code limit} of a debt from payer to holder. With no online payer, the payer's
     * stored balance is used. Returns the amount moved.
     */
    int collect(Passage debt, ServerPlayer payer, int limit) {
        int wanted = Math.min(debt.owed(), limit);
        // An offline payer is charged from the stored balance through take instead of spend.
        int paid = Math.min(wanted, payer != null ? Purse.reach(state, payer) : Purse.balance(state, debt.payer()));
        paid = Math.min(paid, Purse.room(state, debt.holder()));
        if (paid <= 0) return 0;
        boolean took = payer != null
                ? Purse.spend(state, payer, paid, "polis.move.toll_paid", debt.holderName())
                : Purse.take(state, debt.payer(), paid, "polis.move.toll_paid", debt.holderName());
        if (!took) return 0;
        Purse.credit(state, debt.holder(), paid, "polis.move.toll_earned", debt.payerName());
        debt.pay(paid, System.currentTimeMillis());
        if (debt.settled()) {
            Map<UUID, Long> byHolder = openDebts.get(debt.payer());
            if (byHolder != null) byHolder.remove(debt.holder());
        }
        return paid;
    }

    /**
     * Writes off debts untouched for {@link #LAPSE_MILLIS} and tells their holders. Runs at most
     * once a minute. Returns whether anything lapsed.
     */
    public boolean lapse(long now) {
        // A zero lastLapse lets the first call run at once.
        if (now - lastLapse < 60_000L) return false;
        lastLapse = now;
        List<Passage> lapsed = new ArrayList<>();
        for (Passage p : state.passages.values()) {
            if (!p.settled() && p.owed() > 0 && now - p.lastAt() > LAPSE_MILLIS) lapsed.add(p);
        }
        for (Passage debt : lapsed) {
            forgive(debt);
            // Marked lapsed after forgive, so the record shows it was written off rather than
            // paid.
            debt.lapsed(true);
            Herald.tell(debt.holder(), ChatFormatting.GRAY, "", "polis.chat.toll_lapsed", debt.payerName());
        }
        return !lapsed.isEmpty();
    }

    /**
     * Keeps the passage record near {@link #MAX_RECORDS} by dropping settled passages; open debts
     * are never dropped.
     */
    private void prune() {
        if (state.passages.size() <= MAX_RECORDS) return;
        List<Long> closed = new ArrayList<>();
        for (Passage p : state.passages.values()) {
            if (p.settled() && !isOpenDebt(p.id())) closed.add(p.id());
        }
        // Only settled passages can go, so the record may stay above MAX_RECORDS when too few are
        // settled.
        int drop = state.passages.size() - MAX_RECORDS;
        for (int i = 0; i < drop && i < closed.size(); i++) state.passages.remove(closed.get(i));
    }

    private boolean isOpenDebt(long id) {
        for (Map<UUID, Long> byHolder : openDebts.values()) {
            // Walks every payer's index, so the cost grows with the number of open debts.
            if (byHolder.containsValue(id)) return true;
        }
        return false;
    }

    /** The single open debt for this (payer, holder), if any. */
    private Passage openDebt(UUID payer, UUID holder) {
        Map<UUID, Long> byHolder = openDebts.get(payer);
        Long id = byHolder == null ? null : byHolder.get(holder);
        return id == null ? null : state.passages.get(id);
    }
}
