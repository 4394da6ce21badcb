// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ListTag: what the NBT stand-in needs.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags of one type. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public ListTag() {}

    /** getElementType */
    public byte m_7264_() { return list.isEmpty() ? TAG_END : list.get(0).m_7060_(); }

    @Override public Tag get(int i) { return list.get(i); }

    @Override public Tag set(int i, Tag tag) { check(tag); return list.set(i, tag); }

    @Override public void add(int i, Tag tag) { check(tag); list.add(i, tag); }

    @Override public Tag remove(int i) { return list.remove(i); }

    @Override public int size() { return list.size(); }

    private void check(Tag tag) {
        // An empty list accepts even a null tag here; vanilla's ListTag reads the id first, so it
        // throws.
        if (!list.isEmpty() && tag.m_7060_() != m_7264_()) throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + m_7264_());
    }

    /** getCompound(i): an empty compound when that element is not one. */
    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override public byte m_7060_() { return TAG_LIST; }

    @Override public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.m_6426_());
        return copy;
    }

    @Override public void m_6434_(DataOutput out) throws IOException {
        out.writeByte(m_7264_());
        out.writeInt(list.size());
        for (Tag t : list) t.m_6434_(out);
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) sb.append(i == 0 ? "" : ",").append(list.get(i));
        return sb.append(']').toString();
    }
}
