/*
 * Picks the cast pose for a temporary boss power from a role number, an ability index and the cast
 * progress. Roles of 26 and above go to DeltaruneMotion, roles 13 to 25 go to EncounterMotion, and
 * lower roles get an arm pose from sampleArms that FullBodyPose.apply then extends to the body.
 * sampleArms turns progress into an age on the ability's duration. From that age it derives an
 * envelope weight, a sine pulse, a smoothed sweep and a per-kit release curve, then picks hand-set
 * angles for each kit and ability; kits of role 9 and up, other than 12, go through encore
 * instead. Every result is built by pose, which scales the body terms by the weight.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.BossKit;

/**
 * Cast poses for temporary boss powers.
 * <p>Deltarune and encounter roles use their own motion tables; the remaining
 * bosses get a hand-posed arm phrase that is then applied to the full body.</p>
 */
public final class BossPose {
    private BossPose() {
    }

    /**
     * The thresholds are tested from high to low, so a role of 26 or more never reaches the
     * encounter table, and only roles below 13 take the arm path.
     */
    public static SansPose sample(int role, int ability, float progress) {
        if (role >= 26) return DeltaruneMotion.pose(role, ability, progress);
        if (role >= 13) return EncounterMotion.pose(role, ability, progress);
        return FullBodyPose.apply(sampleArms(role, ability, progress), role, ability, progress);
    }

    /**
     * Returns REST when the role has no kit, the ability index is outside 0 to count minus 1, or
     * progress is NaN, infinite, or not strictly between 0 and 1. So progress of exactly 0 or 1
     * already gives the rest pose.
     */
    private static SansPose sampleArms(int role, int ability, float progress) {
        final BossKit kit = BossKit.ofRole(role);
        if (kit == null || ability < 0 || ability >= kit.count()
                || !Float.isFinite(progress) || progress <= 0.0F || progress >= 1.0F) return SansPose.REST;

        // Age is in the same units as the ability duration, and all pulse and sweep timings below
        // are measured in it. For example, progress 0.5 of a duration of 40 gives an age of 20.
        final float age = progress * kit.duration(ability);
        final float weight = CastMotion.envelope(progress);
        // The pulse is the sine of age times 0.35 radians and swings between -1 and 1. At age 20
        // it is sin(7), about 0.66.
        final float pulse = (float) Math.sin(age * 0.35);
        // The sweep stays at 0 until age 5, then eases up to 1 at age 12. At age 8.5 the clamped
        // ratio is 0.5, and smooth returns 0.5.
        final float sweep = smooth(Math.clamp((age - 5.0F) / 7.0F, 0.0F, 1.0F));

        // The role 12 kit uses one release curve of six pulses, at ages 12, 24, 36, 48, 60 and 72,
        // for all of its abilities.
        if (kit.role == 12) {
            final float r = CastMotion.pulses(age, 6.0F, 7.0F, 12, 24, 36, 48, 60, 72);
            return switch (ability) {
                case 0 -> pose(-0.8F - 0.9F * r, 0.2F * pulse, 0.7F, -0.8F - 0.9F * r, -0.7F, 0.08F * pulse, -0.1F, 0, 0, weight);
                case 1 -> pose(-1.4F, 0.6F * pulse, 1.2F, -1.0F, -1.2F, 0.18F * pulse, 0.08F, 0, 0, weight);
                case 2 -> pose(-1.7F + 0.8F * r, 0, 0.4F, -1.7F + 0.8F * r, -0.4F, 0, -0.14F, 0, 0, weight);
                case 3 -> pose(-2.2F + 0.6F * r, 0.2F, 0.8F, -1.2F - 0.5F * r, -0.9F, 0.08F * pulse, -0.1F, 0, 0, weight);
                case 4 -> pose(-1.0F, 0.35F * pulse, 1.35F, -1.0F, -1.35F, 0.12F * pulse, 0.06F, 0, 0, weight);
                case 5 -> pose(-1.3F - 0.8F * r, 0.45F * pulse, 1.4F, -1.3F - 0.8F * r, -1.4F, 0.15F * pulse, -0.12F, 0, 0, weight);
                default -> pose(-1.6F + 0.45F * r, 0, 0.6F, -1.6F + 0.45F * r, -0.6F, 0, -0.1F, 0, 0, weight);
            };
        }
        // The remaining kits of role 9 and up reuse the age, weight and pulse already computed
        // here.
        if (kit.role >= 9) return encore(kit, ability, age, weight, pulse);

        // Only PAPYRUS and TORIEL have their own timing tables; every other kit that reaches here
        // shares the default table. An ability past the listed cases takes the default branch, and
        // the earlier range check keeps it below the kit's count.
        final float release = switch (kit) {
            case PAPYRUS -> switch (ability) {
                case 0 -> CastMotion.pulses(age, 3.0F, 3.0F, 8, 12, 16, 20, 24, 28);
                case 1 -> CastMotion.pulse(age, 10.0F, 6.0F, 9.0F);
                case 2, 4 -> CastMotion.pulse(age, 12.0F, 8.0F, 12.0F);
                default -> CastMotion.pulses(age, 4.0F, 5.0F, 10, 20, 30);
            };
            case TORIEL -> switch (ability) {
                case 0 -> CastMotion.pulses(age, 4.0F, 5.0F, 10, 20, 30);
                case 1 -> CastMotion.pulse(age, 18.0F, 10.0F, 17.0F);
                case 2 -> CastMotion.pulses(age, 6.0F, 7.0F, 12, 26);
                case 3 -> CastMotion.pulses(age, 4.0F, 5.0F, 8, 18, 28, 38);
                default -> CastMotion.pulse(age, 20.0F, 12.0F, 12.0F);
            };
            default -> switch (ability) {
                case 0 -> CastMotion.pulses(age, 4.0F, 5.0F, 10, 20, 30);
                case 1 -> CastMotion.pulse(age, 12.0F, 8.0F, 12.0F);
                case 2 -> CastMotion.pulses(age, 5.0F, 6.0F, 10, 24);
                case 3 -> CastMotion.pulses(age, 5.0F, 6.0F, 12, 25);
                default -> CastMotion.pulse(age, 14.0F, 10.0F, 15.0F);
            };
        };

        // Papyrus ability 2 and the default ability are driven by the time-based sweep rather than
        // by release.
        if (kit == BossKit.PAPYRUS) {
            return switch (ability) {
                case 0 -> pose(-1.2F - 0.55F * release, 0.2F, 0.45F, -0.45F, -0.85F, 0.12F * pulse, -0.12F, 0, 0.04F, weight);
                case 1 -> pose(-0.8F - 0.8F * release, -0.35F, 0.35F, -1.0F, -0.35F, 0.15F, -0.1F, 0, 0, weight);
                case 2 -> pose(-1.8F, 0.7F - 1.4F * sweep, 0.9F, -1.8F, -0.9F, -0.2F + 0.4F * sweep, -0.08F, 0, 0, weight);
                case 3 -> pose(-0.9F - 0.5F * release, 0.45F * pulse, 0.55F, -0.9F - 0.5F * release, -0.55F, 0.18F * pulse, 0.06F, 0, 0.03F, weight);
                default -> pose(-2.5F + 1.2F * sweep, -0.2F, 0.4F, -2.5F + 1.2F * sweep, -0.4F, 0.12F, -0.15F, 0, -0.04F, weight);
            };
        }
        if (kit == BossKit.TORIEL) {
            return switch (ability) {
                case 0 -> pose(-0.9F - 0.6F * release, 0.15F, 0.75F - 0.3F * release, -0.9F - 0.6F * release, -0.75F + 0.3F * release, 0.06F * pulse, 0, 0, 0, weight);
                case 1 -> pose(-1.1F - 0.25F * release, 0.5F * pulse, 0.8F, -1.1F - 0.25F * release, -0.8F, 0.12F * pulse, 0.05F, 0, 0, weight);
                case 2 -> pose(-1.5F - 0.8F * release, -0.2F, 0.4F, -1.5F - 0.8F * release, -0.4F, 0.08F, -0.1F, 0, 0, weight);
                case 3 -> pose(-1.1F - 0.4F * release + 0.2F * pulse, 0.55F * pulse, 0.6F, -1.1F - 0.4F * release - 0.2F * pulse, -0.6F, 0.18F * pulse, 0.05F, 0, 0, weight);
                default -> pose(-0.65F - 0.5F * release, -0.5F, 0.25F, -0.65F - 0.5F * release, -0.25F, 0, 0.12F, 0, -0.03F, weight);
            };
        }
        // Shared arm table for the kits below role 9 other than Papyrus and Toriel.
        return switch (ability) {
            case 0 -> pose(-1.1F - 0.5F * release + 0.15F * pulse, 0.25F, 0.55F, -0.75F, -0.7F, 0.12F * pulse, 0.12F, 0, 0.08F, weight);
            case 1 -> pose(-1.0F - 0.45F * release, 0.65F * pulse, 0.65F, -1.0F - 0.45F * release, -0.65F, 0.1F * pulse, -0.15F, 0.2F * pulse, 0, weight);
            case 2 -> pose(-0.9F - 0.5F * release, 0.6F - 1.1F * release, 0.35F, -0.7F, -0.5F, 0.2F - 0.4F * release, 0.1F, 0, 0.06F, weight);
            case 3 -> pose(-1.0F - 0.5F * release, -0.55F, 0.7F + 0.3F * release, -1.0F - 0.5F * release, -0.7F - 0.3F * release, 0.1F * pulse, 0.15F, 0, 0, weight);
            default -> pose(-2.15F + 1.0F * release, 0.15F, 0.7F, -2.15F + 1.0F * release, -0.7F, 0.16F, 0.12F, 0, -0.08F, weight);
        };
    }

    /**
     * Has the same layout as the low-role branch of sampleArms: a release curve per kit and
     * ability, then an angle table for METTATON, for NAPSTABLOOK, and a default shared by the
     * other kits that reach here.
     */
    private static SansPose encore(BossKit kit, int ability, float age, float weight, float pulse) {
        final float release = switch (kit) {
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
                case 0 -> pose(-1.2F - 0.55F * release, 0.1F, 0.3F, -0.5F, -1.1F, 0.12F * pulse, -0.12F, 0.08F * pulse, 0.04F, weight);
                case 1 -> pose(-2.2F + 0.55F * release, -0.3F, 0.4F, -0.8F, -1.25F, 0.17F * pulse, -0.2F, 0, 0, weight);
                case 2 -> pose(-1.05F - 0.4F * release, 0.5F, 0.8F, -1.05F - 0.4F * release, -0.8F, 0.18F * pulse, 0.08F, 0, 0.04F, weight);
                case 3 -> pose(-0.6F - 0.9F * release, 0.5F - 0.9F * release, 0.35F, -0.7F, -0.65F, 0.15F - 0.3F * release, -0.05F, 0, 0.1F, weight);
                default -> pose(-1.5F, 0.7F * pulse, 1.35F, -1.5F, -1.35F, 0.5F * pulse, -0.12F, 0.12F * pulse, 0, weight);
            };
        }
        if (kit == BossKit.NAPSTABLOOK) {
            return switch (ability) {
                case 0 -> pose(-0.45F - 0.45F * release, -0.2F, 0.2F, -0.45F - 0.45F * release, -0.2F, 0.05F * pulse, 0.22F, 0, 0.04F, weight);
                case 1 -> pose(-0.9F - 0.35F * release, 0.5F * pulse, 0.5F, -0.9F - 0.35F * release, -0.5F, 0.15F * pulse, 0.15F, 0.04F * pulse, 0, weight);
                case 2 -> pose(-2.1F + 0.4F * release, 0.2F, 0.4F, -2.1F + 0.4F * release, -0.4F, 0.08F * pulse, -0.18F, 0, -0.04F, weight);
                case 3 -> pose(-0.55F, -0.5F, 0.7F, -0.55F, -0.7F, 0.1F * pulse, 0.25F, 0.15F * pulse, -0.08F, weight);
                default -> pose(-1.1F - 0.4F * release, 0.1F, 1.0F, -1.1F - 0.4F * release, -1.0F, 0.1F * pulse, 0.15F, 0, 0.05F, weight);
            };
        }
        // This sweep is slower than the one in sampleArms: it is 0 before age 10 and reaches 1 at
        // age 30, so age 20 gives 0.5.
        final float sweep = smooth(Math.clamp((age - 10.0F) / 20.0F, 0.0F, 1.0F));
        return switch (ability) {
            case 0 -> pose(-2.2F + 0.5F * release, 0.2F, 0.6F, -2.2F + 0.5F * release, -0.6F, 0.05F * pulse, -0.2F, 0, -0.06F, weight);
            case 1 -> pose(-2.5F + 1.3F * release, -0.2F, 0.45F, -2.5F + 1.3F * release, -0.45F, 0.08F * pulse, -0.15F, 0, 0, weight);
            // As the sweep goes from 0 to 1, the y-arm angle swings from -1.1 to 1.1 and the body
            // term from -0.5 to 0.5.
            case 2 -> pose(-1.15F, -1.1F + 2.2F * sweep, 0.7F, -1.15F, -0.7F, -0.5F + sweep, -0.08F, 0, 0.05F, weight);
            case 3 -> pose(-1.2F - 0.25F * release, 0.1F, 0.75F, -1.2F - 0.25F * release, -0.75F, 0.05F * pulse, -0.25F, 0, -0.08F * release, weight);
            default -> pose(-1.5F - 0.4F * release, 0.3F, 1.35F, -1.5F - 0.4F * release, -1.35F, 0.04F * pulse, -0.25F, 0, -0.1F * release, weight);
        };
    }

    /**
     * Smoothstep on the clamped input: 3t² − 2t³. For example, t = 0.25 gives 0.0625 × 2.5 =
     * 0.15625.
     */
    private static float smooth(float t) {
        t = Math.clamp(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * The five arm angles pass through unscaled, and the weight is stored as the last field. The
     * body, head, shift and lean terms are multiplied by the weight, so all four are 0 when the
     * weight is 0.
     */
    private static SansPose pose(float ax, float ay, float az, float ox, float oz, float body, float head, float shift, float lean, float weight) {
        return new SansPose(ax, ay, az, ox, oz, body * weight, head * weight, shift * weight, lean * weight, weight);
    }
}
