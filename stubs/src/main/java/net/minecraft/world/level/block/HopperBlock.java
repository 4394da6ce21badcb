// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.HopperBlock: its facing, down by default.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;

public class HopperBlock extends Block {
    /** FACING: where the hopper feeds. */
    public static final DirectionProperty f_54021_ = new DirectionProperty("facing");

    public HopperBlock(MapColor mapColor) {
        super(mapColor, true);
        withBlockEntity(HopperBlockEntity::new);
    }

    @Override public BlockState m_49966_() { return state(Map.of(f_54021_.m_61708_(), "down")); }
}
