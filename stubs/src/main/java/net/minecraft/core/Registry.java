// Stand-in for Minecraft's net.minecraft.core.Registry: entries stored by Identifier, looked up both ways.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    Holder.Reference<T> registerEntry(ResourceKey<T> key, T value);

    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    T getValue(Identifier id);

    Optional<Holder.Reference<T>> get(Identifier id);

    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    boolean containsKey(Identifier id);

    Set<Identifier> keySet();

    Holder<T> wrapAsHolder(T value);

    Stream<T> stream();

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.registerEntry(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.registerEntry(ResourceKey.create(registry.key(), id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.registerEntry(key, value);
    }
}
