package net.lordedex.client;

import com.mojang.authlib.GameProfile;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.resources.ResourceLocation;
import net.lordedex.Vanilla;
import net.lordedex.client.screen.Gfx;

/**
 * A player's face, also for players who are not online.
 *
 * <p>Online players come from the player list. Others are looked up one at a time,
 * spaced out, and the answers are kept; until then the default skin is drawn.
 */
public final class Faces {

    private Faces() {}

    /** How long a failed lookup is not retried. */
    private static final long RETRY_MILLIS = 10 * 60 * 1000;

    /** The pause between two lookups. */
    private static final long SPACING_MILLIS = 1_000;

    /** How many answers and failures are remembered. */
    private static final int KEPT = 256;

    /** How many lookups may wait at once. */
    private static final int QUEUED = 64;

    /** Only accounts with this UUID version are looked up. */
    private static final int ACCOUNT_VERSION = 4;

    /**
     * Least recently used answers are dropped past KEPT, and a dropped account is looked up again
     * when asked for.
     */
    private static final Map<UUID, Resolved> RESOLVED = bounded();

    /** Failed lookups, with the time they may be tried again. */
    private static final Map<UUID, Long> MISSED = bounded();

    private static final ArrayDeque<Wanted> QUEUE = new ArrayDeque<>();

    private static final Set<UUID> IN_FLIGHT = new HashSet<>();

    private static boolean busy;

    private static long nextAt;

    /** Counted up on forget, so answers asked for before then are dropped. */
    private static int generation;

    private record Wanted(UUID id, String name) {}

    /**
     * The skin of this account; never blocks, and asks for it when not known yet.
     */
    public static ResourceLocation skin(UUID id, String name) {
        // A player list entry always wins over a remembered answer.
        PlayerInfo presence = presence(id);
        if (presence != null) return Vanilla.skinOf(presence);

        Resolved memory = RESOLVED.get(id);
        if (memory != null) return memory.skin(id);

        want(id, name);
        pump();
        // The default skin is drawn until an answer lands.
        return Vanilla.defaultSkin(id);
    }

    /** Whether the account is in the server's player list. */
    public static boolean online(UUID id) {
        return presence(id) != null;
    }

    /** The number of entries in the server's player list. */
    public static int onlineCount() {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        return connection == null ? 0 : connection.m_105142_().size();
    }

    public static void draw(Gfx g, UUID id, String name, int x, int y, int size) {
        g.face(skin(id, name), x, y, size);
    }

    public static void draw(GuiGraphics g, UUID id, String name, int x, int y, int size) {
        draw(new Gfx(g), id, name, x, y, size);
    }

    /** Drops everything known and waiting. */
    public static void forget() {
        RESOLVED.clear();
        MISSED.clear();
        QUEUE.clear();
        IN_FLIGHT.clear();
        generation++;
    }

    /** The player list entry for an account, or null. */
    private static PlayerInfo presence(UUID id) {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        return connection == null || id == null ? null : connection.m_104949_(id);
    }

    private static void want(UUID id, String name) {
        // Other UUID versions are never looked up and always keep the default skin.
        if (id == null || id.version() != ACCOUNT_VERSION) return;
        // IN_FLIGHT holds both queued and running ids, so an id waits at most once. Past QUEUED,
        // new ids are dropped and asked for again on a later call.
        if (IN_FLIGHT.contains(id) || QUEUE.size() >= QUEUED) return;

        Long retry = MISSED.get(id);
        // A failed id waits out its retry time before it is queued again.
        if (retry != null && retry > Util.m_137550_()) return;

        IN_FLIGHT.add(id);
        QUEUE.add(new Wanted(id, name));
    }

    /** Starts the next lookup, when none is running and the pause is over. */
    private static void pump() {
        long now = Util.m_137550_();
        // At most one lookup runs at a time, and starts are at least a second apart. Only skin()
        // calls this, so the queue moves only while faces are being asked for. Like landed, skin
        // and forget are meant to run on the game thread.
        if (busy || now < nextAt || QUEUE.isEmpty()) return;

        Wanted next = QUEUE.poll();
        busy = true;
        nextAt = now + SPACING_MILLIS;
        // The generation is taken now so an answer that lands after forget can be told apart.
        int asked = generation;
        try {
            Util.m_183992_().execute(() -> ask(asked, next));
        } catch (RuntimeException refused) {
            // When the executor refuses, the miss is recorded at once so busy does not stay set.
            landed(asked, next.id(), null);
        }
    }

    /** Runs off the render thread; the answer is always handed back to the game thread. */
    private static void ask(int asked, Wanted next) {
        GameProfile profile = null;
        try {
            // The finally block posts back even after the return in the catch, then with a null
            // profile, so busy is always cleared.
            profile = Vanilla.filledProfile(next.id(), next.name());
        } catch (RuntimeException failed) {
            profile = null;
            return;
        } finally {
            GameProfile answer = profile;
            Minecraft.m_91087_().execute(() -> landed(asked, next.id(), answer));
        }
    }

    /** Takes an answer on the game thread. */
    private static void landed(int asked, UUID id, GameProfile profile) {
        // Cleared before the generation check, so a stale answer still frees the next lookup.
        busy = false;
        if (asked != generation) return; // forgotten while the lookup ran
        IN_FLIGHT.remove(id);
        if (profile == null) {
            // A failure is not retried for ten minutes. MISSED is bounded too, so old misses can
            // be dropped early.
            MISSED.put(id, Util.m_137550_() + RETRY_MILLIS);
            return;
        }
        MISSED.remove(id);
        Resolved resolved = new Resolved(profile);
        RESOLVED.put(id, resolved);
        // Start loading the skin now.
        resolved.skin(id);
    }

    /** A map in access order that drops its eldest entries past KEPT. */
    private static <V> Map<UUID, V> bounded() {
        return new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<UUID, V> eldest) {
                return size() > KEPT;
            }
        };
    }

    /** A looked-up profile, and its skin once it is more than the default. */
    private static final class Resolved {

        private final GameProfile profile;

        private ResourceLocation pinned;

        Resolved(GameProfile profile) {
            this.profile = profile;
        }

        /** The skin; kept once it differs from the default skin. */
        ResourceLocation skin(UUID id) {
            if (pinned != null) return pinned;
            ResourceLocation now = Vanilla.skinOf(profile);
            // A default skin is not pinned, so later calls look again once the real skin has
            // loaded.
            if (now.equals(Vanilla.defaultSkin(id))) return now;
            pinned = now;
            return now;
        }
    }
}
