package net.lordedex.net;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/**
 * Sends payloads through the channel Post registers. It names no client class, so it loads on a
 * dedicated server too.
 */
public final class Net {

  private static volatile Consumer<Parcel> server;
  private static volatile BiConsumer<ServerPlayer, Parcel> players;

  private Net() {}

  /**
   * Either consumer may be null, and sends that way are then dropped.
   */
  public static void install(Consumer<Parcel> toServer, BiConsumer<ServerPlayer, Parcel> toPlayer) {
    server = toServer;
    players = toPlayer;
  }

  /** Before Post has registered there is no channel, and no connection either; the send is dropped. */
  public static void toServer(Parcel message) {
    // Read once into a local, so the null check and the call see the same consumer even if install
    // runs meanwhile.
    Consumer<Parcel> send = server;
    if (send != null) {
      send.accept(message);
    }
  }

  public static void toPlayer(ServerPlayer player, Parcel message) {
    BiConsumer<ServerPlayer, Parcel> send = players;
    if (send != null) {
      send.accept(player, message);
    }
  }
}
