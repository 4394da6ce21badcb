// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket: only what Polis
// calls. Holds the position and the state the client is told.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class ClientboundBlockUpdatePacket implements Packet<Object> {

    /**
     * Keeps neither argument; Minecraft's packet stores both the position and the state.
     */
    public ClientboundBlockUpdatePacket(BlockPos pos, BlockState state) {
    }

    public ClientboundBlockUpdatePacket(BlockGetter level, BlockPos pos) { this(pos, level.m_8055_(pos)); }

}
