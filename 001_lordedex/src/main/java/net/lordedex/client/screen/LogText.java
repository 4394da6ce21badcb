package net.lordedex.client.screen;

import java.util.UUID;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.ClientState;
import net.lordedex.law.OffenceKind;

public final class LogText {

	private LogText() {}

	/** The zone to read times in - the reader's machine. */
	static java.time.ZoneId zone() {return java.time.ZoneId.systemDefault();}
	static java.util.Locale locale() {
		String lang = net.minecraft.client.Minecraft.m_91087_().m_91102_().m_264236_();
		// Only Ukrainian gets its own date locale; every other language falls back to English day
		// and month names.
		return lang != null && lang.startsWith("uk") ? java.util.Locale.forLanguageTag("uk-UA") : java.util.Locale.ENGLISH;
	}

	/** Hours and minutes, 24-hour. */
	private static final java.time.format.DateTimeFormatter CLOCK =
			java.time.format.DateTimeFormatter.ofPattern("HH:mm");

	static String clock(long seconds) {
		return CLOCK.format(java.time.Instant.ofEpochSecond(seconds).atZone(zone()));
	}

	/** One time, or two joined by a dash when they differ. */
	static String span(long from, long to) {
		String a = clock(from);
		String b = clock(to);
		// Two stamps within the same minute print as one time, e.g. 14:05 rather than 14:05–14:05.
		return a.equals(b) ? a : a + "–" + b;
	}

	/** The calendar day a stamp falls on, in the reader's zone. */
	static java.time.LocalDate day(long seconds) {
		return java.time.Instant.ofEpochSecond(seconds).atZone(zone()).toLocalDate();
	}

	/** The first second of a day, in the reader's zone. */
	static long startOf(java.time.LocalDate day) {
		return day.atStartOfDay(zone()).toEpochSecond();
	}

	/** Today, in the reader's zone, by the client clock. */
	static java.time.LocalDate today() {
		// The client clock is in milliseconds, while every stamp here is in seconds.
		return day(ClientState.now() / 1000L);
	}

	/** A day group heading: today, yesterday, or a short date. */
	static String heading(java.time.LocalDate day) {
		java.time.LocalDate today = today();
		if (day.equals(today)) return I18n.m_118938_("polis.ui.log_today");
		if (day.equals(today.minusDays(1))) return I18n.m_118938_("polis.ui.log_yesterday");
		return java.time.format.DateTimeFormatter.ofPattern("EEE d MMM", locale()).format(day);
	}

	/** The verb for an offence kind, in the reader's language. */
	static String act(OffenceKind kind) {
		return I18n.m_118938_("polis.ui.act_" + kind.name().toLowerCase(java.util.Locale.ROOT));
	}

	/** An offence's verb joined to the name of the thing it was done to, if any. */
	static String act(OffenceKind kind, String thing) {
		String name = Things.nameOf(plain(thing));
		// The # suffix is stripped before lookup, and an empty name leaves the verb alone.
		return act(kind) + (name.isEmpty() ? "" : " · " + name);
	}

	/** Like {@link #doer}, from a whole {@code kind/type/...} key; the name alone if the key is not one. */
	public static String doerOfKey(String doer, String handName) {
		String[] p = doer == null ? new String[0] : doer.split("/", 3);
		// split with a limit of 3 keeps any further slashes in the third part; fewer than three
		// parts is not a doer key, so the hand name is used.
		return p.length == 3 ? doer(p[0], p[1], "", handName) : handName;
	}

	/**
	 * Who did a thing. Players (and lines with no kind) by their own name; pets and machines as the
	 * thing, with its owner when known; restores and the server by their own words; anything else as
	 * the thing, with who it came from when known.
	 */
	public static String doer(String kind, String subject, String forOwner, String ownName) {
		// A null kind is tested before the switch, which would otherwise throw on null.
		if ("PLAYER".equals(kind) || kind == null || kind.isEmpty()) return ownName == null ? "" : ownName;
		String thing = thing(subject);
		boolean weHaveTheOwner = forOwner != null && !forOwner.isEmpty();
		return switch (kind) {
			case "PET", "MACHINE" -> weHaveTheOwner ? I18n.m_118938_("polis.ui.doer_owner", thing, forOwner) : thing;
			case "RESTORE" -> weHaveTheOwner
					? I18n.m_118938_("polis.ui.doer_restore_by", forOwner) : I18n.m_118938_("polis.ui.doer_restore");
			case "SERVER" -> I18n.m_118938_("polis.ui.doer_server");
			default -> !weHaveTheOwner ? thing
					: "#flow".equals(subject) ? I18n.m_118938_("polis.ui.doer_poured", thing, forOwner)
					: I18n.m_118938_("polis.ui.doer_from", thing, forOwner);
		};
	}

	/**
	 * The name of what acted: a {@code #} word for world agencies, an entity or block id otherwise,
	 * and the world itself when there is none.
	 */
	private static String thing(String subject) {
		if (subject == null || subject.isEmpty()) return I18n.m_118938_("polis.ui.doer_world");
		if (subject.startsWith("#")) {
			return switch (subject.substring(1).toLowerCase(java.util.Locale.ROOT)) {
				case "fire" -> I18n.m_118938_("polis.ui.doer_fire");
				case "flow" -> I18n.m_118938_("polis.ui.doer_flow");
				case "hopper" -> I18n.m_118938_("polis.ui.doer_hopper");
				case "contraption" -> I18n.m_118938_("polis.ui.doer_contraption");
				case "piston" -> I18n.m_118938_("polis.ui.doer_piston");
				case "world" -> I18n.m_118938_("polis.ui.doer_world");
				// Unknown # words show as the bare word, lowercased.
				default -> subject.substring(1).toLowerCase(java.util.Locale.ROOT);
			};
		}
		return Things.nameOf(subject);
	}

	/** A count prefixed with the symbol of its sign. */
	static String signed(int sign, int amount) {
		return (sign < 0 ? "-" : sign > 0 ? "+" : "") + amount;
	}

	/** An entry type without any {@code #} suffix. */
	static String plain(String entryType) {
		if (entryType == null) return "";
		int hash = entryType.indexOf('#');
		return hash < 0 ? entryType : entryType.substring(0, hash);
	}

	/** An item id's stack, or null where there is no such thing to draw. */
	static net.minecraft.world.item.ItemStack stackOf(String id) {
		String plain = plain(id);
		if (plain.isEmpty()) return null;
		var stack = ItemPickerModal.stackOf(plain);
		// Entity ids have no item of their own, so the spawn egg stands in as the icon; the empty
		// item means neither exists.
		if (stack.m_41720_() == net.minecraft.world.item.Items.f_41852_) {
			stack = ItemPickerModal.stackOf(plain + "_spawn_egg");
		}
		return stack.m_41720_() == net.minecraft.world.item.Items.f_41852_ ? null : stack;
	}

	static String relation(String rel, UUID holder, String source, UUID group) {
		// rel must not be null; switching on a null string throws.
		return switch (rel) {
			// "you" when it was yourself; otherwise steward when the holder is a group, else holder.
			case "own" -> holder != null && holder.equals(ClientState.selfId())
					? I18n.m_118938_("polis.ui.log_rel_you")
					: ClientState.groupById(group) != null ? I18n.m_118938_("polis.ui.log_rel_steward")
							: I18n.m_118938_("polis.ui.log_rel_holder");
			case "member" -> I18n.m_118938_("polis.ui.log_rel_member");
			case "guest" -> I18n.m_118938_("polis.ui.log_rel_guest");
			case "stranger" -> I18n.m_118938_("polis.ui.log_rel_stranger");
			default -> "MACHINE".equals(source) ? I18n.m_118938_("polis.ui.log_rel_machine") : "";
		};
	}

	static int relationColour(String rel) {
		return switch (rel) {
			case "stranger" -> 0xFFF6B45C;
			case "member" -> 0xFF5ED3AE;
			case "guest" -> 0xFF7CC7EF;
			default -> 0xFF8F8A7F;
		};
	}
}
