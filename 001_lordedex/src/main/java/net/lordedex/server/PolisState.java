package net.lordedex.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.lordedex.PolisMod;
import net.lordedex.group.Group;
import net.lordedex.land.Passage;
import net.lordedex.land.Title;
import net.lordedex.law.AtlasEntry;
import net.lordedex.law.Case;
import net.lordedex.law.Catch;
import net.lordedex.law.Charter;
import net.lordedex.law.Election;
import net.lordedex.law.Mark;
import net.lordedex.law.NamedArms;
import net.lordedex.law.Offence;
import net.lordedex.law.Parliament;
import net.lordedex.ledger.Contract;
import net.lordedex.market.Lot;
import net.lordedex.market.LotSale;
import net.lordedex.market.Order;
import net.lordedex.market.Trade;
import net.lordedex.money.Account;
import net.lordedex.post.Inbox;
import net.lordedex.reputation.TrustProfile;

/**
 * The whole saved world of Polis: one object whose public fields the services read and write
 * directly, saved as JSON in polis-state.json in the world folder. Every field that is not
 * transient is saved, so whatever a service keeps here comes back after a restart.
 */
public final class PolisState {

    private static final String FILE = "polis-state.json";
    /**
     * Lets NaN and infinities be written; without it Gson throws on them.
     */
    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();
    /**
     * Seven days in milliseconds.
     */
    private static final long WEEK_MILLIS = 604800000L;

    /** Moves on every change; players are resynced, and caches rebuilt, when it moves. */
    public long version;

    public Map<UUID, TrustProfile> profiles = new LinkedHashMap<>();
    public Map<UUID, Group> groups = new LinkedHashMap<>();
    public Map<UUID, Account> accounts = new LinkedHashMap<>();
    /**
     * Private fields are saved too: Gson writes every field that is not transient.
     */
    private Map<UUID, Inbox> inboxes = new LinkedHashMap<>();
    public Map<String, Contract> contracts = new LinkedHashMap<>();
    public long nextContractId = 1L;
    /** Archived contract ids with the archive version they were stamped at, and ids dropped since, likewise. */
    public Map<String, Long> archived = new LinkedHashMap<>();
    public Map<String, Long> archiveGone = new LinkedHashMap<>();
    public long archiveVersion;

    /** Titles by key. */
    public Map<String, Title> titles = new LinkedHashMap<>();
    /** The land book's version; moves whenever a title is added, changed or removed. */
    private long landVersion;
    /** Keys of removed titles, with the land version they went at, until every player has been sent them. */
    public Map<String, Long> landGone = new LinkedHashMap<>();

    public Map<UUID, Charter> charters = new LinkedHashMap<>();
    public long charterVersion;
    public long membershipVersion;
    public Map<Long, Offence> offences = new LinkedHashMap<>();
    public long nextOffenceId = 1L;
    public Map<Long, Passage> passages = new LinkedHashMap<>();
    public long nextPassageId = 1L;
    public Map<Long, Case> cases = new LinkedHashMap<>();

    public Map<Long, Mark> marks = new LinkedHashMap<>();
    public long nextMarkId = 1L;
    /** Bounties: offender to backer to coin staked. */
    public Map<UUID, Map<UUID, Integer>> bounties = new LinkedHashMap<>();
    public List<Catch> catches = new ArrayList<>();
    /** Reapers flying the hunt's flag. */
    public Set<UUID> flags = new LinkedHashSet<>();
    public Map<UUID, Long> flightCaught = new LinkedHashMap<>();
    public Map<UUID, Long> flightNoticed = new LinkedHashMap<>();
    public Map<UUID, Long> owingSeconds = new LinkedHashMap<>();

    /** The bench of judges and its ballot; the reaper roll and its ballot. */
    public Parliament parliament = new Parliament();
    public Election election = new Election();
    public Parliament reapers = new Parliament();
    public Election reaperBallot = new Election();

    /** Charted seeps by cleaned id, and the oil week's figures. */
    public Map<String, ChartedSeep> seeps = new LinkedHashMap<>();
    /** Start of the last week whose oil book was announced. */
    public long oilBookSaid;
    public long oilCrossed;
    public long oilByTrain;
    public long oilOutMb;
    /** Closed oil weeks, oldest first, and this week's haulers by name with the buckets they carried. */
    public List<OilIndex.Week> oilWeeks = new ArrayList<>();
    public Map<String, Long> haulers = new LinkedHashMap<>();

    /** Registered dark caches ("dim;x;y;z"), and when each was last filled, in drift-clock time. */
    public Set<String> cacheSites = new LinkedHashSet<>();
    public Map<String, Long> caches = new LinkedHashMap<>();
    public DriftClock drift = new DriftClock();

    public List<AtlasEntry> atlas = new ArrayList<>();
    /** Null until the named arms are first used. */
    public NamedArms.Book namedArms;
    public List<Trade> trades = new ArrayList<>();
    /** Resting market orders by id. */
    public Map<Long, Order> orders = new LinkedHashMap<>();
    public long nextOrderId = 1L;
    /** Per seller and good: the day and what was sold that day, for the market's fee. */
    public Map<UUID, Map<String, long[]>> feeDays = new LinkedHashMap<>();
    /** Freight jobs by term id. */
    public Map<String, FreightService.Job> freight = new LinkedHashMap<>();
    /** Who first reached each band of the Dark, and the bands each finder has yet to be cried for. */
    public Map<Integer, List<String>> firstReached = new LinkedHashMap<>();
    public Map<UUID, List<Integer>> firstToCry = new LinkedHashMap<>();

    private Map<Long, Lot> lots = new LinkedHashMap<>();
    private List<LotSale> lotSales = new ArrayList<>();
    public long nextLotId = 1L;

    /** Goods the porter holds: party to item id to count. */
    public Map<UUID, Map<String, Integer>> held = new LinkedHashMap<>();

    /** Coin in circulation: minted less burned. */
    private long circulation;
    /** This week's counts by kind, and the week (in whole weeks since the epoch) they belong to. */
    private Map<String, Long> thisWeek = new LinkedHashMap<>();
    private long week;

    /** Where this state is written; null once closed. */
    private transient Path file;

    /** The state saved in the world folder, or an empty one when there is none or it cannot be read. */
    public static PolisState load(MinecraftServer server) {
        Path file = server.m_129843_(LevelResource.f_78182_).resolve(FILE);
        PolisState state = null;
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // Gson gives null for an empty file, which falls through to an empty state.
                state = GSON.fromJson(in, PolisState.class);
            } catch (IOException | RuntimeException unreadable) {
                // The unreadable file is kept aside, since the empty state is written over it soon.
                Path aside = file.resolveSibling(FILE + ".unreadable");
                PolisMod.LOGGER.error("Polis: " + file + " could not be read; starting empty, the file is kept as "
                        + aside, unreadable);
                try {
                    // Copied rather than moved, so the original stays in place until the first
                    // save overwrites it.
                    Files.copy(file, aside, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException kept) {
                    PolisMod.LOGGER.error("Polis: " + file + " could not be kept aside", kept);
                }
            }
        }
        if (state == null) {
            state = new PolisState();
        }
        // Set after reading, since a transient field is never read back from the file.
        state.file = file;
        return state;
    }

    /** Writes the state; a write goes to a side file first, so a crash mid-write leaves the last save whole. */
    public void save() {
        if (file == null) {
            return;
        }
        // The side file lies in the same folder so the move can be atomic.
        Path temp = file.resolveSibling(FILE + ".tmp");
        try {
            try (Writer out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(this, out);
            }
            // Where the file system cannot move atomically this throws, and the old save stays
            // whole.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException failed) {
            // A failed save is only logged; the server goes on and the last whole save is kept.
            PolisMod.LOGGER.error("Polis: the state could not be written to " + file, failed);
        }
    }

    /**
     * Load keeps nothing open; closing only stops further writes, so a state left over from a
     * stopped server can never write over the world once it is opened again.
     */
    public void close() {
        file = null;
    }

    public void changed() {
        version++;
    }

    public long landVersion() {
        return landVersion;
    }

    /** Moves the land book on; returns the new version, to stamp the title changed or removed. */
    public long landMoved() {
        // Pre-increment, so the first title change is stamped 1 and 0 means nothing yet.
        return ++landVersion;
    }

    /** Forgets removals at or before {@code upTo}: every player has been sent them. */
    public void forgetGoneUpTo(long upTo) {
        // Removing through the values view removes the whole entries from landGone.
        landGone.values().removeIf(at -> at <= upTo);
    }

    /** The profile of a person, made on first sight; a non-null name is stamped on it. */
    public TrustProfile profile(UUID id, String name) {
        TrustProfile profile = profiles.get(id);
        if (profile == null) {
            profile = new TrustProfile(id, name);
            profiles.put(id, profile);
        } else if (name != null && !name.equals(profile.name())) {
            profile.name(name);
        }
        return profile;
    }

    public Inbox inbox(UUID id) {
        // Made on first ask, so merely asking adds a saved inbox; accounts work the same way.
        return inboxes.computeIfAbsent(id, who -> new Inbox());
    }

    public Account account(UUID id) {
        return accounts.computeIfAbsent(id, who -> new Account());
    }

    public void counted(String kind, long now) {
        counted(kind, now, 1);
    }

    /** Adds to this week's count of {@code kind}; the first count of a new week starts every count afresh. */
    public void counted(String kind, long now, int amount) {
        // Weeks are counted in whole weeks from the epoch, so each one starts on a Thursday at
        // 00:00 UTC.
        long at = Math.floorDiv(now, WEEK_MILLIS);
        if (at != week) {
            // Every kind's count is dropped when the week turns, not only this kind's.
            thisWeek.clear();
            week = at;
        }
        thisWeek.merge(kind, (long) amount, Long::sum);
    }

    /** This week's count of {@code kind}; zero when nothing has been counted yet this week. */
    public long countedThisWeek(String kind) {
        // A count from an earlier week reads as zero without being cleared.
        return Math.floorDiv(System.currentTimeMillis(), WEEK_MILLIS) == week ? thisWeek.getOrDefault(kind, 0L) : 0L;
    }

    public long circulation() {
        return circulation;
    }

    /** Coin minted (positive) or burned (negative); the circulation never goes below zero. */
    public void circulationMoved(int delta) {
        // Burning more than there is floors at zero: 5 moved by -8 gives 0.
        circulation = Math.max(0L, circulation + delta);
    }

    /** Everyone Polis has ever seen: the heads the coin is shared among. */
    public long people() {
        return profiles.size();
    }

    /** The standard: coin in circulation per head. */
    public long standard() {
        // Integer division: 1000 coin among 3 heads gives 333. With no heads, it divides by 1.
        return circulation / Math.max(1L, people());
    }

    /** The person is the party, or may bind the group that is. */
    public boolean speaksFor(UUID person, UUID party) {
        if (person == null || party == null) {
            return false;
        }
        if (person.equals(party)) {
            return true;
        }
        Group body = groups.get(party);
        return body != null && body.canBind(person);
    }

    /** The person is the party, or a member of the group that is. */
    public boolean standsFor(UUID person, UUID party) {
        if (person == null || party == null) {
            return false;
        }
        Group body = groups.get(party);
        return person.equals(party) || body != null && body.isMember(person);
    }

    /** The parties the person may act for: themselves first, then each group they may bind. */
    public List<UUID> partiesOf(UUID person) {
        List<UUID> parties = new ArrayList<>();
        // The person comes first even when they bind no group.
        parties.add(person);
        for (Group body : groups.values()) {
            if (body.canBind(person)) {
                parties.add(body.id());
            }
        }
        return parties;
    }

    /** Whether {@code a} stands on {@code b}'s side: the same party, a member of group b, or in a group with b. */
    public boolean sameSide(UUID a, UUID b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        // Group ids are checked only as b, so a group is not on its member's side; callers wanting
        // either way must ask both orders.
        Group body = groups.get(b);
        if (body != null && body.isMember(a)) {
            return true;
        }
        // Two players sharing any group are on the same side; this walks every group.
        for (Group group : groups.values()) {
            if (group.isMember(a) && group.isMember(b)) {
                return true;
            }
        }
        return false;
    }

    public Map<Long, Lot> lots() {
        return lots;
    }

    public List<LotSale> lotSales() {
        return lotSales;
    }

    /**
     * The clock the drift and the caches run on: wall time, less every span a calm stopped it.
     * A calm is observed as it is announced; a calm already under way when first seen stops the
     * clock only from then, so the clock never runs backwards.
     */
    public static final class DriftClock {
        /** Milliseconds the clock stood still in calms already folded in. */
        private long stood;
        /** The calm as last announced, or zeros when there is none. */
        private long saidSince;
        private long saidUntil;
        /** The part of that calm that stops the clock: from when it was first seen, at the latest. */
        private long calmSince;
        private long calmUntil;

        /** The drift-clock time at wall time {@code wall}. */
        public long now(long wall) {
            // Example: with nothing stood before and a calm from 100 to 160, wall 130 gives 100
            // and wall 200 gives 140.
            return wall - stood - stoodInCalm(wall);
        }

        /** Takes in the calm in force; a calm from 0 to 0 is none. Says whether anything changed. */
        public boolean observe(long since, long until, long now) {
            // A start at or below zero, or an end not after the start, means no calm.
            boolean none = since <= 0L || until <= since;
            // The same calm announced again changes nothing.
            if (none ? saidSince == 0L && saidUntil == 0L : since == saidSince && until == saidUntil) {
                return false;
            }
            // The time stood so far in the old calm is folded in before it is replaced, so it is
            // neither lost nor counted twice.
            stood += stoodInCalm(now);
            saidSince = none ? 0L : since;
            saidUntil = none ? 0L : until;
            // A calm from 100 to 200 first seen at 150 stops the clock only from 150 to 200, so
            // the clock never steps back.
            calmSince = none ? 0L : Math.max(since, now);
            // The end is kept no earlier than the start, so the stopped span is never negative.
            calmUntil = none ? 0L : Math.max(until, calmSince);
            return true;
        }

        /** When the calm in force ends, or 0 when there is none. */
        public long calmEnds(long wall) {
            return calm(wall) ? calmUntil : 0L;
        }

        public boolean calm(long wall) {
            // Half-open: the calm is no longer in force at its end.
            return calmSince > 0L && wall >= calmSince && wall < calmUntil;
        }

        /** How long the calm observed last has stopped the clock by {@code wall}. */
        private long stoodInCalm(long wall) {
            // Capped at the calm's end, so a finished calm stops the clock for its full span and
            // no more.
            return calmSince <= 0L || wall <= calmSince ? 0L : Math.min(wall, calmUntil) - calmSince;
        }
    }
}
