/*
 * Builds client-side body poses for the fan roles' casts and phase transitions from the cast's
 * progress fraction and the release times in its kit. pose and joints turn progress into an age on
 * the cast's duration and derive two curves from the kit's releases: prepare (wind-up before each
 * release) and follow (follow-through after it). They then blend role- and ability-specific stance
 * numbers with those curves and scale most values by CastMotion.envelope, so motion fades in and
 * out with the cast. Role 47 and roles that FanRouteSequence supports are handed to their own
 * motion classes, and transition poses phase changes.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.BossKit;
import com.quavano.undertalepowers.EntranceMath;
import com.quavano.undertalepowers.FanKit;
import com.quavano.undertalepowers.FanRouteSequence;

/** Client-side body poses for the fan roles' casts and phase transitions. */
public final class FanMotion {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private FanMotion() {}

    public static SansPose pose(int role, int ability, float progress) {
        FanKit kit = FanKit.of(role);
        // Out-of-range input gives the rest pose: an unknown role, an ability outside 0..3, or a
        // progress that is NaN, infinite, or not strictly between 0 and 1. The endpoints
        // themselves also return REST.
        if (kit == null || ability < 0 || ability > 3 || !Float.isFinite(progress)
                || progress <= 0.0F || progress >= 1.0F) return SansPose.REST;

        // Role 47 is checked before FanRouteSequence, so it always uses LastBreathMotion even if
        // the route sequence also supports it.
        if (role == 47) return LastBreathMotion.pose(ability, 0, progress);
        if (FanRouteSequence.supports(role))
            return RouteFanMotion.pose(role, ability, 0, progress);

        float duration = BossKit.ofRole(role).duration(ability);
        // Age is measured in the same units as the duration and the release times. For example,
        // progress 0.5 of an 80-long ability gives age 40.
        float age = progress * duration;
        float envelope = CastMotion.envelope(progress);
        float ready = prepare(age, kit.releases(ability));
        float release = follow(age, kit.releases(ability));
        // Slow oscillation used for small idle wobbles, with a period of about 2π/0.14 ≈ 44.9 age
        // units.
        float idle = (float) Math.sin(age * 0.14D);

        // Default stance; each role and ability overrides part of it.
        float arm = -0.6F, otherArm = -0.35F, armSpread = 0.3F, otherSpread = -0.25F;
        float turn = 0.0F, lean = 0.0F, tilt = 0.0F, nod = 0.0F;
        float leg = -0.1F, otherLeg = 0.1F, rise = 0.0F, aside = 0.0F, scale = 0.7F;
        // A role or ability with no case here keeps the default stance above, still shaped by
        // ready, release and the envelope.
        switch (role) {
            case 47 -> { switch (ability) {
                case 0 -> { arm=-1.2F+release*0.8F; otherArm=-0.5F; armSpread=0.55F; turn=-0.22F*ready+0.3F*release;
                    lean=0.14F*release; leg=-0.35F*release; otherLeg=0.25F*release; nod=0.05F*idle; }
                case 1 -> { arm=otherArm=-1.5F; armSpread=0.9F; otherSpread=-0.9F; lean=-0.12F*ready+0.2F*release;
                    tilt=0.07F*idle; leg=-0.2F; otherLeg=0.2F; aside=-release; }
                case 2 -> { arm=-2.2F*ready-0.6F+release*0.7F; otherArm=-0.6F; armSpread=0.45F;
                    lean=-0.2F*ready+0.35F*release; turn=0.18F*release; leg=-0.5F*release; rise=ready*1.5F; }
                case 3 -> { arm=otherArm=-1.0F; armSpread=1.1F; otherSpread=-1.1F; lean=-0.16F*ready;
                    tilt=0.05F*idle; turn=0.13F*idle; rise=2.5F*ready; leg=-0.18F; otherLeg=0.18F; }
                default -> {}
            } }
            case 48 -> { switch (ability) {
                case 0 -> { arm=-1.9F*ready+release*0.8F; otherArm=-0.8F; armSpread=0.6F; turn=-0.5F*ready+0.65F*release;
                    lean=0.15F*release; leg=-0.65F*release; otherLeg=0.3F*release; aside=release*2.0F; scale=1.3F; }
                case 1 -> { arm=otherArm=-1.1F; armSpread=1.1F; otherSpread=-1.1F; turn=0.35F*idle;
                    lean=-0.16F*ready+0.18F*release; tilt=0.12F*idle; rise=2.0F*ready; leg=-0.2F; otherLeg=0.2F; }
                case 2 -> { arm=-2.5F*ready-0.3F+release*0.8F; otherArm=-2.1F*ready; armSpread=0.45F; otherSpread=-0.45F;
                    lean=-0.22F*ready+0.28F*release; leg=-0.4F*release; otherLeg=0.25F*release; rise=2.8F*ready; }
                case 3 -> { arm=otherArm=-1.7F; armSpread=1.25F; otherSpread=-1.25F; turn=0.2F*idle;
                    lean=-0.18F*ready+0.2F*release; rise=4.0F*ready; leg=-0.35F; otherLeg=0.35F; scale=1.4F; }
                default -> {}
            } }
            case 49 -> { switch (ability) {
                case 0 -> { arm=-1.8F*ready+0.8F*release; otherArm=-0.9F; turn=0.55F*ready-0.6F*release;
                    lean=0.4F*release; aside=5.0F*release; leg=-0.95F*release; otherLeg=0.55F*release; scale=1.6F; }
                case 1 -> { arm=-2.2F*ready+0.7F*release; otherArm=-1.5F*ready+0.3F*release; armSpread=0.5F;
                    otherSpread=-0.7F; turn=0.7F*idle; lean=0.25F*release; leg=-0.5F*release;
                    otherLeg=0.35F*release; scale=1.3F; }
                case 2 -> { arm=-2.6F*ready-0.5F; otherArm=-2.2F*ready-0.4F; armSpread=0.8F; otherSpread=-0.8F;
                    rise=6.0F*ready; lean=-0.2F*ready+0.18F*release; leg=-0.55F*ready; otherLeg=0.5F*ready; }
                case 3 -> { arm=otherArm=-1.4F; armSpread=1.55F; otherSpread=-1.55F;
                    // This rise arcs with sin(progress·π) instead of the release curves, so it
                    // peaks at mid-cast whatever the release times are.
                    rise=4.0F*(float)Math.sin(progress*Math.PI); lean=-0.15F+release*0.15F; turn=0.2F*idle;
                    leg=-0.4F; otherLeg=0.4F; scale=1.7F; }
                default -> {}
            } }
            case 50 -> { switch (ability) {
                case 0 -> { arm=-1.3F*ready+0.7F*release; otherArm=-0.65F; armSpread=0.5F;
                    turn=-0.35F*ready+0.45F*release; lean=0.2F*release; aside=release*1.4F;
                    leg=-0.45F*release; otherLeg=0.25F*release; }
                case 1 -> { arm=-1.4F; otherArm=-1.2F; armSpread=0.65F; otherSpread=-0.65F;
                    lean=0.22F*ready-0.1F*release; turn=0.12F*idle; leg=-0.2F; otherLeg=0.2F; nod=0.08F*release; }
                case 2 -> { arm=-1.8F*ready+0.7F*release; otherArm=-0.6F; armSpread=0.8F; turn=0.75F*idle;
                    lean=0.2F*release; leg=-0.6F*release; otherLeg=0.45F*release; aside=2.0F*release; scale=1.2F; }
                case 3 -> { arm=otherArm=-0.6F-release*0.9F; armSpread=1.0F; otherSpread=-1.0F;
                    lean=-0.1F*ready+0.2F*release; turn=0.25F*idle; rise=ready*1.5F; leg=-0.25F; otherLeg=0.25F;
                    scale=0.9F; }
                default -> {}
            } }
            case 51 -> { switch (ability) {
                case 0 -> { arm=otherArm=-0.75F; armSpread=0.85F; otherSpread=-0.85F; lean=0.34F*ready-0.13F*release;
                    turn=0.12F*idle; leg=-0.85F*ready; otherLeg=0.55F*ready; aside=release*1.3F; scale=1.5F; }
                case 1 -> { arm=-1.7F+0.5F*release; otherArm=-1.7F+0.35F*release; armSpread=0.35F; otherSpread=-0.35F;
                    lean=-0.13F*ready+0.18F*release; turn=0.17F*release; leg=-0.28F; otherLeg=0.24F; scale=0.95F; }
                case 2 -> { arm=-2.7F*ready-0.3F+1.9F*release; otherArm=-2.5F*ready-0.3F+1.6F*release;
                    armSpread=0.4F; otherSpread=-0.4F; lean=-0.28F*ready+0.48F*release;
                    turn=-0.25F*ready+0.35F*release; leg=-0.55F*release; otherLeg=0.35F*release;
                    rise=2.0F*ready; scale=1.4F; }
                case 3 -> { arm=-1.2F+0.4F*release; otherArm=-0.85F; armSpread=0.95F; otherSpread=-0.85F;
                    turn=0.28F*idle; lean=0.1F*ready+0.16F*release; nod=0.04F*idle; leg=-0.34F*release;
                    otherLeg=0.25F*release; aside=0.6F*release; scale=1.1F; }
                default -> {}
            } }
            default -> {}
        }
        // Roles 48 and 49 sway hardest, role 50 sways less, and all other roles use 0.55.
        float sway = 0.55F;
        if (role == 48 || role == 49) sway = 1.8F;
        else if (role == 50) sway = 1.2F;
        // Positive during wind-up and negative during follow-through. For example, role 48 with
        // ready 1 and release 0 gives side 1.8, and with ready 0 and release 1 it gives -1.8.
        float side = sway * (ready - release);
        // Adds a nod in the same direction as the sway.
        nod += (ready-release)*0.08F;
        // The first five values pass through unscaled, while the later ones are multiplied by
        // envelope. Turn is used twice: at a quarter strength without the envelope, and in full
        // with it.
        return new SansPose(arm, turn*0.25F, armSpread, otherArm, otherSpread, turn*envelope, nod*envelope,
            side*envelope, tilt*envelope, envelope, lean*envelope, tilt*envelope, -lean*0.4F*envelope,
            rise*envelope, aside*envelope, leg*envelope, otherLeg*envelope, 0.05F*envelope,
            -0.05F*envelope, scale*envelope);
    }

    /**
     * Six joint accents returned by joints, separate from the main pose.
     */
    public record Articulation(float elbow, float otherElbow, float wrist,
            float otherWrist, float jaw, float cloth) {}

    /** Joint accents timed around each release of the cast. */
    public static Articulation joints(int role, int ability, float progress) {
        FanKit kit = FanKit.of(role);
        // Invalid input gives a fixed resting set with both elbows at 0.12 and every other value
        // at zero, rather than all zeros.
        if (kit == null || ability < 0 || ability > 3 || progress <= 0F
                || progress >= 1F || !Float.isFinite(progress)) {
            return new Articulation(0.12F, 0.12F, 0F, 0F, 0F, 0F);
        }
        float age = progress * BossKit.ofRole(role).duration(ability);
        float envelope = CastMotion.envelope(progress);
        float ready = prepare(age, kit.releases(ability));
        float release = follow(age, kit.releases(ability));
        // The same follow curve shifted 3 age units later, so the last value lags behind the
        // release.
        float recover = follow(age-3F, kit.releases(ability));
        // With envelope 1, ready 1 and release 0, body is 0.16+0.95 = 1.11 and head is 0.2+0.55 =
        // 0.75.
        float body = (0.16F+ready*0.95F-release*0.12F)*envelope;
        float head = (0.2F+ready*0.55F+release*0.25F)*envelope;
        // For role 51, ability 1, both elbows are held near fixed values until age 42, whatever
        // the curves say.
        if (role == 51 && ability == 1 && age < 42F) {
            body = 1.1F*envelope; head = 1.0F*envelope;
        }
        // Role 50, ability 0 replaces only the body value, giving it a higher base of 0.3 and a
        // larger pullback of 0.2 on release.
        if (role == 50 && ability == 0) {
            body = (0.3F+ready*0.8F-release*0.2F)*envelope;
        }
        // The first wrist bends one way while winding up and the other way on release, while the
        // jaw value grows with both curves.
        return new Articulation(body, head, (-0.3F*ready + 0.45F*release)*envelope,
                (0.2F*ready - 0.2F*release)*envelope, (0.3F*ready + 0.65F*release)*envelope,
                (-0.1F*ready + 0.22F*recover)*envelope);
    }

    public static SansPose transition(int role, int phase, float progress) {
        // The role checks come before the progress guard, so the delegates receive progress
        // unchecked.
        if (role == 47) return LastBreathMotion.transition(phase, progress);
        if (FanRouteSequence.supports(role))
            return RouteFanMotion.transition(role, phase, progress);
        if (!Float.isFinite(progress) || progress <= 0F || progress >= 1F) return SansPose.REST;
        float envelope=CastMotion.envelope(progress);
        // Blends the lean from 0.45 when turn is 0 to -0.12 when turn is 1, and fades the leg
        // spread out as turn rises.
        float turn=EntranceMath.interval(progress,.2F,.65F);
        // A fast tremble of about 31/(2π) ≈ 4.9 cycles over the transition, faded in and out by
        // the envelope.
        float terror=(float)Math.sin(progress*31F)*envelope;
        // Only phase 2 adds a rise, of 2 scaled by the envelope.
        return new SansPose(-0.9F,-0.2F,0.35F,-1.5F,-0.25F,terror*0.1F,
            terror*0.06F,0F,0F,envelope,(0.45F*(1-turn)-0.12F*turn)*envelope,
            terror*0.04F,-0.2F*turn*envelope,(phase==2?2F:0F)*envelope,0F,
            -0.5F*(1-turn)*envelope,0.4F*(1-turn)*envelope,0.04F*envelope,
            -0.04F*envelope,1F*envelope);
    }

    /**
     * Pulse anchored two units before each release, with shape arguments 12 and 4. Taking the
     * maximum instead of the sum means overlapping releases never stack above a single pulse. The
     * value starts at 0, so an empty release array yields 0.
     */
    private static float prepare(float age, int[] releases) {
        float value=0F;
        for(int release:releases)value=Math.max(value,CastMotion.pulse(age,release-2,12F,4F));
        return value;
    }

    /**
     * Same as prepare, but anchored one unit after each release with shape arguments 3 and 9,
     * giving the follow-through curve.
     */
    private static float follow(float age, int[] releases) {
        float value=0F;
        for(int release:releases)value=Math.max(value,CastMotion.pulse(age,release+1,3F,9F));
        return value;
    }
}
