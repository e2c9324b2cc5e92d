// Stand-in for Minecraft's net.minecraft.nbt.Tag: one NBT value.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
