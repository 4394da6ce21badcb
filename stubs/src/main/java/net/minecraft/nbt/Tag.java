// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.Tag: only what Polis calls, plus what the NBT stand-in needs
// (binary form as vanilla writes it; toString gives SNBT as vanilla prints it).
package net.minecraft.nbt;

import java.io.DataInput;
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

    /** Reads one payload of the given type. */
    static Tag read(byte id, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT tree too deep");
        switch (id) {
            case TAG_BYTE: return NumericTag.of(TAG_BYTE, in.readByte());
            case TAG_SHORT: return NumericTag.of(TAG_SHORT, in.readShort());
            case TAG_INT: return NumericTag.of(TAG_INT, in.readInt());
            case TAG_LONG: return NumericTag.of(TAG_LONG, in.readLong());
            case TAG_FLOAT: return NumericTag.of(TAG_FLOAT, in.readFloat());
            case TAG_DOUBLE: return NumericTag.of(TAG_DOUBLE, in.readDouble());
            case TAG_STRING: return StringTag.m_129297_(in.readUTF());
            case TAG_BYTE_ARRAY: case TAG_INT_ARRAY: case TAG_LONG_ARRAY: {
                long[] values = new long[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = id == TAG_BYTE_ARRAY ? in.readByte() : id == TAG_INT_ARRAY ? in.readInt() : in.readLong();
                }
                return new ArrayTag(id, values);
            }
            case TAG_LIST: {
                ListTag list = new ListTag();
                byte type = in.readByte();
                int size = in.readInt();
                for (int i = 0; i < size; i++) list.add(read(type, in, depth + 1));
                return list;
            }
            case TAG_COMPOUND: {
                CompoundTag tag = new CompoundTag();
                for (byte type; (type = in.readByte()) != TAG_END; ) {
                    String key = in.readUTF();
                    tag.m_128365_(key, read(type, in, depth + 1));
                }
                return tag;
            }
            default: throw new IOException("Unknown NBT tag type " + id);
        }
    }
}
