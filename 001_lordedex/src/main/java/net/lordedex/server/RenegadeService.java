package net.lordedex.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.lordedex.Vanilla;
import net.lordedex.group.Group;
import net.lordedex.law.Badge;
import net.lordedex.law.Hex;
import net.lordedex.law.Mark;
import net.lordedex.law.RenegadeKind;
import net.lordedex.money.Currency;

public final class RenegadeService {

    private final MinecraftServer server;
    private final PolisState state;
    private final LandService land;
    private final LedgerService ledger;
    /** Who has struck whom, and when. */
    private final Feud feud = new Feud();
    /** The last renegade set seen, so a change in it can be reported. */
    private Set<UUID> was = Set.of();
    /** The term the flags were raised in; a new term clears them. */
    private long flagTerm;

    /**
     * The current term is taken at start, so flags raised in it survive until the term changes.
     */
    public RenegadeService(MinecraftServer server, PolisState state, LandService land,
            LedgerService ledger) {
        this.server = server;
        this.state = state;
        this.land = land;
        this.ledger = ledger;
        this.flagTerm = state.reapers.term();
    }

    /** Whether any seated reaper is online. */
    private boolean seatHere() {
        for (UUID seat : state.reapers.seats().keySet()) {
            if (net.lordedex.server.Presence.online(seat)) {
                return true;
            }
        }
        return false;
    }

    /** A player hurt another. */
    public void struck(UUID hitter, UUID victim, long now) {
        feud.struck(hitter, victim, now);
    }

    /** Whether the hit counts as deliberate aggression; only such hits open a feud. */
    public static boolean aimed(float amount, boolean blast, boolean thorns, boolean unaimed) {
        return Feud.aimed(amount, blast, thorns, unaimed);
    }

    /** Ends every feud they held or were owed. */
    public void fell(UUID who) {
        feud.forget(who);
    }

    /** What a killing looks like against the law. */
    public enum Killing {
        /** The law allowed it. Nothing is marked. */
        LAWFUL,
        /** The slain had struck first. */
        DEFENDED,
        /** Neither; the killer is marked. */
        WRONG
    }

    /**
     * Whether the killing is lawful, judged at the moment of death. A feud is only sought when the
     * law alone does not allow it.
     */
    public Killing verdict(UUID hand, UUID slain, long now) {
        // A missing party or a self-killing is never judged lawful or defended.
        if (hand == null || slain == null || hand.equals(slain)) {
            return Killing.WRONG;
        }
        boolean seat = state.reapers.seated(hand);
        boolean kin = shareBody(hand, slain);
        boolean creditor = false;
        for (Mark mark : state.marks.values()) {
            // Every mark is checked, so one standing mark owed by the slain to the hand is enough
            // to make him a creditor.
            creditor |= slain.equals(mark.offender()) && hand.equals(mark.creditor()) && mark.standing(now);
        }
        if (net.lordedex.law.HuntRule.lawful(
                        hot(slain, now), inFlight(slain), bloodOwed(slain, now) > 0, seat, kin, creditor)) {
            return Killing.LAWFUL;
        }
        // The slain having opened a feud on the hand is what makes it a defence. A feud opened the
        // other way round does not count.
        return feud.opened(slain, hand, now) ? Killing.DEFENDED : Killing.WRONG;
    }

    /** A player killed another; marks the killer if the killing was wrong. */
    public boolean killed(ServerPlayer killer, LivingEntity victim, Killing verdict, long now) {
        if (!(victim instanceof ServerPlayer dead) || killer.m_20148_().equals(dead.m_20148_())) {
            return false;
        }
        UUID slain = dead.m_20148_();
        // The feud ends with the body.
        feud.forget(slain);
        // Only a wrongful killing is marked.
        if (verdict != Killing.WRONG) {
            return false;
        }
        int index = Currency.index(state.standard());
        // The rung climbs with the marks already live against the killer.
        int standing = liveMarksAgainst(killer.m_20148_(), now).size();
        RenegadeKind.Step rung = RenegadeKind.step(standing);
        // Outside land that answers for the slain, the killing is marked without a blood debt.
        boolean witnessed = land == null || land.answersFor(dead);
        Mark mark = new Mark(
                state.nextMarkId++, killer.m_20148_(), killer.m_36316_().getName(), slain, dead.m_36316_().getName(),
                RenegadeKind.BLOOD, witnessed ? RenegadeKind.BLOOD.debt(index) : 0,
                rung.bounty(index), now, rung.window(),
                LandService.dimensionOf(dead.m_9236_()), dead.m_146902_().f_45578_,
                dead.m_146902_().f_45579_, standing, seatHere());
        // The groups are recorded as they are at the moment of the killing; later membership
        // changes do not touch the mark.
        mark.sides(bodiesOf(killer.m_20148_()), bodiesOf(slain));
        state.marks.put(mark.id(), mark);
        stale();
        state.counted("marks", now);
        Milestones.award(killer, Milestone.RENEGADE_MARKED);
        if (witnessed) {
            Herald.tell(dead.m_20148_(), ChatFormatting.RED, "", "polis.entry.killed_by",
                    mark.offenderName(), Currency.format(mark.owed()));
            Herald.tell(killer.m_20148_(), ChatFormatting.RED, "", "polis.entry.killed",
                    mark.creditorName(), Currency.format(mark.owed()));
        } else {
            Herald.tell(dead.m_20148_(), ChatFormatting.RED, "", "polis.entry.killed_by_dark",
                    mark.offenderName());
            Herald.tell(killer.m_20148_(), ChatFormatting.RED, "", "polis.entry.killed_dark",
                    mark.creditorName());
        }
        // The window is in milliseconds; for example, 600000 shows as "10". Any remainder is
        // dropped.
        String minutes = String.valueOf(rung.window() / 60_000L);
        if (witnessed) {
            Herald.chat(killer.m_20148_(), ChatFormatting.RED, "polis.chat.renegade_now",
                    Currency.format(mark.owed()), Badge.RENEGADE.mark(), minutes);
        } else {
            Herald.chat(killer.m_20148_(), ChatFormatting.RED, "polis.chat.renegade_now_dark",
                    Badge.RENEGADE.mark(), minutes);
        }
        // Every seated reaper is told the hunt has begun.
        for (UUID seat : state.reapers.seats().keySet()) {
            Herald.chat(seat, ChatFormatting.GOLD, "polis.chat.hunt_begun",
                    mark.offenderName(), new Hex(0, 0, rung.cell()).across(), untilSighting(now));
        }
        // At the top rung a manhunt is cried; a repeat offence below it gets a quieter cry naming the rung.
        if (standing >= RenegadeKind.top()) {
            Herald.cry(java.util.List.of(), ChatFormatting.DARK_RED, "", "polis.chat.manhunt",
                    mark.offenderName());
        } else if (standing > 0) {
            // standing + 1 names the offence count including this one. For example, one earlier
            // live mark is cried as the second.
            Herald.cry(java.util.List.of(), ChatFormatting.RED, "", "polis.chat.hunt_cry",
                    mark.offenderName(), standing + 1, String.valueOf(rung.window() / 60_000L));
        }
        return true;
    }

    /** Sentences a player to the renegade ladder. */
    public void outlaw(UUID who, String name, int minutes, long now) {
        outlaw(who, name, minutes, null, "", now);
    }

    /**
     * Sentences a player, optionally on behalf of a complainant. The mark carries no blood debt; its
     * window is the sentence.
     */
    public void outlaw(UUID who, String name, int minutes, UUID complainant, String complainantName,
            long now) {
        // The rung follows the marks already live against him.
        int standing = liveMarksAgainst(who, now).size();
        RenegadeKind.Step rung = RenegadeKind.step(standing);
        // A sentence of zero or fewer minutes still lasts one minute, though the message below
        // shows the minutes as given.
        Mark mark = new Mark(state.nextMarkId++, who, name, complainant,
                complainant == null ? "" : complainantName, RenegadeKind.OUTLAW, 0,
                rung.bounty(Currency.index(state.standard())), now, Math.max(1, minutes) * 60_000L,
                "", 0, 0, standing, seatHere());
        // An offline offender's sentence starts paused.
        if (server == null || server.m_6846_().m_11259_(who) == null) {
            mark.pause(now);
        }
        state.marks.put(mark.id(), mark);
        stale();
        state.counted("sentences", now);
        Herald.tell(who, ChatFormatting.RED, "", "polis.chat.outlawed", minutes, Badge.RENEGADE.mark());
        for (UUID seat : state.reapers.seats().keySet()) {
            Herald.chat(seat, ChatFormatting.GOLD, "polis.chat.hunt_begun",
                    name, new Hex(0, 0, rung.cell()).across(), untilSighting(now));
        }
    }

    /** Puts coins on a renegade's head, paid by the actor or by a body the actor may draw on. */
    public Result fund(ServerPlayer actor, UUID offender, UUID party, int amount, long now) {
        // A head with no live mark cannot be funded even if stakes remain on it.
        if (offender == null || liveMarksAgainst(offender, now).isEmpty()) {
            return Result.fail("polis.err.no_such_renegade");
        }
        // Only a running hunt can be funded.
        if (!hot(offender, now)) {
            return Result.fail("polis.err.hunt_over");
        }
        if (amount <= 0) {
            return Result.fail("polis.err.bad_amount");
        }
        // The minimum scales with the standard currency.
        int least = net.lordedex.server.Presence.clocks().bountyMinCoin()
                * Currency.index(state.standard());
        if (amount < least) {
            return Result.fail("polis.err.bounty_least", Currency.format(least));
        }
        // The actor pays either for himself (party equals his own id) or for a group he may bind.
        if (party == null || !(actor.m_20148_().equals(party) || mayDraw(actor, party))) {
            return Result.fail("polis.err.bounty_party");
        }
        String name = nameOf(offender, java.util.List.of());
        // Coin is taken before the stake is recorded, so a failed payment leaves the bounties
        // untouched.
        if (!Purse.pay(state, actor, party, amount, "polis.move.bounty_put", name)) {
            return Result.fail("polis.err.no_coin");
        }
        // Stakes are summed per backer, so repeated funding by one party shows as a single entry.
        state.bounties.computeIfAbsent(offender, key -> new java.util.LinkedHashMap<>())
                .merge(party, amount, Integer::sum);
        String backer = state.groups.containsKey(party)
                ? state.groups.get(party).name() : actor.m_36316_().getName();
        // Announced only if this party hasn't recently announced a bounty on the same head.
        if (!Herald.saidRecently(party, "bounty|" + offender)) {
            Herald.cry(java.util.List.of(offender), ChatFormatting.GOLD, "", "polis.chat.bounty_raised",
                    backer, Currency.format(amount), name);
            Herald.chatAll(ChatFormatting.GOLD, "polis.chat.bounty_stands",
                    name, Currency.format(pool(offender)));
        }
        return Result.ok("polis.msg.bounty_put", Currency.format(amount), name);
    }

    /** Takes back every stake on this head that the actor may draw on, returning it to its backer. */
    public Result withdraw(ServerPlayer actor, UUID offender, long now) {
        if (offender == null || !state.bounties.containsKey(offender)) {
            return Result.fail("polis.err.no_stake");
        }
        // Stakes can only be taken back while the head is offline.
        if (net.lordedex.server.Presence.online(offender)) {
            return Result.fail("polis.err.stake_head_here");
        }
        Map<UUID, Integer> backers = state.bounties.get(offender);
        String name = nameOf(offender, java.util.List.of());
        int total = 0;
        // Iterates over a copy, because entries are removed from the live map inside the loop.
        for (UUID party : new java.util.ArrayList<>(backers.keySet())) {
            if (!(actor.m_20148_().equals(party) || mayDraw(actor, party))) {
                continue;
            }
            int sum = backers.remove(party);
            // Back to whoever put it up, or kept for them if it cannot be credited now.
            if (!Purse.credit(state, party, sum, "polis.move.bounty_back", name)) {
                // When crediting fails, the coin is kept for the backer rather than lost.
                Purse.keep(state, party, sum);
            }
            total += sum;
        }
        // An emptied stake map is removed so the head no longer shows as having stakes.
        if (backers.isEmpty()) {
            state.bounties.remove(offender);
        }
        // Nothing the actor could draw on was found, even though other backers may remain.
        if (total <= 0) {
            return Result.fail("polis.err.no_stake");
        }
        Herald.cry(java.util.List.of(offender), ChatFormatting.GRAY, "", "polis.chat.bounty_withdrawn",
                actor.m_36316_().getName(), Currency.format(total), name);
        return Result.ok("polis.msg.bounty_withdrawn", Currency.format(total), name);
    }

    /** The coin on this head traceable to this reader, their own and their bodies' alike. */
    private int stake(java.util.UUID reader, UUID offender) {
        if (reader == null) {
            return 0;
        }
        int total = 0;
        for (Map.Entry<java.util.UUID, Integer> backer
                : state.bounties.getOrDefault(offender, Map.of()).entrySet()) {
            Group body = state.groups.get(backer.getKey());
            // A group stake counts for any reader who may bind that group, not only its members.
            if (reader.equals(backer.getKey()) || body != null && body.canBind(reader)) {
                total += backer.getValue();
            }
        }
        return total;
    }

    /** May this actor draw on that body's funds? */
    private boolean mayDraw(ServerPlayer actor, java.util.UUID party) {
        Group body = state.groups.get(party);
        return body != null && body.canBind(actor.m_20148_());
    }

    /** The coin stacked on one head and not yet claimed. */
    public int pool(UUID offender) {
        int total = 0;
        for (int sum : state.bounties.getOrDefault(offender, Map.of()).values()) {
            total += sum;
        }
        return total;
    }

    /** Pays the stacked bounty to the reaper who brought the head in. */
    private void payPool(UUID offender, String offenderName, UUID reaper) {
        int total = pool(offender);
        if (total <= 0) {
            return;
        }
        // The pool is cleared only after the credit succeeds; otherwise every backer is refunded
        // instead.
        if (Purse.credit(state, reaper, total, "polis.move.bounty_pool", offenderName)) {
            state.bounties.remove(offender);
            Herald.tell(reaper, ChatFormatting.GOLD, "", "polis.entry.bounty_pool",
                    offenderName, Currency.format(total));
            return;
        }
        // The reaper could not be credited, so the stakes go back to their backers.
        refund(offender, offenderName);
    }

    /** Returns every stacked stake to its backer. */
    private void refund(UUID offender, String offenderName) {
        // Removing first means a second call finds nothing and returns at once.
        Map<UUID, Integer> backers = state.bounties.remove(offender);
        if (backers == null) {
            return;
        }
        for (Map.Entry<UUID, Integer> backer : backers.entrySet()) {
            if (!Purse.credit(state, backer.getKey(), backer.getValue(),
                    "polis.move.bounty_back", offenderName)) {
                Purse.keep(state, backer.getKey(), backer.getValue());
            }
            Herald.tell(backer.getKey(), ChatFormatting.GRAY, "", "polis.entry.bounty_back",
                    offenderName, Currency.format(backer.getValue()));
        }
    }

    /**
     * A player logged off: his live marks are paused, and a fight he left in the middle of is ended
     * and cried.
     */
    public boolean left(UUID who, long now) {
        boolean moved = hold(who, now);
        // Leaving mid-fight ends the feud, so logging off cannot keep a claim of defence alive.
        if (feud.fighting(who, now)) {
            feud.forget(who);
            Herald.cry(java.util.List.of(who), ChatFormatting.GRAY, "",
                    "polis.chat.left_mid_fight", nameOf(who, java.util.List.of()));
        }
        return moved;
    }

    /** Pauses every live mark against him. */
    public boolean hold(UUID who, long now) {
        boolean moved = false;
        for (Mark mark : state.marks.values()) {
            // Only live marks are paused; joined() resumes every mark of his.
            if (who.equals(mark.offender()) && mark.live(now)) {
                moved |= mark.pause(now);
            }
        }
        if (moved) {
            stale();
        }
        return moved;
    }

    /** Pauses the marks of every offline offender, from when they were last seen. */
    public boolean restore(long now) {
        boolean moved = false;
        for (Mark mark : state.marks.values()) {
            UUID who = mark.offender();
            if (who != null && !Presence.online(who)) {
                // Never later than now.
                long seen = Presence.lastSeen(who);
                // A last-seen time that is missing (0) or in the future falls back to now, so a
                // pause never starts later than the present.
                moved |= mark.pause(seen > 0 && seen < now ? seen : now);
            }
        }
        if (moved) {
            stale();
        }
        return moved;
    }

    /** Players who just joined, to be sighted before the next minute's look. */
    private final Set<UUID> arrivals = new HashSet<>();

    /** Resumes his marks; he is sighted on the next {@link #look}. */
    public boolean joined(UUID who, long now) {
        boolean moved = false;
        for (Mark mark : state.marks.values()) {
            if (who.equals(mark.offender())) {
                moved |= mark.resume(now);
            }
        }
        // He is queued so the next call to look() sights him without waiting for the minute.
        arrivals.add(who);
        if (moved) {
            stale();
        }
        return moved;
    }

    /** A player died: ends the hunts the death caught and collects what the killer may take. */
    public boolean died(ServerPlayer dead, ServerPlayer killer, long now) {
        UUID quarry = dead.m_20148_();
        feud.forget(quarry);
        // A self-inflicted death has no killer.
        if (killer != null && killer.m_20148_().equals(quarry)) {
            killer = null;
        }
        UUID hand = killer == null ? null : killer.m_20148_();
        boolean kin = hand != null && shareBody(hand, quarry);
        // A seated reaper collects only from those outside his own groups.
        boolean seat = hand != null && state.reapers.seated(hand);
        // A seated reaper of a shared group is not a reaper for collecting purposes, though seat
        // is still passed to the hunt rules.
        boolean reaper = seat && !kin;
        // Flight collection happens before, and independently of, any marks.
        boolean moved = reaper && collectFlight(dead, killer, now);
        List<Mark> owed = liveMarksAgainst(quarry, now);
        if (owed.isEmpty()) {
            return moved;
        }
        // Read before the loop below catches marks, so the death message reflects the hunt as it
        // stood at death.
        boolean hunted = hot(quarry, now);
        // When the quarry was last sighted.
        net.lordedex.law.Hex.Sighting reading = sightings.get(quarry);
        // A quarry never sighted reads as sighted at time 0.
        long readAt = reading == null ? 0L : reading.at();
        boolean caught = false;
        boolean creditorEnded = false;
        boolean took = false;
        // The marks this death ended, for the bounty below.
        List<Mark> chased = new ArrayList<>();
        for (Mark mark : owed) {
            boolean mine = hand != null && hand.equals(mark.creditor());
            // Only hot marks can be caught; the rule also weighs the last sighting against when
            // the mark was made.
            if (mark.hot(now) && net.lordedex.law.HuntRule.ends(seat, kin, mine, readAt, mark.at())) {
                mark.caught(now);
                chased.add(mark);
                caught = true;
                creditorEnded |= mine;
            }
        }
        for (Mark mark : owed) {
            boolean mine = hand != null && hand.equals(mark.creditor());
            // Only a reaper, or the mark's own creditor, collects. Reaching past this point
            // implies a non-null killer.
            if (!reaper && !mine) {
                continue;
            }
            // A mark under defence is not collected.
            if (mark.frozen()) {
                continue;
            }
            // The balance is read again for each mark, after earlier transfers in this loop.
            int reach = Purse.balance(state, quarry);
            // The amount taken is limited to what is owed and to the balance, and is never
            // negative.
            int taking = Math.min(mark.owed(), Math.max(0, reach));
            if (taking > 0 && Purse.canReceive(state, mark.creditor(), taking) && Purse.transfer(
                    state, quarry, mark.creditor(), taking, mark.offenderName(), mark.creditorName())) {
                mark.settle(taking);
                took = true;
                Herald.tell(mark.creditor(), ChatFormatting.GREEN, "", mine
                        ? "polis.entry.blood_avenged" : "polis.entry.blood_collected",
                        mark.offenderName(), Currency.format(taking), killer.m_36316_().getName());
            }
            // A reaper who is also the creditor earns the bounty only once the mark is an hour old.
            if (reaper && chased.contains(mark) && (!mine || now - mark.at()
                    >= FARM_GUARD_MILLIS)) {
                // A flagged reaper takes a larger share, capped at the quarry's balance.
                int fee =
                        Math.min(mark.bounty() * (flagged(hand) ? FLAG_SHARE : 1),
                                Purse.balance(state, quarry));
                if (fee > 0 && Purse.transfer(state, quarry, hand, fee, mark.offenderName(), killer.m_36316_().getName())) {
                    Milestones.award(killer, Milestone.BOUNTY_COLLECTED);
                    Herald.tell(hand, ChatFormatting.GOLD, "", "polis.entry.bounty",
                            mark.offenderName(), Currency.format(fee));
                }
            }
        }
        if (caught) {
            stale();
            caught(hand, quarry, now);
            Herald.cry(Herald.both(hand, quarry), ChatFormatting.GOLD, "",
                    "polis.chat.caught_cry", killer.m_36316_().getName(), dead.m_36316_().getName());
            // When the rules deny the pool, it stays in place; it is neither paid nor refunded
            // here.
            if (!net.lordedex.law.HuntRule.poolTo(seat, kin, creditorEnded)) {
                Herald.chat(hand, ChatFormatting.GRAY, "polis.chat.kin_no_catch", dead.m_36316_().getName());
            } else if (!hot(quarry, now)) {
                // The pool pays out only once no hunt is left on the quarry.
                payPool(quarry, dead.m_36316_().getName(), hand);
            }
            // The head goes to the killer as a trophy, if it fits.
            if (!Inventories.fitStack(killer, Vanilla.head(dead.m_36316_()))) {
                Herald.chat(hand, ChatFormatting.GRAY, "polis.chat.trophy_no_room", dead.m_36316_().getName());
            }
        }
        if (took) {
            Herald.chat(quarry, ChatFormatting.RED, "polis.chat.collected_from", killer.m_36316_().getName());
        } else if (caught) {
            Herald.chat(quarry, ChatFormatting.RED, bloodOwed(quarry, now)
                    > 0 ? "polis.chat.caught_broke" : "polis.chat.caught_clear", killer.m_36316_().getName());
        } else if (hunted) {
            // Death alone clears nothing.
            Herald.chat(quarry, ChatFormatting.GRAY, "polis.chat.death_ends_nothing");
        }
        return caught || took || moved;
    }

    /** Books a catch and prunes the catches no longer kept. */
    private void caught(UUID hand, UUID quarry, long now) {
        state.catches.add(new net.lordedex.law.Catch(hand, quarry, now, state.reapers.term()));
        state.counted("catches", now);
        // Pruned on every catch as well as every tick, so the list does not grow between ticks.
        state.catches.removeIf(took -> !net.lordedex.law.HuntRule.kept(took.at(), now));
        stale();
    }

    /** A reaper killed someone in flight: collect their land arrears and court debts. */
    private boolean collectFlight(ServerPlayer dead, ServerPlayer killer, long now) {
        UUID quarry = dead.m_20148_();
        // A quarry in flight is caught at most once per due period; the time is recorded before
        // collecting.
        if (!inFlight(quarry) || !net.lordedex.law.HuntRule.flightCatchDue(
                state.flightCaught.getOrDefault(quarry, 0L), now)) {
            return false;
        }
        state.flightCaught.put(quarry, now);
        // Arrears are taken before court debts, and both before the bounty share, so each reads
        // the balance the last one left.
        int took = land.collectArrears(dead);
        // Collectible court debts are taken too.
        for (net.lordedex.ledger.Contract contract : state.contracts.values()) {
            for (net.lordedex.ledger.Term term : contract.terms()) {
                if (quarry.equals(term.debtor())
                        && CourtService.collectible(contract, term, now)) {
                    took += ledger.collectBreached(contract, term, dead, term.remaining());
                }
            }
        }
        UUID hand = killer.m_20148_();
        caught(hand, quarry, now);
        Herald.cry(Herald.both(hand, quarry), ChatFormatting.GOLD, "",
                "polis.chat.caught_cry", killer.m_36316_().getName(), dead.m_36316_().getName());
        if (took > 0) {
            Herald.chat(quarry, ChatFormatting.RED, "polis.chat.flight_collected",
                    killer.m_36316_().getName(), Currency.format(took));
        }
        // The first rung's bounty, capped at the quarry's balance.
        int share = Math.min(RenegadeKind.first().bounty(Currency.index(state.standard())),
                Purse.balance(state, quarry));
        if (share > 0 && Purse.transfer(state, quarry, hand, share,
                dead.m_36316_().getName(), killer.m_36316_().getName())) {
            Milestones.award(killer, Milestone.BOUNTY_COLLECTED);
            Herald.tell(hand, ChatFormatting.GOLD, "", "polis.entry.bounty",
                    dead.m_36316_().getName(), Currency.format(share));
        }
        if (!Inventories.fitStack(killer, Vanilla.head(dead.m_36316_()))) {
            Herald.chat(hand, ChatFormatting.GRAY, "polis.chat.trophy_no_room",
                    dead.m_36316_().getName());
        }
        return true;
    }

    /** How old a mark must be before its own creditor, as reaper, earns its bounty. */
    private static final long FARM_GUARD_MILLIS = 3_600_000L;

    /** One player's killings and times caught. */
    public record Record(int killings, int caught) {
    }

    public Record record(UUID who) {
        return records().getOrDefault(who, NO_RECORD);
    }

    private static final Record NO_RECORD = new Record(0, 0);

    /** Everybody's record, recounted at most once a second. */
    public Map<UUID, Record> records() {
        refresh(System.currentTimeMillis());
        return recorded;
    }

    private Map<UUID, Record> countRecords() {
        Map<UUID, int[]> counts = new HashMap<>();
        for (Mark mark : state.marks.values()) {
            if (mark.offender() != null && mark.kind() == RenegadeKind.BLOOD) {
                // Killings are the BLOOD marks still held in state; archived marks removed by tick
                // no longer count.
                counts.computeIfAbsent(mark.offender(), who -> new int[2])[0]++;
            }
        }
        for (net.lordedex.law.Catch took : state.catches) {
            if (took.quarry() != null) {
                // Slot 0 counts killings and slot 1 counts catches.
                counts.computeIfAbsent(took.quarry(), who -> new int[2])[1]++;
            }
        }
        Map<UUID, Record> records = new HashMap<>();
        for (Map.Entry<UUID, int[]> entry : counts.entrySet()) {
            records.put(entry.getKey(), new Record(entry.getValue()[0], entry.getValue()[1]));
        }
        return records;
    }

    /** One player's standing in the hunt. */
    public record Hunt(int killings, int caught, int outlasted, int live, int owed, int pool) {
    }

    /** One player's whole standing in one call. */
    public Hunt huntOf(UUID who, long now) {
        Record record = record(who);
        int outlasted = 0;
        for (Mark mark : state.marks.values()) {
            if (who.equals(mark.offender()) && mark.outlasted()) {
                outlasted++;
            }
        }
        return new Hunt(record.killings(), record.caught(), outlasted,
                liveMarksAgainst(who, now).size(), bloodOwed(who, now), pool(who));
    }

    private boolean shareBody(UUID one, UUID other) {
        // True as soon as any one group holds both players.
        for (Group body : state.groups.values()) {
            if (body.isMember(one) && body.isMember(other)) {
                return true;
            }
        }
        return false;
    }

    /** A reaper's catches this term, and the most times one quarry fell to him. */
    public record Tally(int caught, int repeats) {
    }

    /** How many fell to one reaper this term, and the most times any one of them did. */
    public Tally tally(UUID reaper) {
        long term = state.reapers.term();
        Map<UUID, Integer> each = new LinkedHashMap<>();
        int caught = 0;
        for (net.lordedex.law.Catch took : state.catches) {
            // Only catches booked in the current term count toward the tally.
            if (took.term() != term || !reaper.equals(took.reaper())) {
                continue;
            }
            caught++;
            each.merge(took.quarry(), 1, Integer::sum);
        }
        int repeats = 0;
        for (int times : each.values()) {
            repeats = Math.max(repeats, times);
        }
        return new Tally(caught, repeats);
    }

    /** Hot, owing blood, or in flight. */
    public boolean marked(UUID who, long now) {
        // Flight alone is enough to count as marked, for example to lose a seat.
        return hot(who, now) || bloodOwed(who, now) > 0 || inFlight(who);
    }

    /** Blood still owed by him on standing marks. */
    public int bloodOwed(UUID who, long now) {
        int owed = 0;
        for (Mark mark : state.marks.values()) {
            if (who.equals(mark.offender()) && mark.standing(now)) {
                owed += mark.owed();
            }
        }
        return owed;
    }

    /** The groups a player belongs to at this instant. */
    private List<java.util.UUID> bodiesOf(UUID person) {
        List<java.util.UUID> bodies = new java.util.ArrayList<>();
        for (Group body : state.groups.values()) {
            if (body.isMember(person)) {
                bodies.add(body.id());
            }
        }
        return bodies;
    }

    /** Every live mark against him, oldest first. */
    public List<Mark> liveMarksAgainst(UUID who, long now) {
        List<Mark> mine = new ArrayList<>();
        for (Mark mark : state.marks.values()) {
            if (who.equals(mark.offender()) && mark.live(now)) {
                mine.add(mark);
            }
        }
        // Oldest first by creation time; pay and settle rely on this order.
        mine.sort((a, b) -> Long.compare(a.at(), b.at()));
        return mine;
    }

    /** Every standing mark against him, oldest first. */
    public List<Mark> marksAgainst(UUID who, long now) {
        List<Mark> mine = new ArrayList<>();
        for (Mark mark : state.marks.values()) {
            if (who.equals(mark.offender()) && mark.standing(now)) {
                mine.add(mark);
            }
        }
        mine.sort((a, b) -> Long.compare(a.at(), b.at()));
        return mine;
    }

    /** When the last of his live marks clears; zero while he is in flight. */
    public long clearsAt(UUID who, long now) {
        long clears = 0;
        for (Mark mark : liveMarksAgainst(who, now)) {
            clears = Math.max(clears, mark.hotUntil());
            if (mark.standing(now)) {
                // A standing mark also lasts until its lapse.
                clears = Math.max(clears, mark.lapseAt());
            }
        }
        // Flight has no end time, so zero is reported while it lasts.
        return inFlight(who) ? 0 : clears;
    }

    // ---- flight ----

    /** Whether the player is currently in flight from his debts. */
    public boolean inFlight(UUID who) {
        refresh(System.currentTimeMillis());
        return fleeing.contains(who);
    }

    /** Players whose land debt or court debt reaches the derelict threshold. */
    private Set<UUID> debtors(long now) {
        int mark = LandService.derelictDebt(Currency.index(state.standard()));
        Set<UUID> out = new HashSet<>();
        for (net.lordedex.land.Title title : state.titles.values()) {
            if (title.owner() != null && title.debt() >= mark) {
                out.add(title.owner());
            }
        }
        // Collectible court debts count too, summed per debtor.
        Map<UUID, Integer> owed = new HashMap<>();
        for (net.lordedex.ledger.Contract contract : state.contracts.values()) {
            for (net.lordedex.ledger.Term term : contract.terms()) {
                if (term.debtor() != null
                        && CourtService.collectible(contract, term, now)) {
                    owed.merge(term.debtor(), term.remaining(), Integer::sum);
                }
            }
        }
        for (Map.Entry<UUID, Integer> entry : owed.entrySet()) {
            if (entry.getValue() >= mark) {
                out.add(entry.getKey());
            }
        }
        return out;
    }

    private long cachedSecond = -1;
    private Set<UUID> owing = Set.of();
    private Set<UUID> fleeing = Set.of();
    private Map<UUID, Integer> named = Map.of();

    private void stale() {
        cachedSecond = -1;
    }

    /** Rebuilds the cached debtor, flight, renegade and record sets, at most once a second. */
    private void refresh(long now) {
        // The cache is keyed by wall-clock second. cachedSecond of -1 never matches a real second,
        // which is how stale() forces the next read to rebuild.
        long second = now / 1000L;
        if (second == cachedSecond) {
            return;
        }
        cachedSecond = second;
        // owing must be rebuilt before the flight loop below, which reads it.
        owing = debtors(now);
        Set<UUID> running = new HashSet<>();
        long grace = Presence.clocks().flightGraceSeconds();
        if (server != null && land != null) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                UUID who = player.m_20148_();
                boolean unarmed = !land.answersFor(player);
                if (net.lordedex.law.HuntRule.fleeing(unarmed, owing.contains(who),
                        state.owingSeconds.getOrDefault(who, 0L), grace,
                        state.flightNoticed.containsKey(who))) {
                    running.add(who);
                }
            }
        }
        fleeing = running;
        Map<UUID, Integer> out = new LinkedHashMap<>();
        for (Mark mark : state.marks.values()) {
            if (mark.live(now)) {
                // A standing mark counts its owed coin; any other live mark counts zero.
                out.merge(mark.offender(), mark.standing(now) ? mark.owed() : 0, Integer::sum);
            }
        }
        for (UUID who : running) {
            // Fugitives with no live mark are listed too, at zero, and never overwrite an owed
            // sum.
            out.putIfAbsent(who, 0);
        }
        named = Collections.unmodifiableMap(out);
        recorded = Collections.unmodifiableMap(countRecords());
    }

    /** The folded record counts, refreshed with the other cached sets. */
    private Map<UUID, Record> recorded = Map.of();

    private long owingCountedAt;

    /** Receives marks put under defence. */
    private Consumer<Mark> bench;

    /** Tells whether a mark's defence is being heard. */
    private java.util.function.LongPredicate beingHeard;

    public static final int FLAG_SHARE = 2;

    /** Counts owing seconds for online debtors, at most five per call, and warns them once the grace runs out. */
    private boolean countOwing(long now) {
        // The step is the whole seconds since the last call, capped at five, so a slow or late
        // tick cannot fast-forward the grace. The first call ever counts one second. For example,
        // a gap of 12.4 s counts 5, a gap of 2.7 s counts 2, and a clock that went backwards
        // counts 0.
        long step = owingCountedAt <= 0L ? 1L : Math.min(5L, Math.max(0L, (now - owingCountedAt) / 1000L));
        owingCountedAt = now;
        // Counters and warnings are dropped for anyone no longer in the cached owing set, so
        // clearing a debt resets the grace from scratch.
        boolean moved = state.owingSeconds.keySet().removeIf(who -> !owing.contains(who));
        moved |= state.flightNoticed.keySet().removeIf(who -> !owing.contains(who));
        // With no whole second elapsed, nothing is counted, though the clean-up above may still
        // have changed state.
        if (server == null || step <= 0L) {
            return moved;
        }
        long grace = Presence.clocks().flightGraceSeconds();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID who = player.m_20148_();
            if (!owing.contains(who)) {
                continue;
            }
            // merge returns the new running total, which is then compared with the grace.
            long seconds = state.owingSeconds.merge(who, step, Long::sum);
            if (seconds >= grace && !state.flightNoticed.containsKey(who)) {
                state.flightNoticed.put(who, now);
                Herald.tell(who, ChatFormatting.RED, "", "polis.entry.flight_warned",
                        String.valueOf(grace / 3600L));
                moved = true;
            }
        }
        return moved;
    }

    // ---- paying blood ----

    /** The offender pays what he can toward each standing mark, oldest first. */
    public boolean pay(ServerPlayer payer, long now) {
        // Only standing marks are paid, oldest first.
        List<Mark> mine = marksAgainst(payer.m_20148_(), now);
        if (mine.isEmpty()) {
            return false;
        }
        boolean moved = false;
        for (Mark mark : mine) {
            // Reach is read again for each mark, after the previous payment.
            int reach = Purse.reachOf(state, payer, payer.m_20148_());
            if (reach <= 0) {
                break;
            }
            int paying = Math.min(mark.owed(), reach);
            if (paying <= 0
                    || !Purse.canReceive(state, mark.creditor(), paying)
                    || !Purse.pay(state, payer, payer.m_20148_(), paying,
                            "polis.move.blood", mark.creditorName())) {
                // The first mark that cannot be paid stops the loop, so younger marks are never
                // paid ahead of it.
                break;
            }
            Purse.credit(state, mark.creditor(), paying,
                    "polis.move.blood_paid", mark.offenderName());
            mark.settle(paying);
            moved = true;
            stale();
            state.counted("paid", now);
            Milestones.award(payer, Milestone.BLOOD_PAID);
            Herald.tell(mark.creditor(), ChatFormatting.GREEN, "", "polis.entry.blood_paid",
                    mark.offenderName(), Currency.format(paying));
        }
        return moved;
    }

    /** Pays standing marks from coin the offender brought in; returns how much of it was used. */
    public int settleFromArrival(UUID offender, int available, long now) {
        int left = available;
        for (Mark mark : marksAgainst(offender, now)) {
            // Marks under defence are skipped.
            if (mark.frozen()) {
                // Unlike pay(), frozen marks are skipped here and a failed mark is passed over
                // rather than ending the loop.
                continue;
            }
            int paying = Math.min(mark.owed(), left);
            if (paying <= 0) {
                break;
            }
            if (mark.creditor() == null
                    || !Purse.canReceive(state, mark.creditor(), paying)
                    || !Purse.take(state, offender, paying,
                            "polis.move.blood", mark.creditorName())) {
                continue;
            }
            Purse.credit(state, mark.creditor(), paying,
                    "polis.move.blood_paid", mark.offenderName());
            mark.settle(paying);
            left -= paying;
            state.counted("paid", now);
            Herald.tell(mark.creditor(), ChatFormatting.GREEN, "", "polis.entry.blood_paid",
                    mark.offenderName(), Currency.format(paying));
        }
        // Returns the amount used. For example, 100 available with 30 and 50 owed returns 80.
        return available - left;
    }

    public boolean tick(long now) {
        // Forcing the cache stale first makes every tick rebuild the debtor, flight, renegade and
        // record sets from current state, whatever second it falls in.
        stale();
        refresh(now);
        boolean moved = countOwing(now);
        boolean seatHere = seatHere();
        for (Mark mark : state.marks.values()) {
            // A hot, running mark is watched once a seated reaper is online.
            if (seatHere && mark.hot(now) && !mark.paused() && !mark.hunted()) {
                mark.watched();
                moved = true;
            }
            // A defence not heard within a week lapses.
            if (mark.frozen() && now - mark.frozenAt() > 7L * 24L * 3_600_000L
                    && (beingHeard == null || !beingHeard.test(mark.id()))) {
                mark.thaw(now, Presence.online(mark.offender()));
                if (mark.creditor() != null) {
                    Herald.tell(mark.creditor(), ChatFormatting.GRAY, "",
                            "polis.entry.defence_lapsed", mark.offenderName());
                }
                moved = true;
            }
        }
        // Milestones for those who outlasted a mark.
        for (Mark mark : state.marks.values()) {
            if (mark.outlastedNow(now)) {
                net.lordedex.server.Milestones.award(server, mark.offender(), Milestone.OUTLASTED);
                if (mark.rung() >= RenegadeKind.top()) {
                    net.lordedex.server.Milestones.award(server,
                            mark.offender(), net.lordedex.server.Milestone.MANHUNT_SURVIVED);
                }
                moved = true;
            }
        }
        // Archived marks leave state here, which also drops them from records.
        moved |= state.marks.values().removeIf(mark -> mark.archived(now));
        // Stakes go back once the hunt is over, or once the pool is due to go home.
        long away = net.lordedex.server.Presence.clocks().bountyReturnMillis();
        // Iterates over a copy, because refund() removes entries.
        for (UUID offender : new ArrayList<>(state.bounties.keySet())) {
            if (!hot(offender, now)
                    || net.lordedex.law.HuntRule.poolGoesHome(
                            Presence.online(offender), Presence.awayFor(offender, now), away)) {
                refund(offender, nameOf(offender, List.of()));
                moved = true;
            }
        }
        // Drop flight catches and catches that are no longer kept.
        moved |= state.flightCaught.values()
                .removeIf(at -> net.lordedex.law.HuntRule.flightCatchDue(at, now));
        moved |= state.catches.removeIf(took -> !net.lordedex.law.HuntRule.kept(took.at(), now));
        // A reaper who is himself marked loses his seat.
        for (UUID seat : new ArrayList<>(state.reapers.seats().keySet())) {
            if (marked(seat, now)) {
                String name = state.reapers.seats().get(seat);
                if (state.reapers.unseat(seat)) {
                    moved = true;
                    Herald.cry(List.of(seat), ChatFormatting.RED, "",
                            "polis.chat.reaper_unseated", name == null ? "" : name);
                }
            }
        }
        // A new term clears every flag.
        if (state.reapers.term() != flagTerm) {
            // The term is remembered so the flags are cleared only once per change.
            flagTerm = state.reapers.term();
            moved |= !state.flags.isEmpty();
            state.flags.clear();
        }
        // Flags of reapers who lost their seat, whether above or elsewhere, are dropped.
        moved |= state.flags.removeIf(seat -> !state.reapers.seated(seat));
        flagSightings.keySet().removeIf(seat -> !state.flags.contains(seat));
        if (moved) {
            stale();
        }
        // A change in who is a renegade counts as a change too.
        Set<UUID> renegades = new HashSet<>(names(now).keySet());
        // Changes in the renegade set are reported even when nothing else moved.
        if (!renegades.equals(was)) {
            was = renegades;
            moved = true;
        }
        return moved;
    }

    /** Every renegade or fugitive, with the blood owed on his standing marks. */
    public Map<UUID, Integer> names(long now) {
        refresh(now);
        return named;
    }

    /**
     * One row per renegade, as the reader sees it:
     * uuid;name;owed;since;lapseAt;clearsAt;pool;hot;owedToReader;rung;kind;hotUntil;victim;killings;
     * offline;readerStake;answered.
     */
    public List<String> rows(UUID reader, long now) {
        List<String> rows = new ArrayList<>();
        Map<UUID, Integer> owed = names(now);
        for (Map.Entry<UUID, Integer> entry : owed.entrySet()) {
            UUID who = entry.getKey();
            List<Mark> mine = marksAgainst(who, now);
            // One row per player, not per mark.
            long since = mine.isEmpty() ? now : mine.get(0).at();
            long lapse = mine.isEmpty() ? 0 : mine.get(mine.size() - 1).lapseAt();
            // Each name is cleaned so that it cannot break the semicolon-separated row.
            rows.add(who + ";" + Naming.clean(nameOf(who, mine)) + ";" + entry.getValue() + ";" + since + ";"
                            + lapse + ";" + clearsAt(who, now) + ";" + pool(who) + ";" + (hot(who, now) ? 1 : 0) + ";"
                            + (owedTo(reader, who, now) ? 1 : 0) + ";" + lead(who, now)
                            + ";" + (Presence.online(who) ? 0 : 1) + ";" + stake(reader, who) + ";"
                            + (answered(who, now) ? 1 : 0));
        }
        return rows;
    }

    /**
     * The sightings this player may see: all of them for a seated reaper, otherwise manhunts and those
     * who wronged him, plus flagged reapers' rows. Null when there was nothing before and nothing now.
     */
    public List<String> quarryFor(UUID who, long now) {
        look(now);
        boolean seated = state.reapers.seated(who);
        List<String> rows = new ArrayList<>();
        Map<UUID, Integer> owed = names(now);
        for (net.lordedex.law.Hex.Sighting seen : sightings.values()) {
            if (!seated && !manhunted(seen.who(), now) && !wronged(who, seen.who(), now)) {
                continue;
            }
            // Row: uuid;name;owed;dimension;cell;age in seconds;0. The trailing 0 marks a quarry
            // row, while flag rows end in 1.
            rows.add(seen.who() + ";" + Naming.clean(nameOf(seen.who(), List.of())) + ";"
                        + owed.getOrDefault(seen.who(), 0) + ";" + seen.dimension() + ";" + seen.cell().row()
                        + ";" + (now - seen.at()) / 1000L + ";0");
        }
        // A seated reaper sees his own flag row; a marked player sees every flagged reaper.
        if (seated) {
            for (String row : declared(now)) {
                // The prefix includes the separator so one id cannot match another that merely
                // starts the same way.
                if (row.startsWith(who + ";")) {
                    rows.add(row);
                }
            }
        } else if (marked(who, now)) {
            rows.addAll(declared(now));
        }
        // Emptying a shown screen sends one empty list; after that nothing is sent.
        if (!rows.isEmpty()) {
            shown.add(who);
            return rows;
        }
        // Null means send nothing. An empty list is returned exactly once, to clear a screen that
        // last showed rows.
        return shown.remove(who) ? List.of() : null;
    }

    /** Does the offender owe standing blood to this creditor? */
    private boolean owedTo(UUID creditor, UUID offender, long now) {
        if (creditor == null) {
            return false;
        }
        for (Mark mark : state.marks.values()) {
            if (offender.equals(mark.offender()) && creditor.equals(mark.creditor())
                    && mark.standing(now)) {
                return true;
            }
        }
        return false;
    }

    /** Does a mark of this offender count as wronging this victim? */
    private boolean wronged(UUID victim, UUID offender, long now) {
        if (victim == null) {
            return false;
        }
        for (Mark mark : state.marks.values()) {
            if (offender.equals(mark.offender()) && mark.wrongs(victim, now)) {
                return true;
            }
        }
        return false;
    }

    /** A seated reaper raises or lowers his own flag. */
    public Result flag(ServerPlayer actor) {
        UUID hand = actor.m_20148_();
        if (!state.reapers.seated(hand)) {
            return Result.fail("polis.err.not_a_reaper");
        }
        // add returns false when the flag is already up, so a second call lowers it.
        boolean up = state.flags.add(hand);
        if (!up) {
            state.flags.remove(hand);
        }
        Herald.cry(List.of(), up ? ChatFormatting.GOLD : ChatFormatting.GRAY, "",
                up ? "polis.chat.flag_up" : "polis.chat.flag_down", actor.m_36316_().getName());
        return Result.ok(up ? "polis.msg.flag_up" : "polis.msg.flag_down");
    }

    /** The creditor forgives the standing blood owed to him, by one offender or by all. */
    public Result forgive(ServerPlayer actor, UUID offender, long now) {
        UUID hand = actor.m_20148_();
        List<Mark> mine = new ArrayList<>();
        for (Mark mark : state.marks.values()) {
            if (hand.equals(mark.creditor()) && mark.standing(now) && (offender == null
                    || offender.equals(mark.offender()))) {
                mine.add(mark);
            }
        }
        if (mine.isEmpty()) {
            return Result.fail("polis.err.nothing_to_forgive");
        }
        for (Mark mark : mine) {
            // Forgiving settles the full amount still owed, and each forgiven mark is cried
            // separately.
            mark.settle(mark.owed());
            Herald.cry(List.of(), ChatFormatting.GRAY, "",
                    "polis.chat.blood_forgiven", actor.m_36316_().getName(), mark.offenderName());
        }
        stale();
        return Result.ok("polis.msg.blood_forgiven", mine.size());
    }

    /** The offender answers his blood marks, freezing them until the defence is ruled on. */
    public Result defend(ServerPlayer actor, UUID creditor, long now) {
        List<Mark> answered = new ArrayList<>();
        for (Mark mark : marksAgainst(actor.m_20148_(), now)) {
            // Only unfrozen BLOOD marks with a creditor can be answered, optionally limited to one
            // creditor.
            if (mark.kind() != RenegadeKind.BLOOD || mark.creditor() == null || mark.frozen()
                    || creditor != null && !creditor.equals(mark.creditor())) {
                continue;
            }
            answered.add(mark);
        }
        if (answered.isEmpty()) {
            return Result.fail("polis.err.nothing_to_answer");
        }
        for (Mark mark : answered) {
            mark.freeze(now);
            Herald.cry(Herald.both(actor.m_20148_(), mark.creditor()), ChatFormatting.GOLD, "",
                    "polis.chat.blood_answered", mark.offenderName(), mark.creditorName());
            // With no bench set, marks are still frozen but no one is handed them.
            if (bench != null) {
                bench.accept(mark);
            }
        }
        stale();
        return Result.ok("polis.msg.blood_answered", answered.size());
    }

    /** Sets who receives marks put under defence. */
    public void answers(Consumer<Mark> sink) {
        bench = sink;
    }

    /** Sets the check for whether a mark's defence is being heard. */
    public void beingHeard(java.util.function.LongPredicate pending) {
        beingHeard = pending;
    }

    /** Every mark under defence. */
    public List<Mark> answered() {
        List<Mark> out = new ArrayList<>();
        for (Mark mark : state.marks.values()) {
            if (mark.frozen()) {
                out.add(mark);
            }
        }
        return out;
    }

    /** Does he have a standing mark under defence? */
    private boolean answered(UUID who, long now) {
        for (Mark mark : state.marks.values()) {
            if (who.equals(mark.offender()) && mark.frozen() && mark.standing(now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A defence ruled on: a held defence settles the debt, a refused one leaves it owed. Either way
     * the mark runs again.
     */
    public boolean ruled(long markId, boolean held, long now) {
        Mark mark = state.marks.get(markId);
        // Returns false for unknown or no longer frozen marks, so a repeat ruling does nothing.
        if (mark == null || !mark.frozen()) {
            return false;
        }
        if (held) {
            // A held defence clears the debt before the mark thaws.
            mark.settle(mark.owed());
        }
        mark.thaw(now, Presence.online(mark.offender()));
        stale();
        Herald.cry(Herald.both(mark.offender(), mark.creditor()), ChatFormatting.GOLD, "",
                held ? "polis.chat.answer_held" : "polis.chat.answer_refused",
                mark.offenderName(), mark.creditorName());
        return true;
    }

        // ---- reaper flags ----

    /** Is this reaper's flag up? */
    public boolean flagged(UUID who) {
        return state.flags.contains(who);
    }

    /**
     * Each flagged reaper still seated, read where he was last sighted:
     * uuid;name;0;dimension;cell;age;1, the same shape as the quarry rows. The name comes off the seat.
     */
    private List<String> declared(long now) {
        List<String> rows = new ArrayList<>();
        for (net.lordedex.law.Hex.Sighting seen : flagSightings.values()) {
            if (state.flags.contains(seen.who()) && state.reapers.seated(seen.who())) {
                String name = state.reapers.seats().getOrDefault(seen.who(), "");
                rows.add(seen.who() + ";" + Naming.clean(name) + ";0;"
                            + seen.dimension() + ";" + seen.cell().row()
                            + ";" + (now - seen.at()) / 1000L + ";1");
            }
        }
        return rows;
    }

    /** The last sighting of each flagged reaper, once a minute. */
    private final Map<UUID, net.lordedex.law.Hex.Sighting> flagSightings = new LinkedHashMap<>();

    /** Who was last sent quarry rows, so an emptied screen is cleared once. */
    private final Set<UUID> shown = new HashSet<>();

    private boolean manhunted(UUID who, long now) {
        for (Mark mark : state.marks.values()) {
            if (who.equals(mark.offender()) && mark.hot(now) && mark.rung() >= RenegadeKind.top()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Once a minute, sights every hot player and every flagged reaper online. Between minutes only
     * new arrivals are sighted.
     */
    private void look(long now) {
        // Minute number since the epoch. A look runs fully only once per minute; calls within the
        // same minute only sight new arrivals.
        long tock = now / 60_000L;
        if (tock == beat) {
            // Arrivals are sighted only if hot and still online, then forgotten either way.
            if (!arrivals.isEmpty() && server != null) {
                for (UUID who : arrivals) {
                    ServerPlayer player = server.m_6846_().m_11259_(who);
                    if (player != null && hot(who, now)) {
                        read(player, now);
                    }
                }
            }
            arrivals.clear();
            return;
        }
        beat = tock;
        arrivals.clear();
        // Sightings of players who are no longer hot are dropped, while the last sighting of
        // someone still hot but now offline is kept.
        sightings.keySet().removeIf(who -> !hot(who, now));
        flagSightings.clear();
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
                UUID who = player.m_20148_();
                if (state.flags.contains(who) && state.reapers.seated(who)) {
                    // Flagged reapers are always read at the first rung's cell size, not by any
                    // mark count.
                    flagSightings.put(who, new net.lordedex.law.Hex.Sighting(who,
                            LandService.dimensionOf(player.m_9236_()),
                            Hex.of(player.m_146903_(), player.m_146907_(),
                                    RenegadeKind.first().cell()), now));
                }
                if (hot(who, now)) {
                    read(player, now);
                }
        }
    }

    private void read(ServerPlayer player, long now) {
            UUID who = player.m_20148_();
            sightings.put(who, new Hex.Sighting(who, LandService.dimensionOf(player.m_9236_()),
                    Hex.of(player.m_146903_(), player.m_146907_(),
                            cellFor(who, now)), now));
    }

    /** The sighting cell size for his number of live marks. */
    private int cellFor(UUID who, long now) {
        // One live mark reads the first rung's cell, since the rung index counts the marks before
        // the newest. Two live marks read the second rung, and so on.
        return RenegadeKind.step(liveMarksAgainst(who, now).size() - 1).cell();
    }

    /** Seconds until the next minute's sighting. */
    public static int untilSighting(long now) {
        // Counts down to the next whole minute of wall time. For example, now % 60000 = 15000
        // gives 45 seconds.
        return (int) ((SIGHTING_MILLIS - now % SIGHTING_MILLIS) / 1000L);
    }

        // ---- watching one player ----

    /** What a watcher sees of one hunted player: seconds to the next sighting, cell width, and current cell. */
    public record Watch(int seconds, int across, String cell) {
    }

    /**
     * The watch on a hot player while reapers are seated, a manhunt runs, or a victim reads him.
     * An empty watch when one was shown before and no longer applies, otherwise null.
     */
    public Watch huntFor(UUID who, long now) {
        // Reads as: not hot, or else no seated reapers and no manhunt and no creditor reading him.
        // A hot player with seated reapers is always watched.
        if (!hot(who, now) || state.reapers.seats().isEmpty()
                && !manhunted(who, now) && !readByAVictim(who, now)) {
            // As with quarry rows, an empty Watch clears a shown watch once; after that, null.
            return watched.remove(who) ? new Watch(0, 0, "") : null;
        }
        watched.add(who);
        return new Watch(untilSighting(now), cellAcross(who, now), cellRowFor(who, now));
    }

    /** His current cell, or empty when he is offline. */
    private String cellRowFor(UUID who, long now) {
        ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(who);
        return player == null ? "" : Hex.of(player.m_146903_(), player.m_146907_(), cellFor(who, now)).row();
    }

    /** Does a hot mark against him have a creditor? */
    private boolean readByAVictim(UUID who, long now) {
        for (Mark mark : state.marks.values()) {
            if (who.equals(mark.offender()) && mark.hot(now) && mark.creditor() != null) {
                return true;
            }
        }
        return false;
    }

    /** Who was last sent a watch, so it can be cleared once. */
    private final Set<UUID> watched = new HashSet<>();

    /** How often hunted players are sighted. */
    private static final long SIGHTING_MILLIS = 60_000L;
    public int cellAcross(UUID who, long now) {
        return new Hex(0, 0, cellFor(who, now)).across();
    }

        /** Is any mark against him hot? */
    public boolean hot(UUID who, long now) {
        for (Mark mark : state.marks.values()) {
            if (who.equals(mark.offender()) && mark.hot(now)) {
                return true;
            }
        }
        return false;
    }

    public boolean reaper(UUID who) {
        return state.reapers.seated(who);
    }

        /** The last minute a look was taken. */
    private long beat = -1;
    /** Each hunted player's latest sighting. */
    private final Map<UUID, Hex.Sighting> sightings = new LinkedHashMap<>();


    private String lead(UUID who, long now) {
        List<Mark> live = liveMarksAgainst(who, now);
        Mark newest = live.isEmpty() ? null : live.get(live.size() - 1);
        long hotUntil = 0;
        for (Mark mark : live) {
            // Paused marks don't count toward the hot deadline.
            if (mark.hot(now) && !mark.paused()) {
                hotUntil = Math.max(hotUntil, mark.hotUntil());
            }
        }
        // With no live mark he is listed only for flight.
        String kind = newest == null ? RenegadeKind.FLIGHT.name() : newest.kind().name();
        // Cleaned so a name cannot break the row format.
        String victim =
                newest != null && newest.kind() == RenegadeKind.BLOOD ? Naming.clean(newest.creditorName()) : "";
        return (newest == null ? 0 : newest.rung())
                + ";" + kind + ";" + hotUntil + ";" + victim + ";" + record(who).killings();
    }

    private String nameOf(UUID who, List<Mark> mine) {
        // The oldest mark's name comes first, then any named mark, then the online player's name,
        // and empty otherwise.
        if (!mine.isEmpty()) {
            return mine.get(0).offenderName();
        }
        for (Mark mark : state.marks.values()) {
            if (who.equals(mark.offender()) && !mark.offenderName().isEmpty()) {
                return mark.offenderName();
            }
        }
        ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(who);
        return player == null ? "" : player.m_36316_().getName();
    }
}
