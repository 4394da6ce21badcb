package net.lordedex.server;

import java.util.UUID;

import net.lordedex.reputation.TrustProfile;

/** Whether a person has been around long enough to be trusted with vouches, drift and fair sales. */
public final class Trust {

    private Trust() {}

    /**
     * Seasoned: played at least the clocks' seasoned seconds, and first seen at least their
     * seasoned millis ago. Someone never seen is not seasoned.
     */
    public static boolean seasoned(PolisState state, UUID player, long now) {
        TrustProfile profile = player == null ? null : state.profiles.get(player);
        // A firstSeen of zero or less counts as never seen.
        if (profile == null || profile.firstSeen() <= 0L) {
            return false;
        }
        // The spans come from Presence's clocks, not from the state.
        Rules.Clocks clocks = Presence.clocks();
        // Both must hold: 36,000 seconds played is not enough if the first sighting was under
        // seven days ago.
        return profile.played() >= clocks.seasonedSeconds()
                && now - profile.firstSeen() >= clocks.seasonedMillis();
    }

    /** Whole hours played, for the refusal that names how far a player still has to go. */
    public static long playedHours(PolisState state, UUID player) {
        TrustProfile profile = player == null ? null : state.profiles.get(player);
        // Whole hours round down: 35,999 seconds is 9 hours.
        return profile == null ? 0L : profile.played() / 3600L;
    }

    /**
     * A sale at arm's length: neither party is on the other's side, and each person in it is
     * seasoned (a group seller stands on its own record and is not asked).
     */
    public static boolean armsLength(PolisState state, UUID buyer, UUID seller, long now) {
        // sameSide is asked both ways round, so either party on the other's side refuses the sale.
        if (buyer == null || seller == null || state.sameSide(buyer, seller) || state.sameSide(seller, buyer)) {
            return false;
        }
        // The buyer is always asked to be seasoned; only a seller that is a group skips the check.
        return seasoned(state, buyer, now) && (state.groups.containsKey(seller) || seasoned(state, seller, now));
    }
}
