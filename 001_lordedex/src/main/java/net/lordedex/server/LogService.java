package net.lordedex.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.Polis;
import net.lordedex.group.Group;
import net.lordedex.land.Commons;
import net.lordedex.land.Title;
import net.lordedex.law.Charter;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;
import net.lordedex.reputation.TrustProfile;
import net.lordedex.watch.Act;
import net.lordedex.watch.Actor;
import net.lordedex.watch.LogRows;
import net.lordedex.watch.Query;
import net.lordedex.watch.Sessions;
import net.lordedex.watch.WatchBook;

/**
 * Reads the {@link WatchBook} for people: the stays on held ground, one stay's acts, a block's
 * history, and the holdings whose acts a player may read. Operators ({@link LogAccess}) read every
 * holder's log; anyone else reads their own ground and their groups'.
 *
 * <p>A log query is {@code person;from;to;start}: whose stays (an id, or empty for everyone's), the
 * span in seconds (the last day by default, at most {@link #WINDOW} wide) and the index of the first
 * stay of the page.
 *
 * <p>Reads run on the book's reader thread one at a time, in the order asked, a player's newer
 * request replacing one still waiting; the answers are built on the server thread.
 */
public final class LogService {
    /** The widest span read at once, and how far back a block's history goes: thirty days. */
    private static final long WINDOW = 30L * 86_400L;
    private static final long DAY = 86_400L;
    /** Stays per page. */
    private static final int PAGE = 50;
    /**
     * The histogram aims at no more than this many buckets across the span.
     */
    private static final int BUCKETS = 48;
    /** Most chunks in the heat rows. */
    private static final int HEAT = 256;
    /** Most runs of one stay, and most acts of a block's history. */
    private static final int RUNS = 200;
    private static final int HISTORY = 200;

    private final PolisState state;
    private final GroupService groups;
    private final TrespassService trespass;
    private final LandService land;
    private final WatchBook book;
    /** Reads waiting to start, one per player. */
    private final Map<UUID, Runnable> queued = new LinkedHashMap<>();
    /** A read is running on the reader thread. */
    private boolean reading;

    /** One stay as read off the book, and the acts restores have put back. */
    public record Found(Sessions.Session session, Set<Long> restored) {}

    /** A parsed log query; person may be null. */
    private record Asked(UUID person, long from, long to, int at) {}

    public LogService(PolisState state, GroupService groups, TrespassService trespass, LandService land,
            WatchBook book) {
        this.state = state;
        this.groups = groups;
        this.trespass = trespass;
        this.land = land;
        this.book = book;
    }

    /** Tells the player which log panels they may use and whose logs they may look up. */
    public void access(ServerPlayer player) {
        boolean investigate = LogAccess.investigates(player);
        Map<UUID, String> holders = readable(player);
        if (investigate) {
            for (Title title : state.titles.values()) {
                if (title.owner() != null) holders.putIfAbsent(title.owner(), nameOf(title.owner()));
            }
            for (String row : land.commons().rows()) {
                // The area's name is the text before the first semicolon of its row.
                String name = row.split(";", 2)[0];
                holders.putIfAbsent(WatchService.commonsHolder(name), name);
            }
        }
        List<String> rows = new ArrayList<>();
        // Semicolons in names are blanked so the client can split each row at the first one.
        holders.forEach((id, name) -> rows.add(id + ";" + name.replace(";", " ")));
        Net.toPlayer(player, new PolisPayloads.LogAccess(investigate, LogAccess.restores(player), rows));
    }

    /** The holdings whose logs the player reads: their own and their groups', id to name. */
    public Map<UUID, String> readable(ServerPlayer player) {
        Map<UUID, String> mine = new LinkedHashMap<>();
        mine.put(player.m_20148_(), player.m_36316_().getName());
        for (Group group : groups.groupsOf(player.m_20148_())) mine.put(group.id(), group.name());
        return mine;
    }

    /** Of these holders, those the player acts for; their own side's acts are shown only there. */
    public Set<UUID> ownSide(ServerPlayer player, Set<UUID> holders) {
        Set<UUID> side = new HashSet<>();
        for (UUID holder : holders) if (trespass.holderSide(player.m_20148_(), holder)) side.add(holder);
        return side;
    }

    private boolean mayRead(ServerPlayer player, UUID holder) {
        // Reads as operator, or else a known holder that is the player's own or one of their
        // groups'; an unknown holder is open only to operators.
        return LogAccess.investigates(player) || holder != null && readable(player).containsKey(holder);
    }

    /** Answers a log query with a page of stays, newest first, and the histogram and heat of them all. */
    public void sessions(ServerPlayer player, String text) {
        Asked asked = parse(text);
        if (asked == null) {
            // An unreadable query is answered as not ok, echoing the text it came with.
            Net.toPlayer(player, new PolisPayloads.LogSessions(String.valueOf(text), 0, -1, 0L, 0, List.of(), List.of(),
                    List.of(), false));
            return;
        }
        // Anyone but an operator reads only the stays on their own ground and their groups'.
        Query read = Query.of(LogAccess.investigates(player) ? null : readable(player).keySet(), asked.from(), asked.to());
        ask(player, () -> {
            List<Sessions.Session> stays = new ArrayList<>();
            for (Sessions.Session stay : Sessions.of(book.reader().scanNow(read))) {
                // A stay belongs to whoever did its first act, and only that person is matched.
                if (asked.person() == null || asked.person().equals(stay.acts().get(0).actor().person())) stays.add(stay);
            }
            return stays;
        }, stays -> answerSessions(player, text, asked, stays));
    }

    private void answerSessions(ServerPlayer player, String text, Asked asked, List<Sessions.Session> stays) {
        // Newest first by the time the stay ended.
        stays.sort(Comparator.comparingLong((Sessions.Session stay) -> stay.ref().to()).reversed());
        Set<Long> restored = book.restoredSeqs();
        List<String> rows = new ArrayList<>();
        // A start past the last stay gives an empty page; the total, histogram and heat still
        // cover every stay.
        for (int i = asked.at(); i < Math.min(stays.size(), asked.at() + PAGE); i++) {
            Sessions.Session stay = stays.get(i);
            rows.add(LogRows.row(LogRows.of(stay, relationOf(stay.acts().get(0).actor(), stay.ref().holder()), restored)));
        }
        // Buckets are whole minutes, as many as it takes to cover the span in BUCKETS of them.
        long span = asked.to() - asked.from() + 1;
        long each = (span + BUCKETS - 1) / BUCKETS;
        // A day is 86,400 s: 1,800 s each, already whole minutes, so 48 buckets. A 100 s span
        // gives 3 s, raised to the 60 s floor, so 2 buckets.
        int bucket = (int) Math.max(60L, (each + 59L) / 60L * 60L);
        int[] counts = new int[(int) ((span + bucket - 1) / bucket)];
        Map<String, Integer> heat = new HashMap<>();
        for (Sessions.Session stay : stays) {
            for (Act act : stay.acts()) {
                // An act at the very end of the span is counted in the last bucket.
                counts[(int) Math.min(counts.length - 1, (act.at() - asked.from()) / bucket)]++;
                heat.merge(act.dimension() + ";" + act.chunkX() + ";" + act.chunkZ(), 1, Integer::sum);
            }
        }
        List<String> histogram = new ArrayList<>(counts.length);
        for (int count : counts) histogram.add(String.valueOf(count));
        List<String> hot = new ArrayList<>();
        // The hottest chunks first, keeping at most HEAT of them.
        heat.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(HEAT)
                .forEach(chunk -> hot.add(chunk.getKey() + ";" + chunk.getValue()));
        // -1 tells the client there is no further page.
        int next = asked.at() + PAGE < stays.size() ? asked.at() + PAGE : -1;
        Net.toPlayer(player, new PolisPayloads.LogSessions(text, stays.size(), next, asked.from(), bucket, histogram,
                rows, hot, true));
    }

    /**
     * One stay in full: its row, then its acts folded into runs of the same kind on the same thing,
     * each a journal line {@code from|polis.ui.act_<kind>|what|count|x|y|z|restored|to}, and its
     * chunks, each {@code chunkX;chunkZ;count}.
     */
    public void session(ServerPlayer player, String sessionId) {
        Sessions.Ref ref = Sessions.read(sessionId);
        // An unreadable id or someone else's ground is refused here, before any read is queued.
        if (ref == null || !mayRead(player, ref.holder())) {
            Net.toPlayer(player, new PolisPayloads.LogSession(String.valueOf(sessionId), "", List.of(), List.of(), 0, false));
            return;
        }
        ask(player, () -> find(ref, Set.of(ref.holder())), found -> {
            // The stay had no acts left to read: answered as ok but empty.
            if (found == null) {
                Net.toPlayer(player, new PolisPayloads.LogSession(sessionId, "", List.of(), List.of(), 0, true));
                return;
            }
            List<Act> acts = found.session().acts();
            List<String> runs = new ArrayList<>();
            int dropped = 0;
            Map<String, Integer> chunks = new LinkedHashMap<>();
            // The inner loop moves i forward, so this loop has no step of its own.
            for (int i = 0; i < acts.size(); ) {
                Act first = acts.get(i);
                int count = 0;
                int restored = 0;
                long last = first.at();
                // A run is the acts in a row of one kind on one thing.
                for (; i < acts.size() && acts.get(i).kind() == first.kind() && acts.get(i).what().equals(first.what()); i++) {
                    Act act = acts.get(i);
                    // count sums the acts' amounts; restored counts acts.
                    count += act.amount();
                    last = act.at();
                    if (found.restored().contains(act.seq())) restored++;
                    chunks.merge(act.chunkX() + ";" + act.chunkZ(), 1, Integer::sum);
                }
                // Runs past the limit are only counted, but their acts have already gone into the
                // chunk totals, so those cover the whole stay.
                if (runs.size() >= RUNS) {
                    dropped++;
                    continue;
                }
                runs.add(first.at() + "|polis.ui.act_" + first.kind().name().toLowerCase(Locale.ROOT) + "|"
                        + first.what().replace("|", " ") + "|" + count + "|" + first.x() + "|" + first.y() + "|"
                        + first.z() + "|" + restored + "|" + last);
            }
            List<String> chunkRows = new ArrayList<>();
            chunks.forEach((chunk, count) -> chunkRows.add(chunk + ";" + count));
            // find never returns a stay without acts, so the first act is there.
            String head = LogRows.row(LogRows.of(found.session(),
                    relationOf(acts.get(0).actor(), ref.holder()), found.restored()));
            Net.toPlayer(player, new PolisPayloads.LogSession(sessionId, head, runs, chunkRows, dropped, true));
        });
    }

    /**
     * The acts at one block over the last thirty days, newest first, each a day book row followed by
     * {@code restored;before;after}, and the net of what was put and taken there, each
     * {@code what;net}. Asked as {@code dimension;x;y;z}.
     */
    public void blockHistory(ServerPlayer player, String where) {
        String[] f = where == null ? new String[0] : where.split(";");
        int x, y, z;
        try {
            // A missing field throws ArrayIndexOutOfBoundsException, a RuntimeException, and is
            // answered like a bad number.
            x = Integer.parseInt(f[1].trim());
            y = Integer.parseInt(f[2].trim());
            z = Integer.parseInt(f[3].trim());
        } catch (RuntimeException unreadable) {
            Net.toPlayer(player, new PolisPayloads.BlockHistory(String.valueOf(where), List.of(), List.of(), false));
            return;
        }
        String dimension = f[0];
        UUID holder = holderAt(dimension, x, z);
        if (!mayRead(player, holder)) {
            Net.toPlayer(player, new PolisPayloads.BlockHistory(where, List.of(), List.of(), false));
            return;
        }
        long now = System.currentTimeMillis() / 1000L;
        // x >> 4 is floorDiv(x, 16), negatives included, so this box is the one chunk holding the
        // block; the exact block is matched after the read.
        Query query = Query.of(null, now - WINDOW, now).in(Set.of(dimension)).box(x >> 4, z >> 4, x >> 4, z >> 4);
        ask(player, () -> {
            List<Act> here = new ArrayList<>();
            for (Act act : book.reader().scanNow(query)) {
                if (act.x() == x && act.y() == y && act.z() == z) here.add(act);
            }
            return here;
        }, here -> {
            // Newest first by sequence, not by time.
            here.sort(Comparator.comparingLong(Act::seq).reversed());
            String holderName = holder == null ? "" : nameOf(holder).replace(";", " ");
            Set<Long> restored = book.restoredSeqs();
            List<String> rows = new ArrayList<>();
            Map<String, Integer> net = new LinkedHashMap<>();
            for (Act act : here) {
                int sign = act.kind().sign();
                // The net counts every act, including those past the row limit.
                if (sign != 0) net.merge(act.what(), sign * act.amount(), Integer::sum);
                // Only the rows are capped at HISTORY.
                if (rows.size() >= HISTORY) continue;
                // The day book's fields first, then the states: a row cut to the line bound loses only
                // their tail.
                rows.add(act.at() + ";" + Act.label(act.actor()) + ";" + act.kind().name() + ";" + act.x() + ";"
                        + act.y() + ";" + act.z() + ";" + act.what().replace(";", " ") + ";" + act.amount() + ";"
                        + holderName + ";" + act.dimension() + ";" + act.actor().kind().name() + ";"
                        + act.actor().type() + ";" + act.actor().personName().replace(";", " ") + ";" + act.flags()
                        + ";" + act.seq() + ";" + (restored.contains(act.seq()) ? 1 : 0) + ";" + act.before() + ";"
                        + act.after());
            }
            List<String> nets = new ArrayList<>();
            net.forEach((what, count) -> {
                // Things put and taken in equal measure are left out.
                if (count != 0) nets.add(what.replace(";", " ") + ";" + count);
            });
            Net.toPlayer(player, new PolisPayloads.BlockHistory(where, rows, nets, true));
        });
    }

    /**
     * One stay's acts read off the book, or null when there are none. Runs on the reader thread,
     * inside one of its jobs.
     */
    public Found find(Sessions.Ref ref, Set<UUID> holders) {
        List<Act> acts = new ArrayList<>();
        for (Act act : book.reader().scanNow(Query.of(holders, ref.from(), ref.to()).in(Set.of(ref.dimension())))) {
            if (ref.holds(act)) acts.add(act);
        }
        if (acts.isEmpty()) return null;
        // Time order, with the sequence settling acts of the same second.
        acts.sort(Comparator.comparingLong(Act::at).thenComparingLong(Act::seq));
        return new Found(new Sessions.Session(ref, List.copyOf(acts)), book.restoredSeqs());
    }

    /** A holder's name: a group's, a player's, a commons area's, or else its id. */
    public String nameOf(UUID holder) {
        Group group = state.groups.get(holder);
        if (group != null) return group.name();
        TrustProfile profile = state.profiles.get(holder);
        // A profile without a name falls through to the commons and then the bare id.
        if (profile != null && profile.name() != null) return profile.name();
        for (String row : land.commons().rows()) {
            String name = row.split(";", 2)[0];
            if (WatchService.commonsHolder(name).equals(holder)) return name;
        }
        return String.valueOf(holder);
    }

    /** Every tick: starts the next waiting read once the last has answered. */
    public void tick(MinecraftServer server) {
        // Nothing starts while a read is out, so reads run one at a time in the order asked.
        if (reading || queued.isEmpty()) return;
        Iterator<Runnable> next = queued.values().iterator();
        Runnable read = next.next();
        next.remove();
        read.run();
    }

    /** Queues a read for the player; the answer is built on the server thread if they are still here. */
    private <T> void ask(ServerPlayer player, Supplier<T> read, Consumer<T> answer) {
        // Removed first so a replaced request goes to the back of the line; put alone would keep
        // the old place.
        queued.remove(player.m_20148_());
        queued.put(player.m_20148_(), () -> {
            reading = true;
            // A failed read turns into null: the player gets no answer, but reading is cleared and
            // the queue moves on.
            Polis.later(book.reader().ask(read).handle((value, failed) -> failed == null ? value : null), value -> {
                reading = false;
                // A player who has gone since asking gets nothing.
                ServerPlayer live = LogAccess.current(player);
                if (value != null && live != null) answer.accept(value);
            });
        });
    }

    /** How a doer stands to the holder: own, member, guest or stranger; empty for no person or a machine. */
    private String relationOf(Actor actor, UUID holder) {
        UUID person = actor.person();
        // Machines and restores stand in no relation to a holder.
        if (person == null || actor.kind() == Actor.Kind.MACHINE || actor.kind() == Actor.Kind.RESTORE) return "";
        if (trespass.holderSide(person, holder)) return "own";
        Group group = state.groups.get(holder);
        if (group != null && group.isMember(person)) return "member";
        // A guest is anyone the charter names, citizen or visitor; whoever it does not name is a stranger.
        Charter charter = state.charters.get(holder);
        return charter != null && charter.names(person) ? "guest" : "stranger";
    }

    /** The holder of a place: its title's, or the commons area's. */
    private UUID holderAt(String dimension, int x, int z) {
        // floorDiv keeps negative blocks in the right chunk: x = -1 is chunk -1, not 0.
        int chunkX = Math.floorDiv(x, 16);
        int chunkZ = Math.floorDiv(z, 16);
        UUID holder = trespass.holderOf(land.heldAt(dimension, chunkX, chunkZ));
        // A commons area is looked up only where no title holds the chunk and the land answers for
        // it.
        if (holder != null || !land.answersFor(dimension, chunkX, chunkZ)) return holder;
        Commons.Area area = land.commons().at(dimension, chunkX, chunkZ);
        return area == null ? null : WatchService.commonsHolder(area.name());
    }

    /** A log query from its text, or null when a value will not read. */
    private static Asked parse(String text) {
        // A limit of -1 keeps trailing empty fields, and even empty text gives one field, so f[0]
        // is always there.
        String[] f = (text == null ? "" : text).split(";", -1);
        try {
            long now = System.currentTimeMillis() / 1000L;
            long to = f.length > 2 && !f[2].isBlank() ? Long.parseLong(f[2].trim()) : now;
            // Without a start, the span is the day up to its end.
            long from = f.length > 1 && !f[1].isBlank() ? Long.parseLong(f[1].trim()) : to - DAY;
            // A span wider than the window keeps its newest part.
            from = Math.max(from, to - WINDOW);
            // A negative page start becomes 0.
            int at = f.length > 3 && !f[3].isBlank() ? Math.max(0, Integer.parseInt(f[3].trim())) : 0;
            UUID person = f[0].isBlank() ? null : UUID.fromString(f[0].trim());
            // An end before the start does not read, as when an end under 2,592,000 s meets the
            // window floor.
            return from > to ? null : new Asked(person, from, to, at);
        } catch (IllegalArgumentException unreadable) {
            return null;
        }
    }
}
