// Stand-in for Minecraft 1.20.1's net.minecraft.client.KeyMapping: only what Polis calls. No keyboard: the host
// presses and holds a mapping through press() and setDown().
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final String name;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    /**
     * The category is ignored and the mapping is not registered, unlike Minecraft.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = new InputConstants.Key(type, keyCode);
    }

    public String getName() { return name; }

    public InputConstants.Key getKey() { return key; }

    /** One press: the key goes down, and a click waits for consumeClick. */
    public void press() { clickCount++; }

    public void setDown(boolean down) { this.isDown = down; }

    public boolean m_90857_() { return isDown; }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean m_90862_() { return key.m_84873_() == InputConstants.f_84822_.m_84873_(); }

    public Component m_90863_() { return Component.m_237115_(m_90865_()); }

    /** The key's name as the options file stores it, e.g. "key.keyboard.n". */
    public String m_90865_() {
        int code = key.m_84873_();
        if (code >= 'A' && code <= 'Z' || code >= '0' && code <= '9')
            return "key.keyboard." + Character.toLowerCase((char) code);
        if (code >= 290 && code <= 314) return "key.keyboard.f" + (code - 289);
        // Other keys, which Minecraft names, come out as key.keyboard.unknown here.
        return switch (code) {
            case 32 -> "key.keyboard.space";
            case 262 -> "key.keyboard.right";
            case 263 -> "key.keyboard.left";
            case 264 -> "key.keyboard.down";
            case 265 -> "key.keyboard.up";
            default -> "key.keyboard.unknown";
        };
    }
}
