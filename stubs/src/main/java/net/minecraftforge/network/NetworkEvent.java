// Stand-in for Forge's net.minecraftforge.network.NetworkEvent: only its Context, handed to message handlers.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {

    public static class Context {

        private final ServerPlayer sender;

        /** sender is the player a server-bound message came from, null for a client-bound one. */
        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.sender = sender;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        /** Runs work at once: here the message already arrives on the one thread; a throw ends up in the future. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            return CompletableFuture.runAsync(work, Runnable::run);
        }

        /**
         * The flag is dropped; Forge's Context stores it.
         */
        public void setPacketHandled(boolean handled) {
        }
    }
}
