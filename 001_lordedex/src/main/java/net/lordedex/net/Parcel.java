package net.lordedex.net;

import net.minecraft.network.FriendlyByteBuf;

/** A payload: it names its channel and writes itself. */
public interface Parcel {

  /** The channel's name, used in logs. */
  String channel();

  /**
   * Writes the payload's bytes at the buffer's writer index.
   */
  void write(FriendlyByteBuf buf);
}
