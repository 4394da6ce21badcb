// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.HopperBlockEntity: a five-slot store passing
// one item at a time into the store it faces and taking one from the store above. Only what Polis's mixins target;
// suckInItems takes the hopper itself where vanilla takes its Hopper view.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;

public class HopperBlockEntity extends RandomizableContainerBlockEntity {
    public HopperBlockEntity(BlockPos pos, BlockState state) { super(pos, state, 5); }

    /** ejectItems: one item into the store the hopper faces; whether one moved. */
    public static boolean m_155562_(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        return level.m_7702_(pos.m_121945_(state.m_61143_(HopperBlock.f_54021_))) instanceof Container into
                && move(hopper, into);
    }

    /** suckInItems: one item from the store above; whether one moved. */
    public static boolean m_155552_(Level level, HopperBlockEntity hopper) {
        // Dropped items above are not picked up, as vanilla does.
        return level.m_7702_(hopper.m_58899_().m_121945_(Direction.UP)) instanceof Container from && move(from, hopper);
    }

    /** The first item of {@code from} onto a like stack of {@code into} with room, or into an empty slot. */
    private static boolean move(Container from, Container into) {
        for (int out = 0; out < from.m_6643_(); out++) {
            ItemStack taken = from.m_8020_(out);
            if (taken.m_41619_()) continue;
            for (int in = 0; in < into.m_6643_(); in++) {
                ItemStack there = into.m_8020_(in);
                if (there.m_41619_()) {
                    into.m_6836_(in, taken.m_255036_(1));
                } else if (ItemStack.m_150942_(there, taken) && there.m_41613_() < there.m_41741_()) {
                    there.m_41769_(1);
                } else {
                    continue;
                }
                taken.m_41774_(1);
                from.m_6836_(out, taken.m_41613_() > 0 ? taken : ItemStack.f_41583_);
                return true;
            }
            // Only the first non-empty slot is tried; vanilla tries later ones too.
            return false;
        }
        return false;
    }
}
