// Stand-in for Minecraft 1.20.1's net.minecraft.resources.ResourceLocation: only what Polis calls.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        if (!valid(namespace, false) || !valid(path, true)) {
            // A bad character throws IllegalArgumentException in this stub, unlike Minecraft,
            // which throws its own ResourceLocationException here.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    /** "ns:path", or "path" in the minecraft namespace. */
    public ResourceLocation(String text) {
        this(split(text)[0], split(text)[1]);
    }

    private static String[] split(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new String[] {"minecraft", text}
                : new String[] {colon == 0 ? "minecraft" : text.substring(0, colon), text.substring(colon + 1)};
    }

    private static boolean valid(String s, boolean path) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || path && c == '/')) return false;
        }
        return true;
    }

    /** tryParse: null when the text is not a valid location. */
    public static ResourceLocation m_135820_(String text) {
        if (text == null) return null;
        String[] parts = split(text);
        return valid(parts[0], false) && valid(parts[1], true) ? new ResourceLocation(parts[0], parts[1]) : null;
    }

    public String m_135815_() { return path; }

    public String m_135827_() { return namespace; }

    @Override public String toString() { return namespace + ":" + path; }

    @Override public boolean equals(Object o) {
        return o instanceof ResourceLocation other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override public int compareTo(ResourceLocation o) {
        int byPath = path.compareTo(o.path);
        return byPath != 0 ? byPath : namespace.compareTo(o.namespace);
    }
}
