/*
 * Builds the arm pose for a soul cast at a progress fraction, then passes it, with the soul and
 * progress, to FullBodyPose. All three souls share CastMotion's envelope w and beat pulse but use
 * different fixed angles.
 */
package com.quavano.undertalepowers.client;

/**
 * Composes the three Chara soul casts into distinct motions.
 */
public final class CharaPose {
    /**
     * Cast length in ticks; CharaAnimations divides a clip's age by it to get progress.
     */
    public static final int DURATION = 14;

    private CharaPose() {
    }

    public static SansPose sample(int soul, float progress) {
        return FullBodyPose.apply(sampleArms(soul, progress), 1, soul, progress);
    }

    private static SansPose sampleArms(int soul, float progress) {
        // An unknown soul, non-finite progress, or progress outside the open range 0..1 returns
        // the rest pose.
        if (soul < 0 || soul > 2 || !Float.isFinite(progress)
                || progress <= 0.0F || progress >= 1.0F) {
            return SansPose.REST;
        }

        float w = CastMotion.envelope(progress);
        float beat = CastMotion.pulse(progress * DURATION, 5.0F, 5.0F, 7.0F);
        return switch (soul) {
            // Red
            case 0 -> new SansPose(-0.75F - 0.5F * beat, -0.4F, 0.3F,
                    -0.25F, -0.12F, 0.08F * w,
                    -0.06F * w, 0.0F, 0.0F, w);
            // Blue
            case 1 -> new SansPose(-0.5F - 1.65F * beat, -0.15F, 0.4F,
                    -0.65F, -0.35F, -0.1F * w,
                    -0.08F * w, 0.0F, 0.0F, w);
            // Purple
            default -> new SansPose(-1.1F, 0.65F - 1.2F * beat, 0.65F,
                    -1.0F, -0.65F, (-0.15F + 0.3F * beat) * w,
                    0.06F * w, 0.0F, 0.0F, w);
        };
    }
}
