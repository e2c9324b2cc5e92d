package com.quavano.undertalepowers;

public final class CharaSoulMath {
    /**
     * The vanilla jump speed, 0.42F widened to double.
     */
    public static final double NORMAL_JUMP = 0.41999998688697815D;

    private CharaSoulMath() {
    }

    /**
     * Simulates the rise tick by tick with 0.08 gravity and 0.98 drag until speed is no longer
     * positive, capped at 200 ticks. NORMAL_JUMP gives about 1.252.
     */
    public static double jumpHeight(double speed) {
        double height = 0.0D;
        int tick = 0;
        while (tick < 200 && speed > 0.0D) {
            height += speed;
            speed = (speed - 0.08D) * 0.9800000190734863D;
            tick++;
        }
        return height;
    }

    /**
     * Bisects launch speed in [0, 2]. This relies on height growing with speed, and targets above
     * jumpHeight(2) return about 2.
     */
    private static double launchForHeight(double height) {
        double low = 0.0D;
        double high = 2.0D;
        for (int i = 0; i < 60; i++) {
            double mid = (low + high) / 2.0D;
            if (jumpHeight(mid) < height) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return (low + high) / 2.0D;
    }

    /** Three times a normal jump's real arc, reached with a custom launch velocity. */
    public static final double BLUE_JUMP = launchForHeight(jumpHeight(NORMAL_JUMP) * 3.0D);

    /** Caps gravity while a blue soul is not rising, giving a slow descent. */
    public static double fallingGravity(double gravity, double verticalSpeed, boolean blue) {
        // Gravity is capped only while blue and not rising.
        return blue && verticalSpeed <= 0.0D ? Math.min(gravity, 0.01D) : gravity;
    }
}
