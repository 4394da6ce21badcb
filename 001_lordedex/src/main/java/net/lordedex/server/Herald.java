package net.lordedex.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.group.Group;
import net.lordedex.post.Entry;
import net.lordedex.post.Inbox;
import net.lordedex.post.Pace;
import net.lordedex.reputation.TrustProfile;

/**
 * Sends Polis's notes: spoken in chat to the players who are online, filed
 * into the inboxes of those they concern, and passed on to the {@link Gazette}.
 *
 * <p>Filing is paced per actor: one actor may file {@link #NOTES_PER_HOUR}
 * notes an hour to any one addressee and make {@link #CRIES_PER_HOUR} cries an
 * hour to the whole realm. Notes past that are folded into the last one filed,
 * or filed without being spoken.
 */
public final class Herald {

	private static final String TAG = "polis.chat.tag";

	private Herald() {
	}

	/** Set by {@link #install} and cleared by {@link #forget}. */
	private static MinecraftServer server;
	private static PolisState state;

	public static void install(final MinecraftServer server, final PolisState state) {
		Herald.server = server;
		Herald.state = state;
	}

	public static void forget() {
		Herald.server = null;
		Herald.state = null;
		Herald.lastSaid.clear();
		Herald.notesFrom.clear();
		Herald.criesFrom.clear();
		Herald.actor = null;
	}

	/* ---------------------------------------------------------------------
	 * Pacing
	 * --------------------------------------------------------------------- */

	/** Notes one actor may file to any one addressee in an hour. */
	public static final int NOTES_PER_HOUR = 8;

	/** Cries to the whole realm one actor may make in an hour. */
	public static final int CRIES_PER_HOUR = 12;

	private static final long HOUR_MILLIS = 60L * 60L * 1000L;

	private static final int PACE_CAP = 4096;

	/**
	 * Keyed by {@code "actor|addressee"}; also remembers the last entry filed
	 * for each pair, so that notes past the allowance can be folded into it.
	 */
	private static final Pace<Entry> notesFrom = new Pace<>(NOTES_PER_HOUR, HOUR_MILLIS, PACE_CAP);

	/** Cries to the realm, keyed by the actor. */
	private static final Pace<Entry> criesFrom = new Pace<>(CRIES_PER_HOUR, HOUR_MILLIS, PACE_CAP);

	/** On whose behalf notes are sent while an {@link #acting} door is open; null otherwise. */
	private static UUID actor;

	/** Runs {@code door} with {@code who} as the actor, and restores the previous actor afterwards. */
	public static void acting(final UUID who, final Runnable door) {
		final UUID before = Herald.actor;
		Herald.actor = who;
		try {
			door.run();
		} finally {
			Herald.actor = before;
		}
	}

	/** The current actor, or null. */
	public static UUID actor() {
		return Herald.actor;
	}

	/**
	 * Whether a note in {@code colour} is grave: red, dark red, gold or
	 * yellow, unless the Gazette finds the key unremarkable.
	 */
	public static boolean grave(final ChatFormatting colour, final String line) {
		if (colour == null || Gazette.unremarkable(line)) {
			return false;
		}
		return switch (colour) {
			case RED, DARK_RED, GOLD, YELLOW -> true;
			default -> false;
		};
	}

	/**
	 * The name of the single player a cry is about, or null when it is about
	 * a group, several parties, or someone without a known name.
	 */
	private static String faceOf(final List<UUID> about) {
		if (state == null || about == null || about.size() != 1) {
			return null;
		}
		final UUID party = about.get(0);
		if (state.groups.get(party) != null) {
			return null;
		}
		final TrustProfile profile = state.profiles.get(party);
		final String face = profile == null ? null : profile.name();
		return face == null || face.isBlank() ? null : face;
	}

	/* ---------------------------------------------------------------------
	 * One note, several destinations
	 * --------------------------------------------------------------------- */

	/** Speaks to and files for {@code party}, or every member of it. */
	public static void tell(final UUID party, final ChatFormatting colour, final String name, final String key, final Object... args) {
		final List<UUID> to = Herald.membersOf(party, false);
		Herald.say(to, to, colour, name, key, args);
	}

	/** Like {@link #tell}, only to those who may bind {@code party}. */
	public static void tellOfficers(final UUID party, final ChatFormatting colour, final String name, final String key, final Object... args) {
		final List<UUID> to = Herald.membersOf(party, true);
		Herald.say(to, to, colour, name, key, args);
	}

	/**
	 * Speaks to everyone online, files for every member of the parties in
	 * {@code about}, and prints the note in the Gazette. Past the actor's
	 * allowance it is only filed.
	 */
	public static void cry(final List<UUID> about, final ChatFormatting colour, final String name, final String key, final Object... args) {
		if (Herald.actor == null || Herald.criesFrom.admit(Herald.actor.toString(), System.currentTimeMillis())) {
			Herald.say(Herald.everyone(), Herald.expand(about), colour, name, key, args);
			Gazette.publish(colour, name, key, Herald.forPrint(args), Herald.faceOf(about));
			return;
		}
		// Over the allowance: filed for those it concerns, neither spoken nor printed.
		Herald.say(java.util.List.of(), Herald.expand(about), colour, name, key, args);
	}

	/** Speaks to {@code party}'s members, filing nothing. */
	public static void chat(final UUID party, final ChatFormatting colour, final String key, final Object... args) {
		Herald.say(Herald.membersOf(party, false), List.of(), colour, "", key, args);
	}

	/** Speaks to everyone online, filing nothing. */
	public static void chatAll(final ChatFormatting colour, final String key, final Object... args) {
		Herald.say(Herald.everyone(), List.of(), colour, "", key, args);
	}

	/** Like {@link #chat}, only to those who may bind {@code party}. */
	public static void chatOfficers(final UUID party, final ChatFormatting colour, final String key, final Object... args) {
		Herald.say(Herald.membersOf(party, true), List.of(), colour, "", key, args);
	}

	/**
	 * Speaks to {@code party}'s members and tells the Gazette for each of
	 * them, without filing; says whether any of them was online.
	 */
	public static boolean remind(final UUID party, final ChatFormatting colour, final String name, final String key, final Object... args) {
		return Herald.remindTo(Herald.membersOf(party, false), colour, name, key, args);
	}

	/** Like {@link #remind}, only to those who may bind {@code party}. */
	public static boolean remindOfficers(final UUID party, final ChatFormatting colour, final String name, final String key, final Object... args) {
		return Herald.remindTo(Herald.membersOf(party, true), colour, name, key, args);
	}

	private static boolean remindTo(final List<UUID> to, final ChatFormatting colour, final String name, final String key, final Object... args) {
		boolean heard = false;
		if (Herald.server != null) {
			for (final UUID who : to) {
				if (who != null && Herald.server.m_6846_().m_11259_(who) != null) {
					heard = true;
				}
			}
		}
		final String n = name == null ? "" : name;
		Herald.say(to, List.of(), colour, n, key, args);
		final List<String> printed = Herald.forPrint(args);
		for (final UUID who : new LinkedHashSet<>(to)) {
			if (who != null) {
				Gazette.tell(who, colour, n, key, printed, Herald.actor);
			}
		}
		return heard;
	}

	/**
	 * {@code chatTo} are spoken to if they are online; {@code fileFor} get the
	 * note in their inbox and are told of it by the Gazette.
	 */
	private static void say(final List<UUID> chatTo, final List<UUID> fileFor, final ChatFormatting colour, final String name, final String key, final Object... args) {
		final Component line = Component.m_237110_(key, args).m_130940_(colour);
		final Component stamped = Component.m_237115_(Herald.TAG)
				.m_130940_(ChatFormatting.DARK_GRAY)
				.m_7220_(line);

		final long now = System.currentTimeMillis();
		final String n = name == null ? "" : name;
		final boolean grave = Herald.grave(colour, key);
		final List<String> tokens = Herald.stringify(args);
		final List<String> printed = Herald.forPrint(args);

		// Addressees this actor has already filed too many notes for this hour.
		final Set<UUID> muted = new LinkedHashSet<>();
		if (Herald.state != null && Herald.actor != null) {
			for (final UUID w : new LinkedHashSet<>(fileFor)) {
				if (w != null && !w.equals(Herald.actor) && !Herald.notesFrom.admit(Herald.actor + "|" + w, now)) {
					muted.add(w);
				}
			}
		}

		if (Herald.server != null) {
			for (final UUID who : chatTo) {
				if (muted.contains(who)) {
					continue;
				}
				final ServerPlayer on = Herald.server.m_6846_().m_11259_(who);
				if (on != null) {
					on.m_213846_(stamped);
				}
			}
		}

		if (Herald.state == null) {
			return;
		}
		for (final UUID who : new LinkedHashSet<>(fileFor)) {
			if (who == null) {
				continue;
			}
			final Inbox mine = Herald.state.inbox(who);
			final String flooded = Herald.actor == null ? null : Herald.actor + "|" + who;

			// Past the allowance, the note is folded into the last one this actor filed here, if it is still there.
			if (muted.contains(who)) {
				final Entry held = Herald.notesFrom.last(flooded);
				if (held != null && mine.holds(held)) {
					held.foldQuietly();
					continue;
				}
			}
			Entry same = mine.recent(key, n, tokens, grave, now);
			if (same != null) {
				same.fold(now, tokens);
				mine.raise(same);
			} else {
				same = new Entry(now, key, tokens, n).grave(grave);
				mine.file(same);
			}
			if (flooded != null) {
				Herald.notesFrom.left(flooded, same);
			}
			if (muted.contains(who)) {
				continue;
			}
			Gazette.tell(who, colour, n, key, printed, Herald.actor);
		}
	}

	/* ---------------------------------------------------------------------
	 * Repeats
	 * --------------------------------------------------------------------- */

	/** How long a line counts as recently said, and how many lines are kept per actor. */
	private static final long SILENCE_MILLIS = 60L * 60L * 1000L;
	private static final int SILENCE_MAX = 64;

	/** When each actor last said each line. */
	private static final Map<UUID, Map<String, Long>> lastSaid = new LinkedHashMap<>();

	/**
	 * Whether {@code actor} said {@code line} within the last hour; if not, it
	 * is recorded now, dropping the actor's oldest lines past {@link #SILENCE_MAX}.
	 */
	public static boolean saidRecently(final UUID actor, final String line) {
		final long now = System.currentTimeMillis();
		Herald.lastSaid.values().forEach(bySubject -> bySubject.values().removeIf(t -> now - t >= Herald.SILENCE_MILLIS));
		Herald.lastSaid.values().removeIf(Map::isEmpty);

		final Map<String, Long> said = Herald.lastSaid.computeIfAbsent(actor, k -> new LinkedHashMap<>());
		if (said.containsKey(line)) {
			return true;
		}
		while (said.size() >= Herald.SILENCE_MAX) {
			said.remove(said.keySet().iterator().next());
		}
		said.put(line, now);
		return false;
	}

	/* ---------------------------------------------------------------------
	 * Arguments
	 * --------------------------------------------------------------------- */

	/** The longest an argument is kept. */
	private static final int ARG_MAX = 128;

	/** Arguments as filed in an inbox: plain text, semicolons turned to commas, cut at {@link #ARG_MAX}. */
	private static List<String> stringify(final Object... args) {
		final var out = new ArrayList<String>();
		for (final Object arg : args) {
			final var raw = (arg instanceof Component c) ? c.getString() : arg;
			final var s = String.valueOf(raw).replace(';', ',');
			out.add(s.length() <= Herald.ARG_MAX ? s : s.substring(0, Herald.ARG_MAX));
		}
		return out;
	}

	/** Arguments as given to the {@link Gazette}. */
	private static List<String> forPrint(final Object... args) {
		final var out = new ArrayList<String>();
		for (final Object arg : args) {
			out.add(Herald.printable(arg, 0));
		}
		return out;
	}

	/**
	 * One argument for the Gazette. A translatable component without siblings,
	 * up to three levels deep, is kept as its key and its arguments, marked by
	 * the control characters 1 and 2; anything else is flattened to text and
	 * cut with {@link Naming#cut}.
	 */
	private static String printable(final Object arg, final int depth) {
		if (arg instanceof final Component c && depth < 3 && c.m_7360_().isEmpty()
				&& c.m_214077_() instanceof final TranslatableContents line) {
			final var sb = new StringBuilder();
			sb.append('\u0001').append(line.m_237508_());
			for (final Object a : line.m_237523_()) {
				sb.append('\u0002').append(Herald.printable(a, depth + 1));
			}
			return sb.toString();
		}
		final var s = String.valueOf((arg instanceof Component c2) ? c2.getString() : arg);
		return s.length() <= Herald.ARG_MAX ? s : Naming.cut(s, Herald.ARG_MAX);
	}

	/* ---------------------------------------------------------------------
	 * Audience resolution
	 * --------------------------------------------------------------------- */

	/** Who {@link #tell} would address for {@code holder}. */
	public static List<UUID> audienceFor(final UUID holder) {
		return Herald.membersOf(holder, false);
	}

	/** A group's members, or only those who may bind it; anything that is not a group is its own audience. */
	private static List<UUID> membersOf(final UUID holder, final boolean bindingOnly) {
		if (holder == null) {
			return List.of();
		}
		final Group group = Herald.state == null ? null : Herald.state.groups.get(holder);
		if (group == null) {
			return List.of(holder);
		}
		final List<UUID> members = new ArrayList<>();
		for (final UUID member : group.roles().keySet()) {
			if (bindingOnly && !group.canBind(member)) {
				continue;
			}
			members.add(member);
		}
		return members;
	}

	private static List<UUID> expand(final List<UUID> parties) {
		final Set<UUID> everyone = new LinkedHashSet<>();
		for (final UUID party : parties) {
			everyone.addAll(Herald.membersOf(party, false));
		}
		return new ArrayList<>(everyone);
	}

	/** The players online now. */
	private static List<UUID> everyone() {
		if (Herald.server == null) {
			return List.of();
		}
		final List<UUID> online = new ArrayList<>();
		for (final var player : Herald.server.m_6846_().m_11314_()) {
			online.add(player.m_20148_());
		}
		return online;
	}

	/** The two parties as a list, in order. */
	public static List<UUID> both(final UUID a, final UUID b) {
		return new ArrayList<>(Arrays.asList(a, b));
	}
}
