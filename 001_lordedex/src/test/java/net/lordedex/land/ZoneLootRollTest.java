package net.lordedex.land;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.junit.After;
import org.junit.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.lordedex.api.PolisApi;
import net.lordedex.server.LandService;
import net.lordedex.server.PolisState;
import net.lordedex.server.ZoneOfVeil;

public class ZoneLootRollTest {

    /** Items of this test's own, so the pack's tags on real items stay as they are for other tests. */
    private static final Item DARK = item("minecraft:zl_dark", "loot/dark_vanilla");
    /**
     * These carry the minecraft namespace, so only their tags can set them apart from plain
     * vanilla goods.
     */
    private static final Item NEVER = item("minecraft:zl_never", "loot/never");
    private static final Item FAR = item("minecraft:zl_far", "loot/deeper_than/safe");
    private static final Item RELIC = item("zl:relic");
    private static final Item SAFE = item("zl:safe", "loot/safe");
    private static final Item JUNK = item("zl:junk", "loot/junk");
    private static final Item SHALLOW = item("zl:shallow", "loot/deeper_than/edge");

    private static Item item(String id, String... tags) {
        Item item = BuiltInRegistries.f_257033_.register(new ResourceLocation(id), new Item(new Item.Properties()));
        for (String tag : tags) {
            BuiltInRegistries.f_257033_.tag(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("polis", tag)), item);
        }
        return item;
    }

    private final ServerLevel level;

    /** The line runs at x 100, so x 101 is the first block of the Dark's edge and x 350 the first of its shallows. */
    public ZoneLootRollTest() throws IOException {
        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("polis-test"));
        level = new ServerLevel(server, Level.f_46428_, DimensionType.OVERWORLD);
        // Only the east side is set, at x 100. The other sides run on without end.
        Veil veil = Veil.of(List.of("world;minecraft:overworld", "line;;;100;"));
        PolisApi.installServer(new ZoneOfVeil(new LandService(server, PolisState.load(server), null, veil, null)), null);
        // The pack's own mark that its tags are in place, as its data gives it.
        BuiltInRegistries.f_257033_.tag(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("polis", "loot/safe")),
                Items.f_41905_);
    }

    @After
    public void uninstall() {
        // Removes the installed server so that no later test rolls against this veil.
        PolisApi.installServer(null, null);
    }

    private List<Item> roll(String table, int x, boolean blockState) {
        LootContext context = new LootContext(level, new ResourceLocation(table))
                .withParameter(LootContextParams.f_81460_, Vec3.m_82512_(new BlockPos(x, 64, 0)));
        // Once a block state is set, the roll must leave the loot untouched.
        if (blockState) context.withParameter(LootContextParams.f_81461_, Blocks.f_49990_.m_49966_());
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>();
        // Every test item appears once, in a fixed order, so the result also shows whether the
        // order survives.
        for (Item item : List.of(Items.f_42416_, DARK, NEVER, FAR, RELIC, SAFE, JUNK, SHALLOW)) loot.add(new ItemStack(item, 1));
        ZoneLootRoll.apply(loot, context);
        List<Item> kept = new ArrayList<>();
        for (ItemStack stack : loot) kept.add(stack.m_41720_());
        return kept;
    }

    /**
     * A structure chest's roll keeps, in its order, on charted land plain vanilla goods and what the pack marks safe or
     * junk; in the Dark everything but what belongs deeper than the band it lies in. What is marked never goes
     * everywhere. Other tables, and rolls carrying a block state, are left alone.
     */
    @Test
    public void keptOrDroppedByLayer() {
        String chest = "minecraft:chests/simple_dungeon";
        // On charted land the tagged minecraft items are dropped too, and only vanilla, safe and
        // junk goods remain.
        assertEquals(List.of(Items.f_42416_, SAFE, JUNK), roll(chest, 100, false));
        // At 101, in band 0, FAR (deeper than safe) stays. SHALLOW (deeper than the edge) is
        // dropped, and NEVER is dropped everywhere.
        assertEquals(List.of(Items.f_42416_, DARK, FAR, RELIC, SAFE, JUNK), roll(chest, 101, false));
        assertEquals(List.of(Items.f_42416_, DARK, FAR, RELIC, SAFE, JUNK), roll(chest, 349, false));
        // 350 is 250 past the line, the first block of band 1, so goods meant deeper than the edge
        // now stay.
        assertEquals(List.of(Items.f_42416_, DARK, FAR, RELIC, SAFE, JUNK, SHALLOW), roll(chest, 350, false));
        assertEquals(List.of(Items.f_42416_, DARK, FAR, RELIC, SAFE, JUNK, SHALLOW), roll(chest, 100_000, false));
        List<Item> all = List.of(Items.f_42416_, DARK, NEVER, FAR, RELIC, SAFE, JUNK, SHALLOW);
        // A table that is not a structure chest keeps everything, even NEVER.
        assertEquals(all, roll("minecraft:entities/zombie", 100, false));
        assertEquals(all, roll(chest, 100, true));
    }
}
