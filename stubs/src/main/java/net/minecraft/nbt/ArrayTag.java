// Stand-in for Minecraft 1.20.1's ByteArrayTag/IntArrayTag/LongArrayTag, folded into one class keyed by the tag id.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ArrayTag implements Tag {
    private final byte id;
    private final long[] values;

    public ArrayTag(byte id, long[] values) {
        this.id = id;
        this.values = values;
    }

    public long[] values() { return values.clone(); }

    public int[] ints() {
        int[] out = new int[values.length];
        for (int i = 0; i < out.length; i++) out[i] = (int) values[i];
        return out;
    }

    @Override public byte m_7060_() { return id; }

    @Override public Tag m_6426_() { return new ArrayTag(id, values.clone()); }

    @Override public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (long v : values) {
            if (id == TAG_BYTE_ARRAY) out.writeByte((int) v);
            else if (id == TAG_INT_ARRAY) out.writeInt((int) v);
            else out.writeLong(v);
        }
    }

    @Override public String toString() {
        String prefix = id == TAG_BYTE_ARRAY ? "B" : id == TAG_INT_ARRAY ? "I" : "L";
        String suffix = id == TAG_BYTE_ARRAY ? "B" : id == TAG_INT_ARRAY ? "" : "L";
        StringBuilder sb = new StringBuilder("[").append(prefix).append(';');
        for (int i = 0; i < values.length; i++) sb.append(i == 0 ? "" : ",").append(values[i]).append(suffix);
        return sb.append(']').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof ArrayTag t && t.id == id && Arrays.equals(t.values, values); }

    @Override public int hashCode() { return Arrays.hashCode(values) * 31 + id; }
}
