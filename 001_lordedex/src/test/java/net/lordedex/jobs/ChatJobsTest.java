package net.lordedex.jobs;

import static net.lordedex.jobs.Play.has;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.lordedex.law.Mark;
import net.lordedex.reputation.TrustProfile;

/** Chat with badges, badges on the tab list and name tags, arriving and leaving. */
public class ChatJobsTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    @Rule
    public final Play play = new Play(FOLDER);

    /** A seated judge speaks with a star, a renegade with a skull; format codes do not pass. */
    @Test
    public void j15ChatWithBadges() {
        // Killing Cy makes Bob a renegade who wears the skull, and the bench seat gives Ann her
        // star.
        play.line("join Ann", "op Ann", "join Bob", "join Cy", "Ann /polis bench seat Ann", "Bob kill Cy");
        // The § is dropped from badged speech and a space takes its place, so "§cworld" arrives as
        // " cworld".
        String said = play.line("Bob say hello §cworld");
        has(said, "Cy < \"☠ Bob: hello  cworld\"");
        assertFalse(said, said.contains("chat.type.text"));
        has(play.line("Ann say order"), "Bob < \"★ Ann: order\"");
        // Cy wears no badge, so his line takes the plain chat.type.text path, § and all.
        has(play.line("Cy say §"), "Cy < chat.type.text(Cy, §)");
    }

    /** The tab list shows every badge; a name tag over a player shows only the skull. */
    @Test
    public void j16BadgesOnTabListAndNameTags() {
        // The tick lets the tab list and name tags pick up the new seat and mark.
        play.line("join Ann", "op Ann", "join Bob", "join Cy", "Ann /polis bench seat Cy", "Bob kill Cy", "tick 20");
        has(play.line("Bob tab"), "\"☠ Bob\"", "\"★ Cy\"", "\"Ann\"");
        // A name tag shows only the skull, so Cy's seat does not show there.
        has(play.line("Ann tags"), "\"☠ Bob\"", "\"Cy\"");
    }

    @Test
    public void j17Arrival() {
        play.line("join Ann");
        String first = play.line("join Bob");
        has(first, "Bob < polis.chat.tag() + polis.chat.welcome(N)", "Bob <= StrongholdMap{", "Bob <= Sync{");
        TrustProfile bob = Play.state().profiles.get(Play.id("Bob"));
        // First and last seen are stamped on join, and last seen is never earlier than first seen.
        assertTrue(bob.firstSeen() > 0 && bob.lastSeen() >= bob.firstSeen());
        play.line("leave Bob");
        String again = play.line("join Bob");
        // The welcome is given only on a first arrival; any later join only resyncs.
        assertFalse(again, again.contains("polis.chat.welcome"));
        has(again, "Bob <= Sync{");
    }

    /** Leaving pauses a renegade's marks. */
    @Test
    public void j18Departure() {
        play.line("join Ann", "join Bob", "join Cy", "Bob kill Cy");
        Mark mark = Play.state().marks.values().iterator().next();
        assertFalse(mark.paused());
        play.line("leave Bob");
        assertTrue(mark.paused());
    }
}
