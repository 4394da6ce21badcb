package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * A choice among labelled options, each with an optional note underneath.
 *
 * <p>When there are more options than fit, the body scrolls rather than growing past the screen.
 */
public final class ChoiceModal extends Modal {

    private static final int ROW_H = 33;

    /** The most options shown at once. */
    private static final int MAX_ROWS = 7;

    /** @param note a line under the label, or null for none */
    public record Option(String label, String value, String note) {
    }

    private final String titleKey;
    private final List<Option> options;
    private final Consumer<String> onPick;

    private final List<Rect> noteRows = new ArrayList<>();
    private int scroll;

    /** How many options fit on screen at once, settled against the actual window in {@link #layout}. */
    private int rowsShown = MAX_ROWS;
    private Rect counterRow;

    public ChoiceModal(String titleKey, List<Option> options, Consumer<String> onPick) {
        this.titleKey = titleKey;
        this.options = options;
        this.onPick = onPick;
    }

    @Override
    public String titleKey() {
        return titleKey;
    }

    @Override
    protected int preferredWidth() {
        return 260;
    }

    @Override
    protected boolean scrollsItself() {
        // compose() renders only what fits; a generic scroll would move a list it is not holding.
        return true;
    }

    // ── sized to the window ────────────────────────────────────────────────────────────────────
    //
    // The card shrinks to fit the screen; when not every row fits, the body scrolls instead.

    @Override
    protected int contentHeight() {
        // The 13 extra pixels are the counter row that compose() adds only when the list scrolls.
        return visibleRows() * ROW_H + (scrolls() ? 13 : 0);
    }

    @Override
    public void layout(int screenWidth, int screenHeight) {
        // Measure before building: fit the rows and a counter into whatever the window leaves us.
        int room = screenHeight - 16 - 28 - 28 - 10 - 13;
        // Always shows at least one row, however small the window, and never more than the options
        // or MAX_ROWS. This has to be set before super.layout(), which reads contentHeight().
        rowsShown = Mth.m_14045_(room / ROW_H, 1, Math.min(options.size(), MAX_ROWS));
        super.layout(screenWidth, screenHeight);
    }

    private int visibleRows() {
        return rowsShown;
    }

    private boolean scrolls() {
        return options.size() > visibleRows();
    }

    private int maxScroll() {
        return Math.max(0, options.size() - visibleRows());
    }

    @Override
    protected String[] footerKeys() {
        return new String[] {"polis.ui.cancel"};
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        noteRows.clear();
        // A resize can lower rowsShown and so raise how far the list can scroll. Clamping here
        // keeps the first shown option valid after that.
        scroll = Mth.m_14045_(scroll, 0, maxScroll());

        Ui.Column col = new Ui.Column(body());
        // Only the options in view get buttons. Everything past "last" is reached by scrolling,
        // which rebuilds.
        int last = Math.min(options.size(), scroll + visibleRows());
        for (int i = scroll; i < last; i++) {
            Option o = options.get(i);
            add.accept(new PolisButton(col.row(18, 3), Component.m_237113_(o.label()),
                    PolisButton.Style.SECONDARY, () -> answer(() -> onPick.accept(o.value()))));
            // One note row per shown option, kept in the same order, so drawBody() can map index i
            // to option scroll + i.
            noteRows.add(col.row(9, 3));
        }

        // When scrolling, a counter shows which range of the options is in view.
        counterRow = scrolls() ? col.row(13) : null;
        add.accept(new PolisButton(footerCells(font)[0], Component.m_237115_("polis.ui.cancel"),
                PolisButton.Style.GHOST, () -> host.pop()));
    }

    @Override
    public void scroll(double delta) {
        if (!scrolls()) {
            return;
        }
        // Moves one option per wheel event whatever the delta. A positive delta moves toward the
        // top.
        int next = Mth.m_14045_(scroll - (int) Math.signum(delta), 0, maxScroll());
        if (next != scroll) {
            scroll = next;
            // The buttons are created in compose(), so only a real change of position is worth
            // rebuilding for.
            host.rebuild();
        }
    }

    @Override
    protected void drawBody(Gfx gfx, Font font, int mouseX, int mouseY) {
        for (int i = 0; i < noteRows.size(); i++) {
            // noteRows.size() equals the number of options built. Because of that, scroll + i
            // stays inside the list.
            Option o = options.get(scroll + i);
            if (o.note() != null && !o.note().isEmpty()) {
                Ui.text(gfx, font, noteRows.get(i), o.note(), -7370113);
            }
        }
        if (counterRow != null) {
            Ui.text(gfx, font, counterRow,
                    I18n.m_118938_("polis.ui.choice_range", scroll + 1, scroll + noteRows.size(), options.size()),
                    -7370113);
        }
    }
}
