// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag: an immutable NBT double.
package net.minecraft.nbt;

public record DoubleTag(double value) implements NumericTag {
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    @Override public byte getId() { return 6; }

    @Override public Tag copy() { return this; }

    @Override public Number box() { return value; }
}
