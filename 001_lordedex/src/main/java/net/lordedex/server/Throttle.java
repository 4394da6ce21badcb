package net.lordedex.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;

/**
 * Server-side rate limit for client actions: a token bucket per
 * player. An action costs one token; a player gets a burst of sixteen
 * and then sixteen a second; and when they have nothing left,
 * {@link #accepts} refuses the action and tells them so no more than
 * once a second.
 */
public final class Throttle {
    /** Tokens a player earns each second. */
    private static final int PER_SECOND = 16;
    /** One whole action, counted in thousandths of a token so that the
        per-millisecond refill needs no fractions. */
    private static final long TOKEN = 1000L;
    /** A full bucket: the burst a player may spend all at once. */
    private static final long FULL = PER_SECOND * 1000L;
    /** How often a player out of tokens is told, in milliseconds. */
    private static final long TELL_EVERY_MILLIS = 1000L;
    /** Forget a player's bucket after it has gone unfilled this long,
        so the map does not keep growing. */
    private static final long FORGET_AFTER_MILLIS = 60_000L;

    private static final Map<UUID, Bucket> buckets = new HashMap<>();
    /** When the buckets were last swept. */
    private static long sweptAt;

    private Throttle() {
    }

    /** Meter one of a player's actions: {@code true} if a token is
        there to spend, or {@code false} if they are out, telling them
        (at most once a second) that their client fires too fast. */
    public static boolean accepts(ServerPlayer player) {
        long now = System.currentTimeMillis();
        sweep(now);
        // A new or swept player starts with a full bucket, so forgetting a bucket never costs a
        // player tokens.
        Bucket bucket = buckets.computeIfAbsent(player.m_20148_(), who -> new Bucket(now));
        bucket.fill(now);
        // A whole token is TOKEN thousandths; a partial balance does not count.
        if (bucket.tokens >= TOKEN) {
            bucket.tokens -= TOKEN;
            return true;
        }
        // toldAt starts at 0, so the first refusal is always told.
        if (now - bucket.toldAt >= TELL_EVERY_MILLIS) {
            bucket.toldAt = now;
            Net.toPlayer(player,
                    new PolisPayloads.Notice("polis.err.too_fast", java.util.List.of(), true));
        }
        return false;
    }

    /** Drop buckets idle for {@link #FORGET_AFTER_MILLIS}, checking at
        most once per that interval. */
    private static void sweep(long now) {
        // The sweep runs at most once a minute, so its cost is spread out rather than paid on
        // every action.
        if (now - sweptAt < FORGET_AFTER_MILLIS) {
            return;
        }
        sweptAt = now;
        var held = buckets.values().iterator();
        while (held.hasNext()) {
            // Buckets are refilled on every action, so filledAt is the time of the player's last
            // action.
            if (now - held.next().filledAt >= FORGET_AFTER_MILLIS) {
                held.remove();
            }
        }
    }

    /** One player's bucket, and when it was last filled. */
    private static final class Bucket {
        /** Tokens held, in thousandths, from nothing to
            {@link #FULL}. */
        private long tokens = FULL;
        /** The last moment the bucket was filled. */
        private long filledAt;
        /** The last moment we told them to stop. */
        private long toldAt;

        private Bucket(long now) {
            this.filledAt = now;
        }

        /** Credit the elapsed time's tokens, up to a full bucket. */
        private void fill(long now) {
            // The clamp keeps a clock that goes backwards from draining tokens.
            long since = Math.max(0, now - filledAt);
            filledAt = now;
            // At 16 thousandths per millisecond, 250 ms idle adds 4000, which is four tokens; a
            // refill never passes FULL, sixteen tokens.
            tokens = Math.min(FULL, tokens + since * PER_SECOND);
        }
    }
}
