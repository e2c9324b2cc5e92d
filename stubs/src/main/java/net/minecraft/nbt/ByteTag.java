// Stand-in for Minecraft's net.minecraft.nbt.ByteTag: an immutable NBT byte.
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    @Override public Tag copy() { return this; }

    @Override public Number box() { return value; }
}
