// Stand-in for Minecraft's net.minecraft.nbt.FloatTag: an immutable NBT float.
package net.minecraft.nbt;

public record FloatTag(float value) implements NumericTag {
    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    @Override public byte getId() { return 5; }

    @Override public Tag copy() { return this; }

    @Override public Number box() { return value; }
}
