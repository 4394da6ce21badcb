package net.lordedex.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * A button whose content is painted by the caller.
 *
 * <p>Two surfaces. <b>Raised</b> draws a plate that lifts on hover, a left
 * accent for selection and a sunken look while pressed. <b>Bare</b> draws no
 * surface at all.</p>
 *
 * <p>The content is drawn by the {@link Painter}: it receives the graphics, the
 * content rect and a 0-to-1 {@code lit} value that eases on hover.</p>
 */
public class CardButton extends AbstractWidget {

    /** How long the pressed look lasts after a press. */
    private static final long PRESS_MILLIS = 110;

    /** Draws this button's content into the surface. */
    @FunctionalInterface
    public interface Painter {
        /** Draws within {@code body}; {@code lit} eases 0 ({@code false}) to 1 ({@code true}). */
        void paint(Gfx gfx, Rect body, float lit);
    }

    /** How this button's surface is painted. */
    public enum Surface {
        /** A plate with a hover lift and a left accent on selection. */
        RAISED,
        /** No surface; the background shows through. */
        BARE
    }

    private final Painter painter;
    private final Runnable onPress;
    private final Surface surface;
    private final Anim.Value hover = new Anim.Value();

    private boolean selected;
    private Component tip;
    private Component tipBody;
    /**
     * Negative until the first press, so the pressed look never shows before any press has
     * happened.
     */
    private long pressedAt = -1;

    public CardButton(final Rect bounds, final Component name, final Surface surface,
                      final Painter painter, final Runnable onPress) {
        super(bounds.x(), bounds.y(), bounds.width(), bounds.height(), name);
        this.painter = painter;
        this.onPress = onPress;
        this.surface = surface;
    }

    /** Marks this button as the surface's current selection. */
    public CardButton selected(final boolean value) {
        this.selected = value;
        return this;
    }

    /**
     * Sets a tooltip shown once the hover has settled. {@code body} may be
     * {@code null}.
     */
    public CardButton tip(final Component heading, final Component body) {
        this.tip = heading;
        this.tipBody = body;
        return this;
    }

    /** A one-line tip. */
    public CardButton tip(final Component heading) {
        return tip(heading, null);
    }

    /** Whether this button is hovered or keyboard-focused, the "lit" state. */
    public boolean lit() {
        return this.m_198029_() && this.f_93623_;
    }

    @Override
    protected void m_87963_(final GuiGraphics raw, final int mouseX, final int mouseY, final float partialTick) {
        final Gfx gfx = new Gfx(raw, mouseX, mouseY);
        // Eases toward 1 while lit and 0 otherwise, so the painter and the tooltip see a gradual
        // value rather than a jump.
        final float lit = hover.toward(lit() ? 1.0F : 0.0F, 55.0F);
        // The pressed look lasts a short time after the last press.
        final boolean pressed = pressedAt > 0 && Anim.now() - pressedAt < PRESS_MILLIS;

        Rect body = new Rect(this.m_252754_(), this.m_252907_(), this.m_5711_(), this.m_93694_());
        if (surface == Surface.RAISED) {
            if (pressed) {
                Skin.well(gfx, body);
            } else {
                Skin.plate(gfx, body, lit);
            }
            if (selected) {
                // A two-pixel accent stripe along the left edge, then a one-pixel translucent edge
                // beside it so the accent blends into the plate.
                gfx.fill(body.x(), body.y(), body.x() + 2, body.bottom(), -609188);
                gfx.fill(body.x() + 2, body.y(), body.x() + 3, body.bottom(), 870351914);
            }
        }
        // The raised plate keeps a one-pixel border clear of content; a bare button gives the
        // painter its full bounds.
        Rect content = surface == Surface.RAISED ? body.inset(1) : body;
        // A press sinks the content one pixel.
        content = content.offset(0, pressed ? 1 : 0);
        painter.paint(gfx, content, lit);

        if (this.m_93696_() && this.f_93623_) {
            Skin.focusRing(gfx, body, 1.0F);
        }

        // The tooltip appears once the hover has mostly eased in.
        if (tip != null && this.m_274382_() && lit > 0.85F) {
            gfx.setTooltipForNextFrame(tip, tipBody, body.right(), body.bottom());
        }
    }

    @Override
    protected void m_168797_(final NarrationElementOutput output) {
        // The tip heading is narrated as usage so screen readers hear the hint alongside the
        // title.
        output.m_169146_(NarratedElementType.TITLE, this.m_6035_());
        if (tip != null) {
            output.m_169146_(NarratedElementType.USAGE, tip);
        }
    }

    @Override
    public void m_7435_(final SoundManager sounds) {
        sounds.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), 1.3F, 0.3F));
    }

    @Override
    public void m_5716_(final double mouseX, final double mouseY) {
        fire();
    }

    /** Records the press and runs the handler. */
    private void fire() {
        pressedAt = Anim.now();
        onPress.run();
    }

    /**
     * Keyboard activation: Enter, keypad Enter and Space press the button
     * while it is active, visible and focused.
     */
    @Override
    public boolean m_7933_(final int key, final int scanCode, final int modifiers) {
        // Only Enter, keypad Enter and Space activate, and only while active, visible and focused;
        // other keys fall through so the screen can handle them.
        if (f_93623_ && f_93624_ && m_93696_()
                && (key == 257 || key == 335 || key == 32)) {
            // Keyboard activation plays the click sound itself, then records the press time so the
            // sunken look shows just as it does for a mouse press.
            m_7435_(Minecraft.m_91087_().m_91106_());
            pressedAt = Anim.now();
            onPress.run();
            return true;
        }
        return false;
    }
}
