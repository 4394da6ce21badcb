package net.lordedex.client.screen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * The Polis button: one widget drawn in one of seven styles.
 * {@link Style#PRIMARY} acts, {@link Style#SECONDARY} offers,
 * {@link Style#GHOST} sits alone, {@link Style#NAV} names the view,
 * {@link Style#DANGER} threatens, {@link Style#SEGMENT} groups exclusives,
 * {@link Style#MAP} floats over the map with a glyph or bare icon.
 *
 * <p>Every button can carry a tally, an icon, sprite, glyph or mark, a
 * refusal reason and an animated press. A label cut for room slides into
 * view on hover and is offered in full as the tooltip.
 *
 * <p>A click fires at once; the press then stays visibly sunk for a short
 * moment. Focused buttons also respond to Enter or Space.
 */
public class PolisButton extends AbstractWidget {

    /** The button's rôle, and with it the whole of its chrome. */
    public enum Style {
        /** Commit action. */
        PRIMARY,
        /** In-panel action or chooser. */
        SECONDARY,
        /** Text-only affordance; in a set it draws as a segment. */
        GHOST,
        /** Switches the screen's view. */
        NAV,
        /** Floats over the map. Glyph or bare icon. */
        MAP,
        /** A destructive action. */
        DANGER,
        /** One mode in a mutually exclusive set. */
        SEGMENT
    }

    /**
     * A count shown on the button, in its own colour, optionally urgent. The
     * tip key is resolved as a plural against the count. Supplied rather than
     * stored because the count can change while the screen is open.
     */
    public record Tally(int count, int colour, boolean urgent, String tipKey) {
    }

    /** How long a press stays visibly sunk, in milliseconds. */
    private static final long PRESS_MILLIS = 110;

    private final Style style;
    private final Runnable onPress;
    /** Whether this button is the chosen one of its set. */
    private boolean selected;
    /** Set once {@link #selected} is called: the button belongs to an exclusive set. */
    private boolean oneOfASet;
    private boolean leftAligned;
    private ItemStack icon = ItemStack.f_41583_;
    /** Resource path of a texture icon; wins over {@link #icon} when set. */
    private String sprite = "";
    private String glyph = "";
    /** Vector mark for a tool: crisp at every scale, ink-coloured, never text. */
    private Glyphs.Mark mark;
    private Supplier<Tally> tally;

    /** Draws the icon alone, with a corner pip while the tally is above zero. */
    private boolean compact;

    /** A one-line tooltip. */
    public PolisButton tip(Component tip) {
        tipText = tip;
        return this;
    }

    /** A tooltip heading with a body line beneath it. */
    public PolisButton tip(Component line, Component rest) {
        tipText = line;
        tipBody = rest;
        return this;
    }

    private String tipKey = "";
    private Component tipText = null;
    private Component tipBody = null;
    /** Why the button cannot fire; asked before each render, click and key press. */
    private Supplier<Component> refusal;

    /** The reason text when the button currently wants to explain itself. */
    private Component reason;

    /** A recess to seat before painting — for a control laid over an inset. */
    private Rect ground;

    /** Hover amount 0..1, eased. */
    private final Anim.Value hover = new Anim.Value();

    /** Press amount 0..1: snaps to 1 on fire, eases back out. */
    private final Anim.Value press = new Anim.Value();

    /** Set by {@link #fire} so a press stays visibly sunk for a beat — an
     *  instant click would release before the eye sees it. */
    private long pressedAt = -1;

    // Brass bevel light and shade.
    private static final int BRASS_LIGHT = 0xff8a5e24;
    private static final int BRASS_SHADE = 0xff24170a;
    private static final int ICON = 16;
    private static final int PICTURE_PAD = 4;
    private static final int PICTURE_GAP = 4;
    private static final float DEAD_ICON = 0.35f;
    private static final int EDGE = 4;
    private static final int MOST_COUNTED = 99;
    private static final int PIP = 3;

    public PolisButton(Rect r, Component msg, Style style, Runnable onPress) {
        super(r.x(), r.y(), r.width(), r.height(), msg);
        this.onPress = onPress;
        this.style = style;
        // Navigation buttons start flush left; leftAligned can override it afterwards.
        this.leftAligned = style == Style.NAV;
    }

    // --- configuration ------------------------------------------------

    /** Mark a stateful navigation button as the chosen view or mode. */
    public PolisButton selected(boolean selected) {
        this.selected = selected;
        // Calling this at all, even with false, marks the button as one of an exclusive set; a
        // ghost then draws as a segment.
        this.oneOfASet = true;
        return this;
    }

    public PolisButton tally(Supplier<Tally> tally) {
        this.tally = tally;
        return this;
    }

    /** Draw only the icon, with the tally as a corner pip. */
    public PolisButton compact(boolean compact) {
        this.compact = compact;
        return this;
    }

    public PolisButton icon(ItemStack stack) {
        // A null stack becomes the empty stack, so the icon checks below never meet null.
        this.icon = stack == null ? ItemStack.f_41583_ : stack;
        return this;
    }

    /** A sprite icon, by name. */
    public PolisButton icon(String spriteTexture) {
        this.sprite = spriteTexture == null ? "" : spriteTexture;
        return this;
    }

    public PolisButton glyph(String glyph) {
        this.glyph = glyph == null ? "" : glyph;
        return this;
    }

    /** A tool's vector mark, drawn with {@link Glyphs} in the text colour. */
    public PolisButton mark(Glyphs.Mark mark) {
        this.mark = mark;
        return this;
    }

    /** A tooltip by translation key. */
    public PolisButton tip(String tipKey) {
        this.tipKey = tipKey == null ? "" : tipKey;
        return this;
    }

    /** Disable the button with the reason it answers with; a null reason
     *  changes nothing. */
    public PolisButton refused(Component reason) {
        // A null reason leaves the active flag alone, so refused(null) can be chained without
        // enabling a button that was already disabled.
        if (reason != null) {
            this.reason = reason;
            // Unlike enabledWhen, this never re-enables: with no supplier, judge does nothing, and
            // the button stays inactive for good.
            this.f_93623_ = false;
        }
        return this;
    }

    /** Disable the button whenever the supplier returns a reason. It is asked
     *  at once, so the state is right from the first frame, and again before
     *  each render, click and key press. */
    public PolisButton enabledWhen(Supplier<Component> why) {
        this.refusal = why;
        judge();
        return this;
    }

    /** Ask the question the button keeps, while it keeps asking one. */
    private void judge() {
        // Without a supplier the active flag is left as set by refused or by the base class.
        if (refusal == null) return;
        reason = refusal.get();
        // Active exactly when the supplier gives no reason.
        f_93623_ = reason == null;
    }

    /** The refusal reason while the button is inactive, else null. */
    public Component reason() {
        // A stale reason left over from an earlier refusal is hidden once the button is active
        // again.
        return f_93623_ ? null : reason;
    }

    /** Seat this button's own recess before its paint. */
    PolisButton groundBehind(Rect ground) {
        this.ground = ground;
        return this;
    }

    /** A button with no label; the tip names it. */
    public static PolisButton iconOnly(Rect r, Style style, Component tip, Runnable onPress) {
        return new PolisButton(r, Component.m_237119_(), style, onPress).tip(tip);
    }

    /** {@link #iconOnly} with the tip given as a translation key. */
    public static PolisButton iconOnly(Rect r, Style style, String tipKey, Runnable onPress) {
        return iconOnly(r, style, Component.m_237115_(tipKey), onPress);
    }

    /** Flush the label against the left edge (sidebar rail). */
    public PolisButton leftAligned(boolean leftAligned) {
        this.leftAligned = leftAligned;
        return this;
    }

    private Rect bounds() {
        return new Rect(m_252754_(), m_252907_(), m_5711_(), m_93694_());
    }

    // --- rendering ----------------------------------------------------

    @Override
    protected void m_87963_(GuiGraphics rawGui, int mouseX, int mouseY, float partialTick) {
        // The refusal supplier is asked every frame, so a reason that appears or clears while the
        // screen is open shows at once.
        judge();
        Gfx gui = new Gfx(rawGui, mouseX, mouseY);
        // An inactive button never lights on hover, though its tooltip may still show.
        boolean hot = m_198029_() && f_93623_;
        float hov = hover.toward(hot ? 1f : 0f, 55f);
        // A press counts as held for PRESS_MILLIS after firing; pressedAt starts at -1, so a
        // button never fired is never pressed.
        boolean pressed = pressedAt > 0 && Anim.now() - pressedAt < PRESS_MILLIS;
        // The press eases back at half the hover rate, so the release lingers a little longer than
        // the hover fade.
        float pr = press.toward(pressed ? 1f : 0f, 55f * 0.5f);
        Rect r = bounds();
        // The recess is painted first so the button's own chrome sits on top of it.
        if (ground != null) Skin.well(gui, ground);

        switch (style) {
            case PRIMARY -> drawPrimary(gui, r, hov, pr);
            case SECONDARY -> drawSecondary(gui, r, hov, pr);
            case GHOST -> drawGhost(gui, r, hov);
            case NAV -> drawNav(gui, r, hov);
            case SEGMENT -> drawSegment(gui, r, hov);
            // A map control paints its own content and tip, so the shared label pass is skipped.
            case MAP -> { drawMapControl(gui, r, hov, pr); return; }
            case DANGER -> drawDanger(gui, r, hov, pr);
        }
        drawContent(gui, r, hov, pr);
    }

    /**
     * A selected button is never drawn dead even when inactive: the chosen view stays legible
     * though choosing it again does nothing.
     */
    private boolean dead() { return !f_93623_ && !selected; }

    /** Strong-inactive: the plate gone grey and dull. */
    private static void drawDead(Gfx gui, Rect r) {
        gui.fill(r.x(), r.y(), r.right(), r.bottom(), 0xff131312);
        Skin.frame(gui, r, 0xff232320);
    }

    private void drawPrimary(Gfx gui, Rect r, float hov, float pr) {
        if (dead()) { drawDead(gui, r); return; }
        float h = f_93623_ ? hov : 0f;
        int top = Skin.mix(0xff5a3a16, 0xff6a4519, h);
        int bot = Skin.mix(0xff3e2810, 0xff4a3014, h);
        if (pr > 0.01f) {
            top = Skin.mix(top, 0xff3e2810, pr);
            bot = Skin.mix(bot, 0xff2e2010, pr);
        }
        gui.gradient(r.x(), r.y(), r.right(), r.bottom(), top, bot);
        Skin.frame(gui, r, Skin.mix(0xffe0842a, 0xfff6b45c, h));
        if (pr > 0.5f) {
            Skin.bevelSunk(gui, r.inset(1), BRASS_LIGHT, BRASS_SHADE);
        } else {
            Skin.bevelRaised(gui, r.inset(1),
                            Skin.mix(BRASS_LIGHT, 0xffe0842a, h), BRASS_SHADE);
        }
    }

    private void drawSecondary(Gfx gui, Rect r, float hov, float pr) {
        if (dead()) { drawDead(gui, r); return; }
        float h = f_93623_ ? hov : 0f;
        // Only an active button can look pressed, so a stale press on a refused plate never sinks
        // it.
        boolean sunk = f_93623_ && pr > 0.5f;
        // A selected plate shows its chosen face, except for the moment it is pressed.
        if (selected && !sunk) { drawOn(gui, r, h); return; }
        // A plate is pressed dark, not lit.
        int top = sunk ? 0xff111110 : Skin.mix(0xff1f1f1d, 0xff1f1f1d, h);
        int bot = sunk ? 0xff191918 : Skin.mix(0xff191918, 0xff1e1e1c, h);
        gui.gradient(r.x(), r.y(), r.right(), r.bottom(), top, bot);
        if (sunk) {
            gui.fill(r.x(), r.y(), r.right(), r.y() + 1, 0xff0a0a09);
            gui.fill(r.x(), r.y(), r.x() + 1, r.bottom(), 0xff0a0a09);
            gui.fill(r.x(), r.bottom() - 1, r.right(), r.bottom(), 0xff3a3935);
        } else if (h > 0.5f) {
            edges(gui, r, 0xffe0842a, 0xffe0842a, 0xffa0491a, 0xffa0491a);
        } else {
            edges(gui, r, 0xff5e5c54, 0xff3a3935, 0xff0a0a09, 0xff111110);
        }
    }

    /** Already the chosen view, where navigation would do nothing. */
    private static void drawOn(Gfx gui, Rect r, float hov) {
        gui.gradient(r.x(), r.y(), r.right(), r.bottom(),
                0xff1f1f1d, Skin.mix(0xff191918, 0xff1e1e1c, hov));
        Skin.frame(gui, r, Skin.mix(0xffe0842a, 0xfff6b45c, hov));
        gui.fill(r.x() + 1, r.y() + 1, r.right() - 1, r.y() + 2,
                Ui.withAlpha(0xfff6b45c, 64));
    }

    private static void edges(Gfx gui, Rect r, int top, int left, int bottom, int right) {
        gui.fill(r.x(), r.y(), r.right(), r.y() + 1, top);
        gui.fill(r.x(), r.y(), r.x() + 1, r.bottom(), left);
        gui.fill(r.x(), r.bottom() - 1, r.right(), r.bottom(), bottom);
        gui.fill(r.right() - 1, r.y(), r.right(), r.bottom(), right);
    }

    private void drawDanger(Gfx gui, Rect r, float hov, float pr) {
        if (dead()) { drawDead(gui, r); return; }
        float h = f_93623_ ? hov : 0f;
        int top = Skin.mix(0xff1f1f1d, 0xff5a241b, h);
        int bot = Skin.mix(0xff191918, 0xff3a1712, h);
        if (pr > 0.01f) {
            top = Skin.mix(top, 0xff3a1712, pr);
            bot = Skin.mix(bot, Skin.darken(0xff3a1712, 0.4f), pr);
        }
        gui.gradient(r.x(), r.y(), r.right(), r.bottom(), top, bot);
        Skin.frame(gui, r, Skin.mix(0xff8a3a2c, 0xffd4644f, h));
        if (pr > 0.5f) {
            Skin.bevelSunk(gui, r.inset(1), 0xff3a3935, 0xff0b0b0b);
        } else {
            Skin.bevelRaised(gui, r.inset(1),
                            Skin.mix(0xff3a3935, 0xff8a3a2c, h), 0xff101010);
        }
    }

    /** A lone text affordance; a ghost that belongs to a set draws as a
     *  segment. */
    private void drawGhost(Gfx gui, Rect r, float hov) {
        if (oneOfASet) { drawSegment(gui, r, hov); return; }
        // No cell at rest: a faint fill and a top line on hover.
        if (hov > 0.01f && f_93623_) {
            gui.fill(r.x(), r.y(), r.right(), r.bottom(),
                    Ui.withAlpha(0xff1f1f1d, Math.round(176 * hov)));
            gui.fill(r.x(), r.y(), r.right(), r.y() + 1,
                    Ui.withAlpha(0xfff6b45c, Math.round(160 * hov)));
        }
    }

    private void drawSegment(Gfx gui, Rect r, float hov) {
        if (selected) {
            gui.gradient(r.x(), r.y(), r.right(), r.bottom(), 0xff1f1f1d, 0xff191918);
            gui.fill(r.x(), r.y(), r.right(), r.y() + 1, 0xffe0842a);
            gui.fill(r.x(), r.y() + 1, r.x() + 1, r.bottom(), 0xff3a3935);
            gui.fill(r.x(), r.bottom() - 1, r.right(), r.bottom(), 0xff0b0b0b);
            gui.fill(r.right() - 1, r.y() + 1, r.right(), r.bottom(), 0xff101010);
        } else if (hov > 0.01f && f_93623_) {
            gui.fill(r.x(), r.y(), r.right(), r.bottom(),
                    Ui.withAlpha(0xff1d1d1b, Math.round(192 * hov)));
            gui.fill(r.x(), r.y(), r.right(), r.y() + 1,
                    Ui.withAlpha(0xff3a3935, Math.round(255 * hov)));
        }
    }

    /** A screen's view: the chosen one is a shelf with a brass band down its
     *  left edge. */
    private void drawNav(Gfx gui, Rect r, float hov) {
        if (selected) {
            gui.gradient(r.x(), r.y(), r.right(), r.bottom(), 0xff1f1f1d, 0xff191918);
            gui.fill(r.x(), r.y(), r.right(), r.y() + 1, 0xff3a3935);
            gui.fill(r.x(), r.bottom() - 1, r.right(), r.bottom(), 0xff101010);
            gui.fill(r.x(), r.y(), r.x() + 2, r.bottom(), 0xfff6b45c);
            gui.fill(r.x() + 2, r.y(), r.x() + 3, r.bottom(), 0x33e0842a);
        } else if (hov > 0.01f) {
            gui.fill(r.x(), r.y(), r.right(), r.bottom(),
                    Ui.withAlpha(0xff1d1d1b, Math.round(192 * hov)));
            // The band grows out from the middle as the pointer lands.
            int h = Math.round(r.height() * Anim.easeOut(hov));
            int y = r.y() + (r.height() - h) / 2;
            gui.fill(r.x(), y, r.x() + 1, y + h,
                    Ui.withAlpha(0xfff6b45c, Math.round(204 * hov)));
        }
    }

    private void drawContent(Gfx gui, Rect r, float hov, float pr) {
        Font font = Minecraft.m_91087_().f_91062_;
        // The label and picture drop one pixel with the sunk face once the press passes halfway.
        int depth = pr > 0.5f ? 1 : 0;   // sink the content with the face
        int ink = resolveTextColour(hov);
        // Centres the 8-pixel text line vertically; on a 20-pixel button it sits 6 pixels down.
        int textY = r.y() + (r.height() - 8) / 2 + depth;
        String full = m_6035_().getString();
        int pictureRoom = pictureWidth();
        // With no label the picture alone is centred and the tally is not drawn.
        if (full.isEmpty() && pictureRoom > 0) {
            drawPicture(gui, r.centerX() - pictureRoom / 2, r, depth, ink);
            if (m_93696_() && f_93623_ && style != Style.NAV) {
                Skin.focusRing(gui, r, 1f);
            }
            offerTip(gui, r, hov, null, null);
            return;
        }
        if (compact) { drawCompact(gui, r, depth, full, hov); return; }
        Tally tally = this.tally == null ? null : this.tally.get();
        // Zero or negative counts show no badge; counts above 99 show as "99+".
        String badge = tally == null || tally.count() <= 0 ? null
                : (tally.count() > MOST_COUNTED ? "99+" : String.valueOf(tally.count()));
        int badgeRoom = badge == null ? 0
                : font.m_92895_(badge) + 6 + (tally.urgent() ? PIP + PIP : 0);
        int right = r.right() - PICTURE_PAD;
        // A centred mark gives way when the label fits alone but not beside it.
        if (!leftAligned && pictureRoom > 0 && mark != null && sprite.isEmpty()
                && icon.m_41619_() && font.m_92895_(full) + pictureRoom + PICTURE_GAP
                        > roomFor(r.width()) - badgeRoom
                && font.m_92895_(full) <= roomFor(r.width()) - badgeRoom) {
            pictureRoom = 0;
        }
        int slot = pictureRoom > 0 ? pictureRoom + PICTURE_GAP : 0;
        if (leftAligned && pictureRoom > 0) {
            drawPicture(gui, r.x() + PICTURE_PAD, r, depth, ink);
        }
        boolean overran;
        if (leftAligned) {
            // Without a picture, a left-aligned label starts 10 pixels in.
            int labelX = pictureRoom > 0 ? r.x() + PICTURE_PAD + slot : r.x() + 10;
            int room = Math.max(0, right - labelX - badgeRoom);
            overran = Ui.cut(font, full, room);
            // A cut label scrolls to its full text only while hover is more than half in.
            if (overran && hov > 0.5f) {
                Ui.sliding(gui, font, full, labelX, textY, room, ink);
            } else {
                gui.text(font, Ui.clip(font, full, room), labelX, textY, ink);
            }
            if (overran) Inspect.cut(gui, r, full, room, font.m_92895_(full));
        } else {
            // E.g. a 100-pixel button with a 20-pixel badge and a 20-pixel icon slot leaves 100 -
            // 14 - 20 - 20 = 46 pixels for the label.
            int room = Math.max(0, roomFor(r.width()) - badgeRoom - slot);
            overran = Ui.cut(font, full, room);
            int labelWidth = Math.min(font.m_92895_(full), room);
            int groupWidth = slot + labelWidth;
            // The picture-and-label group is centred in the space left of the badge, but never
            // starts closer than 3 pixels to the left edge.
            int groupX = Math.max(r.x() + 3,
                    r.centerX() - badgeRoom / 2 - groupWidth / 2);
            if (pictureRoom > 0) {
                drawPicture(gui, groupX, r, depth, ink);
            }
            int labelX = groupX + slot;
            if (overran && hov > 0.5f) {
                Ui.sliding(gui, font, full, labelX, textY, room, ink);
            } else {
                String shown = Ui.clip(font, full, room);
                gui.text(font, shown, labelX
                        + (labelWidth - font.m_92895_(shown)) / 2, textY, ink);
            }
            if (overran) Inspect.cut(gui, r, full, room, font.m_92895_(full));
        }
        if (badge != null) {
            drawTally(gui, font, tally, badge, right, textY);
        }
        // Navigation buttons never draw a focus ring; their selected band marks them instead.
        if (m_93696_() && f_93623_ && style != Style.NAV) Skin.focusRing(gui, r, 1f);
        // A cut label is passed on so the tooltip can show it in full.
        offerTip(gui, r, hov, tally, overran ? full : null);
    }

    /** The width a drawn picture occupies before its text offset. */
    private int pictureWidth() {
        if (!sprite.isEmpty() || !icon.m_41619_()) return ICON;
        // A vector mark is 11 pixels wide and drawn from its centre, 5 pixels in from the origin.
        if (mark != null) return 11;
        return glyph.isEmpty() ? 0 : Minecraft.m_91087_().f_91062_.m_92895_(glyph);
    }

    private void drawPicture(Gfx gui, int originX, Rect r, int depth, int ink) {
        int iconY = r.y() + (r.height() - ICON) / 2 + depth;
        if (!sprite.isEmpty()) {
            gui.icon(sprite, originX, iconY, dead() ? DEAD_ICON : 1f);
        } else if (!icon.m_41619_()) {
            gui.item(icon, originX, iconY);
        } else if (mark != null) {
            Glyphs.draw(gui, mark, originX + 5,
                    r.y() + r.height() / 2 + depth, ink);
        } else if (!glyph.isEmpty()) {
            gui.text(Minecraft.m_91087_().f_91062_, glyph, originX,
                    r.y() + (r.height() - 8) / 2 + depth, ink);
        }
    }

    /** The label room inside a centre-aligned button of the given width. */
    public static int roomFor(int buttonWidth) {
        // Ten pixels of padding plus the picture gap, so a 60-pixel button has 46 pixels of label
        // room.
        return buttonWidth - 10 - PICTURE_GAP;
    }

    /** The room an icon takes beside a label, gap included. */
    public static int pictureRoom() {
        return ICON + PICTURE_GAP;
    }

    /** The room a vector mark takes beside a label, gap included. */
    public static int markRoom() {
        return 11 + PICTURE_GAP;
    }

    /** The dashboard card: the symbol alone, with a three-pixel pip in the
     *  tally colour while the count is above zero. */
    private void drawCompact(Gfx gui, Rect r, int depth, String full, float hov) {
        // Compact buttons draw only a sprite or item; a mark or glyph is not shown.
        int x = r.x() + (r.width() - ICON) / 2;
        int y = r.y() + (r.height() - ICON) / 2 + depth;
        if (!sprite.isEmpty()) {
            gui.icon(sprite, x, y);
        } else if (!icon.m_41619_()) {
            gui.item(icon, x, y);
        }
        Tally t = tally == null ? null : tally.get();
        if (t != null && t.count() > 0) {
            float breathe = t.urgent()
                    ? 0.5f + 0.5f * (float) Math.sin(Anim.now() / 620.0) : 1f;
            // Alpha sweeps from 0x99 to 0xff, so the pip never fades below about 60 percent.
            int alpha = Math.round(0x99 + 0x66 * breathe);
            int px = x + ICON - PIP;
            gui.fill(px, y, px + PIP, y + PIP, Ui.withAlpha(t.colour(), alpha));
        }
        offerTip(gui, r, hov, t, full);
    }

    /** The count at the trailing edge, with a pulsing pip before it when
     *  urgent. */
    private void drawTally(Gfx gui, Font font, Tally t, String badge, int right, int textY) {
        int num = right - font.m_92895_(badge);
        gui.text(font, badge, num, textY, t.colour());
        if (!t.urgent()) return;
        float breathe = 0.5f + 0.5f * (float) Math.sin(Anim.now() / 620.0);
        // Alpha sweeps from 0x88 to 0xff.
        int alpha = Math.round(0x88 + 0x77 * breathe);
        // The pip sits two pip widths before the count, leaving a one-pip gap.
        int px = num - PIP - PIP;
        int py = textY + PIP;
        gui.fill(px, py, px + PIP, py + PIP, Ui.withAlpha(t.colour(), alpha));
    }

    /**
     * A map control: a translucent plate with a mark, item icon or glyph
     * centred on it, brightening towards brass on hover.
     */
    private void drawMapControl(Gfx gui, Rect r, float hov, float pr) {
        // An inactive map control gets a faint plate and no bevel, so it never looks pressable.
        int fill = !f_93623_ ? 0x60000000
                : Skin.mix(0xa00d1117, 0xf0242d3a, hov);
        gui.fill(r.x(), r.y(), r.right(), r.bottom(), fill);
        // A dark rim while inactive, warming to brass on hover.
        Skin.frame(gui, r, !f_93623_ ? 0xff050505
                : Skin.mix(0xff5e5c54, 0xfff6b45c, hov));
        if (f_93623_) {
            if (pr > 0.5f) {
                Skin.bevelSunk(gui, r.inset(1), 0xff3a3935, 0xff0b0b0b);
            } else {
                Skin.bevelRaised(gui, r.inset(1), 0xff3a3935, 0xff101010);
            }
        }
        int depth = pr > 0.5f ? 1 : 0;
        int ink = !f_93623_ ? 0xff8f8a7f
                : Skin.mix(0xfff2efe6, 0xfff6b45c, hov);
        if (mark != null) {
            Glyphs.draw(gui, mark, r.centerX(), r.y() + r.height() / 2 + depth, ink);
        } else if (!icon.m_41619_()) {
            gui.item(icon, r.x() + (r.width() - ICON) / 2,
                    r.y() + (r.height() - ICON) / 2 + depth);
        } else if (!glyph.isEmpty()) {
            gui.centeredText(Minecraft.m_91087_().f_91062_, glyph,
                    r.centerX(), r.y() + (r.height() - 8) / 2 + depth, ink);
        }
        offerTip(gui, r, hov, null, null);
    }

    /** Resolve the hover line: why it cannot fire, what a count is moving,
     *  or the sentence it was given — in that order of priority. */
    private void offerTip(Gfx gui, Rect r, float hov, Tally tally, String inspectLabel) {
        // Tooltips wait until hover is nearly complete; an inactive button has no hover, so it
        // shows its tip on plain mouse-over instead.
        if (hov < 0.85f && (f_93623_ || !m_274382_())) return;
        // A refusal reason outranks a count and a given tip; when the label was cut, the full
        // label becomes the heading and the reason the body.
        if (!f_93623_ && reason != null) {
            gui.setTooltipForNextFrame(inspectLabel == null ? reason : Component.m_237113_(inspectLabel),
                    inspectLabel == null ? null : reason, r.right(), r.bottom());
        } else if (tally != null && tally.count() > 0 && !tally.tipKey().isEmpty()) {
            // The tip key is resolved as a plural against the count, which is also passed as the
            // format argument.
            Component counted = Component.m_237110_(Plural.key(tally.tipKey(), tally.count()), new Object[]{tally.count()});
            gui.setTooltipForNextFrame(inspectLabel == null ? counted : Component.m_237113_(inspectLabel),
                    inspectLabel == null ? null : counted, r.right(), r.bottom());
        } else if (tipText != null || !tipKey.isEmpty()) {
            Component primary = tipText != null ? tipText : Component.m_237115_(tipKey);
            gui.setTooltipForNextFrame(inspectLabel == null ? primary : Component.m_237113_(inspectLabel),
                    inspectLabel == null ? tipBody : primary, r.right(), r.bottom());
        } else if (inspectLabel != null) {
            // With nothing else to say, a cut label is still offered in full.
            gui.offerTooltipForNextFrame(Component.m_237113_(inspectLabel), r.right(), r.bottom());
        }
    }

    private int resolveTextColour(float hov) {
        if (dead()) return 0xff56554f;
        float h = f_93623_ ? hov : 0f;
        return switch (style) {
            case PRIMARY -> 0xfff2efe6;
            case SECONDARY, GHOST, NAV, SEGMENT -> selected ? 0xfff6b45c : Skin.mix(0xffa6a196, 0xfff2efe6, h);
            // A danger plate keeps its alarm ink at rest, cream once lit.
            case DANGER -> (f_93623_ && h > 0f) ? 0xfff2efe6 : 0xffd4644f;
            default -> Skin.mix(0xffa6a196, 0xfff2efe6, h);
        };
    }

    /** Each style clicks with its own sound. */
    @Override
    public void m_7435_(SoundManager sound) {
        switch (style) {
            case PRIMARY -> sound.m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_12492_, 0.9f, 0.5f));
            case NAV, SEGMENT -> sound.m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_11713_, 1.15f, 0.45f));
            default -> sound.m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_12490_.m_203334_(), 1.3f, 0.3f));
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Re-ask the refusal supplier before the base class checks the active flag, so a click
        // never lands on a button whose state changed since the last frame.
        judge();
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        fire();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Judge first: a key press can arrive between frames, and the active flag must reflect the
        // supplier's current answer before it gates the press.
        judge();
        if (f_93623_ && f_93624_ && m_93696_()) {
            // Enter, keypad Enter and Space fire a focused button; any other key is left for the
            // screen, hence false.
            if (keyCode == 257 || keyCode == 335 || keyCode == 32) {
                // Keyboard presses play the same per-style click sound a mouse press would.
                m_7435_(Minecraft.m_91087_().m_91106_());
                fire();
                return true;
            }
        }
        return false;
    }

    private void fire() {
        // Stamp the time before running the action so the sunk face shows even if the action
        // rebuilds or closes the screen within the same frame.
        pressedAt = Anim.now();
        // Snap the press straight to 1 rather than easing in; only the release eases.
        press.set(1f);
        onPress.run();
    }

    @Override
    protected void m_168797_(NarrationElementOutput out) {
        // A control with no label is named by its tip; a labelled one keeps
        // its label. A refused control adds its reason as a hint.
        if (m_6035_().getString().isEmpty()) {
            // An unlabelled control is narrated by its tip text, else its tip key; with neither,
            // no title is given.
            Component named = tipText != null ? tipText
                    : tipKey.isEmpty() ? null : Component.m_237115_(tipKey);
            if (named != null) out.m_169146_(NarratedElementType.TITLE, named);
        } else {
            m_168802_(out);
        }
        // The reason is added only while inactive, matching what reason() reports.
        if (!f_93623_ && reason != null) {
            out.m_169146_(NarratedElementType.HINT, reason);
        }
    }
}
