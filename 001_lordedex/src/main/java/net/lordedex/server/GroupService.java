/*
 * Manages groups kept in the shared PolisState. It covers founding a group for a fee, inviting and
 * removing members, toggling officer roles, and handing ownership over by offer or by succession.
 * It also moves coin in and out of the group account and dissolves a group once nothing still ties
 * it down. Each public action checks its conditions in turn and returns a failed Result with a
 * message key at the first one that fails. Joining, leaving, removal, offers and hand-overs bump
 * state.membershipVersion. The ledger and tolls services are supplied after construction through
 * their setters.
 */
package net.lordedex.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.group.Group;
import net.lordedex.group.GroupRole;
import net.lordedex.land.Passage;
import net.lordedex.land.Title;
import net.lordedex.law.Case;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.money.Currency;
import net.lordedex.post.Link;
import net.lordedex.reputation.TrustProfile;

/**
 * Groups: bodies that can hold money, goods and ground, and be parties to contracts.
 *
 * <p>{@link #disband Disbanding} is refused while a contract the group is party to is in force,
 * and while the group still owes for a toll.
 */
public final class GroupService {
    /**
     * Longest group name allowed after cleaning, in characters; found reports the allowed range as
     * 1 to this.
     */
    public static final int MAX_NAME = 24;
    /**
     * Base founding price, multiplied by the currency standard's index in foundCost.
     */
    public static final int FOUND_COST = 64;
    /**
     * Cap on groups one player may own. It is enforced when founding, and again whenever ownership
     * would pass to someone through transfer, takeOver or succeed.
     */
    private static final int MAX_OWNED = 4;
    /**
     * Cap on pending invitations per group; a declined or withdrawn invitation frees its slot.
     */
    private static final int MAX_INVITED = 64;

    private final MinecraftServer server;
    private final PolisState state;
    /**
     * Null until ledger(...) is called; while null, disband voids no drafts.
     */
    private LedgerService ledger;     // set once the services exist
    /**
     * Null until tolls(...) is called; while null, forgiveOwedToIt returns without doing anything.
     */
    private TollService tolls;        // used when disbanding to forgive tolls owed to the group
    /**
     * Time of the last successionPass that actually ran, in epoch milliseconds. It starts at 0, so
     * the first pass runs.
     */
    private long lastSuccessionPass;

    /**
     * Seven days in milliseconds: how far ahead of succession opening the owner starts to be
     * warned.
     */
    private static final long WEEK_MILLIS = 604800000L;
    /**
     * Thresholds for noticing draws from a group. The two coin values are multiplied by the
     * currency index; the two goods values are plain item counts.
     */
    private static final int TRIVIAL_COIN = 16;
    private static final int LARGE_COIN = 1024;
    private static final int TRIVIAL_GOODS = 64;
    private static final int LARGE_GOODS = 1024;

    /**
     * Leaves ledger and tolls unset; they are supplied afterwards through the two setters below.
     */
    public GroupService(MinecraftServer server, PolisState state) {
        this.server = server;
        this.state = state;
    }

    public void ledger(LedgerService contracts) {
        this.ledger = contracts;
    }

    public void tolls(TollService roads) {
        this.tolls = roads;
    }

    // ----- founding ------------------------------------------------------------------------------

    public Result found(ServerPlayer founder, String name) {
        // The name is cleaned first, so the length check and both clash checks below all see the
        // same form.
        String trimmed = Naming.clean(name);
        if (trimmed.isEmpty() || trimmed.length() > MAX_NAME) {
            return Result.fail("polis.err.group_name", 1, MAX_NAME);
        }
        // Clashes are tested with Naming.same against existing groups and then against known
        // people, so a new name must be distinct from both.
        if (byName(trimmed) != null) {
            return Result.fail("polis.err.group_exists", trimmed);
        }
        if (personNamed(trimmed)) {
            return Result.fail("polis.err.group_name_taken", trimmed);
        }
        // Counts only groups where the founder is the recorded owner, not groups they merely
        // belong to.
        if (owned(founder.m_20148_()) >= MAX_OWNED) {
            return Result.fail("polis.err.group_limit", MAX_OWNED);
        }
        // The fee follows the current standard: an index of 3 makes it 64 * 3 = 192. It is burned
        // from the founder's purse rather than paid to anyone. A short purse fails with both the
        // balance and the price.
        int cost = foundCost(Currency.index(state.standard()));
        if (!Purse.burn(state, founder.m_20148_(), cost, "polis.move.found", trimmed)) {
            return Result.fail("polis.err.found_short",
                    Currency.format(Purse.balance(state, founder.m_20148_())), Currency.format(cost));
        }
        // The group gets a fresh random id and records the founder as owner with the founding
        // time. successionOpensAt later uses that time as a floor for the owner's last sighting.
        Group group = new Group(UUID.randomUUID(), trimmed, founder.m_20148_(),
                founder.m_36316_().getName(), System.currentTimeMillis());
        state.groups.put(group.id(), group);

        Herald.cry(List.of(), ChatFormatting.GOLD, "", "polis.chat.group_founded",
                founder.m_36316_().getName(), trimmed);
        Milestones.award(founder, Milestone.GROUP_FOUNDED);
        return Result.ok("polis.msg.group_founded", trimmed, Currency.format(cost));
    }

    /** The founding cost scales with the index of the current currency standard. */
    public static int foundCost(int index) {
        return FOUND_COST * index;
    }

    /** Group names may not clash with the names of known people. */
    private boolean personNamed(String name) {
        // Profiles without a recorded name are skipped rather than compared.
        for (TrustProfile profile : state.profiles.values()) {
            if (profile.name() != null && Naming.same(profile.name(), name)) {
                return true;
            }
        }
        return false;
    }

    private int owned(UUID player) {
        int count = 0;
        for (Group group : state.groups.values()) {
            if (player.equals(group.owner())) {
                count++;
            }
        }
        return count;
    }

    // ----- membership ----------------------------------------------------------------------------

    public Result invite(ServerPlayer actor, UUID groupId, String targetName) {
        Group group = state.groups.get(groupId);
        // canBind gates inviting; promote and remove treat OFFICER as a role below the owner.
        if (group == null || !group.canBind(actor.m_20148_())) {
            return Result.fail("polis.err.group_not_officer");
        }
        // Only online players can be invited.
        ServerPlayer target = server.m_6846_().m_11255_(targetName);
        // A null lookup covers both a name nobody has and a player who is not on the server.
        if (target == null) {
            return Result.fail("polis.err.not_online", targetName);
        }
        if (group.isMember(target.m_20148_())) {
            return Result.fail("polis.err.group_already_member", targetName);
        }
        // A second invitation to the same player is refused rather than refreshed.
        if (group.isInvited(target.m_20148_())) {
            return Result.fail("polis.err.group_already_invited", targetName);
        }
        if (group.invited().size() >= MAX_INVITED) {
            return Result.fail("polis.err.group_invites_full", MAX_INVITED);
        }
        // The display name is stored with the invitation so remove can later find and withdraw it
        // by name.
        group.invite(target.m_20148_(), target.m_36316_().getName());
        // The target is pinged only if this inviter has not recently raised the same key for the
        // same target. The invitation itself is recorded either way.
        if (!Herald.saidRecently(actor.m_20148_(), "group_invite:" + target.m_20148_())) {
            Herald.chat(target.m_20148_(), ChatFormatting.GOLD,
                    "polis.chat.group_invited", group.name());
        }
        return Result.ok("polis.msg.group_invited", targetName);
    }

    public Result accept(ServerPlayer actor, UUID groupId) {
        Group group = state.groups.get(groupId);
        // Only a player holding an invitation may join, and they always enter with the MEMBER
        // role.
        if (group == null || !group.isInvited(actor.m_20148_())) {
            return Result.fail("polis.err.group_not_invited");
        }
        group.add(actor.m_20148_(), actor.m_36316_().getName(), GroupRole.MEMBER);
        state.membershipVersion++;

        Herald.tell(actor.m_20148_(), ChatFormatting.GOLD, Link.group(group.id()),
                "polis.chat.group_joined", group.name());
        Herald.tellOfficers(group.id(), ChatFormatting.GRAY, Link.group(group.id()),
                "polis.chat.group_accepted", actor.m_36316_().getName(), group.name());
        Milestones.award(actor, Milestone.GROUP_JOINED);
        return Result.ok("polis.msg.group_joined", group.name());
    }

    public Result decline(ServerPlayer actor, UUID groupId) {
        Group group = state.groups.get(groupId);
        if (group == null || !group.isInvited(actor.m_20148_())) {
            return Result.fail("polis.err.group_not_invited");
        }
        // Declining just drops the invitation; no one else is told.
        group.uninvite(actor.m_20148_());
        return Result.ok("polis.msg.group_declined", group.name());
    }

    /** Pending invitations of a player, as "id;name" rows. */
    public List<String> invitationsFor(UUID player) {
        // Rows follow the iteration order of state.groups; a player with no invitations gets an
        // empty list.
        List<String> rows = new ArrayList<>();
        for (Group group : state.groups.values()) {
            if (group.isInvited(player)) {
                rows.add(group.id() + ";" + group.name());
            }
        }
        return rows;
    }

    // ----- roles ---------------------------------------------------------------------------------

    public Result promote(ServerPlayer actor, UUID groupId, String targetName) {
        Group group = state.groups.get(groupId);
        // Only the owner may change roles; officers cannot promote each other.
        if (group == null || !actor.m_20148_().equals(group.owner())) {
            return Result.fail("polis.err.group_not_owner");
        }
        UUID target = findMember(group, targetName);
        if (target == null) {
            return Result.fail("polis.err.group_not_member", targetName);
        }
        GroupRole current = group.roleOf(target);
        if (current == GroupRole.OWNER) {
            return Result.fail("polis.err.group_owner_fixed");
        }
        // Promotion toggles: a MEMBER becomes OFFICER and an OFFICER goes back to MEMBER, so
        // calling it twice undoes it. The OWNER role was refused just above.
        GroupRole next = (current == GroupRole.OFFICER) ? GroupRole.MEMBER : GroupRole.OFFICER;
        // The role map is written directly, and membershipVersion is left as it is.
        group.roles().put(target, next);

        Herald.tell(target, ChatFormatting.GOLD, Link.group(group.id()),
                next == GroupRole.OFFICER ? "polis.chat.group_promoted" : "polis.chat.group_demoted",
                group.name());
        return Result.ok(next == GroupRole.OFFICER ? "polis.msg.group_promoted" : "polis.msg.group_demoted",
                targetName);
    }

    /** Removes a member, or withdraws a pending invitation under that name. */
    public Result remove(ServerPlayer actor, UUID groupId, String targetName) {
        Group group = state.groups.get(groupId);
        if (group == null || !group.canBind(actor.m_20148_())) {
            return Result.fail("polis.err.group_not_officer");
        }
        // Members are matched case-insensitively by stored name; only a miss falls back to the
        // invitation list.
        UUID target = findMember(group, targetName);
        if (target == null) {
            // Not a member: perhaps a pending invitation.
            UUID asked = findInvited(group, targetName);
            if (asked == null) {
                return Result.fail("polis.err.group_not_member", targetName);
            }
            group.uninvite(asked);
            return Result.ok("polis.msg.group_invite_withdrawn", targetName);
        }
        if (target.equals(group.owner())) {
            return Result.fail("polis.err.group_owner_fixed");
        }
        // An officer removes members, but only the owner removes an officer.
        if (group.roleOf(target) == GroupRole.OFFICER && !actor.m_20148_().equals(group.owner())) {
            return Result.fail("polis.err.group_not_owner");
        }
        // The removed player is told unless this actor recently raised the same removal, which
        // keeps repeated removes quiet.
        group.remove(target);
        state.membershipVersion++;
        if (!Herald.saidRecently(actor.m_20148_(), "group_remove:" + target)) {
            Herald.tell(target, ChatFormatting.RED, "", "polis.chat.group_removed", group.name());
        }
        return Result.ok("polis.msg.group_member_removed", targetName);
    }

    public Result leave(ServerPlayer actor, UUID groupId) {
        Group group = state.groups.get(groupId);
        if (group == null || !group.isMember(actor.m_20148_())) {
            return Result.fail("polis.err.group_not_member", actor.m_36316_().getName());
        }
        // The owner cannot simply leave; ownership must first pass to someone else through
        // transfer and takeOver, or succeed.
        if (actor.m_20148_().equals(group.owner())) {
            return Result.fail("polis.err.group_owner_leave");
        }
        group.remove(actor.m_20148_());
        state.membershipVersion++;
        Herald.tellOfficers(group.id(), ChatFormatting.GRAY, Link.group(group.id()),
                "polis.chat.group_departed", actor.m_36316_().getName(), group.name());
        return Result.ok("polis.msg.group_left", group.name());
    }

    // ----- disbanding ----------------------------------------------------------------------------

    public Result disband(ServerPlayer actor, UUID groupId) {
        Group group = state.groups.get(groupId);
        if (group == null || !actor.m_20148_().equals(group.owner())) {
            return Result.fail("polis.err.group_not_owner");
        }
        // A group cannot be dissolved while a contract with it is in force.
        if (hasLiveObligations(groupId)) {
            return Result.fail("polis.err.group_bound");
        }
        // Every blocking check runs before anything is changed, so a refused disband leaves the
        // group as it was. The order is active contracts, tolls the group still owes, titles it
        // holds, open complaints it brought, coin, then goods.
        if (owesForRoads(groupId)) {
            return Result.fail("polis.err.group_owes");
        }
        if (holdsGround(groupId)) {
            return Result.fail("polis.err.group_holds_land");
        }
        // Open complaints brought by the group must be settled first.
        if (accusingSomeone(groupId)) {
            return Result.fail("polis.err.group_accusing");
        }
        // The account must be empty, or its money would vanish with the group.
        if (Purse.balance(state, groupId) > 0) {
            return Result.fail("polis.err.group_holds_coin",
                    Currency.format(Purse.balance(state, groupId)));
        }
        // Goods held for the group block dissolution as well; the message reports them as a count.
        if (Porter.held(state, groupId) > 0) {
            return Result.fail("polis.err.group_holds_goods", Porter.held(state, groupId));
        }

        // Drafts naming the group are voided by the owner, and tolls owed to it are forgiven.
        voidDraftsNaming(actor, groupId);
        forgiveOwedToIt(group);
        // Removing the map entry is what dissolves the group. The Group object is still used below
        // for its name and role holders.
        state.groups.remove(groupId);

        // The group's charter goes with it.
        if (state.charters.remove(groupId) != null) {
            // The charter version moves only if a charter was actually removed.
            state.charterVersion++;
        }

        // Its unsettled offences are dropped.
        state.offences.values().removeIf(offence -> groupId.equals(offence.holder()) && !offence.settled());

        // Every role holder, the owner included, is told; the recipient list is a copy of the role
        // map's keys.
        Herald.cry(new ArrayList<>(group.roles().keySet()), ChatFormatting.GRAY, "",
                "polis.chat.group_disbanded", group.name());
        return Result.ok("polis.msg.group_disbanded", group.name());
    }

    /** Whether the group still owes on an unsettled passage. */
    private boolean owesForRoads(UUID groupId) {
        // A passage blocks only while it is unsettled, names the group as payer and still has
        // something owed.
        for (Passage passage : state.passages.values()) {
            if (!passage.settled() && groupId.equals(passage.payer()) && passage.owed() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forgives the tolls owed to a group being dissolved. Unlike what the group owes, this does
     * not block disbanding.
     */
    private void forgiveOwedToIt(Group group) {
        if (tolls == null) {
            return;
        }
        // Tell each payer once, however many passages were written off.
        Set<UUID> told = new LinkedHashSet<>();
        // tolls.forgiveOwedTo returns the written-off passages. A payer with several of them
        // enters the set once, and the set keeps first-seen order.
        for (Passage written : tolls.forgiveOwedTo(group.id())) {
            told.add(written.payer());
        }
        for (UUID payer : told) {
            Herald.chat(payer, ChatFormatting.GRAY, "polis.chat.toll_forgiven", group.name());
        }
    }

    /** Voids the draft contracts the group is a party to, on behalf of the acting owner. */
    private void voidDraftsNaming(ServerPlayer actor, UUID groupId) {
        if (ledger == null) {
            return;
        }
        // A copy is walked so that voiding contracts inside the loop cannot disturb the map being
        // iterated. Only DRAFT contracts are voided here, since ACTIVE ones already blocked the
        // disband.
        for (Contract contract : new ArrayList<>(state.contracts.values())) {
            if (contract.state() == ContractState.DRAFT && contract.isParty(groupId)) {
                ledger.voidOnBehalf(contract, actor);
            }
        }
    }

    /** Offers the group to one of its members, who becomes owner on taking it over. */
    public Result transfer(ServerPlayer actor, UUID groupId, String targetName) {
        Group group = state.groups.get(groupId);
        if (group == null || !actor.m_20148_().equals(group.owner())) {
            return Result.fail("polis.err.group_not_owner");
        }
        // The offer goes to an existing member found by name. It only records them as heir; the
        // owner does not change until that member calls takeOver.
        UUID target = findMember(group, targetName);
        if (target == null) {
            return Result.fail("polis.err.group_not_member", targetName);
        }
        if (target.equals(group.owner())) {
            return Result.fail("polis.err.group_owner_fixed");
        }
        // The target's ownership count is checked now and again in takeOver, because it may grow
        // in between.
        if (owned(target) >= MAX_OWNED) {
            return Result.fail("polis.err.group_limit_them", targetName, MAX_OWNED);
        }
        // A new offer replaces any earlier one, since the group holds a single heir.
        group.heir(target);
        state.membershipVersion++;
        Herald.chat(target, ChatFormatting.GOLD,
                "polis.chat.group_offered", group.name(), group.ownerName());
        // Reports the stored member name, falling back to the name as typed.
        return Result.ok("polis.msg.group_offered", group.name(), group.memberNames().getOrDefault(target, targetName));
    }

    /** Withdraws a pending ownership offer. */
    public Result withdrawOffer(ServerPlayer actor, UUID groupId) {
        Group group = state.groups.get(groupId);
        if (group == null || !actor.m_20148_().equals(group.owner())) {
            return Result.fail("polis.err.group_not_owner");
        }
        if (group.heir() == null) {
            return Result.fail("polis.err.group_no_offer");
        }
        group.heir(null);
        state.membershipVersion++;
        return Result.ok("polis.msg.group_offer_withdrawn", group.name());
    }

    /** Accepts a pending ownership offer. */
    public Result takeOver(ServerPlayer actor, UUID groupId) {
        Group group = state.groups.get(groupId);
        // The offer is honoured only for the recorded heir while they are still a member; an heir
        // who has left is refused.
        if (group == null || !actor.m_20148_().equals(group.heir())
                || !group.isMember(actor.m_20148_())) {
            return Result.fail("polis.err.group_no_offer");
        }
        if (owned(actor.m_20148_()) >= MAX_OWNED) {
            return Result.fail("polis.err.group_limit", MAX_OWNED);
        }
        handOver(group, actor.m_20148_(), "polis.chat.group_transferred");
        return Result.ok("polis.msg.group_transferred", group.name(), group.ownerName());
    }

    /** Lets the named successor take the group once the owner has been away long enough. */
    public Result succeed(ServerPlayer actor, UUID groupId) {
        Group group = state.groups.get(groupId);
        // Only the named successor may claim the group this way, and no offer from the owner is
        // needed.
        if (group == null || !actor.m_20148_().equals(group.successor())) {
            return Result.fail("polis.err.group_not_successor");
        }
        long now = System.currentTimeMillis();
        long opens = successionOpensAt(group, now);
        // A zero from successionOpensAt means succession cannot happen at all. Otherwise the
        // waiting period must have run out by now.
        if (opens <= 0 || now < opens) {
            return Result.fail("polis.err.group_owner_here");
        }
        if (owned(actor.m_20148_()) >= MAX_OWNED) {
            return Result.fail("polis.err.group_limit", MAX_OWNED);
        }
        handOver(group, actor.m_20148_(), "polis.chat.group_succeeded");
        return Result.ok("polis.msg.group_transferred", group.name(), group.ownerName());
    }

    /**
     * Makes next the owner. The previous owner is demoted to OFFICER and next gets OWNER in the
     * roles map. Owner and ownerName are updated, any pending offer is cleared and the warning
     * stamp is reset. If next has no stored member name, ownerName stays as it was.
     */
    private void handOver(Group group, UUID next, String said) {
        UUID previous = group.owner();
        if (previous != null) {
            // The previous owner stays on as an officer.
            group.roles().put(previous, GroupRole.OFFICER);
        }
        group.roles().put(next, GroupRole.OWNER);
        group.owner(next);
        group.ownerName(group.memberNames().getOrDefault(next, group.ownerName()));
        group.heir(null);
        // Reset the succession warning for the new owner.
        group.successionWarned(0L);
        state.membershipVersion++;
        // Sent to every role holder after the change, so the message names the new owner.
        Herald.cry(new ArrayList<>(group.roles().keySet()), ChatFormatting.GOLD,
                Link.group(group.id()), said, group.name(), group.ownerName());
    }

    /** When succession opens for the group, or 0 if it cannot. */
    public long successionOpensAt(Group group, long now) {
        // A missing owner, a missing successor, or an owner online right now each give 0.
        if (group.owner() == null || group.successor() == null || Presence.online(group.owner())) {
            return 0L;
        }
        // Count from the later of the owner's last sighting and the group's founding.
        long seen = Math.max(Presence.lastSeen(group.owner()), group.createdAt());
        // Example: an owner last seen at time T, in a group founded before T, opens succession at
        // T plus successionMillis from Presence's clocks. For a group founded after that sighting,
        // the founding time replaces T.
        return seen + Presence.clocks().successionMillis();
    }

    /** Warns owners whose succession opens within a week; runs at most once a minute. */
    public boolean successionPass(long now) {
        // Throttled to one run per 60,000 ms; a call inside that window returns false without
        // touching anything.
        if (now - lastSuccessionPass < 60_000) {
            return false;
        }
        lastSuccessionPass = now;
        boolean changed = false;
        for (Group group : state.groups.values()) {
            long opens = successionOpensAt(group, now);
            // Warns only within the last week before opening. After a warning, successionWarned is
            // later than the owner's lastSeen until the owner is seen again, so each absence
            // produces one warning. A hand-over resets the stamp to 0.
            if (opens > 0 && now >= opens - WEEK_MILLIS
                    && now < opens && group.successionWarned() < Presence.lastSeen(group.owner())) {
                Herald.remind(group.owner(), ChatFormatting.GOLD, Link.group(group.id()),
                        "polis.chat.group_succession_soon", group.name(),
                        String.valueOf(Math.max(1L, (opens - now) / 86400000L)));
                group.successionWarned(now);
                changed = true;
            }
        }
        // True when any owner was warned and so a group's warning stamp changed.
        return changed;
    }

    /**
     * Any title naming the group as owner blocks disbanding.
     */
    private boolean holdsGround(UUID groupId) {
        for (Title title : state.titles.values()) {
            if (groupId.equals(title.owner())) {
                return true;
            }
        }
        return false;
    }

    // ----- open obligations ----------------------------------------------------------------------

    private boolean accusingSomeone(UUID groupId) {
        // Only open cases with the group as complainant count; open cases against it do not block.
        for (Case complaint : state.cases.values()) {
            if (complaint.open() && groupId.equals(complaint.complainant())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only ACTIVE contracts block; drafts are voided during disband instead.
     */
    private boolean hasLiveObligations(UUID groupId) {
        for (Contract contract : state.contracts.values()) {
            if (contract.state() == ContractState.ACTIVE && contract.isParty(groupId)) {
                return true;
            }
        }
        return false;
    }

    // ----- the group account ---------------------------------------------------------------------

    public Result deposit(ServerPlayer actor, UUID groupId, int amount) {
        Group group = state.groups.get(groupId);
        // Any member may pay in, whereas withdraw requires canBind.
        if (group == null || !group.isMember(actor.m_20148_())) {
            return Result.fail("polis.err.group_not_member", actor.m_36316_().getName());
        }
        if (amount <= 0) {
            return Result.fail("polis.err.positive_values");
        }
        // Check the account can take the amount before taking it from the player.
        if (!Purse.canReceive(state, groupId, amount)) {
            return Result.fail("polis.err.account_full", group.name());
        }
        // spend takes the coin from the player and reports false when they are short. The credit
        // to the group runs only after it succeeds.
        if (!Purse.spend(state, actor, amount, "polis.move.sent", group.name())) {
            return Result.fail("polis.err.not_enough_money", Currency.format(amount));
        }
        Purse.credit(state, groupId, amount, "polis.move.received", actor.m_36316_().getName());
        Milestones.award(actor, Milestone.TREASURY_FUNDED);
        return Result.ok("polis.msg.deposited", Currency.format(amount), group.name());
    }

    public Result withdraw(ServerPlayer actor, UUID groupId, int amount) {
        Group group = state.groups.get(groupId);
        if (group == null || !group.canBind(actor.m_20148_())) {
            return Result.fail("polis.err.group_not_officer");
        }
        if (amount <= 0) {
            return Result.fail("polis.err.positive_values");
        }
        // The balance is read before the transfer so noticeWithdrawal can compare the amount with
        // what the account held.
        int before = group.treasury();
        // Moves coin from the group account to the actor. On failure, the message shows the
        // current treasury.
        if (!Purse.transfer(state, groupId, actor.m_20148_(), amount, group.name(),
                actor.m_36316_().getName())) {
            return Result.fail("polis.err.treasury_short", group.name(), Currency.format(group.treasury()));
        }
        noticeWithdrawal(actor, group, amount, before);
        return Result.ok("polis.msg.withdrawn", Currency.format(amount), group.name());
    }

    /**
     * Tells the officers of a notable withdrawal, and announces a large one to the group.
     */
    private void noticeWithdrawal(ServerPlayer actor, Group group, int amount, int before) {
        // With index 1, a draw of 10 is ignored. 300 out of 500 is large (600 >= 500 and 300 >=
        // 256) and goes to the group. 300 out of 1000 is not (600 < 1000 and below 1024) and goes
        // to officers only. 1024 or more is always large.
        int index = Currency.index(state.standard());
        // Small withdrawals go unnoticed; thresholds scale with the currency standard.
        if (amount < TRIVIAL_COIN * index) {
            return;
        }
        String who = actor.m_36316_().getName();
        // Large: a big sum outright, or at least half the treasury when that is more than a trifle.
        boolean large = amount >= LARGE_COIN * index
                || (amount * 2 >= before && amount >= 256 * index);
        if (large) {
            Herald.cry(List.of(group.id()), ChatFormatting.GOLD, Link.group(group.id()),
                    "polis.chat.treasury_withdrawn", who, Currency.format(amount), group.name());
        } else {
            Herald.tellOfficers(group.id(), ChatFormatting.GOLD, Link.group(group.id()),
                    "polis.chat.treasury_withdrawn", who, Currency.format(amount), group.name());
        }
    }

    /**
     * The goods counterpart of {@link #noticeWithdrawal}, for items drawn from the group's store.
     * The amount is an item count, not money.
     */
    public void drewFromStore(ServerPlayer actor, UUID party, int count) {
        // A null party, an id that names no group, or a count under 64 returns at once. Counts of
        // 1024 or more are announced to the group, while 64 to 1023 reach officers only. Unlike
        // coin, these thresholds do not scale with the currency.
        Group group = party == null ? null : state.groups.get(party);
        if (group == null
                || count < TRIVIAL_GOODS) {
            return;
        }
        String who = actor.m_36316_().getName();
        if (count >= LARGE_GOODS) {
            Herald.cry(List.of(group.id()), ChatFormatting.GOLD, Link.group(group.id()),
                    "polis.chat.store_drawn", who, String.valueOf(count), group.name());
        } else {
            Herald.tellOfficers(group.id(), ChatFormatting.GOLD, Link.group(group.id()),
                    "polis.chat.store_drawn", who, String.valueOf(count), group.name());
        }
    }

    // ----- queries -------------------------------------------------------------------------------

    public Group byName(String name) {
        // Returns the first match by Naming.same in map order, or null if none matches.
        for (Group group : state.groups.values()) {
            if (Naming.same(group.name(), name)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Every group the player belongs to, in any role.
     */
    public List<Group> groupsOf(UUID player) {
        List<Group> result = new ArrayList<>();
        for (Group group : state.groups.values()) {
            if (group.isMember(player)) {
                result.add(group);
            }
        }
        return result;
    }

    /** Groups the player may act for. */
    public List<Group> boundableBy(UUID player) {
        List<Group> result = new ArrayList<>();
        for (Group group : state.groups.values()) {
            if (group.canBind(player)) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * A new list, so changing it does not change state.groups.
     */
    public List<Group> all() {
        return new ArrayList<>(state.groups.values());
    }

    /** Find an invited uuid by name. Invites are stored as uuid -> display name. */
    private UUID findInvited(Group group, String name) {
        // Compared case-insensitively; if two invitees share a name, the first one found wins.
        for (Map.Entry<UUID, String> entry : group.invited().entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Only entries whose id is still a member count, so a name left for someone outside the group
     * is skipped.
     */
    private UUID findMember(Group group, String name) {
        for (Map.Entry<UUID, String> entry : group.memberNames().entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name) && group.isMember(entry.getKey())) {
                return entry.getKey();
            }
        }
        return null;
    }

}
