// Stand-in for Minecraft 1.20.1's net.minecraft.server.network.ServerGamePacketListenerImpl: only what Polis calls.
// Packets "sent" to the player are kept in order for a host to read.
package net.minecraft.server.network;

import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final List<Packet<?>> sent = Collections.synchronizedList(new ArrayList<>());

    /**
     * The player is ignored; Minecraft's listener keeps it.
     */
    public ServerGamePacketListenerImpl(ServerPlayer player) {}

    /** send */
    public void m_9829_(Packet<?> packet) { sent.add(packet); }
}
