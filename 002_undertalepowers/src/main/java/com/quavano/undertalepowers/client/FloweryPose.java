/*
 * Builds a procedural arm and body pose for abilities 0 to 8 from a progress value t between 0 and
 * 1, then passes it through FullBodyPose.apply with role 3. Each ability combines fixed angles
 * with terms driven by a beat count, a cast curve, a per-loop swing or a sine. pose() fades body,
 * head, shift and lean in and out with a shared wrap weight.
 */
package com.quavano.undertalepowers.client;

public final class FloweryPose {
    private FloweryPose() {}

    public static SansPose sample(int ability, float t) {
        return FullBodyPose.apply(sampleArms(ability, t), 3, ability, t);
    }

    private static SansPose sampleArms(int ability, float t) {
        // Ability 8 is the countdown pose FloweryAnimations samples; t at or beyond 0 and 1, or
        // non-finite, returns rest.
        if (ability < 0 || ability > 8 || !Float.isFinite(t) || t <= 0 || t >= 1) {
            return SansPose.REST;
        }
        // wrap ramps up over the first seventh of t and down over the last: t 0.05 gives
        // smooth(0.35), about 0.28, and t 0.5 gives 1.
        float wrap = smooth(Math.min(t * 7f, (1f - t) * 7f));
        // beat scales t by a per-ability count, so on ability 7, t 0.5 gives beat 36.
        float beat = t * (ability == 0 ? 112f : ability == 1 ? 18f
                : ability == 3 ? 16f : ability == 4 ? 32f : ability == 7 ? 72f
                : ability == 8 ? 40f : 30f);
        float cast = switch (ability) {
            case 2 -> CastMotion.pulses(beat, 4f, 3f, 9, 15, 21);
            case 3 -> CastMotion.pulse(beat, 6f, 5f, 8f);
            case 4 -> CastMotion.pulses(beat, 4f, 4f, 7, 15, 23);
            case 5 -> CastMotion.pulse(beat, 12f, 6f, 10f);
            case 6 -> CastMotion.pulse(beat, 8f, 6f, 12f);
            // One sine hump from t 0.18 to 0.68, peaking at 0.43.
            default -> (float) Math.sin(Math.PI * Math.clamp(
                    (t - 0.18f) / 0.50f, 0f, 1f));
        };
        return switch (ability) {
            case 0 -> {
                // Ability 0 repeats seven loops; in each, swing rises between local 0.48 and 0.60,
                // then falls back over 0.70 to 1.
                float local = t * 7f % 1f;
                float swing = smooth(Math.clamp((local - 0.48f) / 0.12f, 0f, 1f))
                        * (1f - smooth(Math.clamp((local - 0.70f) / 0.30f, 0f, 1f)));
                yield pose(-.55f - 1.35f * swing, .65f - 1.10f * swing,
                        .35f, -.90f, -.30f, -.40f + .80f * swing,
                        -.10f, -.40f * swing, .12f * swing, wrap);
            }
            case 1 -> pose(.70f, .20f, .30f, .65f, -.30f, .12f, -.10f, 0f, -.12f, wrap);
            case 2 -> pose(-1.55f - .60f * cast, -.25f, .60f,
                    -1.55f - .60f * cast, -.60f, .12f, 0f, 0f, 0f, wrap);
            case 3 -> pose(-.50f - 1.00f * cast, -.50f, .50f,
                    -.25f, -.15f, .30f * cast, .12f, 0f, .05f, wrap);
            case 4 -> pose(-1.20f, .80f - 1.40f * cast, .50f,
                    -1.00f, -.65f, -.35f + .70f * cast, 0f, 0f, 0f, wrap);
            case 5 -> pose(-.50f - 1.10f * cast, .50f - .65f * cast, .20f,
                    -1.10f, -.35f, -.45f + .90f * cast, -.08f,
                    0f, .08f * cast, wrap);
            case 6 -> pose(-.65f - .45f * cast, -.10f, 1.25f,
                    -.65f - .45f * cast, -1.25f, (float) Math.sin(t * Math.PI * 2) * .20f,
                    .08f, 0f, 0f, wrap);
            case 7 -> {
                // rb gates ability 7: it is fully on from beat 14 to 58, fading in from 9 and out
                // by 64. palm then alternates with a period of 4 beats, with opposite signs on
                // each arm.
                float rb = smooth((beat - 9f) / 5f) * smooth((64f - beat) / 6f);
                float palm = (float) Math.sin((beat - 12f) * Math.PI * 0.5) * rb;
                yield pose(-1.15f - .42f * palm, .18f, .28f,
                        -1.15f + .42f * palm, -.28f, .16f * palm,
                        -.10f, -.07f * palm, .08f * rb, wrap);
            }
            default -> pose(-.35f, -.10f, 1.45f, -.35f, -1.45f,
                    (float) Math.sin(t * Math.PI * 2) * .30f, 0f, 0f, 0f, wrap);
        };
    }

    /**
     * Clamped smoothstep, 3x² minus 2x³, on 0 to 1.
     */
    private static float smooth(float x) {
        x = Math.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    private static SansPose pose(float ax, float ay, float az,
                                 float ox, float oz, float body, float head,
                                 float shift, float lean, float wrap) {
        // Only body, head, shift and lean are scaled by wrap; arm angles pass through unscaled,
        // and wrap itself is stored last.
        return new SansPose(ax, ay, az, ox, oz, body * wrap, head * wrap,
                shift * wrap, lean * wrap, wrap);
    }
}
