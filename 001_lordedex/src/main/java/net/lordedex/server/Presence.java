/*
 * Answers whether a party, either a single person or a group, can be reached now or was seen
 * recently, using the server installed by install and the stored trust profiles. A group stands
 * for those members for which canBind holds, and any other id stands for itself; the checks all
 * work through that list. The state is static: before install or after forget, nobody is online,
 * every last-seen time is 0 and the rules are the defaults.
 */
package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.lordedex.group.Group;
import net.lordedex.reputation.TrustProfile;

public final class Presence {
	private static MinecraftServer server;
	private static PolisState state;
	private static Rules rules = Rules.defaults();

	private Presence() {}

	public static void install(MinecraftServer runningServer, PolisState registry, Rules worldRules) {
		server = runningServer;
		state = registry;
		rules = worldRules == null ? Rules.defaults() : worldRules;
	}

	public static void forget() {
		server = null;
		state = null;
		rules = Rules.defaults();
	}

	public static Rules.Clocks clocks() {
		return rules.clocks();
	}

	public static boolean online(UUID person) {
		// False whenever no server is installed.
		return person != null && server != null && server.m_6846_().m_11259_(person) != null;
	}

	public static boolean here(UUID party) {
		for (UUID person : speakersFor(party)) {
			if (online(person)) return true;
		}
		return false;
	}

	public static boolean reachedSince(UUID party, long since) {
		return firstReachAfter(party, since) > 0L;
	}

	/**
	 * Gives the current time if any speaker is online, otherwise the latest last-seen time at or
	 * after since, or 0 if there is none; for example, with since 1000 and sightings at 900 and
	 * 1500 it returns 1500.
	 */
	public static long firstReachAfter(UUID party, long since) {
		if (here(party)) return System.currentTimeMillis();
		long best = 0L;
		for (UUID person : speakersFor(party)) {
			long seen = lastSeen(person);
			// The strict "seen > best" check also keeps a never-seen 0 out of the result when
			// since is 0 or less.
			if (seen >= since && seen > best) best = seen;
		}
		return best;
	}

	public static long lastSeen(UUID person) {
		if (online(person)) return System.currentTimeMillis();
		if (state == null || person == null) return 0L;
		TrustProfile profile = state.profiles.get(person);
		return profile == null ? 0L : profile.lastSeen();
	}

	/**
	 * A last-seen time of 0 never counts as active.
	 */
	public static boolean active(UUID person, long now) {
		long seen = lastSeen(person);
		return seen > 0L && now - seen <= clocks().activeMillis();
	}

	/**
	 * Returns 0 when online, Long.MAX_VALUE when no speaker was ever seen, and otherwise the time
	 * since the latest sighting, held at 0 if now is earlier.
	 */
	public static long awayFor(UUID party, long now) {
		if (here(party)) return 0L;
		long nearest = 0L;
		for (UUID person : speakersFor(party)) {
			nearest = Math.max(nearest, lastSeen(person));
		}
		return nearest <= 0L ? Long.MAX_VALUE : Math.max(0L, now - nearest);
	}

	/**
	 * A group with no members that can bind gives an empty list, so here is false and awayFor
	 * returns Long.MAX_VALUE.
	 */
	public static List<UUID> speakersFor(UUID party) {
		if (party == null) return List.of();
		Group body = state == null ? null : state.groups.get(party);
		if (body == null) return List.of(party);
		List<UUID> binders = new ArrayList<>();
		for (UUID member : body.roles().keySet()) {
			if (body.canBind(member)) binders.add(member);
		}
		return binders;
	}
}
