package net.lordedex.client.screen;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.ClientState;

/**
 * A card over the menu: a title band with a close tile, a body the subclass composes, and a
 * footer row of buttons. While one is open only its widgets are built, so clicks reach nothing
 * under it.
 *
 * <p>A body taller than the window is shown through a view the base scrolls, unless the subclass
 * says it scrolls itself.
 */
public abstract class Modal {

    /** What a modal asks of the screen that shows it. */
    public interface Host {
        void push(Modal modal);

        void pop();

        void rebuild();
    }

    // Card geometry: a margin kept to the window, the title band, the footer, side padding and the
    // padding under the body.
    private static final int MARGIN = 8;
    private static final int HEAD = 28;
    private static final int FOOT = 28;
    private static final int PAD = 7;
    private static final int UNDER = 10;
    private static final int FOOT_GAP = 6;
    private static final int LINE = 10;

    protected Host host;

    private int screenWidth;
    private int screenHeight;
    private Rect card = new Rect(0, 0, 0, 0);
    /** The part of the body on screen. */
    private Rect view = card;
    /** The whole body, moved up by the scroll. */
    private Rect body = card;
    private int fullHeight;
    private int scroll;
    private Runnable primary;
    private boolean answered;

    public void attach(Host host) {
        this.host = host;
    }

    /** Told after the screen has rebuilt without this modal. */
    public void dismissed() {
    }

    // ── what a subclass says ───────────────────────────────────────────────────────────────────

    public abstract String titleKey();

    protected String title() {
        return I18n.m_118938_(titleKey());
    }

    protected String footerLabel(String key) {
        return I18n.m_118938_(key);
    }

    protected int preferredWidth() {
        return 260;
    }

    protected int contentHeight() {
        return 0;
    }

    protected String[] footerKeys() {
        return new String[0];
    }

    protected abstract void compose(Consumer<AbstractWidget> add, Font font);

    protected void drawBody(Gfx graphics, Font font, int mouseX, int mouseY) {
    }

    /** Drawn over the widgets, for the top modal only. */
    protected void overlay(Gfx graphics, Font font, int mouseX, int mouseY) {
    }

    /** True when the subclass shows only what fits and scrolls on its own. */
    protected boolean scrollsItself() {
        return false;
    }

    // ── layout ────────────────────────────────────────────────────────────────────────────────

    /** Sizes the card to the window; the body height is read from {@link #contentHeight}. */
    public void layout(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // The card is the preferred width, narrowed to the window less both margins, but never
        // below the side padding: a 200-wide window gives min(260, 184) = 184.
        int width = Math.max(PAD * 2, Math.min(preferredWidth(), screenWidth - MARGIN * 2));
        // The width is settled first, since contentHeight may measure against bodyWidth.
        card = new Rect((screenWidth - width) / 2, 0, width, 0);
        fullHeight = Math.max(0, contentHeight());
        // Height left for the body once margins, head, foot and under-padding are taken: a
        // 240-high window leaves 240 - 16 - 28 - 28 - 10 = 158.
        int room = Math.max(0, screenHeight - MARGIN * 2 - HEAD - FOOT - UNDER);
        int shown = Math.min(fullHeight, room);
        int height = HEAD + shown + UNDER + FOOT;
        // The top is held at the window edge when the card is taller than the window.
        card = new Rect(card.x(), Math.max(0, (screenHeight - height) / 2), width, height);
        // The kept scroll is pulled back into range, since the content may have shrunk since the
        // last layout.
        scroll = Math.max(0, Math.min(scroll, maxScroll(shown)));
        view = new Rect(card.x() + PAD, card.y() + HEAD, bodyWidth(), shown);
        // The body rect sits above the view by the scroll, so subclass widgets placed against it
        // move with the scroll; a self-scrolling modal gets the view itself.
        body = scrollsItself() ? view : new Rect(view.x(), view.y() - scroll, view.width(), fullHeight);
    }

    private int maxScroll(int shown) {
        // A self-scrolling modal never takes a base scroll.
        return scrollsItself() ? 0 : Math.max(0, fullHeight - shown);
    }

    /** Lays out the card and lets the subclass add its widgets; those scrolled out of view are hidden. */
    public void build(Consumer<AbstractWidget> add, Font font) {
        // Cleared on every build so Enter cannot run an action left over from an earlier compose;
        // compose sets it afresh.
        primary = null;
        Rect footer = footerArea();
        compose(widget -> {
            // Widgets whose top lies at or below the footer's top are footer buttons and are never
            // hidden by the scroll.
            boolean inFooter = widget.m_252907_() >= footer.y();
            // A body widget only partly inside the view is hidden whole.
            if (!inFooter && !scrollsItself()
                    && (widget.m_252907_() < view.y() || widget.m_252907_() + widget.m_93694_() > view.bottom()))
                widget.f_93624_ = false;
            add.accept(widget);
        }, font);
    }

    /** The data the widgets were built against; a change rebuilds them. */
    public long dataRevision() {
        return ClientState.revision();
    }

    protected Rect body() {
        return body;
    }

    protected int bodyWidth() {
        return Math.max(0, card.width() - PAD * 2);
    }

    /** The font to measure with before a build hands one over. */
    protected Font measureFont() {
        return Minecraft.m_91087_().f_91062_;
    }

    protected int sentenceHeight(Font font, String text, int width) {
        // At least one line, so even an empty sentence takes one line's height.
        return Math.max(1, Ui.lineCount(font, text, width)) * LINE;
    }

    /** A wrapped sentence down a rect, as many lines as it holds. */
    protected void drawSentence(Gfx graphics, Font font, String text, Rect area, int colour) {
        int y = area.y();
        // Lines past what the area's height holds are dropped; at least one is always drawn.
        for (String line : Ui.wrap(font, text, area.width(), Math.max(1, area.height() / LINE))) {
            graphics.text(font, line, area.x(), y, colour);
            y += LINE;
        }
    }

    private Rect footerArea() {
        // The footer row is 18 high and sits one padding above the card's bottom.
        return new Rect(card.x() + PAD, card.bottom() - PAD - 18, bodyWidth(), 18);
    }

    /** One cell per footer key, in order, set flush right; sized to the labels while they fit. */
    protected Rect[] footerCells(Font font) {
        String[] keys = footerKeys();
        Rect[] cells = new Rect[keys.length];
        if (keys.length == 0) return cells;
        Rect footer = footerArea();
        int[] wants = new int[keys.length];
        int total = FOOT_GAP * (keys.length - 1);
        for (int i = 0; i < keys.length; i++) {
            // Every button wants at least 60 across, however short its label.
            wants[i] = Math.max(60, Ui.buttonWidth(font, footerLabel(keys[i])));
            total += wants[i];
        }
        // When the wanted widths plus gaps overrun the footer, the widths come from Ui.share
        // instead: three 60-wide buttons with two gaps need 192.
        if (total > footer.width()) {
            wants = Ui.share(footer.width(), FOOT_GAP, new int[keys.length]);
        }
        // Cut from the right, last key first, so the cells read left to right in key order.
        Ui.Row row = new Ui.Row(footer, FOOT_GAP);
        for (int i = keys.length - 1; i >= 0; i--) {
            cells[i] = row.fromRight(wants[i]);
        }
        return cells;
    }

    /** What Enter does. */
    protected void primary(Runnable action) {
        this.primary = action;
    }

    /**
     * Closes the modal, then runs the answer: the answer may open a modal of its own, which a later
     * pop would take away. Only the first answer counts.
     */
    protected void answer(Runnable action) {
        // A second answer is ignored, so a double click or Enter after a click runs the action
        // once.
        if (answered) return;
        answered = true;
        host.pop();
        action.run();
    }

    protected boolean answered() {
        return answered;
    }

    // ── drawing ───────────────────────────────────────────────────────────────────────────────

    public Rect closeTile() {
        // A 16-square tile set 6 in from the card's top right corner.
        return new Rect(card.right() - 6 - 16, card.y() + 6, 16, 16);
    }

    public void draw(Gfx graphics, Font font, int mouseX, int mouseY) {
        // The menu under the card is dimmed, so the card reads as the one thing to answer.
        graphics.fill(0, 0, screenWidth, screenHeight, 0xA0000000);
        Skin.plate(graphics, card);
        Rect close = closeTile();
        Ui.fitted(graphics, font, title(), card.x() + PAD + 2, card.y() + 10, close.x() - 6 - card.x() - PAD - 2, 0xFFF2EFE6);
        Skin.cross(graphics, close.x() + close.width() / 2, close.y() + close.height() / 2, 4,
                close.contains(mouseX, mouseY) ? 0xFFF2EFE6 : 0xFFA6A196);
        Skin.rule(graphics, card.x() + 1, card.y() + HEAD - 4, card.right() - 1);
        // The scissor and scrollbar are used only when the base scrolls and the body overflows the
        // view.
        boolean clipped = !scrollsItself() && fullHeight > view.height();
        if (clipped) graphics.enableScissor(view.x(), view.y(), view.right(), view.bottom());
        drawBody(graphics, font, mouseX, mouseY);
        if (clipped) {
            graphics.disableScissor();
            // The scrollbar is a 3-wide track in the card's right padding, as tall as the view.
            Rect track = new Rect(card.right() - 5, view.y(), 3, view.height());
            Skin.scrollbar(graphics, track, fullHeight, scroll, view.contains(mouseX, mouseY));
        }
    }

    public void drawOverlay(Gfx graphics, Font font, int mouseX, int mouseY) {
        overlay(graphics, font, mouseX, mouseY);
    }

    // ── input ─────────────────────────────────────────────────────────────────────────────────

    /** A click the widgets did not take; false (outside the card) closes the modal. */
    public boolean click(int mouseX, int mouseY) {
        // True keeps the modal open for a click inside the card.
        return card.contains(mouseX, mouseY);
    }

    /** Enter runs the primary action; Escape closes. */
    public boolean key(int keyCode) {
        // 257 and 335 are GLFW's Enter and keypad Enter; 256 below is Escape.
        if (keyCode == 257 || keyCode == 335) {
            // Enter is taken even when there is no primary action or the modal has already
            // answered.
            if (primary != null && !answered) primary.run();
            return true;
        }
        if (keyCode == 256) {
            // Escape pops directly rather than through answer, so no action runs and answered
            // stays false.
            host.pop();
            return true;
        }
        return false;
    }

    public void scroll(double delta) {
        int most = maxScroll(view.height());
        // Each wheel unit moves 12 pixels, positive scrolling up: at scroll 30 a delta of 1 gives
        // 18, clamped to 0..max.
        int next = Math.max(0, Math.min(most, scroll - (int) Math.round(delta * 12)));
        // A rebuild only when the scroll moved, since widget positions and visibility depend on
        // it.
        if (next != scroll) {
            scroll = next;
            host.rebuild();
        }
    }
}
