package net.lordedex.client.screen;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * A filter field over a scrolled list, a click on a row picking it: the frame the item and name
 * pickers share. The subclass says which rows the filter lets through and how one is drawn.
 */
abstract class PickerModal<T> extends Modal {

    static final int ROW_H = 20;
    /**
     * Seven rows of 20 px, under a 16 px filter field and a 6 px gap, give a body of 162 px.
     */
    private static final int ROWS = 7;

    final Draft query = new Draft();
    final ScrollList<T> rows = new ScrollList<>(ROW_H);

    /** The rows the filter lets through, in order. */
    abstract List<T> shown();

    /** A row was clicked. */
    abstract void chosen(T row);

    /** The note shown when no row gets through. */
    abstract String noneKey();

    abstract void drawRow(Gfx graphics, Font font, Rect line, T row);

    @Override
    protected int preferredWidth() {
        return 240;
    }

    @Override
    protected boolean scrollsItself() {
        return true;
    }

    @Override
    protected int contentHeight() {
        return 16 + 6 + ROWS * ROW_H;
    }

    /** The filter field on top, the list in the rest of the body. */
    void composeList(Consumer<AbstractWidget> add, Font font, String hintKey) {
        Ui.Column column = new Ui.Column(body());
        add.accept(query.bind(PolisField.bare(font, column.row(16, 6), Component.m_237115_(hintKey)),
                text -> rows.reset()));
        rows.bind(column.rest(), shown());
    }

    @Override
    protected void drawBody(Gfx graphics, Font font, int mouseX, int mouseY) {
        List<T> list = shown();
        // The rows are rebound every frame with a fresh shown(), so the list follows the filter
        // and the data without a rebuild.
        rows.bind(rows.area(), list);
        Rect area = rows.area();
        Skin.well(graphics, area);
        if (list.isEmpty()) {
            Ui.text(graphics, font, area.inset(6, 4).top(12), I18n.m_118938_(noneKey()), 0xFF8F8A7F);
            return;
        }
        // The clip sits 1 px inside the well, so rows scrolled partly out are cut off at its
        // border.
        graphics.enableScissor(area.x() + 1, area.y() + 1, area.right() - 1, area.bottom() - 1);
        for (int i = 0; i < list.size(); i++) {
            Rect line = rows.rowAt(i);
            // Rows outside the visible part are skipped.
            if (!rows.showing(line)) continue;
            Skin.listLine(graphics, line, rows.indexAt(mouseX, mouseY) == i ? 1f : 0f);
            drawRow(graphics, font, line, list.get(i));
        }
        graphics.disableScissor();
        rows.drawBar(graphics, mouseX, mouseY);
    }

    @Override
    public boolean click(int mouseX, int mouseY) {
        // Once the modal has answered, a click no longer picks a row.
        T hit = answered() ? null : rows.pick(mouseX, mouseY);
        if (hit != null) {
            chosen(hit);
            return true;
        }
        return super.click(mouseX, mouseY);
    }

    @Override
    public void scroll(double delta) {
        rows.scrollBy(delta);
    }
}
