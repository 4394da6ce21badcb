// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Component: only what Polis calls.
// getString resolves translation keys through net.minecraft.locale.Language.
package net.minecraft.network.chat;

import java.util.List;

import com.mojang.brigadier.Message;

import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends Message, FormattedText {
    /** getStyle */
    Style m_7383_();

    /** getContents */
    ComponentContents m_214077_();

    /** getSiblings */
    List<Component> m_7360_();

    /** copy: same contents, style and (copied) sibling list. */
    default MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(m_214077_(), m_7383_());
        copy.m_7360_().addAll(m_7360_());
        return copy;
    }

    @Override default String getString() {
        StringBuilder sb = new StringBuilder(m_214077_().resolve());
        for (Component sibling : m_7360_()) sb.append(sibling.getString());
        return sb.toString();
    }

    /** translatable(key, args) */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args), Style.f_131099_);
    }

    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(new LiteralContents(text), Style.f_131099_);
    }

    /** translatable(key) */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(new TranslatableContents(key, null, TranslatableContents.f_237494_), Style.f_131099_);
    }

    /** keybind */
    static MutableComponent m_237117_(String name) {
        return new MutableComponent(new KeybindContents(name), Style.f_131099_);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return new MutableComponent(ComponentContents.EMPTY, Style.f_131099_);
    }
}
