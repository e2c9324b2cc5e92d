/*
 * Draws scripted attack patterns for three fan roles, chosen by role, then ability, then phase.
 * Each call renders one tick from s.age. Every attack has a fire tick, and t = age - fire sets its
 * stage: negative t shows warnings such as hint rays and tile hints, and t from zero on shows the
 * moving props and hit segments. The helpers arc, knife and slash are shared by the patterns. All
 * state is read from the FanPerformance passed in; this class keeps none.
 */
package com.quavano.undertalepowers;

import net.minecraft.world.phys.Vec3;

final class RoutedFanAttacks {

    private RoutedFanAttacks() {
    }

    /**
     * Only roles 48, 49 and 50 are routed; any other value throws an IllegalArgumentException with
     * no message. Inside each routed method, an ability value with no matching case falls through
     * its switch and draws nothing.
     */
    static void draw(FanPerformance s) {
        switch (s.role) {
            case 48 -> violet(s);
            case 49 -> kaizo(s);
            case 50 -> chara(s);
            default -> throw new IllegalArgumentException();
        }
    }

    // Straight interpolation lifted by a sine hump of the given height.
    static Vec3 arc(Vec3 a, Vec3 b, double t, double height) {
        // At t = 0.5 with height .45 the point is the plain midpoint raised by .45. At t = 0 and t
        // = 1 the sine is (nearly) zero, so the endpoints stay put, and a negative height bends
        // the path downward.
        return a.lerp(b, t).add(0.0, Math.sin(t * Math.PI) * height, 0.0);
    }

    // Telegraphs a knife for 12 ticks, then throws it along an arc over 12 ticks.
    static void knife(FanPerformance s, Vec3 from, Vec3 to, int fire, int group, float damage,
            double bend) {
        int t = s.age - fire;
        // The visible window runs from t = -12 to 16. Because q clamps at 1, the knife rests at
        // the destination for ticks 13 to 16, with no ray and no hit.
        if (t < -12 || t > 16) return;
        // The facing stays fixed along the straight chord, even though the drawn position follows
        // the arc.
        Vec3 dir = to.subtract(from).normalize();
        if (t < 0) {
            s.prop("knife_red", from, dir, .7F, .7F, 1.1F, 0F);
            s.ray(from, to, "hint", .025F);
            return;
        }
        // For example, at t = 6 q is .5, so the knife is at the chord midpoint raised by the full
        // bend. The previous tick's position uses t - 1 clamped the same way, so each tick gets a
        // short segment from the last position to this one.
        double q = Math.clamp(t / 12.0, 0.0, 1.0);
        Vec3 at = arc(from, to, q, bend);
        Vec3 old = arc(from, to, Math.clamp((t - 1) / 12.0, 0.0, 1.0), bend);
        s.prop("knife_red", at, dir, .85F, .85F, 1.25F, 0F);
        // At t = 0, old and at are both the start point, so damage is applied only on ticks 1 to
        // 12, each over the segment moved since the previous tick.
        if (t > 0 && t <= 12) {
            s.ray(old, at, "red", .065F);
            s.hit(old, at, .28, damage, 0, group);
        }
    }

    static void slash(FanPerformance s, Vec3 a, Vec3 b, int fire, int group, String tint, float damage) {
        // The slash is visible from 12 ticks before fire to 8 after. cut gets the fire tick and is
        // called over the whole window, while the moving blade prop is drawn only for t 0 to 6.
        int t = s.age - fire;
        if (t < -12 || t > 8) return;
        s.cut(a, b, fire, tint, .2, damage, group);
        if (t >= 0 && t <= 6) {
            // The blade travels from a to b over six ticks, with t/6 passed through
            // FanPerformance.smooth as the progress.
            Vec3 at = a.lerp(b, FanPerformance.smooth(t / 6.0));
            Vec3 dir = b.subtract(a).normalize();
            // Role 50 always draws a red knife here, whatever tint is passed; the other roles
            // build the prop name from the tint.
            s.prop(s.role == 50 ? "knife_red" : "sword_" + tint, at, dir, 1.1F, 1.1F, 1.8F, 0F);
            // Fading trail behind the blade.
            for (int i = 1; i <= 3; i++) {
                // Three trail segments, each .3 long, stack back from the blade tip, with widths
                // .1, .05 and about .033.
                s.ray(at.subtract(dir.scale(i * .3)), at.subtract(dir.scale((i - 1) * .3)), tint, .1F / i);
            }
        }
    }

    static void violet(FanPerformance s) {
        switch (s.ability) {
            case 0 -> {
                // Three crescent waves fire at ticks 20, 44 and 68. Each shows a hint line across
                // the field 10 ticks ahead.
                for (int wave = 0; wave < 3; wave++) {
                    int fire = 20 + wave * 24;
                    int t = s.age - fire;
                    // The sweep alternates direction: waves 0 and 2 start at +7 along right, wave
                    // 1 starts at -7.
                    double side = wave % 2 == 0 ? 1 : -1;
                    if (t >= -10 && t < 0) s.ray(s.field.add(s.right.scale(-7)).add(0, 1.1, 0),
                            s.field.add(s.right.scale(7)).add(0, 1.1, 0), "hint", .03F);
                    if (t >= 0 && t <= 28) {
                        // In phase 0, q reaches 1 at t = 18 and stays there until t = 28. In later
                        // phases it rises to .5 at t = 12, holds until t = 17, then falls back to
                        // 0 at t = 28, so the crescent stops at the centre and returns to its
                        // starting side.
                        double q = s.phase == 0 ? Math.clamp(t / 18.0, 0.0, 1.0)
                                : t <= 12 ? t / 24.0 : t < 18 ? .5 : Math.max(0, .5 - (t - 18) / 20.0);
                        // Math.max keeps the later-phase previous value at 0 when t is 0, instead
                        // of letting t - 1 = -1 give a negative progress.
                        double previous = s.phase == 0 ? Math.clamp((t - 1) / 18.0, 0.0, 1.0)
                                : t - 1 <= 12 ? Math.max(0, t - 1) / 24.0 : t - 1 < 18 ? .5 : Math.max(0, .5 - (t - 19) / 20.0);
                        // The right offset side * (7 - 14q) maps q = 0, .5 and 1 to 7, 0 and -7
                        // times side. Each wave sits in its own forward lane at 1.15 spacing, plus
                        // a sine bulge of .6 in phase 0 or 1.6 otherwise.
                        Vec3 at = s.field.add(s.right.scale(side * (7 - 14 * q)))
                                .add(s.forward.scale((wave - 1) * 1.15 + Math.sin(q * Math.PI) * (s.phase == 0 ? .6 : 1.6)))
                                .add(0, 1.1, 0);
                        Vec3 old = s.field.add(s.right.scale(side * (7 - 14 * previous)))
                                .add(s.forward.scale((wave - 1) * 1.15 + Math.sin(previous * Math.PI) * (s.phase == 0 ? .6 : 1.6)))
                                .add(0, 1.1, 0);
                        s.prop("crescent_purple", at, s.forward, 1.8F, 1.8F, 1.8F, (float) (q * Math.PI * side));
                        s.ray(old, at, "purple", .12F);
                        s.hit(old, at, .6, 7, 0, wave);
                        // A smaller copy at last tick's position, drawn with the same roll.
                        s.prop("crescent_purple", old, s.forward, 1.35F, 1.35F, 1.35F,
                                (float) (q * Math.PI * side));
                    }
                    // Homing blades launch 6 ticks after fire in phase 0 and 16 after in later
                    // phases. They start 6 behind the field, spread 1.7 apart per wave. Later
                    // phases add a second blade 6 ticks later, sent from the mirrored lane in
                    // front.
                    int launch = fire + (s.phase == 0 ? 6 : 16);
                    s.blade(6 + wave, launch, s.field.add(s.forward.scale(-6)).add(s.right.scale((wave - 1) * 1.7)).add(0, 1, 0),
                            s.target, "purple", 6, .32F);
                    if (s.phase > 0) s.blade(10 + wave, launch + 6, s.field.add(s.forward.scale(6))
                            .add(s.right.scale((1 - wave) * 1.7)).add(0, 1.1, 0), s.target, "purple", 6, .32F);
                }
            }
            case 1 -> {
                for (int wave = 0; wave < 3; wave++) {
                    // Star waves fire at 28, 52 and 76, and each stays visible from 12 ticks
                    // before to 22 after.
                    int fire = 28 + wave * 24;
                    int t = s.age - fire;
                    if (t < -12 || t > 22) continue;
                    if (s.phase == 0) {
                        for (int lane = -1; lane <= 1; lane++) {
                            // Phase 0 uses three lanes 1.35 apart along forward, each running 10
                            // units along right.
                            Vec3 from = s.field.add(s.right.scale(-5)).add(s.forward.scale(lane * 1.35)).add(0, 1.1, 0);
                            Vec3 to = from.add(s.right.scale(10));
                            if (t < 0) s.ray(from, to, "hint", .035F);
                            for (int i = 0; i < 3; i++) {
                                // The three stars in a lane are staggered by 5 ticks. At t = 0 the
                                // lead star (i = 2) is already 10/22 of the way along, and stars
                                // move during the warning too, but damage starts only at t >= 0.
                                double q = Math.clamp((t + i * 5) / 22.0, 0.0, 1.0);
                                Vec3 at = from.lerp(to, q);
                                Vec3 old = from.lerp(to, Math.clamp((t - 1 + i * 5) / 22.0, 0.0, 1.0));
                                s.prop("star_purple", at, s.forward, .65F, .65F, .65F, s.age * .09F);
                                if (t >= 0) s.hit(old, at, .35, 7, 0, wave);
                            }
                        }
                    } else {
                        Vec3 mark = s.lock(wave, fire, s.target);
                        for (int i = 0; i < 7; i++) {
                            // One spoke out of seven is left open: index 2, 3 and 4 for waves 0, 1
                            // and 2. Its tile hint is placed at radius 3 on the unrotated angle.
                            if (i == (wave + 2) % 7) {
                                s.prop("tile_hint", s.field.add(s.radial(i * Math.PI * 2 / 7, 3)), 1F);
                                continue;
                            }
                            double angle = i * Math.PI * 2 / 7 + wave * .25;
                            Vec3 from = s.field.add(s.radial(angle, 4.3)).add(0, 1.1, 0);
                            // Each star starts at radius 4.3 and arcs over 20 ticks to a point 4
                            // past the locked mark, on the far side, so the paths cross at the
                            // mark.
                            Vec3 end = mark.add(s.radial(angle + Math.PI, 4));
                            if (t < 0) {
                                s.prop("star_purple", from, s.forward, .65F, .65F, .65F, s.age * .07F);
                                s.ray(from, mark, "hint", .025F);
                            } else {
                                Vec3 at = arc(from, end, Math.clamp(t / 20.0, 0.0, 1.0), .45);
                                Vec3 old = arc(from, end, Math.clamp((t - 1) / 20.0, 0.0, 1.0), .45);
                                s.prop("star_purple", at, s.forward, .7F, .7F, .7F, s.age * .12F);
                                s.ray(old, at, "purple", .07F);
                                s.hit(old, at, .35, 7, 0, wave);
                            }
                        }
                    }
                }
            }
            case 2 -> {
                for (int wave = 0; wave < 4; wave++) {
                    // Drop waves fire at 26, 50, 74 and 98, visible from 14 ticks before to 16
                    // after.
                    int fire = 26 + wave * 24;
                    if (s.age < fire - 14 || s.age > fire + 16) continue;
                    // The open lane moves one step per wave and is offset by phase. For example,
                    // phase 0 gives -2, -1, 0, 1 for waves 0 to 3, and phase 1 gives -1, 0, 1, 2.
                    int gap = Math.floorMod(wave + s.phase, 5) - 2;
                    // In phase 1, odd waves turn the row 90 degrees to lie along forward.
                    Vec3 cross = s.phase == 1 && wave % 2 == 1 ? s.forward : s.right;
                    for (int lane = -2; lane <= 2; lane++) {
                        // Rows step forward by .6 per wave: -0.9, -0.3, .3 and .9.
                        Vec3 at = s.field.add(cross.scale(lane * 1.2)).add(s.forward.scale((wave - 1.5) * .6));
                        if (lane == gap) s.prop("tile_hint", at, 1);
                        else s.drop(at, fire, "purple", 8, wave, 6, 2.3F);
                    }
                    for (int side : new int[]{-1, 1}) {
                        // (side + 1) / 2 maps -1 and 1 to 0 and 1, giving each wave two distinct
                        // blade keys from 8 + wave * 2. The blades aim at the target in phase 1
                        // and at the field centre otherwise.
                        s.blade(8 + wave * 2 + (side + 1) / 2, fire + 4,
                                s.field.add(cross.scale(side * 5.2)).add(0, 1.1, 0),
                                s.phase == 1 ? s.target : s.field.add(0, 1.1, 0), "purple", 6, .33F);
                    }
                }
            }
            case 3 -> {
                for (int wave = 0; wave < 4; wave++) {
                    int fire = 36 + wave * 24;
                    int t = s.age - fire;
                    if (t < -14 || t > 13) continue;
                    if (s.phase == 0) {
                        // Flame walls fire at 36, 60, 84 and 108. In phase 0 each wave's direction
                        // turns a further 90 degrees.
                        Vec3 dir = s.radial(wave * Math.PI / 2, 1);
                        Vec3 cross = s.radial(wave * Math.PI / 2 + Math.PI / 2, 1);
                        // The open lane is -1, 0, 1 and 2 for waves 0 to 3.
                        int gap = (wave + 1) % 5 - 2;
                        // During the warning, the front sits at 5 times one minus the smoothed
                        // warning progress along dir. After firing, it moves .55 per tick toward
                        // -dir, reaching 7.15 past centre at t = 13.
                        Vec3 front = s.field.add(dir.scale(t < 0 ? 5 * (1 - FanPerformance.smooth((t + 14) / 14.0)) : -t * .55));
                        for (int lane = -2; lane <= 2; lane++) {
                            Vec3 at = front.add(cross.scale(lane * 1.5));
                            if (lane == gap) s.prop("tile_hint", at, 1);
                            else {
                                s.prop("flame_purple", at, dir, 1.1F, 2.2F, 1.1F,
                                        (float) Math.sin(s.age * .16 + lane) * .08F);
                                // Before fire each flame trails a short hint behind it; after fire
                                // it deals damage over its 2.2 height.
                                if (t < 0) s.ray(at, at.subtract(dir.scale(2)), "hint", .025F);
                                else s.hit(at, at.add(0, 2.2, 0), .65, 8, 0, wave);
                            }
                        }
                    } else {
                        for (int arm = 0; arm < 3; arm++) {
                            // In later phases, three arms 120 degrees apart turn by .55 radians
                            // per wave. Each flame crosses from radius 4.5 to radius 3.5 on the
                            // opposite side over 12 ticks.
                            double angle = arm * Math.PI * 2 / 3 + wave * .55;
                            Vec3 from = s.field.add(s.radial(angle, 4.5));
                            Vec3 to = s.field.add(s.radial(angle + Math.PI, 3.5));
                            if (t < 0) {
                                s.ray(from.add(0, .05, 0), to.add(0, .05, 0), "hint", .035F);
                                s.prop("star_purple", from.add(0, .1, 0), .45F);
                            } else {
                                double q = Math.clamp(t / 12.0, 0.0, 1.0);
                                double oldQ = Math.clamp((t - 1) / 12.0, 0.0, 1.0);
                                // The bow is sideways, along the ground at right angles to the
                                // path, peaking at 1.2 when q is .5; arc lifts vertically instead.
                                Vec3 at = from.lerp(to, q)
                                        .add(s.radial(angle + Math.PI / 2, Math.sin(q * Math.PI) * 1.2));
                                Vec3 old = from.lerp(to, oldQ)
                                        .add(s.radial(angle + Math.PI / 2, Math.sin(oldQ * Math.PI) * 1.2));
                                s.prop("flame_purple", at, s.forward, 1, 2.2F, 1, s.age * .04F);
                                s.prop("flame_purple", old, s.forward, .7F, 1.6F, .7F, 0F);
                                // Two hits per flame: one along the tick's motion at height 1, and
                                // one up the flame's full height.
                                s.hit(old.add(0, 1, 0), at.add(0, 1, 0), .65, 8, 0, wave);
                                s.hit(at, at.add(0, 2.2, 0), .6, 8, 0, wave);
                            }
                        }
                    }
                }
            }
        }
    }

    static void kaizo(FanPerformance s) {
        switch (s.ability) {
            case 0 -> {
                for (int wave = 0; wave < 3; wave++) {
                    int fire = 24 + wave * 24;
                    // Knight echoes stand at -3.5, 0 and 3.5 along right, .8 forward, for waves
                    // firing at 24, 48 and 72.
                    Vec3 from = s.origin.add(s.right.scale((wave - 1) * 3.5)).add(s.forward.scale(.8)).add(0, 1.2, 0);
                    if (s.age >= fire - 14 && s.age <= fire + 15) s.prop("knight_echo", from, .9F);
                    if (s.phase == 0) {
                        s.blade(wave, fire, from, s.target, "white", 9, .45F);
                        Vec3 mark = s.lock(wave, fire, s.target);
                        // In phase 0 a blade flies from the echo at fire, and 12 ticks later a
                        // 4.4-wide slash crosses the locked mark under group 8 + wave.
                        slash(s, mark.add(s.right.scale(-2.2)), mark.add(s.right.scale(2.2)), fire + 12, 8 + wave, "white", 6);
                    } else {
                        Vec3 mark = s.lock(wave, fire, s.target);
                        // In later phases the blade takes two legs: first to a point 3.2 from the
                        // mark at 120-degree steps per wave, then, 12 ticks later, from that point
                        // into the mark.
                        Vec3 bend = mark.add(s.radial(wave * Math.PI * 2 / 3, 3.2));
                        s.blade(wave + 4, fire, from, bend, "white", 8, .4F);
                        s.blade(wave + 8, fire + 12, bend, mark, "white", 10, .45F);
                    }
                }
            }
            case 1 -> {
                for (int wave = 0; wave < 4; wave++) {
                    int fire = 24 + wave * 24;
                    int t = s.age - fire;
                    // Grid waves fire at 24, 48, 72 and 96, and the window matches the slash
                    // window of -12 to 8.
                    if (t < -12 || t > 9) continue;
                    // The corners outline a square of half-width 3.3 just above the floor.
                    Vec3[] corners = {s.field.add(s.right.scale(-3.3)).add(s.forward.scale(-3.3)),
                            s.field.add(s.right.scale(3.3)).add(s.forward.scale(-3.3)),
                            s.field.add(s.right.scale(3.3)).add(s.forward.scale(3.3)),
                            s.field.add(s.right.scale(-3.3)).add(s.forward.scale(3.3))};
                    for (int i = 0; i < 4; i++) {
                        s.ray(corners[i].add(0, .05, 0), corners[(i + 1) % 4].add(0, .05, 0), "blue", .035F);
                    }
                    for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                        Vec3 at = s.field.add(s.right.scale(x * 2)).add(s.forward.scale(z * 2));
                        // Phase 0 leaves one line of three tiles safe: x = 0, z = 1, x = -1 and z
                        // = 0 for waves 0 to 3. Later phases use a checkerboard, so 5 tiles are
                        // safe on even waves and 4 on odd ones.
                        boolean safe = s.phase == 0 ? (wave % 2 == 0 ? x + 1 : z + 1) == (wave + 1) % 3
                                : Math.floorMod(x + z + wave, 2) == 0;
                        s.prop(safe ? "tile_hint" : "tile_blue", at, 1.8F);
                        if (safe) continue;
                        // Slashes run along forward or right by wave in phase 0, and on
                        // alternating diagonals otherwise, each 2.2 long at height 1.
                        Vec3 axis = s.phase == 0 ? wave % 2 == 0 ? s.forward : s.right
                                : s.right.add(s.forward.scale(wave % 2 == 0 ? 1 : -1)).normalize();
                        slash(s, at.add(axis.scale(-1.1)).add(0, 1, 0), at.add(axis.scale(1.1)).add(0, 1, 0), fire, wave, "white", 8);
                    }
                }
            }
            case 2 -> {
                for (int wave = 0; wave < 4; wave++) {
                    int fire = 28 + wave * 24;
                    if (s.age < fire - 14 || s.age > fire + 24) continue;
                    for (int i = 0; i < 5; i++) {
                        // Five points: the centre plus four at radius 2.2, 90 degrees apart,
                        // turned .35 radians per wave.
                        Vec3 at = i == 0 ? s.field : s.field.add(s.radial(i * Math.PI / 2 + wave * .35, 2.2));
                        if (s.phase == 0) {
                            s.drop(at, fire, "white", 8, wave, 6.5F, 2.6F);
                        } else {
                            int t = s.age - fire;
                            // The rising sword moves from 2 below the point by 4.2 times the
                            // smoothed progress. The hit grows with it and is applied only for t 0
                            // to 5.
                            float rise = FanPerformance.smooth(t / 5.0);
                            s.prop("star_white", at.add(0, .06, 0), .55F);
                            s.prop("sword_white", at.add(0, -2 + rise * 4.2, 0), new Vec3(0, 1, 0), 1, 1, 2.4F, 0F);
                            if (t < 0) s.ring(at, .55, "hint", 4);
                            if (t >= 0 && t <= 5) s.hit(at, at.add(0, 2.2 * rise, 0), .45, 9, 0, wave);
                        }
                    }
                    for (int side : new int[]{-1, 1}) {
                        // Side stars run 4 ticks behind the wave's fire. They warn from t = -10
                        // and move over 16 ticks, resting at the end on ticks 17 and 18.
                        int t = s.age - fire - 4;
                        Vec3 from = s.phase == 0 ? s.field.add(s.right.scale(side * 5.5)).add(0, 1.2, 0)
                                : s.field.add(s.forward.scale(-5)).add(s.right.scale(side * 1.2)).add(0, 1.1, 0);
                        Vec3 to = s.phase == 0 ? s.field.add(s.right.scale(-side * 5.5)).add(0, 1.2, 0)
                                : s.field.add(s.forward.scale(5)).add(s.right.scale(-side * 1.2)).add(0, 1.1, 0);
                        if (t >= -10 && t < 0) {
                            s.prop("star_white", from, .7F);
                            s.ray(from, to, "hint", .03F);
                        } else if (t >= 0 && t <= 18) {
                            // Phase 0 crosses 11 units along right. Later phases cross 10 units
                            // along forward while shifting from side * 1.2 to the other side.
                            Vec3 at = from.lerp(to, Math.clamp(t / 16.0, 0.0, 1.0));
                            Vec3 old = from.lerp(to, Math.clamp((t - 1) / 16.0, 0.0, 1.0));
                            s.prop("star_white", at, s.forward, .9F, .9F, .9F, s.age * .08F);
                            // Group 24 + wave keeps these hits apart from the groups 0 to 3 used
                            // by the floor points.
                            s.hit(old, at, .4, 7, 0, 24 + wave);
                        }
                    }
                    if (s.phase > 0) {
                        for (int side : new int[]{-1, 1}) {
                            s.blade(10 + wave * 2 + (side + 1) / 2, fire + 8,
                                    s.field.add(s.right.scale(side * 5)).add(0, 1.3, 0), s.target, "white", 6, .3F);
                        }
                    }
                }
            }
            case 3 -> {
                for (int wave = 0; wave < 4; wave++) {
                    // Fire times are uneven: gaps of 26, 26 and then 20 ticks.
                    int fire = new int[]{38, 64, 90, 110}[wave];
                    int t = s.age - fire;
                    if (t < -14 || t > 16) continue;
                    // Phase 0 shrinks the triangle: goals 4.6, 3.4, 2.2, 2.2, starting from 4.6,
                    // 4.6, 3.4, 2.2. Later phases grow it: goals 1.7, 2.95, 4.2, 4.2, from 1.7,
                    // 1.7, 2.95, 4.2. Each wave eases from its previous radius over the 14-tick
                    // warning.
                    double goal = s.phase == 0 ? 4.6 - Math.min(wave, 2) * 1.2 : 1.7 + Math.min(wave, 2) * 1.25;
                    double previous = s.phase == 0 ? 4.6 - Math.max(0, wave - 1) * 1.2 : 1.7 + Math.max(0, wave - 1) * 1.25;
                    double radius = previous + (goal - previous) * FanPerformance.smooth((t + 14) / 14.0);
                    // The triangle stays fixed in phase 0 and turns 30 degrees per wave otherwise.
                    double angle = s.phase == 0 ? 0 : wave * Math.PI / 6;
                    Vec3[] points = new Vec3[3];
                    for (int i = 0; i < 3; i++) {
                        points[i] = s.field.add(s.radial(angle + i * Math.PI * 2 / 3, radius)).add(0, 1.1, 0);
                        // Phase 0 hangs swords 1.4 above each vertex pointing down; later phases
                        // set them .6 below pointing up.
                        s.prop("sword_white", points[i].add(0, s.phase == 0 ? 1.4 : -.6, 0),
                                new Vec3(0, s.phase == 0 ? -1 : 1, 0), 1.5F, 1.5F, 3.4F, 0F);
                    }
                    for (int i = 0; i < 3; i++) {
                        s.cut(points[i], points[(i + 1) % 3], fire, "blue", .35, 9, wave);
                        // Later phases also send a blade from each vertex to the centre, keyed 12
                        // + wave * 3 + i, which gives keys 12 to 23.
                        if (s.phase > 0) s.blade(12 + wave * 3 + i, fire + 2, points[i], s.field.add(0, 1.1, 0), "white", 7, .3F);
                    }
                    // The last wave adds a central burst.
                    if (wave == 3) {
                        s.ring(s.field, 1.7, "hint", 6);
                        s.flash(s.field.add(0, 1.1, 0), "white", fire, 1.6F);
                        // A zero-length segment with radius 1.7 covers the centre for t 0 to 4,
                        // using its own group 28.
                        if (t >= 0 && t < 5) s.hit(s.field.add(0, 1, 0), s.field.add(0, 1, 0), 1.7, 13, 0, 28);
                    }
                }
            }
        }
    }

    static void chara(FanPerformance s) {
        switch (s.ability) {
            case 0 -> {
                if (s.phase == 0) {
                    // Phase 0 throws two cycles of four knives, outward at ticks 20 and 72.
                    for (int cycle = 0; cycle < 2; cycle++) for (int i = 0; i < 4; i++) {
                        int outward = 20 + cycle * 52;
                        Vec3 hand = s.origin.add(s.right.scale((i - 1.5) * .3)).add(0, 1.3, 0);
                        // Hands sit .3 apart at the origin. Lock keys 0 to 7 give each knife its
                        // own mark, spread .55 apart.
                        Vec3 mark = s.lock(cycle * 4 + i, outward, s.target).add(s.right.scale((i - 1.5) * .55));
                        knife(s, hand, mark, outward, cycle * 2, 6, .18);
                        // The return throw fires 28 ticks later. Its 12-tick warning starts at
                        // outward + 16, the tick the outward knife's window ends, so the knife
                        // shows without a break.
                        knife(s, mark, hand, outward + 28, cycle * 2 + 1, 6, .18);
                    }
                } else for (int wave = 0; wave < 4; wave++) {
                    int fire = 28 + wave * 24;
                    Vec3 mark = s.lock(16 + wave, fire, s.target);
                    for (int i = 0; i < 6; i++) {
                        // Six knives ring the mark at radius 3.4 with one left out: index 1, 2, 3
                        // and 4 for waves 0 to 3. Lock keys 16 to 19 keep these marks apart from
                        // phase 0.
                        if (i == (wave + 1) % 6) continue;
                        Vec3 from = mark.add(s.radial(i * Math.PI / 3 + wave * .22, 3.4));
                        knife(s, from, mark.add(s.radial(i * Math.PI / 3 + Math.PI, 2.5)), fire, wave, 7, .45);
                    }
                }
            }
            case 1 -> {
                for (int i = 0; i < 6; i++) {
                    // Six hands rise from .7 below the field starting at tick 7, then pull in from
                    // radius 3 toward 1.9 starting at tick 23. Each faces the point 1 above
                    // centre.
                    float emerge = FanPerformance.smooth((s.age - 7) / 11.0);
                    float close = FanPerformance.smooth((s.age - 23) / 15.0);
                    double a = i * Math.PI / 3;
                    Vec3 at = s.field.add(s.radial(a, 3 - close * 1.1)).add(0, -.7 + emerge * 1.4, 0);
                    // The hands are drawn only up to tick 48.
                    if (s.age <= 48) s.prop("hand_red", at, s.field.add(0, 1, 0).subtract(at), 1, 1, 1, close * .15F);
                }
                for (int wave = 0; wave < 4; wave++) {
                    int fire = 30 + wave * 24;
                    int t = s.age - fire;
                    // Waves fire at 30, 54, 78 and 102. The window ends 10 ticks after fire in
                    // phase 0 and 16 after in later phases, which covers the knife window.
                    if (t < -12 || t > (s.phase == 0 ? 10 : 16)) continue;
                    // The open lane follows the same rule as the violet drop rows: -2 to 1 in
                    // phase 0.
                    int gap = Math.floorMod(wave + s.phase, 5) - 2;
                    for (int lane = -2; lane <= 2; lane++) {
                        Vec3 at = s.field.add(s.right.scale(lane * 1.05));
                        if (lane == gap) s.prop("tile_hint", at, .85F);
                        else if (s.phase == 0) {
                            if (t < 0) s.ray(at.add(0, .05, 0), at.add(0, 3, 0), "hint", .025F);
                            // grow rises over ticks 0 to 4 and falls from tick 6. The floor knife
                            // and the knife hung at 3.5 close toward each other, and damage
                            // applies only for t 0 to 6.
                            float grow = FanPerformance.smooth(t / 4.0) * (1 - FanPerformance.smooth((t - 6) / 4.0));
                            s.prop("knife_red", at, new Vec3(0, 1, 0), .8F, .8F, 1.7F * grow, 0F);
                            s.prop("knife_red", at.add(0, 3.5, 0), new Vec3(0, -1, 0), .8F, .8F, 1.7F * grow, 0F);
                            if (t >= 0 && t <= 6) {
                                s.hit(at, at.add(0, 1.7 * grow, 0), .24, 8, 0, wave);
                                s.hit(at.add(0, 3.5, 0), at.add(0, 3.5 - 1.7 * grow, 0), .24, 8, 0, wave);
                            }
                        } else {
                            // Even waves throw from -5 to +4 along forward, odd waves the reverse.
                            // Java's % keeps the sign, so lanes -2, 0 and 2 fly low at .65 and
                            // lanes -1 and 1 fly high at 1.5.
                            Vec3 from = at.add(s.forward.scale(wave % 2 == 0 ? -5 : 5))
                                    .add(0, lane % 2 == 0 ? .65 : 1.5, 0);
                            knife(s, from, at.add(s.forward.scale(wave % 2 == 0 ? 4 : -4))
                                    .add(0, lane % 2 == 0 ? .65 : 1.5, 0), fire, wave, 8, .1);
                        }
                    }
                }
            }
            case 2 -> {
                for (int wave = 0; wave < 4; wave++) {
                    int fire = 24 + wave * 24;
                    Vec3 mark = s.lock(wave, fire, s.target);
                    if (s.phase == 0) {
                        // Phase 0 sweeps a full-width slash at heights .3, 1.95, .95 and .3. Even
                        // waves run from the -right side, odd waves back the other way.
                        double h = new double[]{.3, 1.95, .95, .3}[wave];
                        Vec3 a = s.field.add(s.right.scale(-4.5)).add(0, h, 0);
                        Vec3 b = s.field.add(s.right.scale(4.5)).add(0, h, 0);
                        slash(s, wave % 2 == 0 ? a : b, wave % 2 == 0 ? b : a, fire, wave, "red", 9);
                    } else {
                        Vec3 axis = s.right.add(s.forward.scale(wave % 2 == 0 ? 1 : -1)).normalize();
                        // Later phases cross an 8-long diagonal slash through the mark with the
                        // opposite diagonal 8 ticks later, under group 8 + wave.
                        slash(s, mark.add(axis.scale(-4)), mark.add(axis.scale(4)), fire, wave, "red", 8);
                        Vec3 cross = s.right.add(s.forward.scale(wave % 2 == 0 ? -1 : 1)).normalize();
                        slash(s, mark.add(cross.scale(-4)), mark.add(cross.scale(4)), fire + 8, 8 + wave, "red", 8);
                    }
                }
            }
            case 3 -> {
                // Key 20 at tick 24 gives one mark shared by every wave of this ability.
                Vec3 mark = s.lock(20, 24, s.target);
                // The contract shrinks away starting at tick 108.
                s.prop("contract", s.field.add(0, 2.8, 0), 1.2F * (1 - FanPerformance.smooth((s.age - 108) / 14.0)));
                if (s.phase == 0) {
                    if (s.age < 100) s.prop("fight_button", s.field.add(0, 3.7, 0), .8F);
                    for (int wave = 0; wave < 4; wave++) {
                        int fire = 32 + wave * 24;
                        Vec3 axis = s.right.add(s.forward.scale(wave % 2 == 0 ? 1 : -1)).normalize();
                        // Each wave fires at 32, 56, 80 and 104. A 9-long diagonal slash through
                        // the mark alternates diagonals.
                        slash(s, mark.add(axis.scale(-4.5)), mark.add(axis.scale(4.5)), fire, wave, "red", 9);
                        for (int i = 0; i < 6; i++) {
                            Vec3 from = mark.add(s.radial(i * Math.PI / 3 + wave * .3, 4.5));
                            // Six knives, 6 ticks after the slash, fly from radius 4.5 to points 2
                            // past the mark on the far side, turned .3 radians per wave.
                            knife(s, from, mark.add(s.radial(i * Math.PI / 3 + Math.PI, 2)), fire + 6, 8 + wave, 7, .25);
                        }
                    }
                } else {
                    // The spare button shows whole until tick 32, then splits into halves that
                    // drift .9 apart and sink .4 until tick 66.
                    float split = FanPerformance.smooth((s.age - 32) / 9.0);
                    if (s.age < 32) s.prop("spare_button", s.field.add(0, 2, 0), 1);
                    else if (s.age < 66) {
                        s.prop("spare_left", s.field.add(s.right.scale(-split * .9)).add(0, 2 - split * .4, 0), .9F);
                        s.prop("spare_right", s.field.add(s.right.scale(split * .9)).add(0, 2 - split * .4, 0), .9F);
                    }
                    // Two hands start 1.3 to each side facing inward, move .6 closer as the split
                    // eases, and vanish at tick 54.
                    for (int side : new int[]{-1, 1}) if (s.age < 54) {
                        s.prop("hand_red", s.field.add(s.right.scale(side * (1.3 - .6 * split))).add(0, 2, 0),
                                s.right.scale(-side), 1, 1, 1, 0F);
                    }
                    for (int wave = 0; wave < 4; wave++) {
                        int fire = 32 + wave * 24;
                        Vec3 dir = s.radial(wave * Math.PI / 2, 1);
                        Vec3 cross = s.radial(wave * Math.PI / 2 + Math.PI / 2, 1);
                        // The open lane is -1, 0, 1 and -1 for waves 0 to 3, and each wave's
                        // direction turns 90 degrees.
                        int gap = wave % 3 - 1;
                        for (int lane = -1; lane <= 1; lane++) {
                            if (lane == gap) {
                                // The tile hint sits at field height under the mark and shows from
                                // 12 ticks before fire to 11 after.
                                if (s.age - fire >= -12 && s.age - fire < 12) s.prop("tile_hint",
                                        new Vec3(mark.x, s.field.y, mark.z).add(cross.scale(lane * 1.2)), 1);
                            } else {
                                // Each knife crosses the mark from 5 out along dir to 4 past it on
                                // the other side.
                                Vec3 from = mark.add(dir.scale(5)).add(cross.scale(lane * 1.2));
                                Vec3 to = mark.subtract(dir.scale(4)).add(cross.scale(lane * 1.2));
                                knife(s, from, to, fire, wave, 9, .2);
                            }
                        }
                    }
                }
            }
        }
    }
}
