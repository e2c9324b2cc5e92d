// Stand-in for Minecraft's net.minecraft.nbt.LongTag: an immutable NBT long.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    public static LongTag valueOf(long value) { return new LongTag(value); }

    @Override public byte getId() { return 4; }

    @Override public Tag copy() { return this; }

    @Override public Number box() { return value; }
}
