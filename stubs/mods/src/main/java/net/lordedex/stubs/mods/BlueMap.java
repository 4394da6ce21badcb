// Stand-in for BlueMap, another mod (a web map of the worlds), which no registry serves: once loaded it enables its API
// as BlueMap does, with one map per world holding the marker sets put on it; no map is drawn. Its line prints them.
package net.lordedex.stubs.mods;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.WebApp;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.lordedex.stubs.Companion;

public final class BlueMap extends BlueMapAPI implements Companion {

    /** Each world's one map, by dimension: its marker sets by id. */
    private final Map<String, Map<String, MarkerSet>> maps = new ConcurrentHashMap<>();
    private Consumer<String> out;

    @Override
    public String name() {
        return "bluemap";
    }

    @Override
    public String usage() {
        return "bluemap markers   (the marker sets on each world's map: each marker's id and label)";
    }

    @Override
    public void load(MinecraftServer server, Consumer<String> out) {
        this.out = out;
        registerInstance(this);
    }

    @Override
    public void line(String[] words) {
        if (words.length != 1 || !words[0].equals("markers")) throw new IllegalArgumentException(usage());
        StringBuilder shown = new StringBuilder("[bluemap markers]");
        new TreeMap<>(maps).forEach((world, sets) -> new TreeMap<>(sets).forEach((id, set) -> {
            shown.append("\n  ").append(world).append(' ').append(id);
            new TreeMap<>(set.getMarkers()).forEach((key, marker) -> shown.append("\n    ").append(key).append("  ").append(marker.getLabel()));
        }));
        out.accept(shown.toString());
    }

    @Override
    public void close() {
        unregisterInstance(this);
    }

    @Override
    public Optional<BlueMapWorld> getWorld(Object world) {
        if (!(world instanceof Level level)) return Optional.empty();
        Map<String, MarkerSet> sets = maps.computeIfAbsent(level.m_46472_().m_135782_().toString(), id -> new ConcurrentHashMap<>());
        BlueMapMap map = () -> sets;
        return Optional.of(() -> List.of(map));
    }

    @Override
    public WebApp getWebApp() {
        // No web app is served: the players' own markers are not drawn, so there is nothing to hide.
        return (player, visible) -> {};
    }
}
