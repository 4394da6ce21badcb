// Stand-in for the oil mod, another mod (the seeps of the Dark, surveyed, tapped and hauled), which no registry serves:
// once loaded it lists its seeps to Polis and holds the survey reports players make, and its lines report to Polis what
// the mod reports: oil across the Line and the closing of the weeks. No seep is drawn or tapped here.
package net.lordedex.stubs.mods;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.lordedex.api.PolisApi;
import net.lordedex.api.Seep;
import net.lordedex.api.SeepWeek;
import net.lordedex.market.OilGoods;
import net.lordedex.stubs.Companion;

public final class Oil implements Companion, PolisApi.Seeps {

    private static final long WEEK = 604_800_000L;
    /** The mod's crude, which its data counts as hauled oil in Polis's tag. */
    private static final ResourceLocation CRUDE = new ResourceLocation("oil", "crude_oil_bucket");

    /** The seeps listed, by id, in the order they were listed. */
    private final Map<String, Seep> seeps = new LinkedHashMap<>();
    /** The survey reports each player holds, by seep. */
    private final Map<UUID, Map<String, Integer>> reports = new LinkedHashMap<>();
    private MinecraftServer server;
    private Consumer<String> out;
    /** When the oil week running began. */
    private long weekStart;

    @Override
    public String name() {
        return "oil";
    }

    @Override
    public String usage() {
        return "oil seep ID DIMENSION X Z BAND CAP FLOW TAPS | oil survey NAME ID | oil carry NAME ITEM COUNT [train]"
                + " | oil pipe ID MB | oil week ID DRAWN DRY FULL | oil close   (" + CRUDE + " is the mod's crude)";
    }

    @Override
    public void load(MinecraftServer server, Consumer<String> out) {
        this.server = server;
        this.out = out;
        weekStart = Math.floorDiv(System.currentTimeMillis(), WEEK) * WEEK;
        // The game's registries live as long as the game, as here the JVM: the crude is registered once.
        if (!BuiltInRegistries.f_257033_.m_7804_(CRUDE)) {
            BuiltInRegistries.f_257033_.tag(OilGoods.HAUL, BuiltInRegistries.f_257033_.register(CRUDE, new Item(new Item.Properties())));
        }
        PolisApi.seeps(this);
    }

    @Override
    public synchronized void line(String[] words) {
        PolisApi.Records records = PolisApi.records();
        switch (words[0]) {
            case "seep" -> {
                Seep seep = new Seep(words[1], words[2], Integer.parseInt(words[3]), Integer.parseInt(words[4]),
                        Integer.parseInt(words[5]), Integer.parseInt(words[6]), Integer.parseInt(words[7]), Integer.parseInt(words[8]));
                seeps.put(seep.id(), seep);
                out.accept("[oil] listed " + seep);
            }
            case "survey" -> {
                ServerPlayer player = online(words[1]);
                Seep seep = seep(words[2]);
                reports.computeIfAbsent(player.m_20148_(), id -> new LinkedHashMap<>()).merge(seep.id(), 1, Integer::sum);
                out.accept("[oil] " + words[1] + " surveyed " + seep.id() + " and holds a report of it");
                // The mod files the survey from the player's own client, which runs here only for the local player.
                LocalPlayer local = Minecraft.m_91087_().f_91074_;
                if (local != null && local.m_20148_().equals(player.m_20148_())) PolisApi.surveyDesk().file(seep.id(), seep.layer());
            }
            case "carry" -> {
                ServerPlayer player = online(words[1]);
                boolean byTrain = words.length > 4 && words[4].equals("train");
                records.crossed(player.m_20148_(), words[1], words[2], Integer.parseInt(words[3]), byTrain);
                out.accept("[oil] " + words[1] + " carried " + words[3] + " " + words[2] + " across the Line" + (byTrain ? " by train" : ""));
            }
            case "pipe" -> {
                records.piped(words[1], Long.parseLong(words[2]));
                out.accept("[oil] " + words[2] + " mB piped across the Line from " + words[1]);
            }
            case "week" -> {
                Seep seep = seep(words[1]);
                SeepWeek week = new SeepWeek(weekStart, Long.parseLong(words[2]), Long.parseLong(words[3]),
                        Long.parseLong(words[4]), seep.weeklyCap());
                out.accept("[oil] " + week + (records.seepWeek(seep, week) ? " recorded" : " not recorded"));
            }
            case "close" -> {
                boolean said = records.oilWeek(weekStart);
                out.accept("[oil] the oil week of " + Instant.ofEpochMilli(weekStart) + " closed" + (said ? "" : "; its book was said already"));
                weekStart += WEEK;
                records.sayTheWeek(System.currentTimeMillis());
            }
            default -> throw new IllegalArgumentException(usage());
        }
    }

    @Override
    public synchronized List<Seep> listed() {
        return List.copyOf(seeps.values());
    }

    @Override
    public synchronized boolean takeReport(ServerPlayer player, String seepId) {
        Map<String, Integer> held = reports.get(player.m_20148_());
        Integer count = held == null ? null : held.get(seepId);
        if (count == null) return false;
        if (count == 1) held.remove(seepId);
        else held.put(seepId, count - 1);
        return true;
    }

    @Override
    public void close() {
        PolisApi.seeps(null);
    }

    private ServerPlayer online(String name) {
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private Seep seep(String id) {
        Seep seep = seeps.get(id);
        if (seep == null) throw new IllegalArgumentException("no seep " + id + " is listed");
        return seep;
    }
}
