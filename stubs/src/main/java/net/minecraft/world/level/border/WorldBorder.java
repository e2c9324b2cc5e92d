// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder: a square centred on a point.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    /**
     * Centre and size are fixed here, so bounds stay ±29999984; Minecraft's border can be moved
     * and resized.
     */
    private final double centerX = 0;
    private final double centerZ = 0;
    private final double size = 5.9999968E7;

    private double getMinX() { return centerX - size / 2; }
    private double getMaxX() { return centerX + size / 2; }
    private double getMinZ() { return centerZ - size / 2; }
    private double getMaxZ() { return centerZ + size / 2; }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ()) && isWithinBounds(pos.getX() + 1, pos.getZ() + 1);
    }

    public boolean isWithinBounds(AABB box) {
        return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ();
    }
}
