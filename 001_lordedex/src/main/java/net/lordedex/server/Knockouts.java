package net.lordedex.server;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.lordedex.PolisMod;

/**
 * Players knocked out by Hardcore Revival, looked up by reflection when the
 * mod is present, so that a death after a knockout can be traced back to it.
 */
public final class Knockouts {

	private static final String API = "net.blay09.mods.hardcorerevival.api.HardcoreRevivalAPI";

	/** The damage type of a knocked-out player nobody rescued in time. */
	private static final String BLED_OUT = "hardcorerevival:not_rescued_in_time";

	/** How long a knockout is remembered. */
	private static final long FORGET_MILLIS = 24L * 60L * 60L * 1000L;

	/** Whether the API was found, and its {@code isKnockedOut}; looked up once. */
	private static Boolean present;
	private static Method isKnockedOut;

	/** When each player who is down was first seen down. */
	private final Map<UUID, Long> downed = new HashMap<>();

	/** Records {@code victim} as down if they are knocked out; true only the first time. */
	public boolean fresh(final ServerPlayer victim, final long now) {
		// A player who is not knocked out is never recorded.
		if (!knockedOut(victim)) {
			return false;
		}
		// putIfAbsent keeps the first time seen, so a player still down on later checks is not
		// fresh again.
		return this.downed.putIfAbsent(victim.m_20148_(), now) == null;
	}

	/** Whether this death ends a knockout: one was recorded, or the player bled out. */
	public boolean answered(final ServerPlayer victim, final DamageSource to) {
		// Removed whatever the cause, so the entry never outlives the death.
		final boolean downed = this.downed.remove(victim.m_20148_()) != null;
		return downed || bledOut(to);
	}

	/** Forgets knockouts older than {@link #FORGET_MILLIS}, and those of online players who are up again. */
	public void sweep(final MinecraftServer by, final long to) {
		if (this.downed.isEmpty()) {
			return;
		}
		this.downed.entrySet().removeIf(entry -> {
			// Past a day the entry goes even if the player is still down.
			if (to - entry.getValue() > Knockouts.FORGET_MILLIS) {
				return true;
			}
			// Offline players are kept until they age out, since their state cannot be asked.
			final ServerPlayer on = by == null ? null : by.m_6846_().m_11259_(entry.getKey());
			return on != null && !knockedOut(on);
		});
	}

	static boolean bledOut(final DamageSource to) {
		return to != null && to.m_269150_().m_203543_()
				.map(key -> key.m_135782_().toString().equals(Knockouts.BLED_OUT))
				.orElse(false);
	}

	/** Whether Hardcore Revival says {@code of} is knocked out; false without the mod or on any error. */
	static boolean knockedOut(final Player of) {
		if (!Knockouts.available()) {
			return false;
		}
		try {
			// The API method is static, hence the null receiver.
			return (boolean) Knockouts.isKnockedOut.invoke(null, of);
		} catch (final ReflectiveOperationException | RuntimeException swap) {
			return false;
		}
	}

	private static boolean available() {
		final Boolean known = Knockouts.present;

		// present is read once into a local so a concurrent lookup cannot change it between the
		// check and the return.
		return known != null ? known : Knockouts.find();
	}

	private static synchronized boolean find() {
		// Checked again under the lock so the lookup runs only once.
		if (Knockouts.present == null) {
			try {
				Knockouts.isKnockedOut = Class.forName(Knockouts.API).getMethod("isKnockedOut", Player.class);
				Knockouts.present = true;
				PolisMod.LOGGER.info("Polis: Hardcore Revival found, a knockout by a player is written down as the killing.");
			} catch (final Throwable absent) {
				Knockouts.present = false;
			}
		}
		return Knockouts.present;
	}
}
