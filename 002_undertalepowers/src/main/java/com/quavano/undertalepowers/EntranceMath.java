package com.quavano.undertalepowers;

/**
 * Pure entrance math: maps an entrance role and its age in ticks to a local-space {@link Motion}.
 *
 * <p>{@link #interval(float, float, float)} holds at zero before {@code from}, eases to one by {@code to} and then
 * holds; {@link #pulse(float, float, float)} gives impact accents a soft symmetric onset and release. Unknown roles
 * and ages outside {@code [0, duration)} return {@link Motion#REST}.
 */
public final class EntranceMath {
    /** Local-space motion. {@link #REST} is identity: no offset, unit scale and zero appendage opening. */
    public record Motion(float lift, float side, float forward, float yaw, float scale,
                         float stretchY, float stretchXZ, float wing, float neck) {
        public static final Motion REST = new Motion(0, 0, 0, 0, 1, 1, 1, 0, 0);
    }

    /**
     * No instances; every member is static.
     */
    private EntranceMath() {
    }

    /**
     * Smoothstep clamps to [0, 1], then computes 3t² − 2t³, so the slope is zero at both ends and
     * chained curves meet without a jolt. smooth(0.25) = 0.0625 × 2.5 = 0.15625, and smooth(0.5) =
     * 0.5.
     */
    public static float smooth(float value) {
        float t = Math.clamp(value, 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    /**
     * Requires from < to. interval(20, 10, 30) = smooth(0.5) = 0.5, and every age at or past 30
     * gives 1.
     */
    public static float interval(float age, float from, float to) {
        return smooth((age - from) / (to - from));
    }

    /**
     * Squared tent that is 1 at center and 0 once |age − center| ≥ width; width must be positive.
     * pulse(38.5, 35, 7) = 0.5² = 0.25.
     */
    public static float pulse(float age, float center, float width) {
        return (float) Math.pow(Math.max(0F, 1F - Math.abs(age - center) / width), 2);
    }

    /**
     * Each role's terms reach or come close to their REST values before duration, so the switch to
     * REST at the end shows no visible jump.
     */
    public static Motion motion(int role, float age) {
        EntranceSpec spec = EntranceSpec.of(role);
        // Unknown roles, NaN or infinite ages, and ages outside [0, duration) all return REST.
        // This also keeps timeline in [0, 1).
        if (spec == null || !Float.isFinite(age) || age < 0 || age >= spec.duration) return Motion.REST;
        // Fades from 1 to 0 over the last 14 ticks.
        float hold = 1F - interval(age, spec.duration - 14, spec.duration);
        // Fraction of the entrance that has elapsed, in [0, 1).
        float timeline = age / spec.duration;
        // Reveal runs from tick 4 to impact + 8. For Chara (impact 24) that is ticks 4 to 32.
        float expose = interval(age, 4, spec.impact + 8);
        // Rises from 0 to 1 at mid-entrance and falls back toward 0 at the end, so sways scaled by
        // it finish near rest.
        float settle = (float) Math.sin(Math.PI * timeline);
        float lift = 0F, side = 0F, forward = 0F, yaw = 0F, scale = 1F, stretchY = 1F, stretchXZ = 1F, wing = 0F, neck = 0F;
        // The tick constants below are absolute ages tuned to each spec's duration, and changing
        // duration or impact in EntranceSpec does not move them. Cases match by value, so their
        // order (16 to 18) does not matter.
        switch (role) {
            case 1 -> { // Chara grows in with a slight sway.
                scale = 0.25F + 0.75F * interval(age, 3, 25);
                yaw = 0.12F * settle;
            }
            case 2 -> { // Sans steps in sideways from the shortcut.
                side = 0.8F * (1F - interval(age, 8, 26));
                scale = 0.72F + 0.28F * interval(age, 6, 22);
            }
            case 3 -> { // Flowery falls, lands with a squash and a small bounce.
                float descent = Math.clamp((age - 8F) / 22F, 0F, 1F);
                // Quadratic fall: lift stays at 3 until tick 8, is 3 × (1 − 0.25) = 2.25 at tick
                // 19 and reaches 0 at tick 30. The pulse adds a bounce that peaks at tick 35.
                lift = 3F * (1F - descent * descent) + 0.16F * pulse(age, 35, 7);
                stretchY = 1F - 0.14F * pulse(age, 31, 6);
            }
            case 4 -> { // Asgore winds up, strikes with the trident, then settles into his stance.
                float raise = interval(age, 17, 29);
                float slam = interval(age, 29, 40);
                float settleStance = interval(age, 49, 77);
                forward = -0.25F * (1F - expose) + 0.17F * pulse(age, 38, 10);
                // The weights sum to −0.24 + 0.58 − 0.34 = 0, so yaw is back at zero after tick
                // 77.
                yaw = -0.24F * raise + 0.58F * slam - 0.34F * settleStance;
                lift = 0.045F * pulse(age, 40, 8);
            }
            case 5 -> { // Undyne leaps from the cliff in an arc and lands with a squash.
                float jump = interval(age, 13, 39);
                // Starts 2.45 up. At tick 26 jump is 0.5, so lift is 1.225 + 0.75 = 1.975, which
                // makes the arc. Both terms are 0 once jump reaches 1 at tick 39.
                lift = 2.45F * (1F - jump) + 0.75F * (float) Math.sin(Math.PI * jump) + 0.1F * pulse(age, 44, 8);
                forward = -0.7F * (1F - interval(age, 13, 39));
                yaw = -0.16F * (1F - jump);
                stretchY = 1F - 0.22F * pulse(age, 41, 8);
            }
            case 6 -> { // Papyrus descends and steps forward into a pose.
                lift = 0.65F * (1F - interval(age, 8, 31));
                forward = -0.75F * (1F - interval(age, 6, 30));
                yaw = 0.18F * settle;
            }
            case 7 -> { // Toriel steps forward through the fire arch.
                forward = -0.4F * (1F - interval(age, 8, 32));
                scale = 0.88F + 0.12F * expose;
            }
            case 8 -> { // Muffet lowers herself on her thread with a sway.
                lift = 1.6F * (1F - interval(age, 2, 30));
                // hold scales only the free-running sine, so the sway dies out over the last 14
                // ticks instead of cutting off at duration. The other hold-scaled sways work the
                // same way.
                yaw = 0.16F * (float) Math.sin(age * 0.14) * hold;
            }
            case 9 -> { // Mettaton rises on the stage and unfolds his wings.
                lift = 0.9F * (1F - interval(age, 6, 38));
                wing = 1F - interval(age, 15, 40);
                scale = 0.6F + 0.4F * expose;
            }
            case 10 -> { // Napstablook rises out of the floor with a drift.
                lift = -1.15F * (1F - interval(age, 2, 34));
                stretchY = 0.3F + 0.7F * interval(age, 3, 34);
                yaw = 0.1F * (float) Math.sin(age * 0.11) * hold;
            }
            case 11 -> { // Asriel floats down while growing in.
                lift = 0.75F * (1F - interval(age, 5, 38));
                scale = 0.45F + 0.55F * interval(age, 4, 34);
                yaw = 0.14F * settle;
            }
            case 12 -> { // Omega Flowey grows in slowly with a faint tremble.
                scale = 0.05F + 0.95F * interval(age, 4, 56);
                stretchY = 0.7F + 0.3F * interval(age, 15, 62);
                yaw = 0.025F * (float) Math.sin(age * 0.6) * hold;
            }
            case 13 -> { // Mad Dummy swings in and shakes.
                side = 0.4F * (float) Math.sin(age * 0.17) * (1F - interval(age, 8, 48));
                yaw = 0.24F * (float) Math.sin(age * 0.17) * hold;
                lift = 0.35F * (1F - expose);
            }
            case 14 -> { // Mad Mew Mew leaps with a full turn and a side-to-side sway.
                lift = 0.65F * (float) Math.sin(Math.PI * interval(age, 5, 35));
                side = 0.3F * (float) Math.sin(Math.PI * 2D * timeline) * hold;
                // A full 2π turn ends facing the same way as yaw 0.
                yaw = (float) (Math.PI * 2D) * interval(age, 7, 36);
            }
            case 15 -> { // Doggo holds still, then twitches.
                side = 0.12F * pulse(age, 26, 9);
                yaw = 0.07F * pulse(age, 30, 10);
            }
            case 18 -> { // Dogaressa slides sideways and twists.
                yaw = -0.42F * settle;
                side = 0.18F * (float) Math.sin(Math.PI * timeline);
            }
            case 17 -> { // Dogamy twists and steps forward.
                yaw = 0.35F * settle;
                forward = -0.22F * (1F - expose);
            }
            case 16 -> { // Lesser Dog stretches his neck up and back down.
                neck = 1.05F * (float) Math.sin(Math.PI * interval(age, 6, 56));
                lift = 0.04F * pulse(age, 31, 12);
            }
            case 19 -> { // Greater Dog's armor drops and settles.
                lift = 1F * (1F - interval(age, 3, 31));
                stretchY = 1F - 0.13F * pulse(age, 33, 8);
                neck = 0.22F * pulse(age, 47, 17);
            }
            case 20 -> { // Annoying Dog circles once with a full turn and a small bounce.
                float teleport = interval(age, 9, 46);
                side = 0.55F * (float) Math.sin(Math.PI * teleport * 2D);
                // side and forward trace a loop that starts and ends at the origin. At teleport
                // 0.5, forward peaks at 0.84 and side is 0; at 1, both are 0 again.
                forward = 0.42F * (1F - (float) Math.cos(Math.PI * teleport * 2D));
                yaw = (float) (Math.PI * 2D) * teleport;
                lift = 0.09F * Math.abs((float) Math.sin(age * 0.6)) * hold;
            }
            case 21 -> { // Endogeny rises from a flattened puddle.
                lift = -0.32F * (1F - expose);
                stretchY = 0.15F + 0.85F * interval(age, 5, 45);
                stretchXZ = 1.25F - 0.25F * expose;
            }
            case 22 -> { // Memoryhead grows in with jitter and a slow sway.
                scale = 0.12F + 0.88F * interval(age, 5, 39);
                side = 0.035F * (float) Math.sin(age * 2.2) * hold;
                yaw = 0.22F * (float) Math.sin(age * 0.38) * hold;
            }
            case 23 -> { // Reaper Bird descends and unfolds its wings.
                scale = 0.5F + 0.5F * expose;
                lift = 0.9F * (1F - interval(age, 5, 37));
                wing = 1F - interval(age, 10, 40);
            }
            case 24 -> { // Lemon Bread rises from a flattened mound.
                stretchY = 0.18F + 0.82F * interval(age, 4, 37);
                stretchXZ = 1.12F - 0.12F * expose;
                lift = -0.28F * (1F - expose);
            }
            case 25 -> { // Snowdrake's Mother gathers from below with a slight turn.
                scale = 0.72F + 0.28F * expose;
                lift = -0.25F * (1F - expose);
                stretchY = 0.75F + 0.25F * interval(age, 8, 42);
                yaw = 0.08F * settle;
            }
            case 26 -> { // King is hauled up from below and lands with a small squash.
                lift = -0.7F * (1F - interval(age, 6, 35));
                scale = 0.55F + 0.45F * interval(age, 6, 35);
                stretchY = 1F - 0.06F * pulse(age, 36, 7);
            }
            case 27 -> { // Jevil pops out of the box and spins twice.
                float spin = interval(age, 13, 31);
                scale = 0.08F + 0.92F * interval(age, 12, 26);
                lift = 1.2F * (float) Math.sin(Math.PI * interval(age, 13, 44));
                // 4π is two full turns.
                yaw = (float) (Math.PI * 4D) * spin;
            }
            case 28 -> { // Queen glides in diagonally.
                forward = -0.65F * (1F - interval(age, 6, 33));
                side = 0.35F * (1F - interval(age, 8, 39));
                yaw = 0.18F * settle;
            }
            case 29 -> { // GIGA Queen grows in and lands with a squash.
                scale = 0.08F + 0.92F * interval(age, 7, 43);
                stretchY = 1F - 0.1F * pulse(age, 45, 9);
                yaw = 0.07F * settle;
            }
            case 30 -> { // Spamton NEO is lowered on his strings and unfolds his wings.
                lift = 1.6F * (1F - interval(age, 5, 41));
                wing = 1F - interval(age, 14, 42);
                yaw = 0.15F * (float) Math.sin(age * 0.15) * hold;
            }
            case 31 -> { // Tenna grows in, steps forward and turns.
                scale = 0.65F + 0.35F * interval(age, 8, 34);
                forward = -0.28F * (1F - expose);
                yaw = 0.3F * (float) Math.sin(Math.PI * interval(age, 9, 45));
            }
            case 32 -> { // Roaring Knight drops out of the rift and lands with a squash.
                lift = 1.5F * (1F - interval(age, 8, 35));
                scale = 0.35F + 0.65F * interval(age, 5, 31);
                stretchY = 1F - 0.12F * pulse(age, 37, 9);
            }
            case 33 -> { // Titan grows in slowly and unfolds its wings.
                scale = 0.05F + 0.95F * interval(age, 4, 52);
                wing = 1F - interval(age, 23, 56);
                stretchY = 0.75F + 0.25F * interval(age, 12, 52);
                lift = 0.04F * pulse(age, 54, 12);
            }
            case 34 -> { // Hammer of Justice steps forward with a hop at the anvil strike.
                forward = -0.3F * (1F - interval(age, 9, 36));
                lift = 0.09F * pulse(age, 35, 7);
                yaw = -0.13F * settle;
            }
            case 35 -> { // Shadow Mantle unfolds from a thin, tall shape with a turn.
                float unfold = interval(age, 5, 37);
                stretchXZ = 0.06F + 0.94F * unfold;
                stretchY = 1.4F - 0.4F * interval(age, 8, 40);
                yaw = 0.5F * (1F - interval(age, 5, 46));
                lift = 0.17F * (float) Math.sin(Math.PI * timeline);
            }
            case 36 -> { // Pink grows in, hops and turns once.
                scale = 0.35F + 0.65F * interval(age, 7, 31);
                lift = 0.7F * (float) Math.sin(Math.PI * interval(age, 5, 38));
                yaw = (float) (Math.PI * 2D) * interval(age, 9, 40);
            }
            // Roles 1 to 36 all have cases, and any other role returns REST at the spec check. A
            // role without a case would keep the rest values set above.
            default -> {
            }
        }
        // Components that a case leaves untouched keep their REST values.
        return new Motion(lift, side, forward, yaw, scale, stretchY, stretchXZ, wing, neck);
    }
}
