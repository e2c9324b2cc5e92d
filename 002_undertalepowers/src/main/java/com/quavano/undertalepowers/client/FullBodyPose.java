/*
 * Turns a role number, an attack number and an attack progress into a whole-body pose. The first
 * nine values of the incoming SansPose pass through unchanged, and the weight and ten attack
 * angles are filled in. apply first rejects idle input, then multiplies progress by duration to
 * get an attack tick t. From that tick it derives a release value from the per-role pulse table in
 * release, plus a sustain sine and a rise arch. A switch on role overwrites shared default angles,
 * and for most roles the results are scaled by the incoming weight before being packed into a new
 * pose. The class keeps no mutable state; its only data are two constant duration tables.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.AsgoreAttackMath;
import com.quavano.undertalepowers.BossKit;
import com.quavano.undertalepowers.OmegaMotion;
import com.quavano.undertalepowers.UndyneAttackMath;

/**
 * The entire body's silhouette during a timed boss attack.
 * <p>Each role derives its pose from its own release timing. Outside an attack
 * (progress not strictly between 0 and 1) or without weight the rest pose is returned.</p>
 */
public final class FullBodyPose {
    /**
     * Tick lengths of role 2's attacks, indexed by attack number, so only attacks 0 to 6 are
     * valid; any other index makes duration throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] SANS_TIMES = {30, 16, 20, 20, 20, 14, 18};
    /**
     * Tick lengths of role 3's attacks 0 to 8, read the same way; attack 0, for example, lasts 112
     * ticks.
     */
    private static final int[] FLOWERY_TIMES = {112, 18, 30, 16, 32, 30, 30, 72, 40};

    /**
     * Private, so the class cannot be instantiated from outside and holds only static helpers.
     */
    private FullBodyPose() {
    }

    public static SansPose apply(SansPose p, int role, int attack, float progress) {
        // Float.isFinite matters because NaN fails both comparisons after it and would otherwise
        // reach the pose math.
        if (p.weight() <= 0f || !Float.isFinite(progress) || progress <= 0f || progress >= 1f) {
            return SansPose.REST;
        }
        // Progress becomes a tick count so that the pulse timings in release line up with the
        // role's real attack length; role 3, attack 0, progress 0.5 gives t = 0.5 × 112 = 56.
        float t = progress * duration(role, attack);
        float w = p.weight();
        // Most angles below are linear in r, so at r = 1 the default pitch is 0.16 and at r = 0 it
        // is 0.06.
        float r = release(role, attack, t);
        // Sine of the tick with a period of about 19.6 ticks (2π / 0.32), giving a sway that runs
        // independently of the release.
        float sustain = (float) Math.sin(t * 0.32D);
        // Zero at both ends of the attack and 1 at progress 0.5, used where a limb should swing
        // once over the whole attack rather than on release.
        float rise = (float) Math.sin(progress * Math.PI);

        // Defaults for the roles that don't override them below.
        float pitch = 0.06f + 0.10f * r;
        float roll = 0.02f * sustain;
        // The head tilts against the body pitch at 40 percent, so a pitch of 0.16 gives a head
        // value of -0.064.
        float head = -pitch * 0.4f;
        float armX = -0.50f * r;
        float otherX = -0.30f * r;
        float armY = -(0.13f + 0.12f * r);
        float otherY = 0.09f + 0.06f * r;
        float armZ = 0.70f;
        float otherZ = 0.035f;

        switch (role) {
            case 1 -> {
                // Attack 1 leans back and swings the arm up instead of down: with r = 0.5, pitch
                // is -0.07, head 0.042 and armX 1.2.
                pitch = attack == 1 ? -0.14f * r : 0.08f + 0.12f * r;
                head = -pitch * 0.6f;
                armX = attack == 1 ? 2.4f * r : -0.55f * r;
                otherX = attack == 2 ? 0f : -0.60f * r;
                armY = attack == 1 ? -0.32f * r : -0.18f * r;
                otherY = attack == 1 ? 0.27f * r : 0.13f * r;
                armZ = attack == 2 ? 1.50f : 0.65f;
                roll = attack == 2 ? 0.09f * sustain : 0.025f * r;
            }
            case 2 -> {
                pitch = 0.025f + 0.065f * r;
                roll = 0.025f * sustain;
                head = -0.04f * r;
                armX = -0.35f * r;
                otherX = 0.35f * r;
                armY = -(0.07f + 0.05f * r);
                otherY = 0.055f + 0.035f * r;
                armZ = 0.45f;
                otherZ = 0.020f;
                // Attacks 5 and 6 patch only some of the role 2 angles set above, and the rest
                // keep those values; attack 6 uses fixed numbers, so its roll and arm spread hold
                // steady instead of following release.
                if (attack == 5) {
                    pitch = 0.18f * r;
                    armX = -1.20f * r;
                    armY = -0.26f * r;
                    otherY = 0.20f * r;
                }
                if (attack == 6) {
                    roll = -0.09f;
                    armY = -0.16f;
                    otherY = 0.11f;
                    armZ = 0.90f;
                }
            }
            case 3 -> {
                // Attacks 0 and 7 repeat their own pulse instead of the release timing.
                if (attack == 0 || attack == 7) {
                    float repeat = attack == 7 ? 8f + (t % 4f) : t % 16f;
                    // For attack 7 the pulse is multiplied by 0.5 + 0.5·cos((t − 12)π), which is 1
                    // on even whole ticks and 0 on odd ones; at t = 12 the factor is 1, at t = 13
                    // it is 0. Attack 0 repeats every 16 ticks with the same arguments as its
                    // release entry.
                    r = attack == 7
                            ? (0.5f + 0.5f * (float) Math.cos((t - 12f) * Math.PI))
                            * CastMotion.pulse(t, 36f, 24f, 28f)
                            : CastMotion.pulse(repeat, 10f, 5f, 5f);
                    pitch = 0.10f + 0.27f * r;
                    armX = -1.10f * r;
                    otherX = -1.40f * r;
                    armY = -0.30f * r;
                    otherY = 0.24f * r;
                    roll = 0.05f * sustain;
                    armZ = 1.05f;
                } else if (attack == 1) {
                    pitch = 0.30f;
                    armX = 0.80f * rise;
                    otherX = -1.20f * rise;
                    armY = -0.42f;
                    otherY = 0.30f;
                    roll = 0.05f * sustain;
                    armZ = 0.80f;
                } else {
                    pitch = 0.08f + 0.17f * r;
                    armX = -0.80f * r;
                    otherX = -0.60f * r;
                    armY = -(0.20f + 0.12f * r);
                    otherY = 0.14f + 0.08f * r;
                    roll = attack == 6 ? 0.10f * sustain : 0.05f * sustain;
                    armZ = 1.10f;
                }
                // Set after the branches so all three use the same ratio of head to body pitch.
                head = -pitch * 0.45f;
            }
            case 4 -> {
                pitch = 0.10f + 0.18f * r;
                roll = -0.07f * sustain;
                armX = -1.15f * r;
                otherX = -0.90f * r;
                armY = -(0.22f + 0.15f * r);
                otherY = 0.13f + 0.09f * r;
                armZ = 1.35f;
                otherZ = 0.065f;
                head = -pitch * 0.55f;
                // For attacks 0 and 1 the roll follows the incoming bodyY instead of sustain, and
                // the off arm follows rise instead of release.
                if (attack <= 1) {
                    roll = p.bodyY() * 0.25f;
                    otherX = -0.80f * rise;
                }
            }
            case 5 -> {
                // Attack 3 holds a fixed 0.21 pitch while the arms still follow r.
                pitch = attack == 3 ? 0.21f : 0.12f + 0.30f * r;
                armX = -1.40f * r;
                otherX = -1.10f * r;
                armY = -(0.25f + 0.23f * r);
                otherY = 0.18f + 0.12f * r;
                armZ = 1.30f;
                otherZ = 0.060f;
                head = -pitch * 0.6f;
                roll = attack == 5 ? 0.12f * sustain : 0.045f * sustain;
            }
            case 6 -> {
                pitch = -0.10f + 0.22f * r;
                armX = 0.90f * r;
                otherX = -0.50f * r;
                head = -0.08f * sustain;
                armY = -(0.20f + 0.25f * r);
                otherY = 0.12f + 0.14f * r;
                armZ = 0.90f;
                roll = 0.07f * sustain;
                if (attack == 4) {
                    armX = 1.50f * r;
                    armY = -0.36f * r;
                    otherY = 0.24f * r;
                }
            }
            case 7 -> {
                pitch = attack == 4 ? 0.16f * r : 0.065f + 0.10f * r;
                head = attack == 4 ? 0.10f * r : -0.04f * r;
                armX = -0.45f * r;
                otherX = -0.35f * r;
                armY = -(0.13f + 0.06f * r);
                otherY = 0.08f + 0.04f * r;
                armZ = 0.55f;
                otherZ = 0.025f;
                roll = 0.035f * sustain;
            }
            case 8 -> {
                pitch = 0.09f + 0.09f * r;
                roll = 0.11f * sustain;
                // The arm moves on its own sine: 0.70 × (1 + sin(0.45t)) ranges from 0 to 1.4
                // regardless of release, while the two Y angles move opposite each other with
                // sustain.
                armX = 0.70f * (1f + (float) Math.sin(t * 0.45D));
                otherX = 0.30f * sustain;
                armY = -(0.12f + 0.16f * sustain);
                otherY = 0.12f - 0.16f * sustain;
                armZ = 1.35f;
                otherZ = 0.080f;
                head = -0.06f * sustain;
            }
            case 9 -> {
                pitch = -0.11f + 0.19f * r;
                roll = 0.14f * sustain;
                armX = 1.15f * r;
                otherX = 0.55f * sustain;
                armY = -(0.24f + 0.32f * r);
                otherY = 0.12f + 0.13f * r;
                armZ = 1.40f;
                otherZ = 0.110f;
                head = -0.09f * sustain;
                // Attacks 1 and 4 replace the release-driven arm values with sustain, so armX
                // swings between 0 and 1.6 and the two Y angles move in opposite directions.
                if (attack == 1 || attack == 4) {
                    armY = -(0.23f + 0.30f * sustain);
                    otherY = 0.13f - 0.30f * sustain;
                    armX = 0.80f * (1f + sustain);
                }
            }
            case 10 -> {
                pitch = 0.09f + 0.12f * r;
                roll = 0.075f * sustain;
                // armX stays between 0.7 and 2.9 from sustain alone, and both Y and both Z angles
                // are zeroed.
                armX = 1.80f + 1.10f * sustain;
                otherX = 0.80f * sustain;
                armY = 0f;
                otherY = 0f;
                otherZ = 0f;
                armZ = 0f;
                head = 0.11f * r;
            }
            case 11 -> {
                // Attack 4 starts leaned back at -0.18 and raises one arm once over the whole
                // attack through rise; attack 2 swings the off arm back instead of forward.
                pitch = attack == 4 ? -0.18f + 0.32f * r : 0.06f + 0.20f * r;
                armX = attack == 4 ? 1.80f * rise : -0.80f * r;
                otherX = attack == 2 ? -1.10f * r : 0.65f * r;
                armY = -(0.20f + 0.20f * r);
                otherY = 0.15f + 0.10f * r;
                armZ = 1.30f;
                otherZ = 0.070f;
                head = -pitch * 0.6f;
                roll = attack == 2 ? 0.08f * sustain : 0.035f * sustain;
            }
            case 12 -> {
                // Body rotation follows the Omega motion; the limbs stay neutral.
                OmegaMotion.Motion m = OmegaMotion.at(attack, t);
                // Returns directly with the motion's pitch negated, the head following its release
                // and all seven limb slots at zero, so the shared defaults above are not used.
                return new SansPose(p.armX(), p.armY(), p.armZ(), p.otherX(), p.otherZ(), p.bodyY(),
                        p.headZ(), p.shiftX(), p.leanZ(), w,
                        -m.pitch(), m.roll(), -0.03f * m.release(),
                        0f, 0f, 0f, 0f, 0f, 0f, 0f);
            }
            default -> {
                // Roles 1 to 12 are all handled above, so this catches role 0 and negative roles
                // and hands the input pose back unchanged.
                if (role < 13) {
                    return p;
                }
                // Roles 21 and up share one pose; break leaves the switch so the values reach the
                // weighted return below.
                if (role >= 21) {
                    pitch = 0.08f + 0.18f * r;
                    roll = 0.06f * sustain;
                    armX = 0.80f * sustain;
                    otherX = -0.60f * r;
                    armY = -(0.20f + 0.18f * r);
                    otherY = 0.14f + 0.10f * r;
                    armZ = 1.05f;
                    otherZ = 0.060f;
                    head = -pitch * 0.50f;
                    break;
                }
                pitch = 0.08f + 0.24f * r;
                // Roles 13 to 20 share a pose except for roll, which is 0.14 for role 13, 0.13 for
                // role 14 and 0.06 for the rest, and role 14's arm, which swings forward instead
                // of back.
                roll = (role == 13 ? 0.14f : role == 14 ? 0.13f : 0.06f) * sustain;
                armX = role == 14 ? 1.20f * r : -0.70f * r;
                otherX = -0.60f * r;
                armY = -(0.20f + 0.18f * r);
                otherY = 0.14f + 0.10f * r;
                armZ = 1.05f;
                otherZ = 0.060f;
                head = -pitch * 0.50f;
            }
        }
        // Weight multiplies every computed angle, so weight 0.5 turns a pitch of 0.16 into 0.08;
        // otherZ fills two adjacent slots with opposite signs.
        return new SansPose(p.armX(), p.armY(), p.armZ(), p.otherX(), p.otherZ(), p.bodyY(),
                p.headZ(), p.shiftX(), p.leanZ(), w, pitch * w, roll * w, head * w,
                armX * w, otherX * w, armY * w, otherY * w, otherZ * w, -otherZ * w, armZ * w);
    }

    /**
     * apply also calls this to turn progress into a tick. Roles 1 to 5 read local values or
     * tables, and any other role, including 0 and 12, asks BossKit for its duration.
     */
    public static int duration(int role, int attack) {
        return switch (role) {
            case 1 -> 14;
            case 2 -> SANS_TIMES[attack];
            case 3 -> FLOWERY_TIMES[attack];
            case 4 -> AsgoreAttackMath.DURATIONS[attack];
            // Role 5 attack 7 is fixed at 40 ticks rather than read from
            // UndyneAttackMath.DURATIONS.
            case 5 -> attack == 7 ? 40 : UndyneAttackMath.DURATIONS[attack];
            default -> BossKit.ofRole(role).duration(attack);
        };
    }

    /**
     * Each role picks a CastMotion pulse shape for its attack, either one pulse or a pulses call
     * with a list of whole numbers; only the arguments differ, and the result becomes r in apply.
     */
    private static float release(int role, int attack, float t) {
        return switch (role) {
            case 1 -> CastMotion.pulse(t, 5f, 5f, 7f);
            // The first pulse argument is 10 for attack 0, 7 for attack 3 and 5 for every other
            // attack.
            case 2 -> CastMotion.pulse(t, attack == 0 ? 10f : attack == 3 ? 7f : 5f, 4f, 7f);
            case 3 -> switch (attack) {
                // Wrapping t at 16 repeats this pulse every 16 ticks, matching the recomputed
                // pulse apply uses for role 3 attack 0.
                case 0 -> CastMotion.pulse(t % 16f, 10f, 5f, 5f);
                case 2 -> CastMotion.pulses(t, 4f, 4f, 9, 15, 21);
                case 3 -> CastMotion.pulse(t, 6f, 5f, 8f);
                case 4 -> CastMotion.pulses(t, 4f, 4f, 7, 15, 23);
                default -> CastMotion.pulse(t, attack == 5 ? 12f : 8f, 5f, 9f);
            };
            case 4 -> attack == 1 ? CastMotion.pulses(t, 6f, 8f, 28, 42, 56)
                    : attack == 2 ? CastMotion.pulses(t, 4f, 5f, 12, 24, 36)
                    : CastMotion.pulses(t, 5f, 7f, 10, 23, 36);
            case 5 -> attack == 3 ? CastMotion.pulse(t, 12f, 10f, 20f)
                    : CastMotion.pulses(t, 5f, 6f, 7, 17, 27, 40);
            case 6 -> attack == 0 ? CastMotion.pulses(t, 3f, 3f, 8, 12, 16, 20, 24, 28)
                    : attack == 1 ? CastMotion.pulse(t, 10f, 6f, 9f)
                    : attack == 3 ? CastMotion.pulses(t, 4f, 5f, 10, 20, 30)
                    : CastMotion.pulse(t, 12f, 8f, 12f);
            case 7 -> switch (attack) {
                case 0 -> CastMotion.pulses(t, 4f, 5f, 10, 20, 30);
                case 1 -> CastMotion.pulse(t, 18f, 10f, 17f);
                case 2 -> CastMotion.pulses(t, 6f, 7f, 12, 26);
                case 3 -> CastMotion.pulses(t, 4f, 5f, 8, 18, 28, 38);
                default -> CastMotion.pulse(t, 20f, 12f, 12f);
            };
            case 8 -> switch (attack) {
                case 0 -> CastMotion.pulses(t, 4f, 5f, 10, 20, 30);
                case 1 -> CastMotion.pulse(t, 12f, 8f, 12f);
                case 2 -> CastMotion.pulses(t, 5f, 6f, 10, 24);
                case 3 -> CastMotion.pulses(t, 5f, 6f, 12, 25);
                default -> CastMotion.pulse(t, 14f, 10f, 15f);
            };
            case 9 -> switch (attack) {
                case 0, 2 -> CastMotion.pulses(t, 4f, 5f, 10, 20, 30);
                case 1 -> CastMotion.pulses(t, 4f, 5f, 14, 22, 30, 38);
                case 3 -> CastMotion.pulses(t, 5f, 6f, 10, 22);
                default -> CastMotion.pulse(t, 24f, 14f, 24f);
            };
            case 10 -> switch (attack) {
                case 0 -> CastMotion.pulses(t, 4f, 5f, 10, 20, 30);
                case 1 -> CastMotion.pulses(t, 4f, 5f, 8, 18, 28, 38);
                case 2 -> CastMotion.pulses(t, 5f, 6f, 16, 28, 40);
                case 3 -> CastMotion.pulse(t, 8f, 6f, 14f);
                default -> CastMotion.pulses(t, 6f, 8f, 12, 26);
            };
            case 11 -> attack == 4 ? CastMotion.pulse(t, 60f, 38f, 14f)
                    : attack == 3 ? CastMotion.pulses(t, 8f, 8f, 32, 42, 52)
                    : CastMotion.pulses(t, 5f, 6f, 12, 24, 36);
            case 12 -> switch (attack) {
                case 2 -> CastMotion.pulses(t, 9f, 5f, 30, 42, 54);
                case 3 -> CastMotion.pulses(t, 6f, 7f, 12, 24);
                case 5 -> CastMotion.pulses(t, 7f, 7f, 12, 24, 36, 48, 60, 72);
                default -> CastMotion.pulses(t, 5f, 6f, 10, 20, 30, 42);
            };
            // Roles 13 and up share one pulse list; role 0 and negative roles get 0, which apply
            // never uses since it returns the input pose for them.
            default -> role >= 13 ? CastMotion.pulses(t, 5f, 6f, 10, 22, 34) : 0f;
        };
    }
}
