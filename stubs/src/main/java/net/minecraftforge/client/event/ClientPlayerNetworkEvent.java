// Stand-in for Forge's net.minecraftforge.client.event.ClientPlayerNetworkEvent: the client's connection to a server.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {

    /** The client is leaving its server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {}
}
