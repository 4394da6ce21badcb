package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.group.Group;
import net.lordedex.land.Passage;
import net.lordedex.land.Title;
import net.lordedex.law.Case;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.ledger.TermType;
import net.lordedex.post.Waiting;
import net.lordedex.reputation.TrustProfile;

/**
 * The waiting digest: folds what a player owes into a count and an urgent
 * count, shown on arrival and sent as a reminder while they are away. The
 * tally is derived on demand, never stored.
 */
public final class Digest {

    /** How long a player must be gone before a reminder is sent, and the gap between reminders. */
    public static final long AWAY_MILLIS = 24L * 60L * 60L * 1000L;

    /** How long a player may be gone and still be reminded. */
    public static final long AWAY_MOST_MILLIS = 30L * 24L * 60L * 60L * 1000L;

    /** An extra contributor to a player's tally. */
    @FunctionalInterface
    public interface Source {
        /**
         * Sources may only add to the tally for who as of now.
         */
        void add(UUID who, long now, Waiting tally);
    }

    /** Extra sources registered through {@link #extend}. */
    private static final List<Source> EXTRA = new CopyOnWriteArrayList<>();

    /** How often the away pass runs. */
    private static final long SWEEP_MILLIS = 60_000L;

    /** Wire the digest to the live state and services. */
    public static void install(PolisState state, CourtService court, RenegadeService renegades) {
        Digest.state = state;
        Digest.court = court;
        Digest.renegades = renegades;
    }

    /** Drop the live state and services. */
    public static void forget() {
        state = null;
        court = null;
        renegades = null;
    }

    /** Register an extra source of waiting work; {@code null} is ignored. */
    public static void extend(Source source) {
        if (source != null) {
            EXTRA.add(source);
        }
    }

    /** Tell an arriving player what is waiting for them, if anything. */
    public static void arrived(ServerPlayer who) {
        if (state == null) {
            return;
        }
        // One timestamp is taken so every term in the tally is measured against the same instant.
        Waiting tally = of(who.m_20148_(), System.currentTimeMillis());
        String key = tally.key();
        // An empty key means nothing is waiting, so no message is sent.
        if (key.isEmpty()) {
            return;
        }
        List<Object> args = args(tally);
        args.add(Component.m_237117_("key.polis.open").m_130940_(ChatFormatting.YELLOW));
        Herald.chat(who.m_20148_(), tally.urgent() > 0 ? ChatFormatting.GOLD : ChatFormatting.YELLOW, key, args.toArray());
    }

    /**
     * The away pass, run on the server tick: once a minute, every offline
     * player who has been gone a day but not a month gets at most one
     * reminder a day. Returns whether anyone was reminded.
     */
    public static boolean tick(long now) {
        // The sweep runs at most once a minute however often the tick calls in.
        if (state == null || now - sweptAt < SWEEP_MILLIS) {
            return false;
        }
        sweptAt = now;
        boolean sent = false;
        for (TrustProfile profile : new ArrayList<>(state.profiles.values())) {
            UUID who = profile.player();
            long seen = profile.lastSeen();
            // Players never seen, or online, are skipped; online players get the arrival message
            // instead.
            if (who == null || seen <= 0 || Presence.online(who)) {
                continue;
            }
            long away = now - seen;
            // Only absences between one day and thirty days are reminded, and at most once per day
            // per player.
            if (away < AWAY_MILLIS || away > AWAY_MOST_MILLIS
                    || now - profile.digestAt() < AWAY_MILLIS) {
                continue;
            }
            // The reminder time is recorded before the tally, so a player with nothing waiting is
            // not rechecked for a day.
            profile.digestAt(now);
            Waiting tally = of(who, now);
            String key = tally.key();
            if (key.isEmpty()) {
                continue;
            }
            Herald.remind(who, tally.urgent() > 0 ? ChatFormatting.GOLD : ChatFormatting.YELLOW,
                    "", tally.awayKey(), args(tally).toArray());
            sent = true;
        }
        return sent;
    }

    /**
     * The message arguments: full count, the urgent count unless the plain
     * template is used, and on the due template the time to the nearest due
     * term as a span.
     */
    private static List<Object> args(Waiting tally) {
        List<Object> args = new ArrayList<>();
        args.add(tally.count());
        // The plain template takes only the count; every other template takes the urgent count as
        // its second argument.
        if (!"polis.chat.digest".equals(tally.key())) {
            args.add(tally.urgent());
        }
        if ("polis.chat.digest_due".equals(tally.key())) {
            args.add(span(tally.minutesToNearest()));
        }
        return args;
    }

    /** A whole-minute span as one component: minutes, hours and minutes, or days and hours. */
    static Component span(long totalMinutes) {
        if (totalMinutes < 60) {
            return Component.m_237110_("polis.time.span_minutes", totalMinutes);
        }
        if (totalMinutes < 24 * 60) {
            // For example 135 minutes shows as 2 hours 15 minutes.
            return Component.m_237110_("polis.time.span_hours", totalMinutes / 60, totalMinutes % 60);
        }
        // For example 1,530 minutes shows as 1 day 1 hour; leftover minutes are dropped.
        return Component.m_237110_("polis.time.span_days", totalMinutes / (24 * 60),
                (totalMinutes / 60) % 24);
    }

    /** The tally for one player, as of {@code now}. */
    public static Waiting of(UUID who, long now) {
        Waiting tally = new Waiting(now);
        // Without installed state, or with no player, the tally is empty.
        if (state == null || who == null) {
            return tally;
        }
        List<UUID> mine = speaksFor(who);
        terms(mine, tally, now);
        cases(who, mine, tally);
        for (UUID holder : mine) {
            // Each identity owing tax on any title adds one item, not one per title.
            if (owesTax(holder)) {
                tally.add(false);
            }
        }
        // Unsettled passage debts.
        for (Passage debt : state.passages.values()) {
            if (!debt.settled() && debt.owed() > 0 && mine.contains(debt.payer())) {
                tally.add(false);
            }
        }
        // Blood owed to the renegade hunt is urgent.
        if (renegades != null && renegades.bloodOwed(who, now) > 0) {
            tally.add(true);
        }
        // Goods held for any of the player's identities count once.
        int goods = 0;
        for (UUID holder : mine) {
            goods += Porter.held(state, holder);
        }
        if (goods > 0) {
            tally.add(false);
        }
        for (Source operator : EXTRA) {
            operator.add(who, now, tally);
        }
        return tally;
    }

    /** The identities {@code who} may bind: their own, plus any group they can bind. */
    private static List<UUID> speaksFor(UUID who) {
        List<UUID> mine = new ArrayList<>();
        // The player comes first, followed by each group they can bind.
        mine.add(who);
        for (Group body : state.groups.values()) {
            if (body.canBind(who)) {
                mine.add(body.id());
            }
        }
        return mine;
    }

    /** Drafts still to sign and pending active terms the player must act on. */
    private static void terms(List<UUID> mine, Waiting tally, long now) {
        for (Contract deal : state.contracts.values()) {
            if (deal.state() == ContractState.DRAFT) {
                for (UUID party : deal.parties().keySet()) {
                    // A draft counts once even when several of the player's identities still need
                    // to sign it.
                    if (mine.contains(party) && !deal.signatures().contains(party)) {
                        tally.add(false);
                        break;
                    }
                }
            } else if (deal.state() == ContractState.ACTIVE) {
                for (Term term : deal.terms()) {
                    if (term.state() != TermState.PENDING || !mine.contains(term.debtor())) {
                        continue;
                    }
                    if (owesAnAct(term)) {
                        // An awaiting term with a relative deadline falls due that long from now.
                        long due = term.awaiting() && term.deadlineMinutes() > 0
                                ? now + term.deadlineMinutes() * 60_000L : term.deadline();
                        tally.due(due);
                    }
                }
            }
        }
    }

    /** Whether the term asks the debtor to do something: pay, deliver, chart or a custom act. */
    private static boolean owesAnAct(Term term) {
        TermType type = term.type();
        return term.payable() || type == TermType.DELIVER || type == TermType.CHART
                || type == TermType.CUSTOM;
    }

    /** Open cases against the player (urgent) and open cases they may judge but have not voted on. */
    private static void cases(UUID who, List<UUID> mine, Waiting tally) {
        if (court == null) {
            return;
        }
        for (Case suit : state.cases.values()) {
            if (!suit.open()) {
                continue;
            }
            if (mine.contains(suit.accused())) {
                tally.add(true);
            } else if (court.mayJudge(suit, who) && !suit.votes().containsKey(who)) {
                tally.add(false);
            }
        }
    }

    private static boolean owesTax(UUID who) {
        for (Title claim : state.titles.values()) {
            // The owner comes first in the equality check, so a title with a null owner is simply
            // skipped.
            if (claim.debt() > 0 && who.equals(claim.owner())) {
                return true;
            }
        }
        return false;
    }

    private static PolisState state;
    private static CourtService court;
    private static RenegadeService renegades;

    private static long sweptAt;

    private Digest() {
    }
}
