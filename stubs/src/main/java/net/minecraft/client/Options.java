// Stand-in for Minecraft 1.20.1's net.minecraft.client.Options: only what Polis reads.
package net.minecraft.client;

public class Options {
    /** F1: the HUD hidden. */
    public boolean f_92062_;
    /** In chunks. */
    public int renderDistance = 12;

    /**
     * Minecraft caps this at the server's view distance; this stub does not.
     */
    public int m_193772_() { return renderDistance; }
}
