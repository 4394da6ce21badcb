// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.coordinates.Coordinates: three coordinates as
// typed, each absolute or relative (~) to the source's position.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record Coordinates(double x, boolean relX, double y, boolean relY, double z, boolean relZ) {
    /** The block at these coordinates, seen from the source. */
    public BlockPos blockPos(CommandSourceStack source) {
        Vec3 at = source.m_81371_();
        return BlockPos.m_274561_(relX ? at.f_82479_ + x : x, relY ? at.f_82480_ + y : y, relZ ? at.f_82481_ + z : z);
    }
}
