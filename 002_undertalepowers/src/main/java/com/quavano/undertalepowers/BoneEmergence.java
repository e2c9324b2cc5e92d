/*
 * Maps a bone's age in ticks to how far it has risen from the ground: it rises with smoothstep
 * easing over the first 5 ticks, holds fully up until tick 17, and sinks back by tick 24. height
 * gives the 0–1 fraction, entityOffset turns it into a vertical model offset, exposedHeight gives
 * the part above ground, and canDamage limits hits to the held phase while enough bone shows.
 */
package com.quavano.undertalepowers;

public final class BoneEmergence {
    public static final double MODEL_BOTTOM = -0.75D;
    public static final double MODEL_TOP = 1.3125D;
    /**
     * 2.0625 blocks from model bottom to top.
     */
    public static final double HEIGHT = MODEL_TOP - MODEL_BOTTOM;
    public static final int RISE_TICKS = 5;
    public static final int HOLD_UNTIL = 17;
    public static final int LIFETIME = 24;
    private static final double COVER = 0.04D;

    private BoneEmergence() {
    }

    /**
     * Smoothstep after clamping to 0..1; for example, 0.2 gives 0.104 and 0.5 gives 0.5.
     */
    private static double smooth(double fraction) {
        fraction = Math.clamp(fraction, 0.0D, 1.0D);
        return fraction * fraction * (3.0D - 2.0D * fraction);
    }

    /**
     * Non-finite ages and ages outside 0 to LIFETIME give 0. For example, age 20 is 3/7 of the way
     * through sinking, and smooth gives about 0.394, so the height is about 0.606.
     */
    public static double height(double age) {
        if (!Double.isFinite(age) || age <= 0.0D || age >= LIFETIME) {
            return 0.0D;
        }
        if (age < RISE_TICKS) {
            return smooth(age / RISE_TICKS);
        }
        if (age <= HOLD_UNTIL) {
            return 1.0D;
        }
        return 1.0D - smooth((age - HOLD_UNTIL) / (LIFETIME - HOLD_UNTIL));
    }

    // Fully sunk the model top sits COVER below ground; fully risen it sits at the bone's height.
    public static double entityOffset(double age) {
        return -MODEL_TOP - COVER + (HEIGHT + COVER) * height(age);
    }

    /**
     * Age 0 gives an offset of -1.3525, which clamps to 0 exposed; full height gives 2.0625.
     */
    public static double exposedHeight(double age) {
        return Math.max(0.0D, entityOffset(age) + MODEL_TOP);
    }

    /**
     * Age 2 exposes about 0.70 and passes; age 1 exposes about 0.18 and fails the 0.35 minimum.
     */
    public static boolean canDamage(double age) {
        return age >= 2.0D && age <= HOLD_UNTIL && exposedHeight(age) > 0.35D;
    }
}
