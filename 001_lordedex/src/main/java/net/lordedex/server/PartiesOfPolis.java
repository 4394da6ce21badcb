package net.lordedex.server;

import java.util.UUID;

import net.lordedex.api.PolisApi;
import net.lordedex.group.Group;
import net.lordedex.reputation.TrustProfile;

/** The parties of Polis as companion mods see them: a view over the state, keeping nothing of its own. */
public final class PartiesOfPolis implements PolisApi.Parties {

    private final PolisState state;

    public PartiesOfPolis(PolisState state) {
        this.state = state;
    }

    @Override
    public String nameOf(UUID party) {
        if (party == null) return null;
        // An id that is both a group and a profile is named as the group.
        Group body = state.groups.get(party);
        if (body != null) return body.name();
        TrustProfile profile = state.profiles.get(party);
        return profile == null ? null : profile.name();
    }

    @Override
    public boolean sameSide(UUID a, UUID b) {
        // state.sameSide is one-way: a member of group b is on b's side but not the reverse. So
        // both orders are asked.
        return state.sameSide(a, b) || state.sameSide(b, a);
    }
}
