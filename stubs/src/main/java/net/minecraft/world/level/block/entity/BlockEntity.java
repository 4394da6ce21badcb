// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntity: only what Polis calls.
// The level makes one when a block that carries one is placed.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;
    /** How many times it was marked changed (vanilla then saves its chunk). */
    public int changes;

    /**
     * Drops the state and has no type; vanilla keeps both.
     */
    protected BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.m_7949_();
    }

    /** getBlockPos */
    public BlockPos m_58899_() { return worldPosition; }

    /** getLevel: null until placed. */
    public Level m_58904_() { return level; }

    /** setLevel */
    public void m_142339_(Level level) { this.level = level; }

    /** setChanged */
    public void m_6596_() { changes++; }

    /** setRemoved */
    public void m_7651_() {}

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
