// Stand-in for Minecraft 1.20.1's net.minecraft.core.HolderSet: only what Polis calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    /** size */
    int m_203632_();

    /** The entries of one tag. */
    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;

        public Named(TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            this.contents = contents;
        }

        public TagKey<T> key() { return key; }

        @Override public int m_203632_() { return contents.size(); }

        @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }
    }
}
