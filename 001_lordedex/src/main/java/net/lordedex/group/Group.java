package net.lordedex.group;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A body of players with ranks, a treasury and an owner. Times are epoch milliseconds. The maps are
 * live: the services put into them directly.
 */
public final class Group {

    private UUID id;
    private String name = "";
    private UUID owner;
    private String ownerName = "";
    private long createdAt;
    private int treasury;
    /** Member to rank, in the order they joined. */
    private Map<UUID, GroupRole> roles = new LinkedHashMap<>();
    /** Member to name; it may still hold names of former members. */
    private Map<UUID, String> memberNames = new LinkedHashMap<>();
    /** Invited player to name. */
    private Map<UUID, String> invited = new LinkedHashMap<>();
    /** Who has been offered ownership, or null. */
    private UUID heir;
    private long successionWarned;
    // Figures filled in before each sync, not kept.
    private transient int upkeep;
    private transient int holdings;
    private transient long successionOpensAt;

    public Group() {}

    /** A new group, its founder as owner. */
    public Group(UUID id, String name, UUID owner, String ownerName, long createdAt) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.ownerName = ownerName;
        this.createdAt = createdAt;
        // The founder goes in through add, so roles and names hold the owner from the start.
        add(owner, ownerName, GroupRole.OWNER);
    }

    public UUID id() { return id; }
    public void id(UUID id) { this.id = id; }
    public String name() { return name; }
    public void name(String name) { this.name = name; }
    public UUID owner() { return owner; }
    public void owner(UUID owner) { this.owner = owner; }
    public String ownerName() { return ownerName; }
    public void ownerName(String ownerName) { this.ownerName = ownerName; }
    public long createdAt() { return createdAt; }
    public void createdAt(long createdAt) { this.createdAt = createdAt; }
    public int treasury() { return treasury; }
    public void treasury(int treasury) { this.treasury = treasury; }
    public UUID heir() { return heir; }
    public void heir(UUID heir) { this.heir = heir; }
    public long successionWarned() { return successionWarned; }
    public void successionWarned(long successionWarned) { this.successionWarned = successionWarned; }
    /** Coin due each 30-minute tax cycle. */
    public int upkeep() { return upkeep; }
    public void upkeep(int upkeep) { this.upkeep = upkeep; }
    /** Plots held. */
    public int holdings() { return holdings; }
    public void holdings(int holdings) { this.holdings = holdings; }
    public long successionOpensAt() { return successionOpensAt; }
    public void successionOpensAt(long successionOpensAt) { this.successionOpensAt = successionOpensAt; }

    public Map<UUID, GroupRole> roles() { return roles; }
    public Map<UUID, String> memberNames() { return memberNames; }
    public Map<UUID, String> invited() { return invited; }

    /** Enters a member; an invitation to them is used up. */
    public void add(UUID member, String name, GroupRole role) {
        // Putting an existing member only changes the rank; the LinkedHashMap keeps the first join
        // position, and with it seniority for successor.
        roles.put(member, role);
        memberNames.put(member, name);
        invited.remove(member);
    }

    /** The name is kept, so past mentions of the member still read. */
    public void remove(UUID member) {
        // Names and invitations are left as they are.
        roles.remove(member);
    }

    /** The member's rank, or null for someone outside. */
    public GroupRole roleOf(UUID member) {
        // A null member counts as outside without a map lookup.
        return member == null ? null : roles.get(member);
    }

    public boolean isMember(UUID member) {
        return member != null && roles.containsKey(member);
    }

    /** Whether the member may act in the group's name: the owner and the officers may. */
    public boolean canBind(UUID member) {
        GroupRole role = roleOf(member);
        // An outsider's null role gives false.
        return role == GroupRole.OWNER || role == GroupRole.OFFICER;
    }

    public int size() {
        return roles.size();
    }

    public void invite(UUID player, String name) {
        // Inviting again replaces the stored name.
        invited.put(player, name);
    }

    public void uninvite(UUID player) {
        invited.remove(player);
    }

    public boolean isInvited(UUID player) {
        return invited.containsKey(player);
    }

    /**
     * Who takes over when the owner stays away: the longest-standing officer, or null. It is worked
     * out from the roles alone, so the client reaches the same answer.
     */
    public UUID successor() {
        // The first officer in join order wins. The owner is never picked, and with no officer the
        // answer is null.
        for (Map.Entry<UUID, GroupRole> entry : roles.entrySet())
            if (entry.getValue() == GroupRole.OFFICER) return entry.getKey();
        return null;
    }

    public boolean successionOpen(long now) {
        // A zero time means no succession is scheduled.
        return successionOpensAt > 0 && now >= successionOpensAt;
    }

    /** Tax cycles the treasury covers; -1 when no tax is due. */
    public int runway() {
        // Whole cycles only: a treasury of 250 and an upkeep of 100 give 2.
        return upkeep <= 0 ? -1 : treasury / upkeep;
    }

    /** Whether the treasury cannot pay the next cycle. */
    public boolean treasuryShort() {
        // With no upkeep the treasury is never short.
        return upkeep > 0 && treasury < upkeep;
    }
}
