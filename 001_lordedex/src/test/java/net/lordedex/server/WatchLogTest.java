package net.lordedex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.lordedex.jobs.Play;
import net.lordedex.net.PolisPayloads.BlockHistory;
import net.lordedex.net.PolisPayloads.LogSession;
import net.lordedex.net.PolisPayloads.LogSessions;
import net.lordedex.net.PolisPayloads.RestorePreview;

/** The logs read and put back through the console host: Olga, an operator, holds the chunk at the origin. */
public class WatchLogTest {

    /**
     * One folder for the whole class; each test gets its own play on it.
     */
    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    @Rule public final Play play = new Play(TMP);

    /** Vic places two blocks on Olga's ground; Wes then breaks the first and puts it back. */
    @Before
    public void logged() {
        // Olga homesteads chunk 0/0; Vic places at (3, 64, 3) and (5, 64, 5); Wes breaks (3, 64,
        // 3) and puts it back.
        play.line("op Olga", "join Olga", "join Vic", "join Wes", "Olga send LandAction homestead minecraft:overworld/0/0",
                "Vic walk 5 5", "Vic place 3 64 3 minecraft:cobblestone", "Vic place 5 64 5 minecraft:cobblestone",
                "Wes walk 4 4", "Wes break 3 64 3", "Wes place 3 64 3 minecraft:cobblestone");
    }

    /** Sends a screen action and returns its answer, ticking until the read has answered. */
    private <T> T ask(String name, String action, String arg, Class<T> type) {
        List<Object> got = play.host().payloads(name);
        // Only payloads after this point count, so an earlier answer of the same type is not
        // taken.
        int before = got.size();
        play.line(name + " send SimpleAction " + action + " \"" + arg + "\"");
        // The read answers over later ticks; two hundred ticks bound the wait before failing.
        for (int i = 0; i < 200; i++) {
            for (Object sent : got.subList(before, got.size())) if (type.isInstance(sent)) return type.cast(sent);
            play.line("tick 1");
        }
        throw new AssertionError("no answer to " + action);
    }

    /**
     * Only an operator reads another's ground; a query narrows to one doer, keeps the newest thirty days of a wider
     * span, refuses a span ending before it starts, and pages. A block's history comes newest first, with the net of
     * what was put and taken there; nobody reads it, or a stay, without leave.
     */
    @Test
    public void logReadsKeepToWhatMayBeRead() {
        UUID wes = Play.id("Wes");
        long now = System.currentTimeMillis() / 1000L;
        // Vic is no operator and sees none of Olga's ground.
        assertEquals(0, ask("Vic", "log_sessions", "", LogSessions.class).total());
        LogSessions all = ask("Olga", "log_sessions", "", LogSessions.class);
        // One stay each for Vic and Wes.
        assertEquals(2, all.total());
        // The query is doer;from;to;page, here from 0 to now: the span is cut to the newest thirty
        // days.
        LogSessions his = ask("Olga", "log_sessions", wes + ";0;" + now + ";", LogSessions.class);
        assertEquals(1, his.total());
        assertTrue(his.sessions().get(0).contains(";Wes;stranger;"));
        assertEquals(now - 30 * 86_400L, his.bucketStart());
        // A span ending one second before it starts is refused.
        assertFalse(ask("Olga", "log_sessions", ";" + now + ";" + (now - 1) + ";", LogSessions.class).mayRead());
        // Page 1 holds the second session of the full list.
        LogSessions page = ask("Olga", "log_sessions", ";;;1", LogSessions.class);
        assertEquals(List.of(all.sessions().get(1)), page.sessions());

        BlockHistory history = ask("Olga", "block_history", "minecraft:overworld;3;64;3", BlockHistory.class);
        assertEquals(3, history.rows().size());
        // Newest first: Wes's put-back heads the three rows at (3, 64, 3).
        assertTrue(history.rows().get(0).contains(wes + ";BLOCK_PLACED;3;64;3;minecraft:cobblestone;1;Olga;"));
        // Two placed less one broken leaves one cobblestone.
        assertEquals(List.of("minecraft:cobblestone;1"), history.net());
        // A coordinate that is not a number is refused.
        assertFalse(ask("Olga", "block_history", "minecraft:overworld;x;64;3", BlockHistory.class).mayRead());
        assertFalse(ask("Vic", "block_history", "minecraft:overworld;3;64;3", BlockHistory.class).mayRead());
        assertFalse(ask("Vic", "log_session", all.sessions().get(0).split(";")[0], LogSession.class).mayRead());
    }

    /**
     * A restore is an operator's, within its stay's window; a place someone else touched after the stay, or changed
     * before the write, is a conflict and left as it is; a token is applied once, and confirming it again leaves the
     * running restore alone.
     */
    @Test
    public void restoreLeavesConflictsAlone() {
        UUID vic = Play.id("Vic");
        String session = ask("Olga", "log_sessions", vic + ";;;", LogSessions.class).sessions().get(0).split(";")[0];
        // The session id is comma-separated; fields 2 and 3 bound the stay's window.
        String[] stay = session.split(",");
        String window = session + ";" + stay[2] + ";" + stay[3];
        assertEquals("polis.err.restore_admin", ask("Vic", "restore_preview", window, RestorePreview.class).refusal());
        assertEquals("polis.err.restore_request", ask("Olga", "restore_preview", "stay", RestorePreview.class).refusal());
        // Starting one second before the stay falls outside its window and is refused.
        assertEquals("polis.err.restore_request", ask("Olga", "restore_preview",
                session + ";" + (Long.parseLong(stay[2]) - 1) + ";" + stay[3], RestorePreview.class).refusal());
        RestorePreview preview = ask("Olga", "restore_preview", window, RestorePreview.class);
        assertEquals("", preview.refusal());
        // Wes touched (3, 64, 3) after Vic's stay, so it is the one conflict.
        assertEquals(1, preview.conflicts());
        assertEquals(List.of("minecraft:cobblestone;0;1"), preview.blocks());
        // Breaking (5, 64, 5) after the preview makes it a second conflict at write time, so
        // nothing is removed.
        play.line("Wes break 5 64 5");
        assertTrue(play.line("Olga send SimpleAction restore_apply " + preview.token()).contains("polis.msg.restore_started"));
        // The token is spent by the first confirm.
        assertTrue(play.line("Olga send SimpleAction restore_apply " + preview.token()).contains("polis.err.restore_expired"));
        assertTrue(play.line("tick 40").contains("removed=0, conflicts=2, waiting=0, finished=true"));
    }
}
