package net.lordedex.land;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.lordedex.Vanilla;
import net.lordedex.api.DarkZone;
import net.lordedex.api.PolisApi;

/**
 * Filters loot rolls as they are generated, dropping the stacks that {@link ZoneLoot} does not
 * keep at the layer where the roll happens. Tag membership is data, so the pack can move an item
 * without touching code.
 */
public final class ZoneLootRoll {

  /** Each group's path turned into the tag it names. */
  private static final Map<ZoneLoot.Group, TagKey<Item>> TAGS =
      new EnumMap<>(ZoneLoot.Group.class);
  static {
    // Every group gets an entry here, so the lookups below never read a missing key.
    for (ZoneLoot.Group group : ZoneLoot.Group.values()) {
      TAGS.put(
          group,
          TagKey.m_203882_(
              Registries.f_256913_, Vanilla.id(group.path())));
    }
  }

  private static final TagKey<Item> SAFE = TAGS.get(ZoneLoot.Group.SAFE);
  private static final TagKey<Item> DARK_VANILLA = TAGS.get(ZoneLoot.Group.DARK_VANILLA);
  private static final TagKey<Item> JUNK = TAGS.get(ZoneLoot.Group.JUNK);
  private static final TagKey<Item> NEVER = TAGS.get(ZoneLoot.Group.NEVER);

  /** The {@code deeper_than} tags, one per place from layer -1 on, indexed by {@code layer + 1}. */
  @SuppressWarnings("unchecked")
  private static TagKey<Item>[] deeperTags() {
    // One extra slot because layers start at -1: with three words the array has four slots, layers
    // -1 to 2.
    TagKey<Item>[] tags = new TagKey[DarkZone.LAYER_WORDS.size() + 1];
    for (int layer = -1; layer < DarkZone.LAYER_WORDS.size(); layer++) {
      tags[layer + 1] =
          TagKey.m_203882_(
              Registries.f_256913_,
              Vanilla.id("loot/deeper_than/" + ZoneLoot.place(layer)));
    }
    return tags;
  }
  private static final TagKey<Item>[] DEEPER = deeperTags();

  /** Dimension ids as strings, worked out once per dimension. */
  private static final Map<ResourceKey<Level>, String> DIMENSIONS = new ConcurrentHashMap<>();

  /** Tag checks for item stacks. */
  private static final ZoneLoot.Tags<ItemStack> STACKS =
      new ZoneLoot.Tags<>() {
        @Override
        public boolean in(ItemStack it, ZoneLoot.Group group) {
          TagKey<Item> tag;
          switch (group) {
            case SAFE:
              tag = SAFE;
              break;
            case DARK_VANILLA:
              tag = DARK_VANILLA;
              break;
            case JUNK:
              tag = JUNK;
              break;
            case NEVER:
              tag = NEVER;
              break;
            default:
              // Reached only if a group appears that this switch does not cover.
              throw new IncompatibleClassChangeError();
          }
          return it.m_41720_().m_204114_().m_203656_(tag);
        }

        @Override
        public boolean vanilla(ItemStack it) {
          // Tells vanilla items apart by their id's namespace alone.
          return "minecraft".equals(it.m_41720_().m_204114_().m_205785_().m_135782_().m_135827_());
        }

        @Override
        public boolean deeper(ItemStack it, int layer) {
          // DEEPER starts at layer -1
          int at = layer + 1;
          // Layers outside the array, such as -2 or beyond the last word, are never deeper.
          return at >= 0 && at < DEEPER.length && it.m_41720_().m_204114_().m_203656_(DEEPER[at]);
        }
      };

  private ZoneLootRoll() {}

  /** Whether the pack's tags are in place, judged by a single item being tagged safe. */
  public static boolean listed() {
    // This one item stands in for the whole pack: if it lacks the safe tag, no filtering is done
    // at all.
    return Items.f_41905_.m_204114_().m_203656_(SAFE);
  }

  /** Walks a roll and removes whatever is not kept at the roll's layer. */
  public static void apply(ObjectArrayList<ItemStack> loot, LootContext context) {
    if (loot.isEmpty()) return;
    ResourceLocation id = context.getQueriedLootTableId();
    // Rolls without a table id, or from tables ZoneLoot does not judge, are left untouched.
    if (id == null || !ZoneLoot.judged(id.m_135815_())) return;
    // only rolls with an origin and without these two parameters are judged
    Vec3 spot = context.m_78953_(LootContextParams.f_81460_);
    // Rolls lacking an origin, or carrying either of these two parameters, are never filtered.
    if (spot == null || context.m_78936_(LootContextParams.f_81461_) || context.m_78936_(LootContextParams.f_81457_)) return;
    // with nothing in the pack to read there is nothing to judge against
    if (!listed()) return;
    // Caches each dimension's id string; ConcurrentHashMap permits concurrent rolls.
    String dimension = DIMENSIONS.computeIfAbsent(context.m_78952_().m_46472_(), d -> d.m_135782_().toString());
    DarkZone zone = PolisApi.server();
    // dimensions outside the zone are not judged
    if (zone.elsewhere(dimension)) return;
    // the layer at the roll's position
    int layer = zone.layerAt(dimension, (int) Math.floor(spot.f_82479_), (int) Math.floor(spot.f_82481_));
    // compact the kept stacks in place, one pass and no allocation
    int size = loot.size();
    int kept = 0;
    for (int i = 0; i < size; i++) {
      ItemStack it = loot.get(i);
      // Kept stacks move forward in their original order; kept never passes i, so no unread stack
      // is overwritten.
      if (ZoneLoot.keeps(it, STACKS, layer)) loot.set(kept++, it);
    }
    // Truncates the tail only when something was dropped.
    if (kept < size) loot.size(kept);
  }
}
