package net.lordedex.jobs;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.WebApp;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import net.minecraft.world.level.Level;
import net.lordedex.api.PolisApi;
import net.lordedex.server.LandService;

/** What other mods reach of Polis: its API, and the territories it publishes to BlueMap. */
public class ApiJobsTest {

    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    @Rule public final Play play = new Play(TMP);

    /** BlueMap as it enables itself, rendering the overworld only: one map, holding what is put in its marker sets. */
    static final class BlueMap extends BlueMapAPI {
        final Map<String, MarkerSet> sets = new ConcurrentHashMap<>();
        @Override public Optional<BlueMapWorld> getWorld(Object world) {
            return LandService.dimensionOf((Level) world).equals("minecraft:overworld") ? Optional.of(() -> List.of(() -> sets)) : Optional.empty();
        }
        @Override public WebApp getWebApp() { return (player, visible) -> {}; }
        void enable(boolean on) { if (on) registerInstance(this); else unregisterInstance(this); }
    }

    /** J65: a carrier mod hauls part of a posted waybill through the API: delivered, and the hauler paid his share; after stop the API takes nothing. */
    @Test
    public void waybillHauled() {
        play.line("join Alice", "join Bob", "join Cara", "Alice give minecraft:iron_ingot 64",
                "Alice send SimpleAction bank_mint \"minecraft:iron_ingot;64\"", "Alice send ContractAction new \"\" Haul",
                "Alice send ContractAction invite c1 Bob", "Alice send ContractAction term_deliver c1 Bob Alice minecraft:diamond 2 120");
        int print = Play.state().contracts.get("c1").print();
        play.line("Alice send ContractAction sign c1 \"\" \"\" \"\" " + print, "Bob send ContractAction sign c1 \"\" \"\" \"\" " + print,
                "Alice send ContractAction freight_post c1 \"\" \"\" \"\" 0 20");
        assertEquals(1, PolisApi.freight().hauled("c1/1", Play.id("Cara"), "Cara", 1));
        assertEquals(10, Play.state().account(Play.id("Cara")).coins());
        assertEquals(1, Play.state().contracts.get("c1").terms().get(0).delivered());
        play.host().close();
        assertEquals(0, PolisApi.freight().hauled("c1/1", Play.id("Cara"), "Cara", 1));
    }

    /** J66: once a player claims land, the next tick publishes the title's marker to BlueMap's territories. */
    @Test
    public void territoryOnBlueMap() {
        BlueMap map = new BlueMap();
        map.enable(true);
        try {
            // The first tick runs the draw BlueMap's enable queued, so the title's marker must come from the refresh.
            play.line("join Alice", "tick 20", "Alice send LandAction homestead minecraft:overworld/0/0", "tick 20");
            assertEquals("Alice", map.sets.get("polis-land").getMarkers().get("title/minecraft:overworld/0/0").getLabel());
        } finally {
            map.enable(false);
        }
    }
}
