package net.lordedex.client.screen;

import net.minecraft.client.gui.Font;
import net.lordedex.client.ClientState;

/**
 * One section of the menu. The screen gives it a {@link Rect} to build into and routes the mouse
 * and keys to it; every hook but build and draw has a do-nothing default.
 *
 * <p>The hooks carry no access modifier: panes override them that way, and a protected base
 * method could not be overridden with package access.
 */
abstract class Pane {

    /** The screen this pane shows in, set by {@link #attach}. */
    PolisScreen screen;

    /** The area the last build was given; the pane sets it itself. */
    Rect content;

    /**
     * This must run before build or draw, because font() and the panes reach the screen through
     * this field.
     */
    void attach(PolisScreen screen) {
        this.screen = screen;
    }

    Font font() {
        return screen.font();
    }

    /** Lays out the pane's widgets into {@code area}, adding each through the screen. */
    abstract void build(Rect area);

    /** Paints around the widgets, under them. */
    abstract void draw(Gfx graphics, int mouseX, int mouseY);

    /**
     * Returns true when the pane used the click; the same holds for the other boolean hooks.
     */
    boolean click(int mouseX, int mouseY, int button) {
        return false;
    }

    boolean scroll(double mouseX, double mouseY, double amount) {
        return false;
    }

    boolean drag(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    void release(int button) {
    }

    boolean key(int keyCode) {
        return false;
    }

    /** Escape or Backspace: step back within the pane, if it has anywhere to go. */
    boolean back() {
        return false;
    }

    /** Whether up and down belong to the pane rather than stepping sections. */
    boolean ownsVerticalArrows() {
        return false;
    }

    /** The section was switched away from. */
    void leave() {
    }

    /** The menu closed. */
    void closed() {
    }

    /** Each client tick while shown and no modal is open. */
    void tick() {
    }

    /** The data the widgets were built against; a change rebuilds them. */
    long dataRevision() {
        // By default any change anywhere in the client state rebuilds the pane. A pane can
        // override this to follow only its own data.
        return ClientState.revision();
    }

    /** The guide page about this pane, or null. */
    GuideTopic guideTopic() {
        return null;
    }
}
