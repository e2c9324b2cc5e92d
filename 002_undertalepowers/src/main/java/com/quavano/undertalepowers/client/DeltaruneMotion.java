/*
 * Computes procedural poses for roles 26 to 36. rest builds a gently oscillating idle from sine
 * waves of the tick. pose builds a casting pose from an ability's progress. Each method starts
 * from shared default values, then a per-role switch overrides some of them; roles outside the
 * switch keep the defaults. pose multiplies most of its output by the weight from
 * CastMotion.envelope.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.BossKit;
import com.quavano.undertalepowers.DeltaruneKit;

/** Idle and casting poses for the Deltarune roles. */
public final class DeltaruneMotion {
    private static float sin(float x) { return (float) Math.sin(x); }

    public static EncounterMotion.Rest rest(int role, float tick, int identity) {
        // Offsets time by floorMod(identity, 17) * 0.37 ticks so that players with different ids
        // idle out of step; floorMod keeps the offset non-negative, e.g. identity 20 gives 3 *
        // 0.37 = 1.11 and identity -3 gives 14 * 0.37 = 5.18.
        float t = tick + Math.floorMod(identity, 17) * 0.37f;
        // Per-role phase for some of the waves: role 26 gets 0, role 30 gets 4 * 0.43 = 1.72
        // radians.
        float p = (role - 26) * 0.43f;
        float bob = 0.010f * sin(t * 0.08f);
        float sway = 0.012f * sin(t * 0.06f + p);
        float lean = 0.020f * sin(t * 0.05f);
        float turn = 0.035f * sin(t * 0.035f + p);
        float roll = 0.020f * sin(t * 0.07f);
        float head = 0.030f * sin(t * 0.08f + p);
        float headYaw = 0.060f * sin(t * 0.04f + p);
        float tail = 0.18f * sin(t * 0.12f);
        // Scale breathes between 0.985 and 1.015 unless a role overrides it.
        float scale = 1 + 0.015f * sin(t * 0.08f);
        // Each case replaces only the values it names; the rest keep the defaults computed above.
        switch (role) {
            case 26 -> { lean = 0.045f + 0.012f * sin(t * 0.045f); head = -0.04f; scale = 1 + 0.025f * sin(t * 0.055f); }
            case 27 -> { bob = 0.045f * sin(t * 0.17f); roll = 0.08f * sin(t * 0.11f); head = 0.08f * sin(t * 0.19f); tail = 0.35f * sin(t * 0.15f); }
            case 28 -> { turn = 0.045f * sin(t * 0.025f); lean = -0.04f; headYaw = 0.10f * sin(t * 0.035f); tail = 0.07f * sin(t * 0.08f); }
            case 29 -> { lean = 0.025f; bob = 0.007f * sin(t * 0.06f); scale = 1 + 0.012f * sin(t * 0.045f); roll = 0.010f * sin(t * 0.06f); }
            case 30 -> { bob = 0.035f * sin(t * 0.09f); roll = 0.045f * sin(t * 0.13f); head = 0.06f * sin(t * 0.16f); sway = 0.025f * sin(t * 0.055f); tail = 0.22f * sin(t * 0.08f); }
            case 31 -> { bob = 0.025f * sin(t * 0.13f); turn = 0.075f * sin(t * 0.08f); headYaw = 0.10f * sin(t * 0.05f); head = 0.055f * sin(t * 0.13f); scale = 1 + 0.025f * sin(t * 0.1f); }
            case 32 -> { bob = 0.012f * sin(t * 0.04f); lean = -0.055f; roll = 0.010f * sin(t * 0.03f); headYaw = 0.04f * sin(t * 0.022f); tail = 0.06f * sin(t * 0.035f); }
            case 33 -> { bob = 0.010f * sin(t * 0.04f); sway = 0.005f * sin(t * 0.025f); head = 0.018f * sin(t * 0.03f); scale = 1 + 0.018f * sin(t * 0.032f); tail = 0.08f * sin(t * 0.04f); }
            case 34 -> { lean = 0.065f; head = 0.07f + 0.025f * sin(t * 0.09f); turn = 0.035f * sin(t * 0.055f); scale = 1 + 0.022f * sin(t * 0.075f); tail = 0.2f * sin(t * 0.09f); }
            case 35 -> { bob = 0.065f * sin(t * 0.06f); roll = 0.035f * sin(t * 0.05f); sway = 0.03f * sin(t * 0.04f); tail = 0.3f * sin(t * 0.07f); scale = 1 + 0.035f * sin(t * 0.06f); }
            case 36 -> { bob = 0.02f * sin(t * 0.12f); roll = 0.035f * sin(t * 0.07f); headYaw = 0.09f * sin(t * 0.055f); tail = 0.35f * sin(t * 0.16f); }
            default -> { }
        }
        // The eighth value is the roll with its sign flipped and cut to 0.4 of its size, e.g. roll
        // 0.05 gives -0.02.
        return new EncounterMotion.Rest(bob, sway, lean, turn, roll, head, headYaw, -roll * 0.4f, tail, scale);
    }

    public static SansPose pose(int role, int ability, float progress) {
        DeltaruneKit kit = DeltaruneKit.of(role);
        // Returns SansPose.REST for roles without a DeltaruneKit, for abilities outside 0 to 3,
        // and for progress that is not finite or not strictly between 0 and 1.
        if (kit == null || ability < 0 || ability > 3
                || !Float.isFinite(progress) || progress <= 0 || progress >= 1) return SansPose.REST;
        // Turns progress back into time on the ability's duration so the sine terms below keep the
        // same speed whatever the duration, e.g. progress 0.5 of a 40-long ability gives age 20.
        float age = progress * BossKit.ofRole(role).duration(ability);
        // w is the overall weight of the pose; r, a pulse from CastMotion.pulses over this
        // ability's kit releases, drives the reaching, rising and forward terms.
        float w = CastMotion.envelope(progress);
        float r = CastMotion.pulses(age, 5, 7, kit.releases(ability));
        // s and c are slow sines at different rates, used for sway so the two motions do not
        // repeat in step.
        float s = sin(age * 0.18f), c = sin(age * 0.11f);
        // Defaults shared by all roles; each case below overrides its own values.
        float armX = -0.80f - 0.70f * r, armY = 0.20f * s, armZ = 0.5f;
        float otherX = -0.65f - 0.40f * r, otherZ = -0.55f;
        float body = 0.12f * c, bodyZ = 0.035f * s, lean = .08f + .16f * r;
        float headX = -.07f - .08f * r, headZ = 0.02f * s, shift = 0.25f * c;
        float rise = -0.60f * r, forward = -0.60f * r, leg = -0.20f, otherLeg = 0.15f, stance = 1.2f;

        switch (role) {
            case 26 -> {
                // Ability 0 swings the main arm further (to -1.90 at r = 1) while the other arm
                // holds at -0.45; other abilities raise both arms, to -1.45 and -1.50 at r = 1.
                lean = 0.10f + 0.22f * r; armX = ability == 0 ? -.80f - 1.10f * r : -.90f - .55f * r;
                otherX = ability == 0 ? -.45f : -1.10f - .40f * r; body = 0.20f * c; rise = -1.10f * r;
                stance = 1.5f;
            }
            case 27 -> {
                armX = -.90f - .80f * r; otherX = -.90f - .60f * r; otherZ = -1.1f; armZ = 1.1f; body = 0.40f * c;
                // Here rise and shift follow sines of age instead of r, so this role keeps
                // bouncing through the whole cast rather than only at releases.
                bodyZ = 0.15f * s; rise = 0.9f * sin(age * .35f); shift = 0.9f * s; leg = -.25f - .25f * s; otherLeg = .22f - .25f * s; stance = 1.3f;
            }
            case 28 -> {
                // Ability 3 holds the main arm fixed at -1.75 instead of following r.
                armX = ability == 3 ? -1.75f : -1.10f - .55f * r; otherX = -.80f - .35f * r; armZ = .8f; otherZ = -.5f;
                lean = -.09f + .18f * r; body = 0.22f * c; rise = 0.35f * r; headX = -.14f;
            }
            case 29 -> {
                armX = -1.10f - .80f * r; otherX = -1.20f - .70f * r; armY = .35f * c; armZ = .35f; otherZ = -.40f;
                lean = 0.10f + 0.28f * r; body = .30f * c; rise = -1.2f * r; forward = -1.4f * r;
                leg = -.32f; otherLeg = .24f; stance = 1.7f;
            }
            case 30 -> {
                armX = ability == 0 ? -1.55f - .35f * r : -1.20f - .50f * r; otherX = -1.0f - .45f * r;
                armZ = .75f; otherZ = -1.05f; lean = .12f + .12f * r; bodyZ = .09f * s; headX = .08f * sin(age * .35f);
                rise = 0.8f * sin(age * .2f); shift = 0.55f * s;
            }
            case 31 -> {
                armX = -.6f - 1.0f * r; otherX = -1.1f - .5f * r; armZ = .95f; otherZ = -.9f; body = .3f * c; bodyZ = .08f * s;
                headX = -.1f * r; shift = 0.65f * s; rise = 1.1f * r; leg = -.3f + .15f * s; otherLeg = .25f;
            }
            case 32 -> {
                armX = -1.2f - .7f * r; otherX = -.5f - .65f * r; armY = .7f * c; lean = -.08f + .3f * r; bodyZ = .045f * s;
                body = .38f * c; rise = -0.85f * r; forward = -1.3f * r; headX = -.10f; stance = 1.45f;
            }
            case 33 -> {
                armX = -1.25f - .5f * r; otherX = -1.25f - .5f * r; armZ = .8f; otherZ = -.8f; lean = .04f + .22f * r;
                body = .07f * c; rise = -0.6f * r; forward = -.45f * r; headX = -.08f * r; stance = 1.8f;
            }
            case 34 -> {
                armX = -.60f - 1.50f * r; otherX = -.80f - .60f * r; armY = .35f * c; lean = -.10f + .40f * r; body = .25f * c;
                rise = -1.35f * r; forward = -1.1f * r; leg = -.30f; otherLeg = .22f; stance = 1.5f;
            }
            case 35 -> {
                // The chained assignment gives both arms the same x value.
                armX = otherX = -1.0f - .6f * r; armZ = .95f; otherZ = -.95f; lean = .08f + .17f * r; bodyZ = .08f * s;
                body = .25f * c; rise = 1.2f * sin(age * .16f); shift = 0.6f * s; headX = .12f * r;
            }
            case 36 -> {
                armX = -.9f - .65f * r; otherX = -1.0f - .5f * r; armZ = 1.1f; otherZ = -1.05f; lean = -.05f + .18f * r;
                // headZ tilts opposite to bodyZ at half its size.
                body = .24f * c; bodyZ = .10f * s; headX = -.08f; headZ = -bodyZ * .5f; shift = 0.8f * s;
                rise = 0.85f * r; leg = -.25f - .20f * s; otherLeg = .20f - .20f * s;
            }
            default -> { }
        }
        // Everything from body to stance is multiplied by b, so a weight of 0 flattens those
        // terms. The arm values are passed unscaled, and DeltaruneRig multiplies them by
        // pose.weight() itself. b is also passed on its own as the tenth value.
        float b = w;
        return new SansPose(armX, armY, armZ, otherX, otherZ, body * b, headZ * b, shift * b,
                0, b, lean * b, bodyZ * b, headX * b, rise * b, forward * b, leg * b, otherLeg * b,
                .055f * b, -.055f * b, stance * b);
    }
}
