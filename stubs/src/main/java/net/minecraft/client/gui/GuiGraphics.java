// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.GuiGraphics: only what Polis calls. Draws nothing;
// records each text it is asked to draw, where it would land on screen, so a host can read the frame.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    public record Text(int x, int y, String text, int colour) {}

    /** Every text drawn, in order. */
    public final List<Text> texts = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack m_280168_() { return pose; }

    /** Returns where the text ends, as the real one does. */
    private int text(Font font, String text, int x, int y, int colour) {
        texts.add(new Text(pose.screenX(x), pose.screenY(y), text, colour));
        return x + font.m_92895_(text);
    }

    public int m_280488_(Font font, String text, int x, int y, int colour) { return text(font, text, x, y, colour); }

    public int m_280056_(Font font, String text, int x, int y, int colour, boolean shadow) {
        // The shadow flag is ignored, so the text is recorded once, while the game also draws a
        // dark copy one pixel down and right.
        return text(font, text, x, y, colour);
    }

    public int m_280430_(Font font, Component text, int x, int y, int colour) {
        return text(font, text.getString(), x, y, colour);
    }

    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int colour) {
        return text(font, String.valueOf(text), x, y, colour);
    }

    public void m_280137_(Font font, String text, int centreX, int y, int colour) {
        text(font, text, centreX - font.m_92895_(text) / 2, y, colour);
    }

    public void m_280653_(Font font, Component text, int centreX, int y, int colour) {
        m_280137_(font, text.getString(), centreX, y, colour);
    }

    /**
     * This call and every one below it have empty bodies, so only text ever reaches texts, while
     * the game's class draws shapes, images and items.
     */
    public void m_280509_(int x1, int y1, int x2, int y2, int colour) {}

    public void m_280024_(int x1, int y1, int x2, int y2, int colourFrom, int colourTo) {}

    public void m_280246_(float red, float green, float blue, float alpha) {}

    public void m_280588_(int x1, int y1, int x2, int y2) {}

    public void m_280618_() {}

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {}

    public void m_280480_(ItemStack stack, int x, int y) {}

    public void m_280370_(Font font, ItemStack stack, int x, int y) {}

    public void m_280153_(Font font, ItemStack stack, int x, int y) {}
}
