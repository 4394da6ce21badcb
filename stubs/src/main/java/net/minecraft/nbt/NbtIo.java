// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NbtIo: only what Polis calls, plus the matching read.
// The bytes are vanilla's uncompressed NBT: a compound named "".
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {}

    /** write */
    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.m_6434_(out);
    }

}
