// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueInput: where an entity reads its saved fields.
package net.minecraft.world.level.storage;

public interface ValueInput {
    int getIntOr(String key, int fallback);

    String getStringOr(String key, String fallback);
}
