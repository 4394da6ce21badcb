// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.Tag: only what Polis calls, plus what the NBT stand-in needs
// (binary form as vanilla writes it; toString gives SNBT as vanilla prints it).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12;

    /** getId */
    byte m_7060_();

    /** copy */
    Tag m_6426_();

    /** getAsString: the plain value for strings, else SNBT. */
    default String m_7916_() { return toString(); }

    /** write: the payload only. */
    void m_6434_(DataOutput out) throws IOException;

}
