/*
 * Drives the /polis operator commands and /polisguide through the Play harness. Each test feeds
 * scripted lines (joins, typed commands, client packets, ticks), checks the printed transcript for
 * the expected keys, then reads Play.state() to confirm what changed on the server. In the
 * transcript, "Name < " marks chat to that player and "Name <= " a packet sent to him. Tests that
 * write polis-rules.json call play.restart() so the file is read at start, then join and op their
 * players again.
 */
package net.lordedex.jobs;

import static net.lordedex.jobs.Play.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.lordedex.law.Case;
import net.lordedex.law.Ground;
import net.lordedex.stubs.GazetteServer;

/** The /polis commands and /polisguide, typed by an operator Ann and a player Bob. */
public class CommandJobsTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    @Rule
    public final Play play = new Play(FOLDER);

    /**
     * Runs before every test: Ann is the operator who types the commands, and Bob is the plain
     * player they act on.
     */
    @Before
    public void players() {
        play.line("join Ann", "op Ann", "join Bob");
    }

    @Test
    public void j1BenchSeatListUnseat() {
        has(play.line("Ann /polis bench seat Bob"), "Ann < polis.cmd.seated(Bob)");
        assertTrue(Play.state().parliament.seated(Play.id("Bob")));
        has(play.line("Ann /polis bench list"), "polis.cmd.bench_list(1, 7, Bob)");
        // The name is typed in lower case and still finds Bob. The unseated player and the
        // operator each get their own line.
        has(play.line("Ann /polis bench unseat bob"), "Bob < polis.chat.tag() + polis.chat.op_bench_unseated(Bob, Ann)",
                "Ann < polis.cmd.unseated(Bob)");
        assertFalse(Play.state().parliament.seated(Play.id("Bob")));
    }

    @Test
    public void j2ReaperSeatAndList() {
        has(play.line("Ann /polis reaper seat Bob"), "Ann < polis.cmd.reaper_seated(Bob)");
        assertTrue(Play.state().reapers.seated(Play.id("Bob")));
        has(play.line("Ann /polis reaper list"), "polis.cmd.reapers_list(1, 3, Bob)");
    }

    /** A toll Bob left owing on Ann's way becomes her case; the operator voids it. */
    @Test
    public void j3VoidCase() {
        // Ann homesteads chunk 2/0, which spans x 32 to 47, and makes it a way. Bob's walk from x
        // 20 to x 40 along z 8 crosses onto it, and the tick lets the toll come due. He then
        // leaves without paying, so Ann can file the debt against his id.
        play.line("Ann place 32 63 8 minecraft:stone", "Ann send LandAction homestead minecraft:overworld/2/0 \"\" 0 \"\"",
                "Ann send LandAction way minecraft:overworld/2/0 \"\" 5 \"\"", "Bob walk 20 8", "Bob walk 40 8", "tick 20",
                "leave Bob", "Ann send SimpleAction case_debt " + Play.id("Bob"));
        // The first case filed in a fresh world gets id 1.
        assertEquals(Case.State.OPEN, Play.state().cases.get(1L).state());
        has(play.line("Ann /polis case void 1"), "Ann < polis.cmd.case_voided(1)");
        assertEquals(Case.State.VOID, Play.state().cases.get(1L).state());
    }

    /** An exile stands only after a third conviction and the assembly's vote days later: the case is set as one that got there. */
    @Test
    public void j4LiftExile() {
        play.line("join Cy", "Bob kill Cy");
        // Bob's kill of Cy leaves the only mark. Its key is tied to the hand-built case, so the
        // test can see that lifting the exile removes that mark too.
        long mark = Play.state().marks.keySet().iterator().next();
        Case exiled = new Case(1L, Ground.TRESPASS, Play.id("Cy"), "Cy", Play.id("Bob"), "Bob", System.currentTimeMillis());
        exiled.state(Case.State.CONVICTED);
        exiled.exiled(true);
        exiled.exileMark(mark);
        Play.state().cases.put(1L, exiled);
        has(play.line("Ann /polis exile lift 1"), "Bob < polis.chat.tag() + polis.chat.exile_lifted(Bob, Ann)", "Ann < polis.cmd.exile_lifted(1)");
        assertEquals("Ann", exiled.exileLifted());
        assertFalse(Play.state().marks.containsKey(mark));
        // A second lift on the same case finds no exile to lift and answers no_exile rather than
        // lifting again.
        has(play.line("Ann /polis exile lift 1"), "Ann < polis.cmd.no_exile(1)");
    }

    @Test
    public void j5ClearMarks() {
        play.line("join Cy", "Bob kill Cy");
        assertEquals(1, Play.state().marks.size());
        // Cy, whose killing made the mark, is told of the clearing. The count 1 is the single mark
        // removed.
        has(play.line("Ann /polis mark clear Bob"), "Cy < polis.chat.tag() + polis.chat.op_marks_cleared(Bob, 1, Ann)",
                "Ann < polis.cmd.marks_cleared(1, Bob)");
        assertTrue(Play.state().marks.isEmpty());
    }

    @Test
    public void j6ExportStatus() {
        play.line("Ann /polis bench seat Bob");
        String printed = play.line("Ann /polis export status");
        // The status JSON is printed inside a chat line with its quotes escaped. It is cut from
        // the first '{' to the last '}', and each \" is turned back into a quote before parsing.
        JsonObject status = JsonParser.parseString(printed.substring(printed.indexOf('{'), printed.lastIndexOf('}') + 1)
                .replace("\\\"", "\"")).getAsJsonObject();
        // Two players are online: Ann and Bob from players().
        assertEquals(2, status.get("online").getAsInt());
        has(status.get("bench").toString(), "Bob");
    }

    @Test
    public void j7RiftOpenedAndClosed() {
        has(play.line("Ann /polis rift opened Deepfold"), "Bob < polis.chat.tag() + polis.chat.rift_opened_safe(Deepfold",
                "Ann < polis.cmd.rift_opened(Deepfold)");
        // Ann and Bob are named as closers, so they are the two counted in rift_closed. Bob is
        // invited to name atlas entry 0.
        has(play.line("Ann /polis rift closed Deepfold Ann Bob"), "Bob < polis.chat.tag() + polis.chat.rift_closed(Deepfold",
                "Bob < polis.chat.atlas_invite(0)", "Ann < polis.cmd.rift_closed(Deepfold, 2)");
        assertEquals(1, Play.state().atlas.size());
        assertEquals("Deepfold", Play.state().atlas.get(0).rift());
    }

    @Test
    public void j8AtlasNameAndUnname() {
        // Bob may name entry 0 because he was one of its closers; the naming is cried to Ann.
        play.line("Ann /polis rift closed Deepfold Ann Bob");
        has(play.line("Bob /polis atlas name Hollowmere"), "Ann < polis.chat.tag() + polis.chat.atlas_named(0, Hollowmere, Bob)");
        has(play.line("Bob /polis atlas"), "polis.cmd.atlas_head(1, 1)", "polis.cmd.atlas_row(0, Hollowmere, Deepfold");
        has(play.line("Ann /polis atlas unname 0"), "polis.chat.op_atlas_unnamed(0, Ann)", "Ann < polis.cmd.atlas_name_removed(0)");
        // Once the name is removed, the row shows the rift again with "unnamed" in place of a
        // name.
        has(play.line("Bob /polis atlas"), "polis.cmd.atlas_row(0, unnamed, Deepfold");
    }

    @Test
    public void j9ArmsUnknownSerialAndTrigger() {
        // No arms have been issued in this world, so serial 1 and the zombie kill trigger both
        // come back empty.
        has(play.line("Bob /polis arms show 1"), "Bob < polis.cmd.arms_no_serial(1)");
        has(play.line("Ann /polis arms fire kill:minecraft:zombie"), "Ann < polis.cmd.arms_fired_none(kill:minecraft:zombie)");
    }

    /** Past the line drawn at x 50 lies uncharted ground, where caches may be. */
    @Test
    public void j10CacheSites() throws Exception {
        // The veil is drawn at x 50. The cache at x 10 is on charted ground and is refused with
        // cache_charted, while the one at x 100 lies past the line and is added.
        Files.writeString(play.world().resolve("polis-rules.json"), "{\"veil\":{\"world\":\"minecraft:overworld\",\"east\":50}}");
        play.restart();
        play.line("join Ann", "op Ann");
        has(play.line("Ann /polis cache add 10 64 10"), "Ann < polis.cmd.cache_charted(10 64 10)");
        has(play.line("Ann /polis cache add 100 64 10"), "Ann < polis.cmd.cache_added(100 64 10)");
        has(play.line("Ann /polis cache list"), "polis.cmd.cache_list(1)", "100 64 10");
        assertEquals(1, Play.state().cacheSites.size());
        has(play.line("Ann /polis cache remove 100 64 10"), "Ann < polis.cmd.cache_removed(100 64 10)");
        assertTrue(Play.state().cacheSites.isEmpty());
    }

    @Test
    public void j11WarMap() throws Exception {
        // No restart follows this write. The warmap command finds stronghold 1 in the file written
        // here.
        Files.writeString(play.world().resolve("polis-war-map.json"),
                "{\"strongholds\":[{\"number\":1,\"layer\":2,\"sector\":\"North\",\"structure\":\"fort\",\"x\":100,\"z\":200}]}");
        has(play.line("Ann /polis warmap list"), "polis.cmd.warmap_head(1)", "polis.cmd.warmap_row(1, ", "North, fort, 100, 200)");
        // Only stronghold number 1 exists, so number 2 is reported as no such entry.
        has(play.line("Ann /polis warmap go 2"), "polis.cmd.warmap_no_such(2)");
        has(play.line("Ann /polis warmap go 1"), "Ann < polis.cmd.warmap_went(1, 100, ");
    }

    /** A war map with a number written wrong and a Gazette named without its scheme: the world still starts, without either. */
    @Test
    public void malformedWorldFilesLeaveTheirPartOff() throws Exception {
        // An x given as words and a Gazette address without a scheme. After the restart, the war
        // map reads as unreadable and linking is off, while the other commands still work.
        Files.writeString(play.world().resolve("polis-war-map.json"), "{\"strongholds\":[{\"x\":\"seven hundred\",\"z\":2}]}");
        Files.writeString(play.world().resolve("polis-rules.json"), "{\"gazette\":\"localhost:8080\"}");
        play.restart();
        play.line("join Ann", "op Ann", "join Bob");
        has(play.line("Ann /polis warmap list"), "Ann < polis.cmd.warmap_unreadable(");
        has(play.line("Ann /polis link 1234"), "Ann < polis.cmd.link_off");
    }

    @Test
    public void j12GrantToStore() {
        has(play.line("Ann /polis grant Bob minecraft:diamond 3"), "Bob < polis.chat.tag() + polis.chat.granted(3, minecraft:diamond)",
                "Ann < polis.cmd.granted(3, minecraft:diamond, Bob)");
        // The grant goes to Bob's store, not his inventory, so he has no diamond to toss. The
        // store packet then lists it.
        has(play.line("Bob toss minecraft:diamond 1"), "Bob holds no minecraft:diamond");
        has(play.line("Bob send SimpleAction store \"\""), "Bob <= Stock{goods=[", "minecraft:diamond");
    }

    @Test
    public void j13LinkWithGazette() throws Exception {
        // Port 0 lets the system choose a free port; address() supplies it to the rules file.
        try (GazetteServer gazette = new GazetteServer(0).start()) {
            Files.writeString(play.world().resolve("polis-rules.json"), "{\"gazette\":\"" + gazette.address() + "\"}");
            play.restart();
            play.line("join Ann", "join Bob");
            String code = gazette.issue(Play.id("Bob"));
            String printed = play.line("Bob /polis link " + code);
            // The Gazette answers the link off the main flow. The loop ticks up to 100 times, 50
            // ms apart (about five seconds), until some link_ reply shows up.
            for (int i = 0; i < 100 && !printed.contains("polis.cmd.link_"); i++) {
                Thread.sleep(50);
                printed = play.line("tick 1");
            }
            has(printed, "Bob < polis.cmd.link_done");
            assertEquals("Bob", gazette.linked().get(Play.id("Bob")));
            // Sending the same code again, once it has been used, is answered with link_wait.
            has(play.line("Bob /polis link " + code), "Bob < polis.cmd.link_wait");
        }
    }

    @Test
    public void j14GuideFromChat() {
        // An unknown guide page is refused on the client side, as the "(client)" marker shows.
        has(play.line("Ann /polisguide nosuch"), "Ann < (client) polis.err.guide_no_page(nosuch)");
        play.line("Ann /polisguide land");
        has(play.line("Ann screen"), "[PolisWindow]");
    }
}
