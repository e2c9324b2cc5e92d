// Stand-in for Minecraft's net.minecraft.nbt.IntTag: an immutable NBT int.
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag {
    @Override public Tag copy() { return this; }

    @Override public Number box() { return value; }
}
