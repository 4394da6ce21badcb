package net.lordedex.client.screen;

/**
 * A pane drawn wholly on one {@link InboxPane.Lines} sheet: the sheet paints, takes the clicks
 * and the wheel, and is back at the top on the next visit.
 */
abstract class LinesPane extends Pane {

    /**
     * The subclass fills this one sheet; leave scrolls it back to the top so the next visit starts
     * there.
     */
    final InboxPane.Lines lines = new InboxPane.Lines();

    @Override
    void draw(Gfx graphics, int mouseX, int mouseY) {
        lines.draw(graphics, font(), mouseX, mouseY);
    }

    @Override
    boolean click(int mouseX, int mouseY, int button) {
        return lines.click(screen, mouseX, mouseY);
    }

    @Override
    boolean scroll(double mouseX, double mouseY, double amount) {
        return lines.scroll(screen, mouseX, mouseY, amount);
    }

    @Override
    void leave() {
        lines.top();
    }
}
