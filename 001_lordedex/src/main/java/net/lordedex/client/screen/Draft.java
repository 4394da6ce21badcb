package net.lordedex.client.screen;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.EditBox;

/**
 * A piece of typing that must outlive the screen it was typed into — a prompt, a body name, a reason,
 * anything the player would lose to a stray click elsewhere. It is given an {@link EditBox} and carries
 * what is written between the box and the operation that finally reads it back, so a screen asked to
 * rebuild mid-sentence can hand the same text to the box it creates.
 */
public final class Draft {

    private String value = "";

    /**
     * The text held.
     */
    public String value() {
        return value;
    }

    public boolean isEmpty() {
        return value.isEmpty();
    }

    /**
     * Replaces the text held; null is held as empty. A bound box is not updated.
     */
    public void set(String text) {
        // Null becomes empty so value() and isEmpty() never see null.
        value = text == null ? "" : text;
    }

    public void clear() {
        value = "";
    }

    /**
     * Tie the draft to a box — from where on, what is written in the box is what is kept.
     */
    public EditBox bind(EditBox box) {
        return bind(box, null);
    }

    /**
     * As {@link #bind(EditBox)}, also calling {@code onChange} with each change of the text.
     */
    public EditBox bind(EditBox box, Consumer<String> onChange) {
        // The held text is pushed into the box first, so a rebuilt screen shows what was typed
        // before.
        box.m_94144_(value);
        // Replaces any responder the box had; from here the draft follows every edit.
        box.m_94151_(text -> {
            value = text;
            if (onChange != null) onChange.accept(text);
        });
        return box;
    }
}
