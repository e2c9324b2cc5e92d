// Stand-in for Minecraft's net.minecraft.nbt.ShortTag: an immutable NBT short.
package net.minecraft.nbt;

public record ShortTag(short value) implements NumericTag {
    @Override public Tag copy() { return this; }

    @Override public Number box() { return value; }
}
