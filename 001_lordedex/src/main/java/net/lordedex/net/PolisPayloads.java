/*
 * Defines each message exchanged between server and client as a record implementing Parcel,
 * pairing a channel name with a Wire codec built from a writer lambda and a reader lambda. Sending
 * goes through each record's write method, which hands the record to its codec, and receiving runs
 * the codec's reader on the incoming buffer. A reader must consume fields in exactly the order,
 * and with the same bounds, that its writer produced them, so the two lambdas of each codec sit
 * side by side. Text lists go through the shared writeLines and readLines helpers. Structured game
 * objects go through PolisCodecs, with Sealed.row on the writing side.
 */
package net.lordedex.net;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.lordedex.group.Group;
import net.lordedex.land.Title;
import net.lordedex.ledger.Contract;
import net.lordedex.market.Order;
import net.lordedex.reputation.TrustProfile;
import net.lordedex.server.Naming;

/**
 * Every payload on the wire, declared once, with each string read against a length bound.
 */
public final class PolisPayloads {

    /**
     * Holds only nested types, constants and static helpers, so it is never instantiated.
     */
    private PolisPayloads() {}

    /**
     * Per-field string bounds, each passed both to a writer and to its matching reader, so
     * changing one changes what both sides accept.
     */
    private static final int ITEM_ID_MAX = 128;      // registry ids
    private static final int ACTION_MAX = 32;
    private static final int BARRED_MAX = 64;
    private static final int CHARTER_MAX = 2048;
    private static final int OFFENCE_MAX = 256;
    private static final int CASE_MAX = 4096;
    private static final int BENCH_MAX = 192;
    private static final int ENCLOSURE_MAX = 1024;
    private static final int DEBT_MAX = 256;
    private static final int HOLDER_MAX = 48;
    private static final int INVITE_MAX = 64;
    private static final int VEIL_MAX = 128;
    private static final int MARK_MAX = 256;
    private static final int SEEP_MAX = 256;
    private static final int ARCHIVE_MAX = 96;
    private static final int POINT_MAX = 64;
    private static final int STRONGHOLD_MAX = 128;
    private static final int COMMONS_MAX = 160;
    private static final int WONDER_MAX = 128;
    private static final int QUARRY_MAX = 192;
    private static final int ARREARS_MAX = 1024;
    private static final int ENTRY_MAX = 1024;
    private static final int MOVE_MAX = 256;
    private static final int STOCK_MAX = 512;
    private static final int QUOTE_MAX = 512;
    private static final int HISTORY_MAX = 128;
    private static final int ACT_ROW = 160;
    private static final int DEED_ROW = 256;
    private static final int PROFILE_ROW = 128;
    private static final int DARK_MAX = 64;
    private static final int LOT_ROW = 128;
    private static final int OIL_ROW = 160;
    private static final int FREIGHT_MAX = 256;
    private static final int LOG_ROW = 512;

    /** One logged session for the admin view: its head line, runs and chunks. */
    public record LogSession(String sessionId, String head, List<String> runs, List<String> chunks,
                             int dropped, boolean mayRead) implements Parcel {
        /**
         * Channel name returned by channel() and used to tell this payload apart from the others.
         */
        public static final String CHANNEL = "log_session";
        /**
         * Fields go out as session id, head, runs, chunks, dropped and mayRead. The reader's
         * constructor arguments are evaluated left to right, so the inline reads take them in that
         * same order.
         */
        public static final Wire<LogSession> CODEC = Wire.of(
                (b, p) -> {
                    // Each text field is first passed through Naming.cut with 512, then written
                    // with the same 512 bound the reader uses.
                    b.m_130072_(Naming.cut(p.sessionId, 512), 512);
                    b.m_130072_(Naming.cut(p.head, 512), 512);
                    writeLines(b, p.runs, 512);
                    writeLines(b, p.chunks, 512);
                    b.m_130130_(p.dropped);
                    b.writeBoolean(p.mayRead);
                },
                b -> new LogSession(b.m_130136_(512), b.m_130136_(512),
                        readLines(b, 512), readLines(b, 512), b.m_130242_(), b.readBoolean()));
        @Override public String channel() { return CHANNEL; }
        /**
         * Delegating to CODEC keeps the record's own write identical to the codec's writer; the
         * same pattern holds for every record below.
         */
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /** The logged history of one block position. */
    public record BlockHistory(String where, List<String> rows, List<String> net, boolean mayRead) implements Parcel {
        public static final String CHANNEL = "block_history";
        /**
         * Writes where, rows, net and mayRead in that order, with every string bounded at 512 on
         * both sides.
         */
        public static final Wire<BlockHistory> CODEC = Wire.of(
                (b, p) -> { b.m_130072_(Naming.cut(p.where, 512), 512); writeLines(b, p.rows, 512);
                            writeLines(b, p.net, 512); b.writeBoolean(p.mayRead); },
                b -> new BlockHistory(b.m_130136_(512), readLines(b, 512), readLines(b, 512), b.readBoolean()));
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /** A restore's plan, shown before anything is put back. */
    public record RestorePreview(String sessionId, long token, List<String> blocks, int conflicts, int unloaded,
                                 int chunks, String refusal, int excluded, int containers, int shown,
                                 String context) implements Parcel {
        public static final String CHANNEL = "restore_preview";
        /**
         * Eleven fields in a fixed order: id, token, blocks, conflicts, unloaded, chunks, refusal,
         * excluded, containers, shown, context. The reader relies on left-to-right argument
         * evaluation, so a new field must be inserted at the same position in both lambdas.
         */
        public static final Wire<RestorePreview> CODEC = Wire.of(
                (b, p) -> { b.m_130072_(Naming.cut(p.sessionId, 512), 512); b.writeLong(p.token); writeLines(b, p.blocks, 512);
                            b.m_130130_(p.conflicts); b.m_130130_(p.unloaded); b.m_130130_(p.chunks);
                            b.m_130072_(Naming.cut(p.refusal, 512), 512); b.m_130130_(p.excluded);
                            b.m_130130_(p.containers); b.m_130130_(p.shown); b.m_130072_(Naming.cut(p.context, 512), 512); },
                b -> new RestorePreview(b.m_130136_(512), b.readLong(), readLines(b, 512), b.m_130242_(),
                        b.m_130242_(), b.m_130242_(), b.m_130136_(512), b.m_130242_(), b.m_130242_(),
                        b.m_130242_(), b.m_130136_(512)));
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /** Which log panels this player may use and the owners they may look up. */
    public record LogAccess(boolean investigate, boolean restore, List<String> holders) implements Parcel {
        public static final String CHANNEL = "log_access";
        /**
         * The two permission flags precede the holder list, and the reader takes them in that
         * order, investigate first.
         */
        public static final Wire<LogAccess> CODEC = Wire.of(
                (b, p) -> { b.writeBoolean(p.investigate); b.writeBoolean(p.restore); writeLines(b, p.holders, 512); },
                b -> new LogAccess(b.readBoolean(), b.readBoolean(), readLines(b, 512)));
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /** A committed restore's progress. */
    public record RestoreStatus(long token, int done, int removed, int conflicts, int waiting, boolean finished,
                                String reason) implements Parcel {
        public static final String CHANNEL = "restore_status";
        /**
         * The token leads as a long, then four counters, the finished flag and the reason at a 512
         * bound.
         */
        public static final Wire<RestoreStatus> CODEC = Wire.of(
                (b, p) -> { b.writeLong(p.token); b.m_130130_(p.done); b.m_130130_(p.removed);
                            b.m_130130_(p.conflicts); b.m_130130_(p.waiting); b.writeBoolean(p.finished); b.m_130072_(p.reason, 512); },
                b -> new RestoreStatus(b.readLong(), b.m_130242_(), b.m_130242_(), b.m_130242_(),
                        b.m_130242_(), b.readBoolean(), b.m_130136_(512)));
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    // a count, then each line cut to the limit it is read back with
    private static void writeLines(FriendlyByteBuf buf, List<String> rows, int max) {
        // The list's size goes first so readLines knows how many strings follow; a null list
        // throws NullPointerException here.
        buf.m_130130_(rows.size());
        for (String row : rows) buf.m_130072_(Naming.cut(row, max), max);
    }

    /**
     * Reads the count written by writeLines and then that many strings, each against max, so
     * callers pass the same max the writer used for that list. A count of zero or less skips the
     * loop and yields an empty list, and the result is always a new ArrayList.
     */
    private static List<String> readLines(FriendlyByteBuf buf, int max) {
        int count = buf.m_130242_();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) rows.add(buf.m_130136_(max));
        return rows;
    }

    /**
     * A client request on one contract: an action name bounded by ACTION_MAX, the contract id
     * through the m_130070_ and m_130277_ pair, three free arguments at 256 each and two integers.
     */
    public record ContractAction(String action, String contractId, String argA, String argB, String argC,
                                 int intA, int intB) implements Parcel {
        public static final String CHANNEL = "contract_action";
        /**
         * The two integers are written with m_130130_ and read with m_130242_, after all five
         * strings.
         */
        public static final Wire<ContractAction> CODEC = Wire.of(
                (b, p) -> { b.m_130072_(p.action, ACTION_MAX); b.m_130070_(p.contractId);
                            b.m_130072_(p.argA, 256);
                            b.m_130072_(p.argB, 256); b.m_130072_(p.argC, 256);
                            b.m_130130_(p.intA); b.m_130130_(p.intB); },
                b -> new ContractAction(b.m_130136_(ACTION_MAX), b.m_130277_(),
                        b.m_130136_(256), b.m_130136_(256),
                        b.m_130136_(256), b.m_130242_(), b.m_130242_()));
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * A market request carrying an action, an item id, quantity, price, an order id and a party
     * name.
     */
    public record MarketAction(String action, String itemId, int quantity, int price, long orderId,
                               String party) implements Parcel {
        public static final String CHANNEL = "market_action";
        /**
         * Bound for the party string, applied on both sides.
         */
        private static final int PARTY_MAX = 36;
        public static final Wire<MarketAction> CODEC = Wire.of(
                (b, p) -> { b.m_130072_(p.action, ACTION_MAX); b.m_130072_(p.itemId, ITEM_ID_MAX);
                            b.m_130130_(p.quantity); b.m_130130_(p.price); b.writeLong(p.orderId);
                            b.m_130072_(p.party, PARTY_MAX); },
                b -> new MarketAction(b.m_130136_(ACTION_MAX), b.m_130136_(ITEM_ID_MAX), b.m_130242_(),
                        b.m_130242_(), b.readLong(), b.m_130136_(PARTY_MAX)));
        /**
         * Form for requests with no party; it passes the empty string.
         */
        public MarketAction(String action, String itemId, int quantity, int price, long orderId) {
            this(action, itemId, quantity, price, orderId, "");
        }
        /**
         * The compact constructor turns a null party into the empty string, so the codec never
         * receives a null party, including from the five-argument form.
         */
        public MarketAction { party = party == null ? "" : party; }
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * A group request: an action, the group id through the m_130070_ and m_130277_ pair, and one
     * argument bounded at 64.
     */
    public record GroupAction(String action, String groupId, String arg) implements Parcel {
        public static final String CHANNEL = "group_action";
        public static final Wire<GroupAction> CODEC = Wire.of(
                (b, p) -> { b.m_130072_(p.action, ACTION_MAX); b.m_130070_(p.groupId);
                            b.m_130072_(p.arg, 64); },
                b -> new GroupAction(b.m_130136_(ACTION_MAX), b.m_130277_(), b.m_130136_(64)));
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * A land request on a title, with a group id, an amount and any number of further title keys.
     */
    public record LandAction(String action, String titleKey, String groupId, int amount,
                             List<String> keys) implements Parcel {
        public static final String CHANNEL = "land_action";
        /** A land action on one title, with no further keys. */
        public static LandAction single(String action, String titleKey, String groupId, int amount) {
            // List.of() gives an immutable empty list, so keys of an action built here cannot be
            // added to later.
            return new LandAction(action, titleKey, groupId, amount, List.of());
        }
        /**
         * The key count precedes the keys so the reader knows how many 128-bounded strings follow;
         * keys [a, b] write count 2 and then both keys.
         */
        public static final Wire<LandAction> CODEC = Wire.of(
                (buf, p) -> {
                    buf.m_130072_(p.action, ACTION_MAX);
                    buf.m_130072_(p.titleKey, 128);
                    buf.m_130072_(p.groupId, 64);
                    buf.m_130130_(p.amount);
                    buf.m_130130_(p.keys.size());
                    for (String k : p.keys) buf.m_130072_(k, 128);
                },
                buf -> {
                    String action = buf.m_130136_(ACTION_MAX);
                    String titleKey = buf.m_130136_(128);
                    String groupId = buf.m_130136_(64);
                    int amount = buf.m_130242_();
                    // The count read here is the one written just before the keys; zero or less
                    // gives an empty list.
                    int count = buf.m_130242_();
                    List<String> keys = new ArrayList<>();
                    for (int i = 0; i < count; i++) keys.add(buf.m_130136_(128));
                    return new LandAction(action, titleKey, groupId, amount, keys);
                });
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * A request made of an action name and one argument whose bound depends on the action.
     */
    public record SimpleAction(String action, String arg) implements Parcel {
        public static final String CHANNEL = "simple_action";
        // the log and restore actions allow a longer argument than the others
        public static final Wire<SimpleAction> CODEC = Wire.of(
                (b, p) -> { b.m_130072_(p.action, ACTION_MAX); b.m_130072_(p.arg, argumentLimit(p.action)); },
                b -> { String action = b.m_130136_(ACTION_MAX);
                        return new SimpleAction(action, b.m_130136_(argumentLimit(action))); });
        /**
         * For example, block_history yields 512 and any action outside the four listed yields 256.
         * A null action makes the switch throw NullPointerException.
         */
        private static int argumentLimit(String action) {
            return switch (action) {
                case "restore_preview", "log_sessions", "log_session", "block_history" -> 512;
                default -> 256;
            };
        }
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * The full state sent to a client: contracts, orders, quotes, the player's own record and the
     * profiles, groups and listings it needs.
     */
    public record Sync(List<Contract> contracts, List<Order> orders, List<String> quotes,
                       TrustProfile self, List<TrustProfile> profiles,
                       List<Group> groups, int balance, long serverTime, List<String> barred,
                       List<String> charters, List<String> offences, List<String> cases,
                       List<String> bench, List<String> enclosures, List<String> debts,
                       List<String> arrears, int unread, int account, int stored, long moved,
                       List<String> ridesFree, long standard, List<String> invites, List<String> veil,
                       List<String> marks, List<String> reapers, List<String> seeps,
                       List<String> commons, List<String> archive, List<String> feeDays,
                       List<String> wonders) implements Parcel {
        public static final String CHANNEL = "sync";
        /**
         * Structured collections go first, each as a count followed by its rows, then the scalars
         * and text lists. The reader mirrors this order exactly, and a single mismatch shifts
         * every later field.
         */
        public static final Wire<Sync> CODEC = Wire.of(
                (buf, p) -> {
                    buf.m_130130_(p.contracts.size());
                    // Each row is written through Sealed.row with its PolisCodecs writer, while
                    // the reader calls the matching PolisCodecs reader once per element.
                    for (Contract c : p.contracts) Sealed.row(buf, c, PolisCodecs::writeContract);
                    buf.m_130130_(p.orders.size());
                    for (Order o : p.orders) Sealed.row(buf, o, PolisCodecs::writeOrder);
                    writeLines(buf, p.quotes, QUOTE_MAX);
                    // self is a single profile with no count before it, read back by one
                    // readProfile call.
                    Sealed.row(buf, p.self, PolisCodecs::writeProfile);
                    buf.m_130130_(p.profiles.size());
                    for (TrustProfile t : p.profiles) Sealed.row(buf, t, PolisCodecs::writeProfile);
                    buf.m_130130_(p.groups.size());
                    for (Group g : p.groups) Sealed.row(buf, g, PolisCodecs::writeGroup);
                    // balance is written with m_130130_ and read with m_130242_; serverTime
                    // follows as a plain long.
                    buf.m_130130_(p.balance);
                    buf.writeLong(p.serverTime);
                    writeLines(buf, p.barred, BARRED_MAX);
                    writeLines(buf, p.charters, CHARTER_MAX);
                    writeLines(buf, p.offences, OFFENCE_MAX);
                    writeLines(buf, p.cases, CASE_MAX);
                    writeLines(buf, p.bench, BENCH_MAX);
                    writeLines(buf, p.enclosures, ENCLOSURE_MAX);
                    writeLines(buf, p.debts, DEBT_MAX);
                    writeLines(buf, p.arrears, ARREARS_MAX);
                    buf.m_130130_(p.unread);
                    buf.m_130130_(p.account);
                    buf.m_130130_(p.stored);
                    // moved and standard are written with m_130103_ and read with m_130258_,
                    // unlike serverTime, which uses writeLong and readLong.
                    buf.m_130103_(p.moved);
                    writeLines(buf, p.ridesFree, HOLDER_MAX);
                    buf.m_130103_(p.standard);
                    writeLines(buf, p.invites, INVITE_MAX);
                    writeLines(buf, p.veil, VEIL_MAX);
                    writeLines(buf, p.marks, MARK_MAX);
                    // reapers takes BENCH_MAX and feeDays takes STOCK_MAX, and the reader uses
                    // those same constants at those positions.
                    writeLines(buf, p.reapers, BENCH_MAX);
                    writeLines(buf, p.seeps, SEEP_MAX);
                    writeLines(buf, p.commons, COMMONS_MAX);
                    writeLines(buf, p.archive, ARCHIVE_MAX);
                    writeLines(buf, p.feeDays, STOCK_MAX);
                    writeLines(buf, p.wonders, WONDER_MAX);
                },
                buf -> {
                    // The structured lists are read into locals first. Everything from balance to
                    // wonders is read inline in the constructor call, whose arguments Java
                    // evaluates left to right, matching the write order.
                    List<Contract> contracts = new ArrayList<>();
                    int contractCount = buf.m_130242_();
                    for (int i = 0; i < contractCount; i++) contracts.add(PolisCodecs.readContract(buf));
                    List<Order> orders = new ArrayList<>();
                    int orderCount = buf.m_130242_();
                    for (int i = 0; i < orderCount; i++) orders.add(PolisCodecs.readOrder(buf));
                    List<String> quotes = readLines(buf, QUOTE_MAX);
                    TrustProfile self = PolisCodecs.readProfile(buf);
                    List<TrustProfile> profiles = new ArrayList<>();
                    int profileCount = buf.m_130242_();
                    for (int i = 0; i < profileCount; i++) profiles.add(PolisCodecs.readProfile(buf));
                    List<Group> groups = new ArrayList<>();
                    int groupCount = buf.m_130242_();
                    for (int i = 0; i < groupCount; i++) groups.add(PolisCodecs.readGroup(buf));
                    return new Sync(contracts, orders, quotes,
                        self, profiles, groups, buf.m_130242_(), buf.readLong(),
                        readLines(buf, BARRED_MAX), readLines(buf, CHARTER_MAX),
                        readLines(buf, OFFENCE_MAX), readLines(buf, CASE_MAX), readLines(buf, BENCH_MAX),
                        readLines(buf, ENCLOSURE_MAX), readLines(buf, DEBT_MAX), readLines(buf, ARREARS_MAX),
                        buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130258_(),
                        readLines(buf, HOLDER_MAX), buf.m_130258_(),
                        readLines(buf, INVITE_MAX), readLines(buf, VEIL_MAX),
                        readLines(buf, MARK_MAX), readLines(buf, BENCH_MAX),
                        readLines(buf, SEEP_MAX),
                        readLines(buf, COMMONS_MAX), readLines(buf, ARCHIVE_MAX),
                        readLines(buf, STOCK_MAX), readLines(buf, WONDER_MAX));
                });
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /** The land titles, a slice at a time, with the keys of titles that are gone. */
    public record LandBook(long version, boolean whole, List<Title> titles, List<String> gone,
                           boolean last) implements Parcel {
        /**
         * A slice carries a version, a whole flag, the titles in it, the keys of removed titles
         * and a last flag.
         */
        public static final String CHANNEL = "land_book";
        /**
         * Bound for each removed-title key.
         */
        private static final int KEY_MAX = 160;
        public static final Wire<LandBook> CODEC = Wire.of(
                (b, p) -> {
                    b.m_130103_(p.version); b.writeBoolean(p.whole);
                    b.m_130130_(p.titles.size());
                    // Titles are counted and then written row by row through Sealed.row; the
                    // reader calls readTitle n times.
                    for (Title t : p.titles) Sealed.row(b, t, PolisCodecs::writeTitle);
                    writeLines(b, p.gone, KEY_MAX);
                    b.writeBoolean(p.last);
                },
                b -> {
                    long version = b.m_130258_(); boolean whole = b.readBoolean();
                    List<Title> titles = new ArrayList<>();
                    int n = b.m_130242_();
                    for (int i = 0; i < n; i++) titles.add(PolisCodecs.readTitle(b));
                    List<String> gone = readLines(b, KEY_MAX);
                    return new LandBook(version, whole, titles, gone,
                        !b.isReadable() || b.readBoolean());
                });
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /** The contracts, a slice at a time. */
    public record ContractBook(long version, boolean whole, List<Contract> contracts, List<String> gone,
                               boolean last) implements Parcel {
        public static final String CHANNEL = "contract_book";
        /**
         * Bound for each removed contract id.
         */
        private static final int ID_MAX = 64;
        public static final Wire<ContractBook> CODEC = Wire.of(
                (b, p) -> {
                    b.m_130103_(p.version); b.writeBoolean(p.whole);
                    b.m_130130_(p.contracts.size());
                    for (Contract c : p.contracts) Sealed.row(b, c, PolisCodecs::writeContract);
                    writeLines(b, p.gone, ID_MAX);
                    b.writeBoolean(p.last);
                },
                b -> {
                    long version = b.m_130258_(); boolean whole = b.readBoolean();
                    List<Contract> contracts = new ArrayList<>();
                    int n = b.m_130242_();
                    for (int i = 0; i < n; i++) contracts.add(PolisCodecs.readContract(b));
                    List<String> gone = readLines(b, ID_MAX);
                    // Unlike LandBook, last is read unconditionally, so every ContractBook writer
                    // must include the flag.
                    return new ContractBook(version, whole, contracts, gone, b.readBoolean());
                });
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * A single list of rows, each bounded by QUARRY_MAX.
     */
    public record Quarry(List<String> rows) implements Parcel {
        public static final String CHANNEL = "quarry";
        public static final Wire<Quarry> CODEC = Wire.of(
                (b, p) -> writeLines(b, p.rows, QUARRY_MAX),
                b -> new Quarry(readLines(b, QUARRY_MAX)));
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * Two integers, then the cell string through the m_130070_ and m_130277_ pair.
     */
    public record Hunted(int seconds, int across, String cell) implements Parcel {
        public static final String CHANNEL = "hunted";
        public static final Wire<Hunted> CODEC = Wire.of(
                (b, p) -> { b.m_130130_(p.seconds); b.m_130130_(p.across); b.m_130070_(p.cell); },
                b -> new Hunted(b.m_130242_(), b.m_130242_(), b.m_130277_()));
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * A single list of goods, each bounded by STOCK_MAX.
     */
    public record Stock(List<String> goods) implements Parcel {
        public static final String CHANNEL = "stock";
        public static final Wire<Stock> CODEC = Wire.of(
                (b, p) -> writeLines(b, p.goods, STOCK_MAX),
                b -> new Stock(readLines(b, STOCK_MAX)));
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /** The sales history of one good. */
    public record History(String itemId, List<String> sales) implements Parcel {
        public static final String CHANNEL = "history";
        public static final Wire<History> CODEC = Wire.of(
                (b, p) -> { b.m_130072_(p.itemId, ITEM_ID_MAX); writeLines(b, p.sales, HISTORY_MAX); },
                b -> new History(b.m_130136_(ITEM_ID_MAX), readLines(b, HISTORY_MAX)));
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /** Another player's record, with the rows it rests on. */
    public record Profile(UUID player, TrustProfile trust, List<String> rows) implements Parcel {
        public static final String CHANNEL = "profile";
        /**
         * The player's UUID goes first. The trust profile is written directly with
         * PolisCodecs.writeProfile rather than through Sealed.row, and read with readProfile,
         * before the rows.
         */
        public static final Wire<Profile> CODEC = Wire.of(
                (b, p) -> { b.m_130077_(p.player); PolisCodecs.writeProfile(b, p.trust);
                            writeLines(b, p.rows, PROFILE_ROW); },
                b -> new Profile(b.m_130259_(), PolisCodecs.readProfile(b),
                        readLines(b, PROFILE_ROW)));
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * A single list of wares, each bounded by DARK_MAX.
     */
    public record DarkMarket(List<String> wares) implements Parcel {
        public static final String CHANNEL = "dark_market";
        public static final Wire<DarkMarket> CODEC = Wire.of(
                (b, p) -> writeLines(b, p.wares, DARK_MAX),
                b -> new DarkMarket(readLines(b, DARK_MAX)));
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /** The open lots, their stacks and an index, in three pieces. */
    public record Lots(List<String> rows, List<String> stacks, List<String> index) implements Parcel {
        public static final String CHANNEL = "lots";
        public static final Wire<Lots> CODEC = Wire.of(
                (b, p) -> { writeLines(b, p.rows, LOT_ROW); writeLines(b, p.stacks, 8192);
                            writeLines(b, p.index, LOT_ROW); },
                b -> new Lots(readLines(b, LOT_ROW), readLines(b, 8192),
                        readLines(b, LOT_ROW)));
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * A single list of rows, each bounded by OIL_ROW.
     */
    public record OilIndex(List<String> rows) implements Parcel {
        public static final String CHANNEL = "oil_index";
        public static final Wire<OilIndex> CODEC = Wire.of((b, p) -> writeLines(b, p.rows, OIL_ROW),
                b -> new OilIndex(readLines(b, OIL_ROW)));
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * A single list of jobs, each bounded by FREIGHT_MAX.
     */
    public record Freight(List<String> jobs) implements Parcel {
        public static final String CHANNEL = "freight";
        public static final Wire<Freight> CODEC = Wire.of((b, p) -> writeLines(b, p.jobs, FREIGHT_MAX),
                b -> new Freight(readLines(b, FREIGHT_MAX)));
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    public record Evidence(long offenceId, List<String> acts, int dropped, boolean mayRead) implements Parcel {
        public static final String CHANNEL = "evidence";
        public static final Wire<Evidence> CODEC = Wire.of(
                (b, p) -> { b.m_130103_(p.offenceId); writeLines(b, p.acts, ACT_ROW); b.m_130130_(p.dropped); b.writeBoolean(p.mayRead); },
                b -> { long id = b.m_130258_(); List<String> acts = readLines(b, ACT_ROW);
                        return new Evidence(id, acts, b.m_130242_(), b.readBoolean()); });
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    public record DayBook(List<String> deeds, int more, boolean mayRead) implements Parcel {
        public static final String CHANNEL = "day_book";
        public static final Wire<DayBook> CODEC = Wire.of(
                (b, p) -> { writeLines(b, p.deeds, DEED_ROW); b.writeBoolean(p.mayRead); b.m_130130_(p.more); },
                b -> { List<String> d = readLines(b, DEED_ROW); boolean m = b.readBoolean();
                        return new DayBook(d, b.m_130242_(), m); });
        @Override public String channel() { return CHANNEL; }
        @Override public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    public record Notice(String key, List<String> args, boolean error) implements Parcel {
        /**
         * Public bound applied to each notice argument on both write and read.
         */
        public static final int ARG_MAX = 256;
        public static final String CHANNEL = "notice";
        public static final Wire<Notice> CODEC=Wire.of(
                (b,p)->{b.m_130072_(p.key,128);b.m_130130_(p.args.size());for(String a:p.args)b.m_130072_(a,ARG_MAX);b.writeBoolean(p.error);},
                b->{String key=b.m_130136_(128);int n=b.m_130242_();List<String>args=new ArrayList<>();for(int i=0;i<n;i++)args.add(b.m_130136_(ARG_MAX));return new Notice(key,args,b.readBoolean());});
        @Override public String channel(){return CHANNEL;}
        @Override public void write(FriendlyByteBuf buf){CODEC.write(buf,this);}
    }

    public record Meter(int fare) implements Parcel {
        public static final String CHANNEL="meter";
        /**
         * One integer, written with m_130130_ and read with m_130242_.
         */
        public static final Wire<Meter> CODEC=Wire.of((b,p)->b.m_130130_(p.fare),b->new Meter(b.m_130242_()));
        @Override public String channel(){return CHANNEL;}
        @Override public void write(FriendlyByteBuf buf){CODEC.write(buf,this);}
    }

    public record Grace(String holder) implements Parcel {
        public static final String CHANNEL="grace";
        /**
         * One holder string bounded at 64 on both sides.
         */
        public static final Wire<Grace> CODEC=Wire.of((b,p)->b.m_130072_(p.holder,64),b->new Grace(b.m_130136_(64)));
        @Override public String channel(){return CHANNEL;}
        @Override public void write(FriendlyByteBuf buf){CODEC.write(buf,this);}
    }

    public record StrongholdMap(List<String> rows) implements Parcel {
        public static final String CHANNEL="stronghold_map";
        /**
         * A single list of rows, each bounded by STRONGHOLD_MAX.
         */
        public static final Wire<StrongholdMap> CODEC=Wire.of((b,p)->writeLines(b,p.rows,STRONGHOLD_MAX),b->new StrongholdMap(readLines(b,STRONGHOLD_MAX)));
        @Override public String channel(){return CHANNEL;}
        @Override public void write(FriendlyByteBuf buf){CODEC.write(buf,this);}
    }

    public record SeepPoints(List<String> rows) implements Parcel {
        public static final String CHANNEL="seep_points";
        /**
         * A single list of rows, each bounded by POINT_MAX.
         */
        public static final Wire<SeepPoints> CODEC=Wire.of((b,p)->writeLines(b,p.rows,POINT_MAX),b->new SeepPoints(readLines(b,POINT_MAX)));
        @Override public String channel(){return CHANNEL;}
        @Override public void write(FriendlyByteBuf buf){CODEC.write(buf,this);}
    }

    public record InboxPage(List<String> entries, long seenAt, int dropped) implements Parcel {
        public static final String CHANNEL="inbox";
        /**
         * Entries first, then seenAt as a plain long, then the dropped count.
         */
        public static final Wire<InboxPage> CODEC=Wire.of((b,p)->{writeLines(b,p.entries,ENTRY_MAX);b.writeLong(p.seenAt);b.m_130130_(p.dropped);},
                b->new InboxPage(readLines(b,ENTRY_MAX),b.readLong(),b.m_130242_()));
        @Override public String channel(){return CHANNEL;}
        @Override public void write(FriendlyByteBuf buf){CODEC.write(buf,this);}
    }

    public record Statement(List<String> moves, List<String> orders) implements Parcel {
        public static final String CHANNEL="statement";
        /**
         * moves and orders share MOVE_MAX and are read back in the order written.
         */
        public static final Wire<Statement> CODEC=Wire.of(
                (b,p)->{writeLines(b,p.moves,MOVE_MAX);writeLines(b,p.orders,MOVE_MAX);},
                b->new Statement(readLines(b,MOVE_MAX),readLines(b,MOVE_MAX)));
        @Override public String channel(){return CHANNEL;}
        @Override public void write(FriendlyByteBuf buf){CODEC.write(buf,this);}
    }

    public record LogSessions(String query, int total, int next, long bucketStart, int bucketSeconds,
                              List<String> histogram, List<String> sessions, List<String> heat,
                              boolean mayRead) implements Parcel {
        public static final String CHANNEL = "log_sessions";
        public static final Wire<LogSessions> CODEC = Wire.of(
                (b,p)->{b.m_130072_(Naming.cut(p.query,512),512);b.m_130130_(p.total);b.m_130130_(p.next+1);
                        // bucketStart is written with m_130103_ and read with m_130258_. The
                        // histogram, sessions and heat lists all use 512, ahead of mayRead.
                        b.m_130103_(p.bucketStart);b.m_130130_(p.bucketSeconds);writeLines(b,p.histogram,512);
                        writeLines(b,p.sessions,512);writeLines(b,p.heat,512);b.writeBoolean(p.mayRead);},
                b->new LogSessions(b.m_130136_(512),b.m_130242_(),b.m_130242_()-1,b.m_130258_(),b.m_130242_(),
                readLines(b,512),readLines(b,512),readLines(b,512),b.readBoolean()));
        @Override public String channel(){return CHANNEL;}
        @Override public void write(FriendlyByteBuf buf){CODEC.write(buf,this);}
    }
}
