// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: a typed item component key with its save codec.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;

public final class DataComponentType<T> {
    private final Codec<T> codec;

    DataComponentType(Codec<T> codec) {
        this.codec = codec;
    }

    /** Null when the component is never saved. */
    public Codec<T> codec() { return codec; }

    public boolean isTransient() { return codec == null; }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this)); }
}
