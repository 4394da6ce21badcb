package net.lordedex.client.screen;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

/**
 * The menu's own gui scale, chosen with the header's tiles or Ctrl +/-, independent of the game's.
 * The game's scale is put back when the menu closes.
 */
final class WindowScale {

    private WindowScale() {
    }

    /** The smallest scaled size the menu is laid out for. */
    private static final int MIN_W = 320;
    private static final int MIN_H = 240;

    /** The scale picked for the menu; 0 follows the game's own. */
    private static int picked;
    /** The game's scale while the menu holds the window; 0 when it does not. */
    private static double own;

    /** Sets the menu's scale on the window; true when the scaled size is the menu's to read. */
    static boolean apply(Minecraft minecraft) {
        Window window = minecraft.m_91268_();
        // The game's scale is taken only on the first apply, so later applies never record the
        // menu's own scale as the game's.
        if (own <= 0) own = window.m_85449_();
        window.m_85378_(chosen(minecraft));
        return true;
    }

    /** The largest whole scale that still leaves the menu its smallest size. */
    static int most(Minecraft minecraft) {
        Window window = minecraft.m_91268_();
        // For a 1920x1080 window this gives min(1920/320, 1080/240) = min(6, 4) = 4. A window
        // smaller than 320x240 still gets 1.
        return Math.max(1, Math.min(window.m_85441_() / MIN_W, window.m_85442_() / MIN_H));
    }

    static int chosen(Minecraft minecraft) {
        // While the menu holds the window, its current scale is the menu's, so the saved game
        // scale is the base.
        double base = own > 0 ? own : minecraft.m_91268_().m_85449_();
        int scale = picked > 0 ? picked : (int) Math.round(base);
        return Math.max(1, Math.min(most(minecraft), scale));
    }

    static void step(Minecraft minecraft, int delta) {
        // Steps from the scale now in effect and stays within 1 to most.
        picked = Math.max(1, Math.min(most(minecraft), chosen(minecraft) + delta));
    }

    /** Back to following the game's scale. */
    static void reset() {
        picked = 0;
    }

    /** Gives the window its own scale back. */
    static void restore(Minecraft minecraft) {
        if (own > 0) minecraft.m_91268_().m_85378_(own);
        // Clearing lets the next apply capture the game's scale afresh.
        own = 0;
    }
}
