// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.HoverEvent: only what Polis calls.
package net.minecraft.network.chat;

public class HoverEvent {

    /**
     * Drops both arguments, unlike vanilla.
     */
    public <T> HoverEvent(Action<T> action, T value) {
    }

    public static class Action<T> {
        /** SHOW_TEXT */
        public static final Action<Component> f_130831_ = new Action<>("show_text");
        private final String name;

        private Action(String name) { this.name = name; }

        @Override public String toString() { return "<action " + name + ">"; }
    }
}
