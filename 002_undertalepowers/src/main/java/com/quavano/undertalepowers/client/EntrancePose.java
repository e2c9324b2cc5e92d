/*
 * Turns a role number and a progress fraction into a SansPose. The role's EntranceSpec supplies a
 * duration and an impact time, progress is scaled to an age on that timeline, and EntranceMath
 * curves of that age drive twelve local pose values. A first switch sets each role's base values,
 * and a second adds small gestures timed before and after the impact. Most outputs are then faded
 * by a weight w and packed into the twenty SansPose arguments. The class holds no fields, so calls
 * can be made in any order and from any caller without shared state.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.EntranceMath;
import com.quavano.undertalepowers.EntranceSpec;

public final class EntrancePose {
    /**
     * Private constructor with no body: the class is used only through its static sample methods.
     */
    private EntrancePose() {}

    /**
     * Hands role and progress to the two-argument form and returns its pose unchanged.
     */
    public static SansPose sample(int role, int variant, float progress) {
        return sample(role, progress);
    }

    /**
     * Expects progress as a fraction of the role's entrance timeline and returns a fresh SansPose
     * for that instant, or SansPose.REST when no pose applies.
     */
    public static SansPose sample(int role, float progress) {
        EntranceSpec spec = EntranceSpec.of(role);
        // REST is returned for a role with no spec, for NaN or infinite progress, and at or beyond
        // either end of the range, so exactly 0 and exactly 1 also give REST. Every later step can
        // therefore rely on age lying strictly between 0 and spec.duration.
        if (spec == null || !Float.isFinite(progress) || progress <= 0.0F || progress >= 1.0F) {
            return SansPose.REST;
        }
        // Converts the fraction to an absolute age on the spec's timeline; for example, progress
        // 0.5 with a duration of 60 gives age 30. Every curve below is keyed to age rather than to
        // progress.
        float age = progress * spec.duration;
        // The argument to smooth rises from 0 over the first 7 units of age and falls back to 0
        // over the last 12. With a duration of 60 and age 3.5, the inputs are 0.5 and 4.7, so 0.5
        // is used; at age 54 they are 7.7 and 0.5. The resulting w later scales most outputs,
        // which fades the pose in and out.
        float w = EntranceMath.smooth(Math.min(age / 7.0F, (spec.duration - age) / 12.0F));
        // Driven by age between 8 and the spec's impact time; roles that use reveal blend between
        // two fixed values over that span.
        float reveal = EntranceMath.interval(age, 8.0F, spec.impact);
        // Pulse tied to one unit after spec.impact, with 11 as its second parameter. The impact
        // curve also feeds the fixed impact terms in the return statement, so it affects every
        // role.
        float impact = EntranceMath.pulse(age, spec.impact + 1.0F, 11.0F);
        // Sine of π times an interval value that starts three units after impact and ends seven
        // units before the end. An interval value of 0.5 gives 1, and 0 or 1 give 0, so the swing
        // returns to zero at both ends of that span.
        float poseOscillation = (float) Math.sin(Math.PI * EntranceMath.interval(age, spec.impact + 3.0F,
                spec.duration - 7.0F));
        // Defaults used by any role whose case leaves a value untouched. Only roles 1 and 4, and
        // role 1's follow-up, change b, so b stays 0.12 for most roles. roll stays 0 unless a case
        // sets it.
        float a = -0.30F;
        float b = 0.12F;
        float c = 0.20F;
        float d = -0.25F;
        float e = -0.20F;
        float turn = 0.0F;
        float head = 0.0F;
        float dip = 0.04F;
        float roll = 0.0F;
        float landing = -0.10F;
        float crouch = 0.08F;
        float bodyLift = 0.60F;
        // Base pose for each role
        switch (role) {
            // Example with reveal 0.5: a is -0.45 - 0.50 = -0.95 and b is 0.48 - 0.34 = 0.14.
            case 1 -> {
                a = -0.45F - 1.00F * reveal;
                b = 0.48F - 0.68F * reveal;
                c = 0.18F;
                d = -0.35F;
                turn = 0.24F * reveal;
                head = 0.07F * poseOscillation;
                dip = 0.07F;
                bodyLift = 0.80F;
            }
            case 2 -> {
                a = -0.18F - 0.16F * poseOscillation;
                d = -0.18F - 0.16F * poseOscillation;
                // c and e are mirrored by sign here and in several other roles. Changing one side
                // without the other breaks that symmetry.
                c = 0.75F * poseOscillation;
                e = -c;
                head = -0.07F;
                turn = 0.06F * poseOscillation;
                dip = 0.015F;
                landing = -0.05F;
                crouch = 0.04F;
                bodyLift = 0.40F;
            }
            case 3 -> {
                // This pulse uses the fixed age 51, not spec.impact, so it does not move when the
                // spec's timing changes.
                float tuck = EntranceMath.pulse(age, 51.0F, 16.0F);
                a = -0.35F - 1.65F * tuck;
                d = -0.20F - 0.60F * impact;
                c = 0.38F + 0.50F * impact;
                e = -0.35F - 0.50F * impact;
                turn = 0.16F * tuck;
                head = -0.12F * tuck;
                dip = 0.30F * impact - 0.05F * tuck;
                landing = -0.65F * impact;
                crouch = 0.48F * impact;
                bodyLift = 1.0F;
            }
            case 4 -> {
                // Roles 4 and 5 key their phases to fixed ages rather than to spec.impact, so the
                // phases keep their absolute times if the spec's duration or impact is edited.
                float raise = EntranceMath.interval(age, 14.0F, 28.0F);
                float swing = EntranceMath.interval(age, 30.0F, 40.0F);
                float recover = EntranceMath.interval(age, 50.0F, 75.0F);
                // The three phase weights combine additively. With raise at 1 and swing and
                // recover at 0, a is -0.65 - 2.00 = -2.65; with all three at 1 it is -0.65 - 2.00
                // + 2.25 - 0.30 = -0.70.
                a = -0.65F - 2.00F * raise + 2.25F * swing - 0.30F * recover;
                b = 0.40F - 0.85F * swing + 0.35F * recover;
                d = -0.70F - 0.60F * raise + 0.40F * swing;
                c = 0.15F + 0.45F * swing;
                e = -0.45F;
                turn = -0.32F * raise + 0.70F * swing - 0.38F * recover;
                dip = -0.12F * raise + 0.42F * swing - 0.22F * recover;
                head = 0.18F * (1.0F - raise) - 0.12F * swing;
                landing = -0.48F * impact;
                crouch = 0.32F * impact;
                bodyLift = 1.65F;
            }
            case 5 -> {
                // Same fixed-age scheme as role 4. Before jump rises, the (1 - jump) terms
                // dominate: at jump 0, with fall and impact at 0, dip is 0.28, landing is -1.05
                // and crouch is 0.65.
                float jump = EntranceMath.interval(age, 13.0F, 32.0F);
                float fall = EntranceMath.interval(age, 46.0F, 72.0F);
                a = -0.75F + 0.50F * jump - 0.90F * fall;
                d = -1.00F + 0.50F * jump;
                c = 0.35F + 0.25F * jump;
                e = -0.85F + 0.30F * fall;
                turn = 0.13F * jump - 0.25F * fall;
                dip = 0.28F * (1.0F - jump) + 0.62F * impact - 0.15F * fall;
                landing = -1.05F * (1.0F - jump) - 0.75F * impact;
                crouch = 0.65F * (1.0F - jump) + 0.55F * impact;
                head = 0.12F * jump - 0.18F * fall;
                bodyLift = 1.80F;
            }
            case 6 -> {
                a = -0.45F - 0.90F * poseOscillation;
                d = -0.40F - 0.50F * poseOscillation;
                c = 1.00F * poseOscillation;
                e = -0.75F * poseOscillation;
                turn = 0.30F * poseOscillation;
                head = -0.12F;
                dip = -0.10F;
                // This role's landing oscillates with raw age instead of a timeline curve, and
                // crouch takes the opposite sign of landing, so the two always cancel. Role 20
                // uses the same pairing.
                landing = -0.25F * (float) Math.sin(age * 0.2);
                crouch = -landing;
                bodyLift = 1.20F;
            }
            // d copies a after a is computed, which keeps the two equal in this role. The copy
            // would go stale if a changed afterwards.
            case 7 -> {
                a = -0.55F - 0.25F * poseOscillation;
                d = a;
                c = 0.55F * poseOscillation;
                e = -c;
                head = 0.11F * poseOscillation;
                dip = 0.06F * poseOscillation;
                bodyLift = 0.45F;
            }
            case 8 -> {
                a = -0.90F;
                d = -0.80F;
                c = 0.85F + 0.25F * poseOscillation;
                e = -0.85F;
                turn = 0.15F * (float) Math.sin(age * 0.13);
                head = 0.10F * poseOscillation;
                dip = 0.18F * poseOscillation;
                bodyLift = 1.10F;
            }
            case 9 -> {
                a = -0.70F - 1.10F * reveal;
                d = a;
                c = 1.20F * poseOscillation;
                e = -c;
                turn = 0.25F * poseOscillation;
                head = -0.10F;
                dip = -0.10F * poseOscillation;
                landing = -0.22F;
                crouch = 0.18F;
                bodyLift = 1.30F;
            }
            // Zeroes the four limb values and the three lift values, so only dip, head and roll
            // move in this role. Role 22 follows the same pattern.
            case 10 -> {
                d = 0.0F;
                a = 0.0F;
                e = 0.0F;
                c = 0.0F;
                dip = 0.14F * (float) Math.sin(age * 0.08);
                head = 0.12F * poseOscillation;
                roll = 0.08F * (float) Math.sin(age * 0.09);
                bodyLift = 0.0F;
                crouch = 0.0F;
                landing = 0.0F;
            }
            case 11 -> {
                a = -0.60F - 0.60F * reveal;
                d = a;
                c = 1.30F * poseOscillation;
                e = -c;
                head = -0.10F;
                dip = -0.09F * poseOscillation;
                landing = -0.16F;
                crouch = 0.12F;
                bodyLift = 0.90F;
            }
            // Here c fans out with reveal and is mirrored into e. The lift values are zeroed,
            // leaving dip to oscillate with raw age and roll to follow the impact pulse.
            case 12 -> {
                a = -0.45F;
                d = -0.45F;
                c = 0.50F * reveal;
                e = -c;
                dip = 0.08F * (float) Math.sin(age * 0.23);
                roll = 0.025F * impact;
                head = 0.0F;
                bodyLift = 0.0F;
                crouch = 0.0F;
                landing = 0.0F;
            }
            case 13 -> {
                a = -0.70F;
                d = -0.30F;
                c = 0.65F * poseOscillation;
                e = -0.40F;
                // turn and roll share the same sine of age, so they stay in phase with each other.
                turn = 0.40F * (float) Math.sin(age * 0.17);
                dip = 0.25F * impact;
                roll = 0.15F * (float) Math.sin(age * 0.17);
                crouch = 0.0F;
                landing = 0.0F;
                bodyLift = 0.80F;
            }
            case 14 -> {
                a = -1.30F * poseOscillation;
                d = -0.60F;
                c = 1.10F * poseOscillation;
                e = -0.80F;
                turn = 0.50F * poseOscillation;
                head = -0.14F;
                dip = 0.15F * impact;
                landing = -0.55F * poseOscillation;
                crouch = 0.35F * poseOscillation;
                bodyLift = 1.20F;
            }
            case 15 -> {
                a = -0.15F - 0.70F * reveal;
                d = -0.15F - 0.70F * reveal;
                c = 0.16F;
                e = -0.16F;
                head = 0.08F * impact;
                dip = 0.04F;
                landing = -0.08F;
                crouch = 0.08F;
                bodyLift = 1.15F;
            }
            case 16 -> {
                a = -0.35F - 0.60F * poseOscillation;
                d = -0.55F;
                c = 0.30F;
                e = -0.20F;
                head = -0.12F * poseOscillation;
                dip = -0.05F * poseOscillation;
                landing = -0.12F;
                crouch = 0.12F;
                bodyLift = 0.70F;
            }
            case 17 -> {
                a = -0.70F - 1.10F * poseOscillation;
                d = -0.40F - 0.70F * poseOscillation;
                c = 0.55F;
                e = -0.50F;
                turn = 0.35F * poseOscillation;
                head = 0.08F;
                dip = 0.12F * impact;
                landing = -0.22F;
                crouch = 0.15F;
                bodyLift = 1.0F;
            }
            case 18 -> {
                a = -0.45F - 0.75F * poseOscillation;
                d = -0.65F - 1.20F * poseOscillation;
                c = 0.40F;
                e = -0.75F;
                turn = -0.40F * poseOscillation;
                head = -0.10F;
                dip = 0.09F;
                landing = -0.12F;
                crouch = 0.25F;
                bodyLift = 1.10F;
            }
            case 19 -> {
                a = -0.50F - 0.45F * impact;
                d = -0.60F;
                c = 0.40F;
                e = -0.30F;
                dip = 0.30F * impact;
                head = -0.12F * poseOscillation;
                landing = -0.40F * impact;
                crouch = 0.30F * impact;
                bodyLift = 1.60F;
            }
            case 20 -> {
                a = -0.20F;
                d = -0.20F;
                c = 0.15F;
                e = -0.15F;
                turn = 0.15F * poseOscillation;
                head = 0.09F * poseOscillation;
                dip = 0.08F;
                // With a frequency of 0.5 per unit of age, this is the fastest raw-age oscillation
                // in the file.
                landing = 0.30F * (float) Math.sin(age * 0.5);
                crouch = -landing;
                bodyLift = 0.30F;
            }
            case 21 -> {
                a = -0.40F;
                d = -0.40F;
                c = 0.20F;
                e = -0.20F;
                dip = 0.10F * (float) Math.sin(age * 0.11);
                roll = 0.06F * poseOscillation;
                head = -0.08F;
                landing = -0.18F * poseOscillation;
                crouch = 0.18F * poseOscillation;
                bodyLift = 1.0F;
            }
            case 22 -> {
                d = 0.0F;
                a = 0.0F;
                e = 0.0F;
                c = 0.0F;
                turn = 0.40F * (float) Math.sin(age * 0.19);
                dip = 0.09F * poseOscillation;
                roll = 0.08F * (float) Math.sin(age * 0.21);
                head = 0.09F;
                bodyLift = 0.0F;
                crouch = 0.0F;
                landing = 0.0F;
            }
            // a is fixed at -1.00 and copied into d. c spreads with reveal and is mirrored into e,
            // and the impact pulse adds a landing dip.
            case 23 -> {
                a = -1.00F;
                d = a;
                c = 1.40F * reveal;
                e = -c;
                dip = 0.13F * poseOscillation;
                head = -0.10F;
                roll = 0.04F * poseOscillation;
                landing = -0.25F * impact;
                crouch = 0.20F * impact;
                bodyLift = 0.90F;
            }
            case 24 -> {
                a = -0.80F - 1.00F * reveal;
                d = -0.60F;
                c = 0.80F;
                e = -0.50F;
                dip = 0.24F * poseOscillation;
                head = -0.12F * poseOscillation;
                roll = 0.05F;
                landing = -0.16F;
                crouch = 0.08F;
                bodyLift = 1.10F;
            }
            case 25 -> {
                a = -0.45F;
                d = -0.65F;
                c = 0.65F * poseOscillation;
                e = -0.65F * poseOscillation;
                dip = 0.08F;
                head = 0.12F * poseOscillation;
                roll = 0.08F * (float) Math.sin(age * 0.07);
                crouch = 0.0F;
                landing = 0.0F;
                bodyLift = 0.65F;
            }
            case 26 -> {
                a = -1.30F + 1.00F * reveal;
                d = -0.50F;
                c = 0.50F;
                e = -0.50F;
                turn = 0.20F * poseOscillation;
                dip = 0.18F * impact;
                head = -0.12F;
                landing = -0.27F * impact;
                crouch = 0.20F * impact;
                bodyLift = 1.50F;
            }
            case 27 -> {
                a = -1.00F - 1.00F * reveal;
                d = a;
                c = 1.30F * poseOscillation;
                e = -c;
                turn = 0.60F * (float) Math.sin(age * 0.19);
                head = 0.20F * poseOscillation;
                dip = -0.14F * poseOscillation;
                landing = -0.65F * impact;
                crouch = 0.48F * impact;
                bodyLift = 0.90F;
            }
            case 28 -> {
                a = -1.30F * poseOscillation;
                d = -0.40F;
                c = 0.35F;
                e = -0.60F;
                turn = -0.18F * poseOscillation;
                head = -0.16F * poseOscillation;
                dip = -0.08F;
                landing = -0.18F;
                crouch = 0.13F;
                bodyLift = 0.70F;
            }
            case 29 -> {
                a = -1.40F * poseOscillation;
                d = -1.40F * poseOscillation;
                c = 0.55F;
                e = -0.55F;
                dip = 0.22F * impact;
                turn = 0.10F * poseOscillation;
                head = -0.08F;
                landing = -0.35F * impact;
                crouch = 0.30F * impact;
                bodyLift = 1.80F;
            }
            case 30 -> {
                // Only role 30 starts a above zero. a passes through zero once reveal reaches
                // 0.25, as 0.45 - 1.80 × 0.25 = 0.
                a = 0.45F - 1.80F * reveal;
                d = 0.40F - 0.80F * reveal;
                c = 0.85F * poseOscillation;
                e = -0.85F * poseOscillation;
                turn = 0.12F * (float) Math.sin(age * 0.13);
                head = 0.12F * poseOscillation;
                dip = -0.10F * reveal;
                landing = -0.20F;
                crouch = 0.15F;
                bodyLift = 0.85F;
            }
            case 31 -> {
                a = -0.40F - 1.00F * poseOscillation;
                d = -0.70F;
                c = 0.75F * poseOscillation;
                e = -0.40F;
                turn = 0.35F * poseOscillation;
                head = -0.10F * poseOscillation;
                dip = -0.08F;
                landing = -0.30F * poseOscillation;
                crouch = 0.20F * poseOscillation;
                bodyLift = 1.10F;
            }
            case 32 -> {
                a = -1.70F + 1.00F * reveal;
                d = -0.70F;
                c = 0.20F;
                e = -0.35F;
                dip = 0.42F * impact;
                head = -0.12F;
                turn = -0.15F * poseOscillation;
                landing = -0.75F * impact;
                crouch = 0.50F * impact;
                bodyLift = 1.50F;
            }
            case 33 -> {
                a = -0.75F - 0.45F * reveal;
                d = a;
                c = 0.80F * poseOscillation;
                e = -c;
                dip = 0.14F * impact;
                head = -0.08F;
                roll = 0.03F * (float) Math.sin(age * 0.6);
                landing = -0.22F * impact;
                crouch = 0.20F * impact;
                bodyLift = 1.80F;
            }
            case 34 -> {
                a = -2.30F + 2.00F * reveal;
                d = -0.80F;
                c = 0.35F;
                e = -0.40F;
                turn = -0.20F * poseOscillation;
                dip = 0.30F * impact;
                head = 0.14F * impact;
                landing = -0.45F * impact;
                crouch = 0.33F * impact;
                bodyLift = 1.30F;
            }
            case 35 -> {
                a = -0.50F;
                d = -0.50F;
                c = 1.10F * poseOscillation;
                e = -c;
                turn = 0.28F * poseOscillation;
                dip = 0.08F * poseOscillation;
                roll = 0.08F * (float) Math.sin(age * 0.1);
                head = -0.07F;
                bodyLift = 0.0F;
                crouch = 0.0F;
                landing = 0.0F;
            }
            case 36 -> {
                a = -1.40F * poseOscillation;
                d = -0.65F;
                c = 0.85F * poseOscillation;
                e = -0.65F;
                turn = 0.40F * poseOscillation;
                head = -0.15F * poseOscillation;
                dip = -0.06F;
                landing = -0.45F * poseOscillation;
                crouch = 0.30F * poseOscillation;
                bodyLift = 1.0F;
            }
            // Roles with no case here keep the defaults set above.
            default -> {
            }
        }
        // Follow-up gesture after the impact and wind-up before it
        float hit = EntranceMath.pulse(age, spec.impact + 15.0F, 13.0F);
        // hit is timed 15 units after impact, and prepare 11 units before it, but no earlier than
        // age 8. With impact 30, hit uses 45 and prepare uses 19; with impact 15, the 4 from 15 -
        // 11 is raised to 8. These deltas add to the base values, so they must run after the first
        // switch.
        float prepare = EntranceMath.pulse(age, Math.max(8.0F, spec.impact - 11.0F), 9.0F);
        // Roles 4 and 5 have no case here, so they get no follow-up or wind-up gesture.
        switch (role) {
            // Adds to the b set by reveal in the first switch and briefly turns the body during
            // the wind-up.
            case 1 -> {
                b += 0.25F * hit;
                head += 0.10F * hit;
                turn += 0.12F * prepare;
            }
            case 2 -> {
                c += 0.18F * hit;
                e -= 0.18F * hit;
                roll -= 0.035F * hit;
            }
            case 3 -> {
                turn += 0.08F * hit;
                head -= 0.08F * hit;
                crouch += 0.08F * prepare;
            }
            // Subtracting from a while adding to d pushes the two limb values in opposite
            // directions during the follow-up.
            case 6 -> {
                a -= 0.22F * hit;
                d += 0.16F * hit;
                turn += 0.10F * hit;
            }
            case 7 -> {
                head += 0.12F * hit;
                d -= 0.12F * hit;
                roll += 0.04F * hit;
            }
            case 8 -> {
                a -= 0.65F * hit;
                c -= 0.25F * hit;
                head += 0.20F * hit;
            }
            case 9 -> {
                turn += 0.22F * hit;
                landing -= 0.18F * hit;
                crouch += 0.18F * hit;
            }
            case 10 -> {
                dip += 0.09F * hit;
                roll -= 0.10F * hit;
                head += 0.08F * hit;
            }
            case 11 -> {
                c += 0.18F * hit;
                e -= 0.18F * hit;
                head -= 0.08F * hit;
            }
            case 12 -> {
                dip += 0.06F * prepare;
                roll += 0.035F * hit;
            }
            case 13 -> {
                turn += 0.18F * hit;
                dip += 0.12F * prepare;
                roll -= 0.10F * hit;
            }
            case 14 -> {
                a -= 0.30F * hit;
                crouch += 0.18F * hit;
                head -= 0.08F * hit;
            }
            case 15 -> {
                head += 0.17F * prepare;
                turn -= 0.12F * hit;
            }
            case 16 -> {
                head -= 0.20F * hit;
                a -= 0.20F * hit;
            }
            case 17 -> {
                turn += 0.20F * prepare;
                d -= 0.22F * hit;
            }
            case 18 -> {
                turn -= 0.20F * prepare;
                a -= 0.22F * hit;
            }
            case 19 -> {
                head += 0.19F * hit;
                dip -= 0.08F * hit;
            }
            case 20 -> {
                head += 0.24F * hit;
                dip -= 0.10F * hit;
            }
            case 21 -> {
                roll += 0.10F * hit;
                turn += 0.09F * prepare;
            }
            case 22 -> {
                head -= 0.12F * hit;
                dip += 0.08F * prepare;
            }
            case 23 -> {
                dip -= 0.12F * hit;
                head += 0.18F * hit;
            }
            case 24 -> {
                dip += 0.14F * prepare;
                head -= 0.14F * hit;
            }
            case 25 -> {
                head += 0.18F * hit;
                roll -= 0.04F * hit;
            }
            case 26 -> {
                a -= 0.25F * hit;
                head -= 0.12F * hit;
                turn += 0.10F * hit;
            }
            case 27 -> {
                a += 0.20F * hit;
                d -= 0.30F * hit;
                roll += 0.13F * hit;
            }
            case 28 -> {
                a -= 0.42F * hit;
                head -= 0.17F * hit;
                roll -= 0.05F * hit;
            }
            case 29 -> {
                a -= 0.22F * hit;
                d += 0.22F * hit;
                turn += 0.12F * hit;
            }
            case 30 -> {
                dip += 0.12F * hit;
                roll += 0.13F * prepare;
                head += 0.12F * hit;
            }
            case 31 -> {
                a -= 0.24F * hit;
                turn += 0.18F * hit;
                head -= 0.10F * hit;
            }
            case 32 -> {
                dip -= 0.10F * hit;
                turn -= 0.15F * hit;
                head -= 0.08F * hit;
            }
            case 33 -> {
                dip += 0.07F * hit;
                roll -= 0.025F * hit;
            }
            case 34 -> {
                turn += 0.14F * hit;
                head += 0.16F * hit;
                d -= 0.18F * hit;
            }
            case 35 -> {
                roll += 0.08F * hit;
                dip -= 0.08F * hit;
            }
            case 36 -> {
                a -= 0.25F * hit;
                turn -= 0.18F * hit;
                head += 0.13F * hit;
            }
            // Roles without a follow-up case fall through here unchanged.
            default -> {
            }
        }
        // The five limb values a to e pass through unweighted, while the other values are
        // multiplied by w. Two slots are fixed at 0, w itself is passed as its own slot, and three
        // slots are derived: -0.4 × dip, and two fixed impact terms, -0.6 and -0.35 times impact.
        // A further pair of slots holds ±0.025 × w. For example, dip 0.2 with w 0.5 gives 0.1 and
        // -0.04. Changing the order of these arguments would change which SansPose field each
        // value feeds.
        return new SansPose(a, b, c, d, e, turn * w, head * w, 0.0F, 0.0F, w,
                dip * w, roll * w, -dip * 0.4F * w, -0.6F * impact * w, -0.35F * impact * w,
                landing * w, crouch * w, 0.025F * w, -0.025F * w, bodyLift * w);
    }
}
