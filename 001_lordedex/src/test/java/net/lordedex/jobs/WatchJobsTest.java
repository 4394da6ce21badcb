package net.lordedex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.law.OffenceKind;
import net.lordedex.net.PolisPayloads.LogSessions;
import net.lordedex.net.PolisPayloads.RestorePreview;

/** The watch on held ground: acts logged, investigated and put back by an operator. */
public class WatchJobsTest {

    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    @Rule public final Play play = new Play(TMP);

    /** Alice, an operator, holds the chunk at the origin (settled); Bob, a stranger, stands on it. */
    @Before
    public void held() {
        // Alice holds operator rights so that she can read and restore the logs in the tests
        // below.
        play.line("op Alice", "join Alice", "join Bob", "Alice send LandAction homestead minecraft:overworld/0/0");
        Play.state().titles.values().forEach(t -> t.settlesAt(0)); // the claim's ten minutes pass
        // Bob has to stand on the held chunk, with a tick run, before any test acts, so his stay
        // is logged as a stranger's.
        play.line("Bob walk 5 5", "tick 20");
    }

    /**
     * Gives the latest payload of this type sent to Alice, or null if none came. Each later match
     * replaces an earlier one, so the freshest reply wins.
     */
    private <T> T last(Class<T> type) {
        T found = null;
        for (Object sent : play.host().payloads("Alice")) if (type.isInstance(sent)) found = type.cast(sent);
        return found;
    }

    /** A stranger breaking a block on held ground is logged against him, and the holder is told. */
    @Test
    public void actLogged() {
        // Bob places the block first so there is something for him to break.
        play.line("Bob place 3 64 3 minecraft:cobblestone");
        assertTrue(play.line("Bob break 3 64 3").contains("Alice < polis.chat.watch_block_broken(Bob, 0, 0)"));
        assertTrue(Play.state().offences.values().stream().anyMatch(o -> o.offender().equals(Play.id("Bob"))
                && o.tally().containsKey(OffenceKind.BLOCK_BROKEN)));
    }

    /** An operator lists the stays logged on held ground and reads one block's history. */
    @Test
    public void logsInvestigated() {
        // The first argument names the reply waited for, so last() below reads the answer to this
        // request.
        play.until("Alice <= LogSessions{", "Bob place 3 64 3 minecraft:cobblestone", "Alice send SimpleAction log_sessions \"\"");
        LogSessions sessions = last(LogSessions.class);
        assertEquals(1, sessions.total());
        assertTrue(sessions.sessions().get(0).contains(";Bob;stranger;"));
        // Bob's placement is listed under Alice's name, the holder of the ground.
        assertTrue(play.until("Alice <= BlockHistory{", "Alice send SimpleAction block_history \"minecraft:overworld;3;64;3\"")
                .contains("BLOCK_PLACED;3;64;3;minecraft:cobblestone;1;Alice"));
    }

    /** From the log's sheet an operator previews putting back a stranger's stay (noted as the holder's), applies it, and the placed block is removed. */
    @Test
    public void sessionRestored() {
        // These clicks are screen coordinates of drawn controls. Moving a control in the layout
        // breaks them.
        play.until("Alice <= LogSessions{", "Bob place 4 64 4 minecraft:cobblestone", "Alice key open", "Alice press 4", "Alice click 360 43"); // Log
        play.until("Alice <= LogSession{", "Alice click 200 115"); // Bob's stay
        Play.has(play.line("Alice screen"), "placed a block");
        play.until("Alice <= RestorePreview{", "Alice click 330 165"); // Preview restore
        RestorePreview preview = last(RestorePreview.class);
        // An empty refusal means the preview may be applied.
        assertEquals("", preview.refusal());
        assertEquals(1, preview.blocks().size());
        Play.has(play.line("Alice screen"), I18n.m_118938_("polis.ui.restore_of", "Alice"));
        assertTrue(play.line("Alice click 240 189").contains("polis.msg.restore_started"));
        String done = play.line("tick 40");
        // finished=true shows that the forty ticks were enough for the restore to run to its end.
        assertTrue(done.contains("removed=1, conflicts=0, waiting=0, finished=true"));
        Play.has(done, "| [Polis] Alice restored a stay on Alice's land (", "): 0 placed back, 1 removed, 0 conflicts, 0 left undone.");
    }
}
