package net.lordedex.client.screen;

import net.minecraft.client.gui.Font;

/**
 * Steps along a line: a bead per step, filled up to the current one, with each step's name under
 * it and an optional line under that (when it happened).
 */
final class Tracker {

    private Tracker() {
    }

    private static final int BEAD = 5;

    static int height(boolean withSubs) {
        // Bead, a 3px gap and a 9px name line, plus 1px and another 9px line when subs show: 17 or
        // 27.
        return BEAD + 3 + 9 + (withSubs ? 1 + 9 : 0);
    }

    static void draw(Gfx graphics, Font font, Rect area, String[] steps, String[] subs, int current, int colour) {
        int n = steps.length;
        if (n == 0) return;
        // Equal cells from integer division; the remainder is left empty at the right, e.g. 100px
        // over 3 steps leaves 1px.
        int cell = area.width() / n;
        int lineY = area.y() + BEAD / 2;
        // The line runs from the first bead's centre to the last's, lit as far as the current step.
        int first = area.x() + cell / 2;
        int last = area.x() + cell * (n - 1) + cell / 2;
        // current is clamped only for the lit line; a value below zero still lights no beads, and
        // one past the end lights them all.
        int reached = area.x() + cell * Math.max(0, Math.min(current, n - 1)) + cell / 2;
        graphics.fill(first, lineY, last, lineY + 1, 0xFF3A3935);
        graphics.fill(first, lineY, reached, lineY + 1, colour);
        for (int i = 0; i < n; i++) {
            int cx = area.x() + cell * i + cell / 2;
            boolean done = i <= current;
            graphics.fill(cx - BEAD / 2, area.y(), cx + BEAD / 2 + 1, area.y() + BEAD, done ? colour : 0xFF3A3935);
            int y = area.y() + BEAD + 3;
            String name = Ui.clip(font, steps[i], cell - 4);
            graphics.text(font, name, cx - font.m_92895_(name) / 2, y, i == current ? 0xFFF2EFE6 : done ? 0xFFA6A196 : 0xFF8F8A7F);
            String sub = subs == null || i >= subs.length || subs[i] == null ? "" : Ui.clip(font, subs[i], cell - 4);
            // The sub line is drawn only when the area has room for it under the name.
            if (!sub.isEmpty() && area.bottom() >= y + 10 + 9)
                graphics.text(font, sub, cx - font.m_92895_(sub) / 2, y + 10, 0xFF8F8A7F);
        }
    }
}
