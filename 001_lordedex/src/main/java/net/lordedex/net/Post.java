/*
 * Sets up one Forge SimpleChannel, registers every payload type with an id, codec, direction and
 * handler, and hands send functions to Net. Message ids come from the shared counter next in
 * registration order, so both sides must register the same types in the same order, and register()
 * must run before anything is sent. Server-bound messages are queued as work and reach their body
 * only when a sender exists, Polis is ready and Polis accepts that player. Client-bound messages
 * are queued straight to their PolisClient handler. An exception in queued work is logged with the
 * message's channel name.
 */
package net.lordedex.net;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.lordedex.Polis;
import net.lordedex.PolisMod;
import net.lordedex.Vanilla;
import net.lordedex.client.PolisClient;

/**
 * The post station: registers the Forge channel and its payloads. Server-bound posts are handled
 * only once Polis is ready and accepts the sending player.
 */
public final class Post {

  /**
   * Protocol version. Both channel predicates compare a peer's version to this string, so a peer
   * reporting any other version, or none, is refused.
   */
  private static final String VERSION = "33";

  private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
      Vanilla.id("main"), () -> VERSION, VERSION::equals, VERSION::equals);

  /**
   * Next free message id. Each registration takes the current value and increments it, so ids
   * follow the call order in register().
   */
  private static int next;

  private Post() {}

  private static <T extends Parcel> void onServer(T message, Supplier<NetworkEvent.Context> from,
      BiConsumer<ServerPlayer, T> body) {
    // The context is fetched once so that the queued work and setPacketHandled act on the same
    // context.
    NetworkEvent.Context context = from.get();
    watch(context.enqueueWork(() -> {
      ServerPlayer player = context.getSender();
      // The message is dropped with no reply if there is no sender, Polis is not ready, or Polis
      // does not accept the player.
      if (player == null || !Polis.ready() || !Polis.accepts(player)) {
        return;
      }
      // The body runs as a callback passed to Polis.received rather than being called directly.
      Polis.received(player, () -> body.accept(player, message));
    }), message.channel());
    // The packet is marked handled immediately, before the queued work runs; a failure in that
    // work surfaces only through watch.
    context.setPacketHandled(true);
  }

  /** Logs a handler that threw while running the enqueued work. */
  private static void watch(CompletableFuture<Void> work, String channel) {
    // Returning null from exceptionally ends the chain after logging the channel and the thrown
    // exception; nothing is retried.
    work.exceptionally(thrown -> {
      PolisMod.LOGGER.error("Polis handler for {} failed", channel, thrown);
      return null;
    });
  }

  private static <T extends Parcel> void toServer(Class<T> kind, Wire<T> wire,
      BiConsumer<ServerPlayer, T> body) {
    // The encoder reorders the arguments to match wire.write(buf, message), the decoder is
    // wire::read, and the handler goes through the checks in onServer.
    CHANNEL.registerMessage(next++, kind, (message, buf) -> wire.write(buf, message),
        wire::read, (message, from) -> onServer(message, from, body),
        Optional.of(NetworkDirection.PLAY_TO_SERVER));
  }

  private static <T extends Parcel> void toClient(Class<T> kind, Wire<T> wire, Consumer<T> body) {
    CHANNEL.registerMessage(next++, kind, (message, buf) -> wire.write(buf, message),
        wire::read, (message, from) -> {
          NetworkEvent.Context context = from.get();
          // Unlike server-bound messages, these skip the sender and readiness checks and hand the
          // message straight to the body inside queued work.
          watch(context.enqueueWork(() -> body.accept(message)), message.channel());
          context.setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
  }

  public static void register() {
    // Each of the four action types goes to its matching Polis action method, and the result goes
    // to Polis.handle; SimpleAction below goes directly to Polis.simple.
    toServer(PolisPayloads.ContractAction.class, PolisPayloads.ContractAction.CODEC,
        (player, message) -> Polis.handle(player, Polis.contractAction(player, message)));
    toServer(PolisPayloads.MarketAction.class, PolisPayloads.MarketAction.CODEC,
        (player, message) -> Polis.handle(player, Polis.marketAction(player, message)));
    toServer(PolisPayloads.GroupAction.class, PolisPayloads.GroupAction.CODEC,
        (player, message) -> Polis.handle(player, Polis.groupAction(player, message)));
    toServer(PolisPayloads.LandAction.class, PolisPayloads.LandAction.CODEC,
        (player, message) -> Polis.handle(player, Polis.landAction(player, message)));
    toServer(PolisPayloads.SimpleAction.class, PolisPayloads.SimpleAction.CODEC, (player, message) -> Polis.simple(player, message));

    // Client-bound types are registered after the server-bound ones, so their ids start after the
    // five action ids.
    toClient(PolisPayloads.Sync.class, PolisPayloads.Sync.CODEC, PolisClient::onSync);
    toClient(PolisPayloads.LandBook.class, PolisPayloads.LandBook.CODEC, PolisClient::onLandBook);
    toClient(PolisPayloads.ContractBook.class, PolisPayloads.ContractBook.CODEC, PolisClient::onContractBook);
    toClient(PolisPayloads.Grace.class, PolisPayloads.Grace.CODEC, PolisClient::onGrace);
    toClient(PolisPayloads.Meter.class, PolisPayloads.Meter.CODEC, PolisClient::onMeter);
    toClient(PolisPayloads.Hunted.class, PolisPayloads.Hunted.CODEC, PolisClient::onHunted);
    toClient(PolisPayloads.Quarry.class, PolisPayloads.Quarry.CODEC, PolisClient::onQuarry);
    toClient(PolisPayloads.Notice.class, PolisPayloads.Notice.CODEC, PolisClient::onNotice);
    toClient(PolisPayloads.InboxPage.class, PolisPayloads.InboxPage.CODEC, PolisClient::onInbox);
    toClient(PolisPayloads.Statement.class, PolisPayloads.Statement.CODEC, PolisClient::onStatement);
    toClient(PolisPayloads.Stock.class, PolisPayloads.Stock.CODEC, PolisClient::onStock);
    toClient(PolisPayloads.History.class, PolisPayloads.History.CODEC, PolisClient::onHistory);
    toClient(PolisPayloads.DarkMarket.class, PolisPayloads.DarkMarket.CODEC, PolisClient::onDarkMarket);
    toClient(PolisPayloads.Freight.class, PolisPayloads.Freight.CODEC, PolisClient::onFreight);
    toClient(PolisPayloads.Evidence.class, PolisPayloads.Evidence.CODEC, PolisClient::onEvidence);
    toClient(PolisPayloads.DayBook.class, PolisPayloads.DayBook.CODEC, PolisClient::onDayBook);
    toClient(PolisPayloads.Profile.class, PolisPayloads.Profile.CODEC, PolisClient::onProfile);
    toClient(PolisPayloads.OilIndex.class, PolisPayloads.OilIndex.CODEC, PolisClient::onOilIndex);
    toClient(PolisPayloads.SeepPoints.class, PolisPayloads.SeepPoints.CODEC, PolisClient::onSeepPoints);
    toClient(PolisPayloads.LogSessions.class, PolisPayloads.LogSessions.CODEC, PolisClient::onLogSessions);
    toClient(PolisPayloads.LogSession.class, PolisPayloads.LogSession.CODEC, PolisClient::onLogSession);
    toClient(PolisPayloads.BlockHistory.class, PolisPayloads.BlockHistory.CODEC, PolisClient::onBlockHistory);
    toClient(PolisPayloads.LogAccess.class, PolisPayloads.LogAccess.CODEC, PolisClient::onLogAccess);
    toClient(PolisPayloads.RestoreStatus.class, PolisPayloads.RestoreStatus.CODEC, PolisClient::onRestoreStatus);
    toClient(PolisPayloads.RestorePreview.class, PolisPayloads.RestorePreview.CODEC, PolisClient::onRestorePreview);
    toClient(PolisPayloads.Lots.class, PolisPayloads.Lots.CODEC, PolisClient::onLots);
    toClient(PolisPayloads.StrongholdMap.class, PolisPayloads.StrongholdMap.CODEC, PolisClient::onStrongholdMap);

    // Net receives two senders: one posts to the server, and the other targets a single player
    // through PacketDistributor.PLAYER.
    Net.install(message -> CHANNEL.sendToServer(message),
        (player, message) -> CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message));
  }

}
