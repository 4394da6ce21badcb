// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NumericTag, folding ByteTag/ShortTag/IntTag/LongTag/FloatTag/DoubleTag
// into one class keyed by the tag id.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    private NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    public static NumericTag of(byte id, Number n) {
        switch (id) {
            case TAG_BYTE: return new NumericTag(id, n.byteValue());
            case TAG_SHORT: return new NumericTag(id, n.shortValue());
            case TAG_INT: return new NumericTag(id, n.intValue());
            case TAG_LONG: return new NumericTag(id, n.longValue());
            case TAG_FLOAT: return new NumericTag(id, n.floatValue());
            default: return new NumericTag(TAG_DOUBLE, n.doubleValue());
        }
    }

    /** getAsNumber */
    public Number m_8103_() { return value; }

    @Override public byte m_7060_() { return id; }

    @Override public Tag m_6426_() { return this; }

    @Override public void m_6434_(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE: out.writeByte(value.byteValue()); break;
            case TAG_SHORT: out.writeShort(value.shortValue()); break;
            case TAG_INT: out.writeInt(value.intValue()); break;
            case TAG_LONG: out.writeLong(value.longValue()); break;
            case TAG_FLOAT: out.writeFloat(value.floatValue()); break;
            default: out.writeDouble(value.doubleValue());
        }
    }

    @Override public String toString() {
        switch (id) {
            case TAG_BYTE: return value + "b";
            case TAG_SHORT: return value + "s";
            case TAG_LONG: return value + "L";
            case TAG_FLOAT: return value + "f";
            case TAG_DOUBLE: return value + "d";
            default: return String.valueOf(value);
        }
    }

    /**
     * Equality uses the boxed Number's equals, so a float or double NaN equals itself and 0.0
     * differs from -0.0; vanilla's float and double tags compare with ==, where the opposite
     * holds.
     */
    @Override public boolean equals(Object o) { return o instanceof NumericTag t && t.id == id && t.value.equals(value); }

    @Override public int hashCode() { return value.hashCode() * 31 + id; }
}
