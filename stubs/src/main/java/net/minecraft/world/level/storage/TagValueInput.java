// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueInput: a ValueInput that reads from a CompoundTag.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

public class TagValueInput implements ValueInput {
    private final CompoundTag tag;

    public TagValueInput(CompoundTag tag) { this.tag = tag; }

    @Override public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }

    @Override public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }
}
