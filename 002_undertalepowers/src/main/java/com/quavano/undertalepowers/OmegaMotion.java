/*
 * Computes a pose for the Omega Flowey maw from an ability index and an age, plus the mouth point
 * that pose implies. `at` builds a pitch, yaw and roll sway and a release strength from pulses
 * timed by the RELEASES row for that ability. It fades everything in and out over the duration
 * BossKit gives that ability. `mouth` turns that pose into a world-relative point, and `root`
 * applies the crouch adjustment. All methods are static with no shared mutable state.
 */
package com.quavano.undertalepowers;

/**
 * Pure motion model for the Omega Flowey maw.
 */
public final class OmegaMotion {
    /**
     * One row per ability index, listing the ages at which a release pulse peaks; `at` rejects
     * indexes outside these rows.
     */
    private static final int[][] RELEASES = {
        {10, 22, 34},
        {12, 24, 36},
        {30, 42, 54},
        {12, 28},
        {12, 26, 40},
        {8, 20, 32, 44, 56, 68, 80},
        {10, 14, 18, 22, 26, 30, 34, 38, 42}
    };

    public record Motion(float pitch, float yaw, float roll, float release) {
    }

    public record Point(double x, double y, double z) {
    }

    private OmegaMotion() {
    }

    private static float smooth(float t) {
        t = Math.clamp(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Rises over the 6 units before a release and falls over the 7 after it, for example release
     * 10 at age 7 gives smooth(0.5) = 0.5.
     */
    private static float pulse(float age, int release) {
        return age <= release ? smooth((age - release + 6) / 6.0F)
                : 1.0F - smooth((age - release) / 7.0F);
    }

    public static Motion at(int ability, float age) {
        if (ability < 0 || ability >= RELEASES.length) return new Motion(0, 0, 0, 0);
        int duration = BossKit.OMEGA_FLOWEY.duration(ability);
        if (!Float.isFinite(age) || age <= 0 || age >= duration) return new Motion(0, 0, 0, 0);
        // The envelope ramps over the first and last eighth of the duration, for example duration
        // 80 at age 5 gives smooth(min(0.5, 7.5)) = 0.5.
        float w = smooth(Math.min(age / duration * 8, (1 - age / duration) * 8));
        float hit = 0;
        // Taking the max means overlapping pulses never sum above 1.
        for (int release : RELEASES[ability]) hit = Math.max(hit, pulse(age, release));
        float side = switch (ability) {
            case 1 -> 0.18F;
            case 4 -> 0.12F;
            case 5 -> 0.15F;
            case 2, 6 -> 0;
            default -> 0.08F;
        };
        // Ability 2 pitches less both at rest and at full release.
        float pitch = ability == 2 ? -(0.025F + 0.075F * hit) * w : -(0.06F + 0.11F * hit) * w;
        return new Motion(pitch, -side * (float) Math.sin(age * 0.35) * w * 0.22F,
                0.035F * (float) Math.sin(age * 0.32) * w, hit * w);
    }

    public static Point mouth(int ability, float age, boolean crouch, boolean leftHanded) {
        Motion m = at(ability, age);
        // Mirroring yaw and roll, but not pitch, reflects the sway for the other hand.
        double sign = leftHanded ? -1 : 1;
        // Mouth offset from the pivot, rotated by the current motion, then lifted to the pivot height.
        Point local = rotate(new Point(0, 0.22999999999999987, -0.47), m.pitch, m.yaw * sign, m.roll * sign);
        return root(new Point(local.x, local.y + 0.93, local.z), crouch);
    }

    public static Point root(Point p, boolean crouch) {
        if (!crouch) return p;
        // Crouch rotates the point 0.1 radians about a pivot 0.9 below, then drops it 0.18 and
        // shifts it 0.04 along z.
        Point legPivot = rotate(new Point(p.x, p.y - 0.9, p.z), 0.1, 0, 0);
        return new Point(legPivot.x, legPivot.y + 0.9 - 0.18, legPivot.z + 0.04);
    }

    /**
     * Rotations apply roll about z first, then pitch about x, then yaw about y.
     */
    private static Point rotate(Point p, double x, double y, double z) {
        double rollX = p.x * Math.cos(z) - p.y * Math.sin(z);
        double rollY = p.x * Math.sin(z) + p.y * Math.cos(z);
        double pitchY = rollY * Math.cos(x) - p.z * Math.sin(x);
        double pitchZ = rollY * Math.sin(x) + p.z * Math.cos(x);
        return new Point(
                rollX * Math.cos(y) + pitchZ * Math.sin(y),
                pitchY,
                -rollX * Math.sin(y) + pitchZ * Math.cos(y));
    }
}
