package net.lordedex.client.screen;

import net.lordedex.client.ClientState;
import net.lordedex.ledger.Contract;
import net.lordedex.reputation.TrustProfile;

/**
 * What is asking for the player's attention: open cases that need their answer or their vote,
 * contracts with a duty waiting, group invitations and vouch offers.
 */
final class Call {

    private Call() {
    }

    /** How pressing a call is. */
    enum Kind {
        /** Against you and waiting for your answer. */
        URGENT,
        /** Waiting for your vote. */
        ASKED
    }

    // Case row fields (see the server's case rows): state, speaks for the accused, may judge,
    // voted, is the accused, may defend.
    private static final int STATE = 7;
    private static final int SPEAKS_FOR_ACCUSED = 12;
    private static final int MAY_JUDGE = 13;
    private static final int VOTED = 14;
    private static final int ACCUSED = 30;
    private static final int MAY_DEFEND = 43;

    /** Every call of a kind of thing: "case" (urgent or asked) or "contract". */
    static int count(String what) {
        // Asked excludes urgent, so adding the two counts no case twice.
        if ("case".equals(what)) return count(what, Kind.URGENT) + count(what, Kind.ASKED);
        // Any other word counts nothing.
        if (!"contract".equals(what)) return 0;
        int pending = 0;
        for (Contract contract : ClientState.mine()) {
            if (Duty.of(contract).pending()) pending++;
        }
        return pending;
    }

    static int count(String what, Kind kind) {
        if (!"case".equals(what)) return 0;
        int found = 0;
        for (String raw : ClientState.cases()) {
            String[] f = raw.split(";", -1);
            // Rows too short to hold MAY_DEFEND, the last field read, are skipped along with cases
            // that are not open.
            if (f.length <= MAY_DEFEND || !"OPEN".equals(f[STATE])) continue;
            // The answer falls to the player when they are the accused or speak for the accused.
            boolean answerMine = Boolean.parseBoolean(f[ACCUSED]) || Boolean.parseBoolean(f[SPEAKS_FOR_ACCUSED]);
            boolean urgent = answerMine && Boolean.parseBoolean(f[MAY_DEFEND]);
            boolean asked = Boolean.parseBoolean(f[MAY_JUDGE]) && !Boolean.parseBoolean(f[VOTED]);
            // A case counts once, as its most pressing kind.
            if (kind == Kind.URGENT ? urgent : asked && !urgent) found++;
        }
        return found;
    }

    /** Everything waiting, for the inbox's tally. */
    static int pending() {
        TrustProfile self = ClientState.self();
        // No profile yet counts as no vouch offers.
        int offers = self == null ? 0 : self.vouchOffers().size();
        return count("case") + count("contract") + ClientState.invitations().size() + offers;
    }
}
