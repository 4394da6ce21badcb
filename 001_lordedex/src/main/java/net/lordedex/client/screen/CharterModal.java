package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;

/**
 * Charter management for everyone you allow in. There are two grades: trusted and visitor.
 *
 * <p>Each row carries its grade as a word, so a visitor is never mistaken for trusted at a glance.
 * Removing one is always confirmed, naming both them and you.
 */
public final class CharterModal extends Modal {

    private static final int ROW_H = 16;
    private static final int ROWS = 6;

    private record Grant(String name, boolean trusted) {
    }

    private final String holderId;
    private final String holderName;
    private final BiConsumer<String, String> send;

    private final ScrollList<Grant> rows = new ScrollList<>(ROW_H);
    private Rect listArea;
    /** The rendered list, rebuilt each frame — click resolves against the same order it was drawn in. */
    private List<Grant> shown = List.of();

    private Rect stateRow;
    private Rect captionRow;

    /**
     * @param send which packet to send and with what value (the charter id, or {@code id;player})
     */
    public CharterModal(String holderId, String holderName, BiConsumer<String, String> send) {
        this.holderId = holderId;
        this.holderName = holderName;
        this.send = send;
    }

    @Override
    public String titleKey() {
        return "polis.ui.charter";
    }

    @Override
    protected int preferredWidth() {
        return 300;
    }

    @Override
    protected boolean scrollsItself() {
        return true;
    }

    @Override
    protected int contentHeight() {
        // Adds up to 25 + 24 + 6 * 16 + 10 = 155. The list area gets whatever the switch bar, the
        // adder row and the caption leave, so changing ROWS or ROW_H changes how many grants show
        // without scrolling.
        return 25 + 24 + ROWS * ROW_H + 10;
    }

    @Override
    protected String[] footerKeys() {
        return new String[] {"polis.ui.close"};
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        Ui.Column col = new Ui.Column(body());

        // ── ground status: the open/closed switch, off to the right ─────────────────────────────
        boolean closed = PolisScreen.charterClosed(holderId);
        // The button offers the opposite of the current state: a closed ground shows "open", and
        // an open one shows "close".
        String toggleKey = closed ? "polis.ui.open_ground" : "polis.ui.close_ground";
        Ui.Row bar = new Ui.Row(col.row(18, 6), 6);
        add.accept(new PolisButton(
                bar.fromRight(Ui.buttonWidth(font, I18n.m_118938_(toggleKey))),
                Component.m_237115_(toggleKey),
                closed ? PolisButton.Style.SECONDARY : PolisButton.Style.PRIMARY,
                () -> send.accept(closed ? "charter_open" : "charter_close", holderId)));
        // The status text is drawn into the space left of the switch, so it has to be taken after
        // the button claims its width.
        stateRow = bar.rest();

        // ── grant a name, in either grade ──────────────────────────────────────────────────────
        Ui.Row adders = new Ui.Row(col.row(18, 6), 6);
        // Takes the 6px gap out first and then halves. For example, 286 available gives 140 for
        // the trusted button, and rest() gives the other 140. On an odd width, the extra pixel
        // goes to the visitor button.
        int half = (adders.available() - 6) / 2;
        add.accept(new PolisButton(adders.cell(half), Component.m_237115_("polis.ui.permit_add"),
                PolisButton.Style.SECONDARY, () -> grant("permit_add", "polis.ui.permit_add")));
        add.accept(new PolisButton(adders.rest(), Component.m_237115_("polis.ui.visitor_add"),
                PolisButton.Style.SECONDARY, () -> grant("visitor_add", "polis.ui.visitor_add")));

        captionRow = col.row(11);
        listArea = col.rest();

        add.accept(new PolisButton(footerCells(font)[0], Component.m_237115_("polis.ui.close"),
                PolisButton.Style.GHOST, () -> host.pop()));
    }

    private void grant(String action, String titleKey) {
        // Offer only those who hold no grant yet.
        List<NamePickerModal.Entry> everyone = new ArrayList<>();
        for (NamePickerModal.Entry e : NamePickerModal.everyone(true)) {
            if (!alreadyGranted(e.name())) {
                everyone.add(e);
            }
        }
        // The value is "id;name", which is the same shape the removal confirmation sends.
        host.push(new NamePickerModal(titleKey, everyone, name -> send.accept(action, holderId + ";" + name)));
    }

    private boolean alreadyGranted(String who) {
        for (Grant g : grants()) {
            // The comparison ignores case, so a name that differs only in case is treated as
            // already granted and is not offered again.
            if (g.name().equalsIgnoreCase(who)) {
                return true;
            }
        }
        return false;
    }

    // ── grants we can see locally, from the entries we already hold ─────────────────────────────
    //
    // Entries are semicolon-separated with the charter id first; the fourth field lists trusted
    // names and the fifth visitors, each comma-separated.

    private List<Grant> grants() {
        List<Grant> out = new ArrayList<>();
        for (String entry : ClientState.charters()) {
            // The limit of 5 keeps any further semicolons inside the visitor field instead of
            // splitting them off. An entry with fewer than three fields, or one for another
            // charter, is skipped.
            String[] f = entry.split(";", 5);
            if (f.length < 3 || !f[0].equals(holderId)) {
                continue;
            }
            // Entries with only three fields have no grants yet. Those without a fifth field have
            // trusted names but no visitors.
            if (f.length > 3) {
                collect(out, f[3], true);
            }
            if (f.length > 4) {
                collect(out, f[4], false);
            }
        }
        return out;
    }

    private static void collect(List<Grant> out, String list, boolean trusted) {
        for (String name : list.split(",")) {
            // Splitting an empty field yields a single blank name, and doubled commas yield more.
            // Skipping blanks keeps these out of the list.
            if (!name.isBlank()) {
                out.add(new Grant(name.trim(), trusted));
            }
        }
    }

    // ── rendering ──────────────────────────────────────────────────────────────────────────────

    @Override
    protected void drawBody(Gfx gfx, Font font, int mouseX, int mouseY) {
        boolean closed = PolisScreen.charterClosed(holderId);
        Ui.text(gfx, font, stateRow.withHeight(9).offset(0, 5),
                I18n.m_118938_(closed ? "polis.ui.charter_closed" : "polis.ui.charter_open"),
                closed ? -609188 : -5856874);

        // Rebuilt from ClientState every frame and bound before anything is drawn. That way
        // click() picks against the same order that is on screen.
        shown = grants();
        Ui.heading(gfx, font, captionRow, I18n.m_118938_("polis.ui.charter_who", holderName));

        rows.bind(listArea.inset(1), shown);
        Skin.well(gfx, listArea);

        if (shown.isEmpty()) {
            Ui.text(gfx, font, listArea.inset(6, 6).withHeight(9), I18n.m_118938_("polis.ui.charter_nobody"),
                    -7370113);
            // Returning here skips both the scissor and the scroll bar, since there is nothing to
            // clip or scroll.
            return;
        }

        // Inset by 1 on every side so rows never paint over the well's border.
        gfx.enableScissor(listArea.x() + 1, listArea.y() + 1, listArea.right() - 1, listArea.bottom() - 1);
        for (int i = 0; i < shown.size(); i++) {
            Rect row = rows.rowAt(i);
            if (!rows.showing(row)) {
                continue;
            }
            Grant g = shown.get(i);
            boolean hot = rows.indexAt(mouseX, mouseY) == i;
            if (hot) {
                gfx.gradient(row.x() + 1, row.y(), row.right() - 1, row.bottom(), -14737635, -15132392);
                gfx.fill(row.x() + 1, row.y(), row.x() + 3, row.bottom(), -2857905);
                gfx.setTooltipForNextFrame(Component.m_237115_("polis.ui.permit_click_remove"), mouseX, mouseY);
            }

            // Grade as a word, in its own colour: a visitor must never be read as trusted.
            String grade = I18n.m_118938_(g.trusted() ? "polis.ui.grade_trusted" : "polis.ui.grade_visitor");
            // The grade is right-aligned 8px from the row edge. The name gets what is left, from x
            // + 8 up to 3px short of the grade, and fitted() keeps it inside that width.
            int gradeX = row.right() - font.m_92895_(grade) - 8;
            int nameWidth = gradeX - 3 - (row.x() + 8);
            Ui.fitted(gfx, font, g.name(), row.x() + 8, row.y() + 4, nameWidth, -856090);
            gfx.text(font, grade, gradeX, row.y() + 4, g.trusted() ? -10562642 : -7370113);
        }
        gfx.disableScissor();
        rows.drawBar(gfx, mouseX, mouseY);
    }

    // ── input: clicking a row removes that grant, after a confirmation ─────────────────────────

    @Override
    public boolean click(int mouseX, int mouseY) {
        Grant hit = rows.pick(mouseX, mouseY);
        if (hit != null) {
            String who = hit.name();
            host.push(new ConfirmModal("polis.ui.permit_remove",
                    Component.m_237110_("polis.ui.confirm_permit_remove", who, holderName),
                    "polis.ui.permit_remove", false,
                    () -> send.accept("permit_remove", holderId + ";" + who)));
            return true;
        }
        return super.click(mouseX, mouseY);
    }

    @Override
    public void scroll(double delta) {
        rows.scrollBy(delta);
    }
}
