// Stand-in for DataFixerUpper's com.mojang.serialization.Codec, for JSON alone (gson): decodes to DataResult,
// never throwing, and encodes back. Only what Polis and its ground library call.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public interface Codec<A> {
    DataResult<A> parse(JsonElement input);

    DataResult<JsonElement> encodeStart(A value);

    static <A> Codec<A> of(Function<JsonElement, DataResult<A>> decode, Function<A, DataResult<JsonElement>> encode) {
        return new Codec<>() {
            @Override
            public DataResult<A> parse(JsonElement input) { return decode.apply(input); }

            @Override
            public DataResult<JsonElement> encodeStart(A value) { return encode.apply(value); }
        };
    }

    Codec<Double> DOUBLE = of(json -> number(json).map(Number::doubleValue), v -> DataResult.success(new JsonPrimitive(v)));

    Codec<Integer> INT = of(json -> number(json).map(Number::intValue), v -> DataResult.success(new JsonPrimitive(v)));

    private static DataResult<Number> number(JsonElement json) {
        return json != null && json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()
                ? DataResult.success(json.getAsNumber()) : DataResult.error(() -> "Not a number: " + json);
    }

    static Codec<Double> doubleRange(double min, double max) {
        Function<Double, DataResult<Double>> check = v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
        return of(json -> DOUBLE.parse(json).flatMap(check), v -> check.apply(v).flatMap(DOUBLE::encodeStart));
    }

    default Codec<List<A>> listOf() {
        return of(json -> {
            if (json == null || !json.isJsonArray()) return DataResult.error(() -> "Not a list: " + json);
            List<A> out = new ArrayList<>();
            for (JsonElement each : json.getAsJsonArray()) {
                DataResult<A> read = parse(each);
                // Stops at the first bad element with its error; DataFixerUpper's list codec reads
                // on through every element and keeps the good ones as a partial result.
                if (read.error().isPresent()) return read.map(v -> null);
                out.add(read.getOrThrow());
            }
            return DataResult.success(out);
        }, list -> {
            JsonArray out = new JsonArray();
            for (A each : list) {
                DataResult<JsonElement> written = encodeStart(each);
                if (written.error().isPresent()) return written;
                out.add(written.getOrThrow());
            }
            return DataResult.success(out);
        });
    }

    /** The value under one key of a JSON object. */
    default MapCodec<A> fieldOf(String name) {
        return MapCodec.of(object -> object.has(name)
                ? parse(object.get(name))
                : DataResult.error(() -> "No key " + name + " in " + object),
                (value, object) -> encodeStart(value).map(json -> {
                    object.add(name, json);
                    return object;
                }));
    }
}
