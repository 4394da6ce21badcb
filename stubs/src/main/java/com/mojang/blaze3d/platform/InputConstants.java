// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.InputConstants: only what Polis calls.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    /** No key: what an unbound mapping holds. */
    public static final Key f_84822_ = new Key(Type.KEYSYM, -1);

    private InputConstants() {}

    public enum Type { KEYSYM }

    public static final class Key {
        private final int value;

        /**
         * The type is dropped here; Minecraft's Key keeps it.
         */
        public Key(Type type, int value) {
            this.value = value;
        }

        /** The key code (GLFW for KEYSYM). */
        public int m_84873_() { return value; }
    }
}
