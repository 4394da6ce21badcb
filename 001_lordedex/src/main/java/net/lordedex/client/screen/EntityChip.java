/*
 * Draws a one-line token of avatar and name that records where it was drawn, so later clicks and
 * hovers test against that last frame's box. Call order matters: until draw runs, or after forget,
 * the chip has no box and ignores the mouse. Players get their avatar; groups, made by body, get
 * an empty avatar frame.
 */
package net.lordedex.client.screen;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.lordedex.post.Link;

/**
 * A small clickable token in the {@code [avatar] Name} shape; clicking it
 * follows the link to the entity's page.
 */
public final class EntityChip {
    /** The size of the avatar face drawn in the chip. */
    public static final int FACE = 8;
    /**
     * One pixel of margin above and below the avatar, matching the one-pixel offset draw uses for
     * it.
     */
    public static final int HEIGHT = Avatar.outer(FACE) + 2;

    private final UUID id;
    private final String name;
    private final String link;
    private final boolean person;
    /**
     * Set by each draw; null before the first draw and after forget.
     */
    private Rect rect;

    public EntityChip(UUID id, String name) {
        this(id, name, Link.player(id));
    }

    public EntityChip(UUID id, String name, String link) {
        this(id, name, link, true);
    }

    private EntityChip(UUID id, String name, String link, boolean person) {
        this.id = id;
        this.name = name == null ? "" : name;
        this.link = link;
        this.person = person;
    }

    public static EntityChip body(UUID id, String name) {
        return new EntityChip(id, name, Link.group(id), false);
    }

    public static int width(Font font, String name) {
        return 1 + Avatar.outer(FACE) + 3 + font.m_92895_(name == null ? "" : name) + 3;
    }

    public Rect draw(Gfx graphics, Font font, int x, int y, int maxWidth) {
        // A negative maxWidth is treated as zero, so the chip shrinks but never inverts.
        int width = Math.min(width(font, name), Math.max(0, maxWidth));
        rect = new Rect(x, y, width, HEIGHT);
        boolean lit = graphics.pointerIn(rect);
        if (lit) {
            graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), 0x28ffffff);
        }
        if (person) {
            Avatar.draw(graphics, id, name, x + 1, y + 1, FACE, false);
        } else {
            Avatar.empty(graphics, x + 1, y + 1, FACE);
        }
        int textX = x + 1 + Avatar.outer(FACE) + 3;
        // The name is clipped to end three pixels before the chip's right edge, so a narrowed chip
        // truncates its text.
        Ui.fitted(graphics, font, name, textX, y + (HEIGHT - 9) / 2 + 1,
                rect.right() - 3 - textX, lit ? 0xfff2efe6 : 0xffa6a196);
        return rect;
    }

    public void forget() {
        rect = null;
    }

    public boolean click(double mouseX, double mouseY, Predicate<String> follow) {
        if (rect != null && rect.contains(mouseX, mouseY)) {
            // The follower's answer is ignored: any hit counts as handled.
            follow.test(link);
            return true;
        }
        return false;
    }

    public boolean hovered(double mouseX, double mouseY) {
        return rect != null && rect.contains(mouseX, mouseY);
    }

    public UUID id() {
        return id;
    }

    public String name() {
        return name;
    }
}
