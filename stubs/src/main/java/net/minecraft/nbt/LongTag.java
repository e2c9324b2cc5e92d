// Stand-in for Minecraft's net.minecraft.nbt.LongTag: an immutable NBT long.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    @Override public Tag copy() { return this; }

    @Override public Number box() { return value; }
}
