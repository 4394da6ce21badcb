package net.lordedex.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.lordedex.Vanilla;

/**
 * Our whole drawing surface, in one place.
 *
 * <p>Drawing methods pass straight to the {@link GuiGraphics} it
 * wraps; tooltips are held until {@link #flushTooltip} draws them
 * on top at the end of the frame.
 */
public final class Gfx {

    /** The surface being drawn on. */
    private final GuiGraphics inner;

    /** The mouse for the frame being drawn. */
    private final int pointerX;
    private final int pointerY;

    public Gfx(final GuiGraphics inner) {
        // With no pointer given, both coordinates sit at MIN_VALUE, far outside any on-screen
        // rectangle, so pointerIn stays false for a frame drawn without a mouse.
        this(inner, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public Gfx(final GuiGraphics inner, final int pointerX, final int pointerY) {
        this.inner = inner;
        this.pointerX = pointerX;
        this.pointerY = pointerY;
    }

    /** Mouse X for this frame; MIN_VALUE when none was given. */
    public int pointerX() {
        return this.pointerX;
    }

    /** Mouse Y for this frame; MIN_VALUE when none was given. */
    public int pointerY() {
        return this.pointerY;
    }

    /** Whether the mouse is over this rectangle. False for no
     *  rectangle. */
    public boolean pointerIn(final Rect rect) {
        return rect != null && rect.contains(this.pointerX, this.pointerY);
    }

    /** The surface itself, for anything not worth a method. */
    public GuiGraphics raw() {
        return this.inner;
    }

    // --- primitives --------------------------------------------

    public void fill(final int left, final int top, final int right,
            final int bottom, final int colour) {
        this.inner.m_280509_(left, top, right, bottom, colour);
    }

    public void gradient(final int left, final int top, final int right,
            final int bottom, final int topColour, final int bottomColour) {
        this.inner.m_280024_(left, top, right, bottom, topColour, bottomColour);
    }

    public void text(final Font font, final String value, final int x,
            final int y, final int colour) {
        this.inner.m_280488_(font, value, x, y, colour);
    }

    public void text(final Font font, final String value, final int x,
            final int y, final int colour, final boolean shadow) {
        this.inner.m_280056_(font, value, x, y, colour, shadow);
    }

    public void text(final Font font, final Component value, final int x,
            final int y, final int colour) {
        this.inner.m_280430_(font, value, x, y, colour);
    }

    public void text(final Font font, final FormattedCharSequence value,
            final int x, final int y, final int colour) {
        this.inner.m_280648_(font, value, x, y, colour);
    }

    public void centeredText(final Font font, final String value,
            final int centreX, final int y, final int colour) {
        this.inner.m_280137_(font, value, centreX, y, colour);
    }

    /**
     * A word drawn large, by scaling the pose before a {@code
     * drawString}. {@code x} and {@code y} are in screen pixels and
     * name the top-left of the scaled word; the word's pixel size
     * is {@link #bigWidth} by {@link #bigHeight}.
     */
    public void bigText(final Font font, final String value, final int x,
            final int y, final int colour, final int scale) {
        // Push before moving and scaling so the pop afterwards puts the pose back; without the
        // pair, every later drawing this frame would come out shifted and enlarged.
        this.inner.m_280168_().m_85836_();
        this.inner.m_280168_().m_252880_(x, y, 0);
        this.inner.m_280168_().m_85841_(scale, scale, 1);
        // Drawn at the origin because the translate already placed it; passing x and y here would
        // scale the offset as well, so a scale of 3 at x=10 would land at 30.
        this.inner.m_280488_(font, value, 0, 0, colour);
        this.inner.m_280168_().m_85849_();
    }

    /** The on-screen width of {@link #bigText} at this scale. */
    public static int bigWidth(final Font font, final String value,
            final int scale) {
        return font.m_92895_(value) * scale;
    }

    /** The on-screen height of {@link #bigText} at this scale. */
    public static int bigHeight(final int scale) {
        // Nine pixels is the line height this code takes for the font, so a scale of 2 gives 18
        // screen pixels.
        return 9 * scale;
    }

    public void centeredText(final Font font, final Component value,
            final int centreX, final int y, final int colour) {
        this.inner.m_280653_(font, value, centreX, y, colour);
    }

    // --- rendered things ---------------------------------------

    public void item(final ItemStack stack, final int x, final int y) {
        this.inner.m_280480_(stack, x, y);
    }

    public void itemDecorations(final Font font, final ItemStack stack,
            final int x, final int y) {
        this.inner.m_280370_(font, stack, x, y);
    }

    /** An item's own tooltip, deferred so it lands over pages. */
    public void setItemTooltipForNextFrame(final ItemStack stack,
            final int x, final int y) {
        // Stored in a static field, so the request outlives this Gfx and is read by whichever
        // instance calls flushTooltip.
        itemTip = stack;
        itemTipX = x;
        itemTipY = y;
    }

    public void icon(final String name, final int x, final int y) {
        Vanilla.icon(this.inner, name, x, y);
    }

    /** An icon drawn at the given alpha. */
    public void icon(final String name, final int x, final int y,
            final float alpha) {
        this.faded(alpha, () -> Vanilla.icon(this.inner, name, x, y));
    }

    public void face(final ResourceLocation skin, final int x, final int y,
            final int size) {
        PlayerFaceRenderer.m_280354_(this.inner, skin, x, y, size);
    }

    /** Run a drawing at a given alpha, then put the alpha back.
     *  Blending is switched on only around the call. At 1 the
     *  drawing runs untouched; at 0 it does not run at all. */
    private void faded(final float alpha, final Runnable draw) {
        // Full alpha skips the blend state entirely, leaving the drawing exactly as it would be
        // without fading.
        if (alpha >= 1f) {
            draw.run();
            return;
        }
        // Zero or below draws nothing, so no blend state is touched for an invisible icon.
        if (alpha <= 0f) {
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The shader colour is reset to opaque white straight after the drawing; leaving it would
        // tint everything drawn later this frame.
        this.inner.m_280246_(1f, 1f, 1f, alpha);
        draw.run();
        this.inner.m_280246_(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    /**
     * Runs a drawing moved to (x, y) and scaled by a whole number.
     */
    public void scaled(final int x, final int y, final int scale,
            final Runnable draw) {
        // The pose is pushed and popped around the drawing, so the move and scale reach only what
        // draw runs.
        this.inner.m_280168_().m_85836_();
        this.inner.m_280168_().m_252880_(x, y, 0);
        this.inner.m_280168_().m_85841_(scale, scale, 1);
        draw.run();
        this.inner.m_280168_().m_85849_();
    }

    // --- the few shapes we own ---------------------------------

    /** A one-pixel rectangle outline. */
    public void outline(final int x, final int y, final int width,
            final int height, final int colour) {
        // Top, bottom, left and right edges, each one pixel thick; the rectangle covers x to
        // x+width-1 and y to y+height-1, and the corners are filled twice.
        this.inner.m_280509_(x, y, x + width, y + 1, colour);
        this.inner.m_280509_(x, y + height - 1, x + width, y + height, colour);
        this.inner.m_280509_(x, y, x + 1, y + height, colour);
        this.inner.m_280509_(x + width - 1, y, x + width, y + height, colour);
    }

    // --- clipping, and the layer contract ------------------------

    /**
     * Cut the surface to a rectangle, until {@link #disableScissor}.
     * What is outside the rectangle is not drawn.
     */
    public void enableScissor(final int left, final int top, final int right,
            final int bottom) {
        this.inner.m_280588_(left, top, right, bottom);
    }

    /** Stop cutting what is drawn. */
    public void disableScissor() {
        this.inner.m_280618_();
    }

    /**
     * The depth {@link #nextStratum} moves drawing forward by, so
     * that what is drawn after it lands on top of what came before.
     */
    public static final int STRATUM = 200;

    public void nextStratum() {
        // Moves the pose along z with no matching pop, so each call stacks and the shift lasts for
        // the rest of the pose as it stands.
        this.inner.m_280168_().m_252880_(0, 0, STRATUM);
    }

    // --- the tooltip that is drawn last -------------------------

    // The tooltip asked for this frame, with an optional second line.
    private static Component tooltip;
    /**
     * All the tooltip state is static, shared across every Gfx, and lasts until flushTooltip
     * clears it; a later request in the same frame replaces an earlier one of the same kind.
     */
    private static Component tooltipBody;
    private static int tooltipX;
    private static int tooltipY;

    // A line offered by a caller that does not know whether anything
    // else asked for a tooltip. Honoured only where nothing else is
    // in hand.
    private static Component fallback;
    private static int fallbackX;
    private static int fallbackY;

    // A tooltip of several lines (HoverCard).
    private static HoverCard card;
    private static int cardX;
    private static int cardY;

    // An item's own tooltip.
    private static ItemStack itemTip;
    private static int itemTipX;
    private static int itemTipY;

    /** Ask for a one-line tooltip at (x, y) this frame. */
    public void setTooltipForNextFrame(final Component value, final int x,
            final int y) {
        this.setTooltipForNextFrame(value, null, x, y);
    }

    /** Ask for a tooltip with a heading and an optional body line. */
    public void setTooltipForNextFrame(final Component heading,
            final Component body, final int x, final int y) {
        tooltip = heading;
        tooltipBody = body;
        tooltipX = x;
        tooltipY = y;
    }

    /** Ask for a card to be drawn at (x, y) this frame. */
    void setCardForNextFrame(final HoverCard value, final int x, final int y) {
        card = value;
        cardX = x;
        cardY = y;
    }

    /**
     * Offer a tooltip that is shown only when no item tooltip, card
     * or {@link #setTooltipForNextFrame} tooltip was asked for this
     * frame.
     */
    public void offerTooltipForNextFrame(final Component value, final int x,
            final int y) {
        fallback = value;
        fallbackX = x;
        fallbackY = y;
    }

    /**
     * Draw whatever was asked for this frame, over everything, and
     * then clear it. An item tooltip goes before a card, a card
     * before a tooltip, and a tooltip before an offered one.
     */
    public void flushTooltip(final Font font) {
        final ItemStack pendingItem = itemTip;
        // Each pending slot is read and cleared before it is drawn, so nothing is drawn again next
        // frame even when a draw returns early.
        itemTip = null;
        // An empty stack counts as no item tooltip, and control falls through to the card and the
        // text tooltips.
        if (pendingItem != null && !pendingItem.m_41619_()) {
            // The lower-priority requests are dropped, not kept, so they do not show up a frame
            // late.
            card = null;
            tooltip = null;
            tooltipBody = null;
            fallback = null;
            this.nextStratum();
            this.inner.m_280153_(font, pendingItem, itemTipX, itemTipY);
            return;
        }
        final HoverCard pendingCard = card;
        card = null;
        if (pendingCard != null) {
            tooltip = null;
            tooltipBody = null;
            fallback = null;
            this.nextStratum();
            pendingCard.draw(this, font, cardX, cardY);
            return;
        }
        // The body line belongs to the asked-for tooltip only; an offered fallback is always drawn
        // on one line.
        final Component shown = tooltip != null ? tooltip : fallback;
        final Component under = tooltip != null ? tooltipBody : null;
        final int x = tooltip != null ? tooltipX : fallbackX;
        final int y = tooltip != null ? tooltipY : fallbackY;
        tooltip = null;
        tooltipBody = null;
        fallback = null;
        if (shown == null) {
            return;
        }
        this.nextStratum();
        Skin.tooltip(this, font, shown.getString(),
                under == null ? null : under.getString(), x, y);
    }
}
