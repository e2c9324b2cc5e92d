/*
 * Computes a body pose for a short paired animation from a role, an action kind and a progress
 * value in (0, 1). Only six role and kind pairings produce motion; anything else, or progress at
 * or beyond either end, yields SansPose.REST. Each role overrides a shared set of arm and body
 * values. A single blend factor then fades most of them in and out before they are packed into a
 * SansPose.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.EntranceMath;

public final class TeamworkPose {
    private TeamworkPose() {}

    public static SansPose sample(int role, int kind, float progress) {
        // Progress of exactly 0 or 1 counts as outside the clip, and NaN fails isFinite, so it
        // never reaches the math.
        if (!Float.isFinite(progress) || progress <= 0F || progress >= 1F) return SansPose.REST;
        // The accepted pairs are kind 1 with role 2 or 6, kind 2 with role 7 or 4, and kind 3 with
        // role 1 or 11.
        boolean valid = kind == 1 && (role == 2 || role == 6)
                || kind == 2 && (role == 7 || role == 4)
                || kind == 3 && (role == 1 || role == 11);
        if (!valid) return SansPose.REST;

        // The input to smooth rises as progress times 8 and falls as (1 - progress) times 7. It
        // reaches 1 at progress 0.125 and drops below 1 after about 0.857, so the pose fades in
        // faster than it fades out.
        float blend = EntranceMath.smooth(Math.min(progress * 8F, (1F - progress) * 7F));
        float stroke = EntranceMath.pulse(progress, 0.66F, 0.18F);
        // One full sine period across the clip, used for sway in yaw, roll and some arm values.
        float cycle = (float) Math.sin(progress * Math.PI * 2D);

        // Defaults for any field a role's case leaves unset; each case replaces only the fields it
        // assigns.
        float la = -0.70F, lb = 0.10F, lc = 0.40F;
        float ra = -0.40F, rc = -0.35F;
        float yaw = 0F, pitch = 0.10F, roll = 0F, left = -0.14F, right = 0.12F;
        float head = 0.05F, stance = 1F;

        switch (role) {
            case 1 -> {
                la = -1.10F;
                lb = 0.80F - 1.60F * progress;
                lc = 0.20F;
                ra = -0.70F;
                rc = -0.45F;
                yaw = 0.35F * cycle;
                pitch = 0.22F * stroke;
                left = -0.40F * stroke;
                right = 0.34F * stroke;
                head = -0.08F;
                stance = 1.15F;
            }
            case 2 -> {
                la = -0.80F - 1.00F * stroke;
                lc = 0.25F;
                ra = -0.25F;
                rc = -0.30F;
                yaw = 0.16F * cycle;
                pitch = 0.06F * stroke;
                head = -0.08F;
                stance = 0.65F;
            }
            case 4 -> {
                // The left arm value moves linearly from -1.80 at the start to -0.90 at the end,
                // while lb goes from 0.45 to -0.35.
                la = -1.80F + 0.90F * progress;
                lb = 0.45F - 0.80F * progress;
                lc = 0.28F;
                ra = -0.60F;
                rc = -0.65F;
                yaw = 0.30F * cycle;
                pitch = 0.20F * stroke;
                left = -0.32F * stroke;
                right = 0.27F * stroke;
                stance = 1.60F;
            }
            case 6 -> {
                // Half a sine wave: the raised arms peak at -1.90 at mid-clip and are at -1.20 at
                // both ends.
                la = -1.20F - 0.70F * (float) Math.sin(progress * Math.PI);
                ra = la;
                lc = 1.10F;
                rc = -1.10F;
                yaw = 0.24F * cycle;
                pitch = -0.12F;
                left = -0.30F * stroke;
                right = 0.24F * stroke;
                stance = 1.40F;
            }
            case 7 -> {
                la = -0.60F - 0.70F * stroke;
                ra = la;
                lc = 0.80F + 0.30F * cycle;
                rc = -lc;
                yaw = 0.20F * cycle;
                pitch = 0.10F * stroke;
                head = 0.12F;
                stance = 0.70F;
            }
            case 11 -> {
                la = -1.20F - 0.80F * stroke;
                ra = la;
                lc = 1.10F;
                rc = -1.10F;
                yaw = -0.16F * cycle;
                pitch = -0.14F * stroke;
                roll = 0.05F * cycle;
                left = -0.18F;
                right = 0.14F;
                head = -0.13F;
                stance = 1.30F;
            }
        }

        // The five arm values are passed unscaled while the other non-constant values are
        // multiplied by blend, so only those fade with the envelope. Two further values are
        // derived from pitch and stroke.
        return new SansPose(la, lb, lc, ra, rc,
                yaw * blend, head * blend, 0F, 0F, blend,
                pitch * blend, roll * blend, -pitch * 0.30F * blend,
                -stroke * 0.50F * blend, 0F, left * blend, right * blend,
                0.025F * blend, -0.025F * blend, stance * blend);
    }
}
