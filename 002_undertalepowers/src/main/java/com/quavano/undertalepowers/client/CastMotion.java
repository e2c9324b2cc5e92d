/*
 * Provides easing curves for cast animations: a clamped smoothstep shapes every envelope, single
 * pulse and multi-pulse weight.
 */
package com.quavano.undertalepowers.client;

public final class CastMotion {
    private CastMotion() {
    }

    public static float smooth(float value) {
        float t = Math.clamp(value, 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    public static float envelope(float progress) {
        // Ramps in over the first eighth of progress and out over the last eighth. For example,
        // 0.5 gives min(4, 4), which clamps to full strength 1.
        return smooth(Math.min(progress * 8F, (1F - progress) * 8F));
    }

    public static float pulse(float age, float release, float prepare, float recover) {
        // Rises over prepare units until release, then fades out over recover units.
        return age <= release ? smooth((age - release + prepare) / prepare)
                : 1F - smooth((age - release) / recover);
    }

    public static float pulses(float age, float prepare, float recover, int... releases) {
        float result = 0F;
        // Overlapping pulses take the maximum rather than a sum, so the result stays at most 1.
        // With no releases, the result is 0.
        for (int release : releases) result = Math.max(result, pulse(age, release, prepare, recover));
        return result;
    }
}
