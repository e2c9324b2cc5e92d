// Stand-in for DataFixerUpper's com.mojang.serialization.Codec: turns a value into a DynamicOps tree and back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<Boolean> BOOL = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean v) { return DataResult.success(ops.createBoolean(v)); }
        @Override public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T in) { return ops.getBooleanValue(in); }
    };
    Codec<Integer> INT = numeric(Number::intValue, DynamicOps::createInt);
    Codec<Long> LONG = numeric(Number::longValue, DynamicOps::createLong);
    Codec<Float> FLOAT = numeric(Number::floatValue, DynamicOps::createFloat);
    Codec<Double> DOUBLE = numeric(Number::doubleValue, DynamicOps::createDouble);
    Codec<String> STRING = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String v) { return DataResult.success(ops.createString(v)); }
        @Override public <T> DataResult<String> parse(DynamicOps<T> ops, T in) { return ops.getStringValue(in); }
    };

    private static <N extends Number> Codec<N> numeric(Function<Number, N> convert, NumberCreator<N> create) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, N v) { return DataResult.success(create.create(ops, v)); }
            @Override public <T> DataResult<N> parse(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(convert); }
        };
    }

    // Creates a number through the ops method of the right width (createInt, createFloat...).
    interface NumberCreator<N> {
        <T> T create(DynamicOps<T> ops, N value);
    }

    static Codec<Integer> intRange(int min, int max) { return range(INT, min, max); }

    private static <N extends Number & Comparable<N>> Codec<N> range(Codec<N> codec, N min, N max) {
        Function<N, DataResult<N>> check = v -> v.compareTo(min) >= 0 && v.compareTo(max) <= 0
                ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
        return codec.flatXmap(check, check);
    }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> values) {
                List<T> out = new ArrayList<>();
                for (A v : values) {
                    DataResult<T> r = element.encodeStart(ops, v);
                    if (r.isError()) return DataResult.error(r.error().get().messageSupplier());
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out));
            }

            @Override public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                // DataFixerUpper's list codec reads on past a bad element and returns the good
                // ones as a partial result. Here the first element that fails ends the parse, and
                // nothing is kept.
                return ops.getList(input).flatMap(items -> {
                    List<A> out = new ArrayList<>();
                    for (T item : items) {
                        DataResult<A> r = element.parse(ops, item);
                        if (r.isError()) return DataResult.error(r.error().get().messageSupplier());
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(Collections.unmodifiableList(out));
                });
            }
        };
    }

    // Keys must encode to strings (JSON object keys, NBT compound keys).
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> map) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : map.entrySet()) {
                    DataResult<String> key = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    if (key.isError()) return DataResult.error(key.error().get().messageSupplier());
                    DataResult<T> value = valueCodec.encodeStart(ops, e.getValue());
                    if (value.isError()) return DataResult.error(value.error().get().messageSupplier());
                    out.put(key.getOrThrow(), value.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            @Override public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                // As with lists, DataFixerUpper keeps the entries that decoded as a partial result
                // when some fail. Here the first bad key or value ends the parse, and no partial
                // map is returned.
                return ops.getMap(input).flatMap(entries -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : entries.entrySet()) {
                        DataResult<K> key = keyCodec.parse(ops, ops.createString(e.getKey()));
                        if (key.isError()) return DataResult.error(key.error().get().messageSupplier());
                        DataResult<V> value = valueCodec.parse(ops, e.getValue());
                        if (value.isError()) {
                            String k = e.getKey();
                            Supplier<String> m = value.error().get().messageSupplier();
                            return DataResult.error(() -> k + ": " + m.get());
                        }
                        out.put(key.getOrThrow(), value.getOrThrow());
                    }
                    return DataResult.success(Collections.unmodifiableMap(out));
                });
            }
        };
    }

    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> supplier) {
        return new Codec<>() {
            private Codec<A> codec;
            private Codec<A> get() { if (codec == null) codec = supplier.get(); return codec; }
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A v) { return get().encodeStart(ops, v); }
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T in) { return get().parse(ops, in); }
        };
    }

    default Codec<List<A>> listOf() { return list(this); }

    default <B> Codec<B> flatXmap(Function<? super A, ? extends DataResult<? extends B>> to,
                                  Function<? super B, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, B v) {
                return from.apply(v).flatMap(a -> self.encodeStart(ops, a));
            }

            @SuppressWarnings("unchecked")
            @Override public <T> DataResult<B> parse(DynamicOps<T> ops, T in) {
                return self.parse(ops, in).flatMap(a -> (DataResult<B>) to.apply(a));
            }
        };
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), b -> DataResult.success(from.apply(b)));
    }

    default <B> Codec<B> comapFlatMap(Function<? super A, ? extends DataResult<? extends B>> to, Function<? super B, ? extends A> from) {
        return flatXmap(to, b -> DataResult.success(from.apply(b)));
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in MapLike");
                return self.parse(ops, value).mapError(e -> name + ": " + e);
            }

            @Override public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out) {
                return self.encodeStart(ops, value).map(t -> { out.put(name, t); return out; });
            }
        };
    }

    // Present values must decode; a missing field gives the default and a default value is not written.
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null || value.equals(ops.empty())) return DataResult.success(Optional.empty());
                return self.parse(ops, value).mapError(e -> name + ": " + e).map(Optional::of);
            }

            @Override public <T> DataResult<Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> out) {
                if (value.isEmpty()) return DataResult.success(out);
                return self.encodeStart(ops, value.get()).map(t -> { out.put(name, t); return out; });
            }
        };
    }
}
