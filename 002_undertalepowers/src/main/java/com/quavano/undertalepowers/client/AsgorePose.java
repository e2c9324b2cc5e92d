/*
 * Turns an Asgore ability and a progress fraction into a third-person pose. sample builds the arm
 * pose and passes it to FullBodyPose.apply with role 4. sampleArms converts progress back into a
 * cast tick using the ability's duration and scales turns by the CastMotion envelope. Abilities 0
 * and 1 follow the sweep angle, while the others push both arms on pulse timings with a sine
 * shudder.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.AsgoreAttackMath;

/** Third-person keyframes for Asgore casts. */
public final class AsgorePose {
    private AsgorePose() {}

    public static SansPose sample(int ability, float progress) {
        return FullBodyPose.apply(sampleArms(ability, progress), 4, ability, progress);
    }

    private static SansPose sampleArms(int ability, float progress) {
        // Non-finite progress, or progress outside the open range 0 to 1, returns the rest pose,
        // so the exact first and last frames of a cast are at rest.
        if (ability < 0 || ability >= 7 || !Float.isFinite(progress)
                || progress <= 0f || progress >= 1f) {
            return SansPose.REST;
        }
        float tick = progress * AsgoreAttackMath.DURATIONS[ability];
        float blend = CastMotion.envelope(progress);
        if (ability <= 1) {
            // Maps a sweep angle of -70 to 70 degrees onto 0 to 1 and clamps anything beyond that;
            // at 0 degrees, swing is 0.5 and the first value reaches -0.65 minus 0.7, which is
            // -1.35, its lowest point.
            float swing = (float) Math.clamp(
                (Math.toDegrees(AsgoreAttackMath.visualSweep(ability, tick)) + 70.0) / 140.0, 0.0, 1.0);
            return new SansPose(
                -0.65f - 0.7f * (float) Math.sin(swing * Math.PI),
                0.9f - 1.8f * swing,
                0.35f,
                -0.45f,
                -0.18f,
                (-0.28f + 0.56f * swing) * blend,
                0.1f * blend,
                0f,
                0.04f * blend,
                blend);
        }

        // Oscillates with a period of about 27 ticks, since 2π divided by 0.23 is roughly 27.3.
        float shudder = (float) Math.sin(tick * 0.23);
        // The default branch serves only ability 6, because abilities 0 and 1 returned above and
        // indexes outside 0 to 6 were rejected.
        float push = switch (ability) {
            case 2 -> CastMotion.pulses(tick, 4f, 5f, 12, 24, 36);
            case 3 -> CastMotion.pulses(tick, 4f, 5f, 8, 18, 28, 38);
            case 4 -> CastMotion.pulse(tick, 12f, 8f, 10f);
            case 5 -> CastMotion.pulses(tick, 5f, 6f, 10, 23, 36);
            default -> CastMotion.pulses(tick, 4f, 6f, 10, 22, 34);
        };
        return switch (ability) {
            case 2 -> pose(-0.9f - 0.5f * push, 0.10f, 0.85f - 0.35f * push, -0.9f - 0.5f * push, -0.85f + 0.35f * push, 0.08f * shudder, 0, blend);
            case 3 -> pose(-1.1f - 0.4f * push, 0.32f * shudder, 0.60f, -1.1f - 0.4f * push, -0.60f, -0.15f * shudder, 0.04f, blend);
            case 4 -> pose(-1.1f - 0.65f * push, -0.45f, 0.55f + 0.65f * push, -1.1f - 0.65f * push, -0.55f - 0.65f * push, 0.08f, -0.07f, blend);
            case 5 -> pose(-1.6f - 0.8f * push, -0.15f, 0.38f, -1.6f - 0.8f * push, -0.38f, 0.06f, -0.08f, blend);
            default -> pose(-0.8f - 0.6f * push, 0.6f * shudder, 0.55f, -0.8f - 0.6f * push, -0.55f, 0.26f * shudder, 0.04f, blend);
        };
    }

    /** Builds an arm pose whose body and head turns are scaled by the blend weight. */
    private static SansPose pose(float mainX, float mainY, float mainZ, float offX, float offZ, float body, float head, float blend) {
        return new SansPose(mainX, mainY, mainZ, offX, offZ, body * blend, head * blend, 0f, 0f, blend);
    }
}
