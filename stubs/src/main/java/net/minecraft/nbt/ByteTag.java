// Stand-in for Minecraft's net.minecraft.nbt.ByteTag: an immutable NBT byte.
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    @Override public byte getId() { return 1; }

    @Override public Tag copy() { return this; }

    @Override public Number box() { return value; }
}
