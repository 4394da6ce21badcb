// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.Window: only what Polis calls. No real window:
// a framebuffer size and a GUI scale, from which the scaled size follows.
package com.mojang.blaze3d.platform;

public class Window implements AutoCloseable {
    private final int width;
    private final int height;
    private double guiScale = 1;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void m_85378_(double scale) { this.guiScale = scale; }

    public int m_85441_() { return width; }

    public int m_85442_() { return height; }

    /** Scaled sizes round up, so a partly covered GUI pixel still counts. */
    public int m_85445_() { return (int) Math.ceil(width / guiScale); }

    public int m_85446_() { return (int) Math.ceil(height / guiScale); }

    public double m_85449_() { return guiScale; }

    @Override
    public void close() {}
}
