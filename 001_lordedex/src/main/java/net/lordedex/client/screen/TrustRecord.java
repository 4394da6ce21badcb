package net.lordedex.client.screen;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.reputation.TrustProfile;

/** A person's record in short: of the contracts that closed, how many they kept. */
record TrustRecord(int kept, int closed) {

    static TrustRecord of(TrustProfile profile) {
        if (profile == null) return new TrustRecord(0, 0);
        // A missing profile reads as 0/0; closed counts fulfilled and breached together.
        return new TrustRecord(profile.fulfilled(), profile.fulfilled() + profile.breached());
    }

    /** Whether anything has closed yet; an empty record says nothing either way. */
    boolean decided() {
        return closed > 0;
    }

    /** "kept/closed". */
    String figure() {
        return kept + "/" + closed;
    }

    String words() {
        return decided() ? I18n.m_118938_("polis.ui.trust_kept", kept, closed) : I18n.m_118938_("polis.ui.trust_none");
    }

    /** Green for a clean record, red when more broke than were kept, brass between, grey for none. */
    int tone() {
        if (!decided()) return 0xFF8F8A7F;
        if (kept == closed) return 0xFF5ED3AE;
        // Red only when breaches outnumber those kept: 1 kept of 3 is red, 2 of 3 is brass.
        return closed - kept > kept ? 0xFFD4644F : 0xFFF6B45C;
    }
}
