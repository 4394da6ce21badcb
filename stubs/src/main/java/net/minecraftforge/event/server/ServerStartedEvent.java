// Stand-in for Forge's net.minecraftforge.event.server.ServerStartedEvent: the server is up and ticking.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {

    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
