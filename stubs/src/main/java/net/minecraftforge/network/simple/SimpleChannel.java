// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel.
// Both ends of the wire are in this process: a message is written to a FriendlyByteBuf behind its id byte, read
// back with the decoder registered under that id, and the copy goes to the handler. A console host sets
// SimpleChannel.wire to decide where copies land (see Wire); with none set, each copy goes straight to its
// handler, a server-bound one with no sender.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {

    /** The far end of the wire, supplied by a host. */
    public interface Wire {
        /** A decoded copy bound for player's client: call deliver.run() if that player has a client here. */
        void toClient(ServerPlayer player, Object message, Runnable deliver);

        /** A decoded copy from the local client: call deliver.accept(player) with that client's player as sender. */
        void toServer(Object message, Consumer<ServerPlayer> deliver);
    }

    public static volatile Wire wire;

    /** Every channel made, so a host can send a payload it built by hand through the one that carries it. */
    private static final List<SimpleChannel> CHANNELS = new CopyOnWriteArrayList<>();

    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);

    private record Kind<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {

        void write(Object message, FriendlyByteBuf buf) {
            encoder.accept(type.cast(message), buf);
        }

        Arrival<M> read(FriendlyByteBuf buf, NetworkDirection way) {
            return new Arrival<>(this, decoder.apply(buf), way);
        }
    }

    private record Arrival<M>(Kind<M> kind, M copy, NetworkDirection way) {
        void handle(ServerPlayer sender) {
            NetworkEvent.Context context = new NetworkEvent.Context(way, sender);
            kind.handler().accept(copy, () -> context);
        }
    }

    private final ResourceLocation name;
    private final Map<Integer, Kind<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Kind<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
        CHANNELS.add(this);
    }

    /** The channel that registered type, or null. */
    public static SimpleChannel carrying(Class<?> type) {
        for (SimpleChannel channel : CHANNELS) if (channel.byType.containsKey(type)) return channel;
        return null;
    }

    /** index travels as one unsigned byte ahead of the message. */
    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
        Kind<M> kind = new Kind<>(index, type, encoder, decoder, handler, direction);
        byIndex.put(index & 0xFF, kind);
        byType.put(type, kind);
    }

    public <M> void sendToServer(M message) {
        Arrival<?> arrival = carry(message, NetworkDirection.PLAY_TO_SERVER);
        Wire host = wire;
        if (arrival == null) {
            return;
        }
        // With no wire, the handler runs inside this call on the caller's thread and sees a null
        // sender, which a server-bound message on Forge never does.
        if (host == null) {
            arrival.handle(null);
        } else {
            host.toServer(arrival.copy(), arrival::handle);
        }
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.distributor() != PacketDistributor.PLAYER) {
            throw new UnsupportedOperationException("Only PacketDistributor.PLAYER is carried here");
        }
        ServerPlayer player = (ServerPlayer) target.target().get();
        Arrival<?> arrival = carry(message, NetworkDirection.PLAY_TO_CLIENT);
        Wire host = wire;
        if (arrival == null) {
            return;
        }
        if (host == null) {
            // The copy is delivered whether or not player has a client here.
            arrival.handle(null);
        } else {
            host.toClient(player, arrival.copy(), () -> arrival.handle(null));
        }
    }

    /** Writes message and reads it back on the far side; null when its kind is registered for the other way. */
    private Arrival<?> carry(Object message, NetworkDirection way) {
        Kind<?> sent = byType.get(message.getClass());
        if (sent == null) {
            throw new IllegalArgumentException(message.getClass().getName() + " is not registered on " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(sent.index());
        sent.write(message, buf);
        Kind<?> got = byIndex.get((int) buf.readUnsignedByte());
        if (got.direction().isPresent() && got.direction().get() != way) {
            // As on Forge, the receiving side drops a message that arrives from the wrong side.
            LOGGER.error("{} on {} is registered {} but was sent {}; dropped", got.type().getName(), name,
                    got.direction().get(), way);
            return null;
        }
        return got.read(buf, way);
    }
}
