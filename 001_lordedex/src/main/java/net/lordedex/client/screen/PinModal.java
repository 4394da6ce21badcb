package net.lordedex.client.screen;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.Pins;

/**
 * Names and colours a map pin: a name box over the colour picker and its hex box. A new pin and
 * an edited one share it; a blank name and the default colour are left to {@link Pins} to read.
 */
final class PinModal extends Modal {

    /** What is done with the name and the colour (0 for a plain pin). */
    interface Answer {
        void pin(String name, int colour);
    }

    private final String titleKey;
    private final Answer onAnswer;
    private final Draft named = new Draft();
    private final ColourPicker picker;
    private PolisField nameField;
    private EditBox hexBox;
    private ColourPicker.Plan plan;

    PinModal(String titleKey, String name, int colour, Answer onAnswer) {
        this.titleKey = titleKey;
        this.onAnswer = onAnswer;
        named.set(name);
        picker = new ColourPicker(colour);
        // A swatch, the plane or the strip writes the colour they pick into the hex box.
        picker.onChange(() -> {
            if (hexBox != null) hexBox.m_94144_(picker.hex());
        });
    }

    @Override
    public String titleKey() {
        return titleKey;
    }

    @Override
    protected int contentHeight() {
        return 28 + 6 + ColourPicker.height(bodyWidth());
    }

    @Override
    protected String[] footerKeys() {
        return new String[] {"polis.ui.save", "polis.ui.cancel"};
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        Ui.Column column = new Ui.Column(body());
        nameField = new PolisField(font, column.row(28, 6), "polis.ui.map_pin_name", null);
        nameField.box().m_94199_(Pins.MAX_NAME);
        named.bind(nameField.box());
        add.accept(nameField.box());
        Rect rest = column.row(ColourPicker.height(column.width()));
        plan = ColourPicker.plan(rest.x(), rest.y(), rest.width());
        picker.compose(plan, add);
        hexBox = PolisField.bare(font, plan.hex(), null);
        ColourPicker.hexOnly(hexBox);
        hexBox.m_94144_(picker.hex());
        // The default's light fill reads back as itself, so only a different colour is picked.
        hexBox.m_94151_(text -> {
            int typed = ColourPicker.parseHex(text);
            if (typed != 0 && typed != picker.shown()) picker.pick(typed);
        });
        add.accept(hexBox);
        Rect[] cells = footerCells(font);
        add.accept(new PolisButton(cells[1], Component.m_237115_("polis.ui.cancel"), PolisButton.Style.GHOST, () -> host.pop()));
        add.accept(new PolisButton(cells[0], Component.m_237115_("polis.ui.save"), PolisButton.Style.PRIMARY, this::save));
        primary(this::save);
    }

    private void save() {
        String name = named.value().strip();
        int colour = picker.colour();
        answer(() -> onAnswer.pin(name, colour));
    }

    @Override
    protected void drawBody(Gfx graphics, Font font, int mouseX, int mouseY) {
        Ui.label(graphics, font, nameField.labelRow(), I18n.m_118938_(nameField.labelKey()));
        picker.drawPreview(graphics, plan.preview());
    }
}
