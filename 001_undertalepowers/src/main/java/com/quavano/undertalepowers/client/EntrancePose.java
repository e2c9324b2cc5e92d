/*
 * Turns a role number and a progress fraction into a SansPose by mapping progress onto the role's
 * EntranceSpec timeline and deriving shared timing curves from EntranceMath. A first per-role
 * switch sets the base channel values, roles 37 and above get an extra shared adjustment, and a
 * second switch layers small accents on chosen roles. The result is assembled with most channels
 * scaled by an envelope that ramps over the start and end of the timeline. The class keeps no
 * state of its own, so each call depends only on its arguments, the spec lookup and EntranceMath.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.EntranceMath;
import com.quavano.undertalepowers.EntranceSpec;

/** Samples a continuous entrance pose for a role. */
public final class EntrancePose {
    /**
     * The private constructor stops instantiation, since the class only exposes static sampling
     * methods.
     */
    private EntrancePose() {
    }

    /** Overload that ignores its second argument and samples the pose for the role. */
    public static SansPose sample(int role, int unused, float progress) {
        // Delegates straight to the two-argument form, so any value of the middle int gives the
        // same pose.
        return sample(role, progress);
    }

    /** Samples a continuous entrance pose; outside (0, 1) or for unknown roles the rest pose is returned. */
    public static SansPose sample(int role, float progress) {
        // A null spec is how an unknown role is detected by the guard below.
        EntranceSpec spec = EntranceSpec.of(role);
        // NaN and infinite progress are rejected along with both endpoints, so exactly 0 and
        // exactly 1 also return SansPose.REST instead of computed values.
        if (spec == null || !Float.isFinite(progress) || progress <= 0f || progress >= 1f) return SansPose.REST;

        // Rescales progress into the spec's duration units, the same units as spec.impact and the
        // fixed thresholds used below; for example, progress 0.5 with a duration of 80 gives a
        // timeline of 40.
        float timeline = progress * spec.duration;
        // The argument to smooth is a ramp-up over the first 7 units and a ramp-down over the last
        // 12 units, whichever is smaller; with duration 80, timeline 3.5 gives min(0.5, 6.375) =
        // 0.5 and timeline 74 gives min(10.57, 0.5) = 0.5.
        float envelope = EntranceMath.smooth(Math.min(timeline / 7f, (spec.duration - timeline) / 12f));
        // Curve over the window from timeline 8 up to the role's impact time, used by cases that
        // move into the impact.
        float introduce = EntranceMath.interval(timeline, 8, spec.impact);
        // Pulse placed one unit after impact with width 11; it drives the shared strike channels
        // in the final pose as well as per-role values.
        float strike = EntranceMath.pulse(timeline, spec.impact + 1, 11f);
        // sin(PI * x) is 0 at x = 0, peaks at 1 when x = 0.5 and falls back to 0 at x = 1, giving
        // a single swell between impact + 3 and seven units before the end.
        float finalSway = (float) Math.sin(Math.PI * EntranceMath.interval(timeline, spec.impact + 3, spec.duration - 7));

        // Defaults for every channel; a role with no case in the first switch, or a channel its
        // case does not assign, keeps these values.
        float leftArmForward = -0.3f;
        float leftArmOutward = 0.12f;
        float rightArmForward = 0.2f;
        float rightArmOutward = -0.25f;
        float rightArmDown = -0.2f;
        float turn = 0f;
        float nod = 0f;
        float tilt = 0.04f;
        float roll = 0f;
        float leftKick = -0.1f;
        float rightKick = 0.08f;
        float armPosture = 0.6f;

        // Each case overwrites only the channels it names. Roles 37 to 46 have no case here and
        // keep the defaults, while 47 to 51 take their case values and then also receive the
        // adjustment for roles from 37 up.
        switch (role) {
            case 1 -> { leftArmForward = -0.45f - introduce; leftArmOutward = 0.48f - 0.68f * introduce; rightArmForward = 0.18f; rightArmOutward = -0.35f; turn = 0.24f * introduce; nod = 0.07f * finalSway; tilt = 0.07f; armPosture = 0.8f; }
            // rightArmDown copies the rightArmForward assigned earlier in the same case, so moving
            // that assignment later would make it read the default 0.2 instead.
            case 2 -> { leftArmForward = -0.18f - .16f * finalSway; rightArmOutward = -0.18f - .16f * finalSway; rightArmForward = .75f * finalSway; rightArmDown = -rightArmForward; nod = -0.07f; turn = .06f * finalSway; tilt = .015f; leftKick = -.05f; rightKick = .04f; armPosture = .4f; }
            // Unlike most cases, the whoosh pulse is pinned to timeline 51 rather than to
            // spec.impact, so it does not shift when the impact time changes.
            case 3 -> { float whoosh = EntranceMath.pulse(timeline,51,16f); leftArmForward=-.35f-1.65f*whoosh; rightArmOutward=-.2f-.6f*strike; rightArmForward=.38f+.5f*strike; rightArmDown=-.35f-.5f*strike; turn=.16f*whoosh; nod=-.12f*whoosh; tilt=.3f*strike-.05f*whoosh; leftKick=-.65f*strike; rightKick=.48f*strike; armPosture=1.0f; }
            // The hands, teleport and collapse windows use fixed timeline values, so only strike
            // follows spec.impact; each arm channel sums weighted contributions from those
            // windows.
            case 4 -> { float hands=EntranceMath.interval(timeline,14,28), teleport=EntranceMath.interval(timeline,30,40), collapse=EntranceMath.interval(timeline,50,75); leftArmForward=-.65f-2f*hands+2.25f*teleport-.3f*collapse; leftArmOutward=.4f-.85f*teleport+.35f*collapse; rightArmOutward=-.7f-.6f*hands+.4f*teleport; rightArmForward=.15f+.45f*teleport; rightArmDown=-.45f; turn=-.32f*hands+.7f*teleport-.38f*collapse; tilt=-.12f*hands+.42f*teleport-.22f*collapse; nod=.18f*(1-hands)-.12f*teleport; leftKick=-.48f*strike; rightKick=.32f*strike; armPosture=1.65f; }
            // Leap and landing also use fixed windows; terms written as (1 - leap) hold a crouched
            // value early and release it as the leap curve advances.
            case 5 -> { float leap=EntranceMath.interval(timeline,13,32), landing=EntranceMath.interval(timeline,46,72); leftArmForward=-.75f+.5f*leap-.9f*landing; rightArmOutward=-1f+.5f*leap; rightArmForward=.35f+.25f*leap; rightArmDown=-.85f+.3f*landing; turn=.13f*leap-.25f*landing; tilt=.28f*(1-leap)+.62f*strike-.15f*landing; leftKick=-1.05f*(1-leap)-.75f*strike; rightKick=.65f*(1-leap)+.55f*strike; nod=.12f*leap-.18f*landing; armPosture=1.8f; }
            // rightKick mirrors the leftKick that was just computed, so the two assignments must
            // stay in this order.
            case 6 -> { leftArmForward=-.45f-.9f*finalSway; rightArmOutward=-.4f-.5f*finalSway; rightArmForward=1f*finalSway; rightArmDown=-.75f*finalSway; turn=.3f*finalSway; nod=-.12f; tilt=-.1f; leftKick=-.25f*(float)Math.sin(timeline*.2); rightKick=-leftKick; armPosture=1.2f; }
            case 7 -> { leftArmForward=-.55f-.25f*finalSway; rightArmOutward=leftArmForward; rightArmForward=.55f*finalSway; rightArmDown=-rightArmForward; nod=.11f*finalSway; tilt=.06f*finalSway; armPosture=.45f; }
            case 8 -> { leftArmForward=-.9f; rightArmOutward=-.8f; rightArmForward=.85f+.25f*finalSway; rightArmDown=-.85f; turn=.15f*(float)Math.sin(timeline*.13); nod=.1f*finalSway; tilt=.18f*finalSway; armPosture=1.1f; }
            case 9 -> { leftArmForward=-.7f-1.1f*introduce; rightArmOutward=leftArmForward; rightArmForward=1.2f*finalSway; rightArmDown=-rightArmForward; turn=.25f*finalSway; nod=-.1f; tilt=-.1f*finalSway; leftKick=-.22f; rightKick=.18f; armPosture=1.3f; }
            // Arms, kicks and armPosture are zeroed, so this role's motion comes only from head
            // channels driven by slow sines of the timeline.
            case 10 -> { rightArmOutward=0; leftArmForward=0; rightArmDown=0; rightArmForward=0; tilt=.14f*(float)Math.sin(timeline*.08); nod=.12f*finalSway; roll=.08f*(float)Math.sin(timeline*.09); armPosture=0; rightKick=0; leftKick=0; }
            case 11 -> { leftArmForward=-.6f-.6f*introduce; rightArmOutward=leftArmForward; rightArmForward=1.3f*finalSway; rightArmDown=-rightArmForward; nod=-.1f; tilt=-.09f*finalSway; leftKick=-.16f; rightKick=.12f; armPosture=.9f; }
            // Arms stay fixed except rightArmForward, which follows introduce, and armPosture is
            // zero so the final arm-posture channel is 0 for this role.
            case 12 -> { leftArmForward=-.45f; rightArmOutward=-.45f; rightArmForward=.5f*introduce; rightArmDown=-rightArmForward; tilt=.08f*(float)Math.sin(timeline*.23); roll=.025f*strike; nod=0; armPosture=0; rightKick=0; leftKick=0; }
            case 13 -> { leftArmForward=-.7f; rightArmOutward=-.3f; rightArmForward=.65f*finalSway; rightArmDown=-.4f; turn=.4f*(float)Math.sin(timeline*.17); tilt=.25f*strike; roll=.15f*(float)Math.sin(timeline*.17); rightKick=0; leftKick=0; armPosture=.8f; }
            case 14 -> { leftArmForward=-1.3f*finalSway; rightArmOutward=-.6f; rightArmForward=1.1f*finalSway; rightArmDown=-.8f; turn=.5f*finalSway; nod=-.14f; tilt=.15f*strike; leftKick=-.55f*finalSway; rightKick=.35f*finalSway; armPosture=1.2f; }
            case 15 -> { leftArmForward=-.15f-.7f*introduce; rightArmOutward=leftArmForward; rightArmForward=.16f; rightArmDown=-.16f; nod=.08f*strike; tilt=.04f; leftKick=-.08f; rightKick=.08f; armPosture=1.15f; }
            case 16 -> { leftArmForward=-.35f-.6f*finalSway; rightArmOutward=-.55f; rightArmForward=.3f; rightArmDown=-.2f; nod=-.12f*finalSway; tilt=-.05f*finalSway; leftKick=-.12f; rightKick=.12f; armPosture=.7f; }
            case 17 -> { leftArmForward=-.7f-1.1f*finalSway; rightArmOutward=-.4f-.7f*finalSway; rightArmForward=.55f; rightArmDown=-.5f; turn=.35f*finalSway; nod=.08f; tilt=.12f*strike; leftKick=-.22f; rightKick=.15f; armPosture=1f; }
            case 18 -> { leftArmForward=-.45f-.75f*finalSway; rightArmOutward=-.65f-1.2f*finalSway; rightArmForward=.4f; rightArmDown=-.75f; turn=-.4f*finalSway; nod=-.1f; tilt=.09f; leftKick=-.12f; rightKick=.25f; armPosture=1.1f; }
            case 19 -> { leftArmForward=-.5f-.45f*strike; rightArmOutward=-.6f; rightArmForward=.4f; rightArmDown=-.3f; tilt=.3f*strike; nod=-.12f*finalSway; leftKick=-.4f*strike; rightKick=.3f*strike; armPosture=1.6f; }
            case 20 -> { leftArmForward=-.2f; rightArmOutward=-.2f; rightArmForward=.15f; rightArmDown=-.15f; turn=.15f*finalSway; nod=.09f*finalSway; tilt=.08f; leftKick=.3f*(float)Math.sin(timeline*.5); rightKick=-leftKick; armPosture=.3f; }
            case 21 -> { leftArmForward=-.4f; rightArmOutward=-.4f; rightArmForward=.2f; rightArmDown=-.2f; tilt=.1f*(float)Math.sin(timeline*.11); roll=.06f*finalSway; nod=-.08f; leftKick=-.18f*finalSway; rightKick=.18f*finalSway; armPosture=1f; }
            // Same zeroed-limb pattern as role 10, with turn and roll following sines of different
            // frequencies so they drift out of phase.
            case 22 -> { rightArmOutward=0; leftArmForward=0; rightArmDown=0; rightArmForward=0; turn=.4f*(float)Math.sin(timeline*.19); tilt=.09f*finalSway; roll=.08f*(float)Math.sin(timeline*.21); nod=.09f; armPosture=0; rightKick=0; leftKick=0; }
            case 23 -> { leftArmForward=-1f; rightArmOutward=leftArmForward; rightArmForward=1.4f*introduce; rightArmDown=-rightArmForward; tilt=.13f*finalSway; nod=-.1f; roll=.04f*finalSway; leftKick=-.25f*strike; rightKick=.2f*strike; armPosture=.9f; }
            case 24 -> { leftArmForward=-.8f-1f*introduce; rightArmOutward=-.6f; rightArmForward=.8f; rightArmDown=-.5f; tilt=.24f*finalSway; nod=-.12f*finalSway; roll=.05f; leftKick=-.16f; rightKick=.08f; armPosture=1.1f; }
            case 25 -> { leftArmForward=-.45f; rightArmOutward=-.65f; rightArmForward=.65f*finalSway; rightArmDown=-.65f*finalSway; tilt=.08f; nod=.12f*finalSway; roll=.08f*(float)Math.sin(timeline*.07); rightKick=0; leftKick=0; armPosture=.65f; }
            case 26 -> { leftArmForward=-1.3f+introduce; rightArmOutward=-.5f; rightArmForward=.5f; rightArmDown=-.5f; turn=.2f*finalSway; tilt=.18f*strike; nod=-.12f; leftKick=-.27f*strike; rightKick=.2f*strike; armPosture=1.5f; }
            // The int literal -1 is promoted to float, so this behaves the same as -1f -
            // introduce.
            case 27 -> { leftArmForward=-1-introduce; rightArmOutward=leftArmForward; rightArmForward=1.3f*finalSway; rightArmDown=-rightArmForward; turn=.6f*(float)Math.sin(timeline*.19); nod=.2f*finalSway; tilt=-.14f*finalSway; leftKick=-.65f*strike; rightKick=.48f*strike; armPosture=.9f; }
            case 28 -> { leftArmForward=-1.3f*finalSway; rightArmOutward=-.4f; rightArmForward=.35f; rightArmDown=-.6f; turn=-.18f*finalSway; nod=-.16f*finalSway; tilt=-.08f; leftKick=-.18f; rightKick=.13f; armPosture=.7f; }
            case 29 -> { leftArmForward=-1.4f*finalSway; rightArmOutward=leftArmForward; rightArmForward=.55f; rightArmDown=-.55f; tilt=.22f*strike; turn=.1f*finalSway; nod=-.08f; leftKick=-.35f*strike; rightKick=.3f*strike; armPosture=1.8f; }
            case 30 -> { leftArmForward=.45f-1.8f*introduce; rightArmOutward=.4f-.8f*introduce; rightArmForward=.85f*finalSway; rightArmDown=-.85f*finalSway; turn=.12f*(float)Math.sin(timeline*.13); nod=.12f*finalSway; tilt=-.1f*introduce; leftKick=-.2f; rightKick=.15f; armPosture=.85f; }
            case 31 -> { leftArmForward=-.4f-1f*finalSway; rightArmOutward=-.7f; rightArmForward=.75f*finalSway; rightArmDown=-.4f; turn=.35f*finalSway; nod=-.1f*finalSway; tilt=-.08f; leftKick=-.3f*finalSway; rightKick=.2f*finalSway; armPosture=1.1f; }
            case 32 -> { leftArmForward=-1.7f+introduce; rightArmOutward=-.7f; rightArmForward=.2f; rightArmDown=-.35f; tilt=.42f*strike; nod=-.12f; turn=-.15f*finalSway; leftKick=-.75f*strike; rightKick=.5f*strike; armPosture=1.5f; }
            case 33 -> { rightArmOutward=-.75f-.45f*introduce; leftArmForward=rightArmOutward; rightArmForward=.8f*finalSway; rightArmDown=-rightArmForward; tilt=.14f*strike; nod=-.08f; roll=.03f*(float)Math.sin(timeline*.6); leftKick=-.22f*strike; rightKick=.2f*strike; armPosture=1.8f; }
            case 34 -> { leftArmForward=-2.3f+2f*introduce; rightArmOutward=-.8f; rightArmForward=.35f; rightArmDown=-.4f; turn=-.2f*finalSway; tilt=.3f*strike; nod=.14f*strike; leftKick=-.45f*strike; rightKick=.33f*strike; armPosture=1.3f; }
            case 35 -> { leftArmForward=-.5f; rightArmOutward=-.5f; rightArmForward=1.1f*finalSway; rightArmDown=-rightArmForward; turn=.28f*finalSway; tilt=.08f*finalSway; roll=.08f*(float)Math.sin(timeline*.1); nod=-.07f; armPosture=0; rightKick=0; leftKick=0; }
            case 36 -> { leftArmForward=-1.4f*finalSway; rightArmOutward=-.65f; rightArmForward=.85f*finalSway; rightArmDown=-.65f; turn=.4f*finalSway; nod=-.15f*finalSway; tilt=-.06f; leftKick=-.45f*finalSway; rightKick=.3f*finalSway; armPosture=1f; }
            // tilt blends from 0.35 toward -0.08 as introduce advances, since the two terms weight
            // (1 - introduce) and introduce.
            case 47 -> { leftArmForward=-.55f-.7f*finalSway; rightArmOutward=-1.25f; rightArmForward=.4f; rightArmDown=-.3f; tilt=.35f*(1-introduce)-.08f*introduce; nod=-.12f*introduce; turn=.12f*finalSway; leftKick=-.45f*strike; rightKick=.3f*strike; armPosture=.65f; }
            case 48 -> { leftArmForward=-.6f-1.5f*introduce; rightArmOutward=-.7f; rightArmForward=.7f; rightArmDown=-.8f; turn=-.35f*(1-introduce)+.22f*strike; tilt=-.14f*introduce; leftKick=-.3f*strike; rightKick=.25f*strike; armPosture=1.2f; }
            case 49 -> { leftArmForward=-2.2f+1.6f*introduce; rightArmOutward=-.7f; rightArmForward=.45f; rightArmDown=-.7f; turn=.55f*(1-introduce); tilt=.25f*strike; leftKick=-.75f*strike; rightKick=.5f*strike; armPosture=1.7f; }
            case 50 -> { leftArmForward=-1.1f+.6f*strike; rightArmOutward=-.6f; rightArmForward=.7f; rightArmDown=-.45f; turn=-.45f*introduce+.6f*strike; tilt=.18f*strike; nod=.06f*finalSway; leftKick=-.35f*strike; rightKick=.25f*strike; armPosture=.9f; }
            case 51 -> { leftArmForward=-.8f-1.3f*introduce; rightArmOutward=-.6f; rightArmForward=.6f; rightArmDown=-.5f; turn=-.3f*(1-introduce)+.15f*finalSway; tilt=-.15f*introduce+.19f*strike; nod=.07f*finalSway; leftKick=-.42f*strike; rightKick=.24f*strike; armPosture=.9f; }
            default -> { }
        }

        // declaration peaks after the impact at impact + 15, while brace comes before it at impact
        // - 11, clamped to no earlier than 8; for example impact 30 places brace at 19, and impact
        // 15 would give 4, raised to 8.
        float declaration = EntranceMath.pulse(timeline, spec.impact + 15, 13f);
        float brace = EntranceMath.pulse(timeline, Math.max(8, spec.impact - 11), 9f);
        // Roles 47 to 51 also pass this check, so their first-switch values are further shifted
        // here.
        if (role >= 37) {
            // Roles from 37 up share an extra adjustment scaled by their offset from 37.
            float master = (role - 37) * 0.17f;
            // For role 40, master is 3 * 0.17 = 0.51, so leftArmForward drops by introduce * (0.4
            // + 0.153) = 0.553 * introduce.
            leftArmForward -= introduce * (0.4f + master * 0.3f);
            rightArmOutward -= introduce * (0.3f + master * 0.15f);
            rightArmForward += finalSway * (0.15f + master * 0.2f);
            // This overwrites any rightArmDown set by the first switch, so for roles 47 to 51 the
            // case values such as -0.3 or -0.8 are discarded.
            rightArmDown = -rightArmForward;
            turn += (float)Math.sin(master * 2.0f + timeline * 0.05) * 0.15f * finalSway;
            // Roles 44 and 39 get their own strike tilt, one forward and one backward; every other
            // role in this range adds 0.04.
            tilt += (role == 44 ? 0.30f : role == 39 ? -0.20f : 0.04f) * strike;
            // The factor (role - 41) makes the nod change sign: roles below 41 nod one way, 41
            // adds nothing, and higher roles nod the other way.
            nod += (role - 41) * 0.02f * finalSway;
            leftKick -= master * 0.13f * strike;
        }
        // Accent layer applied after the base values; roles 4 and 5 and every role from 37 up have
        // no case here and receive no declaration or brace accents.
        switch (role) {
            case 1 -> { leftArmOutward += .25f * declaration; nod += .1f * declaration; turn += .12f * brace; }
            // rightArmDown moves by the opposite amount to rightArmForward so the pairing set in
            // the first switch is kept.
            case 2 -> { rightArmForward += .18f * declaration; rightArmDown -= .18f * declaration; roll -= .035f * declaration; }
            case 3 -> { turn += .08f * declaration; nod -= .08f * declaration; rightKick += .08f * brace; }
            case 6 -> { leftArmForward -= .22f * declaration; rightArmOutward += .16f * declaration; turn += .1f * declaration; }
            case 7 -> { nod += .12f * declaration; rightArmOutward -= .12f * declaration; roll += .04f * declaration; }
            case 8 -> { leftArmForward -= .65f * declaration; rightArmForward -= .25f * declaration; nod += .2f * declaration; }
            case 9 -> { turn += .22f * declaration; leftKick -= .18f * declaration; rightKick += .18f * declaration; }
            case 10 -> { tilt += .09f * declaration; roll -= .1f * declaration; nod += .08f * declaration; }
            case 11 -> { rightArmForward += .18f * declaration; rightArmDown -= .18f * declaration; nod -= .08f * declaration; }
            case 12 -> { tilt += .06f * brace; roll += .035f * declaration; }
            case 13 -> { turn += .18f * declaration; tilt += .12f * brace; roll -= .1f * declaration; }
            case 14 -> { leftArmForward -= .3f * declaration; rightKick += .18f * declaration; nod -= .08f * declaration; }
            case 15 -> { nod += .17f * brace; turn -= .12f * declaration; }
            case 16 -> { nod -= .2f * declaration; leftArmForward -= .2f * declaration; }
            case 17 -> { turn += .2f * brace; rightArmOutward -= .22f * declaration; }
            case 18 -> { turn -= .2f * brace; leftArmForward -= .22f * declaration; }
            case 19 -> { nod += .19f * declaration; tilt -= .08f * declaration; }
            case 20 -> { nod += .24f * declaration; tilt -= .1f * declaration; }
            case 21 -> { roll += .1f * declaration; turn += .09f * brace; }
            case 22 -> { nod -= .12f * declaration; tilt += .08f * brace; }
            case 23 -> { tilt -= .12f * declaration; nod += .18f * declaration; }
            case 24 -> { tilt += .14f * brace; nod -= .14f * declaration; }
            case 25 -> { nod += .18f * declaration; roll -= .04f * declaration; }
            case 26 -> { leftArmForward -= .25f * declaration; nod -= .12f * declaration; turn += .1f * declaration; }
            case 27 -> { leftArmForward += .2f * declaration; rightArmOutward -= .3f * declaration; roll += .13f * declaration; }
            case 28 -> { leftArmForward -= .42f * declaration; nod -= .17f * declaration; roll -= .05f * declaration; }
            case 29 -> { leftArmForward -= .22f * declaration; rightArmOutward += .22f * declaration; turn += .12f * declaration; }
            case 30 -> { tilt += .12f * declaration; roll += .13f * brace; nod += .12f * declaration; }
            case 31 -> { leftArmForward -= .24f * declaration; turn += .18f * declaration; nod -= .1f * declaration; }
            case 32 -> { tilt -= .1f * declaration; turn -= .15f * declaration; nod -= .08f * declaration; }
            case 33 -> { tilt += .07f * declaration; roll -= .025f * declaration; }
            case 34 -> { turn += .14f * declaration; nod += .16f * declaration; rightArmOutward -= .18f * declaration; }
            case 35 -> { roll += .08f * declaration; tilt -= .08f * declaration; }
            case 36 -> { leftArmForward -= .25f * declaration; turn -= .18f * declaration; nod += .13f * declaration; }
            default -> { }
        }

        // The five arm values are passed without the envelope, while turn, nod, tilt, roll, the
        // kicks, armPosture and the fixed ±0.025 pair are all multiplied by it. The two 0f
        // arguments are constants, a counter value of -0.4 times tilt is derived, and the two
        // strike channels apply to every role.
        return new SansPose(leftArmForward, leftArmOutward, rightArmForward, rightArmOutward, rightArmDown,
                turn * envelope, nod * envelope, 0f, 0f, envelope, tilt * envelope, roll * envelope,
                -tilt * .4f * envelope, -.6f * strike * envelope, -.35f * strike * envelope,
                leftKick * envelope, rightKick * envelope, .025f * envelope, -.025f * envelope,
                armPosture * envelope);
    }
}
