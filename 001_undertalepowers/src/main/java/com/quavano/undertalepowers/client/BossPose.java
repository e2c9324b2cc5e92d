/*
 * Turns a role number, an ability index and a progress value into a SansPose. Roles 13 and up go
 * to one of four motion classes, picked by range. Lower roles get arm angles computed here, which
 * FullBodyPose.apply then finishes. Arm sampling scales progress into an age by the kit's ability
 * duration and takes a weight envelope, a sine cycle and pulse-based power values from CastMotion.
 * It then picks a constant set by kit and ability, and pose scales only the body, head, torso and
 * hip offsets by weight.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.BossKit;

public final class BossPose {
    private BossPose() {}

    /**
     * Ranges are tested from the top down, so each role goes to the first branch whose lower bound
     * it meets; role 30 fails the 47 and 37 checks and goes to DeltaruneMotion, while role 12 or
     * below falls through to the arm sampler.
     */
    public static SansPose sample(int role, int ability, float progress) {
        if (role >= 47) {
            return FanMotion.pose(role, ability, progress);
        }
        if (role >= 37) {
            return CompanionMotion.pose(role, ability, progress);
        }
        if (role >= 26) {
            return DeltaruneMotion.pose(role, ability, progress);
        }
        if (role >= 13) {
            return EncounterMotion.pose(role, ability, progress);
        }
        return FullBodyPose.apply(sampleArms(role, ability, progress), role, ability, progress);
    }

    /**
     * Returns REST when the role has no kit, the ability is outside 0 to count-1, or progress is
     * not finite or not strictly between 0 and 1, so progress of exactly 0 or 1 also gives the
     * rest pose.
     */
    private static SansPose sampleArms(int role, int ability, float progress) {
        BossKit kit = BossKit.ofRole(role);
        if (kit == null || ability < 0 || ability >= kit.count()
                || !Float.isFinite(progress) || progress <= 0.0F || progress >= 1.0F) {
            return SansPose.REST;
        }
        // Age is progress scaled by this ability's duration; progress 0.5 with a duration of 40
        // gives age 20, which the pulse timings and ramps below are measured against.
        float age = progress * kit.duration(ability);
        float weight = CastMotion.envelope(progress);
        // Cycle swings between -1 and 1 and drives the idle wobble terms; at age 20 it is sin(7),
        // about 0.66.
        float cycle = (float)Math.sin(age * 0.35D);
        // Follow stays 0 until age 5, rises over the next 7 units and holds at 1 from age 12; at
        // age 8.5 the raw value 0.5 eases to 0.5.
        float follow = smooth(Math.clamp((age - 5.0F) / 7.0F, 0.0F, 1.0F));
        // Role 12 is handled first so it never reaches the role 9 and up branch below; every
        // ability here feeds the shell pulse into the forward arm angles.
        if (kit.role == 12) {
            float shell = CastMotion.pulses(age, 6.0F, 7.0F, 12, 24, 36, 48, 60, 72);
            return switch (ability) {
                case 0 -> pose(-0.8F - 0.9F * shell, 0.20F * cycle, 0.70F, -0.8F - 0.9F * shell, -0.70F, 0.08F * cycle, -0.10F, 0.0F, 0.0F, weight);
                case 1 -> pose(-1.4F, 0.60F * cycle, 1.20F, -1.0F, -1.2F, 0.18F * cycle, 0.08F, 0.0F, 0.0F, weight);
                case 2 -> pose(-1.7F + 0.8F * shell, 0.0F, 0.4F, -1.7F + 0.8F * shell, -0.4F, 0.0F, -0.14F, 0.0F, 0.0F, weight);
                case 3 -> pose(-2.2F + 0.6F * shell, 0.2F, 0.8F, -1.2F - 0.5F * shell, -0.9F, 0.08F * cycle, -0.1F, 0.0F, 0.0F, weight);
                case 4 -> pose(-1.0F, 0.35F * cycle, 1.35F, -1.0F, -1.35F, 0.12F * cycle, 0.06F, 0.0F, 0.0F, weight);
                case 5 -> pose(-1.3F - 0.8F * shell, 0.45F * cycle, 1.4F, -1.3F - 0.8F * shell, -1.4F, 0.15F * cycle, -0.12F, 0.0F, 0.0F, weight);
                default -> pose(-1.6F + 0.45F * shell, 0.0F, 0.6F, -1.6F + 0.45F * shell, -0.6F, 0.0F, -0.10F, 0.0F, 0.0F, weight);
            };
        }
        // Kits with role 9 or higher, other than 12 which has already returned, use the encore
        // tables instead of the three kits below.
        if (kit.role >= 9) {
            return encore(kit, ability, age, weight, cycle);
        }
        // Power is chosen by kit and then by ability; for Papyrus, abilities 2 and 4 share one
        // pulse, and any ability not listed takes the default entry.
        float power = kit == BossKit.PAPYRUS ? switch (ability) {
            case 0 -> CastMotion.pulses(age, 3.0F, 3.0F, 8, 12, 16, 20, 24, 28);
            case 1 -> CastMotion.pulse(age, 10.0F, 6.0F, 9.0F);
            case 2, 4 -> CastMotion.pulse(age, 12.0F, 8.0F, 12.0F);
            default -> CastMotion.pulses(age, 4.0F, 5.0F, 10, 20, 30);
        } : kit == BossKit.TORIEL ? switch (ability) {
            case 0 -> CastMotion.pulses(age, 4.0F, 5.0F, 10, 20, 30);
            case 1 -> CastMotion.pulse(age, 18.0F, 10.0F, 17.0F);
            case 2 -> CastMotion.pulses(age, 6.0F, 7.0F, 12, 26);
            case 3 -> CastMotion.pulses(age, 4.0F, 5.0F, 8, 18, 28, 38);
            default -> CastMotion.pulse(age, 20.0F, 12.0F, 12.0F);
        } : switch (ability) {
            case 0 -> CastMotion.pulses(age, 4.0F, 5.0F, 10, 20, 30);
            case 1 -> CastMotion.pulse(age, 12.0F, 8.0F, 12.0F);
            case 2 -> CastMotion.pulses(age, 5.0F, 6.0F, 10, 24);
            case 3 -> CastMotion.pulses(age, 5.0F, 6.0F, 12, 25);
            default -> CastMotion.pulse(age, 14.0F, 10.0F, 15.0F);
        };

        // Papyrus ability 2 and its default entry move with follow rather than power, so those
        // swings depend only on age after 5 and not on pulse timing.
        if (kit == BossKit.PAPYRUS) {
            return switch (ability) {
                case 0 -> pose(-1.2F - 0.55F * power, 0.2F, 0.45F, -0.45F, -0.85F,
                        0.12F * cycle, -0.12F, 0.0F, 0.04F, weight);
                case 1 -> pose(-0.8F - 0.8F * power, -0.35F, 0.35F, -1.0F, -0.35F,
                        0.15F, -0.10F, 0.0F, 0.0F, weight);
                case 2 -> pose(-1.8F, 0.7F - 1.4F * follow, 0.9F,
                        -1.8F, -0.9F, -0.2F + 0.4F * follow, -0.08F, 0.0F, 0.0F, weight);
                case 3 -> pose(-0.9F - 0.5F * power, 0.45F * cycle, 0.55F,
                        -0.9F - 0.5F * power, -0.55F, 0.18F * cycle, 0.06F, 0.0F, 0.03F, weight);
                default -> pose(-2.5F + 1.2F * follow, -0.2F, 0.4F,
                        -2.5F + 1.2F * follow, -0.4F, 0.12F, -0.15F, 0.0F, -0.04F, weight);
            };
        }
        if (kit == BossKit.TORIEL) {
            return switch (ability) {
                case 0 -> pose(-0.9F - 0.6F * power, 0.15F, 0.75F - 0.3F * power,
                        -0.9F - 0.6F * power, -0.75F + 0.3F * power, 0.06F * cycle, 0.0F, 0.0F, 0.0F, weight);
                case 1 -> pose(-1.1F - 0.25F * power, 0.5F * cycle, 0.8F,
                        -1.1F - 0.25F * power, -0.8F, 0.12F * cycle, 0.05F, 0.0F, 0.0F, weight);
                case 2 -> pose(-1.5F - 0.8F * power, -0.2F, 0.4F,
                        -1.5F - 0.8F * power, -0.4F, 0.08F, -0.1F, 0.0F, 0.0F, weight);
                case 3 -> pose(-1.1F - 0.4F * power + 0.2F * cycle, 0.55F * cycle, 0.6F,
                        -1.1F - 0.4F * power - 0.2F * cycle, -0.6F, 0.18F * cycle, 0.05F, 0.0F, 0.0F, weight);
                default -> pose(-0.65F - 0.5F * power, -0.5F, 0.25F,
                        -0.65F - 0.5F * power, -0.25F, 0.0F, 0.12F, 0.0F, -0.03F, weight);
            };
        }
        // Any kit below role 9 that is neither Papyrus nor Toriel takes this last constant set.
        return switch (ability) {
            case 0 -> pose(-1.1F - 0.5F * power + 0.15F * cycle, 0.25F, 0.55F,
                    -0.75F, -0.7F, 0.12F * cycle, 0.12F, 0.0F, 0.08F, weight);
            case 1 -> pose(-1.0F - 0.45F * power, 0.65F * cycle, 0.65F,
                    -1.0F - 0.45F * power, -0.65F, 0.10F * cycle, -0.15F, 0.20F * cycle, 0.0F, weight);
            case 2 -> pose(-0.9F - 0.5F * power, 0.6F - 1.1F * power, 0.35F,
                    -0.7F, -0.5F, 0.2F - 0.4F * power, 0.10F, 0.0F, 0.06F, weight);
            case 3 -> pose(-1.0F - 0.5F * power, -0.55F, 0.7F + 0.3F * power,
                    -1.0F - 0.5F * power, -0.7F - 0.3F * power, 0.10F * cycle, 0.15F, 0.0F, 0.0F, weight);
            default -> pose(-2.15F + 1.0F * power, 0.15F, 0.7F,
                    -2.15F + 1.0F * power, -0.7F, 0.16F, 0.12F, 0.0F, -0.08F, weight);
        };
    }

    /**
     * Works like the lower-role path: METTATON and NAPSTABLOOK have their own power and pose
     * tables, and every other kit that reaches here shares the default power switch and the final
     * pose switch.
     */
    private static SansPose encore(BossKit kit, int ability, float age, float weight, float cycle) {
        float power = switch (kit) {
            case METTATON -> switch (ability) {
                case 0, 2 -> CastMotion.pulses(age, 4.0F, 5.0F, 10, 20, 30);
                case 1 -> CastMotion.pulses(age, 4.0F, 5.0F, 14, 22, 30, 38);
                case 3 -> CastMotion.pulses(age, 5.0F, 6.0F, 10, 22);
                default -> CastMotion.pulse(age, 24.0F, 14.0F, 24.0F);
            };
            case NAPSTABLOOK -> switch (ability) {
                case 0 -> CastMotion.pulses(age, 4.0F, 5.0F, 10, 20, 30);
                case 1 -> CastMotion.pulses(age, 4.0F, 5.0F, 8, 18, 28, 38);
                case 2 -> CastMotion.pulses(age, 5.0F, 6.0F, 16, 28, 40);
                case 3 -> CastMotion.pulse(age, 8.0F, 6.0F, 14.0F);
                default -> CastMotion.pulses(age, 6.0F, 8.0F, 12, 26);
            };
            default -> switch (ability) {
                case 0 -> CastMotion.pulses(age, 5.0F, 6.0F, 12, 24, 36);
                case 1 -> CastMotion.pulses(age, 4.0F, 5.0F, 14, 21, 28, 35, 42);
                case 2 -> CastMotion.pulses(age, 4.0F, 5.0F, 12, 18, 24, 30);
                case 3 -> CastMotion.pulses(age, 8.0F, 8.0F, 32, 42, 52);
                default -> CastMotion.pulse(age, 60.0F, 38.0F, 14.0F);
            };
        };
        if (kit == BossKit.METTATON) {
            return switch (ability) {
                case 0 -> pose(-1.2F - 0.55F * power, 0.10F, 0.30F, -0.50F, -1.10F,
                        0.12F * cycle, -0.12F, 0.08F * cycle, 0.04F, weight);
                case 1 -> pose(-2.2F + 0.55F * power, -0.30F, 0.40F, -0.80F, -1.25F,
                        0.17F * cycle, -0.20F, 0.0F, 0.0F, weight);
                case 2 -> pose(-1.05F - 0.4F * power, 0.50F, 0.80F, -1.05F - 0.4F * power, -0.80F,
                        0.18F * cycle, 0.08F, 0.0F, 0.04F, weight);
                case 3 -> pose(-0.60F - 0.90F * power, 0.50F - 0.90F * power, 0.35F,
                        -0.70F, -0.65F, 0.15F - 0.30F * power, -0.05F, 0.0F, 0.10F, weight);
                default -> pose(-1.5F, 0.70F * cycle, 1.35F,
                        -1.5F, -1.35F, 0.50F * cycle, -0.12F, 0.12F * cycle, 0.0F, weight);
            };
        }
        if (kit == BossKit.NAPSTABLOOK) {
            return switch (ability) {
                case 0 -> pose(-0.45F - 0.45F * power, -0.20F, 0.20F, -0.45F - 0.45F * power, -0.20F,
                        0.05F * cycle, 0.22F, 0.0F, 0.04F, weight);
                case 1 -> pose(-0.9F - 0.35F * power, 0.5F * cycle, 0.5F, -0.9F - 0.35F * power, -0.5F,
                        0.15F * cycle, 0.15F, 0.04F * cycle, 0.0F, weight);
                case 2 -> pose(-2.1F + 0.4F * power, 0.2F, 0.4F, -2.1F + 0.4F * power, -0.4F,
                        0.08F * cycle, -0.18F, 0.0F, -0.04F, weight);
                case 3 -> pose(-0.55F, -0.5F, 0.7F, -0.55F, -0.7F, 0.1F * cycle, 0.25F, 0.15F * cycle, -0.08F, weight);
                default -> pose(-1.1F - 0.4F * power, 0.1F, 1.0F, -1.1F - 0.4F * power, -1.0F,
                        0.1F * cycle, 0.15F, 0.0F, 0.05F, weight);
            };
        }
        // Sweep ramps from age 10 to age 30 with easing; at age 20 it is 0.5, and ability 2 uses
        // it to move the left outward angle from -1.1 to 1.1 and the body term from -0.5 to 0.5.
        float sweep = smooth(Math.clamp((age - 10.0F) / 20.0F, 0.0F, 1.0F));
        return switch (ability) {
            case 0 -> pose(-2.2F + 0.5F * power, 0.2F, 0.6F, -2.2F + 0.5F * power, -0.6F,
                    0.05F * cycle, -0.2F, 0.0F, -0.06F, weight);
            case 1 -> pose(-2.5F + 1.3F * power, -0.2F, 0.45F, -2.5F + 1.3F * power, -0.45F,
                    0.08F * cycle, -0.15F, 0.0F, 0.0F, weight);
            case 2 -> pose(-1.15F, -1.1F + 2.2F * sweep, 0.7F, -1.15F, -0.7F,
                    -0.5F + sweep, -0.08F, 0.0F, 0.05F, weight);
            case 3 -> pose(-1.2F - 0.25F * power, 0.1F, 0.75F, -1.2F - 0.25F * power, -0.75F,
                    0.05F * cycle, -0.25F, 0.0F, -0.08F * power, weight);
            default -> pose(-1.5F - 0.4F * power, 0.3F, 1.35F, -1.5F - 0.4F * power, -1.35F,
                    0.04F * cycle, -0.25F, 0.0F, -0.10F * power, weight);
        };
    }

    /**
     * Clamps to 0 to 1, then applies 3v² - 2v³, which is flat at both ends; 0.25 gives 0.15625.
     */
    private static float smooth(float value) {
        value = Math.clamp(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Arm angles pass through unscaled, while body, head, torso and hips are multiplied by weight;
     * at weight 0 those four offsets vanish but the arm values keep their size.
     */
    private static SansPose pose(float leftForward, float leftOutward, float leftBend,
            float rightForward, float rightOutward, float body, float head, float torso,
            float hips, float weight) {
        return new SansPose(leftForward, leftOutward, leftBend, rightForward, rightOutward,
                body * weight, head * weight, torso * weight, hips * weight, weight);
    }
}
