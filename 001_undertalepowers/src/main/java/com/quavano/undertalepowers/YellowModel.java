/*
 * Builds the posed part list for one form, chosen by an integer id, at one moment of idling,
 * walking, casting or entering. frame first computes a base pose from time, limb swing, look
 * direction and cast progress, then passes it to YellowCast.root with a cast score and finally to
 * YellowEntrance.apply with the transform stage. Inside base, a few derived signals (breath,
 * active, impact, turn, fall, rise) are shared by every part so that body, head and limbs move
 * together. Ids 69, 58, 52, 59 and 67 build their own part sets and return early; all others share
 * one humanoid layout of body, head, two-segment arms and legs, plus id-specific extras.
 */
package com.quavano.undertalepowers;

import java.util.ArrayList;
import java.util.List;

public final class YellowModel {
    /**
     * One piece of a pose: key picks the model, x/y/z place it, rx/ry/rz rotate it with angles
     * built from sin, cos and Math.PI, sx/sy/sz scale it, and glow is set on crowns, orbs,
     * threads, flames and similar extras.
     */
    public record Part(String key, float x, float y, float z, float rx, float ry, float rz,
                       float sx, float sy, float sz, boolean glow) {}

    /**
     * base fills lift with the entrance rise plus any hover bob, lean with fall and twist with
     * turn, and always leaves crouch at 0.
     */
    public record Frame(List<Part> parts, float lift, float lean, float twist, float crouch) {}

    private YellowModel() {}

    private static float sn(double value) { return (float) Math.sin(value); }

    /**
     * Smoothstep 3t² − 2t³ on the clamped input, so 0 maps to 0, 0.5 to 0.5 and 1 to 1, with flat
     * ends; inputs outside 0..1 saturate.
     */
    private static float smooth(float t) {
        t = Math.clamp(t, 0f, 1f); return t * t * (3f - 2f * t);
    }

    /**
     * Every part made here has a uniform scale on all three axes.
     */
    private static void add(List<Part> parts, String key, float x, float y, float z, float rx, float ry, float rz,
                            float scale, boolean glow) {
        parts.add(new Part(key, x, y, z, rx, ry, rz, scale, scale, scale, glow));
    }

    /**
     * base always sees the real cast, but during an entrance the score handed to root is taken
     * with cast -1, so the root pose there does not follow the cast.
     */
    public static Frame frame(int id, int cast, int transform, float progress, float time, float limb,
                              float lookX, float lookY, boolean entrance) {
        Frame base = base(id, cast, transform, progress, time, limb, lookX, lookY, entrance);
        Frame end = YellowCast.root(base, entrance ? YellowCast.score(id, -1, progress)
                : YellowCast.score(id, cast, progress));
        return YellowEntrance.apply(id, transform, progress, entrance, end);
    }

    private static Frame base(int id, int cast, int transform, float progress, float time, float limb,
                              float lookX, float lookY, boolean entrance) {
        YellowCast.Score pose = YellowCast.score(id, cast, progress);
        // An unknown id yields an empty frame with all body values at 0, and the later steps
        // receive that frame.
        YellowCatalog.Form form = YellowCatalog.form(id); if (form == null) return new Frame(List.of(), 0, 0, 0, 0);
        String key = "yellow_" + form.key(); List<Part> parts = new ArrayList<>();
        // Fraction of the current cast, using the duration of slot floorMod(cast, 4), so cast 5
        // uses slot 1; e.g. progress 30 over duration 60 gives 0.5. A negative cast means no cast
        // and gives 0.
        float cast01 = cast < 0 ? 0f : Math.clamp(progress / form.duration(Math.floorMod(cast, 4)), 0f, 1f);
        // Envelope that eases in over the first 18% of the cast and out over the last 25%: cast01
        // 0.09 gives 0.5, 0.5 gives 1, 0.875 gives 0.5.
        float active = cast < 0 ? 0f : smooth(cast01 / .18f) * (1f - smooth((cast01 - .75f) / .25f));
        // Half a sine over cast01 0.15..0.8, so it is 0 before and after that window and peaks at
        // 1 near cast01 0.475.
        float impact = sn(Math.min(1f, Math.max(0f, (cast01 - .15f) / .65f)) * Math.PI);
        // Idle sway terms, phase-shifted by id so different forms do not move in step.
        float breath = .015f * sn(time * .09 + id), drift = .025f * sn(time * .055 + id);
        // Even casts twist one way and odd casts the other; when cast is negative, active is 0 and
        // so turn is 0. rise starts at 1 on entrance and eases to 0 once progress reaches 80.
        float turn = active * (cast % 2 == 0 ? -.22f : .25f) * impact, rise = entrance ? 1f - smooth(progress / 80f) : 0f;
        // extra turns the entrance rise into lift, with a larger factor for ids 52, 65 and 69 and
        // a negative one for 68.
        float fall = active * .08f * sn(cast01 * 9f), extra = rise * (id == 52 || id == 65 || id == 69 ? 2.5f
                : id == 68 ? -.8f : .25f);
        // Blinks for 4 of every 103 time steps, offset by id; a blink wins over the cast face,
        // which needs active above 0.25.
        boolean blink = Math.floorMod((int) time + id * 7, 103) < 4; String expression = blink ? "_blink" : active > .25f ? "_cast" : "";
        // Look input is clamped before use, and casting pulls the head slightly aside and bobs it.
        float lookSide = Math.clamp(lookX, -1f, 1f) * .55f - active * .12f, lookUp = Math.clamp(lookY, -1.45f, 1.45f) + active * .12f * sn(cast01 * 8f);

        // Segmented body: 11 segments spaced 0.43 along z, each shrinking by 0.035 (the last is at
        // scale 0.65). The wave phase lags 0.5 per segment, so the ripple travels down the body.
        if (id == 69) {
            add(parts, key + "_head" + expression, 0f, 1.25f + breath, -.65f, lookSide * .5f, lookUp * .35f, fall, 1f, false);
            add(parts, key + "_jaw", 0f, 1.1f + breath, -.69f, .04f + active * .45f, lookUp * .3f, 0f, 1f, false);
            for (int i = 0; i < 11; i++) {
                float z = .0f + i * .43f, side = .12f * sn(time * .055 - i * .5f), up = 1.02f + .12f * sn(time * .06 - i * .5f);
                add(parts, key + "_segment", side, up, z, 0, .12f * sn(time * .055 - i * .5f), .03f * sn(time * .05 + i),
                        1f - i * .035f, false);
                // Fins go only on even segments (0, 2, 4, 6, 8, 10), one per side, which makes 12
                // fins.
                if (i % 2 == 0) for (int fin : new int[] {-1, 1})
                    add(parts, key + "_fin", side + fin * .25f, up, z, .1f * sn(time * .1 + i), fin * .25f, fin * (.35f + active * .3f), 1f, false);
            }
            // The tail sits at z 4.7, just past the last segment at 4.3, using the same phase as
            // segment 10 (-5).
            add(parts, key + "_tail", .1f * sn(time * .055 - 5), .95f, 4.7f, 0, .25f * sn(time * .055 - 5), 0, 1f, false);
            return new Frame(List.copyOf(parts), extra, fall, turn, 0);
        }
        if (id == 58) {
            // Only the upper half of the sine is kept, so the idle bounce never dips below rest;
            // cast 1 bounces harder.
            float bounce = Math.max(0, sn(time * .11)) * .06f + active * (cast == 1 ? .35f : .16f) * sn(cast01 * 12f);
            add(parts, key + "_body", 0, 1.1f + bounce, 0, limb * .06f, turn, fall, 1f, false);
            add(parts, key + "_head" + expression, 0, 1.1f + bounce, -.23f, 0, 0, 0, 1f, false);
            // In cast 0 the crown lifts 0.7 and moves forward as active grows.
            add(parts, key + "_crown", 0, 1.79f + bounce + active * (cast == 0 ? .7f : .05f), cast == 0 ? -active * .5f : 0,
                    -active * .15f, active * .2f, rise * .8f, 1f, true);
            for (int side : new int[] {-1, 1}) {
                // Legs step in opposition through side, with extra stomping scaled by active
                // during a cast.
                float step = limb * side * .5f + active * side * sn(cast01 * 12f) * .6f;
                add(parts, key + "_thigh", side * .26f, .64f, 0, step, 0, side * .1f, 1f, false);
                // The shin hangs from the end of a 0.29 thigh rotated by step, then bends back
                // 0.12 more.
                add(parts, key + "_shin", side * .26f, .64f - .29f * (float) Math.cos(step), -.29f * (float) Math.sin(step), step - .12f, 0, 0, 1f, false);
            }
            return new Frame(List.copyOf(parts), extra, fall, turn, 0);
        }
        if (id == 52) {
            float lunge = active * sn(cast01 * 14f) * .07f;
            add(parts, key + "_body", 0, .91f + breath * 3f, .16f, -active * .15f, turn, fall, 1f, false);
            add(parts, key + "_head" + expression, 0, 1.02f + breath * 3f, -.17f + lunge, lookSide * .5f, lookUp * .6f, fall, 1f, false);
            add(parts, key + "_jaw", 0, .79f + breath * 3f, -.16f, active * (cast == 3 ? .55f : .25f), lookUp * .4f, 0, 1f, false);
            // The left wing gets a yaw of PI so one model serves both sides; cast 2 flaps wider.
            for (int side : new int[] {-1, 1}) add(parts, key + "_wing", side * .3f, .95f + breath * 3f, .15f, active * .3f,
                    side < 0 ? (float) Math.PI : 0, side * (.1f + .12f * sn(time * .12) + active * (cast == 2 ? .7f : .3f)), 1f, false);
            add(parts, key + "_tail", 0, 0.9f + breath * 2f, .24f, .08f * sn(time * .1) + active * .12f, 0, 0, 1f, false);
            return new Frame(List.copyOf(parts), extra, fall, turn, 0);
        }
        if (id == 59) {
            add(parts, key + "_body", 0, .52f + breath, 0, limb * .05f, turn, fall, 1f, false);
            for (int i = 0; i < 3; i++) {
                // The middle head stands tallest, the left lowest.
                float x = (i - 1) * .34f, neckY = i == 1 ? 1.95f : i == 0 ? 1.35f : 1.6f;
                // Neck length follows head height; for the middle head, neckHeight is 1.95 − 0.57
                // − 0.25 = 1.13, so its scale is about 1.51.
                float neckBottom = .57f, neckHeight = neckY - neckBottom - .25f;
                add(parts, key + "_neck", x, neckBottom + neckHeight * .3f + .08f, -.21f,
                        -.14f + lookSide * .2f, (i - 1) * .12f, 0, neckHeight / .75f, false);
                add(parts, key + "_head_" + i + expression, x, neckY + breath + .04f * sn(time * .08 + i), -.29f,
                        lookSide, lookUp + (i - 1) * .12f, fall + .05f * sn(time * .1 + i), .86f, false);
            }
            // Four paws at the corners; the swing sign is side*end, so diagonal paws move
            // together.
            for (int side : new int[] {-1, 1}) for (int end : new int[] {-1, 1})
                add(parts, key + "_paw", side * .23f, .27f + breath, end * .32f, limb * side * end * .22f, 0, 0, 1f, false);
            add(parts, key + "_tail", 0, .48f, .42f, .08f * sn(time * .09), .2f * sn(time * .07), 0, 1f, false);
            return new Frame(List.copyOf(parts), extra, fall, turn, 0);
        }
        if (id == 67) {
            add(parts, key + "_body", 0, .94f + breath, 0, -active * .05f, turn, fall, 1f, false);
            add(parts, key + "_head" + expression, 0, 1.62f + breath, 0, lookSide * .45f, lookUp * .55f, fall, 1f, false);
            add(parts, key + "_axle", 0, .48f, 0, 0, 0, 0, 1f, false); add(parts, key + "_wheel", 0, .22f, 0, limb * .9f, 0, 0, 1f, false);
            for (int side : new int[] {-1, 1}) {
                float armY = 1f + breath + active * (cast == 1 ? .5f : cast == 2 ? .18f : .12f);
                add(parts, key + "_hand_" + (side < 0 ? 0 : 1), side * (.61f + active * .12f), armY, -active * .25f,
                        -active * .6f, 0, side * (.15f + active * .3f), 1f, false);
                for (int cloud = 0; cloud < 3; cloud++) {
                    // c cycles 0..0.95 over 20 time steps, offset 6 per cloud, so each puff drifts
                    // outward and grows, then resets.
                    float c = Math.floorMod((int) time + cloud * 6, 20) / 20f;
                    add(parts, key + "_steam", side * (.43f + c * .17f), 1.1f + .1f * sn(time * .1 + cloud),
                            .03f, 0, 0, 0, .1f + c * .12f, false);
                }
            }
            return new Frame(List.copyOf(parts), extra, fall, turn, 0);
        }

        // Per-id placement tables; any id not listed falls back to the last value.
        float bodyY = id == 68 ? .9f : id == 53 ? .68f : 1.04f, headY = id == 59 ? 1.4f : id == 63 ? 1.9f
                : id == 57 ? 1.8f : id == 53 ? 1.35f : 1.68f;
        float shoulderY = id == 63 ? 1.55f : id == 53 ? 1.08f : id == 57 ? 1.5f : 1.38f, shoulder = id == 53 ? .48f
                : id == 54 || id == 55 ? .46f : id == 57 ? .52f : id == 68 ? .38f : id == 63 ? .38f
                : id == 70 ? .34f : .29f;
        float hip = id == 53 ? .56f : id == 57 ? .72f : .68f;
        // For id 65, any transform above 0 swaps body, head and shin to their zenith models.
        add(parts, key + (id == 65 && transform > 0 ? "_body_zenith" : "_body"), 0, bodyY + breath, 0,
                id == 57 ? active * .08f : -active * .07f, turn, fall, 1f, false);
        if (id == 59) for (int i = 0; i < 3; i++) {
            float x = (i - 1) * .39f, y = headY + (i == 1 ? -.06f : .18f) + .03f * sn(time * .07 + i);
            add(parts, key + "_head_" + i + expression, x, y + breath, -.04f, lookSide + i * .03f, lookUp + (i - 1) * .12f,
                    fall + .04f * sn(time * .08 + i), .86f, false);
        }
        else add(parts, key + (id == 65 && transform > 0 ? "_head_zenith" : "_head") + expression, 0, headY + breath, 0, lookSide, lookUp, fall, 1f, false);

        for (int side : new int[] {-1, 1}) {
            // The right arm takes the full pose swing and bend, the left 60% and 75%; arc spreads
            // each arm outward by side.
            float swing = limb * side * .48f + pose.swing() * (side == 1 ? 1f : .6f), arc = side * (.04f + pose.spread());
            float bend = .12f + pose.bend() * (side == 1 ? 1f : .75f);
            // Id 66 drives only the right arm from the pose and lets the left swing against the
            // walk.
            if (id == 66) {
                swing = side == 1 ? pose.swing() : limb * -.35f;
                bend = .08f + pose.bend();
            }
            if (id == 65) {
                swing = limb * side * .18f + pose.swing() * .35f;
                arc = side * (.5f + .25f * sn(time * (cast == 2 ? .06 : .16)) + pose.spread() * .55f);
            }
            if (id == 70) {
                swing = -.2f + .18f * sn(time * .08 + side) + active * sn(cast01 * 10f + side) * .8f;
                arc = side * (.3f + active * .6f);
            }
            float ux = side * shoulder, uy = shoulderY + breath, uz = 0;
            add(parts, key + (id == 70 ? "_upperarm_" + (side < 0 ? 0 : 1) : "_upperarm"), ux, uy, uz,
                    swing, 0, arc, 1f, false);
            // Elbow offset: 0.28 along the upper arm's direction from swing and arc. With both at
            // 0 this is (0, -0.28, 0), straight below the shoulder.
            float fx = .28f * (float) Math.sin(arc), fy = -.28f * (float) Math.cos(swing) * (float) Math.cos(arc),
                    fz = -.28f * (float) Math.sin(swing) * (float) Math.cos(arc);
            add(parts, key + (id == 70 ? "_forearm_" + (side < 0 ? 0 : 1) : "_forearm"), ux + fx, uy + fy, uz + fz,
                    swing + bend, 0, arc, 1f, false);

            // A kick pushes the right leg one way and the left 0.55 as far the other way, scaled
            // by impact.
            float legSwing = limb * side * .52f - pose.kick() * (side == 1 ? 1f : -.55f) * impact;
            // The knee bends more only while legSwing is positive, plus a little during a cast.
            float knee = .04f + Math.max(0, legSwing) * .35f + active * .15f, lx = side * (id == 57 ? .23f : .17f);
            // Id 68 has no legs; three drips per side stand in for them.
            if (id != 68) {
                add(parts, key + "_thigh", lx, hip, 0, legSwing, 0, side * active * .11f, 1f, false);
                add(parts, key + (id == 65 && transform > 0 ? "_shin_zenith" : "_shin"), lx, hip - .29f * (float) Math.cos(legSwing),
                        -.29f * (float) Math.sin(legSwing), legSwing - knee, 0, 0, 1f, false);
            } else for (int drop = 0; drop < 3; drop++)
                add(parts, key + "_drip", side * (.17f + drop * .06f), .25f + .04f * sn(time * .09 + drop), .03f * drop, 0, 0, side * .08f, 1f, false);

            // A single weapon, placed 0.25 further along the forearm direction (swing + bend), is
            // added on the right side only, except for ids 65 and 59.
            if (side == 1 && id != 65 && id != 59) {
                float wx = ux + fx + .25f * (float) Math.sin(arc), wy = uy + fy - .25f * (float) Math.cos(swing + bend) * (float) Math.cos(arc);
                float wz = uz + fz - .25f * (float) Math.sin(swing + bend) * (float) Math.cos(arc);
                add(parts, key + "_weapon", wx, wy, wz, swing + bend, 0, arc, id == 66 ? .8f : 1f,
                        id == 56 || id == 64 || id == 68 || id == 71);
            }
            if (id == 65) {
                // Wing model follows the transform stage: 0 plain, 1 zenith, anything higher fist.
                add(parts, key + (transform == 0 ? "_wing" : transform == 1 ? "_wing_zenith" : "_wing_fist"), side * .3f,
                        1.35f + breath, .12f, swing, side < 0 ? (float) Math.PI : 0,
                        side * (.35f + .5f * sn(time * .15) + active * .6f), transform > 0 ? 1.4f : 1f, false);
                if (transform > 0) add(parts, key + "_plume", side * .2f, 1.9f + breath, .15f, .1f, 0, side * .3f, 1.15f, true);
            }
            if (id == 59) add(parts, key + "_tail", side * .28f, .7f, .28f, .1f * sn(time * .09 + side), side * .2f, 0, 1f, false);
            // Id 70 has four arms: indices 0 and 1 are the shoulder pair, 2 and 3 a lower pair
            // that mirrors the swing, each with a thread.
            if (id == 70) {
                int thread = side < 0 ? 0 : 1; add(parts, key + "_thread_" + thread, ux, uy + .22f, uz + .01f, 0, 0, -arc * .3f, 1f, true);
                add(parts, key + "_upperarm_" + (thread + 2), side * .34f, .95f + breath, 0, -swing * .7f, 0, arc * .8f, 1f, false);
                add(parts, key + "_forearm_" + (thread + 2), side * .4f, .69f + breath, -.06f, -swing * .7f + .3f, 0, arc * .8f, 1f, false);
                add(parts, key + "_thread_" + (thread + 2), side * .4f, 1.12f + breath, 0, 0, 0, 0, 1f, true);
            }
        }
        if (id == 65 && transform > 0) add(parts, key + "_hair_zenith", 0, 1.55f + breath, .18f, .08f + .05f * sn(time * .07),
                0, fall, 1f, true);
        if (id == 53) add(parts, key + "_tail", 0, .6f, .3f, .07f * sn(time * .08), .15f * sn(time * .08), 0, 1f, false);
        if (id == 56) for (int orbit = 0; orbit < 2; orbit++) {
            float angle = time * .04f + orbit * (float) Math.PI;
            add(parts, key + "_orb", (float) Math.cos(angle) * (.65f + active * .15f), 1.25f + (float) Math.sin(angle) * .35f,
                    -.2f, angle, 0, angle, .8f, true);
        }
        if (id == 64) {
            // && binds tighter than ||, so this unmasks on any transform, or during cast 2 once
            // active passes 0.2.
            boolean unmasked = transform > 0 || cast == 2 && active > .2f;
            add(parts, key + "_mask", unmasked ? 0 : .24f, unmasked ? headY : 1f, -.32f, lookSide * .4f, lookUp * .4f,
                    unmasked ? 0 : -.3f, 1f, unmasked);
            if (transform > 0) {
                add(parts, key + "_cape", 0, 1.08f, .26f, .1f, 0, fall, 1f, false);
                // Ten tails fan out symmetrically, using offsets tail − 4.5 from −4.5 to 4.5.
                for (int tail = 0; tail < 10; tail++) {
                    float side = (tail - 4.5f) * .16f;
                    add(parts, key + "_spirit_tail", (tail - 4.5f) * .08f, 1.53f, .22f, -.1f, side, (tail - 4.5f) * .14f + sn(time * .06 + tail) * .04f, 1f, true);
                }
            }
        }
        if (id == 67) for (int side : new int[] {-1, 1}) add(parts, key + "_orb", side * (.45f + active * .1f), 1.1f, -.1f,
                0, time * .04f, 0, .75f, true);
        if (id == 68) {
            add(parts, key + "_crown", 0, 1.98f + breath, 0, 0, turn, 0, 1f, false);
            for (int flame = 0; flame < 5; flame++)
                add(parts, key + "_flame_" + flame, (flame - 2) * .12f, 2.1f + .04f * sn(time * .16 + flame), 0, 0, 0, .1f * sn(time * .12 + flame), transform == 2 ? 1.5f : 1f, true);
        }
        if (id == 71) {
            add(parts, key + "_heart", 0, 1.1f + breath, -.12f, 0, time * .04f, .05f * sn(time * .1), .8f + .1f * sn(time * .15), true);
            for (int shard = 0; shard < 3; shard++)
                add(parts, key + "_shard", .42f * sn(time * .03 + shard * 2), 1.1f + .4f * sn(time * .04 + shard),
                        .15f, 0, time * .05f, .3f * sn(time * .05 + shard), 1f, true);
        }
        // Ids 56, 70 and 71 add a slow hover bob to the lift.
        return new Frame(List.copyOf(parts), extra + (id == 56 || id == 70 || id == 71 ? .06f * sn(time * .065) : 0),
                fall, turn, 0);
    }
}
