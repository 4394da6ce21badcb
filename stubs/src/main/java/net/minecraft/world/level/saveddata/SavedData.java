// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.saveddata.SavedData: data a mod keeps with the world,
// written when marked dirty. The host saves no world data of other mods, so the mark is only kept.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    private boolean dirty;

    /** setDirty */
    public void m_77762_() { dirty = true; }

    /** isDirty */
    public boolean m_77764_() { return dirty; }
}
