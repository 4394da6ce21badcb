// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockState: only what Polis calls.
// States are interned by their block, so equal states are the same object, as in vanilla.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner, Map<String, String> values) { super(owner, values); }

    @Override public String toString() {
        return "Block{" + m_60734_() + "}" + (values().isEmpty() ? "" : values().toString());
    }
}
