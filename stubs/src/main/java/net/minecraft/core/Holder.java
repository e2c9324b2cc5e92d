// Stand-in for Minecraft's net.minecraft.core.Holder: a reference to a value, optionally with its registry key.
package net.minecraft.core;

import java.util.Objects;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(Identifier id) { return unwrapKey().map(k -> k.identifier().equals(id)).orElse(false); }

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(k -> k == key).orElse(false); }

    default boolean is(Holder<T> other) { return this == other || value() == other.value(); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    }

    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = Objects.requireNonNull(key);
            // The value is bound at construction here; in the game a Reference can be unbound, and
            // value() then throws.
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override public T value() { return value; }

        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
