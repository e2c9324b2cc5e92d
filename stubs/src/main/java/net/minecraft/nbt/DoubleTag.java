// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag: an immutable NBT double.
package net.minecraft.nbt;

public record DoubleTag(double value) implements NumericTag {
    @Override public Tag copy() { return this; }

    @Override public Number box() { return value; }
}
