// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.HoverEvent: only what Polis calls.
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    /** getAction */
    public Action<?> m_130820_() { return action; }

    /** getValue */
    @SuppressWarnings("unchecked")
    public <T> T m_130823_(Action<T> asked) { return action == asked ? (T) value : null; }

    public static class Action<T> {
        /** SHOW_TEXT */
        public static final Action<Component> f_130831_ = new Action<>("show_text");
        private final String name;

        private Action(String name) { this.name = name; }

        @Override public String toString() { return "<action " + name + ">"; }
    }
}
