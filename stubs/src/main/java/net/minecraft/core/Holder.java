// Stand-in for Minecraft 1.20.1's net.minecraft.core.Holder: only what Polis calls.
package net.minecraft.core;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** value */
    T m_203334_();

    /** unwrapKey */
    Optional<ResourceKey<T>> m_203543_();

    /** is(tag) */
    boolean m_203656_(TagKey<T> tag);

    /** is(key) */
    default boolean m_203565_(ResourceKey<T> key) { return m_203543_().map(key::equals).orElse(false); }

    /** A registry entry: its key (null until registered), its value and the tags it is in. */
    class Reference<T> implements Holder<T> {
        /**
         * An unbound key reads as null here; vanilla's key() throws instead.
         */
        private ResourceKey<T> key;
        private final T value;
        /** Tags this entry belongs to; a host fills them (vanilla reads them from data packs). */
        public final Set<TagKey<T>> tags = new LinkedHashSet<>();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        void bind(ResourceKey<T> key) { this.key = key; }

        /** key */
        public ResourceKey<T> m_205785_() { return key; }

        @Override public T m_203334_() { return value; }

        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.ofNullable(key); }

        @Override public boolean m_203656_(TagKey<T> tag) { return tags.contains(tag); }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
