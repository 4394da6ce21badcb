package net.lordedex.server;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.lordedex.PolisMod;
import net.lordedex.Vanilla;

/**
 * Personal loot: the adapter to Lootr, which gives every player their own copy of a loot box.
 * Lootr is looked up by name, so Polis runs the same without it and {@link #present()} is then
 * false. The class loads on the client too, where only {@code present()} is asked.
 *
 * <p>Every call into Lootr is guarded: a Lootr that answers differently makes the call do nothing.
 */
public final class PersonalLoot {

    /**
     * The class names are kept as strings and looked up at run time, so this class loads without
     * Lootr.
     */
    private static final String BOX_API = "noobanidus.mods.lootr.api.blockentity.ILootBlockEntity";
    private static final String CART_API = "noobanidus.mods.lootr.api.entity.ILootCart";
    private static final String COPY_API = "noobanidus.mods.lootr.api.inventory.ILootrInventory";
    /** Where Lootr keeps the players' copies, per box. */
    private static final String STORAGE = "noobanidus.mods.lootr.data.DataStorage";
    /** SavedData.setDirty, on a box's stored copies. */
    private static final String SET_DIRTY = "m_77762_";

    /** The vanilla containers a cache may be, and the personal box each becomes. */
    private static final Map<String, String> PERSONAL_FORM = Map.of(
            "minecraft:chest", "lootr:lootr_chest",
            "minecraft:trapped_chest", "lootr:lootr_trapped_chest",
            "minecraft:barrel", "lootr:lootr_barrel",
            "minecraft:shulker_box", "lootr:lootr_shulker");

    /**
     * Volatile, so a thread that reads a non-null adapter also sees its fields set.
     */
    private static volatile PersonalLoot installed;

    /** Lootr's types, each null when not there. */
    private final Class<?> boxType;
    private final Class<?> cartType;
    private final Class<?> copyType;
    private final Class<?> storage;

    /**
     * A personal box: its Lootr id (the key of the drift book), where it stands, whether it may
     * drift back, and the block entity or cart that holds it.
     */
    public record Box(String id, BlockPos origin, boolean renewable, Object holder) {
        /** A registered cache is rolled on this form: its rolls are recorded but it never drifts. */
        public Box fixed() {
            return new Box(id, origin, false, holder);
        }
    }

    /** A player's copy shown by a menu: where its box stands and what the box is. */
    public record Copy(BlockPos at, String what) {}

    private PersonalLoot() {
        boxType = find(BOX_API);
        cartType = find(CART_API);
        copyType = find(COPY_API);
        storage = find(STORAGE);
        if (boxType != null) PolisMod.LOGGER.info("Polis: Lootr found, dark loot is personal and drifts back.");
    }

    /** The adapter, looked up once; never null. */
    public static PersonalLoot installed() {
        PersonalLoot found = installed;
        if (found == null) {
            // The second check under the lock makes sure only one adapter is ever built.
            synchronized (PersonalLoot.class) {
                if (installed == null) installed = new PersonalLoot();
                found = installed;
            }
        }
        return found;
    }

    public boolean present() {
        return boxType != null;
    }

    /** The personal copy the menu shows, or null when it shows none. */
    public Copy copyOn(AbstractContainerMenu menu, Level level) {
        if (copyType == null || menu == null) return null;
        // Only the first slot whose container is a Lootr copy decides; if neither its place nor
        // its cart is read, the answer is null.
        for (Slot slot : menu.f_38839_) {
            Object copy = slot.f_40218_;
            if (!copyType.isInstance(copy)) continue;
            try {
                if (call(copy, "getPos") instanceof BlockPos at) {
                    // For a box, what is the registry id of the block standing at its place.
                    return new Copy(at, BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(at).m_60734_()).toString());
                }
                // A cart's copy has no block; it stands where the cart is.
                if (call(copy, "getEntity", level) instanceof Entity cart) {
                    // For a cart's copy, what is the cart's entity type id.
                    return new Copy(cart.m_20183_(), BuiltInRegistries.f_256780_.m_7981_(cart.m_6095_()).toString());
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unlike) {
                return null;
            }
            return null;
        }
        return null;
    }

    public boolean isPersonal(BlockEntity entity) {
        return boxType != null && boxType.isInstance(entity);
    }

    /**
     * Turns the vanilla container at the place into a personal box of the same shape. The old
     * one's table and contents are cleared first, so replacing it neither rolls nor drops loot.
     */
    public boolean convert(Level level, BlockPos at) {
        if (!present()) return false;
        BlockState was = level.m_8055_(at);
        // Only the four vanilla forms above convert; any other block gives false.
        String form = PERSONAL_FORM.get(BuiltInRegistries.f_256975_.m_7981_(was.m_60734_()).toString());
        ResourceLocation id = form == null ? null : ResourceLocation.m_135820_(form);
        // False when Lootr has not registered that personal block.
        if (id == null || !BuiltInRegistries.f_256975_.m_7804_(id)) return false;
        BlockEntity old = level.m_7702_(at);
        // Unlooting and emptying must come before the block is replaced; otherwise the replacement
        // could roll the table or drop the contents.
        if (old != null) Vanilla.unloot(old);
        if (old instanceof Container contents) contents.m_6211_();
        return level.m_7731_(at, BuiltInRegistries.f_256975_.m_7745_(id).m_152465_(was), 3);
    }

    /** Rolls the box anew for everyone: every copy goes, and nobody has opened it. */
    public void refresh(Level level, BlockEntity entity) {
        if (!isPersonal(entity)) return;
        try {
            // The stored copies are found by the box's own tile id.
            Object copies = copies(level, entity.m_58899_(), call(entity, "getTileId"), "getInstanceUuid");
            if (copies != null) {
                call(copies, "clear");
                // Marked dirty after clearing, so the emptied copies are what gets saved.
                call(copies, SET_DIRTY);
            }
            // With the openers emptied, nobody counts as having opened the box.
            openers(entity).clear();
            shown(entity);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unlike) {
            PolisMod.LOGGER.warn("Polis: a personal box at {} could not be refreshed", entity.m_58899_(), unlike);
        }
    }

    /** Gives the box a loot table to roll each copy from. */
    public boolean arm(BlockEntity entity, String lootTable, long seed) {
        // Nothing is marked for saving when Vanilla.loot refuses.
        if (!Vanilla.loot(entity, lootTable, seed)) return false;
        entity.m_6596_();
        return true;
    }

    /** Opens the box for the player as if they had used it from that face. */
    public void open(ServerPlayer player, BlockPos at, Direction face) {
        Level level = player.m_9236_();
        level.m_8055_(at).m_60664_(level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(at), face, at, false));
    }

    public Box boxOf(BlockEntity entity) {
        if (!isPersonal(entity)) return null;
        try {
            Object id = call(entity, "getTileId");
            // A box with no table has nothing to roll again.
            return id == null ? null : new Box(id.toString(), entity.m_58899_(), call(entity, "getTable") != null, entity);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unlike) {
            return null;
        }
    }

    public Box boxOf(Entity entity) {
        if (cartType == null || !cartType.isInstance(entity)) return null;
        // A cart's id is its entity UUID, and a cart is always renewable.
        return new Box(entity.m_20148_().toString(), entity.m_20183_(), true, entity);
    }

    /** Whether the player holds a copy of the box: they have opened it. */
    public boolean holdsCopy(Box box, ServerPlayer player) {
        try {
            // Any failure counts as not holding a copy.
            return openers(box.holder()).contains(player.m_20148_());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unlike) {
            return false;
        }
    }

    /** Drops the player's copy, so their next look rolls a fresh one; false when it could not. */
    public boolean renew(Box box, ServerPlayer player) {
        Object holder = box.holder();
        UUID who = player.m_20148_();
        try {
            // Cart copies are found by the cart's UUID through getInstance. Block copies are found
            // by the box id read as a UUID; an id that is not a UUID throws and is caught below.
            Object copies = holder instanceof Entity cart
                    ? copies(cart.m_9236_(), null, cart.m_20148_(), "getInstance")
                    : copies(((BlockEntity) holder).m_58904_(), box.origin(), UUID.fromString(box.id()), "getInstanceUuid");
            if (copies == null) return false;
            // The order is: clear the copy, mark it dirty, forget the opener, then resend the
            // look.
            call(copies, "clearInventory", who);
            call(copies, SET_DIRTY);
            openers(holder).remove(who);
            shown(holder);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unlike) {
            PolisMod.LOGGER.warn("Polis: a personal box at {} could not be renewed", box.origin(), unlike);
            return false;
        }
    }

    private static Class<?> find(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable absent) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Set<UUID> openers(Object holder) throws ReflectiveOperationException {
        return (Set<UUID>) call(holder, "getOpeners");
    }

    /** Sends the box's opened look to those nearby and marks it for saving. */
    private static void shown(Object holder) throws ReflectiveOperationException {
        if (holder instanceof BlockEntity entity) {
            call(entity, "updatePacketViaState");
            entity.m_6596_();
        }
    }

    /**
     * The stored copies of one box. Lootr's storage has taken the level, the place and the id in
     * more than one arrangement, so the first method of the name whose parameters are all of these
     * is used.
     */
    private Object copies(Level level, BlockPos at, Object id, String name) throws ReflectiveOperationException {
        if (storage == null || level == null || id == null) return null;
        for (Method method : storage.getMethods()) {
            // Only static methods, since they are invoked with no target.
            if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers())) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                // Every UUID parameter gets the id; the id is passed as given.
                if (types[i] == UUID.class) args[i] = id;
                else if (types[i] == BlockPos.class && at != null) args[i] = at;
                else if (types[i].isInstance(level)) args[i] = level;
                else fits = false;
            }
            if (fits) return method.invoke(null, args);
        }
        return null;
    }

    /** Calls the public method of that name taking that many arguments. */
    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        // The first public method found on the runtime class, inherited ones included, with that
        // name and arity is called; argument types are not compared.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(target, args);
            }
        }
        // The callers catch this as a ReflectiveOperationException.
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }
}
