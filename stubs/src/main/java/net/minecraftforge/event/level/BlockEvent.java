// Stand-in for Forge's net.minecraftforge.event.level.BlockEvent and the nested block events Polis handles.
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class BlockEvent extends Event {

    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /** A player is about to break the block; state is the block being broken. */
    @Cancelable
    public static class BreakEvent extends BlockEvent {

        private final Player player;

        public BreakEvent(LevelAccessor level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }
    }

    /** A block was placed at the snapshot's position; the snapshot holds what it replaced. entity may be null. */
    @Cancelable
    public static class EntityPlaceEvent extends BlockEvent {

        private final BlockSnapshot snapshot;
        private final Entity entity;

        public EntityPlaceEvent(BlockSnapshot snapshot, BlockState placedBlock, Entity entity) {
            super(snapshot.getLevel(), snapshot.getPos(), placedBlock);
            this.snapshot = snapshot;
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }

        public BlockSnapshot getBlockSnapshot() {
            return snapshot;
        }

        public BlockState getPlacedBlock() {
            return getState();
        }
    }

    /** One placement that set several blocks (a door, a bed); the first snapshot is the primary position. */
    @Cancelable
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {

        private final List<BlockSnapshot> snapshots;

        public EntityMultiPlaceEvent(List<BlockSnapshot> snapshots, BlockState placedBlock, Entity entity) {
            super(snapshots.get(0), placedBlock, entity);
            this.snapshots = List.copyOf(snapshots);
        }

        public List<BlockSnapshot> getReplacedBlockSnapshots() {
            return snapshots;
        }
    }

    /** An entity falling on farmland is about to turn it to dirt. */
    @Cancelable
    public static class FarmlandTrampleEvent extends BlockEvent {

        private final Entity entity;

        public FarmlandTrampleEvent(LevelAccessor level, BlockPos pos, BlockState state, Entity entity) {
            super(level, pos, state);
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }
    }

    /** Flowing fluid turns the block at pos into newState (lava into cobblestone, say). */
    public static class FluidPlaceBlockEvent extends BlockEvent {

        private final BlockState originalState;

        public FluidPlaceBlockEvent(LevelAccessor level, BlockPos pos, BlockState originalState, BlockState newState) {
            super(level, pos, newState);
            this.originalState = originalState;
        }

        public BlockState getOriginalState() {
            return originalState;
        }

        /**
         * Fixed here, while Forge's event lets listeners replace the new state.
         */
        public BlockState getNewState() {
            return getState();
        }
    }

    /** A tool changes a block (axe strips, hoe tills...); simulated ones are only checks. player may be null. */
    @Cancelable
    public static class BlockToolModificationEvent extends BlockEvent {

        private final Player player;
        private final boolean simulated;
        private final BlockState finalState;

        public BlockToolModificationEvent(LevelAccessor level, BlockPos pos, BlockState originalState, Player player,
                BlockState finalState, boolean simulated) {
            super(level, pos, originalState);
            this.player = player;
            this.finalState = finalState;
            this.simulated = simulated;
        }

        public Player getPlayer() {
            return player;
        }

        public boolean isSimulated() {
            return simulated;
        }

        /**
         * Fixed here, while Forge lets listeners change the final state.
         */
        public BlockState getFinalState() {
            return finalState;
        }
    }
}
