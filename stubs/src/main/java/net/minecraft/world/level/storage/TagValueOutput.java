// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueOutput: a ValueOutput that writes into a CompoundTag.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

public class TagValueOutput implements ValueOutput {
    private final CompoundTag tag;

    public TagValueOutput(CompoundTag tag) { this.tag = tag; }

    public CompoundTag buildResult() { return tag; }

    @Override public void putInt(String key, int value) { tag.putInt(key, value); }

    @Override public void putString(String key, String value) { tag.putString(key, value); }
}
