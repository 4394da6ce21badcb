// Lootr's stand-in (see Lootr.java): its personal loot boxes (chest, trapped chest, barrel, shulker box). Opening one
// shows the player his own copy of it; the box keeps its table and who has opened it.
package net.lordedex.stubs.lootr;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import noobanidus.mods.lootr.api.blockentity.ILootBlockEntity;
import noobanidus.mods.lootr.data.DataStorage;

public final class LootBox extends Block {

    public LootBox() {
        super(new MapColor(13, 0x8F7748), true);
        withBlockEntity(Entity::new);
    }

    /** use: the player's own copy opens, rolled on his first open. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!(player instanceof ServerPlayer opener) || !(level.m_7702_(pos) instanceof Entity box)) return InteractionResult.PASS;
        Copies.Copy copy = DataStorage.getInstanceUuid((ServerLevel) level, pos, box.getTileId())
                .of(opener.m_20148_(), box.getTable());
        box.getOpeners().add(opener.m_20148_());
        box.m_6596_();
        opener.m_5893_((id, inventory, who) -> {
            AbstractContainerMenu menu = new AbstractContainerMenu(null, id) {};
            for (int slot = 0; slot < copy.m_6643_(); slot++) menu.m_38897_(new Slot(copy, slot, 0, 0));
            return menu;
        });
        return InteractionResult.CONSUME;
    }

    /** The box itself: its id, its table and its openers; the items are in the copies. */
    public static final class Entity extends RandomizableContainerBlockEntity implements ILootBlockEntity {
        private final UUID tileId = UUID.randomUUID();
        private final Set<UUID> openers = new LinkedHashSet<>();

        public Entity(BlockPos pos, BlockState state) {
            super(pos, state, 27);
        }

        @Override public UUID getTileId() { return tileId; }

        @Override public ResourceLocation getTable() { return lootTable; }

        @Override public Set<UUID> getOpeners() { return openers; }

        /** The host draws no blocks, so no player nearby is sent the box's look. */
        @Override public void updatePacketViaState() {}
    }
}
