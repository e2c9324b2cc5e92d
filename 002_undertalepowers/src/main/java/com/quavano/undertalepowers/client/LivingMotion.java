/*
 * Computes small procedural offsets that keep boss models moving. rest builds breathing and sway
 * angles from three slow sine waves, tuned per numeric role. elbow adds a casting bend on top of a
 * resting value, and step swings the legs from movement speed. blink and react pick timed windows
 * from the age and an entity id. palm turns arm and elbow angles into the hand's position. Every
 * method depends only on its arguments, so callers can evaluate it each frame with a fractional
 * age.
 */
package com.quavano.undertalepowers.client;

/** Subtle life shared by every rebuilt boss, without disturbing their battle poses. */
public final class LivingMotion {
    /**
     * Values returned by rest; every field except the two elbows is already scaled down by both
     * casting and speed.
     */
    public record Rest(
            float lift, float sway, float bodyX, float bodyY, float bodyZ,
            float headX, float headY, float headZ,
            float rightX, float leftX, float rightZ, float leftZ,
            float rightElbow, float leftElbow, float shoulder
    ) {
    }

    /**
     * Leg result from step: hip swing, knee bend, and a side roll that is non-zero only for role
     * 9.
     */
    public record Step(float swing, float knee, float roll) {
    }

    /**
     * Hand position produced by palm, in the same axes as its rotation inputs.
     */
    public record Point(float x, float y, float z) {
    }

    private LivingMotion() {
    }

    /**
     * For example, cast 0.5 gives calm 0.5 through the smoothstep, and speed 1 gives alive 0.3, so
     * the scaled fields end up at 0.15 of their raw values.
     */
    public static Rest rest(int role, float age, float speed, float cast) {
        float calm = 1.0F - smooth(Math.clamp(cast, 0.0F, 1.0F));
        float alive = 1.0F - Math.min(1.0F, speed) * 0.70F;
        // Three sines with unrelated rates and phase offsets keep the idle from settling into an
        // obvious loop.
        float a = sin(age * 0.075F), b = sin(age * 0.037F + 0.8F), c = sin(age * 0.052F + 1.6F);
        float lift = 0.009F * a, sway = 0.006F * b;
        float bx = 0.018F * a, by = 0.018F * b, bz = 0.014F * c;
        float hx = -bx * 0.55F, hy = 0.025F * b, hz = 0.016F * c;
        // The defaults hold the arms slightly apart, since az and bz2 have opposite signs, with a
        // light elbow bend; each role case below overrides only what it changes.
        float ax = 0.045F * a, ay = -0.035F * a, az = -0.025F, bz2 = 0.025F;
        float el = 0.20F + 0.04F * b, er = 0.18F - 0.04F * b, ls = 0.005F * a;
        switch (role) {
            case 1 -> {
                hx = 0.025F * b;
                hz = 0.028F * c;
                el = 0.15F;
                er = 0.18F;
            }
            case 2 -> {
                lift = 0.004F * a;
                bx = 0.025F;
                bz = 0.018F * b;
                hz = -0.035F + 0.014F * c;
                ax = 0.10F;
                ay = 0.08F;
                az = -0.12F;
                bz2 = 0.12F;
                el = 1.02F + 0.035F * a;
                er = 1.08F - 0.035F * a;
            }
            case 3 -> {
                lift = 0.012F * a;
                sway = 0.018F * b;
                bx = -0.045F;
                bz = 0.040F * b;
                by = 0.035F * c;
                hx = -0.045F;
                hz = -0.080F + 0.025F * c;
                ax = 0.62F;
                ay = -0.08F + 0.08F * c;
                az = -0.08F;
                bz2 = 0.12F;
                el = 1.35F + 0.025F * b;
                er = 0.42F + 0.12F * c;
                ls = 0.012F * a;
            }
            case 4 -> {
                lift = 0.012F * a;
                bx = 0.022F + 0.014F * a;
                hx = 0.025F;
                hy = 0.012F * b;
                ax = 0.08F;
                ay = 0.05F;
                el = 0.40F + 0.04F * a;
                er = 0.25F;
                ls = 0.009F * a;
            }
            case 5 -> {
                bx = -0.018F;
                bz = 0.022F * b;
                hx = -0.020F;
                hz = 0.018F * c;
                ax = 0.18F;
                ay = 0.10F;
                el = 0.62F;
                er = 0.30F;
                az = -0.05F;
                bz2 = 0.025F;
            }
            case 6 -> {
                lift = 0.014F * a;
                bx = -0.035F;
                bz = 0.025F * b;
                hz = 0.040F * c;
                ax = 0.10F + 0.035F * a;
                ay = 0.10F - 0.035F * a;
                el = 0.82F + 0.08F * b;
                er = 0.88F - 0.08F * b;
                az = -0.16F;
                bz2 = 0.16F;
            }
            case 7 -> {
                lift = 0.008F * a;
                bx = 0.012F * a;
                hx = 0.022F * b;
                hz = 0.025F * c;
                ax = ay = 0.10F;
                el = 0.53F + 0.035F * a;
                er = 0.55F - 0.035F * a;
                az = -0.09F;
                bz2 = 0.09F;
            }
            case 8 -> {
                lift = 0.009F * a;
                sway = 0.012F * b;
                bz = 0.045F * b;
                hz = -0.035F * c;
                ax = ay = 0.25F;
                el = 1.05F + 0.14F * c;
                er = 1.05F - 0.14F * c;
                az = -0.15F;
                bz2 = 0.15F;
            }
            case 9 -> {
                sway = 0.022F * b;
                bz = 0.065F * b;
                by = 0.035F * c;
                bx = -0.025F;
                hz = -0.055F * b;
                ax = 0.14F + 0.08F * c;
                ay = 0.20F - 0.08F * c;
                az = -0.10F;
                bz2 = 0.10F;
                el = 0.9F + 0.18F * b;
                er = 0.65F - 0.14F * b;
            }
            case 10 -> {
                lift = 0.045F * a;
                sway = 0.018F * b;
                bx = 0.030F * a;
                bz = 0.030F * c;
                hx = 0.045F * b;
                hz = 0.035F * c;
            }
            case 11 -> {
                lift = 0.010F * a;
                bx = -0.015F;
                hx = 0.025F * b;
                hz = 0.025F * c;
                el = 0.32F;
                er = 0.30F;
            }
            case 12 -> {
                // Role 12 gets no idle motion at all and skips the scaling.
                return new Rest(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            }
            default -> {
            }
        }
        // The elbows use calm only, so a moving boss keeps its arm bend while its breathing and
        // sway shrink.
        float scale = calm * alive;
        return new Rest(
            lift * scale, sway * scale, bx * scale, by * scale, bz * scale,
            hx * scale, hy * scale, hz * scale, ax * scale, ay * scale,
            az * scale, bz2 * scale, el * calm, er * calm, ls * scale);
    }

    /** Shared elbow and torso-reaction language; it always returns to the idle floor. */
    public static float elbow(int role, boolean right, float armYaw, float cast, float bodyPitch, float age, float idle) {
        // Starts from a per-role bend, adds a little more on the left arm, then straightens the
        // arm as yaw passes 0.70 and as the body pitches. For role 2's right arm with armYaw 1.0
        // and bodyPitch 0.2 this gives 0.48 - (0.114 + 0.22) = 0.146 before the wobble.
        float base = switch (role) {
            case 5 -> 0.68F;
            case 2 -> 0.48F;
            case 7 -> 0.62F;
            case 4 -> 0.68F;
            case 6, 8, 9 -> 0.90F;
            default -> 0.55F;
        };
        if (!right) base += role == 6 || role == 8 ? 0.12F : 0.05F;
        base -= Math.max(0.0F, armYaw - 0.70F) * 0.38F + Math.min(0.43F, Math.abs(bodyPitch) * 1.1F);
        // The left arm's wobble is shifted by 1.7 so the two elbows do not move in step.
        base += 0.045F * sin(age * 0.16F + (right ? 0.0F : 1.7F));
        // The clamp keeps the bend between 0.10 and 1.25 however far it was reduced, and cast
        // scales only the added bend, so cast 0 yields idle exactly.
        return idle + Math.clamp(base, 0.10F, 1.25F) * Math.clamp(cast, 0.0F, 1.0F);
    }

    /** Slow opposite foot swing plus a brief trailing-leg knee bend from horizontal speed. */
    public static Step step(int role, int side, float age, float speed, boolean running, boolean airborne,
                            float fallSpeed, float cast) {
        // Roles 6 and 9 swing their legs widest and role 2 least.
        float ease = switch (role) {
            case 6, 9 -> 0.65F;
            case 4 -> 0.38F;
            case 2 -> 0.25F;
            default -> 0.52F;
        };
        float move = Math.clamp(speed, 0.0F, 1.0F);
        // With side as 1 or -1 the two legs get mirrored values of the same sine, so they swing in
        // opposite directions.
        float cycle = -side * sin(age);
        float swing = cycle * ease * move * (running ? 1.35F : 1.0F);
        // Only the positive half of the cycle bends the knee, so each knee bends for half of its
        // cycle and stays straight for the rest; running bends it further.
        float knee = Math.max(0.0F, cycle) * move * (running ? 1.05F : 0.65F);
        // Unlike rest, casting here fades the legs linearly rather than through the smoothstep.
        float calm = 1.0F - Math.clamp(cast, 0.0F, 1.0F);
        // In the air the walk becomes a fixed tuck: the knee bends by 0.58 plus up to 0.5 more as
        // the fall speeds up (fallSpeed -0.3 gives 0.88), and the two swings differ by 0.16. These
        // ignore speed but still fade with cast.
        if (airborne) {
            knee = 0.58F + Math.clamp(-fallSpeed, 0.0F, 0.5F);
            swing = 0.12F + side * 0.08F;
        }
        // The roll runs at twice the walk frequency and is scaled by speed.
        return new Step(swing * calm, knee * calm,
            (role == 9 ? side * 0.055F * sin(age * 2.0F) : 0.0F) * move * calm);
    }

    /** Lower-leg lengths per model kind. */
    public static float kneeLength(String model) {
        // Unknown names fall back to 0.24; a null name throws NullPointerException, as any string
        // switch without a null case does.
        return switch (model) {
            case "sans" -> 0.17F;
            case "toriel" -> 0.23F;
            case "papyrus" -> 0.40F;
            case "mettaton" -> 0.42F;
            case "undyne", "undyne_normal" -> 0.37F;
            case "asriel_first" -> 0.22F;
            case "muffet" -> 0.20F;
            default -> 0.24F;
        };
    }

    public static boolean blink(int role, float age, int id) {
        // The id times 17 staggers entities of the same role, and floorMod keeps the position
        // non-negative even when the sum is negative.
        int period = role == 8 ? 109 : role == 9 ? 123 : role == 2 ? 157 : 137;
        int at = Math.floorMod((int) age + id * 17, period);
        // The eyes close for the first 3 ticks of each period. Roles 1, 8 and 11 also blink a
        // second time at ticks 11 and 12; for example, role 8 at age 120 with id 0 lands on 11 and
        // blinks.
        return at < 3 || ((role == 1 || role == 8 || role == 11) && at >= 11 && at < 13);
    }

    public static boolean react(int role, float age, int id) {
        // Active for the first 8 of every 173 ticks, or 18 for roles 6 and 9, offset per entity by
        // id times 11.
        return Math.floorMod((int) age + id * 11, 173) < (role == 6 || role == 9 ? 18 : 8);
    }

    public static Point palm(int side, float x, float y, float z, float elbow) {
        // Uses a default forearm length of 0.31.
        return palm(side, x, y, z, elbow, 0.31F);
    }

    public static Point palm(int side, float x, float y, float z, float elbow, float forearm) {
        // The hand starts 0.625 below the rotation origin at z -0.125, shifted sideways by
        // side/16; py is measured from the elbow joint, which sits forearm below the origin.
        float px = side / 16.0F, py = -0.625F + forearm, pz = -0.125F;
        float ce = (float) Math.cos(elbow), se = (float) Math.sin(elbow);
        // The elbow angle rotates the hand about the X axis around that joint, and subtracting
        // forearm returns to origin-relative coordinates. With all angles zero, side 1 and forearm
        // 0.31, the hand stays at (0.0625, -0.625, -0.125).
        float ey = py * ce - pz * se, ez = py * se + pz * ce;
        py = ey - forearm;
        pz = ez;

        // The arm's own rotations follow in Z, X, Y order; a different order would put the hand
        // somewhere else.
        float rzc = (float) Math.cos(z), rzs = (float) Math.sin(z);
        float zx = px * rzc - py * rzs, zy = px * rzs + py * rzc;
        px = zx;
        py = zy;

        float rxc = (float) Math.cos(x), rxs = (float) Math.sin(x);
        float xy = py * rxc - pz * rxs, xz = py * rxs + pz * rxc;
        py = xy;
        pz = xz;

        float ryc = (float) Math.cos(y), rys = (float) Math.sin(y);
        // The yaw about Y leaves the height unchanged.
        return new Point(px * ryc + pz * rys, py, -px * rys + pz * ryc);
    }

    private static float smooth(float t) {
        // Smoothstep maps 0, 0.5 and 1 to themselves with zero slope at both ends, so the fade
        // starts and finishes gently.
        return t * t * (3.0F - 2.0F * t);
    }

    private static float sin(float value) {
        return (float) Math.sin(value);
    }
}
