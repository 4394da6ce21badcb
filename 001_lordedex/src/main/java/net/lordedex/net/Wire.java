package net.lordedex.net;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;

/** A payload's byte form: a writer and the reader that mirrors it. */
public record Wire<T>(BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader) {

  public static <T> Wire<T> of(BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader) {
    return new Wire<>(writer, reader);
  }

  public void write(FriendlyByteBuf buf, T value) {
    writer.accept(buf, value);
  }

  /**
   * Reads fields in the order write wrote them. A mismatch misreads every field after it.
   */
  public T read(FriendlyByteBuf buf) {
    return reader.apply(buf);
  }
}
