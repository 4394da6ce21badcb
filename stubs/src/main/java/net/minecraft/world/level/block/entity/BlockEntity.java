// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntity: only what Polis calls.
// Place one with Level.m_151523_ (setBlockEntity).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    protected boolean remove;
    /** How many times it was marked changed (vanilla then saves its chunk). */
    public int changes;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.m_7949_();
        this.blockState = state;
    }

    /** getBlockPos */
    public BlockPos m_58899_() { return worldPosition; }

    /** getBlockState */
    public BlockState m_58900_() { return blockState; }

    /** getLevel: null until placed. */
    public Level m_58904_() { return level; }

    /** setLevel */
    public void m_142339_(Level level) { this.level = level; }

    /** setChanged */
    public void m_6596_() { changes++; }

    /** setRemoved */
    public void m_7651_() { remove = true; }

    /** isRemoved */
    public boolean m_58901_() { return remove; }

    /** load */
    public void m_142466_(CompoundTag tag) {}

    /** saveAdditional */
    protected void m_183515_(CompoundTag tag) {}

    /** saveWithoutMetadata: what saveAdditional writes, without id or position. */
    public CompoundTag m_187480_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }
}
