package net.lordedex.server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.PolisMod;
import net.lordedex.api.PolisApi;
import net.lordedex.land.Commons;
import net.lordedex.land.Strongholds;
import net.lordedex.land.Title;
import net.lordedex.land.Veil;
import net.lordedex.land.Wonders;

/**
 * The switch between the mod and BlueMap: checks whether BlueMap is present, and only then hands
 * the work to {@link BlueMapMarkers}.
 *
 * <p>It also keeps a fingerprint of what was last published, so the map is only redrawn when
 * something it shows has changed.</p>
 */
public final class BlueMapBridge {
  private BlueMapBridge() {}

  /** Whether BlueMap is on the class path; null until first asked. */
  private static Boolean present;

  /** Whether the integration has been wired to a server. */
  private static boolean installed;

  /** The fingerprint of what the map last showed. */
  private static long published = Long.MIN_VALUE;

  // The listed seep count and the public outposts' hash at the last redraw, so the tick can tell
  // when either has changed.
  private static int listedDrawn = -1;
  private static int outpostsDrawn;

  /** The part of the land the map may draw. */
  private static Veil veil = Veil.open();

  /** The commons to mark. */
  private static Commons commons = Commons.none();

  /** The wonders to mark. */
  private static Wonders wonders = Wonders.none();

  /** The strongholds handed to the markers at install. */
  private static List<Strongholds.Stronghold> strongholds =
      List.of();

  /** Per player, whether markers were last set visible. */
  private static final Map<UUID, Boolean> shown =
      new HashMap<>();

  private static boolean available() {
    if (present == null) {
      try {
        // The result is cached, so the class lookup happens at most once until present is reset.
        Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
        present = true;
      } catch (Throwable missing) {
        present = false;
      }
    }
    return present;
  }

  /**
   * Stores what the map should show and, when BlueMap is present and not yet wired, installs the
   * markers. Without the library nothing else happens.
   */
  public static void install(
      MinecraftServer server, PolisState state, GroupService groups,
      Veil charted, Commons common, Wonders standing, List<Strongholds.Stronghold> held) {
    // What to show is stored even when BlueMap is absent, so the spawn warning still reflects the
    // configured veil.
    veil = charted == null ? Veil.open() : charted;
    commons = common == null ? Commons.none() : common;
    wonders = standing == null ? Wonders.none() : standing;
    strongholds = held == null ? List.of() : held;
    warnIfSpawnIsVeiled(server);
    if (!available() || installed) return;
    installed = true;
    published = Long.MIN_VALUE;
    listedDrawn = -1;
    shown.clear();
    try {
      BlueMapMarkers.install(server, state, groups, veil, commons, wonders, strongholds);
      PolisMod.LOGGER.info("Polis: BlueMap found, territories will be published.");
    } catch (Throwable failure) {
      PolisMod.LOGGER.warn("Polis: BlueMap bridge failed to start", failure);
      // A failed start marks BlueMap as absent, which switches off every later call into the
      // markers.
      present = false;
    }
  }

  /** Republishes the territories when the fingerprint has changed. */
  public static void refresh(
      MinecraftServer server, PolisState state, GroupService groups) {
    if (!available() || !installed) return;
    // The drawn values are recorded before the fingerprint check, so follow stops calling refresh
    // even when nothing is republished.
    listedDrawn = PolisApi.seeps().listed().size();
    outpostsDrawn = PolisApi.publicOutposts().hashCode();
    long fingerprint = fingerprint(state);
    // Republishes only when the fingerprint changes. A publish that throws still records the
    // fingerprint, so it is not retried until something changes.
    if (fingerprint == published) return;
    published = fingerprint;
    try {
      BlueMapMarkers.publish(server, state, groups, veil, commons, wonders);
    } catch (Throwable failure) {
      PolisMod.LOGGER.warn("Polis: could not publish territories to BlueMap", failure);
    }
  }

  /**
   * Refreshes the map when the listed seeps or the public outposts differ from what was last
   * drawn.
   */
  public static void follow(
      MinecraftServer server, PolisState state, GroupService groups) {
    if (!available() || !installed) return;
    int seas = PolisApi.seeps().listed().size();
    int outposts = PolisApi.publicOutposts().hashCode();
    // Compares hashes of the outposts, so a change that keeps the same hash is not noticed here.
    if (seas == listedDrawn && outposts == outpostsDrawn) return;
    refresh(server, state, groups);
  }

  /** Forgets the per-player visibility. */
  static void restarted() {
    shown.clear();
  }

  /**
   * Shows or hides the markers for this player depending on whether the veil draws their
   * position; BlueMap is only told when that changes.
   */
  public static void watch(
      ServerPlayer player) {
    // With a whole veil, the markers are never hidden, so per-player tracking is skipped.
    if (!available() || !installed || veil.whole()) return;
    boolean show = veil.draws(
        LandService.dimensionOf(player.m_9236_()),
        player.m_146903_(), player.m_146907_());
    UUID who = player.m_20148_();
    // The first check for a player has no record, so BlueMap is always told once.
    if (Boolean.valueOf(show).equals(shown.get(who))) return;
    shown.put(who, show);
    try {
      BlueMapMarkers.visibility(who, show);
    } catch (Throwable failure) {
      PolisMod.LOGGER.warn("Polis: could not set map visibility", failure);
    }
  }

  /** Drops a leaving player's visibility record. */
  public static void unwatch(UUID player) {
    shown.remove(player);
  }

  /** Logs a warning when the overworld spawn lies in the part of the land the map does not draw. */
  private static void warnIfSpawnIsVeiled(
      MinecraftServer server) {
    if (server == null || veil.whole()) return;
    ServerLevel overworld = server.m_129783_();
    if (overworld == null) return;
    BlockPos spawn = overworld.m_220360_();
    if (veil.draws(LandService.dimensionOf(overworld),
        spawn.m_123341_(), spawn.m_123343_())) return;
    PolisMod.LOGGER.warn("Polis: the world spawn ({}, {}) is in the veiled half. "
        + "Every new player arrives where the map draws nothing.",
        Integer.valueOf(spawn.m_123341_()), Integer.valueOf(spawn.m_123343_()));
  }

  /** Resets the bridge when the world goes away. */
  public static void forget() {
    installed = false;
    published = Long.MIN_VALUE;
    listedDrawn = -1;
    veil = Veil.open();
    commons = Commons.none();
    shown.clear();
  }

  /** A hash over the titles, charted seeps, listed seeps and public outposts the map shows. */
  private static long fingerprint(PolisState state) {
    // Uses the FNV-1a 64-bit offset basis and prime, mixing in each title and charted seep.
    long hash = 1469598103934665603L;
    for (Title title : state.titles.values()) {
      hash ^= title.key().hashCode();
      hash *= 0x100000001b3L;
      hash ^= title.ownerName().hashCode() + title.salePrice() * 31L + title.debt();
      hash *= 0x100000001b3L;
    }
    for (ChartedSeep seep : state.seeps.values()) {
      hash ^= seep.id.hashCode() * 31L + seep.shown().hashCode();
      hash *= 0x100000001b3L;
    }
    hash ^= PolisApi.seeps().listed().size() * 7919L;
    hash *= 0x100000001b3L;
    hash ^= PolisApi.publicOutposts().hashCode();
    // Folding in the title count makes adding or removing titles change the fingerprint even when
    // their hashes cancel out.
    return hash ^ state.titles.size();
  }
}
