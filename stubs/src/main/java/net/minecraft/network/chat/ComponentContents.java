// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.ComponentContents: what the Component stand-in needs.
package net.minecraft.network.chat;

public interface ComponentContents {
    ComponentContents EMPTY = new ComponentContents() {
        @Override public String resolve() { return ""; }

        @Override public String toString() { return "empty"; }
    };

    /** This part's own text, translations resolved (siblings excluded). */
    String resolve();
}
