package net.lordedex.jobs;

import static net.lordedex.jobs.Play.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.ClientState;
import net.lordedex.client.Pins;
import net.lordedex.client.screen.MapTiles;

/** The records players read: an offence's evidence and the day book, the local client's pins and logout, and its pins' edits. */
public class RecordsJobsTest {

    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    @Rule public final Play play = new Play(TMP);

    /** Bob breaks a block on Alice's settled ground; she reads the evidence and her day book, Cid, an outsider, gets nothing. */
    @Test
    public void evidenceAndDayBook() {
        play.line("join Alice", "join Bob", "join Cid", "Alice send LandAction homestead minecraft:overworld/0/0");
        Play.state().titles.values().forEach(t -> t.settlesAt(0)); // the claim's ten minutes pass
        play.line("Bob walk 5 5", "tick 20", "Bob place 3 64 3 minecraft:cobblestone", "Bob break 3 64 3");
        long id = Play.state().offences.keySet().iterator().next();
        has(play.line("Alice send SimpleAction evidence " + id), ";BLOCK_BROKEN;3;64;3;minecraft:cobblestone;1], dropped=0, mayRead=true}");
        has(play.line("Cid send SimpleAction evidence " + id), "Cid <= Evidence{offenceId=" + id + ", acts=[], dropped=0, mayRead=false}");
        has(play.until("Alice <= DayBook{", "Alice send SimpleAction day_book \"\""), "Alice <= DayBook{deeds=[", ";BLOCK_BROKEN;3;64;3;minecraft:cobblestone;1;Alice;minecraft:overworld;PLAYER;");
    }

    /** The local player, killed, gets a death pin as her client sees her dead; logging out forgets the connection and keeps the pin saved. */
    @Test
    public void deathPinAndLogout() throws IOException {
        play.line("join Alice", "join Bob", "Alice walk 40 8", "Bob kill Alice");
        assertTrue(Pins.all().stream().anyMatch(p -> p.death() && p.blockX() == 40 && p.blockZ() == 8));
        play.line("leave Alice");
        assertNull(ClientState.self());
        has(Files.readString(MapTiles.worldFolder().resolve("pins.json")), "\"blockX\": 40", "\"death\": true");
    }

    /** Clicks a text where Alice's open screen draws it. */
    private String click(String text) {
        Matcher at = Pattern.compile("(?m)^ +(\\d+) +(\\d+)  " + Pattern.quote(text) + "$").matcher(play.line("Alice screen"));
        assertTrue(text, at.find());
        return play.line("Alice click " + (Integer.parseInt(at.group(1)) + 2) + " " + (Integer.parseInt(at.group(2)) + 2));
    }

    /** A chunk pinned in red from the land map is renamed and turned blue from its row; her grave is listed under its label, with no edit. */
    @Test
    public void pinEditedAndGraveLabelled() {
        play.line("join Alice", "join Bob", "Alice key open", "Alice press 4", "Alice click 200 100"); // a chunk on the map
        Pins.all().forEach(Pins::remove); // the maps' folder, where pins are kept, outlives a test
        click("Pin");
        play.line("Alice click 200 88", "Alice type Mine", "Alice click 148 109", "Alice press enter"); // its name, red
        click("Book");
        click("Edit pin");
        has(play.line("Alice screen"), "  Mine\n", "  #FF4D4D\n");
        play.line("Alice click 200 88", "Alice press backspace", "Alice press backspace", "Alice type Home", "Alice click 199 109", "Alice press enter");
        has(play.line("Alice screen"), "  MiHome · "); // the book shows the new name at once
        Pins.Pin pin = Pins.all().get(0);
        assertEquals("MiHome", pin.name());
        assertEquals(0xFF4D8CFF, pin.colour());
        click("Edit pin");
        play.line("Alice click 281 150", "Alice press end", "Alice press backspace", "Alice press backspace", "Alice press backspace",
                "Alice press backspace", "Alice press backspace", "Alice press backspace", "Alice type FFFFFF", "Alice press enter");
        assertEquals("white, typed as six F digits, is a colour", 0xFFFFFFFF, Pins.all().get(0).colour());
        String book = play.line("Alice walk 40 8", "Bob kill Alice", "tick 2", "Alice screen");
        has(book, "  MiHome · ", "  " + I18n.m_118938_("polis.ui.map_grave") + " · 40, 8\n");
        assertEquals(1, book.split("Edit pin").length - 1);
    }
}
