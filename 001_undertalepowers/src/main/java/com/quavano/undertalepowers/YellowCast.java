/*
 * Turns a yellow form's role and ability number, plus how long the ability has been running, into
 * an eased motion score, then folds part of that score into a model frame's root pose. score looks
 * up a fixed seven-value row in SCORES by role offset and ability. It scales every value by one
 * weight that rises and falls over the ability's duration from YellowCatalog, and adds a pulse to
 * lift for three roles. root then takes that Score and offsets a YellowModel.Frame's lift, lean
 * and twist, so callers run score first and pass its result to root.
 */
package com.quavano.undertalepowers;

/** Motion scores and root deltas for the twenty yellow forms. */
public final class YellowCast {
    /**
     * Holds only static members, so no instance is ever needed.
     */
    private YellowCast() {
    }

    /** Relative root and body actions, each already scaled by the eased weight. */
    public record Score(float swing, float bend, float spread, float lean, float lift, float turn, float kick, float weight) {}

    // per role and ability: swing, bend, spread, lean, lift, turn, kick
    private static final float[][][] SCORES = {
            {{-0.4f, 0.3f, 0.3f, -0.2f, 0.05f, -0.1f, 0.1f}, {-0.8f, 0.2f, 0.6f, 0.5f, 0.35f, 1.4f, 0.3f}, {-1.2f, 0.8f, -0.2f, -0.1f, 0.1f, 0.2f, 0.1f}, {-1.5f, 0.4f, 1.0f, -0.25f, 0.2f, 0.4f, 0.2f}},
            {{-0.8f, 1.0f, 0.2f, 0.15f, 0f, -0.2f, 0.1f}, {-0.5f, 0.6f, 0.5f, -0.2f, -0.12f, 0.4f, 0.15f}, {-0.4f, 0.8f, 0.8f, 0.35f, 0f, -1f, 0.3f}, {-1.2f, 0.5f, 0.6f, -0.15f, 0.12f, 0.2f, 0.2f}},
            {{-1.4f, 0.3f, 0.2f, 0.2f, 0f, -0.5f, 0.3f}, {-0.8f, 0.9f, 0.6f, -0.1f, 0f, 0.7f, 0.2f}, {-0.6f, 1.2f, 0.1f, 0.15f, -0.13f, 0f, 0.35f}, {-1.5f, 0.6f, 0.6f, 0.25f, 0.04f, 1.2f, 0.4f}},
            {{-1.5f, 0.2f, 0.1f, 0.3f, 0.04f, -0.2f, 0.45f}, {-0.3f, 0.8f, 0.3f, 0.65f, -0.1f, 0.1f, 0.55f}, {-0.6f, 0.7f, 0.9f, -0.1f, 0.06f, 0f, 0.1f}, {-1.2f, 0.6f, 0.5f, 0.15f, 0.07f, -1f, 0.3f}},
            {{-0.9f, 0.8f, 0.7f, -0.15f, 0.1f, 0.8f, 0.2f}, {-1.8f, 0.3f, 0.15f, 0.25f, 0.05f, -0.2f, 0.1f}, {-0.4f, 0.9f, 0.6f, -0.25f, 0f, 0.2f, 0.1f}, {-1.2f, 0.8f, -0.1f, 0.1f, 0.12f, -1.1f, 0.3f}},
            {{-1.8f, 0.1f, 0.2f, -0.25f, 0.05f, -0.3f, 0.1f}, {-0.9f, 0.7f, 0.9f, 0.25f, 0f, 1.1f, 0.3f}, {-0.6f, 1.1f, 0.1f, 0.35f, -0.16f, 0f, 0.4f}, {-1.5f, 0.3f, 0.5f, 0.35f, 0.04f, -1.2f, 0.45f}},
            {{-0.4f, 0.2f, 0.2f, -0.15f, 0.12f, 0.2f, 0.5f}, {-0.6f, 0.2f, 0.2f, 0.2f, 0.25f, 0.1f, 0.9f}, {-1.3f, 1.2f, 0.1f, -0.25f, 0.04f, 0f, 0.1f}, {-0.5f, 0.4f, 0.5f, 0.25f, 0.1f, 0.5f, 0.8f}},
            {{-0.7f, 0.3f, 0.4f, 0.18f, 0.04f, -0.2f, 0.2f}, {-0.3f, 0.7f, 0.5f, -0.22f, 0.12f, 0.5f, 0.15f}, {-1f, 0.1f, 0.2f, 0.4f, -0.08f, -0.1f, 0.3f}, {-1.1f, 0.8f, 0.7f, -0.2f, 0.15f, 0.7f, 0.3f}},
            {{-1.1f, 0.4f, 0.15f, 0.1f, 0f, -0.45f, 0.15f}, {-0.7f, 0.7f, 1f, 0.3f, 0.04f, 1.1f, 0.35f}, {-0.9f, 1.1f, 0.2f, -0.15f, 0f, 0f, 0.1f}, {-1.5f, 0.2f, 0.6f, 0.2f, 0.07f, -0.5f, 0.35f}},
            {{-0.4f, 0.6f, 0.8f, 0.25f, -0.1f, 0.3f, 0.7f}, {-1f, 0.4f, 0.9f, -0.1f, 0.08f, 1.3f, 0.3f}, {-0.8f, 0.5f, 0.6f, 0.3f, 0.12f, -0.6f, 0.8f}, {-1.7f, 0.2f, 0.4f, -0.15f, 0.04f, 0.3f, 0.2f}},
            {{-0.5f, 0.9f, 0.3f, 0.1f, 0f, -0.7f, 0.3f}, {-0.7f, 0.3f, 0.9f, 0.5f, 0.1f, 0.6f, 0.85f}, {-1f, 0.7f, 0.4f, -0.1f, 0.14f, -0.8f, 0.6f}, {-1.3f, 0.4f, 0.7f, 0.15f, 0.06f, 1.7f, 0.4f}},
            {{-1.2f, 0.2f, 0.8f, -0.1f, 0f, -0.1f, 0.2f}, {-0.8f, 0.8f, 0.4f, 0.2f, 0.05f, 1.1f, 0.3f}, {-0.5f, 0.7f, 0.9f, 0.25f, 0.12f, -0.4f, 0.7f}, {-1f, 0.3f, 0.8f, -0.3f, 0.2f, 0.3f, 0.9f}},
            {{-1.4f, 0.4f, 0.2f, -0.15f, 0.05f, -0.7f, 0.2f}, {-0.8f, 0.8f, 0.9f, 0.18f, 0.1f, 0.9f, 0.25f}, {-1.5f, 1f, 0.1f, 0.2f, 0f, -0.1f, 0.15f}, {-1.7f, 0.2f, 0.5f, 0.3f, 0.03f, -0.8f, 0.5f}},
            {{-0.7f, 0.4f, 1f, -0.1f, 0.15f, 0.2f, 0.2f}, {-0.5f, 0.2f, 0.1f, 0.8f, -0.1f, 0.2f, 0.8f}, {-0.2f, 0.3f, 1.1f, -0.2f, 0.08f, -0.1f, 0.1f}, {-1.2f, 0.2f, 1.2f, -0.3f, 0.35f, 0.7f, 0.4f}},
            {{-1.5f, 0.1f, 0.12f, 0.15f, 0f, -0.25f, 0.2f}, {-1.1f, 0.6f, 0.5f, 0.2f, 0.04f, 0.9f, 0.4f}, {-1.4f, 0.5f, 0.05f, 0.05f, -0.04f, 0f, 0.1f}, {-1.3f, 0.3f, 0.8f, 0.25f, 0.04f, -0.9f, 0.4f}},
            {{-1.1f, 0.3f, 0.3f, 0.1f, 0.08f, -0.2f, 0.1f}, {-1.6f, 0.2f, 0.8f, -0.2f, 0.1f, 0.6f, 0.2f}, {-0.7f, 1.2f, -0.1f, 0.1f, 0f, -0.5f, 0.1f}, {-1.4f, 0.3f, 1f, -0.25f, 0.12f, 1.2f, 0.3f}},
            {{-0.3f, 0.5f, 0.8f, 0.2f, -0.12f, -0.2f, 0.1f}, {-1.7f, 0.2f, 0.5f, -0.3f, 0.12f, 0.4f, 0.1f}, {-0.7f, 0.9f, 0.3f, 0.25f, 0f, -0.5f, 0.1f}, {-1f, 0.7f, 1f, -0.2f, 0.1f, 0.7f, 0.2f}},
            {{-0.5f, 0.3f, 0.3f, 0.4f, -0.06f, -0.2f, 0.3f}, {-0.5f, 0.2f, 0.8f, -0.18f, 0.15f, 0.8f, 0.2f}, {-1.1f, 0.6f, 0.5f, 0.3f, -0.35f, -0.8f, 0.2f}, {-1.4f, 0.4f, 1f, -0.25f, 0.2f, 1.3f, 0.3f}},
            {{-1.2f, 0.8f, 0.2f, 0.1f, 0.04f, -0.35f, 0.2f}, {-0.5f, 0.6f, 0.8f, 0.4f, 0.12f, 0.9f, 0.65f}, {-1.4f, 0.3f, 0.9f, -0.2f, 0.05f, -0.8f, 0.25f}, {-1.6f, 0.8f, 1f, 0.18f, 0.18f, 1.1f, 0.5f}},
            {{-0.5f, 0.6f, 0.6f, -0.1f, 0.1f, 0.4f, 0.1f}, {-0.8f, 1f, 0.15f, 0.25f, -0.05f, -0.3f, 0.2f}, {-1.1f, 0.4f, 0.8f, -0.2f, 0.2f, 1.1f, 0.4f}, {-1.4f, 0.7f, -0.1f, 0.3f, 0.12f, -1.1f, 0.3f}}
    };

    /** Evaluate a role ability's motion, eased in and out over the ability's duration. */
    public static Score score(int role, int ability, float age) {
        // A role outside FIRST..LAST or an ability outside 0..3 yields an all-zero score, weight
        // included, so root then leaves the frame unchanged; this guard also keeps the SCORES
        // index and the form lookup below in bounds.
        if (!YellowCatalog.valid(role) || ability < 0 || ability > 3) return new Score(0, 0, 0, 0, 0, 0, 0, 0);
        // t is progress through the ability, clamped to 0..1 so negative ages and ages past the
        // duration hold at the ends; wind ramps from 0 to 1 over the first 18% of that span.
        float t = Math.clamp(age / YellowCatalog.form(role).duration(ability), 0f, 1f), wind = Math.clamp(t / .18f, 0f, 1f);
        // recover falls from 1 to 0 over the last 25% of the span, so at t = 0.9 it is 0.4.
        float recover = Math.clamp((1 - t) / .25f, 0f, 1f);
        // Each ramp goes through smoothstep s*s*(3-2s) and the two results are multiplied. Example
        // with ability 0 (duration 96) at age 8.64: t = 0.09, wind = 0.5, smoothstep gives 0.5,
        // recover is 1, so w = 0.5. At age 0 and at age 96 w is 0, so the motion starts and ends
        // at rest.
        float w = wind * wind * (3 - 2 * wind) * recover * recover * (3 - 2 * recover);
        // Rows are stored in role order starting at FIRST, with four abilities each; the values
        // run in the order swing, bend, spread, lean, lift, turn, kick.
        float[] p = SCORES[role - YellowCatalog.FIRST][ability];
        // Roles 61, 62 and 63, the three members of one group encounter in YellowCatalog, get a
        // sine pulse between 0.85 and 1.15 driven by progress t.
        float beat = role == 61 || role == 62 || role == 63 ? 1 + .15f * (float) Math.sin(t * 24f) : 1;
        // Only lift receives the pulse; the eighth field carries w itself, so callers can read how
        // far into the ease the motion is.
        return new Score(p[0] * w, p[1] * w, p[2] * w, p[3] * w, p[4] * w * beat, p[5] * w, p[6] * w, w);
    }

    /** Apply the score as a small centre-of-mass adjustment to the source root. */
    public static YellowModel.Frame root(YellowModel.Frame f, Score p) {
        // Lift is added as is, while lean and turn go into lean and twist at 0.28 and 0.4 of their
        // scored values; parts and crouch pass through, and swing, bend, spread and kick are not
        // used here.
        return new YellowModel.Frame(f.parts(), f.lift() + p.lift, f.lean() + p.lean * .28f, f.twist() + p.turn * .4f, f.crouch());
    }
}
