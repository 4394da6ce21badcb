package net.lordedex.land;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.lordedex.Vanilla;
import net.lordedex.api.DarkZone;

/**
 * Layer goods: what belongs at a layer, defined in data, never in this file. One item tag,
 * {@code layer_goods/<word>}, for each word of {@link DarkZone#LAYER_WORDS}.
 */
public final class LayerGoods {

  /** The layer words, shared with {@link DarkZone}. */
  static final List<String> WORDS = DarkZone.LAYER_WORDS;

  private LayerGoods() {}

  /** The goods tag for {@code layer}, or {@code null} for a layer without a word. */
  public static TagKey<Item> tag(int layer) {
    // Negative or out-of-range layers have no word, so callers must handle null.
    if (layer < 0 || layer >= WORDS.size()) return null;
    return TagKey.m_203882_(Registries.f_256913_, Vanilla.id("layer_goods/" + WORDS.get(layer)));
  }

  /** Whatever the tag at this layer names; empty for an unknown layer or an empty tag. */
  public static List<Item> of(int layer) {
    // A fresh list on every call, so callers may change it without touching the tag.
    List<Item> goods = new ArrayList<>();
    TagKey<Item> tag = tag(layer);
    if (tag == null) return goods;
    // Reads the item registry's current tag contents, so results follow whatever data is loaded.
    for (Holder<Item> holder : BuiltInRegistries.f_257033_.m_206058_(tag)) {
      goods.add(holder.m_203334_());
    }
    return goods;
  }

  /** Whether any layer's tag names anything at all. */
  public static boolean any() {
    // Rebuilds each layer's list in turn and stops at the first layer naming anything.
    for (int layer = 0; layer < WORDS.size(); layer++) {
      if (!of(layer).isEmpty()) return true;
    }
    return false;
  }
}
