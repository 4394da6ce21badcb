// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.EditBox: only what Polis calls or
// overrides. A one-line text field: typing inserts at the cursor while focused; Backspace, Delete, the
// arrows, Home and End edit and move as usual.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget implements Renderable {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Predicate<String> filter = text -> true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_257771_(Component hint) { this.hint = hint; }

    public void m_94151_(Consumer<String> responder) { this.responder = responder; }

    public void m_94153_(Predicate<String> filter) { this.filter = filter; }

    public String m_94155_() { return value; }

    public void m_94182_(boolean bordered) { this.bordered = bordered; }

    public void m_94202_(int colour) { this.textColor = colour; }

    public void m_94205_(int colour) { this.textColorUneditable = colour; }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) change(value.substring(0, length), length);
    }

    /** A value the filter refuses is dropped; a long one is cut to the maximum. */
    public void m_94144_(String text) {
        String cut = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (filter.test(cut)) change(cut, cut.length());
    }

    private void change(String text, int cursor) {
        value = text;
        cursorPos = Math.max(0, Math.min(cursor, text.length()));
        if (responder != null) responder.accept(text);
    }

    /** Inserts at the cursor, cut to the room left; refused whole if the result fails the filter. */
    private void insert(String typed) {
        String room = typed.substring(0, Math.min(typed.length(), maxLength - value.length()));
        String next = value.substring(0, cursorPos) + room + value.substring(cursorPos);
        if (!room.isEmpty() && filter.test(next)) change(next, cursorPos + room.length());
    }

    private void delete(int from, int to) {
        String next = value.substring(0, from) + value.substring(to);
        if (from < to && filter.test(next)) change(next, from);
    }

    private boolean canConsumeInput() { return f_93624_ && m_93696_(); }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        // Control characters and the section sign (a formatting code) are not text.
        if (codePoint >= ' ' && codePoint != 127 && codePoint != '\u00a7') insert(String.valueOf(codePoint));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Modifiers are ignored: there is no selection, no word jump and no clipboard shortcut,
        // all of which Minecraft's field has.
        switch (keyCode) {
            case 259 -> delete(Math.max(0, cursorPos - 1), cursorPos);
            case 261 -> delete(cursorPos, Math.min(value.length(), cursorPos + 1));
            case 263 -> cursorPos = Math.max(0, cursorPos - 1);
            case 262 -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case 268 -> cursorPos = 0;
            case 269 -> cursorPos = value.length();
            default -> { return false; }
        }
        return true;
    }

    /** The cursor goes to the character boundary nearest the click. */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        double along = mouseX - textX();
        int at = 0;
        while (at < value.length() && font.m_92895_(value.substring(0, at + 1)) <= along + Font.CHAR_WIDTH / 2.0) at++;
        cursorPos = at;
    }

    /** No click sound for a text field. */
    @Override
    public void m_7435_(SoundManager sounds) {}

    private int textX() { return bordered ? m_252754_() + 4 : m_252754_(); }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int textY = bordered ? m_252907_() + (height - 8) / 2 : m_252907_();
        // The whole value is drawn, with no scrolling, no cutting to the width, no cursor and no
        // border, unlike Minecraft.
        if (!value.isEmpty()) graphics.m_280056_(font, value, textX(), textY, f_93623_ ? textColor : textColorUneditable, true);
        else if (hint != null && !m_93696_()) graphics.m_280430_(font, hint, textX(), textY, textColor);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, Component.m_237110_("narration.edit_box", value));
    }
}
