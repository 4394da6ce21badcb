package net.lordedex.server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.lordedex.api.PolisApi;
import net.lordedex.group.Group;
import net.lordedex.land.Commons;
import net.lordedex.land.Strongholds;
import net.lordedex.land.Title;
import net.lordedex.land.Veil;
import net.lordedex.land.Wonders;
import net.lordedex.law.Hex;
import net.lordedex.money.Currency;

/**
 * Polis on BlueMap: claimed land and the commons, wonders and strongholds, charted seeps and the
 * public outposts, as three marker sets on every map of every world. The only class that touches
 * BlueMap's API; {@link BlueMapBridge} calls it only once BlueMap is on the class path.
 *
 * <p>Seeps are drawn as their hex cell, never their spot: charting names a seep and its band, not
 * where to dig.</p>
 */
public final class BlueMapMarkers {
  private BlueMapMarkers() {}

  private static final String LAND = "polis-land";
  private static final String PLACES = "polis-places";
  private static final String OIL = "polis-oil";
  /** Markers without a height of their own stand at sea level. */
  private static final float SEA = 63f;

  private static MinecraftServer server;
  private static PolisState state;
  private static GroupService groups;
  private static Veil veil = Veil.open();
  private static Commons commons = Commons.none();
  private static Wonders wonders = Wonders.none();
  private static List<Strongholds.Stronghold> strongholds = List.of();
  /** Whether the enable listener is registered; it stays for the life of the process. */
  private static boolean listening;

  /** Keeps what the map shows and redraws it whenever BlueMap (re)enables. */
  public static void install(
      MinecraftServer on, PolisState polis, GroupService parties,
      Veil charted, Commons common, Wonders standing, List<Strongholds.Stronghold> held) {
    keep(on, polis, parties, charted, common, standing);
    strongholds = held == null ? List.of() : held;
    // A later install only refreshes what is kept. The first listener reads it through these
    // static fields.
    if (listening) return;
    listening = true;
    // BlueMap forgets every marker when it reloads, so each enable draws them again, on the
    // server thread where the state is safe to read.
    BlueMapAPI.onEnable(api -> {
      // Reads the server when BlueMap enables, not when installed, so the latest kept one is used.
      // With none kept, nothing is drawn.
      MinecraftServer running = server;
      if (running != null) running.execute(() -> draw(api));
    });
  }

  /** Redraws every marker set from the state as it stands. */
  public static void publish(
      MinecraftServer on, PolisState polis, GroupService parties,
      Veil charted, Commons common, Wonders standing) {
    keep(on, polis, parties, charted, common, standing);
    // When BlueMap is not up nothing happens here. An enable after install draws from what keep
    // stored.
    BlueMapAPI.getInstance().ifPresent(BlueMapMarkers::draw);
  }

  /** Shows or hides the player's own marker on the web map. */
  public static void visibility(UUID player, boolean show) {
    // Does nothing when BlueMap is not up, and the choice is not kept for a later enable.
    BlueMapAPI.getInstance().ifPresent(api -> api.getWebApp().setPlayerVisibility(player, show));
  }

  private static void keep(
      MinecraftServer on, PolisState polis, GroupService parties,
      Veil charted, Commons common, Wonders standing) {
    server = on;
    state = polis;
    groups = parties;
    // Nulls become the empty defaults, so draw never checks them.
    veil = charted == null ? Veil.open() : charted;
    commons = common == null ? Commons.none() : common;
    wonders = standing == null ? Wonders.none() : standing;
  }

  private static void draw(BlueMapAPI api) {
    // Nothing to draw before the first keep.
    if (server == null || state == null) return;
    Map<UUID, Group> parties = new HashMap<>();
    // Without a group service no holder shows a member count.
    if (groups != null) for (Group group : groups.all()) parties.put(group.id(), group);
    for (ServerLevel level : server.m_129785_()) {
      Optional<BlueMapWorld> world = api.getWorld(level);
      // Levels BlueMap has no world for are skipped.
      if (world.isEmpty()) continue;
      String dimension = LandService.dimensionOf(level);
      MarkerSet land = land(dimension, parties);
      MarkerSet places = places(dimension);
      MarkerSet oil = oil(dimension);
      // One set of each kind serves every map of the world; putting it replaces the last one.
      for (BlueMapMap map : world.get().getMaps()) {
        // Each redraw builds fresh sets under the same ids. The old ones are replaced whole, so
        // gone titles vanish without removal.
        map.getMarkerSets().put(LAND, land);
        map.getMarkerSets().put(PLACES, places);
        map.getMarkerSets().put(OIL, oil);
      }
    }
  }

  /** Claimed chunks, coloured by holder, and the commons. */
  private static MarkerSet land(String dimension, Map<UUID, Group> parties) {
    MarkerSet set = new MarkerSet("Territories", true, false);
    for (Title title : state.titles.values()) {
      if (!dimension.equals(title.dimension())) continue;
      // Chunk to block is a shift by 4, so chunk -2 starts at block -32. The square spans 16
      // blocks.
      int x = title.chunkX() << 4, z = title.chunkZ() << 4;
      ShapeMarker chunk = new ShapeMarker(title.ownerName(), Shape.createRect(x, z, x + 16, z + 16), SEA);
      StringBuilder detail = new StringBuilder("<b>").append(html(title.ownerName())).append("</b>");
      Group group = title.owner() == null ? null : parties.get(title.owner());
      if (group != null) detail.append("<br>").append(group.size()).append(" members");
      if (!title.parcel().isEmpty()) detail.append("<br>").append(html(title.parcel()));
      if (title.homestead()) detail.append("<br>Homestead");
      if (title.way()) detail.append("<br>Way, toll ").append(Currency.format(title.toll()));
      if (title.salePrice() > 0) detail.append("<br>For sale: ").append(Currency.format(title.salePrice()));
      chunk.setDetail(detail.toString());
      // Hashing the owner's id keeps a holder's colour across redraws, and unowned titles are
      // coloured by name. Two holders may share one of the twelve colours.
      int rgb = colourOf(title.owner() == null ? title.ownerName().hashCode() : title.owner().hashCode());
      // Unpacks 0xRRGGBB, with red in bits 16–23, green 8–15 and blue 0–7.
      chunk.setLineColor(new Color(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, 0.8f));
      chunk.setFillColor(new Color(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, 0.3f));
      chunk.setLineWidth(1);
      chunk.setDepthTestEnabled(false);
      set.put("title/" + title.key(), chunk);
    }
    // Commons rows: name;dimension;x1;z1;x2;z2, corners in chunks, both inclusive.
    for (String row : commons.rows()) {
      // A row with fewer than six fields is skipped.
      String[] f = row.split(";");
      if (f.length < 6 || !dimension.equals(f[1])) continue;
      // Corners are chunk numbers, and parseInt throws on anything else.
      int x1 = Integer.parseInt(f[2]) << 4, z1 = Integer.parseInt(f[3]) << 4;
      // The far corner is inclusive, so the edge sits one chunk past it. Chunks 0 to 1 give blocks
      // 0 to 32.
      int x2 = (Integer.parseInt(f[4]) + 1) << 4, z2 = (Integer.parseInt(f[5]) + 1) << 4;
      ShapeMarker area = new ShapeMarker(f[0], Shape.createRect(x1, z1, x2, z2), SEA);
      area.setDetail("<b>" + html(f[0]) + "</b><br>Commons: held by all, claimed by none");
      area.setLineColor(new Color(90, 200, 90, 0.9f));
      area.setFillColor(new Color(90, 200, 90, 0.15f));
      area.setDepthTestEnabled(false);
      // Keyed by name, so two commons of one name keep only the later.
      set.put("commons/" + f[0], area);
    }
    return set;
  }

  /** Wonders, and the strongholds of the war map. */
  private static MarkerSet places(String dimension) {
    MarkerSet set = new MarkerSet("Wonders and strongholds", true, false);
    // Wonder rows: name;dimension;x;z.
    for (String row : wonders.rows()) {
      String[] f = row.split(";");
      if (f.length < 4 || !dimension.equals(f[1])) continue;
      // Adding 0.5 puts the marker at the block's centre.
      set.put("wonder/" + f[0], POIMarker.builder().label(f[0])
          .position(Integer.parseInt(f[2]) + 0.5, SEA, Integer.parseInt(f[3]) + 0.5)
          .detail("<b>" + html(f[0]) + "</b><br>Wonder").build());
    }
    // The war map is every player's, so its strongholds show on the home world, veiled or not.
    if (veil.elsewhere(dimension)) return set;
    for (Strongholds.Stronghold hold : strongholds) {
      String label = "Stronghold " + hold.number();
      set.put("stronghold/" + hold.number(), POIMarker.builder().label(label)
          .position(hold.x() + 0.5, SEA, hold.z() + 0.5)
          .detail("<b>" + label + "</b><br>" + html(hold.structure()) + "<br>Sector " + html(hold.sector())
              + ", band " + hold.layer()).build());
    }
    return set;
  }

  /** Charted seeps as their cells, and the public outposts. */
  private static MarkerSet oil(String dimension) {
    MarkerSet set = new MarkerSet("Oil", true, false);
    for (ChartedSeep seep : state.seeps.values()) {
      if (!dimension.equals(seep.dimension)) continue;
      Hex cell = SeepRule.cell(seep.x, seep.z);
      // A pointy-topped hexagon: six points, the first straight along z, at the cell's corners.
      ShapeMarker well = new ShapeMarker(seep.shown(),
          Shape.createCircle(cell.centreX(), cell.centreZ(), cell.size(), 6), SEA);
      well.setDetail("<b>" + html(seep.shown()) + "</b><br>Charted by " + html(seep.chartedBy)
          + "<br>Band " + seep.layer + ", " + seep.weeklyCap + " buckets a week");
      well.setLineColor(new Color(40, 40, 40, 0.9f));
      well.setFillColor(new Color(20, 20, 20, 0.35f));
      well.setDepthTestEnabled(false);
      set.put("seep/" + seep.id, well);
    }
    for (PolisApi.Outpost outpost : PolisApi.publicOutposts()) {
      if (!dimension.equals(outpost.dimension())) continue;
      // Name and position make up the key, so outposts sharing a name at different spots each
      // show.
      set.put("outpost/" + outpost.name() + "/" + outpost.x() + "/" + outpost.z(),
          POIMarker.builder().label(outpost.name())
              .position(outpost.x() + 0.5, SEA, outpost.z() + 0.5)
              .detail("<b>" + html(outpost.name()) + "</b><br>Outpost").build());
    }
    return set;
  }

  /** Twelve colours apart on the wheel; each holder takes one by its id. */
  private static final int[] COLOURS = {
      0xE6194B, 0x3CB44B, 0xFFE119, 0x4363D8, 0xF58231, 0x911EB4,
      0x46F0F0, 0xF032E6, 0xBCF60C, 0xFABEBE, 0x008080, 0x9A6324};

  private static int colourOf(int hash) {
    // floorMod keeps a negative hash within 0..11, so -1 gives 11, the last colour.
    return COLOURS[Math.floorMod(hash, COLOURS.length)];
  }

  /** Names go into the HTML detail as text. */
  private static String html(String text) {
    // '&' is replaced first, so the entities added after it are not escaped a second time.
    return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
