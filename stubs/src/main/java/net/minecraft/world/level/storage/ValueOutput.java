// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueOutput: where an entity writes its saved fields.
package net.minecraft.world.level.storage;

public interface ValueOutput {
    void putInt(String key, int value);

    void putString(String key, String value);
}
