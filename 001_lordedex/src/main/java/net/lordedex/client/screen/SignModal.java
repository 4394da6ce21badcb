package net.lordedex.client.screen;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * Confirms a signature that binds the contract or signs for several parties at once: whom you
 * sign for, then the duties that fall on your side.
 */
final class SignModal extends Modal {

    private static final int PARAGRAPH_GAP = 4;

    private final boolean binds;
    private final List<String> paragraphs;
    private final Runnable press;
    private Rect text;

    SignModal(boolean binds, List<String> paragraphs, Runnable press) {
        this.binds = binds;
        this.paragraphs = paragraphs;
        this.press = press;
    }

    @Override
    public String titleKey() {
        return binds ? "polis.ui.sign_binding" : "polis.ui.sign";
    }

    @Override
    protected int preferredWidth() {
        return 300;
    }

    @Override
    protected int contentHeight() {
        int height = 0;
        // Each paragraph adds its wrapped height plus PARAGRAPH_GAP, the last one included, just
        // as drawBody's column.row(..., PARAGRAPH_GAP) does; the two must agree or text spills
        // past the body.
        for (String paragraph : paragraphs) height += sentenceHeight(measureFont(), paragraph, bodyWidth()) + PARAGRAPH_GAP;
        return height;
    }

    @Override
    protected String[] footerKeys() {
        return new String[] {"polis.ui.sign", "polis.ui.cancel"};
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        // Kept from compose so drawBody lays paragraphs out in the same rectangle the widgets were
        // placed around.
        text = body();
        Rect[] cells = footerCells(font);
        // cells[1] and cells[0] follow footerKeys' order: sign first, cancel second.
        add.accept(new PolisButton(cells[1], Component.m_237115_("polis.ui.cancel"), PolisButton.Style.GHOST, () -> host.pop()));
        // Binding is the grave case: from then on the terms fall due.
        add.accept(new PolisButton(cells[0], Component.m_237115_("polis.ui.sign"),
                binds ? PolisButton.Style.DANGER : PolisButton.Style.PRIMARY, () -> answer(press)));
        // The primary action gives the same answer as pressing the sign button.
        primary(() -> answer(press));
    }

    @Override
    protected void drawBody(Gfx graphics, Font font, int mouseX, int mouseY) {
        Ui.Column column = new Ui.Column(text);
        for (int i = 0; i < paragraphs.size(); i++) {
            // Only the first paragraph takes the brighter ink: brass when binding, plain ink
            // otherwise.
            String paragraph = paragraphs.get(i);
            Rect row = column.row(sentenceHeight(font, paragraph, column.width()), PARAGRAPH_GAP);
            // The first paragraph says whom you sign for; the duties follow in a quieter ink.
            drawSentence(graphics, font, paragraph, row, i == 0 ? (binds ? 0xFFF6B45C : 0xFFF2EFE6) : 0xFFA6A196);
        }
    }
}
