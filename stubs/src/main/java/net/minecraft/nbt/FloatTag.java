// Stand-in for Minecraft's net.minecraft.nbt.FloatTag: an immutable NBT float.
package net.minecraft.nbt;

public record FloatTag(float value) implements NumericTag {
    @Override public Tag copy() { return this; }

    @Override public Number box() { return value; }
}
