/*
 * Builds the seven soul-themed Omega attack scenes along with their display titles and
 * descriptions. Each Scene is a DistinctAttacks.Node: its `update` switches on the soul and reads
 * the inherited age to place art and lines, deal damage at fixed ages and set `dead` after a
 * branch-specific age. The constructor locks up to six nearby living entities and records their
 * centres, which the knife and shoe patterns aim at. A damage hook searches BossAttacks' active
 * scenes for the victim's own kindness scene, which lets the pan cancel a frontal hit.
 */
package com.quavano.undertalepowers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class OmegaSoulAttacks {
    /**
     * Both switch expressions have no default, so they must cover every SoulPower constant.
     */
    static String title(SoulPower soul) {
        return switch (soul) {
            case PATIENCE -> "Suspended Knives";
            case BRAVERY -> "Bravery Boxing Ring";
            case INTEGRITY -> "Gravity Ballet";
            case PERSEVERANCE -> "Notebook Rails";
            case KINDNESS -> "Pan-Parry Kitchen";
            case JUSTICE -> "Six-Chamber Lock On";
            case DETERMINATION -> "Determination Core";
        };
    }

    static String description(SoulPower soul) {
        return switch (soul) {
            case PATIENCE -> "Six knives wait at recorded positions, then make staggered crossing cuts. Leave the marked paths before release.";
            case BRAVERY -> "A boxing ring punishes still enemies with heavy gloves. Keep moving inside the ring to avoid the orange hits.";
            case INTEGRITY -> "Three ballet shoes fall in sequence, lifting enemies into a gravity beat before the landing pulses.";
            case PERSEVERANCE -> "Three purple notebook rails slide across the target area and stitch crossing enemies in place briefly.";
            case KINDNESS -> "Heal four HP, raise a frontal parrying pan and cook intercepted projectiles into healing eggs with a damaging splash.";
            case JUSTICE -> "Six chambers acquire separate targets, then fire aimed shots with visible reticles and tracers. Cover breaks a lock.";
            case DETERMINATION -> "Omega's red core overloads at the end of the six-soul sequence.";
        };
    }

    static void initialize() {
        // The kindness pan parries one frontal hit during its active window and turns it into an egg.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Only positive damage from a living attacker that BossAttacks allows to hit the
            // player can be parried.
            if (entity instanceof ServerPlayer p
                    && source.getEntity() instanceof LivingEntity attacker
                    && amount > 0 && BossAttacks.canHit(p, attacker)) {
                for (DistinctAttacks.Node n : BossAttacks.scenes()) {
                    // The parry works from age 12 through 33, at most once per scene. The attacker
                    // must lie in front of the player: a dot product with `forward` above 0.35 is
                    // within about 69 degrees of straight ahead.
                    if (n instanceof Scene scene && scene.valid() && scene.p == p
                            && scene.soul == SoulPower.KINDNESS && scene.age >= 12
                            && scene.age < 34 && !scene.triggered && attacker.position()
                            .subtract(p.position()).normalize().dot(scene.forward) > 0.35) {
                        scene.triggered = true;
                        // The stored charge is capped at 8, whatever the incoming amount.
                        scene.charge = Math.min(8, amount);
                        // The parried hit becomes an egg placed 3 blocks ahead of the player and
                        // 0.4 up.
                        scene.eggs.add(p.position().add(scene.forward.scale(3)).add(0, 0.4, 0));
                        // Returning false cancels the damage.
                        return false;
                    }
                }
            }
            return true;
        });
    }

    static final class Scene extends DistinctAttacks.Node {
        final SoulPower soul;
        final List<Vec3> eggs = new ArrayList<>();
        /**
         * Holds the ids of allies already healed by eggs in this scene.
         */
        final Set<UUID> cooked = new HashSet<>();
        final Vec3 ground;
        int catches;

        Scene(ServerPlayer p, BossAttacks.State state, BossAttacks.Cast cast, SoulPower soul) {
            super(p, state, cast);
            this.soul = soul;
            life = 76;
            Vec3 floor = AttackGeometry.surface(p, cast.target, 0, 0.22);
            // The ground sits one block above the surface found under the target; when no surface
            // is found it falls back to the raw target point.
            ground = floor == null ? cast.target : new Vec3(cast.target.x, floor.y + 1, cast.target.z);
            // The inherited lock and snapshot lists are emptied first, so only this scene's picks
            // remain.
            locks.clear();
            snapshots.clear();
            // The six living entities nearest to the ground point within radius 15 are locked, and
            // their box centres are recorded in the same order.
            for (LivingEntity e : near(ground, 15).stream()
                    .sorted(Comparator.comparingDouble(e -> e.position().distanceToSqr(ground))).limit(6).toList()) {
                locks.add(e.getUUID());
                snapshots.add(e.getBoundingBox().getCenter());
            }
            // A single ground snapshot keeps `i % snapshots.size()` from dividing by zero when
            // nothing was found.
            if (snapshots.isEmpty()) snapshots.add(ground);
        }

        @Override
        void update() {
            switch (soul) {
                case PATIENCE -> knives();
                case BRAVERY -> boxing();
                case INTEGRITY -> ballet();
                case PERSEVERANCE -> rails();
                case KINDNESS -> kitchen();
                case JUSTICE -> justice();
                case DETERMINATION -> {
                    // The circle grows by 0.2 per age from a floor of 0.5. One pulse fires at age
                    // 22, and the scene ends after age 32.
                    circle(ground, Math.max(0.5, age * 0.2), "pink", -1);
                    if (age == 22) pulse(ground, 5, 12);
                    if (age > 32) dead = true;
                }
            }
        }

        void knives() {
            for (int i = 0; i < 6; i++) {
                // Knives cycle through the marks; with two snapshots, knives 0, 2 and 4 share the
                // first one.
                Vec3 mark = snapshots.get(i % snapshots.size());
                // Releases fall at ages 20, 28 and 36, so knives i and i+3 fly together.
                int release = 20 + (i % 3) * 8;
                // `t` climbs from 0 to 1 over the 12 ages after release and stays clamped at each
                // end.
                double t = Math.clamp((age - release) / 12.0, 0, 1);
                // Even knives cut from left-high to right-low and odd knives from the mirrored
                // side, which makes the crossing pattern.
                Vec3 start = mark.add(right.scale(i % 2 == 0 ? -3 : 3)).add(0, 1.5, 0);
                Vec3 end = mark.add(right.scale(i % 2 == 0 ? 3 : -3)).add(0, -0.5, 0);
                Vec3 at = BossAttacks.clipped(p, start, start.lerp(end, t));
                art("omega_knife_entity", at, end.subtract(start).normalize(), 1.5f, 1.5f, 1.5f, 0);
                // Before release the thin line marks the path; from release on it thickens from
                // 0.06 to 0.17.
                line(start, end, "white", age < release ? 0.06f : 0.17f);
                // Each knife damages along a half-block segment behind its tip for 13 ages. Knives
                // 0 to 2 record their hits in `hits` and knives 3 to 5 in `returns`.
                if (age >= release && age < release + 13)
                    beamHit(at.subtract(end.subtract(start).normalize().scale(0.5)),
                            at, 0.65, 8f, 0, i < 3 ? hits : returns);
            }
            if (age > 54) dead = true;
        }

        void boxing() {
            double radius = 4.5;
            circle(ground.add(0, -0.7, 0), radius, "gold", -1);
            for (int side : new int[]{-1, 1}) {
                // Nothing moves before age 12; after that the sine peaks at 1 at ages 18 and 42
                // and is clamped to 0 from age 24 to 36. At a peak the glove stands 1 block from
                // the centre instead of 4.5.
                double attacking = Math.max(0, Math.sin(Math.max(0, age - 12)
                        * Math.PI / 12));
                Vec3 at = ground.add(right.scale(side * (4.5 - attacking * 3.5)))
                        .add(0, 0.25, 0);
                art("omega_glove_entity", at, forward, 2f, 2f, 2f, side * 0.25f);
                line(ground.add(right.scale(side * 4.5)), at, "gold", 0.4f);
            }
            // At ages 18, 30 and 42, entities within 4.5 that BossAttacks reports as not moving
            // take 10 damage. Each strike uses a new set, so the same entity can be hit again.
            if (age == 18 || age == 30 || age == 42)
                for (LivingEntity e : near(ground, 4.5))
                    if (!BossAttacks.moving(e)) {
                        hurt(e, 10f, new HashSet<>());
                        push(e, forward.scale(0.15));
                    }
            if (age > 50) dead = true;
        }

        void ballet() {
            for (int i = 0; i < 3; i++) {
                // The shoes drop at ages 20, 34 and 48.
                int drop = 20 + i * 14;
                Vec3 at = snapshots.get(i % snapshots.size());
                Vec3 floor = AttackGeometry.surface(p, at, 0, 0.2);
                if (floor != null) at = new Vec3(at.x, floor.y + 0.6, at.z);
                // A shoe hangs 3.5 blocks up and falls 0.8 per age, so it is 0.3 up at the impact
                // age, drop plus 4.
                double height = age < drop ? 3.5 : Math.max(0, 3.5 - (age - drop) * 0.8);
                art("omega_shoe_entity", at.add(0, height, 0), forward, 2f, 2f, 2f,
                        0.2f * (float) Math.sin(age * 0.2 + i));
                circle(at.add(0, -0.5, 0), 2.3, "white", -1);
                // On impact, entities within 2.8 take 8 damage and are lifted by 0.65.
                if (age == drop + 4) for (LivingEntity e : near(at, 2.8)) {
                    hurt(e, 8f, new HashSet<>());
                    push(e, new Vec3(0, 0.65, 0));
                }
                // A shockwave ring grows by 0.5 per age, from 0.5 to 4.0, over the 8 ages after
                // impact.
                if (age >= drop + 4 && age < drop + 12)
                    circle(at.add(0, -0.4, 0), (age - drop - 3) * 0.5, "white", -1);
            }
            if (age > 64) dead = true;
        }

        void rails() {
            for (int rail = 0; rail < 3; rail++) {
                // The rails sit at -2.4, 0 and 2.4 along `forward` and sway by up to 1.2 on offset
                // sine phases.
                double z = (rail - 1) * 2.4 + Math.sin((age - 12) * 0.08 + rail) * 1.2;
                Vec3 a = ground.add(right.scale(-5)).add(forward.scale(z))
                        .add(0, -0.2 + rail * 0.3, 0);
                Vec3 b = ground.add(right.scale(5)).add(forward.scale(z))
                        .add(0, -0.2 + rail * 0.3, 0);
                art("omega_book_entity", a, 1.4f);
                art("omega_book_entity", b, 1.4f);
                line(a, b, "pink", age < 12 ? 0.06f : 0.24f);
                // The rails strike at ages 12, 24, 36 and 48. A new set per rail records who was
                // hit, so only those entities within 7 of the ground are slowed.
                if (age >= 12 && age <= 58 && age % 12 == 0) {
                    Set<UUID> wave = new HashSet<>();
                    beamHit(a, b, 0.45, 7f, 0, wave);
                    for (LivingEntity e : near(ground, 7))
                        if (wave.contains(e.getUUID())) slow(e, 25, 2);
                }
            }
            if (age > 64) dead = true;
        }

        void kitchen() {
            // The pan follows the player at each update, 1.1 beyond half the player's width and
            // 1.5 up.
            Vec3 front = p.position().add(forward.scale(p.getBbWidth() / 2f + 1.1))
                    .add(0, 1.5, 0);
            art("omega_pan_entity", front, forward, 3f, 3f, 3f,
                    (float) Math.sin(age * 0.15) * 0.15f);
            circle(ground.add(0, -0.7, 0), 3.3, "gold", -1);
            if (age == 12) p.heal(4);
            // Every other age from 12 through 38, projectiles are captured until six have been
            // taken in total. Each catch lays an egg in a repeating row at -1.4, 0 and +1.4 along
            // `right`.
            if (age >= 12 && age <= 38 && age % 2 == 0 && catches < 6) {
                List<BossAttacks.Captured> shots = BossAttacks.capture(p, front, 2, 6 - catches);
                catches += shots.size();
                for (int i = 0; i < shots.size(); i++)
                    eggs.add(ground.add(right.scale((eggs.size() % 3 - 1) * 1.4)).add(0, -0.5, 0));
            }
            if (age == 28) pulse(ground, 3.3, 6f);
            for (int i = 0; i < eggs.size(); i++) {
                Vec3 at = eggs.get(i);
                art("dr_egg", at, 0.85f);
                // From age 32, every egg acts at ages 36, 48 and 60: it heals nearby allies and
                // deals area damage that is recorded in `hits`.
                if (age >= 32 && age % 12 == 0) {
                    // Each ally is healed by the eggs only once per scene.
                    for (LivingEntity ally : p.level().getEntitiesOfClass(LivingEntity.class,
                            new AABB(at, at).inflate(1.6)))
                        if ((ally != p && !Allies.friendly(p, ally)) || !clear(at, ally.getBoundingBox().getCenter())
                                || !cooked.add(ally.getUUID())) continue;
                        else ally.heal(2);
                    area(at, 1.8, 4f, hits);
                }
            }
            if (age > 64) dead = true;
        }

        void justice() {
            List<LivingEntity> targets = locked();
            Vec3 muzzle = p.position().add(forward.scale(p.getBbWidth() / 2f + 1.2))
                    .add(0, 2.3, 0);
            art("dr_revolver", muzzle, forward, 2f, 2f, 2f, -0.12f);
            for (int i = 0; i < 6; i++) {
                // With no locked targets, the six aim points spread along `right` from -3.25 to
                // +3.25 around the ground.
                Vec3 at = targets.isEmpty()
                        ? ground.add(right.scale((i - 2.5) * 1.3))
                        : targets.get(i % targets.size()).getBoundingBox().getCenter();
                // Chamber i shows a reticle from age 6+3i until it fires at age 30+4i, so the
                // shots fall at ages 30 to 50.
                if (age >= 6 + i * 3 && age < 30 + i * 4) {
                    circle(at.add(0, -0.3, 0), 0.7, "gold", -1);
                    line(at.add(-0.9, 0, 0), at.add(0.9, 0, 0), "gold", 0.08f);
                }
                // A shot fires only on its exact age, so a blocked line skips that chamber for
                // good. The beam is extended 1 block past the target's centre.
                if (age == 30 + i * 4 && clear(muzzle, at)) {
                    line(muzzle, at, "gold", 0.3f);
                    art("omega_bullet_entity", at, 1.3f);
                    beamHit(muzzle, at.add(at.subtract(muzzle).normalize()),
                            0.28, 10f, 0, new HashSet<>());
                }
            }
            if (age > 58) dead = true;
        }
    }
}
