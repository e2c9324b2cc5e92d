// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: an NBT number.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
}
