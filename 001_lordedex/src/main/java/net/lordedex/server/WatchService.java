package net.lordedex.server;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.MinecartTNT;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.HorseInventoryMenu;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.lordedex.Vanilla;
import net.lordedex.land.Commons;
import net.lordedex.land.Title;
import net.lordedex.law.Offence;
import net.lordedex.law.OffenceKind;
import net.lordedex.watch.Act;
import net.lordedex.watch.Actor;
import net.lordedex.watch.WatchBook;

/**
 * Writes acts on held ground to the {@link WatchBook} and charges trespassing players through
 * {@link TrespassService}. Acts outside any holder's ground are not recorded.
 */
public final class WatchService {
    /** Where holdings are looked up. */
    private final LandService land;

    /** Decides who holds a title, and charges visits. */
    private final TrespassService trespass;

    /** The written log it appends to. */
    private final WatchBook book;

    /** The book acts are written to. */
    public WatchBook book() {
        return book;
    }
    /** Entity type id of a corpse. */
    private static final String BODY = "corpse:corpse";
    /** Menu id of a corpse's main inventory. */
    private static final String BODY_MENU = "corpse:corpse_inventory";
    /** Menu id of a corpse's additional items page. */
    private static final String BODY_PAGE = "corpse:corpse_additional_items";

    /** Whose body was reached for, and on which server tick. */
    private record Reach(UUID dead, int tick) {}
    
    /** Stands in for a body whose dead player is unknown. */
    private static final UUID NOBODY = new UUID(0L, 0L);
    /** Where each player last reached, read when the menu it drew opens. */
    private final Map<UUID, BlockPos> reached = new HashMap<>();

    /** Which body was reached for, and when — read the same tick the menu opens. */
    private final Map<UUID, Reach> bodies = new HashMap<>();

    /** Whose body each player has open. */
    private final Map<UUID, UUID> openBody = new HashMap<>();

    /** The body a player just closed, so a page opened from it on the same tick is not filed as a new open. */
    private final Map<UUID, Reach> paging = new HashMap<>();
    /** A modded lighter that sets fire like flint and steel. */
    private static final String LIGHTER = "createdieselgenerators:lighter";
    /** What a held store contained when each player opened it. */
    private final Map<UUID, Map<String, Kept>> heldOnOpen = new HashMap<>();

    /** Remembers who set off beds, anchors, crystals and TNT carts, to blame their blasts. */
    private final Fuse fuse = new Fuse();

    /** A bucket or fire use waiting to be checked against the world on a later tick. */
    private record Touch(Level level, List<BlockPos> where, OffenceKind kind, String what, boolean taking, long tick) {}
    /** Pending uses per player. */
    private final Map<UUID, Touch> touched = new LinkedHashMap<>();

    /** Listener handed every act before it is written to the book. */
    private Consumer<Act> restoreListener;

    /** Listener handed every act after it is written to the book. */
    private Consumer<Act> heard;
    
    /** The state written after a block is removed. */
    private static final String AIR = "minecraft:air";

    public WatchService(LandService land, TrespassService trespass, WatchBook book) {
        this.land = land;
        this.trespass = trespass;
        this.book = book;
    }

    /** Files a player's act at a position, charging it to any visit. */
    public boolean record(ServerPlayer who, String dimension, int x, int y, int z, OffenceKind kind, String what, int amount) {
        return write(Actors.of(who), who, dimension, x, y, z, kind, what, amount, true);
    }

    /** Files a player's act without charging it. */
    public boolean filed(ServerPlayer who, Level level, BlockPos at, OffenceKind kind, String what, int amount) {
        return write(Actors.of(who), who, LandService.dimensionOf(level), at.m_123341_(), at.m_123342_(), at.m_123343_(), kind, what, amount, false);
    }

    /** Files an act by any actor without charging it. */
    public boolean filed(Actor actor, Level level, BlockPos at, OffenceKind kind, String what, int amount) {
        return write(actor, null, LandService.dimensionOf(level), at.m_123341_(), at.m_123342_(), at.m_123343_(), kind, what, amount, false);
    }

    /** Writes one act with no before or after state. */
    private boolean write(Actor actor, ServerPlayer hand, String dimension, int x, int y, int z, OffenceKind kind, String what, int amount, boolean charged) {
        return write(actor, hand, dimension, x, y, z, kind, what, amount, "", "", null, 0, charged);
    }

    /**
     * Writes one act if it falls on held ground, charging the player when asked. Returns whether a
     * visit was charged.
     */
    private boolean write(Actor actor, ServerPlayer hand, String dimension, int x, int y, int z, OffenceKind kind, String what, int amount, String before, String after, byte[] payload, int flags, boolean charged) {
        // Nothing is filed for a missing actor or a zero or negative amount.
        if (actor == null || amount <= 0) {
            return false;
        }
        Ground ground = groundAt(dimension, x, z);
        if (ground == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // The timestamp is taken once so the charge and the act share the same moment; the act
        // stores it in seconds.
        Offence visit = charged ? chargeInto(actor, hand, ground, kind, amount, now, x, y, z, what) : null;
        // The act's first field is given 0 here.
        emit(new Act(0, now / 1000L, dimension, x, y, z, ground.holder(), actor, kind, before, after, what, amount, visit == null ? 0 : visit.id(), flagsFor(actor, ground, flags, visit), payload));
        return visit != null;
    }

    /** One block's change within a batch. */
    public record Change(BlockPos at, String before, String after, String what, byte[] payload) {}

    /**
     * Writes a batch of changes from one act, grouped by holder and charged once per holder with
     * the size of its group. Returns whether any visit was charged.
     */
    public boolean writeAll(Actor actor, ServerPlayer hand, Level level, OffenceKind kind, List<Change> changes, boolean charged) {
        if (actor == null || changes.isEmpty()) {
            return false;
        }
        String dimension = LandService.dimensionOf(level);
        Map<UUID, List<Change>> byHolder = new LinkedHashMap<>();
        Map<UUID, Ground> grounds = new LinkedHashMap<>();
        for (Change change : changes) {
            Ground ground = groundAt(dimension, change.at().m_123341_(), change.at().m_123343_());
            if (ground == null) {
                continue; // not on held ground
            }
            // The first ground seen for a holder is kept; later changes for the same holder reuse
            // it, including its title.
            grounds.putIfAbsent(ground.holder(), ground);
            byHolder.computeIfAbsent(ground.holder(), label -> new ArrayList<>()).add(change);
        }
        long now = System.currentTimeMillis();
        boolean moved = false;
        for (Map.Entry<UUID, List<Change>> group : byHolder.entrySet()) {
            // The charge for a group is placed at its first change and named by that change, while
            // its amount is the group's size.
            Change first = group.getValue().get(0);
            Ground ground = grounds.get(group.getKey());
            Offence visit = charged
                    ? chargeInto(actor, hand, ground, kind, group.getValue().size(), now, first.at().m_123341_(), first.at().m_123342_(), first.at().m_123343_(),
                    first.what())
                    : null;
            moved |= visit != null;
            int flags = flagsFor(actor, ground, 0, visit);
            for (Change change : group.getValue()) {
                // Each change in a batch is written with amount 1, all sharing the group's visit
                // and flags.
                emit(new Act(0, now / 1000L, dimension, change.at().m_123341_(), change.at().m_123342_(), change.at().m_123343_(), ground.holder(), actor, kind, change.before(), change.after(),
                        change.what(), 1, visit == null ? 0 : visit.id(), flags, change.payload()));
            }
        }
        return moved;
    }

    /** Whether the position lies on anyone's ground. */
    private boolean held(Level level, BlockPos at) {
        return groundAt(LandService.dimensionOf(level), at.m_123341_(), at.m_123343_()) != null;
    }

    /** The holder a position answers to, and the title there, if any. */
    private record Ground(UUID holder, Title title) {}

    /** The ground at a position, or null when no one holds it. */
    private Ground groundAt(String dimension, int x, int z) {
        // floorDiv keeps negative coordinates in the right chunk: x = -1 gives chunk -1, not 0.
        int chunkX = Math.floorDiv(x, 16);
        int chunkZ = Math.floorDiv(z, 16);
        Title title = land.heldAt(dimension, chunkX, chunkZ);
        UUID holder = trespass.holderOf(title);
        // A title with no holder, or no title at all, falls back to commons; commons ground has a
        // holder yet no title, so it is filed but never charged.
        if (holder == null) {
            // Untitled chunks may still belong to a commons area.
            holder = commonsAt(dimension, chunkX, chunkZ);
        }
        return holder == null ? null : new Ground(holder, title);
    }

    /** Charges a visit when a watched, unexcused player acts on titled ground. */
    private Offence chargeInto(Actor actor, ServerPlayer hand, Ground ground, OffenceKind kind, int amount, long now, int x, int y, int z, String what) {
        // A charge needs a player hand, an actor that counts as hands, titled ground, a watch on
        // this player for this holder and kind, and no current excuse.
        if (hand == null || !actor.hands() || ground.title() == null
                || !trespass.watchedFor(hand.m_20148_(), ground.holder(), kind) || trespass.excused(hand.m_20148_(), ground.title(), now)) {
            return null;
        }
        Offence visit = trespass.visitFor(hand, ground.title(), kind, now);
        if (visit != null) {
            trespass.charge(visit, kind, amount, now, x, y, z, what);
        }
        return visit;
    }

    /** Adds 1 when the actor sides with the holder and 8 when a visit was charged. */
    private int flagsFor(Actor actor, Ground ground, int flags, Offence visit) {
        int marked = flags;
        if (trespass.holderSide(actor.person(), ground.holder())) {
            // Flag 1 marks the holder's side; 2 is set for shared stores on close; 8 marks a
            // charged visit. Flags passed in are kept.
            marked |= 1;
        }
        if (visit != null) {
            marked |= 8;
        }
        return marked;
    }

    /** Sets the listener handed every act before it is written. */
    public void restoreListener(Consumer<Act> listener) {
        restoreListener = listener;
    }

    /** Hands an act to the listeners, writes it, and marks its position for the witness. */
    private void emit(Act act) {
        // The restore listener sees the act before it is written; the heard listener only after it
        // is written and claimed.
        if (restoreListener != null) {
            restoreListener.accept(act);
        }
        book.write(act);
        Witness.claim(act.dimension(), act.x(), act.y(), act.z());
        if (heard != null) {
            heard.accept(act);
        }
    }

    /** The holder of the commons area at a chunk, if the land answers for that chunk. */
    private UUID commonsAt(String dimension, int chunkX, int chunkZ) {
        if (!land.answersFor(dimension, chunkX, chunkZ)) {
            return null;
        }
        Commons.Area area = land.commons().at(dimension, chunkX, chunkZ);
        return area == null ? null : commonsHolder(area.name());
    }

    /** A stable holder id for a named commons area. */
    public static UUID commonsHolder(String name) {
        // The same name always gives the same id, so a commons holder stays the same across
        // restarts.
        return java.util.UUID.nameUUIDFromBytes(("polis:commons:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Sets the listener handed every act after it is written. */
    public void hears(Consumer<Act> listener) {
        heard = listener;
    }


    /** A block's state as text, so a rollback knows what once stood there. */
    public static String stateOf(BlockState state) {
        return state == null ? "" : BlockStateParser.m_116769_(state);
    }

    /** The block entity data at a position, serialized, or null when there is none. */
    public static byte[] payloadOf(Level level, BlockPos at) {
        BlockEntity block = level.m_7702_(at);
        return block == null ? null : bytesOf(Vanilla.beTag(block));
    }

    /** A tag serialized to bytes, or null when it cannot be written or is larger than 64 KiB. */
    public static byte[] bytesOf(CompoundTag tag) {
        if (tag == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (java.io.DataOutputStream data = new java.io.DataOutputStream(out)) {
            NbtIo.m_128941_(tag, data);
        } catch (java.io.IOException cannot) {
            return null;
        }
        byte[] bytes = out.toByteArray();
        // Tags over 65536 bytes are dropped rather than stored.
        return bytes.length > 65536 ? null : bytes;
    }

    /** Files a player's act at a block, charging it to any visit. */
    public boolean record(ServerPlayer who, Level level, BlockPos at, OffenceKind kind, String what, int amount) {
        return record(who, LandService.dimensionOf(level), at.m_123341_(), at.m_123342_(), at.m_123343_(), kind, what, amount);
    }

    /** Files a block a player broke, and the items of any container it held. */
    public boolean blockBroken(ServerPlayer who, Level level, BlockPos at, BlockState was) {
        if (!held(level, at)) {
            return false;
        }
        Actor actor = Actors.of(who);
        // The block entity is read before the break is finished, so its data is still there to
        // save.
        boolean moved = write(actor, who, LandService.dimensionOf(level), at.m_123341_(), at.m_123342_(), at.m_123343_(), OffenceKind.BLOCK_BROKEN, idOf(was), 1, stateOf(was), AIR, payloadOf(level, at), 0, true);
        // Container contents are filed as a second act only when the broken block held items.
        int inside = countIn(level, at);
        if (inside > 0) {
            moved |= record(who, level, at, OffenceKind.CONTAINER_BROKEN, idOf(was), inside);
        }
        return moved;
    }

    /** Files a block placed by an entity; a sign placed by a player is watched for edits. */
    public boolean blockPlaced(Entity by, Level level, BlockPos at, BlockState now, BlockState replaced) {
        if (!held(level, at)) {
            return false;
        }
        Actor actor = Actors.of(by);
        ServerPlayer hand = by instanceof ServerPlayer player ? player : null;
        if (hand != null && level.m_7702_(at) instanceof net.minecraft.world.level.block.entity.SignBlockEntity) {
            // A placed sign is watched for 2400 ticks, two minutes at 20 ticks a second, starting
            // from its text now; one watch per player, so a new one replaces the last.
            signs.put(hand.m_20148_(), new SignWatch(level, at.m_7949_(), signText(level, at), level.m_46467_() + 2400L));
        }
        return write(actor, hand, LandService.dimensionOf(level), at.m_123341_(), at.m_123342_(), at.m_123343_(), OffenceKind.BLOCK_PLACED, idOf(now), 1, stateOf(replaced), stateOf(now), null, 0, true);
    }

    /** Files farmland trampled to dirt. */
    public boolean trampled(Entity by, Level level, BlockPos at) {
        if (!held(level, at)) {
            return false;
        }
        Actor actor = Actors.of(by);
        ServerPlayer hand = by instanceof ServerPlayer player ? player : null;
        return write(actor, hand, LandService.dimensionOf(level), at.m_123341_(), at.m_123342_(), at.m_123343_(), OffenceKind.FARMLAND_TRAMPLED, "minecraft:farmland", 1, stateOf(level.m_8055_(at)), "minecraft:dirt", null, 0, true);
    }

    /** Files the blocks an explosion removes from held ground, as one charged batch. */
    public boolean exploded(Actor actor, ServerPlayer hand, Level level, List<BlockPos> gone) {
        List<Change> changes = new ArrayList<>();
        for (BlockPos at : gone) {
            if (!held(level, at)) {
                continue;
            }
            BlockState was = level.m_8055_(at);
            // A position already air has nothing to restore, so it is skipped.
            if (was.m_60795_()) { // already air, nothing to file
                continue;
            }
            changes.add(new Change(at.m_7949_(), stateOf(was), AIR, idOf(was), payloadOf(level, at)));
        }
        return writeAll(actor, hand, level, OffenceKind.BLOCK_EXPLODED, changes, true);
    }

    /** Files a block broken by a mob, uncharged. */
    public boolean mobDestroyed(Entity mob, Level level, BlockPos at, BlockState was) {
        if (was.m_60795_() || !held(level, at)) {
            return false;
        }
        return write(Actors.of(mob), null, LandService.dimensionOf(level), at.m_123341_(), at.m_123342_(), at.m_123343_(), OffenceKind.BLOCK_BROKEN, idOf(was), 1, stateOf(was), AIR,
                payloadOf(level, at), 0, false);
    }

    /** Files a piston's pushed and broken blocks as two uncharged batches. */
    public boolean pistonMoved(Level level, List<BlockPos> pushed, List<BlockPos> broken) {
        Actor piston = Actor.nature("#piston", null, "");
        List<Change> moving = new ArrayList<>();
        for (BlockPos at : pushed) {
            if (!held(level, at)) {
                continue;
            }
            // Moved blocks carry no before or after state, only their id.
            moving.add(new Change(at.m_7949_(), "", "", idOf(level.m_8055_(at)), null));
        }
        List<Change> breaking = new ArrayList<>();
        for (BlockPos at : broken) {
            BlockState was = level.m_8055_(at);
            if (!was.m_60795_() && held(level, at)) {
                breaking.add(new Change(at.m_7949_(), stateOf(was), AIR, idOf(was), null));
            }
        }
        boolean moved = writeAll(piston, null, level, OffenceKind.BLOCK_MOVED, moving, false);
        // Both batches are always written; the order keeps the break from being skipped when the
        // push charged.
        return writeAll(piston, null, level, OffenceKind.BLOCK_BROKEN, breaking, false) || moved;
    }

    /** Files a block formed by flowing fluid. */
    public boolean fluidFormed(Level level, BlockPos at, BlockState was, BlockState now) {
        if (!held(level, at)) {
            return false;
        }
        return write(Actor.nature("#flow", null, ""), null, LandService.dimensionOf(level), at.m_123341_(), at.m_123342_(), at.m_123343_(), OffenceKind.FLOWED_OVER, idOf(now), 1, stateOf(was), stateOf(now), null, 0, false);
    }

    /** Files a player's tool changing a block's state. */
    public boolean toolChanged(ServerPlayer who, Level level, BlockPos at, BlockState was, BlockState now) {
        if (now == null || now == was || !held(level, at)) {
            return false;
        }
        return write(Actors.of(who), who, LandService.dimensionOf(level), at.m_123341_(), at.m_123342_(), at.m_123343_(), OffenceKind.BLOCK_CHANGED, idOf(was), 1, stateOf(was), stateOf(now), null, 0, true);
    }

    /** Files a natural change of one block, its kind taken from the source ({@code #fire}, {@code #flow} or other). */
    public boolean natural(Level level, BlockPos at, BlockState was, BlockState now, String source) {
        OffenceKind kind = switch (source) {
            case "#fire" -> OffenceKind.BLOCK_BURNT;
            case "#flow" -> OffenceKind.FLOWED_OVER;
            default -> OffenceKind.BLOCK_CHANGED;
        };
        return changed(Actor.nature(source, null, ""), level, at, kind, was, now, null, 1, 0);
    }

    /** Files an uncharged change of one block by any actor. */
    public boolean changed(Actor actor, Level level, BlockPos at, OffenceKind kind, BlockState was, BlockState now, byte[] payload, int amount, int flags) {
        if (!held(level, at)) {
            return false;
        }
        // A block that replaced air is named by its new state.
        return write(actor, null, LandService.dimensionOf(level), at.m_123341_(), at.m_123342_(), at.m_123343_(), kind, idOf(was.m_60795_() ? now : was), amount, stateOf(was), stateOf(now), payload, flags, false);
    }

    /** Files a hopper moving items, at both ends. */
    public void itemsMoved(String dimension, BlockPos from, BlockPos to, String item, int count) {
        Actor hopper = Actor.nature("#hopper", null, "");
        // Writes at both ends, so each end is filed only if it is held.
        write(hopper, null, dimension, from.m_123341_(), from.m_123342_(), from.m_123343_(), OffenceKind.ITEMS_MOVED, item, count, false);
        write(hopper, null, dimension, to.m_123341_(), to.m_123342_(), to.m_123343_(), OffenceKind.ITEMS_MOVED, item, count, false);
    }

    /** Which holder's ground a position falls on, if any, without filing anything. */
    public UUID holderAt(String dimension, int x, int z) {
        Ground ground = groundAt(dimension, x, z);
        return ground == null ? null : ground.holder();
    }

    /**
     * A player clicked a block: remembers it for the menu it opens, watches signs, fuses and
     * bucket or fire uses, and files the use of workable blocks.
     */
    public boolean reachedFor(ServerPlayer who, Level level, BlockPos at, Direction face, ItemStack using) {
        reached.put(who.m_20148_(), at);
        // A block click clears any body reach, so a menu opened from it is not taken for a corpse.
        bodies.remove(who.m_20148_());
        BlockState state = level.m_8055_(at);
        // Beds and anchors are checked before the use is filed, so a blast on a later tick can be
        // blamed.
        lit(who, level, at, state);
        if (level.m_7702_(at) instanceof net.minecraft.world.level.block.entity.SignBlockEntity) {
            signs.put(who.m_20148_(), new SignWatch(level, at.m_7949_(), signText(level, at), level.m_46467_() + 2400L));
        }
        boolean moved = remember(who, level, at, face, using);
        // used is called first so it runs even when remember already charged.
        return used(who, level, at, state) || moved;
    }

    /** A player used an item without clicking a block. */
    public boolean usedItem(ServerPlayer who, Level level, ItemStack using) {
        return remember(who, level, null, null, using);
    }

    /**
     * Remembers a bucket or fire use so its outcome can be read on a later tick, settling an
     * earlier pending use first.
     */
    private boolean remember(ServerPlayer who, Level level, BlockPos at, Direction face, ItemStack using) {
        boolean taking = using.m_150930_(Items.f_42446_);
        boolean bucket = using.m_41720_() instanceof BucketItem;
        boolean flint = using.m_41720_() instanceof FlintAndSteelItem || LIGHTER.equals(idOf(using));
        if (!bucket && !flint) {
            return false;
        }
        boolean moved = false;
        // A second use within the same tick is ignored.
        Touch standing = touched.get(who.m_20148_());
        if (standing != null) {
            // Two uses on the same tick would overwrite the pending one before it could be read,
            // so the later one is dropped and the first kept.
            if (standing.tick() == level.m_46467_()) {
                return false;
            }
            // The earlier pending use is settled before being replaced, so switching from one
            // bucket to another still files the first.
            moved = outcomeOf(who, standing);
            touched.remove(who.m_20148_());
        }
        OffenceKind kind = flint ? OffenceKind.FIRE_SET : OffenceKind.FLUID_POURED;
        List<BlockPos> where = new ArrayList<>(2);
        for (BlockPos candidate : candidates(who, level, at, face, taking)) {
            // A place that already shows the result would match at once whether or not this use
            // did anything, so only places that differ now are watched.
            if (!shows(level, candidate, kind, taking)) {
                // Only a place that does not already show the result can reveal it.
                where.add(candidate);
            }
        }
        if (where.isEmpty()) {
            return moved;
        }
        touched.put(who.m_20148_(), new Touch(level, List.copyOf(where), kind, idOf(using), taking, level.m_46467_()));
        return moved;
    }

    /** The positions where a use may show: the aimed block for a take, else the clicked block and the one before its face. */
    private static List<BlockPos> candidates(ServerPlayer who, Level level, BlockPos at, Direction face, boolean taking) {
        if (taking) {
            // A take traces only to fluid sources, so the aimed block is the one a bucket would
            // empty.
            return along(who, level, ClipContext.Fluid.SOURCE_ONLY, false);
        }
        if (at == null) {
            return along(who, level, ClipContext.Fluid.NONE, true);
        }
        // The block before the clicked face comes first, since that is where placed fluid or fire
        // usually appears.
        return face == null ? List.of(at) : List.of(at.m_121945_(face), at);
    }

    /** The block the player aims at, and when placing also the one before the hit face. */
    private static List<BlockPos> along(ServerPlayer who, Level level, ClipContext.Fluid through, boolean placing) {
        BlockHitResult ray = Vanilla.aimedAt(who, level, through);
        if (ray.m_6662_() != HitResult.Type.BLOCK) {
            return List.of(); // the ray hit no block
        }
        BlockPos at = ray.m_82425_();
        return placing ? List.of(at.m_121945_(ray.m_82434_()), at) : List.of(at);
    }

    /** Settles pending entity handlings and uses from earlier ticks, and reads watched signs once a second. */
    public boolean settleTouches(MinecraftServer server) {
        boolean handled = settleHands(server);
        // Signs are read on every twentieth server tick, once a second at the normal rate.
        if (server.m_129921_() % 20 == 0) {
            readSigns(server);
        }
        if (touched.isEmpty()) {
            return handled;
        }
        List<UUID> ready = new ArrayList<>();
        for (Map.Entry<UUID, Touch> entry : touched.entrySet()) {
            Touch touch = entry.getValue();
            // A use is read only once its level's clock has moved past the tick it was made on, so
            // the world has had a tick to show fluid or fire.
            if (touch.level().m_46467_() > touch.tick()) { // made on an earlier tick
                ready.add(entry.getKey());
            }
        }
        boolean moved = false;
        for (UUID who : ready) {
            Touch touch = touched.remove(who);
            // An offline player's use is dropped without filing.
            ServerPlayer clicked = server.m_6846_().m_11259_(who);
            if (clicked != null) {
                moved |= outcomeOf(clicked, touch);
            }
        }
        return moved || handled;
    }

    /** Files a pending use at the first position that now shows it. */
    private boolean outcomeOf(ServerPlayer who, Touch touch) {
        for (BlockPos at : touch.where()) {
            if (shows(touch.level(), at, touch.kind(), touch.taking())) {
                if (touch.kind() == OffenceKind.FLUID_POURED && !touch.taking()) {
                    // Poured fluid is remembered as this player's.
                    Witness.poured(touch.level(), at, who.m_20148_());
                }
                // Only the first position that shows the result is filed.
                return record(who, touch.level(), at, touch.kind(), touch.what(), 1);
            }
        }
        return false; // nothing changed
    }

    /** Whether a position shows the use: fire for a lighting, fluid or its absence for a bucket. */
    private static boolean shows(Level level, BlockPos at, OffenceKind kind, boolean taking) {
        BlockState state = level.m_8055_(at);
        if (kind == OffenceKind.FIRE_SET) {
            return state.m_60734_() instanceof net.minecraft.world.level.block.BaseFireBlock;
        }
        // An empty fluid state matching a take means the source was emptied; for a pour it must
        // now hold fluid. Fire uses only the block check above.
        return state.m_60819_().m_76178_() == taking;
    }

    /** Tags of blocks whose use by a player is filed. */
    private static final List<TagKey<Block>> WORKABLE = List.of(BlockTags.f_13103_, BlockTags.f_13036_,
            BlockTags.f_13055_, BlockTags.f_13093_, BlockTags.f_13099_, BlockTags.f_13038_);
    private static final long SIGN_TICKS = 2400L;

    /** Files a player's use of a lever or a block with one of the workable tags. */
    private boolean used(ServerPlayer who, Level level, BlockPos at, BlockState state) {
        boolean workable = state.m_60734_() instanceof net.minecraft.world.level.block.LeverBlock;
        for (TagKey<Block> tag : WORKABLE) {
            workable |= state.m_204336_(tag);
        }
        return workable && record(who, level, at, OffenceKind.BLOCK_USED, idOf(state), 1);
    }

    /** Remembers a player setting off a bed or respawn anchor in a dimension where it explodes. */
    private void lit(ServerPlayer who, Level level, BlockPos at, BlockState state) {
        // A bed explodes where beds do not work, an anchor where it cannot set respawn; only then
        // is a lighter remembered.
        boolean charge = (state.m_60734_() instanceof net.minecraft.world.level.block.BedBlock && !net.minecraft.world.level.block.BedBlock.m_49488_(level))
                || (state.m_60734_() instanceof net.minecraft.world.level.block.RespawnAnchorBlock && !net.minecraft.world.level.block.RespawnAnchorBlock.m_55850_(level));
        if (charge) {
            fuse.lit(who.m_20148_(), level, at, level.m_46467_());
        }
    }

    /** A player hit an entity: frames and vehicles are watched, crystals and TNT carts remembered as lit. */
    public void struck(ServerPlayer who, Entity target) {
        if (target instanceof ItemFrame || target instanceof Boat || target instanceof AbstractMinecart) {
            handled(who, target);
        }
        if (target instanceof EndCrystal || target instanceof MinecartTNT) {
            fuse.lit(who.m_20148_(), target.m_9236_(), target.m_20183_(), target.m_9236_().m_46467_());
        }
    }

    /** The online player who set off a blast at a position, if any. */
    public ServerPlayer lighterOf(Level level, Vec3 centre) {
        UUID who = fuse.lighterOf(LandService.dimensionOf(level), centre, level.m_46467_());
        return who == null || level.m_7654_() == null ? null : level.m_7654_().m_6846_().m_11259_(who);
    }

    /** Files items a player picked up. */
    public boolean pickedUp(ServerPlayer who, Level level, BlockPos at, ItemStack stack, int count) {
        return record(who, level, at, OffenceKind.ITEM_PICKED, idOf(stack), count);
    }

    /** A sign a player placed or clicked, watched for edits until a tick. */
    private record SignWatch(Level level, BlockPos at, String words, long until) {}
    /** One watched sign per player. */
    private final Map<UUID, SignWatch> signs = new LinkedHashMap<>();

    /** An entity a player handled, and how it looked then. */
    private record Hand(Level level, Entity target, Map<String, String> look, long tick) {}
    /** One pending handling per player, read once the entity has had a tick to change. */
    private final Map<UUID, Hand> hands = new LinkedHashMap<>();

    /** A player handled a frame, armor stand, vehicle or mob; an earlier pending handling is settled first. */
    public void handled(ServerPlayer who, Entity target) {
        if (!(target instanceof ItemFrame) && !(target instanceof net.minecraft.world.entity.decoration.ArmorStand)
                && !(target instanceof net.minecraft.world.entity.vehicle.Boat) && !(target instanceof net.minecraft.world.entity.vehicle.AbstractMinecart) && !(target instanceof net.minecraft.world.entity.Mob)) {
            return;
        }
        Hand standing = hands.remove(who.m_20148_());
        // A handling from the same tick is replaced without being read, since the entity has not
        // had a tick to change.
        if (standing != null && standing.level().m_46467_() > standing.tick()) {
            outcomeOf(who, standing);
        }
        // The look is taken now, before the entity changes, to compare with later.
        hands.put(who.m_20148_(), new Hand(target.m_9236_(), target, lookOf(target), target.m_9236_().m_46467_()));
    }

    /** Settles handlings made on earlier ticks. */
    private boolean settleHands(MinecraftServer server) {
        if (hands.isEmpty()) {
            return false;
        }
        List<UUID> ready = new ArrayList<>();
        for (Map.Entry<UUID, Hand> entry : hands.entrySet()) {
            if (entry.getValue().level().m_46467_() > entry.getValue().tick()) {
                ready.add(entry.getKey());
            }
        }
        boolean moved = false;
        for (UUID who : ready) {
            Hand hand = hands.remove(who);
            ServerPlayer player = server.m_6846_().m_11259_(who);
            if (player != null) {
                moved |= outcomeOf(player, hand);
            }
        }
        return moved;
    }

    /** Files what changed on a handled entity: a vehicle broken, a leash taken, items taken or put. */
    private boolean outcomeOf(ServerPlayer who, Hand hand) {
        Entity target = hand.target();
        Map<String, String> now = lookOf(target);
        BlockPos at = target.m_20183_();
        String type = BuiltInRegistries.f_256780_.m_7981_(target.m_6095_()).toString();
        boolean moved = false;
        // A vehicle counts as broken only when it was present at the handling and removed since.
        if (!"true".equals(hand.look().get("removed")) && "true".equals(now.get("removed"))
                && (target instanceof net.minecraft.world.entity.vehicle.Boat || target instanceof net.minecraft.world.entity.vehicle.AbstractMinecart)) {
            moved |= record(who, target.m_9236_(), at, OffenceKind.VEHICLE_BROKEN, type, 1);
        }
        // Only a new leash held by this player is filed.
        String leashedTo = now.getOrDefault("leash", "");
        // A leash is filed only when it changed and now leads to this player, so dropping or
        // passing a leash is not filed.
        if (!leashedTo.equals(hand.look().getOrDefault("leash", "")) && leashedTo.equals(who.m_20148_().toString())) {
            moved |= record(who, target.m_9236_(), at, OffenceKind.LEASHED, type, 1);
        }
        for (Map.Entry<String, String> slot : hand.look().entrySet()) {
            if (!slot.getKey().startsWith("slot:")) {
                continue;
            }
            String was = slot.getValue();
            String is = now.getOrDefault(slot.getKey(), "");
            if (was.equals(is)) {
                continue;
            }
            // A swap in one slot is filed as a take of the old item and a put of the new.
            if (!was.isEmpty()) {
                moved |= record(who, target.m_9236_(), at, OffenceKind.FRAME_ITEM_TAKEN, was, 1);
            }
            if (!is.isEmpty()) {
                moved |= record(who, target.m_9236_(), at, OffenceKind.FRAME_ITEM_PUT, is, 1);
            }
        }
        return moved;
    }

    /** What an entity shows: whether it is removed, its item slots, and who holds its leash. */
    private static Map<String, String> lookOf(Entity target) {
        Map<String, String> look = new LinkedHashMap<>();
        look.put("removed", String.valueOf(target.m_213877_()));
        if (target instanceof ItemFrame frame) {
            look.put("slot:frame", itemOf(frame.m_31822_()));
        }
        if (target instanceof net.minecraft.world.entity.decoration.ArmorStand stand) {
            for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
                look.put("slot:" + slot.m_20751_(), itemOf(stand.m_6844_(slot)));
            }
        }
        if (target instanceof net.minecraft.world.entity.Mob mob) {
            Entity holder = mob.m_21523_() ? mob.m_21524_() : null;
            look.put("leash", holder == null ? "" : holder.m_20148_().toString());
        }
        return look;
    }

    /** A stack's item id, or empty for an empty stack. */
    private static String itemOf(ItemStack stack) {
        return stack.m_41619_() ? "" : idOf(stack);
    }

    /** Files edits to watched signs, dropping watches whose time, player or sign is gone. */
    private void readSigns(MinecraftServer server) {
        if (signs.isEmpty()) {
            return;
        }
        for (UUID who : new ArrayList<>(signs.keySet())) {
            SignWatch watch = signs.get(who);
            ServerPlayer writer = server.m_6846_().m_11259_(who);
            Level level = watch.level();
            // A watch is dropped once its player is offline, its time has passed, its chunk is not
            // loaded, or the block is no longer a sign.
            if (writer == null || level.m_46467_() > watch.until() || !level.m_46749_(watch.at()) || !(level.m_7702_(watch.at()) instanceof net.minecraft.world.level.block.entity.SignBlockEntity)) {
                signs.remove(who);
                continue;
            }
            String words = signText(level, watch.at());
            if (words.equals(watch.words())) {
                continue; // unchanged
            }
            // The new text is stored first so the same edit is filed only once.
            signs.put(who, new SignWatch(level, watch.at(), words, watch.until()));
            write(Actors.of(writer), writer, LandService.dimensionOf(level), watch.at().m_123341_(), watch.at().m_123342_(), watch.at().m_123343_(),
                    OffenceKind.SIGN_EDITED, idOf(level.m_8055_(watch.at())), 1, "", "", payloadOf(level, watch.at()), 0, true);
        }
    }

    /** A sign's saved data as text. */
    private static String signText(Level level, BlockPos at) {
        BlockEntity sign = level.m_7702_(at);
        CompoundTag saved = sign == null ? null : Vanilla.beTag(sign);
        return saved == null ? "" : saved.toString();
    }

    /** Files a block put back by a restore, uncharged. */
    public void restored(Actor restorer, Level level, BlockPos at, BlockState was, BlockState now) {
        write(restorer, null, LandService.dimensionOf(level), at.m_123341_(), at.m_123342_(), at.m_123343_(),
                OffenceKind.RESTORED, idOf(now.m_60795_() ? was : now), 1, stateOf(was), stateOf(now), null, 0, false);
    }

    /** Files a stack a player dropped on held ground. */
    public boolean tossed(ServerPlayer who, BlockPos at, ItemStack stack) {
        if (stack.m_41619_() || !held(who.m_9236_(), at)) {
            return false;
        }
        return write(Actors.of(who), who, LandService.dimensionOf(who.m_9236_()), at.m_123341_(), at.m_123342_(), at.m_123343_(),
                OffenceKind.ITEM_DROPPED, idOf(stack), stack.m_41613_(), "", "",
                Vanilla.plain(stack) ? null : bytesOf(Vanilla.itemTag(stack, who.m_9236_())), 0, true);
    }

    /** Files a player mounting an entity. */
    public boolean mounted(ServerPlayer who, Entity mount) {
        return record(who, mount.m_9236_(), mount.m_20183_(), OffenceKind.MOUNTED, BuiltInRegistries.f_256780_.m_7981_(mount.m_6095_()).toString(), 1);
    }

    /** Files a player opening a menu that is not their own, and remembers a held store's contents. */
    public boolean containerOpened(ServerPlayer who, AbstractContainerMenu menu) {
        if (ownThings(who, menu)) {
            return false;
        }
        boolean body = isBody(menu);
        boolean opening = true;
        if (body) {
            // A corpse menu counts only when its body was clicked this tick, or its page opened from it.
            UUID reader = who.m_20148_();
            int tick = who.f_8924_.m_129921_();
            Reach clicked = bodies.remove(reader);
            Reach paged = paging.remove(reader);
            // A click is matched only on the same server tick as the open, so an old click on a
            // body cannot label a later, unrelated corpse menu.
            UUID dead = clicked != null && clicked.tick() == tick ? clicked.dead() : null;
            // The extra items page opened right after closing a body's main menu arrives with no
            // click; the same-tick close record lets it be tied to that body without filing a
            // second open.
            if (dead == null && BODY_PAGE.equals(menuId(menu)) && paged != null && paged.tick() == tick) {
                dead = paged.dead(); // the page of a body already open, not a new open
                opening = false;
            }
            // NOBODY never equals a real player id here, so a body of unknown owner passes this
            // test and is filed under the all-zero id.
            if (dead == null || dead.equals(reader)) {
                return false; // unknown, or the player's own body
            }
            openBody.put(reader, dead);
        } else if (bodies.remove(who.m_20148_()) != null) {
            reached.remove(who.m_20148_());
        }
        // Personal loot copies are filed as opened only, never charged, and their contents are not
        // tracked on close.
        PersonalLoot.Copy copy = PersonalLoot.installed().copyOn(menu, who.m_9236_());
        if (copy != null) {
            if (opening) {
                filed(who, who.m_9236_(), copy.at(), OffenceKind.LOOT_OPENED, copy.what(), 1);
            }
            return false;
        }
        BlockPos at = positionOf(who, menu);
        boolean store = isStore(menu);
        String what = body ? BODY : idOf(who.m_9236_().m_8055_(at)); // the body, not the block it lies on
        // A page opened from an already-open body is not counted again as an opening, yet its
        // contents are still tracked below.
        boolean moved = opening && record(who, who.m_9236_(), at, store ? OffenceKind.CONTAINER_OPENED : OffenceKind.WORKSTATION_USED, what, 1);
        if (store && held(who.m_9236_(), at)) {
            heldOnOpen.put(who.m_20148_(), contentsOf(menu, who.m_9236_()));
            look(who.m_20148_(), LandService.dimensionOf(who.m_9236_()) + "@" + at.m_121878_());
        }
        return moved;
    }

    /** Files the items taken from or put into a store since it was opened. */
    public boolean containerClosed(ServerPlayer who, AbstractContainerMenu menu) {
        UUID left = openBody.remove(who.m_20148_());
        if (left != null) {
            // Lets a page opened from this body on the same tick be read as the same body.
            paging.put(who.m_20148_(), new Reach(left, who.f_8924_.m_129921_()));
        }
        Map<String, Kept> before = heldOnOpen.remove(who.m_20148_());
        // Called before the null check so the player's view is cleared even for menus whose
        // contents were not tracked.
        boolean shared = stopLooking(who.m_20148_());
        if (before == null) {
            return false;
        }
        Map<String, Kept> after = contentsOf(menu, who.m_9236_());
        BlockPos at = positionOf(who, menu);
        // Keys from before come first, then items that only appeared after, so each kind is
        // compared once.
        List<String> seen = new ArrayList<>(before.keySet());
        for (String item : after.keySet()) {
            if (!before.containsKey(item)) {
                seen.add(item);
            }
        }
        Actor actor = Actors.of(who);
        String dimension = LandService.dimensionOf(who.m_9236_());
        boolean moved = false;
        for (String item : seen) {
            Kept was = before.get(item);
            Kept is = after.get(item);
            // Positive means items were put in, negative taken; e.g. 10 on open and 4 on close
            // gives -6, filed as six taken.
            int shift = (is == null ? 0 : is.count()) - (was == null ? 0 : was.count());
            if (shift == 0) {
                continue;
            }
            // When an item was fully removed only the before sample exists, and when newly added
            // only the after one, so whichever is present names the item.
            ItemStack sample = (was != null ? was : is).sample();
            byte[] whole = Vanilla.plain(sample) ? null : bytesOf(Vanilla.itemTag(sample, who.m_9236_()));
            // Flag 2 marks a store someone else had open at the same time.
            moved |= write(actor, who, dimension, at.m_123341_(), at.m_123342_(), at.m_123343_(),
                    shift < 0 ? OffenceKind.ITEM_TAKEN : OffenceKind.ITEM_PUT, idOf(sample), Math.abs(shift),
                    "", "", whole, shared ? 2 : 0, true);
        }
        return moved;
    }

    /** A sample stack and the count held of its kind. */
    private record Kept(ItemStack sample, int count) {}
    /** The players looking into each place. */
    private final Map<String, Set<UUID>> viewers = new HashMap<>();
    /** Which place each player has open, if any. */
    private final Map<UUID, String> openPlace = new HashMap<>();
    /** Players who shared a place with someone else while looking. */
    private final Set<UUID> sharedView = new HashSet<>();

    /** Marks a player as looking into a place. */
    private void look(UUID who, String place) {
        // Leaving any earlier place first keeps each player in at most one viewer set.
        stopLooking(who);
        Set<UUID> there = viewers.computeIfAbsent(place, key -> new HashSet<>());
        there.add(who);
        openPlace.put(who, place);
        // Everyone present is marked once two or more look in, and the mark lasts until each of
        // them stops looking, even if the others leave first.
        if (there.size() > 1) {
            sharedView.addAll(there);
        }
    }

    /** Stops a player looking; returns whether anyone else shared the place meanwhile. */
    private boolean stopLooking(UUID who) {
        String place = openPlace.remove(who);
        if (place != null) {
            Set<UUID> there = viewers.get(place);
            if (there != null) {
                there.remove(who);
                if (there.isEmpty()) {
                    viewers.remove(place);
                }
            }
        }
        // Returns whether this player was marked, and clears the mark at the same time.
        return sharedView.remove(who);
    }

    /** Settles a player's pending use now. */
    public boolean settleTouch(ServerPlayer who) {
        Touch touch = touched.remove(who.m_20148_());
        return touch != null && outcomeOf(who, touch);
    }

    /** A player interacted with an entity: containers and corpses are remembered for the menu they open. */
    public void reachedForEntity(ServerPlayer who, Entity target) {
        handled(who, target);
        if (target instanceof Container) {
            reached.put(who.m_20148_(), target.m_20183_());
            return;
        }
        // String.valueOf guards against a null id from the registry.
        if (!BODY.equals(String.valueOf(BuiltInRegistries.f_256780_.m_7981_(target.m_6095_())))) {
            return;
        }
        reached.put(who.m_20148_(), target.m_20183_());
        bodies.put(who.m_20148_(), new Reach(deadIn(target), who.f_8924_.m_129921_()));
    }

    /** The player whose corpse this is, or {@link #NOBODY}. */
    private static UUID deadIn(Entity body) {
        CompoundTag death = body.m_20240_(new CompoundTag()).m_128469_("Death");
        // A corpse without a player id is filed under NOBODY.
        return death.m_128403_("PlayerUuid") ? death.m_128342_("PlayerUuid") : NOBODY;
    }

    /** Drops everything kept for a player. */
    public void forget(UUID who) {
        heldOnOpen.remove(who);
        bodies.remove(who);
        openBody.remove(who);
        paging.remove(who);
        reached.remove(who);
        touched.remove(who);
        hands.remove(who);
        signs.remove(who);
        stopLooking(who);
    }

    /** Files a player catching an entity, where it was taken, uncharged. */
    public boolean caught(ServerPlayer who, Entity victim) {
        return filed(who, victim.m_9236_(), victim.m_20183_(), OffenceKind.PLAYER_CAUGHT, BuiltInRegistries.f_256780_.m_7981_(victim.m_6095_()).toString(), 1);
    }

    /** Files a player killing an entity. */
    public boolean killed(ServerPlayer who, Entity victim) {
        return killed(Actors.of(who), who, victim);
    }

    /** Files a kill by any actor; monsters are not filed, and killing a player is never charged. */
    public boolean killed(Actor actor, ServerPlayer hand, Entity victim) {
        if (actor == null || victim instanceof Monster) {
            return false;
        }
        String what = BuiltInRegistries.f_256780_.m_7981_(victim.m_6095_()).toString();
        OffenceKind kind = victim instanceof ServerPlayer ? OffenceKind.KILL
                : victim instanceof net.minecraft.world.entity.decoration.ArmorStand ? OffenceKind.DECOR_BROKEN : OffenceKind.MOB_KILLED;
        // A kill of a player is filed but never charged, and no hand is passed so no visit can
        // follow.
        boolean charged = !(victim instanceof ServerPlayer) && actor.hands();
        return write(actor, charged ? hand : null, LandService.dimensionOf(victim.m_9236_()), victim.m_146903_(), victim.m_146904_(), victim.m_146907_(), kind, what, 1, charged);
    }

    /** Files a player breaking a decorative entity. */
    public boolean decorBroken(ServerPlayer who, Entity what) {
        return record(who, what.m_9236_(), what.m_20183_(), OffenceKind.DECOR_BROKEN, BuiltInRegistries.f_256780_.m_7981_(what.m_6095_()).toString(), 1);
    }

    /** The namespaced id of a block. */
    private static String idOf(BlockState state) {
        return BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
    }

    /** The namespaced id of a stack's item. */
    private static String idOf(ItemStack stack) {
        return BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
    }

    /** Where a menu stands: the reached position within eight blocks, else a slot's block or entity, else the player. */
    private BlockPos positionOf(ServerPlayer who, AbstractContainerMenu menu) {
        BlockPos reachedFor = reached.get(who.m_20148_());
        // Eight blocks squared is 64; the reached position is used only while the player stands
        // within that distance of it, so a stale click far away falls through to the menu's own
        // slots.
        if (reachedFor != null && reachedFor.m_123331_(who.m_20183_()) <= 8 * 8) {
            return reachedFor;
        }
        for (Slot slot : menu.f_38839_) {
            if (slot.f_40218_ instanceof BlockEntity block) {
                return block.m_58899_();
            }
            if (slot.f_40218_ instanceof Entity carried) {
                return carried.m_20183_();
            }
        }
        return who.m_20183_();
    }

    /** Whether a menu holds only the player's own things: their inventory, a horse, an owned entity, or their ender chest. */
    private static boolean ownThings(ServerPlayer who, AbstractContainerMenu menu) {
        // The player's own inventory menu and horse menus are never filed.
        if (menu == who.f_36095_ || menu instanceof HorseInventoryMenu) {
            return true;
        }
        for (Slot slot : menu.f_38839_) {
            // An owned entity counts as own things as soon as any slot belongs to it, before the
            // slot scan below.
            if (slot.f_40218_ instanceof OwnableEntity owned && who.m_20148_().equals(owned.m_21805_())) {
                return true;
            }
        }
        // Any slot backed by something other than the player's inventory or ender chest makes the
        // menu not the player's own; a menu with no slots counts as own.
        for (Slot slot : menu.f_38839_) {
            Container held = slot.f_40218_;
            if (held instanceof Inventory || held instanceof PlayerEnderChestContainer) {
                continue;
            }
            return false;
        }
        return true;
    }

    /** Whether a menu is a store whose contents are watched: a corpse, a lectern, or any menu backed by a block, entity or double chest. */
    private static boolean isStore(AbstractContainerMenu menu) {
        if (isBody(menu) || menu instanceof LecternMenu) {
            return true;
        }
        for (Slot slot : menu.f_38839_) {
            Container held = slot.f_40218_;
            if (held instanceof Inventory) {
                continue; // the player's own inventory
            }
            if (held instanceof BlockEntity || held instanceof CompoundContainer || held instanceof Entity) {
                return true;
            }
        }
        return false;
    }

    /** Whether a menu is one of the corpse menus. */
    private static boolean isBody(AbstractContainerMenu menu) {
        String id = menuId(menu);
        return BODY_MENU.equals(id) || BODY_PAGE.equals(id);
    }

    /** A menu type's registry id, or empty when it has none. */
    private static String menuId(AbstractContainerMenu menu) {
        MenuType<?> type;
        try {
            type = menu.m_6772_();
        } catch (UnsupportedOperationException untyped) {
            return "";
        }
        ResourceLocation id = BuiltInRegistries.f_256818_.m_7981_(type);
        return id == null ? "" : id.toString();
    }

    /** A menu's items outside the player's inventory, by kind; corpses are read from their containers. */
    private static Map<String, Kept> contentsOf(AbstractContainerMenu menu, Level level) {
        if (isBody(menu)) {
            return backingContentsOf(menu, level);
        }
        Map<String, Kept> held = new LinkedHashMap<>();
        for (Slot slot : menu.f_38839_) {
            if (slot.f_40218_ instanceof Inventory) {
                continue;
            }
            keep(held, slot.m_7993_(), level);
        }
        return held;
    }

    /**
     * The items in a menu's backing containers, each container read once in full, the player's
     * inventory skipped.
     */
    private static Map<String, Kept> backingContentsOf(AbstractContainerMenu menu, Level level) {
        Map<String, Kept> held = new LinkedHashMap<>();
        Set<Container> read = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Slot slot : menu.f_38839_) {
            Container store = slot.f_40218_;
            // A container spanning many slots is read in full once; the identity set compares by
            // reference, so equal-looking containers are still read separately.
            if (store instanceof Inventory || !read.add(store)) {
                continue; // the player's inventory, or a container already read
            }
            for (int index = 0; index < store.m_6643_(); index++) {
                keep(held, store.m_8020_(index), level);
            }
        }
        return held;
    }


    /** Adds a stack to the counts by kind; stacks carrying data are keyed by their tag as well. */
    private static void keep(Map<String, Kept> held, ItemStack stack, Level level) {
        if (stack.m_41619_()) {
            return;
        }
        String key = idOf(stack);
        if (!Vanilla.plain(stack)) {
            // The tag is read from a copy with count 1, so two stacks of the same item and data
            // give the same key whatever their sizes.
            CompoundTag one = Vanilla.itemTag(stack.m_255036_(1), level);
            key = key + "#" + (one == null ? "" : one.toString());
        }
        Kept was = held.get(key);
        // The first stack seen becomes the sample; later stacks only add to its count.
        held.put(key, was == null ? new Kept(stack.m_255036_(1), stack.m_41613_())
                : new Kept(was.sample(), was.count() + stack.m_41613_()));
    }

    /** The number of items in a container block. */
    private static int countIn(Level level, BlockPos at) {
        if (level.m_7702_(at) instanceof Container box) {
            int total = 0;
            for (int slot = 0; slot < box.m_6643_(); slot++) {
                total += box.m_8020_(slot).m_41613_();
            }
            return total;
        }
        return 0;
    }
}
