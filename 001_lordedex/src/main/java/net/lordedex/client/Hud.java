package net.lordedex.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.lordedex.PolisMod;
import net.lordedex.client.screen.Gfx;

/**
 * Draws the mod's parts of the HUD, and decides which of them show.
 */
public final class Hud {

    private Hud() {}

    /** False while the player has hidden the GUI. */
    public static boolean showing() {
        Minecraft client = Minecraft.m_91087_();
        return !client.f_91066_.f_92062_;
    }

    /**
     * Draws the inspector, the icon row, and either the icon labels or the ribbon
     * and tally.
     */
    public static void draw(Gfx g, Font font, int screenWidth, int screenHeight) {
        if (!showing()) return;
        PolisClient.drawInspector(g, font, screenWidth, screenHeight);

        // newsWins runs only when labels are on, so its logging happens only then.
        boolean named = IconRow.labelled() && !newsWins(font, screenWidth);
        IconRow.draw(g, font, screenWidth, screenHeight, named);
        if (named) {
            IconRow.drawLabels(g, font, screenWidth, screenHeight);
            // The tally is not drawn, but still kept up to date.
            Tally.watch();
            return;
        }
        // The ribbon is drawn before the tally, so the tally draws over it where they overlap.
        Ribbon.draw(g, font, screenWidth, screenHeight);
        Tally.draw(g, font, screenWidth, screenHeight);
    }

    /**
     * Whether the ribbon or the tally has something to show and so takes the place
     * of the labels; never when labels are set to "hold".
     */
    private static boolean newsWins(Font font, int screenWidth) {
        // With "hold" the labels stay even when the ribbon or tally has something to show.
        if ("hold".equals(Settings.hudLabels())) return false;

        boolean strip = Ribbon.reserved(font, screenWidth) > 0;
        boolean tally = Tally.showing();
        // Logged only when the reason changes.
        if (Settings.inspect()) {
            // When both have something, the log names only the strip.
            String why = strip ? "strip" : tally ? "tally" : "";
            // yielded starts empty, so "nothing" is logged only after something else was logged.
            if (!why.equals(yielded)) {
                yielded = why;
                PolisMod.LOGGER.info("[polis-inspect] labels yield to: {}",
                        why.isEmpty() ? "nothing" : why);
            }
        }
        return strip || tally;
    }

    /** What the labels yielded to at the last look. */
    private static String yielded = "";
}
