package net.lordedex.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.law.Count;
import net.lordedex.law.Election;
import net.lordedex.law.Mark;
import net.lordedex.law.Parliament;
import net.lordedex.reputation.TrustProfile;

/**
 * Elections of the bench and of the reaper roll. Each roll sits for a term; at its end the ballot
 * is counted, the roll is sized to the people it serves, and the most-voted candidates take the
 * seats. A roll whose term ends with nobody voted for sits on for another term.
 */
public final class ElectionService {

    /** The longest the bench and the roll may be. */
    private static final int BENCH_MOST = 7;
    private static final int REAPERS_MOST = 3;
    /** How long a term runs. */
    private static final long TERM_MILLIS = 14L * 24L * 3_600_000L;

    private final PolisState state;
    private final Rules rules;

    public ElectionService(PolisState state, Rules rules) {
        this.state = state;
        this.rules = rules;
    }

    public int benchSeats() {
        return state.parliament.size(BENCH_MOST);
    }

    public int reaperSeats() {
        return state.reapers.size(REAPERS_MOST);
    }

    /** Only the seasoned vote and stand. */
    public boolean mayVote(UUID who, long now) {
        return Trust.seasoned(state, who, now);
    }

    public Result stand(ServerPlayer player) {
        return stand(player, state.election, state.parliament, false);
    }

    public Result vote(ServerPlayer player, UUID candidate) {
        return vote(player, candidate, state.election, false);
    }

    /** Puts the player forward for the roll's next term. */
    public Result stand(ServerPlayer player, Election ballot, Parliament roll, boolean reaper) {
        UUID who = player.m_20148_();
        long now = System.currentTimeMillis();
        if (ballot.candidates().containsKey(who)) {
            return Result.fail("polis.err.already_standing");
        }
        if (!mayVote(who, now)) {
            // The figures are whole hours and whole days, rounded down, then the hours the player
            // has played.
            return Result.fail("polis.err.not_seasoned", rules.clocks().seasonedSeconds() / 3600L,
                    rules.clocks().seasonedMillis() / 86400000L, Trust.playedHours(state, who));
        }
        // Nobody stands while marked; a marked reaper loses his seat anyway.
        if (marked(who, now)) {
            return Result.fail("polis.err.marked_cannot_stand");
        }
        String name = player.m_36316_().getName();
        ballot.candidates().put(who, Naming.clean(name));
        // The first ballot of an unelected roll runs for the shortest term before it is counted.
        if (roll.termEndsAt() <= 0L) {
            roll.termEndsAt(now + rules.clocks().minTermMinutes() * 60_000L);
        }
        Herald.cry(List.of(who), ChatFormatting.GOLD, "", reaper ? "polis.chat.reaper_standing"
                : "polis.chat.bench_standing", name);
        return Result.ok(reaper ? "polis.msg.reaper_standing" : "polis.msg.bench_standing");
    }

    /** Backs one candidate; a later vote replaces the earlier one. */
    public Result vote(ServerPlayer player, UUID candidate, Election ballot, boolean reaper) {
        UUID who = player.m_20148_();
        long now = System.currentTimeMillis();
        if (candidate == null || !ballot.candidates().containsKey(candidate)) {
            return Result.fail("polis.err.no_such_candidate");
        }
        if (!mayVote(who, now)) {
            return Result.fail("polis.err.not_seasoned", rules.clocks().seasonedSeconds() / 3600L,
                    rules.clocks().seasonedMillis() / 86400000L, Trust.playedHours(state, who));
        }
        // A candidate may stand but never back himself.
        if (candidate.equals(who)) {
            return Result.fail("polis.err.vote_self");
        }
        String name = ballot.candidates().get(candidate);
        // put hands back the earlier vote. Backing the same candidate again is reported as no
        // change.
        if (candidate.equals(ballot.ballots().put(who, candidate))) {
            return Result.same("polis.msg.voted", name);
        }
        return Result.ok("polis.msg.voted", name);
    }

    /** Counts any roll whose term has ended. */
    public boolean tick(MinecraftServer server, long now) {
        boolean moved = count(server, state.parliament, state.election, false, now);
        moved |= count(server, state.reapers, state.reaperBallot, true, now);
        // Candidates who became marked stand down.
        for (Election ballot : List.of(state.election, state.reaperBallot)) {
            // This loops over a copy because entries are removed. Votes cast for a candidate who
            // stands down are dropped, and those voters must vote again.
            for (UUID who : new ArrayList<>(ballot.candidates().keySet())) {
                if (marked(who, now)) {
                    ballot.candidates().remove(who);
                    ballot.ballots().values().removeIf(who::equals);
                    moved = true;
                }
            }
        }
        return moved;
    }

    private boolean count(MinecraftServer server, Parliament roll, Election ballot, boolean reaper, long now) {
        // A term end of zero or less marks a roll never elected. It is not counted until a first
        // candidate sets a term end.
        if (roll.termEndsAt() <= 0L || now < roll.termEndsAt()) {
            return false;
        }
        Rules.Clocks clocks = rules.clocks();
        int active = 0;
        for (UUID who : state.profiles.keySet()) {
            if (Presence.active(who, now)) {
                active++;
            }
        }
        Set<UUID> renegades = new HashSet<>();
        for (Mark mark : state.marks.values()) {
            if (mark.live(now)) {
                renegades.add(mark.offender());
            }
        }
        // One judge for so many active players; reapers for active players and for renegades.
        int seats = reaper
                ? active / Math.max(1, clocks.reaperSeatPerActive())
                        + renegades.size() / Math.max(1, clocks.reaperSeatPerRenegade())
                : active / Math.max(1, clocks.judgeSeatPerActive());
        // A seat setting of zero or less divides as one.
        int most = reaper ? REAPERS_MOST : BENCH_MOST;
        // Example: 23 active players, 7 renegades, one reaper seat per 10 active and per 5
        // renegades give 2 + 1 = 3 seats. The roll always has between 1 and the most seats, even
        // with nobody active.
        roll.sized(Math.max(1, Math.min(most, seats)), active, renegades.size());
        Map<UUID, Integer> tallies = new LinkedHashMap<>();
        for (UUID candidate : ballot.candidates().keySet()) {
            // Votes of those no longer seasoned are not counted.
            int votes = 0;
            for (Map.Entry<UUID, UUID> cast : ballot.ballots().entrySet()) {
                if (candidate.equals(cast.getValue()) && mayVote(cast.getKey(), now)) {
                    votes++;
                }
            }
            // A candidate with no counted votes takes no seat, so a ballot holding only such
            // candidates elects nobody.
            if (votes > 0 && !marked(candidate, now)) {
                tallies.put(candidate, votes);
            }
        }
        List<UUID> elected = new ArrayList<>();
        for (UUID candidate : Count.order(tallies, roll.term() + 1L)) {
            // Seats go in the order Count.order gives until the roll's size is reached.
            if (elected.size() < roll.size(most)) {
                elected.add(candidate);
            }
        }
        Map<UUID, String> names = new LinkedHashMap<>(ballot.candidates());
        // With nobody elected, the sitting members keep their seats into the new term. Otherwise
        // those not re-elected leave.
        if (!elected.isEmpty()) {
            for (UUID seat : new ArrayList<>(roll.seats().keySet())) {
                if (!elected.contains(seat)) {
                    roll.unseat(seat);
                }
            }
        }
        // Those who sit on into the new term have served one more; the newly elected count theirs as seated.
        roll.nextTerm(now + TERM_MILLIS);
        List<String> seated = new ArrayList<>();
        for (UUID who : elected) {
            roll.seat(who, names.getOrDefault(who, nameOf(who)), now);
            seated.add(names.getOrDefault(who, nameOf(who)));
            if (reaper) {
                Milestones.award(server, who, Milestone.REAPER_SEATED);
            }
        }
        // Every count empties the ballot, so candidates must stand again each term.
        ballot.clear();
        if (!seated.isEmpty()) {
            Herald.cry(elected, ChatFormatting.GOLD, "", reaper ? "polis.chat.reapers_elected"
                    : "polis.chat.bench_elected", String.join(", ", seated), roll.term());
        } else {
            Herald.chatAll(ChatFormatting.GRAY, reaper ? "polis.chat.reapers_sit_on"
                    : "polis.chat.bench_sits_on", roll.term());
        }
        // True whenever a term ended, even if nobody was seated.
        return true;
    }

    /** Hot, or owing blood on a standing mark. */
    private boolean marked(UUID who, long now) {
        for (Mark mark : state.marks.values()) {
            if (who.equals(mark.offender()) && (mark.hot(now) || mark.standing(now))) {
                return true;
            }
        }
        return false;
    }

    private String nameOf(UUID who) {
        TrustProfile profile = state.profiles.get(who);
        return profile == null ? "" : Naming.clean(profile.name());
    }
}
