// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec, for JSON objects: some keys of an object.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.BiFunction;
import java.util.function.Function;

public abstract class MapCodec<A> {
    public abstract DataResult<A> decode(JsonObject input);

    /** Writes the value's keys into output, which it returns. */
    public abstract DataResult<JsonObject> encode(A value, JsonObject output);

    public static <A> MapCodec<A> of(Function<JsonObject, DataResult<A>> decode,
                                     BiFunction<A, JsonObject, DataResult<JsonObject>> encode) {
        return new MapCodec<>() {
            @Override
            public DataResult<A> decode(JsonObject input) { return decode.apply(input); }

            @Override
            public DataResult<JsonObject> encode(A value, JsonObject output) { return encode.apply(value, output); }
        };
    }

    /** The keys as a whole JSON object. */
    public Codec<A> codec() {
        return Codec.of(json -> json != null && json.isJsonObject() ? decode(json.getAsJsonObject())
                        : DataResult.error(() -> "Not a JSON object: " + json),
                value -> encode(value, new JsonObject()).map(object -> (JsonElement) object));
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** Runs the check on each value read or written; its error becomes the result. */
    public MapCodec<A> validate(Function<A, DataResult<A>> check) {
        return of(input -> decode(input).flatMap(check), (value, output) -> check.apply(value).flatMap(v -> encode(v, output)));
    }
}
