package com.quavano.undertalepowers;

/** Pure formulas used by the boss attacks. */
public final class BossAttackMath {
    /**
     * Web lifetime in the same units as age.
     */
    public static final int WEB_LIFE = 90;

    private BossAttackMath() {
    }

    /** Blue attacks hurt only moving targets, not those standing still. */
    public static boolean blueHurts(boolean moved) {
        return moved;
    }

    /** Deterministic animation phase in [0, height]; parabola touches zero at both ends. */
    public static double hop(int age, int period, double height) {
        // Returns 0 for unusable inputs instead of NaN or a negative value.
        if (age <= 0 || period < 2 || !Double.isFinite(height) || height <= 0) return 0;
        double t = (age % period) / (double) period;
        // Example: a period of 20 at age 5 gives t = 0.25 and 0.75 × height; ages that are
        // multiples of the period give 0.
        return 4 * t * (1 - t) * height;
    }

    /** Web radius: linear expansion, stable middle, linear collapse; never negative. */
    public static double webRadius(int age) {
        if (age <= 0 || age >= WEB_LIFE) return 0;
        // Reaches 3.5 by age 8 and holds until age 78, then shrinks to 0 over the last 12; e.g.
        // age 4 and age 84 both give 1.75.
        return 3.5 * Math.min(1, Math.min(age / 8.0, (WEB_LIFE - age) / 12.0));
    }

    /** Centered fan angle; zero for a single projectile. */
    public static double fanAngle(int index, int count, double degrees) {
        // Spreads indices evenly from -degrees/2 to +degrees/2; count 3 at 30 degrees gives -15, 0
        // and 15 degrees, in radians.
        return count <= 1 ? 0 : Math.toRadians(degrees) * ((index / (double) (count - 1)) - 0.5);
    }

    /** Mirrored spiral offset; the two sides are half a turn apart. */
    public static double spiral(int age, int side) {
        // Side 1 gives exactly the negative of side 0; any even side gives the same result as side
        // 0.
        return Math.sin(age * 0.28 + side * Math.PI) * 0.55;
    }
}
