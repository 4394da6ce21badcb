package net.lordedex.client.screen;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.money.Currency;

/**
 * Asks for one line of text: an explaining sentence, the field, confirm and cancel. What was typed
 * survives a rebuild; confirm stays disabled while the field is empty, unless an empty entry
 * counts as zero.
 */
public final class PromptModal extends Modal {

    private final String titleKey;
    private final String hintKey;
    private final String explainKey;
    private final String confirmKey;
    private final Consumer<String> onSubmit;
    private final Draft typed = new Draft();

    private Object[] explainArgs = new Object[0];
    /**
     * The field takes 120 characters unless limit says otherwise.
     */
    private int limit = 120;
    private boolean numeric;
    private boolean orZero;
    private boolean priced;
    private Rect explainRow;
    private Rect priceRow;

    public PromptModal(String titleKey, String hintKey, String explainKey, String confirmKey, Consumer<String> onSubmit) {
        this.titleKey = titleKey;
        this.hintKey = hintKey;
        this.explainKey = explainKey;
        this.confirmKey = confirmKey;
        this.onSubmit = onSubmit;
    }

    /** Arguments for the explaining sentence. */
    public PromptModal explaining(Object... args) {
        this.explainArgs = args;
        return this;
    }

    /** The most characters the field takes. */
    public PromptModal limit(int maxChars) {
        this.limit = maxChars;
        return this;
    }

    /** Digits only. */
    public PromptModal numeric() {
        this.numeric = true;
        return this;
    }

    /** An empty entry submits "0". */
    public PromptModal orZero() {
        this.orZero = true;
        return this;
    }

    /** Digits, read back under the field as a sum of money. */
    public PromptModal priced() {
        // Priced implies numeric, so the read-back always parses digits.
        this.numeric = true;
        this.priced = true;
        return this;
    }

    @Override
    public String titleKey() {
        return titleKey;
    }

    @Override
    protected int preferredWidth() {
        return 280;
    }

    private String explanation() {
        return explainKey == null ? "" : I18n.m_118938_(explainKey, explainArgs);
    }

    @Override
    protected int contentHeight() {
        // The sentence and its gap, the 16px field, and the price read-back when priced; compose
        // cuts the same rows.
        return sentenceHeight(measureFont(), explanation(), bodyWidth()) + 6 + 16 + (priced ? 3 + 10 : 0);
    }

    @Override
    protected String[] footerKeys() {
        return new String[] {confirmKey, "polis.ui.cancel"};
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        Ui.Column column = new Ui.Column(body());
        explainRow = column.row(sentenceHeight(font, explanation(), column.width()), 6);
        EditBox field = PolisField.bare(font, column.row(16, 3), Component.m_237115_(hintKey));
        // A numeric field is capped at 9 digits. 999,999,999 is below the int maximum of
        // 2,147,483,647, so parsing it cannot overflow.
        field.m_94199_(numeric ? Math.min(limit, 9) : limit);
        // The check passes an empty string, so the field can be cleared. It rejects a minus sign
        // or spaces.
        if (numeric) field.m_94153_(value -> value.chars().allMatch(Character::isDigit));
        typed.bind(field);
        add.accept(field);
        // priceRow stays null unless priced; drawBody checks for that.
        priceRow = priced ? column.row(10) : null;

        Rect[] cells = footerCells(font);
        add.accept(new PolisButton(cells[1], Component.m_237115_("polis.ui.cancel"), PolisButton.Style.GHOST, () -> host.pop()));
        // The button follows refusal(): it is enabled while refusal() returns null.
        add.accept(new PolisButton(cells[0], Component.m_237115_(confirmKey), PolisButton.Style.PRIMARY, this::submit)
                .enabledWhen(this::refusal));
        primary(this::submit);
    }

    private Component refusal() {
        return typed.value().isBlank() && !orZero ? Component.m_237115_("polis.ui.why_empty") : null;
    }

    private void submit() {
        // The primary action can run without the button, so the same check is repeated here.
        if (refusal() != null) return;
        String value = typed.value().strip();
        // An empty value reaches this line only when orZero is set, since otherwise refusal()
        // stops it.
        answer(() -> onSubmit.accept(value.isEmpty() ? "0" : value));
    }

    @Override
    protected void drawBody(Gfx graphics, Font font, int mouseX, int mouseY) {
        drawSentence(graphics, font, explanation(), explainRow, 0xFFA6A196);
        // The read-back is drawn only when the field is not blank.
        if (priceRow != null && !typed.value().isBlank())
            Ui.text(graphics, font, priceRow, Currency.format(PolisScreen.parseInt(typed.value())), 0xFFF6B45C);
    }
}
