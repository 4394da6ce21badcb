package net.lordedex.jobs;

import static net.lordedex.jobs.Play.has;
import static org.junit.Assert.assertEquals;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.lordedex.api.PolisApi;

/** What other mods reach of Polis: its API, and the territories it publishes to BlueMap. */
public class ApiJobsTest {

    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    @Rule public final Play play = new Play(TMP);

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

    /** J66: with BlueMap loaded, once a player claims land the next tick publishes the title's marker to its territories. */
    @Test
    public void territoryOnBlueMap() {
        // The first tick runs the draw BlueMap's enable queued, so the title's marker must come from the refresh.
        play.line("load bluemap", "join Alice", "tick 20", "Alice send LandAction homestead minecraft:overworld/0/0", "tick 20");
        has(play.line("bluemap markers"), "minecraft:overworld polis-land", "title/minecraft:overworld/0/0  Alice");
    }
}
