package net.lordedex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.jobs.Play;

/** What the HUD's pieces show: the ground's notes and the inspector, then news, labels and badges. */
public class HudTest {

    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    @Rule public final Play game = new Play(TMP);

    private static final String ANN = Play.id("Ann").toString();

    private static String t(String key, Object... args) {
        return I18n.m_118938_(key, args);
    }

    /** A land action for chunk X/Z of the overworld. */
    private String land(String who, String action, String chunk, int amount) {
        return game.line(who + " send LandAction " + action + " minecraft:overworld/" + chunk + " \"\" " + amount + " \"\"");
    }

    /** Bob's ground, then Ann's: held and for sale, open to him as a guest, closed to him, then a toll way. */
    @Test
    public void ground() {
        game.line("join Bob", "join Ann", "Ann place 40 63 8 minecraft:stone", "Ann place 40 63 40 minecraft:stone");
        land("Bob", "homestead", "2/2", 0);
        game.line("Bob walk 40 40", "tick 2");
        Play.has(game.line("Bob hud"), "  Bob", t("polis.band.yours"));
        land("Ann", "homestead", "2/0", 0);
        land("Ann", "price", "2/0", 100);
        game.line("Bob walk 40 8", "tick 2");
        String hud = game.line("Bob hud");
        Play.has(hud, "  Ann", t("polis.band.held"));
        assertFalse(hud, hud.contains(t("polis.band.yours")));
        // The inspector shows once held past a tap; the hold is put behind it rather than waited for.
        game.line("Bob use 40 63 8", "Bob key inspect down"); // he looks at the stone
        Play.set(Inspector.class, "heldFrom", 0L);
        Play.has(game.line("Bob hud"), t("polis.inspect.block", 40, 63, 8), t("polis.inspect.held", "Ann"), t("polis.inspect.for_sale", "100i"));
        game.line("Bob key inspect up");

        game.line("Ann send SimpleAction charter_close " + ANN, "Ann send SimpleAction permit_add \"" + ANN + ";Bob\"", "tick 2");
        Play.has(game.line("Bob hud"), t("polis.band.guest"));
        game.line("Ann send SimpleAction permit_remove \"" + ANN + ";Bob\"", "tick 2");
        Play.has(game.line("Bob hud"), t("polis.band.barred"));
        land("Ann", "way", "2/0", 5);
        game.line("tick 2");
        hud = game.line("Bob hud");
        // Barred ground is held a second after it was last seen, so an edge's flicker does not drop it.
        Play.has(hud, t("polis.band.barred"));
        assertFalse(hud, hud.contains(t("polis.band.tolled_at", "5i")));
        Play.set(Standing.class, "footingSeen", Long.MIN_VALUE / 2);
        game.line("tick 2");
        Play.has(game.line("Bob hud"), t("polis.band.tolled_at", "5i"));
    }

    /** A renegade's notes win over the labels while fresh; once told, the held labels key names each icon and badge; a new invitation is news again. */
    @Test
    @SuppressWarnings("unchecked")
    public void newsAndLabels() {
        game.line("join Alice", "join Bob", "Alice kill Bob", "tick 20", "Alice key labels down");
        String hud = game.line("Alice hud");
        Play.has(hud, t("polis.band.debt", "50i"), t("polis.hud.tally_unread", 1));
        assertFalse(hud, hud.contains(t("polis.hud.debt")));
        // Five seconds on: the notes have been spoken and the tally has told its rise.
        ((Map<String, Long>) Play.get(Ribbon.class, "since")).replaceAll((note, at) -> 0L);
        Play.set(Tally.class, "shownUntil", 0L);
        hud = game.line("Alice hud");
        Play.has(hud, "50i", "  " + t("polis.hud.debt"));
        assertFalse(hud, hud.contains(t("polis.band.debt", "50i")) || hud.contains(t("polis.hud.tally_unread", 1)));
        assertEquals(hud, 2, hud.split("  " + t("polis.hud.renegade") + "(\n|$)", -1).length - 1); // the note's sign and the corner badge
        hud = game.line("Alice key labels up", "Alice hud"); // no labels, and no rise to tell
        assertFalse(hud, hud.contains(t("polis.hud.debt")) || hud.contains(t("polis.hud.tally_unread", 1)));

        game.line("Bob give polis:gold_coin 60", "Bob send SimpleAction bank_deposit 960", "Bob send GroupAction found \"\" Guild", "tick 20");
        String guild = ClientState.groups().get(0).id().toString();
        game.line("Bob send GroupAction invite " + guild + " Alice", "tick 20", "Alice key labels down");
        hud = game.line("Alice hud", "Alice hud"); // the labels' frame notes the rise; the next one tells it
        Play.has(hud, t("polis.hud.tally_invited", 1));
        assertFalse(hud, hud.contains(t("polis.hud.debt")));
    }
}
