// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.SignBlockEntity: a type only.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    public SignBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }
}
