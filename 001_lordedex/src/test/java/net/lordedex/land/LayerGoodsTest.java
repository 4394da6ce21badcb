package net.lordedex.land;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public class LayerGoodsTest {

    /**
     * Registered under its own id, so tagging it leaves the pack's real items untouched.
     */
    private static final Item EMBER =
            BuiltInRegistries.f_257033_.register(new ResourceLocation("zl", "ember"), new Item(new Item.Properties()));

    /**
     * A layer's goods are what the loaded layer_goods/WORD tag names, its word taken in order from the edge to the
     * core; a layer without a word has no tag and no goods. Any goods at all count, the edge's too.
     */
    @Test
    public void goodsFollowTheTagOfTheirLayer() {
        TagKey<Item> edge = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("polis", "layer_goods/edge"));
        assertEquals(edge, LayerGoods.tag(0));
        assertEquals(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("polis", "layer_goods/core")),
                LayerGoods.tag(6));
        // Only layers 0 to 6 have a word. Outside that range there is no tag, and of() gives an
        // empty list instead of failing.
        assertNull(LayerGoods.tag(-1));
        assertNull(LayerGoods.tag(7));
        assertEquals(List.of(), LayerGoods.of(7));
        BuiltInRegistries.f_257033_.tag(edge, EMBER);
        try {
            assertEquals(List.of(EMBER), LayerGoods.of(0));
            // The edge's tag does not spill into the next layer inward.
            assertTrue(LayerGoods.of(1).isEmpty() && LayerGoods.of(-1).isEmpty());
            // A single item in any layer, the edge included, is enough for any() to be true.
            assertTrue(LayerGoods.any());
        } finally {
            // Other tests read the pack's layer goods as shipped.
            EMBER.m_204114_().tags.remove(edge);
        }
    }
}
