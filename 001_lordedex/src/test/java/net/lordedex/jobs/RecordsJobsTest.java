package net.lordedex.jobs;

import static net.lordedex.jobs.Play.has;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.lordedex.client.ClientState;
import net.lordedex.client.Pins;
import net.lordedex.client.screen.MapTiles;

/** The records players read: an offence's evidence and the day book (J24), and the local client's pins and logout (J61). */
public class RecordsJobsTest {

    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    @Rule public final Play play = new Play(TMP);

    /** J24: Bob breaks a block on Alice's settled ground; she reads the evidence and her day book, Cid, an outsider, gets nothing. */
    @Test
    public void evidenceAndDayBook() {
        play.line("join Alice", "join Bob", "join Cid", "Alice send LandAction homestead minecraft:overworld/0/0");
        Play.state().titles.values().forEach(t -> t.settlesAt(0)); // the claim's ten minutes pass
        play.line("Bob walk 5 5", "tick 20", "Bob place 3 64 3 minecraft:cobblestone", "Bob break 3 64 3");
        long id = Play.state().offences.keySet().iterator().next();
        has(play.line("Alice send SimpleAction evidence " + id), ";BLOCK_BROKEN;3;64;3;minecraft:cobblestone;1], dropped=0, mayRead=true}");
        has(play.line("Cid send SimpleAction evidence " + id), "Cid <= Evidence{offenceId=" + id + ", acts=[], dropped=0, mayRead=false}");
        play.line("Alice send SimpleAction day_book \"\"");
        has(play.line("tick 1"), "Alice <= DayBook{deeds=[", ";BLOCK_BROKEN;3;64;3;minecraft:cobblestone;1;Alice;minecraft:overworld;PLAYER;");
    }

    /** J61: the local player, killed, gets a death pin as her client sees her dead; logging out forgets the connection and keeps the pin saved. */
    @Test
    public void deathPinAndLogout() throws IOException {
        play.line("join Alice", "join Bob", "Alice walk 40 8", "Bob kill Alice");
        assertTrue(Pins.all().stream().anyMatch(p -> p.death() && p.blockX() == 40 && p.blockZ() == 8));
        play.line("leave Alice");
        assertNull(ClientState.self());
        has(Files.readString(MapTiles.worldFolder().resolve("pins.json")), "\"blockX\": 40", "\"death\": true");
    }
}
