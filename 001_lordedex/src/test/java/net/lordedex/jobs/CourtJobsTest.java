package net.lordedex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.lordedex.law.Case;

/** The court, vouching, records, elections and the reaper flag, as players' clients ask for them. */
public class CourtJobsTest {

    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    @Rule public final Play play = new Play(TMP);

    /**
     * Ids are derived from names, so they are ready before anyone has joined.
     */
    private static final String ALICE = Play.id("Alice").toString(), BOB = Play.id("Bob").toString();

    /** A world whose rules season players at once, so they may vouch and vote, and whose terms may end at once. */
    private void seasoned() throws IOException {
        // Zero clocks let players vouch and vote at once and let any term end at once.
        Files.writeString(play.world().resolve("polis-rules.json"),
                "{\"clocks\":{\"seasonedSeconds\":0,\"seasonedMillis\":0,\"minTermMinutes\":0}}");
        // Rules are read at start, hence the restart before joining.
        play.restart();
        play.line("join Alice", "join Bob");
    }

    /** A holder files trespass against a stranger who broke in on closed ground; he defends, and the assembly judges. */
    @Test
    public void caseFiledDefendedJudged() throws IOException {
        seasoned();
        // Carol joins here so that she can vote as the assembly.
        play.line("join Carol", "Alice send LandAction homestead minecraft:overworld/0/0", "Alice send SimpleAction charter_close " + ALICE);
        // Closing the charter only counts once the claim has settled, so the settle time is set to
        // 0.
        Play.state().titles.values().forEach(t -> t.settlesAt(0)); // the claim's ten minutes pass
        // Bob starts outside, walks onto Alice's chunk, breaks a block and leaves; the ticks
        // between the steps let each one be seen in turn.
        play.line("Bob walk 100 100", "tick 20", "Bob walk 5 5", "tick 40", "Bob break 3 64 3", "tick 20", "Bob walk 100 100", "tick 20");
        Play.has(play.line("Alice send SimpleAction case_file " + BOB), "polis.msg.case_filed, args=[1, Bob]",
                "Bob < polis.chat.tag() + polis.chat.case_filed(Alice, Bob, Trespass) | [Polis] Alice charges Bob: Trespass.");
        Case filed = Play.state().cases.get(1L);
        assertEquals(Play.id("Bob"), filed.accused());
        String defended = play.line("Bob send SimpleAction case_defend \"1;I was lost\"");
        assertTrue(defended.contains("polis.msg.defence_filed"));
        assertTrue(defended.contains("Alice < polis.chat.tag() + polis.chat.case_defended(Bob)"));
        assertTrue(play.line("Carol send SimpleAction case_guilty 1").contains("polis.msg.judged_guilty, args=[1]"));
        // A guilty vote is stored as TRUE under the voter's id.
        assertEquals(Boolean.TRUE, filed.votes().get(Play.id("Carol")));
        // Key 7 opens the case card, and the scroll brings its tariff and evidence into view.
        play.line("Alice key open", "Alice press 7", "tick 40", "Alice scroll 250 150 -20"); // the case's card, down to its tariff
        Play.has(play.line("Alice screen"), "Tariff (", "Evidence (");
    }

    /** A seasoned player offers to vouch for another, who accepts; both profiles hold the vouch. */
    @Test
    public void vouchOfferedAndAccepted() throws IOException {
        seasoned();
        String offered = play.line("Alice send SimpleAction vouch Bob");
        assertTrue(offered.contains("polis.msg.vouch_offered, args=[Bob]"));
        assertTrue(offered.contains("Bob < polis.chat.tag() + polis.chat.vouch_offered(Alice)"));
        assertTrue(play.line("Bob send SimpleAction vouch_accept Alice").contains("polis.msg.vouch_accepted, args=[Alice]"));
        assertTrue(Play.state().profiles.get(Play.id("Bob")).vouchers().containsKey(Play.id("Alice")));
        assertTrue(Play.state().profiles.get(Play.id("Alice")).vouchedFor().containsKey(Play.id("Bob")));
    }

    /** A player looks up another's record and gets his profile with its rows. */
    @Test
    public void profileLookedUp() {
        play.line("join Alice", "join Bob");
        String shown = play.line("Alice send SimpleAction profile " + BOB);
        assertTrue(shown, shown.contains("Alice <= Profile{player=" + BOB));
        // A profile's first rows are who, court and bench; the who row carries two numbers and
        // true, and every court count is 0.
        assertTrue(shown, shown.matches("(?s).*rows=\\[who;\\d+;\\d+;true, court;0;0;0;0;0;0;0, bench;false.*"));
    }

    /** One stands for the bench, another votes for him, and the count seats him when the term ends. */
    @Test
    public void benchElection() throws IOException {
        seasoned();
        assertTrue(play.line("Alice send SimpleAction bench_stand").contains("polis.msg.bench_standing"));
        assertTrue(play.line("Bob send SimpleAction bench_vote " + ALICE).contains("polis.msg.voted, args=[Alice]"));
        // With a minimum term of 0 minutes, the tick ends the term and counts the one vote.
        play.line("tick 40");
        assertTrue(Play.state().parliament.seated(Play.id("Alice")));
    }

    /** A seated reaper raises his flag; everyone hears it and the state holds it. */
    @Test
    public void reaperFlag() {
        play.line("op Alice", "join Alice", "join Bob", "Alice /polis reaper seat Alice");
        String raised = play.line("Alice send SimpleAction reaper_flag");
        assertTrue(raised.contains("polis.msg.flag_up"));
        assertTrue(raised.contains("Bob < polis.chat.tag() + polis.chat.flag_up(Alice)"));
        assertTrue(Play.state().flags.contains(Play.id("Alice")));
    }
    /** A note told to a player waits in his inbox; he reads it and marks it seen. */
    @Test
    public void inboxReadAndSeen() throws IOException {
        seasoned();
        play.line("Alice send SimpleAction vouch Bob");
        // A vouch offer is also put in Bob's inbox as one unread note.
        assertEquals(1, Play.state().inbox(Play.id("Bob")).unread());
        String page = play.line("Bob send SimpleAction inbox");
        assertTrue(page, page.matches("(?s).*Bob <= InboxPage\\{entries=\\[[^]]*polis.chat.vouch_offered.*"));
        play.line("Bob send SimpleAction inbox_seen");
        assertEquals(0, Play.state().inbox(Play.id("Bob")).unread());
    }
}
