package net.lordedex.reputation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A person's record: what they signed, kept and broke, who vouches for them, and how long they
 * have been about. Times are epoch milliseconds, play time in seconds. The vouch maps (id to name)
 * are live: the services put into them directly.
 */
public final class TrustProfile {

    private UUID player;
    private String name = "";
    private int signed;
    private int fulfilled;
    private int breached;
    private int vouchBurns;
    private Map<UUID, String> vouchers = new LinkedHashMap<>();
    private Map<UUID, String> vouchedFor = new LinkedHashMap<>();
    private Map<UUID, String> vouchOffers = new LinkedHashMap<>();
    private long firstSeen;
    private long lastSeen;
    private long played;
    private long digestAt;
    private boolean welcomed;
    private boolean lootExplained;
    /** Those this person kept a contract with. */
    private Set<UUID> keptWith = new LinkedHashSet<>();
    /** When each breach fell, and those of them that fell while the person was away. */
    private List<Long> breaches = new ArrayList<>();
    private List<Long> awayBreaches = new ArrayList<>();
    // The standing, filled in fresh for each sync rather than kept.
    private transient int convictions;
    private transient int marks;
    private transient int killings;
    private transient int caught;
    /**
     * Transient, so never saved. It holds only what the last sync put in.
     */
    private transient Map<UUID, String> vouchersShown = new LinkedHashMap<>();

    /**
     * For Gson. Player is left null, and counts and times at 0.
     */
    public TrustProfile() {}

    /** A profile for someone with no record yet. */
    public TrustProfile(UUID player, String name) {
        this.player = player;
        this.name = name;
    }

    public UUID player() { return player; }
    public void player(UUID player) { this.player = player; }
    public String name() { return name; }
    public void name(String name) { this.name = name; }
    public int signed() { return signed; }
    public void signed(int signed) { this.signed = signed; }
    public int fulfilled() { return fulfilled; }
    public void fulfilled(int fulfilled) { this.fulfilled = fulfilled; }
    public int breached() { return breached; }
    public void breached(int breached) { this.breached = breached; }
    public int vouchBurns() { return vouchBurns; }
    public void vouchBurns(int vouchBurns) { this.vouchBurns = vouchBurns; }
    public int convictions() { return convictions; }
    public void convictions(int convictions) { this.convictions = convictions; }
    public int marks() { return marks; }
    public void marks(int marks) { this.marks = marks; }
    public int killings() { return killings; }
    public void killings(int killings) { this.killings = killings; }
    public int caught() { return caught; }
    public void caught(int caught) { this.caught = caught; }

    /** Accepted vouches. */
    public Map<UUID, String> vouchers() { return vouchers; }
    public Map<UUID, String> vouchedFor() { return vouchedFor; }
    public Map<UUID, String> vouchOffers() { return vouchOffers; }

    /** The vouches that count right now, the ones shown to others. */
    public Map<UUID, String> vouchersShown() { return vouchersShown; }

    /**
     * The map given is kept, not copied, and changes to it show here.
     */
    public void vouchersShown(Map<UUID, String> vouchersShown) { this.vouchersShown = vouchersShown; }

    public long firstSeen() { return firstSeen; }
    public long lastSeen() { return lastSeen; }
    public void lastSeen(long lastSeen) { this.lastSeen = lastSeen; }
    /** Seconds played while awake. */
    public long played() { return played; }
    public long digestAt() { return digestAt; }
    public void digestAt(long digestAt) { this.digestAt = digestAt; }

    /** A login. */
    public void arrived(long now) {
        // 0 means never seen. The first login or play credit sets it, and later ones leave it.
        if (firstSeen <= 0) firstSeen = now;
        lastSeen = now;
    }

    public void played(long now, int seconds) {
        // Play credit can come before any login and still sets the first sighting.
        if (firstSeen <= 0) firstSeen = now;
        played += seconds;
    }

    /** Play time never falls below what the game itself counted. */
    public void playedAtLeast(long seconds) {
        // Only raises. 500 kept and 480 counted leaves 500.
        played = Math.max(played, seconds);
    }

    /** Whether the welcome is still owed; asking gives it, so it is owed only once. */
    public boolean welcome() {
        // Flips on the first ask, so a second call returns false whether or not the welcome was
        // shown.
        boolean owed = !welcomed;
        welcomed = true;
        return owed;
    }

    /** Whether the loot rules are still to be explained; asking explains them. */
    public boolean explainLoot() {
        boolean owed = !lootExplained;
        lootExplained = true;
        return owed;
    }

    public Set<UUID> keptWith() { return keptWith; }

    /** Notes a breach: counts it, and stamps it for the pact record. */
    public void breach(long at, boolean away) {
        breached++;
        // Nothing here trims the stamps, so the since counts scan every breach ever noted.
        breaches.add(at);
        // An away breach goes in both lists, so awayBreachesSince never exceeds breachesSince for
        // the same time.
        if (away) awayBreaches.add(at);
    }

    public int breachesSince(long since) {
        return since(breaches, since);
    }

    public int awayBreachesSince(long since) {
        return since(awayBreaches, since);
    }

    private static int since(List<Long> stamps, long since) {
        int count = 0;
        // Inclusive, so a breach stamped exactly at since counts.
        for (long at : stamps) if (at >= since) count++;
        return count;
    }
}
