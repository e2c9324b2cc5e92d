/*
 * Provides the geometry for purple lines. It cycles through three lanes and maps each to a lateral
 * offset. It checks whether a position lies inside the play field, and runs a swept box test to
 * catch overlaps during a movement step.
 */
package com.quavano.undertalepowers;

public final class PurpleLineMath {
    private static final double EPSILON = 1.0e-7;
    public static final double SPACING = 24.0;
    /**
     * This works out to 48.
     */
    public static final double HALF_LENGTH = SPACING + 24.0;

    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    }

    private PurpleLineMath() {
    }

    /** Cycles center, then positive offset, then negative offset. */
    public static int nextLane(int lane) {
        // floorMod keeps the result in 0 to 2 even for negative input, so lane 2 wraps to 0.
        return Math.floorMod(lane + 1, 3);
    }

    public static double laneOffset(int lane) {
        // Any int maps to a lane, for example -1 becomes 2 and gives -24.
        return switch (Math.floorMod(lane, 3)) {
            case 1 -> SPACING;
            case 2 -> -SPACING;
            default -> 0.0;
        };
    }

    public static boolean withinField(double lateral, double forward, double vertical) {
        return Math.abs(lateral) <= 50.0
                && Math.abs(forward) <= 26.0
                && Math.abs(vertical) <= 2.5;
    }

    /** Slab test: whether the body, moved by (dx, dy, dz), overlaps the obstacle during the move. */
    public static boolean intersectsSweep(
            Box body, double dx, double dy, double dz, Box obstacle) {
        double[] pos = {body.minX, body.minY, body.minZ};
        double[] end = {body.maxX, body.maxY, body.maxZ};
        double[] box = {obstacle.minX, obstacle.minY, obstacle.minZ};
        double[] boxEnd = {obstacle.maxX, obstacle.maxY, obstacle.maxZ};
        double[] delta = {dx, dy, dz};
        double enter = 0.0;
        double exit = 1.0;

        for (int axis = 0; axis < 3; axis++) {
            double move = delta[axis];
            if (Math.abs(move) < EPSILON) {
                // No movement on this axis: touching faces do not count as overlap.
                if (end[axis] <= box[axis] + EPSILON || pos[axis] >= boxEnd[axis] - EPSILON) {
                    return false;
                }
                continue;
            }
            // These are the fractions of the move at which the body's leading and trailing faces
            // pass the obstacle's faces. For example, body x 0..1, obstacle 2..3 and dx 4 give t0
            // = 0.25 and t1 = 0.75.
            double t0 = (box[axis] + EPSILON - end[axis]) / move;
            double t1 = (boxEnd[axis] - EPSILON - pos[axis]) / move;
            // A negative move reverses which face is reached first.
            if (t0 > t1) {
                double swap = t0; t0 = t1; t1 = swap;
            }
            enter = Math.max(enter, t0);
            exit = Math.min(exit, t1);
            if (enter >= exit) return false;
        }
        // If no axis moves, enter stays 0 and exit stays 1, so the result is a plain static
        // overlap test.
        return enter < exit;
    }
}
