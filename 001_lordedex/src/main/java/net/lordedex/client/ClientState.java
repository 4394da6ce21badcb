package net.lordedex.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.item.ItemStack;
import net.lordedex.Vanilla;
import net.lordedex.group.Group;
import net.lordedex.land.Title;
import net.lordedex.land.Veil;
import net.lordedex.land.Ways;
import net.lordedex.law.Badge;
import net.lordedex.law.Hex;
import net.lordedex.ledger.Contract;
import net.lordedex.market.Order;
import net.lordedex.market.Trade;
import net.lordedex.money.Currency;
import net.lordedex.money.Mandate;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;
import net.lordedex.reputation.TrustProfile;

/**
 * The client's copy of everything the server sent. Every PolisClient handler hands its payload
 * here and the screens, the HUD and the name tags read it back. Rows stay as the server wrote
 * them where only one pane reads them; whatever several readers share is parsed once, here.
 * All of it belongs to one connection and is dropped by forgetConnection().
 */
public final class ClientState {

    private ClientState() {}

    // ---- what the rows become ---------------------------------------------------

    /** One statement line: {@code at;key;other;amount;aside}, newest first. */
    public record Movement(long at, String key, String other, int amount, boolean aside) {
        /** The line as the player reads it, the other party named in it. */
        public String text() {
            // Only the size of the amount is formatted, so the sign never shows in the text.
            return I18n.m_118938_(key, other, Currency.format(Math.abs(amount)));
        }
    }

    /** A lot on the consignment board, with its stack read back for drawing. */
    public record ShownLot(long id, boolean open, int price, UUID seller, String sellerName,
                           String itemId, ItemStack stack) {
        /** Closed lots are only sent to whoever may collect them. */
        public boolean waiting() { return !open; }

        /** Yours, or a body's you may bind, and still on offer. */
        public boolean mine() { return open && speaksFor(seller); }
    }

    /** One kind of good on the consignment board: {@code itemId;open;from;newest;sold;median}. */
    public record LotKind(String itemId, int open, int from, int sold, int median) {}

    /** A good's market quote: {@code itemId;bestBid;bestAsk;askVolume;last;sales;delta;since}. */
    public record Quote(int bestBid, int bestAsk, int askVolume, int last, int sales, int delta,
                        long since) {}

    /** A toll debt: {@code id;payer;payerName;holder;holderName;owed;chunks;lastAt}. */
    public record Debt(long id, UUID payer, String payerName, UUID holder, String holderName, int owed, int chunks) {}

    /** An open invitation into a body: {@code groupId;name}. */
    public record Invitation(UUID group, String name) {}

    /**
     * One renegade as the reader sees him: {@code uuid;name;owed;since;lapseAt;clearsAt;pool;hot;owedToReader;
     * rung;kind;hotUntil;victim;killings;offline;readerStake;answered}.
     */
    public record MarkRow(UUID who, String name, int owed, long since, long lapseAt, long clearsAt, int pool,
                          boolean hot, boolean owedToMe, String kind, long hotUntil, String victim,
                          int killings, boolean offline, int stake, boolean answered) {
        /** Hot: hunted down right now, not merely marked. */
        public boolean hunted() { return hot; }
    }

    /** A charted seep: {@code id;dimension;q;r;size;name;weeklyCap;flowPerHour;layer}. */
    public record SeepMark(String id, String dimension, int q, int r, int size, String shown, int weeklyCap,
                           int flowPerHour) {}

    /** What the player hunts: how many sightings, and the rough way to the nearest. */
    public record Hunt(int count, String nearest) {}

    /** A page of rows that came with a count of those left out and whether the reader may read them. */
    public record Sheet(List<String> rows, int dropped, boolean mayRead) {}

    /** Another player's record as last fetched, with the rows it rests on. */
    public record Person(TrustProfile trust, List<String> rows) {}

    /** A notice the server (or a pane) raised, for the toasts. */
    public record Notice(String key, List<String> args, boolean error, long at) {
        public String text() { return I18n.m_118938_(key, args.toArray()); }
    }

    // ---- the state ---------------------------------------------------------------

    private static long revision;
    private static long landRevision;
    private static long corridorRevision;
    private static long statementRevision;
    private static long boardAnswers;

    private static boolean synced;
    private static long serverTime;
    private static long syncedAt;

    private static List<Contract> own = List.of();
    private static final Map<String, Contract> book = new LinkedHashMap<>();
    private static boolean bookFilling;
    private static List<Contract> allContracts;

    private static List<Order> orders = List.of();
    private static List<String> quotes = List.of();
    private static final Map<String, Quote> quoteOf = new HashMap<>();
    private static TrustProfile self;
    private static List<TrustProfile> profiles = List.of();
    private static List<Group> groups = List.of();
    private static int balance;
    private static int account;
    private static int stored;
    private static long moved = -1;
    private static long standard = Currency.STANDARD;
    private static int unread;

    private static List<String> barred = List.of();
    private static List<String> charters = List.of();
    private static List<String> offences = List.of();
    private static List<String> cases = List.of();
    private static List<String> bench = List.of();
    private static List<Debt> debts = List.of();
    private static List<String> arrears = List.of();
    private static Set<String> ridesFree = Set.of();
    private static List<Invitation> invitations = List.of();
    private static List<String> veilRows = List.of();
    private static Veil veil = Veil.open();
    private static final Map<UUID, MarkRow> marked = new LinkedHashMap<>();
    private static List<String> reapers = List.of();
    private static List<SeepMark> seeps = List.of();
    private static final Map<String, long[]> feeDays = new HashMap<>();

    /** Case ids known so far; null until the first sync, so old cases are not taken for fresh ones. */
    private static Set<Long> casesKnown;
    private static long freshComplaint = -1;

    private static final Map<String, Title> titles = new LinkedHashMap<>();
    private static boolean titlesFilling;
    private static final Map<String, Map<Long, Title>> byChunk = new HashMap<>();
    private static long chunksAt = -1;
    private static List<Title> here = List.of();
    private static long hereAt = -1;
    private static String hereIn = "";
    private static List<Title> forSale = List.of();
    private static long forSaleAt = -1;

    private static String graceHolder = "";
    private static int fare;
    private static List<String> strongholds = List.of();
    private static final Map<String, int[]> points = new HashMap<>();
    private static int huntSeconds;
    private static int huntAcross;
    private static List<String> quarry = List.of();

    private static List<String> stock;
    private static final ArrayDeque<Notice> notices = new ArrayDeque<>();
    private static List<String> inbox;
    private static long seenAt;
    private static int dropped;
    private static List<Movement> movements = List.of();
    private static List<String> orderRows = List.of();
    private static boolean statementArrived;
    private static final Map<String, List<Trade>> sales = new HashMap<>();
    private static final Map<UUID, Person> people = new HashMap<>();
    private static List<String> darkMarket;
    private static List<ShownLot> lots = List.of();
    private static List<LotKind> lotKinds = List.of();
    private static boolean lotsHeard;
    private static List<String> freight;
    private static List<String> oilIndex;
    private static long evidenceOf = -1;
    private static Sheet evidence;
    private static Sheet dayBook;

    private static PolisPayloads.LogSessions logSessions;
    private static PolisPayloads.LogSession logSession;
    private static PolisPayloads.BlockHistory blockHistory;
    private static PolisPayloads.LogAccess logAccess;
    private static PolisPayloads.RestoreStatus restoreStatus;
    private static PolisPayloads.RestorePreview restorePreview;
    private static long restoreSettledAt;

    private static String dimension = "minecraft:overworld";
    private static double blockX;
    private static double blockZ;

    /** Most notices kept for the toasts. */
    private static final int NOTICES_KEPT = 32;
    /** How long a finished restore's last status stays to be read. */
    private static final long RESTORE_SHOWN_MILLIS = 10_000;

    // ---- writers ---------------------------------------------------------------

    public static void update(List<Contract> contracts, List<Order> orders, List<String> quotes, TrustProfile self,
                              List<TrustProfile> profiles, List<Group> groups, int balance, long serverTime,
                              List<String> barred, List<String> charters, List<String> offences, List<String> cases,
                              List<String> bench, List<String> enclosures, List<String> debts, List<String> arrears,
                              int unread, int account, int stored, long moved, List<String> ridesFree, long standard,
                              List<String> invites, List<String> veil, List<String> marks, List<String> reapers,
                              List<String> seeps, List<String> commons, List<String> archive) {
        // The corridor print is taken before anything changes and compared after it all, so
        // corridorRevision moves only when the ways or the player's bodies actually changed.
        String corridorsWere = corridorPrint();
        ClientState.own = List.copyOf(contracts);
        ClientState.orders = List.copyOf(orders);
        ClientState.quotes = List.copyOf(quotes);
        // The map is rebuilt from nothing, so a good that is gone from the rows has no quote. Each
        // row is keyed on its first field.
        quoteOf.clear();
        for (String row : quotes) {
            String[] f = fields(row);
            quoteOf.put(f[0], new Quote(i(f, 1), i(f, 2), i(f, 3), i(f, 4), i(f, 5), i(f, 6), l(f, 7)));
        }
        ClientState.self = self;
        ClientState.profiles = List.copyOf(profiles);
        ClientState.groups = List.copyOf(groups);
        ClientState.balance = balance;
        ClientState.serverTime = serverTime;
        // serverTime and syncedAt are set together, because now() adds the local time elapsed
        // since syncedAt to serverTime.
        syncedAt = System.currentTimeMillis();
        synced = true;
        ClientState.barred = List.copyOf(barred);
        ClientState.charters = List.copyOf(charters);
        ClientState.offences = List.copyOf(offences);
        ClientState.cases = List.copyOf(cases);
        // This must follow the assignment of cases, since noteComplaints reads the new rows.
        noteComplaints();
        ClientState.bench = List.copyOf(bench);
        List<Debt> owing = new ArrayList<>();
        for (String row : debts) {
            String[] f = fields(row);
            owing.add(new Debt(l(f, 0), u(f, 1), s(f, 2), u(f, 3), s(f, 4), i(f, 5), i(f, 6)));
        }
        ClientState.debts = owing;
        ClientState.arrears = List.copyOf(arrears);
        ClientState.unread = unread;
        ClientState.account = account;
        ClientState.stored = stored;
        ClientState.moved = moved;
        ClientState.ridesFree = new HashSet<>(ridesFree);
        ClientState.standard = standard;
        List<Invitation> asked = new ArrayList<>();
        for (String row : invites) {
            String[] f = fields(row);
            if (u(f, 0) != null) asked.add(new Invitation(u(f, 0), s(f, 1)));
        }
        invitations = asked;
        // The veil is rebuilt only when its rows change, since the map keys its tiles on it.
        if (!veil.equals(veilRows)) {
            veilRows = List.copyOf(veil);
            ClientState.veil = veil.isEmpty() ? Veil.open() : Veil.of(veil);
        }
        marked.clear();
        for (String row : marks) {
            String[] f = fields(row);
            UUID who = u(f, 0);
            // Rows without a readable player id are skipped, since the map is keyed on it.
            if (who == null) continue;
            marked.put(who, new MarkRow(who, s(f, 1), i(f, 2), l(f, 3), l(f, 4), l(f, 5), i(f, 6), b(f, 7),
                    b(f, 8), s(f, 10), l(f, 11), s(f, 12), i(f, 13), b(f, 14), i(f, 15), b(f, 16)));
        }
        ClientState.reapers = List.copyOf(reapers);
        List<SeepMark> charted = new ArrayList<>();
        for (String row : seeps) {
            String[] f = fields(row);
            charted.add(new SeepMark(s(f, 0), s(f, 1), i(f, 2), i(f, 3), i(f, 4), s(f, 5), i(f, 6), i(f, 7)));
        }
        ClientState.seeps = charted;
        // The player's own contracts changed, so the merged list that contracts() caches is
        // dropped.
        allContracts = null;
        if (!corridorsWere.equals(corridorPrint())) corridorRevision++;
        revision++;
    }

    /** Fee-day figures per good: {@code itemId;a;b}. */
    public static void feeDays(List<String> rows) {
        // Cleared first, so goods the server no longer names read back as zeros.
        feeDays.clear();
        for (String row : rows) {
            String[] f = fields(row);
            feeDays.put(f[0], new long[] {l(f, 1), l(f, 2)});
        }
        revision++;
    }

    public static void wonders(List<String> rows) {
        revision++;
    }

    /** A land book page. A whole book clears what was held on its first page only. */
    public static void applyBook(boolean whole, List<Title> titles, List<String> goneKeys, boolean last) {
        String corridorsWere = corridorPrint();
        // Only the first page of a whole book clears the titles. titlesFilling then stays true
        // until the page marked last, so later pages add to it.
        if (whole && !titlesFilling) ClientState.titles.clear();
        titlesFilling = whole && !last;
        // Removals come before puts, so a key both gone and sent on the same page ends up present.
        for (String key : goneKeys) ClientState.titles.remove(key);
        for (Title title : titles) ClientState.titles.put(title.key(), title);
        landRevision++;
        if (!corridorsWere.equals(corridorPrint())) corridorRevision++;
        revision++;
    }

    /** A contract book page, the archive and registry beside the player's own contracts. */
    public static void applyContractBook(boolean whole, List<Contract> contracts, List<String> goneIds,
                                         boolean last) {
        // The same paging as applyBook: a whole book clears only on its first page.
        if (whole && !bookFilling) book.clear();
        bookFilling = whole && !last;
        for (String id : goneIds) book.remove(id);
        for (Contract contract : contracts) book.put(contract.id(), contract);
        allContracts = null;
        revision++;
    }

    /** The holder whose fresh claim still excuses the player, or empty. */
    public static void grace(String holder) {
        // Null is kept as empty, which graceExcuses treats as "no holder".
        graceHolder = holder == null ? "" : holder;
        revision++;
    }

    public static void meter(int fare) {
        ClientState.fare = fare;
        revision++;
    }

    public static void strongholds(List<String> rows) {
        strongholds = List.copyOf(rows);
        revision++;
    }

    /** Where the player's charted seeps lie: {@code seepId;x;z}. */
    public static void seepPoints(List<String> rows) {
        points.clear();
        for (String row : rows) {
            String[] f = fields(row);
            points.put(f[0], new int[] {i(f, 1), i(f, 2)});
        }
        revision++;
    }

    public static void hunted(int seconds, int across, String cell) {
        huntSeconds = seconds;
        huntAcross = across;
        revision++;
    }

    public static void quarry(List<String> rows) {
        quarry = List.copyOf(rows);
        revision++;
    }

    public static void stock(List<String> goods) {
        stock = List.copyOf(goods);
        revision++;
    }

    /** Keeps a notice for the toasts; panes raise their own here too. */
    public static void notice(String key, List<String> args, boolean error) {
        notices.addLast(new Notice(key, List.copyOf(args), error, System.currentTimeMillis()));
        while (notices.size() > NOTICES_KEPT) notices.removeFirst();
        revision++;
    }

    public static void inbox(List<String> entries, long seenAt, int dropped) {
        inbox = List.copyOf(entries);
        ClientState.seenAt = seenAt;
        ClientState.dropped = dropped;
        revision++;
    }

    /** The statement: moves ({@code at;key;other;amount;aside}) and standing-order rows. */
    public static void statement(List<String> moves, List<String> orders) {
        List<Movement> read = new ArrayList<>();
        for (String row : moves) {
            String[] f = fields(row);
            read.add(new Movement(l(f, 0), s(f, 1), s(f, 2), i(f, 3), b(f, 4)));
        }
        movements = read;
        orderRows = List.copyOf(orders);
        statementArrived = true;
        statementRevision++;
        revision++;
    }

    public static void sales(String itemId, List<String> rows) {
        List<Trade> read = new ArrayList<>();
        for (String row : rows) {
            Trade trade = Trade.read(row);
            if (trade != null) read.add(trade);
        }
        sales.put(itemId, read);
        revision++;
    }

    public static void profile(UUID player, TrustProfile trust, List<String> rows) {
        people.put(player, new Person(trust, List.copyOf(rows)));
        revision++;
    }

    public static void darkMarket(List<String> wares) {
        darkMarket = List.copyOf(wares);
        // Board answers move boardAnswers, not revision(), so the board does not ask again because
        // of its own answer.
        boardAnswers++;
    }

    /** The consignment board: lot rows, one stack text per row, and the index of kinds. */
    public static void lots(List<String> rows, List<String> stacks, List<String> index) {
        List<ShownLot> read = new ArrayList<>();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        for (int n = 0; n < rows.size(); n++) {
            String[] f = fields(rows.get(n));
            // Stacks pair with rows by index. A row without stack text, or any row while there is
            // no local player, gets the empty stack.
            ItemStack stack = n < stacks.size() && player != null
                    ? Vanilla.stackOf(stacks.get(n), player.m_9236_().m_9598_()) : ItemStack.f_41583_;
            // Field 5 of a lot row is not read. The item id comes from field 6.
            read.add(new ShownLot(l(f, 0), b(f, 1), i(f, 2), u(f, 3), s(f, 4), s(f, 6), stack));
        }
        lots = read;
        List<LotKind> kinds = new ArrayList<>();
        for (String row : index) {
            String[] f = fields(row);
            kinds.add(new LotKind(f[0], i(f, 1), i(f, 2), i(f, 4), i(f, 5)));
        }
        lotKinds = kinds;
        lotsHeard = true;
        boardAnswers++;
    }

    public static void freight(List<String> jobs) {
        freight = List.copyOf(jobs);
        boardAnswers++;
    }

    public static void oilIndex(List<String> rows) {
        oilIndex = List.copyOf(rows);
        boardAnswers++;
    }

    public static void evidence(long offenceId, List<String> acts, int dropped, boolean mayRead) {
        evidenceOf = offenceId;
        evidence = new Sheet(List.copyOf(acts), dropped, mayRead);
        revision++;
    }

    public static void dayBook(List<String> deeds, int more, boolean mayRead) {
        dayBook = new Sheet(List.copyOf(deeds), more, mayRead);
        revision++;
    }

    public static void logSessions(PolisPayloads.LogSessions payload) { logSessions = payload; revision++; }

    public static void logSession(PolisPayloads.LogSession payload) { logSession = payload; revision++; }

    public static void blockHistory(PolisPayloads.BlockHistory payload) { blockHistory = payload; revision++; }

    public static void logAccess(PolisPayloads.LogAccess payload) { logAccess = payload; revision++; }

    public static void restoreStatus(PolisPayloads.RestoreStatus payload) {
        restoreStatus = payload;
        // A new status restarts the settle timer in settleRestore.
        restoreSettledAt = 0;
        revision++;
    }

    public static void restorePreview(PolisPayloads.RestorePreview payload) { restorePreview = payload; revision++; }

    // ---- lifecycle -------------------------------------------------------------

    /** Everything here belongs to one connection. */
    public static void forgetConnection() {
        // casesKnown goes back to null, so the first sync of the next connection marks no
        // complaint as fresh.
        synced = false;
        own = List.of();
        book.clear();
        bookFilling = false;
        allContracts = null;
        orders = List.of();
        quotes = List.of();
        quoteOf.clear();
        self = null;
        profiles = List.of();
        groups = List.of();
        balance = account = stored = unread = 0;
        moved = -1;
        standard = Currency.STANDARD;
        barred = charters = offences = cases = bench = arrears = reapers = List.of();
        strongholds = quarry = veilRows = orderRows = List.of();
        debts = List.of();
        invitations = List.of();
        ridesFree = Set.of();
        veil = Veil.open();
        marked.clear();
        seeps = List.of();
        feeDays.clear();
        casesKnown = null;
        freshComplaint = -1;
        titles.clear();
        titlesFilling = false;
        graceHolder = "";
        fare = huntSeconds = huntAcross = 0;
        points.clear();
        stock = inbox = darkMarket = freight = oilIndex = null;
        notices.clear();
        seenAt = 0;
        dropped = 0;
        movements = List.of();
        statementArrived = false;
        sales.clear();
        people.clear();
        lots = List.of();
        lotKinds = List.of();
        lotsHeard = false;
        evidenceOf = -1;
        evidence = dayBook = null;
        logAccess = null;
        // The status is dropped here because forgetLog keeps it.
        restoreStatus = null;
        forgetLog();
        // Bumping every revision rebuilds the caches tied to landRevision and tells every screen
        // to redraw.
        landRevision++;
        corridorRevision++;
        statementRevision++;
        revision++;
    }

    /** Follows the player's dimension and position each tick; a new dimension is a new map. */
    public static void watchWorld() {
        Minecraft client = Minecraft.m_91087_();
        LocalPlayer player = client.f_91074_;
        if (client.f_91073_ == null || player == null) return;
        String now = client.f_91073_.m_46472_().m_135782_().toString();
        // Only a change of dimension moves revision(). The position below updates every tick
        // without moving it.
        if (!now.equals(dimension)) {
            dimension = now;
            revision++;
        }
        blockX = player.m_20185_();
        blockZ = player.m_20189_();
    }

    /**
     * A finished restore has put its preview back into the world, so the preview goes at once;
     * its last status stays a while for the player to read.
     */
    public static void settleRestore() {
        // This runs in two steps: the first call after a finish stamps the time and drops the
        // preview, and a later call clears the status once RESTORE_SHOWN_MILLIS (10 s) have
        // passed.
        if (restoreStatus == null || !restoreStatus.finished()) return;
        long at = System.currentTimeMillis();
        if (restoreSettledAt == 0) {
            restoreSettledAt = at;
            // Only the preview of the same restore, matched by token, is dropped.
            if (restorePreview != null && restorePreview.token() == restoreStatus.token()) restorePreview = null;
            revision++;
        } else if (at - restoreSettledAt >= RESTORE_SHOWN_MILLIS) {
            restoreStatus = null;
            restoreSettledAt = 0;
            revision++;
        }
    }

    /** Asks which log panels the player may use; the answer comes back as LogAccess. */
    public static void requestLogAccess() {
        Net.toServer(new PolisPayloads.SimpleAction("log_access", ""));
    }

    /** Drops the log shown last time; a running restore's status is kept. */
    public static void forgetLog() {
        logSessions = null;
        logSession = null;
        blockHistory = null;
        restorePreview = null;
        dayBook = null;
        revision++;
    }

    public static void forgetLots() {
        lotsHeard = false;
        boardAnswers++;
    }

    public static void forgetFreight() {
        freight = null;
        boardAnswers++;
    }

    public static void forgetDarkMarket() {
        darkMarket = null;
        boardAnswers++;
    }

    public static void forgetOilIndex() {
        oilIndex = null;
        boardAnswers++;
    }

    // ---- who and when ----------------------------------------------------------

    /** Bumps on every change, so screens know to rebuild. */
    public static long revision() { return revision; }

    public static UUID selfId() {
        // The id from the server's profile comes first, then the local player's. Null before
        // either exists.
        if (self != null && self.player() != null) return self.player();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player == null ? null : player.m_20148_();
    }

    public static TrustProfile self() { return self; }

    public static Collection<TrustProfile> profiles() { return profiles; }

    /** The record of anyone the server told of, the fetched profile last. */
    public static TrustProfile profileOf(UUID id) {
        // The player's own profile is checked first, then the synced profiles, and a separately
        // fetched profile last.
        if (id == null) return null;
        if (self != null && id.equals(self.player())) return self;
        for (TrustProfile profile : profiles) if (id.equals(profile.player())) return profile;
        Person fetched = people.get(id);
        return fetched == null ? null : fetched.trust();
    }

    /** A fetched profile and its rows, or null until the server answered for that player. */
    public static Person profile(UUID id) { return people.get(id); }

    /** The server's clock now: its time at the last sync plus what has passed here since. */
    public static long now() {
        long local = System.currentTimeMillis();
        // Before the first sync this is the local clock alone.
        return synced ? serverTime + (local - syncedAt) : local;
    }

    public static String dimension() { return dimension; }

    public static double blockX() { return blockX; }

    public static double blockZ() { return blockZ; }

    public static Set<Badge> badgesOf(UUID who) {
        Set<Badge> badges = EnumSet.noneOf(Badge.class);
        if (who == null) return badges;
        if (renegade(who)) badges.add(Badge.RENEGADE);
        if (seated(reapers, who)) badges.add(Badge.REAPER);
        if (seated(bench, who)) badges.add(Badge.JUDGE);
        return badges;
    }

    // ---- money -----------------------------------------------------------------

    /** Coin carried. */
    public static int balance() { return balance; }

    /** Coin in the purse. */
    public static int account() { return account; }

    /** Purse and pocket together, what the player can pay with. */
    public static int spendable() { return (int) Math.min(Integer.MAX_VALUE, (long) balance + account); }

    /** Goods waiting in the store. */
    public static int stored() { return stored; }

    public static long moved() { return moved; }

    public static long standard() { return standard; }

    public static int priceIndex() { return Currency.index(standard); }

    /** What a party can pay: the player's own coin, or a body's treasury. */
    public static int reachOf(UUID party) {
        // The player's own id reaches purse and pocket. A known body reaches its treasury.
        // Anything else reaches 0.
        if (party == null) return 0;
        if (party.equals(selfId())) return spendable();
        Group body = groupById(party);
        return body == null ? 0 : body.treasury();
    }

    public static List<Movement> movements() { return movements; }

    public static boolean statementArrived() { return statementArrived; }

    public static long statementRevision() { return statementRevision; }

    /** The ceiling of the player's own standing order, 0 for none. */
    public static int order(Mandate kind) {
        // Own order rows start with the mandate name and carry the ceiling in field 1. The first
        // match wins.
        for (String row : orderRows) {
            String[] f = fields(row);
            if (f[0].equals(kind.name())) return i(f, 1);
        }
        return 0;
    }

    /** The ceiling of a body's standing order, 0 for none. */
    public static int bodyOrder(UUID body, Mandate kind) {
        String[] f = bodyOrderRow(body, kind);
        return f == null ? 0 : i(f, 3);
    }

    /** Who set a body's standing order; empty when unknown. */
    public static String bodyOrderSetter(UUID body, Mandate kind) {
        String[] f = bodyOrderRow(body, kind);
        return f == null ? "" : s(f, 4);
    }

    private static String[] bodyOrderRow(UUID body, Mandate kind) {
        for (String row : orderRows) {
            String[] f = fields(row);
            // Body order rows are "for;body;kind;ceiling;setter". The body is compared as text.
            if (f[0].equals("for") && String.valueOf(body).equals(s(f, 1)) && kind.name().equals(s(f, 2))) return f;
        }
        return null;
    }

    /** Why goods may not be handed over here, or null, as the server's land rules answer it. */
    public static String custodyRefusal() {
        // Outside the zone is answered before the Dark, so custody_elsewhere wins where both could
        // apply.
        if (veil.elsewhere(dimension)) return "polis.err.custody_elsewhere";
        return pastTheLine() ? "polis.err.custody_dark" : null;
    }

    // ---- bodies ----------------------------------------------------------------

    public static List<Group> groups() { return groups; }

    /** The bodies the player belongs to, in a fresh list the caller may add to. */
    public static List<Group> myGroups() {
        List<Group> mine = new ArrayList<>();
        UUID me = selfId();
        // With no known player id, this is always empty.
        for (Group group : groups) if (me != null && group.isMember(me)) mine.add(group);
        return mine;
    }

    /** The bodies the player may bind. */
    public static List<Group> boundable() {
        List<Group> mine = new ArrayList<>();
        UUID me = selfId();
        for (Group group : groups) if (me != null && group.canBind(me)) mine.add(group);
        return mine;
    }

    public static Group groupById(UUID id) {
        if (id == null) return null;
        for (Group group : groups) if (id.equals(group.id())) return group;
        return null;
    }

    public static List<Invitation> invitations() { return invitations; }

    public static boolean invitedBy(UUID groupId) {
        for (Invitation invitation : invitations) if (invitation.group().equals(groupId)) return true;
        return false;
    }

    public static List<Debt> debts() { return debts; }

    /** Whether the player acts for this holder: himself, or a body he may bind. */
    private static boolean speaksFor(UUID holder) {
        if (holder == null) return false;
        if (holder.equals(selfId())) return true;
        Group body = groupById(holder);
        UUID me = selfId();
        return body != null && me != null && body.canBind(me);
    }

    /** Whether the holder is the player or a body he belongs to. */
    private static boolean ours(UUID holder) {
        if (holder == null) return false;
        if (holder.equals(selfId())) return true;
        Group body = groupById(holder);
        UUID me = selfId();
        return body != null && me != null && body.isMember(me);
    }

    // ---- contracts -------------------------------------------------------------

    /** The player's own contracts and the archive's, each once. */
    public static List<Contract> contracts() {
        if (allContracts == null) {
            // Archive first, then the player's own, so a contract in both takes the own copy but
            // keeps the archive's place in the order.
            Map<String, Contract> all = new LinkedHashMap<>(book);
            for (Contract contract : own) all.put(contract.id(), contract);
            allContracts = List.copyOf(all.values());
        }
        return allContracts;
    }

    /** The contracts the server sent as the player's own. */
    public static List<Contract> mine() { return own; }

    public static Contract byId(String id) {
        if (id == null) return null;
        // The player's own copy wins over the book's for the same id.
        for (Contract contract : own) if (id.equals(contract.id())) return contract;
        return book.get(id);
    }

    /** The parties of a contract the player stands as: himself and the bodies he may bind. */
    public static List<UUID> standingIn(Contract contract) {
        List<UUID> mine = new ArrayList<>();
        if (contract == null) return mine;
        for (UUID party : contract.parties().keySet()) if (speaksFor(party)) mine.add(party);
        return mine;
    }

    public static boolean partyTo(Contract contract) { return !standingIn(contract).isEmpty(); }

    /** When a case about this contract was last decided (case fields 24 and 45), 0 if never. */
    public static long lastDecisionOn(String contractId) {
        long last = 0;
        for (String row : cases) {
            String[] f = fields(row);
            // Rows of 45 fields or fewer are ignored, so field 45 is always there when it is read.
            if (f.length > 45 && f[24].equals(contractId)) last = Math.max(last, l(f, 45));
        }
        return last;
    }

    // ---- courts, councils, renegades -------------------------------------------

    public static List<String> cases() { return cases; }

    public static List<String> offences() { return offences; }

    public static List<String> charters() { return charters; }

    public static List<String> bench() { return bench; }

    public static List<String> reapers() { return reapers; }

    public static List<String> arrears() { return arrears; }

    /** The id of a complaint the player just filed, given once; negative when there is none. */
    public static long freshComplaint() {
        long fresh = freshComplaint;
        // Read once: a second call returns -1 until another new case arrives.
        freshComplaint = -1;
        return fresh;
    }

    /** A new open case of the player's own (field 9, may withdraw) is one he just filed. */
    private static void noteComplaints() {
        Set<Long> now = new HashSet<>();
        for (String row : cases) {
            String[] f = fields(row);
            long id = l(f, 0);
            now.add(id);
            // Nothing counts as fresh on the first sync. If several new cases arrive at once, the
            // last row's id is kept.
            if (casesKnown != null && !casesKnown.contains(id) && b(f, 9)) freshComplaint = id;
        }
        casesKnown = now;
    }

    /** The bench's drift figures, from its term row (fields 23 and 24). */
    public static int driftWeeklyCap() { return termField(23); }

    public static int calmDays() { return termField(24); }

    private static int termField(int index) {
        for (String row : bench) {
            String[] f = fields(row);
            // The first term row is read. With no term row, both figures are 0.
            if (f[0].equals("term")) return i(f, index);
        }
        return 0;
    }

    public static Map<UUID, MarkRow> marked() { return Collections.unmodifiableMap(marked); }

    public static boolean renegade(UUID who) { return who != null && marked.containsKey(who); }

    /** Milliseconds until the renegade clears, 0 when no end is set. */
    public static long renegadeClearsIn(UUID who) {
        MarkRow row = who == null ? null : marked.get(who);
        // A clear time already past reads as 0, not as a negative value.
        return row == null || row.clearsAt() <= 0 ? 0 : Math.max(0, row.clearsAt() - now());
    }

    public static int renegadePool(UUID who) {
        MarkRow row = who == null ? null : marked.get(who);
        return row == null ? 0 : row.pool();
    }

    /** Blood the player owes now. */
    public static int owedNow() {
        // With no known player id, get(null) finds no row and answers 0.
        MarkRow row = marked.get(selfId());
        return row == null ? 0 : row.owed();
    }

    public static int huntAcross() { return huntAcross; }

    public static int huntSeconds() { return huntSeconds; }

    /** Seated reapers who are online now. */
    public static int reapersOnline() {
        int online = 0;
        for (String row : reapers) {
            String[] f = fields(row);
            // Only seat rows with a readable id are counted.
            if (f[0].equals("seat") && u(f, 1) != null && Faces.online(u(f, 1))) online++;
        }
        return online;
    }

    /** Whether the player sits among the reapers. */
    public static boolean reaper() { return seated(reapers, selfId()); }

    private static boolean seated(List<String> roll, UUID who) {
        if (who == null) return false;
        for (String row : roll) {
            String[] f = fields(row);
            if (f[0].equals("seat") && who.equals(u(f, 1))) return true;
        }
        return false;
    }

    /** Quarry rows: sightings ({@code uuid;name;owed;dimension;cell;ageSeconds;0}) and flagged reapers (…;1). */
    public static List<String> quarry() { return quarry; }

    /** Sightings the player may read. */
    public static int readingCount() {
        int count = 0;
        // Counts readable sightings in every dimension, unlike hunt(), which counts only the
        // current one.
        for (String row : quarry) if (row.endsWith(";0")) count++;
        return count;
    }

    /** The sightings in this dimension and the way to the nearest; null when there are none. */
    public static Hunt hunt() {
        int count = 0;
        Hex nearest = null;
        double best = Double.MAX_VALUE;
        for (String row : quarry) {
            String[] f = fields(row);
            // Rows ending ";1" are flagged reapers, not sightings. Sightings in another dimension
            // are skipped as well.
            if (!row.endsWith(";0") || !s(f, 3).equals(dimension)) continue;
            Hex cell = Hex.parse(s(f, 4));
            // A cell that cannot be read is neither counted nor considered for the nearest.
            if (cell == null) continue;
            count++;
            // The distance is a straight line from the player to the cell's centre.
            double away = Math.hypot(cell.centreX() - blockX, cell.centreZ() - blockZ);
            if (away < best) {
                best = away;
                nearest = cell;
            }
        }
        return nearest == null ? null : new Hunt(count, Standing.toward(nearest));
    }

    // ---- land ------------------------------------------------------------------

    public static long landRevision() { return landRevision; }

    /** Bumps when the ways or who counts as the player's own change. */
    public static long corridorRevision() { return corridorRevision; }

    public static Collection<Title> titles() { return Collections.unmodifiableCollection(titles.values()); }

    public static Title titleByKey(String key) { return key == null ? null : titles.get(key); }

    /** The title on a chunk of this dimension, held or not. */
    public static Title titleAtChunk(int chunkX, int chunkZ) {
        // The chunk index is rebuilt only when landRevision moves. It holds every dimension and is
        // looked up by the current one.
        if (chunksAt != landRevision) {
            byChunk.clear();
            // Two titles on the same chunk leave the later one in the index.
            for (Title title : titles.values())
                byChunk.computeIfAbsent(title.dimension(), d -> new HashMap<>())
                        .put(chunk(title.chunkX(), title.chunkZ()), title);
            chunksAt = landRevision;
        }
        Map<Long, Title> in = byChunk.get(dimension);
        return in == null ? null : in.get(chunk(chunkX, chunkZ));
    }

    /** The title on a chunk of this dimension, only when someone holds it. */
    public static Title heldAtChunk(int chunkX, int chunkZ) {
        Title title = titleAtChunk(chunkX, chunkZ);
        return title == null || title.owner() == null ? null : title;
    }

    /** The titles in the player's dimension. */
    public static List<Title> here() {
        // Cached per land revision and per dimension, so changing dimension also rebuilds the
        // list.
        if (hereAt != landRevision || !hereIn.equals(dimension)) {
            List<Title> in = new ArrayList<>();
            for (Title title : titles.values()) if (title.dimension().equals(dimension)) in.add(title);
            here = List.copyOf(in);
            hereAt = landRevision;
            hereIn = dimension;
        }
        return here;
    }

    /** Titles offered for sale, in every dimension. */
    public static List<Title> forSale() {
        if (forSaleAt != landRevision) {
            List<Title> offered = new ArrayList<>();
            for (Title title : titles.values()) if (title.salePrice() > 0) offered.add(title);
            forSale = List.copyOf(offered);
            forSaleAt = landRevision;
        }
        return forSale;
    }

    /** Barred rows are {@code holderId;refused} for every closed holder. */
    public static boolean barredFrom(Title title) {
        String refused = closedTo(title);
        return "true".equals(refused);
    }

    /** On closed ground that lets the player in, not being its own. */
    public static boolean guestOn(Title title) {
        return "false".equals(closedTo(title)) && !belongsOn(title);
    }

    private static String closedTo(Title title) {
        // Null means no restriction: the title is unheld, or its holder has no barred row. Field 1
        // of a barred row is "true" when the player is refused and "false" when let in.
        if (title == null || title.owner() == null) return null;
        String holder = title.owner().toString();
        for (String row : barred) {
            String[] f = fields(row);
            if (f[0].equals(holder)) return s(f, 1);
        }
        return null;
    }

    public static boolean ridesFree(Title title) {
        // Unheld ground never rides free.
        return title != null && title.owner() != null && ridesFree.contains(title.owner().toString());
    }

    /** Held by the player or a body he belongs to. */
    public static boolean belongsOn(Title title) { return title != null && ours(title.owner()); }

    /** A way of the player's own, or his bodies'. */
    public static boolean onOwnCorridor(Title title) { return Ways.isWay(title) && belongsOn(title); }

    /** Whether a fresh claim of this title's holder still excuses the player (the Grace payload). */
    public static boolean graceExcuses(Title title) {
        // An empty holder never excuses. Comparing as text means an unheld title's owner reads as
        // "null".
        return title != null && !graceHolder.isEmpty() && graceHolder.equals(String.valueOf(title.owner()));
    }

    /** The standing fare on the meter. */
    public static int fare() { return fare; }

    /** What changes a corridor: the ways and their holders, and the bodies the player belongs to. */
    private static String corridorPrint() {
        StringBuilder print = new StringBuilder();
        // The print lists the player's bodies, then a hash over each way's key and owner in title
        // order. It changes when a way is added or removed, or changes hands.
        for (Group group : groups) if (ours(group.id())) print.append(group.id()).append(',');
        int ways = 0;
        for (Title title : titles.values())
            if (title.way()) ways = 31 * ways + (title.key() + title.owner()).hashCode();
        return print.append(ways).toString();
    }

    private static long chunk(int chunkX, int chunkZ) {
        // The mask keeps a negative z from sign-extending over x: (1, -1) packs to
        // 0x00000001_FFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /** The stronghold rows, as the guide asks for them. */
    public static List<String> warMap() { return strongholds; }

    // ---- the dark --------------------------------------------------------------

    public static Veil veil() { return veil; }

    public static Iterable<Veil.Side> lineSides() { return veil.sides(); }

    public static boolean darkAt(int blockX, int blockZ) { return veil.dark(dimension, blockX, blockZ); }

    /** Whether the player stands where the land does not answer. */
    public static boolean pastTheLine() {
        // floor, not a cast, so -0.5 falls in block -1 rather than block 0.
        return !veil.elsewhere(dimension) && darkAt((int) Math.floor(blockX), (int) Math.floor(blockZ));
    }

    /** Blocks past the line where the player stands, 0 on the answered side. */
    public static int darkDepth() {
        return pastTheLine() ? veil.depth(dimension, (int) Math.floor(blockX), (int) Math.floor(blockZ)) : 0;
    }

    public static List<SeepMark> seeps() { return seeps; }

    /** The charted seep whose cell the player stands in. */
    public static SeepMark seepUnder() {
        int x = (int) Math.floor(blockX);
        int z = (int) Math.floor(blockZ);
        for (SeepMark seep : seeps) {
            // Seeps in other dimensions, and seeps without a cell size, are skipped. The first
            // seep whose cell holds the player wins.
            if (!seep.dimension().equals(dimension) || seep.size() <= 0) continue;
            Hex cell = Hex.of(x, z, seep.size());
            if (cell.q() == seep.q() && cell.r() == seep.r()) return seep;
        }
        return null;
    }

    /** Block x and z of a seep the player knows the point of, else null. */
    public static int[] pointOf(SeepMark seep) { return seep == null ? null : points.get(seep.id()); }

    // ---- market ----------------------------------------------------------------

    public static List<Order> orders() { return orders; }

    /** The quote rows as sent, for the market's goods list. */
    public static List<String> quotes() { return quotes; }

    public static Quote quote(String itemId) { return quoteOf.get(itemId); }

    /** The good's two fee-day figures; zeros when the server named none. */
    public static long[] feeDay(String itemId) {
        long[] day = feeDays.get(itemId);
        // A copy is returned, so callers cannot change the stored figures. A good the server never
        // named reads as {0, 0}.
        return day == null ? new long[2] : day.clone();
    }

    /** A good's sales history, empty until asked for. */
    public static List<Trade> sales(String itemId) { return sales.getOrDefault(itemId, List.of()); }

    public static List<ShownLot> lots() { return lots; }

    public static List<LotKind> lotKinds() { return lotKinds; }

    public static LotKind lotKind(String itemId) {
        for (LotKind kind : lotKinds) if (kind.itemId().equals(itemId)) return kind;
        return null;
    }

    public static boolean lotsHeard() { return lotsHeard; }

    /** Freight rows, empty until the board answered. */
    public static List<String> freight() { return freight == null ? List.of() : freight; }

    public static boolean freightHeard() { return freight != null; }

    /** Dark market rows ({@code item;count;price}), empty until asked. */
    public static List<String> darkMarket() { return darkMarket == null ? List.of() : darkMarket; }

    public static boolean darkMarketHeard() { return darkMarket != null; }

    public static List<String> oilIndex() { return oilIndex == null ? List.of() : oilIndex; }

    public static boolean oilIndexHeard() { return oilIndex != null; }

    /**
     * Counts board answers (lots, freight, dark market, oil). They leave revision() alone, since a
     * board asks again whenever revision() moves.
     */
    public static long boardAnswers() { return boardAnswers; }

    /** The store's goods, empty until asked. */
    public static List<String> stock() { return stock == null ? List.of() : stock; }

    public static boolean stockHeard() { return stock != null; }

    // ---- post and notices ------------------------------------------------------

    public static int unread() { return unread; }

    /** Inbox entries, empty until asked. */
    public static List<String> inbox() { return inbox == null ? List.of() : inbox; }

    public static boolean inboxHeard() { return inbox != null; }

    public static long seenAt() { return seenAt; }

    /** Inbox entries the server left out. */
    public static int dropped() { return dropped; }

    /** Recent notices, oldest first. */
    public static List<Notice> notices() { return List.copyOf(notices); }

    // ---- evidence and the log --------------------------------------------------

    /** The acts of an offence, or null until the server answered for that offence. */
    public static Sheet evidence(long offenceId) { return offenceId == evidenceOf ? evidence : null; }

    /** The day book of deeds, or null until asked. */
    public static Sheet dayBook() { return dayBook; }

    public static PolisPayloads.LogSessions logSessions() { return logSessions; }

    public static PolisPayloads.LogSession logSession() { return logSession; }

    public static PolisPayloads.BlockHistory blockHistory() { return blockHistory; }

    public static PolisPayloads.LogAccess logAccess() { return logAccess; }

    public static PolisPayloads.RestoreStatus restoreStatus() { return restoreStatus; }

    public static PolisPayloads.RestorePreview restorePreview() { return restorePreview; }

    // ---- reading rows ----------------------------------------------------------

    private static String[] fields(String row) { return row == null ? new String[] {""} : row.split(";", -1); }

    /**
     * fields() splits with limit -1, so trailing empty fields keep their indexes. A field past the
     * end reads as empty.
     */
    private static String s(String[] f, int n) { return n < f.length ? f[n] : ""; }

    private static int i(String[] f, int n) {
        try {
            // A missing or unreadable number reads as 0.
            return Integer.parseInt(s(f, n).trim());
        } catch (NumberFormatException bad) {
            return 0;
        }
    }

    private static long l(String[] f, int n) {
        try {
            return Long.parseLong(s(f, n).trim());
        } catch (NumberFormatException bad) {
            return 0;
        }
    }

    /** Flags come as 1/0 in some rows and true/false in others. */
    private static boolean b(String[] f, int n) {
        String v = s(f, n);
        // "1" or "true" in any case counts as set. Anything else, the empty field included, is
        // false.
        return v.equals("1") || v.equalsIgnoreCase("true");
    }

    private static UUID u(String[] f, int n) {
        try {
            // An empty or malformed id reads as null rather than throwing.
            return s(f, n).isEmpty() ? null : UUID.fromString(s(f, n));
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }
}
