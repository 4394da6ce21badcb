// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.LevelResource: only what Polis calls.
package net.minecraft.world.level.storage;

public class LevelResource {
    /** ROOT: the world folder itself. */
    public static final LevelResource f_78182_ = new LevelResource(".");
    private final String id;

    public LevelResource(String id) { this.id = id; }

    /** getId: the path under the world folder. */
    public String m_78187_() { return id; }
}
