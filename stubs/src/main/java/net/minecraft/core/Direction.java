// Stand-in for Minecraft's net.minecraft.core.Direction: the six block faces with their unit steps.
package net.minecraft.core;

import java.util.Locale;
import net.minecraft.world.phys.Vec3;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int getStepX() { return stepX; }

    public int getStepY() { return stepY; }

    public int getStepZ() { return stepZ; }

    public Vec3 getUnitVec3() { return new Vec3(stepX, stepY, stepZ); }

    public String getName() { return name().toLowerCase(Locale.ROOT); }

    public String getSerializedName() { return getName(); }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    // Turns around the Y axis; UP and DOWN stay as they are.
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> this;
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH; default -> this;
        };
    }

    public int get2DDataValue() {
        return switch (this) {
            case SOUTH -> 0; case WEST -> 1; case NORTH -> 2; case EAST -> 3; default -> -1;
        };
    }

    public float toYRot() { return (get2DDataValue() & 3) * 90.0F; }

    public static Direction fromYRot(double yRot) {
        int i = Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4);
        return switch (i) { case 0 -> SOUTH; case 1 -> WEST; case 2 -> NORTH; default -> EAST; };
    }

    public static Direction byName(String name) {
        for (Direction d : values()) if (d.getName().equals(name)) return d;
        return null;
    }
}
