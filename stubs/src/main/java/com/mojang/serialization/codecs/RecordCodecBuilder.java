// Stand-in for DataFixerUpper's com.mojang.serialization.codecs.RecordCodecBuilder, for JSON objects: one field
// of a record with its getter, or a whole record built from grouped fields.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    public static final class Mu<O> implements K1 {}

    private final Function<JsonObject, DataResult<F>> decoder;
    /** Writes this part of a whole record O. */
    private final BiFunction<O, JsonObject, DataResult<JsonObject>> encoder;

    private RecordCodecBuilder(Function<JsonObject, DataResult<F>> decoder,
                               BiFunction<O, JsonObject, DataResult<JsonObject>> encoder) {
        this.decoder = decoder;
        this.encoder = encoder;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(codec::decode, (record, out) -> codec.encode(getter.apply(record), out));
    }

    private static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) {
        return (RecordCodecBuilder<O, F>) box;
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> whole = unbox(builder.apply(new Instance<>()));
        return MapCodec.of(whole.decoder, whole.encoder);
    }

    public static final class Instance<O> implements Applicative<Mu<O>> {
        /**
         * Every field is read, so one decode reports all that is wrong with the record at once.
         */
        @Override
        public <R> App<Mu<O>, R> combine(List<App<Mu<O>, ?>> fields, Function<Object[], R> maker) {
            List<RecordCodecBuilder<O, ?>> parts = new ArrayList<>();
            for (App<Mu<O>, ?> field : fields) parts.add((RecordCodecBuilder<O, ?>) field);
            return new RecordCodecBuilder<O, R>(input -> {
                Object[] values = new Object[parts.size()];
                List<String> errors = new ArrayList<>();
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> read = parts.get(i).decoder.apply(input);
                    read.error().ifPresent(errors::add);
                    values[i] = read.result().orElse(null);
                }
                return errors.isEmpty() ? DataResult.success(maker.apply(values))
                        : DataResult.error(() -> String.join("; ", errors));
            }, (record, out) -> {
                for (RecordCodecBuilder<O, ?> part : parts) {
                    DataResult<JsonObject> written = part.encoder.apply(record, out);
                    if (written.error().isPresent()) return written;
                }
                return DataResult.success(out);
            });
        }

        public <T1> Products.P1<Mu<O>, T1> group(App<Mu<O>, T1> t1) {
            return new Products.P1<>(t1);
        }

        public <T1, T2> Products.P2<Mu<O>, T1, T2> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2) {
            return new Products.P2<>(t1, t2);
        }

        public <T1, T2, T3, T4, T5> Products.P5<Mu<O>, T1, T2, T3, T4, T5> group(App<Mu<O>, T1> t1,
                App<Mu<O>, T2> t2, App<Mu<O>, T3> t3, App<Mu<O>, T4> t4, App<Mu<O>, T5> t5) {
            return new Products.P5<>(t1, t2, t3, t4, t5);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8> Products.P8<Mu<O>, T1, T2, T3, T4, T5, T6, T7, T8> group(
                App<Mu<O>, T1> t1, App<Mu<O>, T2> t2, App<Mu<O>, T3> t3, App<Mu<O>, T4> t4, App<Mu<O>, T5> t5,
                App<Mu<O>, T6> t6, App<Mu<O>, T7> t7, App<Mu<O>, T8> t8) {
            return new Products.P8<>(t1, t2, t3, t4, t5, t6, t7, t8);
        }
    }
}
