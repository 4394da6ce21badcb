package net.lordedex.market;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.lordedex.Vanilla;

/**
 * The item tags that define oil goods for the market.
 */
public final class OilGoods {

    private OilGoods() {}

    /** Oil drum items. */
    public static final TagKey<Item> DRUMS =
            TagKey.m_203882_(Registries.f_256913_, Vanilla.id("oil_drums"));

    /** The benchmark oil item; the first entry of the tag is used. */
    public static final TagKey<Item> BENCHMARK =
            TagKey.m_203882_(Registries.f_256913_, Vanilla.id("oil_benchmark"));

    /** Items counted as hauled oil, one bucket each. */
    public static final TagKey<Item> HAUL =
            TagKey.m_203882_(Registries.f_256913_, Vanilla.id("haul_oil"));

    /** Ids of the items in the drum tag. */
    public static List<String> drums() {
        // The tag is read on every call, so results follow whatever the tag holds at the time.
        return ids(DRUMS);
    }

    /** The benchmark's id; empty when the benchmark tag is empty. */
    public static String benchmark() {
        List<String> b = ids(BENCHMARK);
        // An empty tag gives an empty string rather than null, so callers test with isEmpty().
        return b.isEmpty() ? "" : b.get(0);
    }

    public static boolean isDrum(String itemId) {
        // Null is rejected here because the tag is never consulted for a null id.
        return itemId != null && ids(DRUMS).contains(itemId);
    }

    /** Buckets of oil in {@code count} of {@code itemId}: the count for hauled oil,
     *  otherwise none. */
    public static int buckets(String itemId, int count) {
        // Zero and negative counts give no buckets even when the item is hauled oil.
        if (count <= 0) return 0;
        return ids(HAUL).contains(itemId) ? count : 0;
    }

    /**
     * Builds ids as namespace:path strings, in the registry's order for the tag; callers compare
     * against these strings.
     */
    private static List<String> ids(TagKey<Item> tag) {
        List<String> out = new ArrayList<>();
        for (Holder<Item> h : BuiltInRegistries.f_257033_.m_206058_(tag)) {
            out.add(BuiltInRegistries.f_257033_.m_7981_(h.m_203334_()).toString());
        }
        return out;
    }
}
