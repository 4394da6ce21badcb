package net.lordedex;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.lordedex.client.AdvancementBook;

/**
 * Thin shims over vanilla Minecraft, so the rest of Polis has one spelling
 * for each of these operations.
 */
public final class Vanilla {

    /**
     * Degrees-to-radians factor, pi / 180.
     */
    private static final float RADIANS = 0.017453292F;

    private Vanilla() {}

    /** A {@code polis:} resource location. */
    public static ResourceLocation id(String path) {
        return new ResourceLocation("polis", path);
    }

    /** True when a stack carries no NBT tag. */
    public static boolean plain(ItemStack stack) {
        return !stack.m_41782_();
    }

    /** The vanilla stack ceiling for an item. */
    public static int maxStack(Item item) {
        return item.m_41459_();
    }

    // --- Rendering ---

    /** Blits one of the Polis-owned 16px icons by name. */
    public static void icon(GuiGraphics graphics, String name, int x, int y) {
        graphics.m_280411_(id("textures/gui/sprites/icon/" + name + ".png"), x, y, 16, 16, 0.0F, 0.0F, 16, 16, 16, 16);
    }

    /**
     * Height of the client hud's stacked bars on the busier side.
     * 0 when the hud is not Forge's.
     */
    public static int hudBars() {
        Minecraft client = Minecraft.m_91087_();
        // Forge tracks how high the left and right status bars are stacked; the taller side is
        // returned so overlays clear both.
        if (client.f_91065_ instanceof ForgeGui gui) {
            return Math.max(gui.leftHeight, gui.rightHeight);
        }
        return 0;
    }

    // --- Resources ---

    /** The Forge {@code #forge:ingots/<metal>} item tag. */
    public static TagKey<Item> ingotTag(String metal) {
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", "ingots/" + metal));
    }

    /** The sound a toll plays. */
    public static SoundEvent tollClick() {
        return SoundEvents.f_12444_;
    }

    /** Where a player's eye is aimed, within the Forge block reach. */
    public static net.minecraft.world.phys.BlockHitResult aimedAt(net.minecraft.server.level.ServerPlayer who,
            net.minecraft.world.level.Level level, net.minecraft.world.level.ClipContext.Fluid through) {
        float pitch = who.m_146909_();
        float yaw = who.m_146908_();
        net.minecraft.world.phys.Vec3 eye = who.m_146892_();
        // The vanilla ray: reach along the player's facing.
        float cosYaw = net.minecraft.util.Mth.m_14089_(-yaw * 0.017453292F - 3.1415927F);
        float sinYaw = net.minecraft.util.Mth.m_14031_(-yaw * 0.017453292F - 3.1415927F);
        float cosPitch = -net.minecraft.util.Mth.m_14089_(-pitch * 0.017453292F);
        float sinPitch = net.minecraft.util.Mth.m_14031_(-pitch * 0.017453292F);
        // Half a block past the Forge block-reach attribute; with a reach of 4.5 the ray runs 5.0
        // blocks from the eye.
        double reach = who.m_21133_(net.minecraftforge.common.ForgeMod.BLOCK_REACH.get()) + 0.5D;
        // Each component is the facing vector scaled by reach; looking straight ahead at pitch 0
        // gives a vertical offset of 0.
        net.minecraft.world.phys.Vec3 end = eye.m_82520_(sinYaw * cosPitch * reach,
                sinPitch * reach, cosYaw * cosPitch * reach);
        // OUTLINE clips against block selection shapes; the caller picks whether fluids stop the
        // ray.
        return level.m_45547_(new net.minecraft.world.level.ClipContext(eye, end,
                net.minecraft.world.level.ClipContext.Block.OUTLINE, through, who));
    }

    // --- Plumbing ---

    /** Shutdown hook for the HTTP client; there is nothing to release. */
    public static void stop(java.net.http.HttpClient client) {
    }

    /** Completes a vanilla advancement criterion for the player. */
    public static void award(net.minecraft.server.level.ServerPlayer who,
            ResourceLocation advancement, String criterion) {
        // An unknown advancement id is ignored rather than failing.
        net.minecraft.advancements.Advancement found = who.f_8924_.m_129889_().m_136041_(advancement);
        if (found != null) {
            who.m_8960_().m_135988_(found, criterion);
        }
    }

    /** A vanilla skull item carrying {@code profile} as its owner. */
    public static ItemStack head(com.mojang.authlib.GameProfile profile) {
        ItemStack head = new ItemStack(net.minecraft.world.item.Items.f_42680_);
        // The profile is written under the SkullOwner key the vanilla skull reads.
        head.m_41784_().m_128365_("SkullOwner", net.minecraft.nbt.NbtUtils.m_129230_(new net.minecraft.nbt.CompoundTag(), profile));
        return head;
    }

    /** Plants a vanilla loot-table reference, a full id, in a container block entity. True if it was one. */
    public static boolean loot(net.minecraft.world.level.block.entity.BlockEntity box, String table, long seed) {
        if (box instanceof net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity fillable) {
            fillable.m_59626_(new ResourceLocation(table), seed);
            return true;
        }
        return false;
    }

    /** Clears a container's loot-table reference and marks it changed. */
    public static void unloot(net.minecraft.world.level.block.entity.BlockEntity box) {
        if (box instanceof net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity fillable) {
            // A null table clears the reference; marking the entity changed makes the cleared
            // state get saved.
            fillable.m_59626_(null, 0L);
            fillable.m_6596_();
        }
    }

    /** The skin texture for a profile. */
    public static ResourceLocation skinOf(com.mojang.authlib.GameProfile profile) {
        return net.minecraft.client.Minecraft.m_91087_().m_91109_().m_240306_(profile);
    }

    /** The skin texture of a connected player. */
    public static ResourceLocation skinOf(net.minecraft.client.multiplayer.PlayerInfo info) {
        return info.m_105337_();
    }

    /** The default skin texture for a uuid - Alex or Steve. */
    public static ResourceLocation defaultSkin(java.util.UUID id) {
        return net.minecraft.client.resources.DefaultPlayerSkin.m_118627_(id);
    }

    /** A profile with its textures filled in, or null. */
    public static com.mojang.authlib.GameProfile filledProfile(java.util.UUID id, String name) {
        var textures = net.minecraft.client.Minecraft.m_91087_().m_91108_()
                .fillProfileProperties(new com.mojang.authlib.GameProfile(id, name == null ? "" : name), true);
        // Null unless the filled profile actually carries textures, so callers can fall back to a
        // default skin.
        return textures != null && textures.getProperties().containsKey("textures")
                ? textures : null;
    }

    /** The advancements a namespace has completed on this client. */
    public static java.util.Set<ResourceLocation> earned(String namespace) {
        return AdvancementBook.earned(namespace);
    }

    /** True when an entity is a fake player. */
    public static boolean fake(net.minecraft.world.entity.Entity entity) {
        return entity instanceof net.minecraftforge.common.util.FakePlayer;
    }

    /** NBT of a block entity, or null when it has no level. */
    public static net.minecraft.nbt.CompoundTag beTag(net.minecraft.world.level.block.entity.BlockEntity block) {
        // Without a level the full save is not attempted and null is returned.
        return block.m_58904_() == null ? null : block.m_187480_();
    }

    /** NBT of a stack - null for the empty stack. */
    public static net.minecraft.nbt.CompoundTag itemTag(ItemStack stack, net.minecraft.world.level.Level level) {
        // The level argument is not used; the stack is saved to fresh NBT.
        return stack.m_41619_() ? null : stack.m_41739_(new net.minecraft.nbt.CompoundTag());
    }

    /** A stack as text - its vanilla NBT, or "" for the empty stack. */
    public static String stackText(ItemStack stack, net.minecraft.core.RegistryAccess registries) {
        // Empty stacks become "" so stackOf can turn them back into the empty stack.
        return stack.m_41619_() ? "" : stack.m_41739_(new net.minecraft.nbt.CompoundTag()).toString();
    }

    /** The stack a stored form names; empty when there is none or it cannot be read. */
    public static ItemStack stackOf(String text, net.minecraft.core.RegistryAccess registries) {
        // Null and "" both map to the empty stack, matching what stackText writes for it.
        if (text == null || text.isEmpty()) {
            return ItemStack.f_41583_;
        }
        try {
            return ItemStack.m_41712_(net.minecraft.nbt.TagParser.m_129359_(text));
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException unreadable) {
            return ItemStack.f_41583_;
        }
    }
}
