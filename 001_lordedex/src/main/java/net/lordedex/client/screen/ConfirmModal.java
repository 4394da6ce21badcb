package net.lordedex.client.screen;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * Asks before an action: the consequence as a sentence, a confirm button
 * (styled as danger when grave) and cancel. Dismissal without confirming
 * runs the cancel hook.
 */
public final class ConfirmModal extends Modal {

    private final String titleKey;
    private final Component consequence;
    private final String confirmKey;
    private final boolean grave;
    private final Runnable onConfirm;
    private Rect bodyRow;

    // Caller overrides.
    private String titleText;
    private String confirmText;
    private Runnable onCancel;
    private boolean committed;
    /** While set, the confirm button stays disabled and carries the reason as its tooltip. */
    private Supplier<Component> refusal = () -> null;

    public ConfirmModal(String titleKey, Component consequence, String confirmKey, boolean grave, Runnable onConfirm) {
        this.titleKey = titleKey;
        this.consequence = consequence;
        this.confirmKey = confirmKey;
        this.grave = grave;
        this.onConfirm = onConfirm;
    }

    @Override public String titleKey() { return titleKey; }

    /** Override the heading, for confirmations the key cannot name for itself. */
    public ConfirmModal titled(String words) { this.titleText = words; return this; }

    /** Override the confirm button's label. */
    public ConfirmModal confirming(String words) { this.confirmText = words; return this; }

    /**
     * Run this when the confirmation is dismissed without commit. Not run
     * after a confirmed action.
     */
    public ConfirmModal onCancel(Runnable then) { this.onCancel = then; return this; }

    /**
     * A live refusal: while it yields text the confirm button stays disabled and
     * shows that text as its tooltip. Commit checks the same source, so the two
     * cannot drift.
     */
    public ConfirmModal allowedWhen(Supplier<Component> why) { this.refusal = why; return this; }

    @Override protected String title() {
        return titleText != null ? titleText : super.title();
    }

    @Override protected String footerLabel(String key) {
        return key.equals(confirmKey) && confirmText != null ? confirmText : super.footerLabel(key);
    }

    @Override public void dismissed() {
        // Dismissal after a confirmed commit must not also run the cancel hook; the committed flag
        // guards that.
        if (!committed && onCancel != null) onCancel.run();
    }

    @Override protected int preferredWidth() { return 300; }

    @Override protected int contentHeight() {
        // The extra 3 and 6 must match the row height and gap used in compose, or the measured
        // body and the laid-out body disagree.
        return sentenceHeight(measureFont(), consequence.getString(), bodyWidth()) + 3 + 6;
    }

    @Override protected String[] footerKeys() {
        return new String[] {confirmKey, "polis.ui.cancel"};
    }

    @Override protected void compose(Consumer<AbstractWidget> add, Font font) {
        Ui.Column column = new Ui.Column(body());
        int bodyHeight = sentenceHeight(font, consequence.getString(), column.width()) + 3;
        bodyRow = column.row(bodyHeight, 6);

        Rect[] cells = footerCells(font);
        // Cell order follows footerKeys: confirm first, cancel second.
        Rect confirm = cells[0];
        Rect cancel = cells[1];
        // Cancel only pops the modal; the cancel hook runs from dismissed, the same path as any
        // other dismissal.
        add.accept(new PolisButton(cancel, Component.m_237115_("polis.ui.cancel"), PolisButton.Style.GHOST, () -> host.pop()));
        add.accept(new PolisButton(confirm, confirmText != null ? Component.m_237113_(confirmText) : Component.m_237115_(confirmKey),
                grave ? PolisButton.Style.DANGER : PolisButton.Style.PRIMARY, this::commit).enabledWhen(refusal));
        // The primary action, such as Enter, goes through commit too, so it obeys the same refusal
        // as the disabled button.
        primary(this::commit);
    }

    /** Run the commit — unless it is refused, which the disabled button already says. */
    private void commit() {
        // A refused commit leaves committed false, so a later dismissal still runs the cancel
        // hook.
        if (refusal.get() != null) return;
        committed = true;
        answer(onConfirm);
    }

    @Override protected void drawBody(Gfx graphics, Font font, int mouseX, int mouseY) {
        drawSentence(graphics, font, consequence.getString(), bodyRow, grave ? 0xFFD4644F : 0xFFA6A196);
    }
}
