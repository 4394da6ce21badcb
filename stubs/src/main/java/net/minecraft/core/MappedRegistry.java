// Stand-in for Minecraft 1.20.1's registry implementation (MappedRegistry / DefaultedMappedRegistry):
// an insertion-ordered map of entries, each with its Holder.Reference; tags live on the references.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> holders = new IdentityHashMap<>();

    /** defaultKey may be null: then get/getKey answer null for what is absent. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public synchronized <V extends T> V register(ResourceLocation id, V value) {
        // A repeated id replaces the value in this stub, and the old value keeps its holder and
        // key; vanilla throws on a duplicate key.
        byId.put(id, value);
        Holder.Reference<T> ref = (Holder.Reference<T>) m_263177_(value);
        ref.bind(ResourceKey.m_135785_(key, id));
        return value;
    }

    @SafeVarargs
    @Override public final synchronized void tag(TagKey<T> tag, T... values) {
        for (T value : values) ((Holder.Reference<T>) m_263177_(value)).tags.add(tag);
    }

    @Override public ResourceLocation m_122315_() { return defaultKey; }

    @Override public synchronized Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag) {
        List<Holder<T>> in = new ArrayList<>();
        for (T value : byId.values()) {
            Holder.Reference<T> ref = holders.get(value);
            if (ref.m_203656_(tag)) in.add(ref);
        }
        // A tag with no members gives empty in this stub, whereas vanilla returns a present, empty
        // set for a tag that is bound but holds nothing.
        return in.isEmpty() ? Optional.empty() : Optional.of(new HolderSet.Named<>(tag, in));
    }

    @Override public Iterable<Holder<T>> m_206058_(TagKey<T> tag) {
        return m_203431_(tag).<Iterable<Holder<T>>>map(named -> named).orElse(List.of());
    }

    @Override public HolderLookup.RegistryLookup<T> m_255303_() {
        return k -> Optional.ofNullable(byId.get(k.m_135782_())).map(v -> (Holder.Reference<T>) m_263177_(v));
    }

    @Override public synchronized Holder<T> m_263177_(T value) {
        return holders.computeIfAbsent(value, v -> new Holder.Reference<>(null, v));
    }

    @Override public synchronized Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }

    @Override public synchronized T m_7745_(ResourceLocation id) {
        T found = id == null ? null : byId.get(id);
        return found != null || defaultKey == null ? found : byId.get(defaultKey);
    }

    @Override public synchronized boolean m_7804_(ResourceLocation id) { return byId.containsKey(id); }

    @Override public synchronized ResourceLocation m_7981_(T value) {
        Holder.Reference<T> ref = holders.get(value);
        return ref != null && ref.m_205785_() != null ? ref.m_205785_().m_135782_() : defaultKey;
    }

    @Override public synchronized Iterator<T> iterator() { return new ArrayList<>(byId.values()).iterator(); }
}
