package net.lordedex.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.minecraft.client.resources.language.I18n;

/** The local player's client: key mappings, the registry screen's sections, and the HUD. Texts are matched as the game translates their keys. */
public class ScreenJobsTest {

    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    @Rule public final Play play = new Play(TMP);

    /** A title as the screen draws it: at its place in the header. */
    private static String title(String key) {
        // Matching with the header's drawn prefix ties the title to its place in the header, not
        // to the same words elsewhere on the screen.
        return "   56    5  " + I18n.m_118938_(key);
    }

    /** N opens the registry, M opens it on the land map, B says borders are not to be had here. */
    @Test
    public void keys() {
        play.line("join Alice");
        assertTrue(play.line("Alice key open").contains("Alice => SimpleAction{action=sync"));
        assertTrue(play.line("Alice screen").startsWith("[PolisWindow]"));
        // The registry is closed first so that the map key opens it afresh on the land section.
        play.line("Alice press escape", "Alice key map");
        assertTrue(play.line("Alice screen").contains(title("polis.tab.land")));
        play.line("Alice press escape");
        assertTrue(play.line("Alice key borders").contains("Alice < (client) polis.chat.borders_unavailable()"));
    }

    /** In the open registry, digits pick each section of the rail, 0 the profile and F1 the guide. */
    @Test
    public void sections() {
        play.line("join Alice", "Alice key open");
        // Digit i + 1 must pick tabs[i], so this list has to follow the rail's order.
        String[] tabs = {"inbox", "contracts", "groups", "land", "market", "assets", "court", "council", "wanted"};
        for (int i = 0; i < tabs.length; i++) {
            play.line("Alice press " + (i + 1));
            assertTrue(tabs[i], play.line("Alice screen").contains(title("polis.tab." + tabs[i])));
        }
        assertTrue(play.line("Alice press 0").contains("Alice => SimpleAction{action=profile, arg=" + Play.id("Alice")));
        assertTrue(play.line("Alice screen").contains(title("polis.tab.profile")));
        play.line("Alice press f1");
        assertTrue(play.line("Alice screen").contains(title("polis.tab.guide")));
    }

    /** Once a renegade, the player's HUD shows what he owes. */
    @Test
    public void hud() {
        // Ticks pass after the kill and before the HUD is read, so the debt has had time to reach
        // the client.
        play.line("join Alice", "join Bob", "Alice kill Bob", "tick 20");
        assertTrue(play.line("Alice hud").contains(I18n.m_118938_("polis.band.debt", "50i")));
    }
}
