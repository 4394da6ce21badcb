package net.lordedex.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.screen.Gfx;
import net.lordedex.law.Badge;

/**
 * The HUD's icons: what concerns the player at the top left, the place at the top right, and the
 * player's badges in the corner beyond. Each icon carries its short figure beneath it; with labels
 * on, the icons spread out and each is named.
 */
public final class IconRow {

    /**
     * The icon row's top is also its vertical position; Tally places itself below it from the same
     * margin and the icon's height.
     */
    private static final int TOP = 4;
    private static final int EDGE = 4;
    private static final int GAP = 4;
    /** The room a named icon takes, so its label fits under it. */
    private static final int NAMED_W = 54;
    private static final int FIGURE_Y = HudIcon.SIZE + 1;
    /**
     * The label sits ten pixels below the figure line, so a figure and a label under the same icon
     * do not overlap.
     */
    private static final int LABEL_Y = HudIcon.SIZE + 11;

    /** Colours of the levels: plain, watch, danger. */
    private static final int[] LEVEL = {0xFFFFFFFF, 0xFFE8B04A, 0xFFE0524A};

    private IconRow() {}

    /** Labels show as the player asked, by the setting and the labels key. */
    public static boolean labelled() {
        return PolisClient.labelsWanted();
    }

    /**
     * One placed icon: its top-left corner in screen pixels, its figure (empty for none), its
     * level as an index into LEVEL, and its count of marks.
     */
    private record Slot(HudIcon icon, int x, int y, String figure, int level, int marks) {}

    /**
     * drawLabels always lays out the named row, so its labels line up with these icons only when
     * named is true here.
     */
    public static void draw(Gfx g, Font font, int screenWidth, int screenHeight, boolean named) {
        for (Slot slot : layout(font, screenWidth, named)) {
            // Only the ground's icon is framed, one pixel outside it: barred footing in the danger
            // colour, any other warning in the watch colour.
            if (slot.icon().territory() && Standing.warning()) {
                // The ground's icon is framed while the way is barred or a closed claim or the line is near.
                int colour = Standing.footing() == Standing.Footing.BARRED ? LEVEL[2] : LEVEL[1];
                g.outline(slot.x() - 1, slot.y() - 1, HudIcon.SIZE + 2, HudIcon.SIZE + 2, colour);
            }
            slot.icon().draw(g, slot.x(), slot.y(), 1f);
            int centre = slot.x() + HudIcon.SIZE / 2;
            // Levels outside 0..2 are clamped, so 5 draws as danger and -1 as plain.
            int colour = LEVEL[Math.max(0, Math.min(LEVEL.length - 1, slot.level()))];
            if (!slot.figure().isEmpty()) g.centeredText(font, slot.figure(), centre, slot.y() + FIGURE_Y, colour);
            // Marks from other facts, one pip each, along the icon's foot.
            for (int n = 0; n < slot.marks(); n++) {
                // Pips are 3 px wide on a 4 px pitch from one pixel in, so n marks span 4n - 1 px.
                int x = slot.x() + 1 + n * 4;
                g.fill(x, slot.y() + HudIcon.SIZE - 2, x + 3, slot.y() + HudIcon.SIZE, LEVEL[1]);
            }
        }
    }

    /** Each icon's meaning under it, laid out as the named row. */
    public static void drawLabels(Gfx g, Font font, int screenWidth, int screenHeight) {
        for (Slot slot : layout(font, screenWidth, true)) {
            String label = Ribbon.fit(font, I18n.m_118938_(slot.icon().meaning()), NAMED_W - 2);
            g.centeredText(font, label, slot.x() + HudIcon.SIZE / 2, slot.y() + LABEL_Y, 0xFFB8B8B8);
        }
    }

    /** Where each icon goes: the player's from the left, the corner's and the place's from the right. */
    private static List<Slot> layout(Font font, int screenWidth, boolean named) {
        List<Slot> slots = new ArrayList<>();
        // The distance between neighbouring icons' left edges: the whole named room, or the icon
        // plus a gap.
        int step = named ? NAMED_W : HudIcon.SIZE + GAP;
        // Named slots are centred in their room.
        int inset = named ? (NAMED_W - HudIcon.SIZE) / 2 : 0;
        List<Ribbon.Shown> signs = Ribbon.signs();
        int x = EDGE;
        for (Ribbon.Shown sign : signs) {
            if (sign.icon().side() != HudIcon.Side.YOU) continue;
            slots.add(new Slot(sign.icon(), x + inset, TOP, sign.figure(), sign.level(), sign.marks()));
            x += step;
        }
        // The outermost right slot's left edge. Badges take the slots nearest the corner, and the
        // place's icons carry on leftward from where the badges stop.
        int right = screenWidth - EDGE - step;
        for (HudIcon badge : badges()) {
            slots.add(new Slot(badge, right + inset, TOP, "", 0, 0));
            right -= step;
        }
        // The ground's own icon sits nearest the corner, the rest of the place beyond it.
        List<Ribbon.Shown> place = new ArrayList<>();
        for (Ribbon.Shown sign : signs) if (sign.icon().side() == HudIcon.Side.PLACE && sign.icon().territory()) place.add(sign);
        for (Ribbon.Shown sign : signs) if (sign.icon().side() == HudIcon.Side.PLACE && !sign.icon().territory()) place.add(sign);
        for (Ribbon.Shown sign : place) {
            slots.add(new Slot(sign.icon(), right + inset, TOP, sign.figure(), sign.level(), sign.marks()));
            right -= step;
        }
        return slots;
    }

    /** The player's badges as corner icons. */
    private static List<HudIcon> badges() {
        List<HudIcon> icons = new ArrayList<>();
        Set<Badge> badges = ClientState.badgesOf(ClientState.selfId());
        // Added in this order, so the first badge found sits nearest the corner.
        if (badges.contains(Badge.RENEGADE)) icons.add(HudIcon.RENEGADE_BADGE);
        if (badges.contains(Badge.REAPER)) icons.add(HudIcon.REAPER);
        if (badges.contains(Badge.JUDGE)) icons.add(HudIcon.JUDGE);
        return icons;
    }
}
