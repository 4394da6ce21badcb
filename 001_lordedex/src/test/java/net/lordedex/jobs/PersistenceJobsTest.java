/*
 * Builds state on one world, restarts the host on that same world, and checks that it is read
 * back. Alice mints iron into coin and homesteads chunk 0/0, then Bob kills her. After the restart
 * the test checks her coins, the title's owner, Bob's mark, and the account she sees on rejoining.
 */
package net.lordedex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** What the city holds outlives a restart of the server on the same world. */
public class PersistenceJobsTest {

    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    @Rule public final Play play = new Play(TMP);

    @Test
    public void stateSurvivesRestart() throws IOException {
        play.line("join Alice", "join Bob", "Alice give minecraft:iron_ingot 64", "Alice send SimpleAction bank_mint \"minecraft:iron_ingot;64\"",
                "Alice send LandAction homestead minecraft:overworld/0/0", "Bob kill Alice");
        play.restart();
        // The 64 ingots minted before the restart come back as 256 coins.
        assertEquals(256, Play.state().account(Play.id("Alice")).coins());
        assertEquals(Play.id("Alice"), Play.state().titles.get("minecraft:overworld/0/0").owner());
        assertEquals(Play.id("Bob"), Play.state().marks.get(1L).offender());
        assertTrue(play.line("join Alice").contains("account=256"));
    }
}
