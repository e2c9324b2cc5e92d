/*
 * Turns an ability index and a 0–1 progress into an arm-and-torso pose, then passes it to
 * FullBodyPose.apply with the fixed argument 5 for whole-body layering. sampleArms first converts
 * progress into a tick age using that ability's duration and derives a strike value from
 * CastMotion pulses at set ticks. It then picks per-ability arm targets that the strike pushes
 * further. Only the body and head terms are scaled by the envelope weight; the weight itself also
 * travels with the pose.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.UndyneAttackMath;

/**
 * Procedural arm poses for Undyne's abilities, phased over the durations in
 * {@code UndyneAttackMath.DURATIONS}.
 */
public final class UndynePose {
    private UndynePose() {}

    public static SansPose sample(int ability, float progress) {
        SansPose pose = sampleArms(ability, progress);
        return FullBodyPose.apply(pose, 5, ability, progress);
    }

    private static SansPose sampleArms(int ability, float progress) {
        // Progress exactly 0 or 1 also gives REST, so the pose exists only strictly inside the
        // cast.
        if (ability < 0 || ability > 7 || !Float.isFinite(progress) || progress <= 0
                || progress >= 1) return SansPose.REST;
        float weight = CastMotion.envelope(progress);
        // Ability 7 uses a fixed 40-tick length instead of the table. For example, progress 0.5
        // gives age 20, inside its default rest-shaped pose.
        float age = progress * (ability == 7 ? 40 : UndyneAttackMath.DURATIONS[ability]);
        float strike = switch (ability) {
            case 0 -> CastMotion.pulse(age, 7f, 5f, 7f);
            case 1 -> CastMotion.pulses(age, 5f, 5f, 7, 17, 27);
            case 2 -> CastMotion.pulses(age, 5f, 5f, 8, 18, 28);
            case 3 -> 0f;
            case 4 -> CastMotion.pulses(age, 6f, 7f, 10, 28);
            case 5 -> CastMotion.pulses(age, 5f, 6f, 8, 22);
            case 6 -> CastMotion.pulses(age, 5f, 5f, 10, 20, 30, 40);
            default -> 0f;
        };
        // Cases 5 and 6 add a sine or cosine sway driven by raw progress, on top of the strike.
        return switch (ability) {
            case 0, 1 -> pose(-2.2f + strike * 1.1f, .75f - strike * 1.4f, .35f,
                    -.5f, -.2f, -.3f + strike * .6f, .04f, weight);
            case 2 -> pose(-.7f - strike * 1.4f, -.15f, .45f,
                    -1f, -.4f, .12f, -.06f, weight);
            case 3 -> pose(-1.15f, -.65f, .4f, -1f, -.2f, .05f, 0f, weight);
            case 4 -> pose(-1.1f - strike * .4f, -.25f, 1.2f - strike * .45f,
                    -1.1f - strike * .4f, -1.2f + strike * .45f, .1f, .04f, weight);
            case 5 -> pose(-.9f - strike * .5f, .6f * (float) Math.cos(progress * 6f), .6f,
                    -.8f, -.4f, .2f * (float) Math.sin(progress * 6f), 0f, weight);
            case 6 -> pose(-1.1f - strike * .5f, .5f * (float) Math.sin(progress * 12f), .75f,
                    -1.1f - strike * .5f, -.75f, .15f * (float) Math.sin(progress * 12f), 0f, weight);
            default -> pose(-.8f, -.2f, 1.2f, -.8f, -1.2f, 0f, -.08f, weight);
        };
    }

    private static SansPose pose(float ax, float ay, float az, float ox, float oz,
                                 float by, float hz, float w) {
        // Only by and hz are multiplied by w. The arm angles stay unscaled, because w is stored as
        // the pose weight for the renderer to blend with.
        return new SansPose(ax, ay, az, ox, oz, by * w, hz * w, 0f, 0f, w);
    }
}
