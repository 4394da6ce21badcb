package net.lordedex.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.post.Link;
import net.lordedex.reputation.TrustProfile;

/**
 * Vouching: one player offers to vouch for another, who accepts or declines; the voucher may
 * withdraw the offer or the vouch. Only seasoned players may vouch, and never for someone on
 * their own side.
 */
public final class Vouches {
    private final MinecraftServer server;
    private final PolisState state;

    public Vouches(MinecraftServer server, PolisState state) {
        this.server = server;
        this.state = state;
    }

    /** Offers to vouch for a player; the target is told unless told recently. */
    public Result offer(ServerPlayer actor, String targetName) {
        UUID target = personNamed(targetName);
        if (target == null) return Result.fail("polis.err.unknown_party", targetName);
        if (target.equals(actor.m_20148_())) return Result.fail("polis.err.self_vouch");
        long now = System.currentTimeMillis();
        String refused = voiceRefusal(actor.m_20148_(), target, now);
        if (refused != null) {
            // The refusal text takes the seasoning rules in hours and days and the actor's played
            // hours, whichever reason applies.
            return Result.fail(refused, targetName, Presence.clocks().seasonedSeconds() / 3600L,
                    Presence.clocks().seasonedMillis() / 86400000L, Trust.playedHours(state, actor.m_20148_()));
        }
        TrustProfile them = state.profile(target, null);
        // Only an accepted vouch blocks a new offer; making the same offer again just refreshes
        // the stored name.
        if (them.vouchers().containsKey(actor.m_20148_())) {
            return Result.fail("polis.err.already_vouched", targetName);
        }
        String name = actor.m_36316_().getName();
        // The target is told only for a new offer that was not already said recently, so repeated
        // offers do not spam them.
        if (them.vouchOffers().put(actor.m_20148_(), name) == null
                && !Herald.saidRecently(actor.m_20148_(), "vouch|" + target)) {
            Herald.tell(target, ChatFormatting.GOLD, Link.player(actor.m_20148_()), "polis.chat.vouch_offered", name);
        }
        return Result.ok("polis.msg.vouch_offered", them.name());
    }

    /** Accepts a pending offer, provided the voucher may still vouch. */
    public Result accept(ServerPlayer actor, String voucherName) {
        TrustProfile mine = state.profile(actor.m_20148_(), actor.m_36316_().getName());
        UUID voucher = offerer(mine, voucherName);
        if (voucher == null) return Result.fail("polis.err.no_vouch_offer", voucherName);
        // The voucher is checked again at acceptance, since seasoning or sides may have changed
        // after the offer.
        String refused = voiceRefusal(voucher, actor.m_20148_(), System.currentTimeMillis());
        if (refused != null) {
            // An offer that can no longer be honoured is dropped instead of left pending; the refusal
            // names the voucher, as the seasoning it lacks is his, not the reader's.
            String offered = mine.vouchOffers().remove(voucher);
            String said = refused.equals("polis.err.vouch_same_side") ? refused : "polis.err.voucher_unseasoned";
            return Result.fail(said, offered);
        }
        String name = mine.vouchOffers().remove(voucher);
        mine.vouchers().put(voucher, name);
        // The vouch is written on both sides: the target's vouchers and the voucher's vouchedFor.
        state.profile(voucher, name).vouchedFor().put(actor.m_20148_(), mine.name());
        Herald.cry(Herald.both(voucher, actor.m_20148_()), ChatFormatting.GOLD, Link.player(actor.m_20148_()),
                "polis.chat.vouch", name, mine.name());
        return Result.ok("polis.msg.vouch_accepted", name);
    }

    public Result decline(ServerPlayer actor, String voucherName) {
        TrustProfile mine = state.profile(actor.m_20148_(), actor.m_36316_().getName());
        UUID voucher = offerer(mine, voucherName);
        if (voucher == null) return Result.fail("polis.err.no_vouch_offer", voucherName);
        mine.vouchOffers().remove(voucher);
        return Result.ok("polis.msg.vouch_declined", voucherName);
    }

    /** Withdraws a pending offer, or else an accepted vouch. */
    public Result withdraw(ServerPlayer actor, String targetName) {
        UUID target = personNamed(targetName);
        TrustProfile them = target == null ? null : state.profiles.get(target);
        if (them == null) return Result.fail("polis.err.unknown_party", targetName);
        UUID me = actor.m_20148_();
        // A pending offer is withdrawn first; only if there is none is an accepted vouch taken
        // back.
        if (them.vouchOffers().remove(me) != null) {
            return Result.ok("polis.msg.vouch_offer_withdrawn", them.name());
        }
        // Both profiles are updated, keeping the two-sided record of the vouch consistent.
        if (them.vouchers().remove(me) == null) return Result.fail("polis.err.not_vouched", them.name());
        TrustProfile mine = state.profile(me, actor.m_36316_().getName());
        mine.vouchedFor().remove(target);
        Herald.tell(target, ChatFormatting.GOLD, Link.player(me), "polis.chat.vouch_withdrawn", mine.name(),
                them.name());
        Herald.tell(me, ChatFormatting.GOLD, Link.player(target), "polis.chat.vouch_withdrawn", mine.name(),
                them.name());
        return Result.ok("polis.msg.vouch_withdrawn", them.name());
    }

    /** The vouchers of this profile that currently count, in record order. */
    public static Map<UUID, String> counted(PolisState s, TrustProfile them, long now) {
        // A record with no person behind it has no vouches.
        Map<UUID, String> out = new LinkedHashMap<>();
        if (them != null && them.player() != null) {
            for (Map.Entry<UUID, String> e : them.vouchers().entrySet()) {
                // Vouches are checked again on every read, so a stored vouch stops counting once
                // the voucher is no longer seasoned or the two are on the same side.
                if (counts(s, e.getKey(), them.player(), now)) out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    /** One vouch counts iff the voucher is seasoned and the two are not on the same side. */
    static boolean counts(PolisState s, UUID voucher, UUID target, long now) {
        // sameSide is checked in both directions, so it need not be symmetric.
        return Trust.seasoned(s, voucher, now) && !s.sameSide(voucher, target) && !s.sameSide(target, voucher);
    }

    /** The reason this voucher may not vouch for this target, or null if they may. */
    private String voiceRefusal(UUID voucher, UUID target, long now) {
        if (!Trust.seasoned(state, voucher, now)) return "polis.err.vouch_unseasoned";
        if (state.sameSide(voucher, target) || state.sameSide(target, voucher)) return "polis.err.vouch_same_side";
        return null;
    }

    private static UUID offerer(TrustProfile mine, String name) {
        for (Map.Entry<UUID, String> e : mine.vouchOffers().entrySet()) {
            if (Naming.same(e.getValue(), name)) return e.getKey();
        }
        return null;
    }

    /**
     * A player by name: online players first, then stored profiles, preferring the one seen most
     * recently when several share the name.
     */
    private UUID personNamed(String name) {
        String wanted = name == null ? "" : name.trim();
        if (wanted.isEmpty()) return null;
        ServerPlayer online = server == null ? null : server.m_6846_().m_11255_(wanted);
        // An online player with the name wins over any stored profile, however recent.
        if (online != null) return online.m_20148_();
        UUID best = null;
        long newest = Long.MIN_VALUE;
        for (TrustProfile p : state.profiles.values()) {
            // A profile with no player or no name cannot be matched.
            if (p.player() == null || p.name() == null) continue;
            // Strictly newer only, so on a tie the first profile found wins.
            if (Naming.same(p.name(), wanted) && p.lastSeen() > newest) {
                newest = p.lastSeen();
                best = p.player();
            }
        }
        return best;
    }
}
