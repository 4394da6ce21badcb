package net.lordedex.jobs;

import static net.lordedex.jobs.Play.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Dark past the veil: its market, caches, seep surveys and first reaches. */
public class DarkJobsTest {

    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    @Rule public final Play play = new Play(TMP);

    /** A world whose charted land ends at x = 100; east of it is the Dark. */
    @Before
    public void veiled() throws IOException {
        // Rules are read at start, so the restart makes the veil at x 100 take effect.
        Files.writeString(play.world().resolve("polis-rules.json"), "{\"veil\":{\"world\":\"minecraft:overworld\",\"east\":100}}");
        play.restart();
        play.line("op Alice", "join Alice", "join Bob");
    }

    /** Past the line a player browses the dark market and buys bread; the goods wait in his store. */
    @Test
    public void darkMarket() {
        // One gold coin is 16; the walk to x 400 crosses the veil, and the tick registers it.
        play.line("Alice give polis:gold_coin 1", "Alice walk 400 0", "tick 20");
        assertTrue(play.line("Alice send SimpleAction dark_market").contains("Alice <= DarkMarket{wares=[minecraft:torch;16;2, minecraft:bread;8;3"));
        // 8 bread cost 3i.
        assertTrue(play.line("Alice send SimpleAction dark_buy minecraft:bread").contains("polis.msg.dark_bought, args=[8, minecraft:bread, 3i]"));
        // The bought goods reach the store on the next tick, not at once.
        assertTrue(play.line("tick 20").contains("Alice <= Stock{goods=[" + Play.id("Alice") + ";Alice;minecraft:bread;8]}"));
    }

    /** A party to a bound delivery posts it on the freight board for a fee; a hauler sees it; the poster withdraws it. */
    @Test
    public void freight() {
        // Minting gives Alice 256 coins, from which the freight fee is taken.
        play.line("Alice give minecraft:iron_ingot 64", "Alice send SimpleAction bank_mint \"minecraft:iron_ingot;64\"",
                "Alice send ContractAction new \"\" Haul", "Alice send ContractAction invite c1 Bob",
                "Alice send ContractAction term_deliver c1 Bob Alice minecraft:diamond 2 120");
        int print = Play.state().contracts.get("c1").print(); // as the ledger screen shows the terms signed
        play.line("Alice send ContractAction sign c1 \"\" \"\" \"\" " + print, "Bob send ContractAction sign c1 \"\" \"\" \"\" " + print);
        String posted = play.line("Alice send ContractAction freight_post c1 \"\" \"\" \"\" 0 20");
        // \W stands for whatever separator falls between c1 and the term number 1.
        assertTrue(posted, posted.matches("(?s).*polis.msg.freight_posted, args=\\[c1\\W1, 20i].*"));
        // The 20 fee comes off 256, leaving 236; withdrawing the job below returns it to 256.
        assertEquals(236, Play.state().account(Play.id("Alice")).coins());
        assertTrue(play.line("Bob send SimpleAction freight").contains("Bob <= Freight{jobs=[c1;1;Alice;minecraft:diamond;2;20;"));
        assertTrue(play.line("Alice send ContractAction freight_withdraw c1 \"\" \"\" \"\" 0").contains("polis.msg.freight_withdrawn"));
        assertEquals(256, Play.state().account(Play.id("Alice")).coins());
    }

    /** A registered cache chest in the Dark is filled when a player opens it. */
    @Test
    public void cacheLooted() {
        // The chest is placed at x 400, past the veil, before it is registered as a cache.
        play.line("Alice walk 400 0", "Alice place 400 64 5 minecraft:chest", "Alice /polis cache add 400 64 5");
        String opened = play.line("Alice use 400 64 5");
        assertTrue(opened, opened.contains("Alice < polis.chat.tag() + polis.chat.cache_opened("));
    }

    /** The oil mod lists a seep; surveyed by the local player, it opens the map with a prompt; she names the seep and files it; its drawn week is in the oil book. */
    @Test
    public void seepSurveyed() {
        play.line("load oil", "oil seep seep1 minecraft:overworld 600 0 2 100 10 2", "oil survey Alice seep1",
                "Alice click 120 119", "Alice type Blackwell");
        // The click that files the seep sends the cry that every other player, Bob among them,
        // receives.
        String filed = play.line("Alice click 240 150");
        assertTrue(filed, filed.contains("Bob < polis.chat.tag() + polis.chat.seep_charted(Alice, Blackwell"));
        assertTrue(filed, filed.contains("polis.msg.seep_charted, args=[Blackwell]"));
        assertEquals("Blackwell", Play.state().seeps.get("seep1").name);
        has(play.line("oil week seep1 40 2 0", "oil close"), "| [Polis] Oil this week: 1 seep(s) drew 40 buckets of a cap of 100. ");
    }

    /** The first to cross into the Dark's first band claims it, and is cried when back on charted land. */
    @Test
    public void crossedIntoTheDark() {
        // Dora, whom no other test takes past the line: a crossing within a minute of the last is not counted again.
        play.line("join Dora", "Dora walk 400 0", "tick 20");
        // Dora is the only name listed for band 1, and the crossing is counted once this week.
        assertEquals(List.of("Dora"), Play.state().firstReached.get(1));
        assertEquals(1, Play.state().countedThisWeek("crossings"));
        play.line("Dora walk 0 0");
        // The first-reach cry waits until Dora is back on charted land and a tick has run.
        assertTrue(play.line("tick 20").contains("Bob < polis.chat.tag() + polis.chat.first_reached(Dora"));
    }
}
