package net.lordedex.client;

import java.lang.reflect.Method;

/**
 * Whether a shader pack is drawing the world. Asked through the shader mod's public API by
 * name, so Polis runs the same with or without one installed.
 */
public final class Shaders {

    private static final String API = "net.irisshaders.iris.api.v0.IrisApi";

    /** The API instance and its question, looked up once; null when no shader mod is there. */
    private static Object api;
    private static Method inUse;
    /**
     * Set before the lookup, so a missing API is searched for once per run, not on every call.
     */
    private static boolean looked;

    private Shaders() {}

    public static boolean packOn() {
        if (!looked) {
            looked = true;
            try {
                Class<?> type = Class.forName(API);
                api = type.getMethod("getInstance").invoke(null);
                inUse = type.getMethod("isShaderPackInUse");
            } catch (ReflectiveOperationException | LinkageError absent) {
                api = null;
            }
        }
        if (api == null) return false;
        try {
            // Any failure asking counts as no pack.
            return (Boolean) inUse.invoke(api);
        } catch (ReflectiveOperationException failed) {
            return false;
        }
    }
}
