package net.lordedex.client.screen;

import net.minecraft.client.resources.language.I18n;

/**
 * Reads the happenings log. Each line is either plain text or a {@code polis.*} translation key with
 * its arguments, optionally preceded by a numeric timestamp, all separated by {@code |}. Keys are
 * translated here, in the reader's own language.
 */
final class Journal {
	/** The category of a line, which picks its colour. */
	enum Kind {
		/** Plain lines and anything not otherwise classed. */
		SETUP(0xFF7B786F),
		/** A contract term ({@code term_*} keys). */
		TERM(0xFF7CC7EF),
		/** Signing and binding. */
		SIGNED(0xFFF6B45C),
		/** Money or goods changing hands. */
		MOVED(0xFF5ED3AE),
		/** A contract ending without a breach. */
		CLOSED(0xFF5ED3AE),
		/** A breach, a withdrawal or a lapse. */
		BROKEN(0xFFD4644F);

		private final int colour;

		Kind(int colour) {
			this.colour = colour;
		}

		int colour() {
			return colour;
		}
	}

	/**
	 * The timestamp is 0 when the line carried none.
	 */
	record Event(long at, String text, Kind kind) {}

	private Journal() {}

	/** A raw line, a package key, or key-plus-arguments, whichever the server sent. */
	static Event read(String entry) {
		// A leading all-digit part is the timestamp; one too large for a long leaves the whole line
		// as raw text.
		String[] parts = entry.split("\\|");
		long at = 0L;
		// With no timestamp the key is the first part; on a too-large number keyAt stays 0, so the
		// digits are read as the key and the line falls through as raw text.
		int keyAt = 0;
		if (parts.length > 1 && parts[0].chars().allMatch(Character::isDigit)) {
			try {
				at = Long.parseLong(parts[0]);
				keyAt = 1;
			} catch (NumberFormatException tooBig) {
				at = 0L;
			}
		}
		// A line with no separators still splits into one part, so the fallback to the whole entry
		// is only reached if split returns nothing, as it does for a line of bare separators.
		String key = parts.length > keyAt ? parts[keyAt] : entry;
		if (!key.startsWith("polis.")) return new Event(at, entry, Kind.SETUP);
		// Everything after the key is passed as arguments; a key with nothing after it gets an
		// empty array.
		Object[] args = new Object[Math.max(0, parts.length - keyAt - 1)];
		System.arraycopy(parts, keyAt + 1, args, 0, args.length);
		return new Event(at, I18n.m_118938_(key, args), kindOf(key));
	}

	/** The kind of a line, read from the last segment of its key rather than from its wording. */
	private static Kind kindOf(String key) {
		// A key with no dot yields the whole key, since lastIndexOf gives -1.
		String last = key.substring(key.lastIndexOf('.') + 1);
		// Every contract term counts as a term, whatever it is called.
		if (last.startsWith("term_")) return Kind.TERM;
		return switch (last) {
			case "signed", "signed_for", "binding" -> Kind.SIGNED;
			case "paid", "delivered", "settled_by", "debt_collected" -> Kind.MOVED;
			case "fulfilled", "settled_by_silence", "voided_active" -> Kind.CLOSED;
			case "breached", "withdrawn", "draft_lapsed", "signature_lapsed" -> Kind.BROKEN;
			default -> Kind.SETUP;
		};
	}
}
