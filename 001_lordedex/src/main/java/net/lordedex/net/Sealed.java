package net.lordedex.net;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Sealed sections, in which the synced objects hold still. Inside one, each object is encoded once
 * and its bytes are copied into every later buffer, so a contract sent to many players, or on many
 * book pages, costs one encoding. The bytes are the writer's own, with nothing added, so the plain
 * PolisCodecs readers read them back. Server thread only.
 */
public final class Sealed {

  private static int depth;
  /** By identity: two equal-looking objects may still differ in what is sent. */
  private static final Map<Object, byte[]> written = new IdentityHashMap<>();

  private Sealed() {}

  /** Writes the value as its writer would, from the section's copy if it has one. */
  public static <T> void row(FriendlyByteBuf buf, T value, BiConsumer<FriendlyByteBuf, T> writer) {
    // Outside a section nothing is cached, because objects may change between writes.
    if (depth == 0) {
      writer.accept(buf, value);
      return;
    }
    byte[] bytes = written.get(value);
    if (bytes != null) {
      buf.writeBytes(bytes);
      return;
    }
    // Marks where this value begins, so only its own bytes are copied and not what the buffer held
    // before.
    int start = buf.writerIndex();
    writer.accept(buf, value);
    bytes = new byte[buf.writerIndex() - start];
    // Copies without moving the reader index, so the buffer still sends these bytes.
    buf.getBytes(start, bytes);
    written.put(value, bytes);
  }

  /**
   * Runs the body in a section. Sections nest; the copies are dropped when the outermost one ends,
   * even by a throw, since the objects may change once it is over.
   */
  public static void during(Runnable body) {
    depth++;
    try {
      body.run();
    } finally {
      // Only the outermost section clears. Inner ones leave the copies for the rest of the outer
      // one.
      if (--depth == 0) {
        written.clear();
      }
    }
  }
}
