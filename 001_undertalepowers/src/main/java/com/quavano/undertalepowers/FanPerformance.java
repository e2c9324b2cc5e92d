/*
 * Builds one frame of a scripted boss attack. Each call to frame stores the tick, owner, target
 * and power, clears the shared part and strike lists, runs the drawing routine for the role, and
 * returns frozen copies of what was drawn. Low-level helpers add visual parts (prop, ray) or
 * damage segments (hit). Higher-level helpers (bone, cut, blade, drop, blaster) time their growth,
 * travel and damage by the gap between age and a fire tick. The recorded slots keep their values
 * between frames, so an aim point locked shortly before firing stays fixed while the attack plays.
 */
package com.quavano.undertalepowers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.phys.Vec3;

final class FanPerformance {
    /**
     * x, y and z are scale factors and spin is a roll angle; end is set only by ray, where z holds
     * the segment length, and is null for every prop.
     */
    record Part(String model, Vec3 at, Vec3 direction, float x, float y, float z, float spin, Vec3 end) {}
    /**
     * A damaging capsule from one point to another with the given radius; group is the id the
     * caller passes to hit, and several lanes of one wave can share it.
     */
    record Strike(Vec3 from, Vec3 to, double radius, float damage, int color, int group) {}
    record Frame(List<Part> parts, List<Strike> strikes) {}

    final int role;
    final int phase;
    final int ability;
    final Vec3 origin;
    final Vec3 field;
    final Vec3 forward;
    final Vec3 right;
    /**
     * Aim points indexed by slot, shared across frames; lock writes them, and papyrus ability 0
     * writes slots 0 to 3 directly.
     */
    final Vec3[] recorded = new Vec3[32];
    final List<Vec3> soulMarks = new ArrayList<>();
    final List<Part> parts = new ArrayList<>();
    final List<Strike> strikes = new ArrayList<>();
    int age;
    int power;
    Vec3 owner;
    Vec3 target;

    FanPerformance(int role, int phase, int ability, Vec3 origin, Vec3 field, Vec3 forward, Vec3 right) {
        this.role = role;
        this.phase = phase;
        this.ability = ability;
        this.origin = origin;
        this.field = field;
        this.forward = forward;
        this.right = right;
        // Pre-filling the slots means a slot read before it is ever locked gives a point one block
        // above the field, not null.
        Arrays.fill(recorded, field.add(0.0, 1.0, 0.0));
    }

    /**
     * Helpers read age, owner, target and power from fields, so these are set before dispatch. The
     * lists are cleared every call but recorded is not, so frames must be requested in rising age
     * for locked aims to stay coherent.
     */
    Frame frame(int age, Vec3 owner, Vec3 target, int power) {
        this.age = age;
        this.owner = owner;
        this.target = target;
        this.power = power;
        parts.clear();
        strikes.clear();
        switch (role) {
            case 47 -> sans();
            case 48 -> violet();
            case 49 -> kaizo();
            case 50 -> chara();
            case 51 -> papyrus();
            default -> throw new IllegalArgumentException("Unknown fan role");
        }
        // A frame may hold at most 96 parts; strikes have no limit.
        if (parts.size() > 96) {
            throw new IllegalStateException("Fan display budget exceeded: " + parts.size());
        }
        // Copies keep a returned frame unchanged when the next call clears and refills the lists.
        return new Frame(List.copyOf(parts), List.copyOf(strikes));
    }

    /**
     * Smoothstep on t clamped to 0..1: t=0.25 gives 0.0625*2.5 = 0.15625, and t=0.5 gives 0.5.
     */
    static float smooth(double t) {
        float q = (float) Math.clamp(t, 0.0, 1.0);
        return q * q * (3.0F - 2.0F * q);
    }

    /**
     * Half-sine pulse lasting duration ticks from fire; the +0.5 samples mid-tick, so the first
     * tick is already nonzero. With duration 7, age=fire gives sin(pi*0.5/7) ≈ 0.22 and age=fire+3
     * gives 1.
     */
    static float window(float age, int fire, int duration) {
        return age < fire || age >= fire + duration
                ? 0.0F
                : (float) Math.sin(Math.PI * (age - fire + 0.5) / duration);
    }

    /**
     * Opens from fire-12 to fire-3 (0 to 1), stays fully open until fire+5, and closes by fire+14.
     */
    static float jaw(float age, int fire) {
        return smooth((age - fire + 12.0F) / 9.0F) * (1.0F - smooth((age - fire - 5.0F) / 9.0F));
    }

    /**
     * Offset on a circle in the right/forward plane: angle 0 points along right and pi/2 along
     * forward.
     */
    Vec3 radial(double angle, double radius) {
        return right.scale(Math.cos(angle) * radius).add(forward.scale(Math.sin(angle) * radius));
    }

    /**
     * While age is at most fire-8 the slot follows value; after that it keeps the last value. With
     * fire 30 the aim tracks through age 22 and is frozen from 23.
     */
    Vec3 lock(int index, int fire, Vec3 value) {
        if (age <= fire - 8) {
            recorded[index] = value;
        }
        return recorded[index];
    }

    void prop(String model, Vec3 at, float size) {
        prop(model, at, forward, size, size, size, 0.0F);
    }

    void prop(String model, Vec3 at, Vec3 dir, float x, float y, float z, float spin) {
        parts.add(new Part("fan_" + model, at, dir.normalize(), x, y, z, spin, null));
    }

    /**
     * The part faces from the start toward the end, its z scale carries the segment length, and
     * end keeps the far point.
     */
    void ray(Vec3 from, Vec3 to, String color, float width) {
        parts.add(new Part("fan_ray_" + color, from, to.subtract(from).normalize(), width, width,
                (float) from.distanceTo(to), 0.0F, to));
    }

    void hit(Vec3 from, Vec3 to, double radius, float damage, int color, int id) {
        strikes.add(new Strike(from, to, radius, damage, color, id));
    }

    /**
     * Draws a closed polygon of count chords on the circle; count 4 gives a square, and count 0
     * draws nothing.
     */
    void ring(Vec3 at, double radius, String color, int count) {
        for (int i = 0; i < count; i++) ray(at.add(radial(i * Math.PI * 2.0 / count, radius)),
                at.add(radial((i + 1) * Math.PI * 2.0 / count, radius)), color, 0.035F);
    }

    /**
     * A spinning star that swells and shrinks with the 7-tick window from fire; outside it nothing
     * is drawn.
     */
    void flash(Vec3 at, String color, int fire, float size) {
        float w = window(age, fire, 7);
        if (w > 0.0F) prop("star_" + color, at, forward, size * w, size * w, size * w, age * 0.15F);
    }

    /**
     * Height grows from fire-3 to fire, holds until fire+5, and shrinks to zero by fire+10. Damage
     * applies only from fire to fire+5 inclusive. Color 1 is blue, 2 is orange, anything else is
     * white, and the numeric color goes to the strike.
     */
    void bone(Vec3 from, Vec3 dir, float height, int color, int fire, int id, float damage) {
        float grow = smooth((age - fire + 3) / 3.0) * (1.0F - smooth((age - fire - 5) / 5.0));
        if (grow <= 0.0F) return;
        String tint = color == 1 ? "blue" : color == 2 ? "orange" : "white";
        Vec3 end = from.add(dir.scale(height * grow));
        prop("bone_" + tint, from, dir, 0.75F, 0.75F, height * grow, 0.0F);
        if (age >= fire && age <= fire + 5) hit(from, end, 0.24, damage, color, id);
    }

    /**
     * Shown from fire-12 to fire+8: a thin hint line, then a thickening tinted slash for 7 ticks
     * from fire, then the hint again for the last two ticks; only the slash deals damage.
     */
    void cut(Vec3 from, Vec3 to, int fire, String tint, double radius, float damage, int id) {
        if (age < fire - 12 || age > fire + 8) return;
        float w = window(age, fire, 7);
        ray(from, to, w > 0.0F ? tint : "hint", w > 0.0F ? 0.12F + w * 0.13F : 0.035F);
        if (w > 0.0F) hit(from, to, radius, damage, 0, id);
    }

    /**
     * index serves both as lock slot and strike group. Before fire the sword fades in and is drawn
     * back by the jaw curve while a hint line shows the locked path. From fire it travels 12 ticks
     * from from to 3 blocks past the locked point.
     */
    void blade(int index, int fire, Vec3 from, Vec3 desired, String color, float damage, float radius) {
        Vec3 to = lock(index, fire, desired);
        Vec3 dir = to.subtract(from).normalize();
        int t = age - fire;
        if (t < -14 || t > 14) return;
        if (t < 0) {
            float appear = smooth((t + 14) / 5.0);
            prop("sword_" + color, from.subtract(dir.scale(0.6 * jaw(age, fire))),
                    dir, appear, appear, 1.9F * appear, 0.0F);
            ray(from, to, "hint", 0.035F);
            return;
        }
        Vec3 end = to.add(dir.scale(3.0));
        // old is the previous tick's position, so each strike covers the whole stretch swept this
        // tick instead of only the current spot.
        Vec3 old = from.lerp(end, Math.clamp((t - 1) / 12.0, 0.0, 1.0));
        Vec3 at = from.lerp(end, Math.clamp(t / 12.0, 0.0, 1.0));
        prop("sword_" + color, at, dir, 1.0F, 1.0F, 2.1F, 0.0F);
        if (t > 0 && t <= 12) {
            ray(old, at, color, 0.1F);
            hit(old, at, radius, damage, 0, index);
        }
        // The impact flash starts 8 ticks after fire; every color except purple flashes white.
        flash(to, color.equals("purple") ? "purple" : "white", fire + 8, 0.7F);
    }

    /**
     * Visible from t=-20 to 15. The skull rises into place, aims at desired turned by sweep
     * radians about the vertical axis, and fires a 24-block beam for 8 ticks, recoiling up to 0.28
     * along its aim.
     */
    void blaster(Vec3 base, Vec3 desired, int fire, int id, float size, float damage, String tint, double sweep) {
        int t = age - fire;
        if (t < -20 || t > 15) return;
        // Vertical offset is 1.4 at t=-20 and reaches 0 by t=-10.
        Vec3 head = base.add(0.0, (1.0F - smooth((t + 20) / 10.0)) * 1.4, 0.0);
        Vec3 dir = desired.subtract(base).normalize().yRot((float) sweep);
        float open = jaw(age, fire);
        float beam = window(age, fire, 8);
        head = head.subtract(dir.scale(beam * 0.28));
        // Scale grows from 0 at t=-20 to full by t=-13 and shrinks from t=9 to zero at t=15.
        float appear = smooth((t + 20) / 7.0) * (1.0F - smooth((t - 9) / 6.0));
        float scale = size * appear;
        prop("skull_white", head, dir, scale, scale, scale, 0.0F);
        prop("jaw_white", FanBlaster.hinge(head, dir, scale), FanBlaster.jawDirection(dir, open), scale, scale, scale, 0.0F);
        Vec3 muzzle = FanBlaster.mouth(head, dir, scale);
        Vec3 end = muzzle.add(dir.scale(24.0));
        // The thin hint beam shows only in the ten ticks before firing.
        if (t >= -10 && t < 0) ray(muzzle, end, "hint", 0.035F);
        if (beam > 0.0F) {
            ray(muzzle, end, tint, 0.24F + beam * 0.18F);
            hit(muzzle, end, 0.20, damage, 0, id);
            flash(muzzle, "white", fire, 0.9F);
        }
    }

    void sans() {
        LastBreathAttacks.draw(this);
    }

    void violet() {
        RoutedFanAttacks.draw(this);
    }

    /**
     * Point on a sweep across the field. Even waves run from 7 right to 7 left as t goes 0 to 1,
     * and odd waves run the other way. Each later wave sits 1.25 further forward, and the path
     * bulges forward by a sine, up to 1.2 when phase > 0 and 0.4 otherwise.
     */
    Vec3 crescent(int wave, double t) {
        return field.add(right.scale((wave % 2 == 0 ? 1 : -1) * (7.0 - 14.0 * t)))
                .add(forward.scale((wave - 1) * 1.25 + Math.sin(t * Math.PI) * (phase > 0 ? 1.2 : 0.4)))
                .add(0.0, 1.1, 0.0);
    }

    /**
     * Active from t=-14 to 9. Before fire a star and a square hint ring mark the spot. The sword
     * falls from height above at to 0.15 over 4 ticks and damages along the stretch fallen each
     * tick from t=0 to 4.
     */
    void drop(Vec3 at, int fire, String tint, float damage, int id, float height, float size) {
        int t = age - fire;
        if (t < -14 || t > 9) return;
        float fall = smooth(t / 4.0);
        Vec3 tip = at.add(0.0, height * (1.0F - fall) + 0.15, 0.0);
        if (t < 0) {
            prop("star_" + tint, at.add(0.0, 0.07, 0.0), 0.6F);
            ring(at, 0.65, "hint", 4);
        }
        prop("sword_" + tint, tip, new Vec3(0.0, -1.0, 0.0), 1.0F, 1.0F, size, 0.0F);
        if (t >= 0 && t <= 4) {
            Vec3 old = at.add(0.0, height * (1.0F - smooth((t - 1) / 4.0)) + 0.15, 0.0);
            hit(old, tip, 0.42, damage, 0, id);
        }
        flash(at.add(0.0, 0.3, 0.0), tint, fire + 4, 0.8F);
    }

    void kaizo() {
        RoutedFanAttacks.draw(this);
    }

    void chara() {
        RoutedFanAttacks.draw(this);
    }

    /**
     * Straight line lifted by a sine arc that peaks at t=0.5: 0.80 blocks when phase > 0, else
     * 0.16.
     */
    Vec3 knifePath(Vec3 from, Vec3 to, double t) {
        return from.lerp(to, t).add(0.0, Math.sin(t * Math.PI) * (phase > 0 ? 0.80 : 0.16), 0.0);
    }

    /**
     * ability selects one of four routines; any other value draws nothing.
     */
    void papyrus() {
        switch (ability) {
            case 0 -> {
                prop("bone_board", owner.add(0.0, 0.04, 0.0), forward, 1.0F, 1.0F, 1.0F, (float) Math.sin(age * 0.09) * 0.025F);
                for (int wave = 0; wave < 4; wave++) {
                    // Waves fire at ticks 22, 38, 54 and 70.
                    int fire = 22 + wave * 16;
                    // On the fire tick the spot 1.2 ahead of the owner is flattened to field
                    // height and stored. The bones use fire+3, so they start growing that same
                    // tick, alternating white and blue by wave.
                    if (age == fire) recorded[wave] = owner.add(forward.scale(1.2)).multiply(1.0, 0.0, 1.0).add(0.0, field.y, 0.0);
                    if (age >= fire && age <= fire + 14) for (int lane = -1; lane <= 1; lane++) {
                        bone(recorded[wave].add(right.scale(lane * 0.8)), new Vec3(0.0, 1.0, 0.0),
                                1.7F, wave % 2, fire + 3, wave, 7.0F);
                    }
                }
            }
            case 1 -> {
                Vec3 shield = owner.add(forward.scale(1.25));
                // The bone wall and emblem show until tick 42; the three volleys then fire at 44,
                // 56 and 68.
                if (age <= 42) {
                    float grow = smooth((age - 4) / 7.0);
                    for (int lane = -3; lane <= 3; lane++) prop("bone_white",
                            shield.add(right.scale(lane * 0.29)).add(forward.scale(-Math.abs(lane) * 0.08)).add(0.0, 0.10, 0.0),
                            new Vec3(0.0, 1.0, 0.0), 0.65F, 0.65F, 2.2F * grow, 0.0F);
                    prop("shield_emblem", shield.add(0.0, 1.25, 0.0), 0.80F + power * 0.06F);
                    // One star per power point, centered at (i-1.5)*0.25, which centers four
                    // stars.
                    for (int i = 0; i < power; i++) prop("star_white", shield.add(right.scale((i - 1.5) * 0.25)).add(0.0, 2.35, 0.0), 0.18F);
                }
                for (int wave = 0; wave < 3; wave++) for (int lane = -1; lane <= 1; lane++) {
                    int fire = 44 + wave * 12;
                    int t = age - fire;
                    // Each bone flies 18 ticks at 0.66 per tick, about 11.9 blocks, along its lane
                    // toward the field.
                    if (t < 0 || t > 18) continue;
                    Vec3 from = origin.add(0.0, 1.0, 0.0).add(right.scale(lane * 0.35));
                    Vec3 dir = field.add(right.scale(lane * 0.55)).add(0.0, 1.0, 0.0).subtract(from).normalize();
                    Vec3 old = from.add(dir.scale(Math.max(0, t - 1) * 0.66));
                    Vec3 at = from.add(dir.scale(t * 0.66));
                    prop("bone_white", at, dir, 0.7F, 0.7F, 1.35F, 0.0F);
                    // Damage is 6 + 2*power, and all three lanes of a wave share the wave as
                    // group.
                    hit(old, at, 0.30, 6 + power * 2, 0, wave);
                }
            }
            case 2 -> {
                for (int wave = 0; wave < 3; wave++) {
                    // Waves fire at 42, 62 and 82, each shown from 22 ticks before to 12 after.
                    int fire = 42 + wave * 20;
                    int t = age - fire;
                    if (t < -22 || t > 12) continue;
                    Vec3 at = field.add(forward.scale(wave * 1.6));
                    // The bone top drops from 9 to 4 blocks above the spot between t=-4 and t=0.
                    float fall = smooth((t + 4) / 4.0);
                    Vec3 top = at.add(0.0, 4.0F + 5.0F * (1.0F - fall), 0.0);
                    ring(at, 2.4, t < 0 ? "hint" : "white", 8);
                    // Tilt starts with a sideways component of sin(0.8) ≈ 0.72 and straightens to
                    // vertical by t=-8.
                    Vec3 dir = new Vec3(Math.sin((1.0F - smooth((t + 22) / 14.0)) * 0.8), -1.0, 0.0).normalize();
                    prop("bone_white", top, dir, 1.7F, 1.7F, 4.0F, 0.0F);
                    // After landing, six spokes spread to radius 2.4 over 10 ticks.
                    if (t >= 0) {
                        float r = 2.4F * smooth(t / 10.0);
                        for (int i = 0; i < 6; i++) {
                            Vec3 tip = at.add(radial(i * Math.PI / 3.0, r));
                            ray(at.add(0.0, 0.04, 0.0), tip.add(0.0, 0.04, 0.0), "white", 0.08F);
                        }
                    }
                    // A zero-length segment with radius 2.8 makes a one-tick sphere of damage one
                    // block above the spot.
                    if (t == 0) hit(at.add(0.0, 1.0, 0.0), at.add(0.0, 1.0, 0.0), 2.8, 10.0F, 0, wave);
                    flash(at.add(0.0, 0.5, 0.0), "white", fire, 1.4F);
                }
            }
            case 3 -> {
                // Pose flips every 20 ticks: ages 20-39 and 60-79 use the cast model.
                boolean sansTurn = (age / 20) % 2 == 1;
                Vec3 buddy = owner.add(right.scale(-1.25)).add(0.0, 0.75 + Math.sin(age * 0.09) * 0.04, 0.15);
                prop(sansTurn ? "reunion_sans_cast" : "reunion_sans", buddy, 0.83F);
                for (int wave = 0; wave < 4; wave++) {
                    // Blasts fire at 30, 50, 70 and 90, and slots 0 to 3 freeze the target's
                    // position 8 ticks before each.
                    int fire = 30 + wave * 20;
                    Vec3 mark = lock(wave, fire, target);
                    // The left and right blasters sweep 0.12 radians in opposite directions over
                    // the 7 ticks after firing.
                    for (int side : new int[]{-1, 1}) blaster(owner.add(right.scale(side * 1.6)).add(0.0, 2.3, 0.0), mark,
                            fire, wave, 0.95F, 8.0F, "cyan", side * 0.12 * Math.clamp((age - fire) / 7.0, 0.0, 1.0));
                    if (age >= fire - 6 && age <= fire + 10) for (int lane = -2; lane <= 2; lane++) {
                        // Skipping lane wave%5-2 leaves a gap that moves one lane right each wave:
                        // -2, -1, 0, 1.
                        if (lane == wave % 5 - 2) continue;
                        bone(field.add(right.scale(lane * 0.85)), new Vec3(0.0, 1.0, 0.0), 1.65F,
                                wave % 2 == 0 ? 0 : 2, fire, 8 + wave, 7.0F);
                    }
                }
            }
            default -> {}
        }
    }
}
