package net.lordedex.client.screen;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;
import net.lordedex.money.Mandate;

/**
 * Sets up the account's standing orders: a limit for each kind of payment the bank may make
 * without asking. An empty field leaves that kind as it is; a body's orders are edited on its own
 * card once it has one.
 */
final class OrdersModal extends Modal {

    /**
     * Each field row takes 28 px for the box, then 9 px for its hint line and a 4 px gap, so 41 px
     * in all.
     */
    private static final int FIELD_H = 28;
    private static final int GAP = 4;

    private final BiConsumer<String, String> send;
    private final Map<Mandate, Draft> typed = new EnumMap<>(Mandate.class);
    private final Map<Mandate, PolisField> fields = new EnumMap<>(Mandate.class);
    private Rect introRow;

    OrdersModal(BiConsumer<String, String> send) {
        this.send = send;
        // Every kind gets a draft here, so typed.get(kind) in compose never returns null.
        for (Mandate kind : Mandate.values()) {
            Draft draft = new Draft();
            // A limit already standing is shown, so saving without a change keeps it.
            if (ClientState.order(kind) > 0) draft.set(String.valueOf(ClientState.order(kind)));
            typed.put(kind, draft);
        }
    }

    @Override
    public String titleKey() {
        return "polis.ui.autopay_set_up";
    }

    @Override
    protected int preferredWidth() {
        return 280;
    }

    private static String intro() {
        return I18n.m_118938_("polis.ui.autopay_explain_all");
    }

    @Override
    protected int contentHeight() {
        // This must match the rows compose cuts: the intro, its 6 px gap, then FIELD_H + 9 + GAP
        // for each kind.
        return sentenceHeight(measureFont(), intro(), bodyWidth()) + 6 + Mandate.values().length * (FIELD_H + 9 + GAP);
    }

    @Override
    protected String[] footerKeys() {
        return new String[] {"polis.ui.save", "polis.ui.cancel"};
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        Ui.Column column = new Ui.Column(body());
        introRow = column.row(sentenceHeight(font, intro(), column.width()), 6);
        // Compose runs again on every rebuild. The widgets are made fresh, but the drafts in typed
        // outlive them.
        fields.clear();
        for (Mandate kind : Mandate.values()) {
            // The field's caption is the kind; the line under it is its hint.
            PolisField field = new PolisField(font, column.row(FIELD_H, 9 + GAP), kind.labelKey(),
                    I18n.m_118938_("polis.ui.autopay_limit")).digits(9);
            // Binding the draft keeps what was typed across a rebuild.
            typed.get(kind).bind(field.box());
            fields.put(kind, field);
            add.accept(field.box());
        }
        Rect[] cells = footerCells(font);
        add.accept(new PolisButton(cells[1], Component.m_237115_("polis.ui.cancel"), PolisButton.Style.GHOST, () -> host.pop()));
        add.accept(new PolisButton(cells[0], Component.m_237115_("polis.ui.save"), PolisButton.Style.PRIMARY, this::save));
        primary(this::save);
    }

    /** One {@code KIND=amount} per filled field, then a fresh statement. */
    private void save() {
        // Blank fields are left out, so nothing is sent for those kinds and they stay as they
        // were.
        Map<Mandate, Integer> limits = new EnumMap<>(Mandate.class);
        typed.forEach((kind, draft) -> {
            if (!draft.value().isBlank()) limits.put(kind, PolisScreen.parseInt(draft.value()));
        });
        answer(() -> {
            // A negative parse result goes out as 0. The empty "bank" request that follows asks
            // for a fresh statement.
            limits.forEach((kind, limit) -> send.accept("bank_orders", kind.name() + "=" + Math.max(0, limit)));
            send.accept("bank", "");
        });
    }

    @Override
    protected void drawBody(Gfx graphics, Font font, int mouseX, int mouseY) {
        drawSentence(graphics, font, intro(), introRow, 0xFFA6A196);
        // The EnumMap iterates in enum order, so the labels and hints follow the same order as the
        // rows.
        for (Map.Entry<Mandate, PolisField> entry : fields.entrySet()) {
            PolisField field = entry.getValue();
            Ui.label(graphics, font, field.labelRow(), I18n.m_118938_(field.labelKey()));
            // The hint sits 1 px under the 28 px field, inside the 9 + GAP spacing that compose
            // left after each row.
            Rect hint = new Rect(field.labelRow().x(), field.labelRow().y() + FIELD_H + 1, field.labelRow().width(), 9);
            Ui.fitted(graphics, font, I18n.m_118938_(entry.getKey().hintKey()), hint.x(), hint.y(), hint.width(), 0xFF8F8A7F);
        }
    }
}
