/*
 * Builds procedural SansPose values for the fan roles from a normalized progress strictly between
 * 0 and 1. There are two kinds of pose: one for each of four abilities on a route, and one for a
 * switch to a target route. pose turns progress into a tick along the role's ability duration and
 * takes a blend weight from CastMotion.envelope. It then derives prepare and release strengths
 * from pulses placed around each FanKit release moment. Branches for role 48, role 49 and all
 * other supported roles set the arm, body and limb targets. transition drives its targets from the
 * gather, fold, burst, reveal and settle channels of a FanRouteSequence.Moment instead. Both
 * methods are stateless, so calls need no order, and input outside the accepted range returns
 * SansPose.REST.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.BossKit;
import com.quavano.undertalepowers.FanKit;
import com.quavano.undertalepowers.FanRouteSequence;

/**
 * Procedural poses for the fan roles: one per ability and route, plus the
 * route-switch transition.
 */
public final class RouteFanMotion {
    /**
     * Never instantiated; both entry points are static.
     */
    private RouteFanMotion() {
    }

    public static SansPose pose(int role, int ability, int route, float progress) {
        // Rejects unsupported roles, abilities outside 0..3, NaN or infinite progress, and the
        // exact endpoints 0 and 1, so a finished or unstarted cast snaps to REST.
        if (!FanRouteSequence.supports(role) || ability < 0 || ability > 3
                || !Float.isFinite(progress) || progress <= 0.0f || progress >= 1.0f) {
            return SansPose.REST;
        }

        // Scales progress to ability ticks; for example, progress 0.5 with a 60-tick duration
        // gives tick 30, which is then compared against the release moments.
        float tick = progress * BossKit.ofRole(role).duration(ability);
        float weight = CastMotion.envelope(progress);
        float prepare = 0.0f;
        float release = 0.0f;
        // Each release moment adds a prepare pulse placed 3 ticks before it and a release pulse 1
        // tick after it; taking the max keeps the strongest pulse when an ability has several
        // releases, rather than summing them.
        for (int moment : FanKit.of(role).releases(ability)) {
            prepare = Math.max(prepare, CastMotion.pulse(tick, moment - 3, 12.0f, 5.0f));
            release = Math.max(release, CastMotion.pulse(tick, moment + 1, 3.0f, 10.0f));
        }
        // Route 0 mirrors to +1 and every other route to -1; side multiplies yaw, head pitch and
        // the prepare-release twist so both routes lean opposite ways.
        float side = route == 0 ? 1.0f : -1.0f;

        // Arm, body and limb targets; each is scaled by the cast envelope on return.
        float lShX = -0.4f;
        float lShZ = 0.3f;
        float rShX = -0.4f;
        float rShZ = -0.3f;
        float yaw = 0.0f;
        float pitch = 0.0f;
        float roll = 0.0f;
        float lift = 0.0f;
        float recoil = 0.0f;
        float headPitch = 0.0f;
        float leftForearm = 0.0f;
        float rightForearm = 0.0f;

        // The guard limits ability to 0..3, so each switch below covers every reachable case; any
        // supported role other than 48 and 49 uses the last block.
        if (role == 48) {
            switch (ability) {
                case 0 -> {
                    lShX = -0.4f - 1.6f * prepare + 0.9f * release;
                    rShX = -0.6f - 0.5f * release;
                    lShZ = 0.6f;
                    // Yaw reverses sign between phases: with side +1, full prepare gives -0.55 and
                    // full release gives +0.65.
                    yaw = side * (-0.55f * prepare + 0.65f * release);
                    pitch = 0.16f * release;
                    recoil = 2.0f * release;
                    headPitch = -side * 0.1f * prepare;
                    leftForearm = -0.5f * release;
                    rightForearm = 0.25f * release;
                }
                case 1 -> {
                    lShX = -0.7f - 0.7f * prepare;
                    rShX = -0.7f - 0.7f * prepare;
                    lShZ = 0.5f + 0.7f * prepare;
                    rShZ = -0.5f - 0.7f * prepare;
                    // The sine sway is multiplied by prepare, so it only appears while the prepare
                    // pulse is active.
                    yaw = side * 0.3f * (float) Math.sin(tick * 0.07d) * prepare;
                    lift = 2.6f * prepare;
                    pitch = -0.15f * prepare + 0.18f * release;
                    leftForearm = -0.25f * prepare;
                    rightForearm = 0.25f * prepare;
                }
                case 2 -> {
                    lShX = -0.4f - 2.0f * prepare + 1.3f * release;
                    // Route 0 holds the right arm still at -0.6; other routes raise it with
                    // prepare.
                    rShX = route == 0 ? -0.6f : -0.5f - 1.5f * prepare;
                    lShZ = 0.5f;
                    rShZ = -0.5f;
                    pitch = -0.22f * prepare + 0.32f * release;
                    lift = 3.0f * prepare;
                    yaw = side * 0.2f * release;
                    leftForearm = -0.4f * release;
                    rightForearm = 0.3f * release;
                }
                case 3 -> {
                    lShX = -0.6f - 1.1f * prepare;
                    rShX = -0.6f - 1.1f * prepare;
                    lShZ = 0.5f + 0.8f * prepare;
                    rShZ = -0.5f - 0.8f * prepare;
                    lift = 3.8f * prepare;
                    // This sway is not gated by prepare, so it runs for the whole cast and is
                    // damped only by weight on return.
                    yaw = side * 0.25f * (float) Math.sin(tick * 0.05d);
                    pitch = -0.18f * prepare + 0.28f * release;
                    leftForearm = -0.4f * prepare;
                    rightForearm = 0.4f * prepare;
                }
            }
        } else if (role == 49) {
            switch (ability) {
                case 0 -> {
                    lShX = -0.4f - 1.7f * prepare + 1.0f * release;
                    rShX = -0.7f - 0.5f * prepare;
                    lShZ = 0.4f;
                    yaw = side * (0.5f * prepare - 0.7f * release);
                    pitch = 0.35f * release;
                    recoil = 4.5f * release;
                    leftForearm = -0.85f * release;
                    rightForearm = 0.5f * release;
                }
                case 1 -> {
                    lShX = -0.4f - 1.5f * prepare + 0.7f * release;
                    rShX = -0.5f - 1.3f * prepare + 0.5f * release;
                    lShZ = 0.7f;
                    rShZ = -0.7f;
                    yaw = side * 0.65f * (float) Math.sin(tick * 0.08d) * prepare;
                    pitch = 0.24f * release;
                    leftForearm = -0.5f * release;
                    rightForearm = 0.35f * release;
                }
                case 2 -> {
                    lShX = -0.5f - 2.0f * prepare;
                    rShX = -0.5f - 2.0f * prepare;
                    lShZ = 0.7f;
                    rShZ = -0.7f;
                    // The route picks both the lift height and the sign of the prepare pitch,
                    // giving a high lean-back on route 0 and a low lean-forward otherwise.
                    lift = (route == 0 ? 5.0f : 2.0f) * prepare;
                    pitch = (route == 0 ? -0.2f : 0.22f) * prepare + 0.2f * release;
                    leftForearm = -0.5f * prepare;
                    rightForearm = 0.45f * prepare;
                }
                case 3 -> {
                    lShX = -0.5f - 1.0f * prepare;
                    rShX = -0.5f - 1.0f * prepare;
                    lShZ = 0.4f + 1.1f * prepare;
                    rShZ = -0.4f - 1.1f * prepare;
                    lift = 4.0f * prepare;
                    yaw = side * 0.22f * (float) Math.sin(tick * 0.055d);
                    pitch = -0.16f * prepare + 0.25f * release;
                    leftForearm = -0.4f * prepare;
                    rightForearm = 0.4f * prepare;
                }
            }
        } else {
            switch (ability) {
                case 0 -> {
                    lShX = -0.3f - 1.25f * prepare + 0.8f * release;
                    // Route 0 keeps a relaxed right arm that ignores prepare; other routes lift
                    // it.
                    rShX = route == 0 ? -0.3f : -0.6f - 0.5f * prepare;
                    lShZ = 0.35f + 0.3f * prepare;
                    rShZ = route == 0 ? -0.15f : -0.6f;
                    yaw = side * (-0.4f * prepare + 0.55f * release);
                    pitch = 0.2f * release;
                    recoil = 1.5f * release;
                    leftForearm = -0.45f * release;
                    rightForearm = 0.3f * release;
                }
                case 1 -> {
                    lShX = -0.4f - 1.0f * prepare;
                    rShX = -0.4f - 0.9f * prepare;
                    lShZ = 0.3f + 0.6f * prepare;
                    rShZ = -0.3f - 0.6f * prepare;
                    pitch = 0.22f * prepare - 0.12f * release;
                    yaw = side * 0.16f * (float) Math.sin(tick * 0.08d);
                    headPitch = 0.08f * release;
                    leftForearm = -0.25f * prepare;
                    rightForearm = 0.25f * prepare;
                }
                case 2 -> {
                    lShX = -0.3f - 1.65f * prepare + 0.95f * release;
                    rShX = -0.45f;
                    lShZ = 0.75f;
                    yaw = side * (-0.65f * prepare + 0.8f * release);
                    pitch = 0.23f * release;
                    recoil = 2.5f * release;
                    leftForearm = -0.7f * release;
                    rightForearm = 0.4f * release;
                }
                case 3 -> {
                    lShX = -0.5f - 1.0f * prepare + 0.5f * release;
                    rShX = -0.4f - 0.8f * prepare;
                    lShZ = 0.5f + 0.4f * prepare;
                    rShZ = -0.5f - 0.4f * prepare;
                    // The pitch sequence flips by route: route 0 leans back and then forward on
                    // release, while other routes do the reverse.
                    pitch = route == 0 ? -0.12f * prepare + 0.32f * release : 0.22f * prepare - 0.12f * release;
                    yaw = side * 0.3f * (prepare - release);
                    headPitch = route == 0 ? -0.1f * prepare : 0.1f * prepare;
                    leftForearm = -0.4f * release;
                    rightForearm = 0.3f * release;
                }
            }
        }

        // The four shoulder angles and the 0.25 * yaw argument are passed as computed, while every
        // other argument is multiplied by weight. The -0.35 * pitch term counters the body pitch,
        // and the last argument rises from 0.8 to 1.2 with release.
        return new SansPose(lShX, 0.25f * yaw, lShZ, rShX, rShZ,
                yaw * weight, headPitch * weight, side * (prepare - release) * weight, 0.0f, weight,
                pitch * weight, roll * weight, -pitch * 0.35f * weight, lift * weight, recoil * weight,
                leftForearm * weight, rightForearm * weight, 0.05f * weight, -0.05f * weight,
                (0.8f + 0.4f * release) * weight);
    }

    /**
     * Pose while a fan role switches to the given target route, driven by the
     * phases of {@link FanRouteSequence#moment}.
     */
    public static SansPose transition(int role, int target, float progress) {
        // Uses the same progress guard as pose, but has no ability check.
        if (!FanRouteSequence.supports(role) || !Float.isFinite(progress)
                || progress <= 0.0f || progress >= 1.0f) {
            return SansPose.REST;
        }
        // Maps progress onto the role's whole route-switch length, not onto an ability duration.
        float tick = progress * FanRouteSequence.duration(role);
        float weight = CastMotion.envelope(progress);
        // Here target 1 gives +1, the opposite convention to pose, where route 0 gives +1.
        float side = target == 1 ? 1.0f : -1.0f;
        // Samples the sequence once; every term below reads its channels from this single Moment.
        FanRouteSequence.Moment moment = FanRouteSequence.moment(role, target, tick);

        // In all three poses the shoulder channels and the second argument are built from the
        // moment only, without weight.
        if (role == 48) {
            return new SansPose(-0.35f - 1.7f * moment.gather() + 0.8f * moment.burst(), -0.3f * side,
                    0.3f + 0.8f * moment.gather(), -0.35f - 1.4f * moment.gather(),
                    -0.3f - 0.8f * moment.gather(),
                    side * (0.5f * moment.fold() - 0.4f * moment.burst()) * weight,
                    -0.1f * side * moment.gather() * weight, 0.0f,
                    0.0f, weight,
                    (-0.2f * moment.gather() + 0.25f * moment.burst()) * weight,
                    0.08f * side * moment.burst() * weight,
                    0.07f * moment.fold() * weight,
                    3.2f * moment.gather() * weight, 0.0f, -0.3f * moment.fold() * weight,
                    0.3f * moment.fold() * weight, 0.05f * weight, -0.05f * weight, 1.3f * weight);
        }
        // Both shoulders use the same gather and burst curve, so the arms rise and drop together;
        // the pitch term fades the reveal lean as settle approaches 1.
        if (role == 49) {
            return new SansPose(-0.35f - 2.0f * moment.gather() + 1.1f * moment.burst(),
                    0.25f * side, 0.3f + 0.6f * moment.gather(),
                    -0.35f - 2.0f * moment.gather() + 1.1f * moment.burst(),
                    -0.3f - 0.6f * moment.gather(),
                    side * (-0.35f * moment.fold() + 0.45f * moment.burst()) * weight,
                    0.08f * side * moment.fold() * weight, 0.0f, 0.0f, weight,
                    (0.2f * moment.fold() - 0.18f * moment.reveal() * (1.0f - moment.settle())) * weight,
                    0.0f, -0.08f * moment.fold() * weight, -1.2f * moment.fold() * weight,
                    2.0f * moment.burst() * weight, -0.5f * moment.fold() * weight,
                    0.4f * moment.fold() * weight, 0.06f * weight, -0.06f * weight, 1.4f * weight);
        }
        // Used by every supported role other than 48 and 49; the target route only changes which
        // way the fold pitch leans.
        return new SansPose(-0.3f - 1.3f * moment.gather() + 0.75f * moment.burst(),
                0.3f * side, 0.4f + 0.3f * moment.gather(),
                -0.3f - 0.8f * moment.gather(), -0.2f - 0.5f * moment.gather(),
                side * (-0.4f * moment.fold() + 0.5f * moment.burst()) * weight,
                0.1f * side * moment.fold() * weight, 0.6f * side * moment.fold() * weight,
                0.0f, weight, (target == 1 ? 0.28f : -0.1f) * moment.fold() * weight,
                0.0f, -0.15f * moment.gather() * weight, 0.0f,
                1.6f * moment.burst() * weight, -0.45f * moment.fold() * weight,
                0.3f * moment.fold() * weight, 0.04f * weight, -0.04f * weight,
                0.9f * weight);
    }
}
