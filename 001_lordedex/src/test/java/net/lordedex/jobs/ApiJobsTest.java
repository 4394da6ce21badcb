package net.lordedex.jobs;

import static net.lordedex.jobs.Play.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.lordedex.api.PolisApi;

/** What other mods reach of Polis: its API, the territories it publishes to BlueMap, the gates it cries. */
public class ApiJobsTest {

    /**
     * One folder serves the whole class, while a fresh Play is built around it for each test.
     */
    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    @Rule public final Play play = new Play(TMP);

    /** A carrier mod hauls part of a posted waybill through the API: delivered, and the hauler paid his share; after stop the API takes nothing. */
    @Test
    public void waybillHauled() {
        // Minting the 64 ingots gives Alice 256 coins, enough to cover the 20 freight fee posted
        // below.
        play.line("join Alice", "join Bob", "join Cara", "Alice give minecraft:iron_ingot 64",
                "Alice send SimpleAction bank_mint \"minecraft:iron_ingot;64\"", "Alice send ContractAction new \"\" Haul",
                "Alice send ContractAction invite c1 Bob", "Alice send ContractAction term_deliver c1 Bob Alice minecraft:diamond 2 120");
        // Signing must quote the contract's current print; a print that no longer matches is
        // refused as a changed contract.
        int print = Play.state().contracts.get("c1").print();
        // The trailing 20 is the freight fee, so hauling 1 of the 2 diamonds pays Cara 10, half of
        // it.
        play.line("Alice send ContractAction sign c1 \"\" \"\" \"\" " + print, "Bob send ContractAction sign c1 \"\" \"\" \"\" " + print,
                "Alice send ContractAction freight_post c1 \"\" \"\" \"\" 0 20");
        // "c1/1" names contract c1's first term; the call returns how many were taken as hauled.
        assertEquals(1, PolisApi.freight().hauled("c1/1", Play.id("Cara"), "Cara", 1));
        assertEquals(10, Play.state().account(Play.id("Cara")).coins());
        assertEquals(1, Play.state().contracts.get("c1").terms().get(0).delivered());
        // Once the host is closed, the same call hauls nothing and returns 0.
        play.host().close();
        assertEquals(0, PolisApi.freight().hauled("c1/1", Play.id("Cara"), "Cara", 1));
    }

    /** With BlueMap loaded, once a player claims land the next tick publishes the title's marker to its territories. */
    @Test
    public void territoryOnBlueMap() {
        // The first tick runs the draw BlueMap's enable queued, so the title's marker must come from the refresh.
        play.line("load bluemap", "join Alice", "tick 20", "Alice send LandAction homestead minecraft:overworld/0/0", "tick 20");
        has(play.line("bluemap markers"), "minecraft:overworld polis-land", "title/minecraft:overworld/0/0  Alice");
    }

    /** A gateway mod opens a normal gate, which is cried with its cell; a gate named everdawn:heart opens uncried. */
    @Test
    public void gateCried() {
        play.line("load gateways", "join Alice");
        has(play.line("gateways open gateways:normal_gateway gateways:emerald_grove 200 64 -120"),
                "Alice < polis.chat.tag() + polis.chat.gate_opened(166, -288, 333)");
        // Only the gate name differs from the call above; a gate to everdawn:heart must not
        // produce any gate_opened line.
        assertFalse(play.line("gateways open gateways:normal_gateway everdawn:heart 40 64 40").contains("gate_opened"));
    }

    /** With the arms mod loaded, a fired kill trigger drops the Edge in two pieces; Bob picks them up, is seen holding it, and the roll lists him, then its keeper. */
    @Test
    public void armFiredPickedUpAndListed() {
        // Ann needs operator rights to fire a trigger, and Bob picks up both pieces of the Edge.
        play.line("load arms", "join Ann", "op Ann", "join Bob", "arms issue kill:minecraft:zombie edge hilt blade",
                "Ann /polis arms fire kill:minecraft:zombie", "Bob pickup");
        has(play.line("arms seen Bob"), "polis.chat.arms_out(edge, 1, ", "edge serial 1: stamp 1");
        has(play.line("Ann /polis arms"), "polis.cmd.arms_row(1, edge, held by Bob since ");
        // Once Ann keeps serial 1, the roll names her as keeper in place of Bob.
        has(play.line("arms kept 1 Ann", "Ann /polis arms"), "polis.cmd.arms_row(1, edge, kept by Ann since ");
    }

    /** A weapon is commissioned only while no original of it is in the world: refused while Ann's lives, made once it is lost. */
    @Test
    public void commissionWhileNoOriginal() {
        play.line("load arms", "join Ann", "join Bob", "arms issue commission crown");
        // A commission is granted only while no original is alive, so Bob is refused until Ann's
        // crown no. 1 is lost in lava.
        has(play.line("arms commission crown Ann"), "[arms] Ann made crown no. 1");
        has(play.line("arms commission crown Bob"), "[arms] crown is not commissioned");
        has(play.line("arms lost 1 lava 0 0"), "polis.chat.arms_lost(crown, 1, lost in lava)");
        has(play.line("arms commission crown Bob"), "[arms] Bob made crown no. 2");
    }
}
