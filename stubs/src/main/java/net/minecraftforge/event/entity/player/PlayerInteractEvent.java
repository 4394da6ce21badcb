// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerInteractEvent: a player uses a hand on the world.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

public class PlayerInteractEvent extends PlayerEvent {

    private final BlockPos pos;
    private final Direction face;
    private final ItemStack stack;

    /** pos is the block used, or the player's or target's position; face may be null; stack is the item in the hand used. */
    public PlayerInteractEvent(Player player, BlockPos pos, Direction face, ItemStack stack) {
        super(player);
        this.pos = pos;
        this.face = face;
        this.stack = stack;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Direction getFace() {
        return face;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    /** The player's own level. */
    public Level getLevel() {
        return getEntity().m_9236_();
    }

    @Cancelable
    public static class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(Player player, BlockPos pos, Direction face, ItemStack stack) {
            super(player, pos, face, stack);
        }
    }

    @Cancelable
    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(Player player, ItemStack stack) {
            super(player, player.m_20183_(), null, stack);
        }
    }

    @Cancelable
    public static class EntityInteract extends PlayerInteractEvent {

        private final Entity target;

        public EntityInteract(Player player, Entity target, ItemStack stack) {
            super(player, target.m_20183_(), null, stack);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }

    /** Use on a particular spot of an entity (armour stands, item frames). */
    @Cancelable
    public static class EntityInteractSpecific extends PlayerInteractEvent {

        private final Entity target;

        /**
         * Unlike Forge's event, this one carries no local hit position on the target.
         */
        public EntityInteractSpecific(Player player, Entity target, ItemStack stack) {
            super(player, target.m_20183_(), null, stack);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }
}
