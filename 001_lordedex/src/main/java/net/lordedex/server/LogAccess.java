package net.lordedex.server;

import net.minecraft.server.level.ServerPlayer;

/**
 * Who may look into the logs and restore from them: operators.
 */
public final class LogAccess {

	/** The permission level required. */
	private static final int OPERATOR_LEVEL = 2;

	private LogAccess() {
	}

	/** Whether {@code who} may look into the logs. */
	public static boolean investigates(final ServerPlayer who) {
		return who.m_20310_(LogAccess.OPERATOR_LEVEL);
	}

	/** Whether {@code who} may restore from the logs. */
	public static boolean restores(final ServerPlayer who) {
		return LogAccess.investigates(who);
	}

	/**
	 * The player's current entity on the same connection, or null if they
	 * have left or reconnected since.
	 */
	public static ServerPlayer current(final ServerPlayer to) {
		// Without a server the player cannot be looked up.
		if (to == null || to.m_20194_() == null) {
			return null;
		}
		final ServerPlayer now = to.m_20194_().m_6846_().m_11259_(to.m_20148_());
		// The connection is compared by identity: a reconnect gives a new connection, so an older
		// entity no longer matches.
		return now != null && now.f_8906_ == to.f_8906_ ? now : null;
	}

	public static boolean connected(final ServerPlayer persevere) {
		return LogAccess.current(persevere) != null;
	}

	/** Whether both players are on the same connection. */
	public static boolean same(final ServerPlayer now, final ServerPlayer born) {
		// Identity of the connection, not the player's UUID, decides sameness.
		return now != null && born != null && now.f_8906_ == born.f_8906_;
	}
}
