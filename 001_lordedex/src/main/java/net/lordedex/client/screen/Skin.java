package net.lordedex.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.world.item.ItemStack;

/**
 * The house style as painters: the dark window, raised plates, sunken wells and the brass
 * accents. Everything is flat fills, so it draws the same at any gui scale.
 */
final class Skin {

    private Skin() {
    }

    private static final int BRASS = 0xFFF6B45C;
    private static final int INK = 0xFFF2EFE6;
    private static final int SOFT = 0xFFA6A196;
    private static final int EDGE = 0xFF3A3935;
    private static final int SEAM = 0xFF2A2926;

    // ── colour ────────────────────────────────────────────────────────────────────────────────

    /** Each channel, alpha included, from {@code from} toward {@code to} by {@code t}. */
    static int mix(int from, int to, float t) {
        // t is clamped to 0..1, so no channel overshoots either end.
        float k = Anim.clamp01(t);
        int out = 0;
        // Four passes cover blue, green, red and alpha. The unsigned shift keeps alpha's top bit
        // from spreading, and the mask stops a channel spilling into its neighbour. For example,
        // mix(0xFF000000, 0xFFFFFFFF, 0.5f) gives 0xFF808080, since 127.5 rounds to 128.
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (from >>> shift) & 0xFF;
            int b = (to >>> shift) & 0xFF;
            out |= (Math.round(a + (b - a) * k) & 0xFF) << shift;
        }
        return out;
    }

    /** The colour toward black by {@code by}, its alpha kept. */
    static int darken(int argb, float by) {
        // The target shares the alpha of argb, so alpha stays fixed while red, green and blue move
        // toward zero.
        return mix(argb, argb & 0xFF000000, by);
    }

    // ── chrome ────────────────────────────────────────────────────────────────────────────────

    static void window(Gfx graphics, Rect area) {
        graphics.gradient(area.x(), area.y(), area.right(), area.bottom(), 0xFF141413, 0xFF10100F);
        frame(graphics, area, 0xFF050505);
    }

    static void band(Gfx graphics, Rect area) {
        graphics.gradient(area.x(), area.y(), area.right(), area.bottom(), 0xFF1C1C1A, 0xFF151514);
    }

    static void rule(Gfx graphics, int x, int y, int right) {
        graphics.fill(x, y, right, y + 1, SEAM);
    }

    static void verticalRule(Gfx graphics, int x, int top, int bottom) {
        graphics.fill(x, top, x + 1, bottom, SEAM);
    }

    /** The brand's brass tick: a small filled square with a darker rim. */
    static void tick(Gfx graphics, int x, int y, int size) {
        // The rim is size/2 wide and size tall, with the brass core one pixel inside. For size 8
        // that is a 4×8 rim around a 2×6 core.
        graphics.fill(x, y, x + size / 2, y + size, 0xFFE0842A);
        graphics.fill(x + 1, y + 1, x + size / 2 - 1, y + size - 1, BRASS);
    }

    /** A diagonal cross of radius {@code r} about its centre. */
    static void cross(Gfx graphics, int cx, int cy, int r, int colour) {
        // Each diagonal gets 2r+1 one-pixel fills, and the centre pixel is drawn twice.
        for (int i = -r; i <= r; i++) {
            graphics.fill(cx + i, cy + i, cx + i + 1, cy + i + 1, colour);
            graphics.fill(cx + i, cy - i, cx + i + 1, cy - i + 1, colour);
        }
    }

    // ── surfaces ──────────────────────────────────────────────────────────────────────────────

    static void well(Gfx graphics, Rect area) {
        well(graphics, area, 0xFF0C0C0B, 0xFF0F0F0E);
    }

    /** A sunken ground: dark shade on the top and left edges, a light lip below and right. */
    static void well(Gfx graphics, Rect area, int top, int bottom) {
        graphics.gradient(area.x(), area.y(), area.right(), area.bottom(), top, bottom);
        bevelSunk(graphics, area, 0xFF26251F, 0xFF050505);
    }

    static void plate(Gfx graphics, Rect area) {
        plate(graphics, area, 0f);
    }

    /** A raised plate, brightening as {@code lit} goes to 1. */
    static void plate(Gfx graphics, Rect area, float lit) {
        plate(graphics, area, mix(0xFF1F1F1D, 0xFF2A2926, lit), mix(0xFF191918, 0xFF222120, lit), mix(EDGE, 0xFF5E5C54, lit));
    }

    static void plate(Gfx graphics, Rect area, int top, int bottom, int edge) {
        graphics.gradient(area.x(), area.y(), area.right(), area.bottom(), top, bottom);
        frame(graphics, area, edge);
    }

    static void frame(Gfx graphics, Rect area, int colour) {
        graphics.outline(area.x(), area.y(), area.width(), area.height(), colour);
    }

    /** Light on the top and left edges, shade on the bottom and right. */
    static void bevelRaised(Gfx graphics, Rect area, int light, int shade) {
        bevel(graphics, area, light, shade);
    }

    /** Shade on the top and left edges, light on the bottom and right. */
    static void bevelSunk(Gfx graphics, Rect area, int light, int shade) {
        // Swaps the colours so the shade lands on the top and left edges.
        bevel(graphics, area, shade, light);
    }

    /**
     * Top and left are painted first. The bottom and right edges then overwrite the bottom-left
     * and top-right corner pixels, so those corners take bottomRight.
     */
    private static void bevel(Gfx graphics, Rect r, int topLeft, int bottomRight) {
        graphics.fill(r.x(), r.y(), r.right(), r.y() + 1, topLeft);
        graphics.fill(r.x(), r.y(), r.x() + 1, r.bottom(), topLeft);
        graphics.fill(r.x(), r.bottom() - 1, r.right(), r.bottom(), bottomRight);
        graphics.fill(r.right() - 1, r.y(), r.right(), r.bottom(), bottomRight);
    }

    /** The keyboard focus: a brass ring just outside the control, faded in by {@code shown}. */
    static void focusRing(Gfx graphics, Rect area, float shown) {
        // Nothing is drawn at zero. Otherwise alpha follows shown clamped to 1: 0.5 gives 128.
        if (shown <= 0f) return;
        frame(graphics, area.inset(-1), Ui.withAlpha(BRASS, Math.round(255 * Anim.clamp01(shown))));
    }

    /** A list card: a plate with a coloured stripe down its left, brighter when hovered or chosen. */
    static void card(Gfx graphics, Rect area, float hover, boolean selected, int accent) {
        // Hover alone lifts a card only to 0.6 of the selected brightness.
        float lit = selected ? 1f : hover * 0.6f;
        plate(graphics, area, mix(0xFF1A1A18, 0xFF262522, lit), mix(0xFF161615, 0xFF1F1E1C, lit),
                selected ? Ui.withAlpha(accent, 0xB0) : mix(SEAM, 0xFF4A4843, hover));
        // The stripe goes fully opaque once selected or hovered past half; otherwise it stays at
        // alpha 0x90.
        graphics.fill(area.x(), area.y(), area.x() + 2, area.bottom(), selected || hover > 0.5f ? accent : Ui.withAlpha(accent, 0x90));
    }

    static void slot(Gfx graphics, Rect area, float lit) {
        well(graphics, area, mix(0xFF0C0C0B, 0xFF1A1A18, lit), mix(0xFF0F0F0E, 0xFF1C1C1A, lit));
        // The brass frame appears only when lit, at alpha up to 0x80.
        if (lit > 0f) frame(graphics, area, Ui.withAlpha(BRASS, Math.round(0x80 * Anim.clamp01(lit))));
    }

    /** An item slot with the stack drawn in its middle. */
    static void slot(Gfx graphics, Rect area, ItemStack stack, float lit) {
        slot(graphics, area, lit);
        if (stack != null && !stack.m_41619_()) {
            // Centres a 16-pixel item: a 20×20 slot puts it 2 pixels in on each axis.
            graphics.item(stack, area.x() + (area.width() - 16) / 2, area.y() + (area.height() - 16) / 2);
        }
    }

    static void pill(Gfx graphics, Font font, int x, int y, String value, int colour) {
        pill(graphics, font, x, y, value, colour, Ui.badgeWidth(font, value));
    }

    /** A badge held to {@code maxWidth}, its word cut to fit. */
    static void pill(Gfx graphics, Font font, int x, int y, String value, int colour, int maxWidth) {
        int w = Math.min(maxWidth, Ui.badgeWidth(font, value));
        // Below 10 wide nothing is drawn. The text gets w - 8 after 4 pixels of padding each side,
        // so at least 2 pixels.
        if (w < 10) return;
        graphics.fill(x, y, x + w, y + 11, Ui.withAlpha(colour, 0x30));
        graphics.outline(x, y, w, 11, Ui.withAlpha(colour, 0x90));
        Ui.fitted(graphics, font, value, x + 4, y + 2, w - 8, colour);
    }

    /** A bar filled to {@code fraction} over a dark track. */
    static void meter(Gfx graphics, Rect area, float fraction, int colour) {
        graphics.fill(area.x(), area.y(), area.right(), area.bottom(), 0xFF0B0B0A);
        // Fraction is clamped and rounded. The fill is skipped when it rounds to zero width.
        int filled = Math.round(area.width() * Anim.clamp01(fraction));
        if (filled > 0) graphics.fill(area.x(), area.y(), area.x() + filled, area.bottom(), colour);
    }

    /** A list row's hover wash and its hairline underneath. */
    static void listLine(Gfx graphics, Rect line, float lit) {
        if (lit > 0f) graphics.fill(line.x(), line.y(), line.right(), line.bottom(), Ui.withAlpha(0xFFFFFFFF, Math.round(0x14 * lit)));
        graphics.fill(line.x(), line.bottom() - 1, line.right(), line.bottom(), 0xFF1C1C1A);
    }

    /**
     * A rung of an order book ladder: a depth bar from the right in the side's tone, your own
     * rungs ringed in brass.
     */
    static void bookRung(Gfx graphics, Rect band, float depth, int tone, boolean mine, boolean hovered) {
        if (hovered) graphics.fill(band.x(), band.y(), band.right(), band.bottom(), 0x14FFFFFF);
        // The depth bar grows leftward from the right edge.
        int bar = Math.round(band.width() * Anim.clamp01(depth));
        graphics.fill(band.right() - bar, band.y(), band.right(), band.bottom(), Ui.withAlpha(tone, 0x38));
        if (mine) frame(graphics, band, Ui.withAlpha(BRASS, 0xA0));
    }

    static void underline(Gfx graphics, int x, int right, int y) {
        graphics.fill(x, y, right, y + 1, BRASS);
    }

    /** A thin scroll bar: a thumb sized to the share of the content shown. */
    static void scrollbar(Gfx graphics, Rect track, int contentHeight, int shownOffset, boolean hovered) {
        // Nothing is drawn when all the content fits, or when the track has no height.
        if (contentHeight <= track.height() || track.height() <= 0) return;
        graphics.fill(track.x(), track.y(), track.right(), track.bottom(), 0x40000000);
        // The thumb is proportional to the share shown, never under 8. Track 100 with content 400
        // gives a thumb of 25 and travel of 75. Offset 150 of the 300 scrollable then puts top at
        // y + 37.
        int thumb = Math.max(8, track.height() * track.height() / contentHeight);
        int travel = track.height() - thumb;
        // The long product keeps travel × offset from overflowing, and Math.max(1, ...) avoids a
        // divide by zero.
        int top = track.y() + (int) ((long) travel * Math.max(0, shownOffset) / Math.max(1, contentHeight - track.height()));
        // Keeps the thumb inside the track when the offset runs past the end.
        top = Math.min(top, track.bottom() - thumb);
        graphics.fill(track.x(), top, track.right(), top + thumb, hovered ? 0xFF8F8A7F : 0xFF5E5C54);
    }

    /** The one tooltip: a heading in ink, an optional body line in soft grey, kept on screen. */
    static void tooltip(Gfx graphics, Font font, String heading, String body, int x, int y) {
        int width = Math.max(font.m_92895_(heading), body == null ? 0 : font.m_92895_(body)) + 8;
        // One line needs 13 pixels; a body line sits 11 pixels lower and needs 24.
        int height = body == null ? 13 : 24;
        Minecraft mc = Minecraft.m_91087_();
        // Without a client instance the width is unbounded, so only the left margin of 2 holds.
        int screenW = mc == null ? Integer.MAX_VALUE : mc.m_91268_().m_85445_();
        // Starts 10 right of the cursor, is pulled left to fit the screen's right edge, and never
        // goes under 2.
        int left = Math.max(2, Math.min(x + 10, screenW - width - 2));
        // Sits above the cursor, but never above y = 2.
        int top = Math.max(2, y - height - 4);
        plate(graphics, new Rect(left, top, width, height), 0xF0161615, 0xF0121211, EDGE);
        graphics.text(font, heading, left + 4, top + 3, INK);
        if (body != null) graphics.text(font, body, left + 4, top + 14, SOFT);
    }
}
