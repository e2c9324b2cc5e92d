// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelData: only the respawn point.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public final class LevelData {
    private LevelData() {}

    public record RespawnData(BlockPos pos) {
    }
}
