/*
 * Runs the numbered-role attack set. Scene is one cast: its update picks a routine by role number
 * (26 to 36) and by ability index, and the routine draws models, lines and marks each tick and
 * deals damage on fixed ages. Some routines leave state behind: anchors, decoy points, charge or
 * energy. A later ability of the same role in the same BossAttacks.State takes that state through
 * owned or consume and discards the scene it came from. The two damage hooks registered in
 * initialize set that state from outside the tick: ALLOW_DAMAGE can cancel a hit during a parry or
 * countershade window, and AFTER_DAMAGE feeds debt charge and string echoes.
 */
package com.quavano.undertalepowers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Four distinct attacks for every Deltarune role. */
final class DeltaruneAttacks {
    /**
     * Set only while debt() pays out at age 40, so AFTER_DAMAGE skips that payout. Without it the
     * payout's own damage would add more charge and set off string echoes. It is static, so it is
     * shared across every player's scenes.
     */
    private static boolean collectingDebt;

    /**
     * Each call registers one more pair of callbacks, so calling this twice would run both hooks
     * twice per hit.
     */
    static void initialize() {
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Acts only when a server player takes a positive hit from a living attacker that
            // BossAttacks.canHit accepts for that pair.
            if (entity instanceof ServerPlayer p && source.getEntity() instanceof LivingEntity foe && amount > 0 && BossAttacks.canHit(p, foe)) {
                for (DistinctAttacks.Node node : BossAttacks.scenes()) {
                    // Skips nodes that are not Scenes, scenes that fail valid(), and scenes of
                    // another player. The loop stops at the first scene that cancels the hit.
                    if (!(node instanceof Scene s) || !s.valid() || s.p != p) continue;
                    // Parry window: ages 12 to 19, once per scene, and only when the attacker
                    // passes front(). The blocked amount is stored as charge, capped at 10, and
                    // returning false cancels the damage. For example, a 14-point hit stores 10,
                    // which boxing later adds to its uppercut.
                    if (s.role == 29 && s.ability == 2 && s.age >= 12 && s.age < 20 && !s.triggered && s.front(foe)) {
                        s.triggered = true;
                        s.charge = Math.min(10, amount);
                        return false;
                    }
                    // Countershade window: ages 10 to 25, with no facing check. The decoy is
                    // recorded at body height, and the player is moved only if the line from their
                    // eye to the spot behind the attacker at eye height is clear.
                    if (s.role == 35 && s.ability == 2 && s.age >= 10 && s.age < 26 && !s.triggered) {
                        s.triggered = true;
                        s.charge = Math.min(10, amount);
                        s.decoy = p.position().add(0, 1, 0);
                        // Flattens the attacker's look vector, then steps 1.4 blocks back from the
                        // attacker along it.
                        Vec3 behind = foe.position().subtract(foe.getLookAngle().multiply(1, 0, 1).normalize().scale(1.4));
                        if (s.clear(p.getEyePosition(), behind.add(0, p.getEyeHeight(), 0))) s.moveOwner(behind);
                        return false;
                    }
                }
            }
            // Every other case lets the damage through unchanged.
            return true;
        });
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, taken, blocked) -> {
            // Counts only hits that a server player dealt and that landed: not blocked, and with
            // positive damage taken.
            if (blocked || taken <= 0 || collectingDebt || !(source.getEntity() instanceof ServerPlayer p)) return;
            for (DistinctAttacks.Node node : BossAttacks.scenes()) {
                if (!(node instanceof Scene s) || s.p != p || !s.valid()) continue;
                // Debt charge: from age 14 to 39, each hit on a locked target adds 40% of the
                // damage taken, capped at 12. For example, 5 damage taken adds 2.
                if (s.role == 26 && s.ability == 2 && s.age >= 14 && s.age < 40 && s.locks.contains(entity.getUUID())) s.charge = Math.min(12, s.charge + taken * .4f);
                // String echo: from age 12 to 73, and at most once every 10 ticks (tracked by
                // lastEcho), hitting one locked target drags every other locked target 0.65 toward
                // it.
                if (s.role == 30 && s.ability == 1 && s.age >= 12 && s.age < 74 && s.age - s.lastEcho >= 10 && s.locks.contains(entity.getUUID())) {
                    s.lastEcho = s.age;
                    for (LivingEntity other : s.locked()) if (other != entity) s.slide(other, entity.position().subtract(other.position()), .65);
                }
            }
        });
    }

    /**
     * One live cast of a role ability. It holds the layout points and counters that its own
     * routine and later abilities of the same role read.
     */
    static final class Scene extends DistinctAttacks.Node {
        /**
         * Taken from the state's kit at construction; it selects the routine family in update.
         */
        final int role;
        /**
         * Whether the player was sneaking when the cast began. Read once, and never updated after
         * that.
         */
        final boolean alternate;
        final DeltaruneKit kit;
        /**
         * Fixed points laid out by the constructor or collected from other scenes. Indices listed
         * in used count as spent.
         */
        final List<Vec3> anchors = new ArrayList<>();
        /**
         * Current positions of pipis heads that were set off and are crawling.
         */
        final List<Vec3> tracks = new ArrayList<>();
        final Set<Integer> used = new HashSet<>();
        /**
         * The cast center. If a surface is found there, it is raised to one block above that
         * surface, which is why mark draws 0.75 lower.
         */
        Vec3 field;
        int energy;
        MobEffectInstance previousSpeed;
        /**
         * True only when toast applied its own speed effect. discard uses it, together with
         * previousSpeed and speedStarted, to restore whatever speed the player had before.
         */
        boolean ownsSpeed;
        long speedStarted;

        Scene(ServerPlayer p, BossAttacks.State s, BossAttacks.Cast c) {
            super(p, s, c);
            role = s.kit.role;
            kit = DeltaruneKit.of(role);
            alternate = p.isShiftKeyDown();
            field = center;
            // If no surface is found, field stays at center.
            Vec3 floor = AttackGeometry.surface(p, center, 0, .22);
            if (floor != null) field = new Vec3(center.x, floor.y + 1, center.z);
            // These seven setup abilities last 140, and all others 90. Each is one that a later
            // ability claims through consume, owned or pinkOrigins: court, bananas, pipis, rend,
            // spawn cluster, feathers and spirit split.
            life = role == 26 && ability == 1 || role == 28 && ability == 2 || role == 30 && ability == 2 || role == 32 && ability == 0
                    || role == 33 && ability == 2 || role == 35 && ability == 1 || role == 36 && ability == 1 ? 140 : 90;
            // Parry and aegis stay alive longer so that boxing or hammer can still claim their
            // stored charge.
            if (role == 29 && ability == 2 || role == 34 && ability == 2) life = 160;
            if (role == 28 && ability == 3) life = 84;
            // Strings replaces the inherited locks with the first three entities that near(field,
            // 12) returns.
            if (role == 30 && ability == 1) {
                locks.clear();
                for (LivingEntity e : near(field, 12).stream().limit(3).toList()) locks.add(e.getUUID());
            }
            // Corners in perimeter order: (-3.5, -3.5), (3.5, -3.5), (3.5, 3.5), (-3.5, 3.5), as
            // (right, forward). court's i to i+1 mod 4 edges therefore trace a 7 by 7 square and
            // never cross it.
            if (role == 26 && ability == 1) for (int i = 0; i < 4; i++) anchors.add(field.add(right.scale(i == 0 || i == 3 ? -3.5 : 3.5)).add(forward.scale(i < 2 ? -3.5 : 3.5)));
            // A triangle with its point forward: (-2, -1), (0, 1.5), (2, -1).
            if ((role == 28 && ability == 2) || (role == 30 && ability == 2) || (role == 33 && ability == 2)) for (int i = 0; i < 3; i++) anchors.add(field.add(right.scale((i - 1) * 2)).add(forward.scale(i == 1 ? 1.5 : -1)));
            if (role == 32 && ability == 0) { anchors.add(field.add(right.scale(-3))); anchors.add(field.add(right.scale(3))); }
            // The feather triangle is wider, with points at (-3, -1), (0, 2) and (3, -1).
            if (role == 35 && ability == 1) for (int i = 0; i < 3; i++) anchors.add(field.add(right.scale((i - 1) * 3)).add(forward.scale(i == 1 ? 2 : -1)));
            // Boxing and hammer absorb the charge of this owner's earlier parry or aegis scenes
            // that were triggered or still hold charge. They discard those scenes so that each
            // charge is spent only once.
            if ((role == 29 && ability == 0) || (role == 34 && ability == 0))
                for (Scene n : owned(role, 2)) if (n.triggered || n.charge > 0) { charge += n.charge; n.discard(); }
        }

        /**
         * Returns other scenes in this state that are not dead and have the given role and
         * ability, in the state's list order; this scene is never included.
         */
        List<Scene> owned(int role, int a) {
            return state.scenes.stream().filter(n -> n instanceof Scene other && other != this && !other.dead && other.role == role && other.ability == a).map(n -> (Scene) n).toList();
        }

        /**
         * A dot product above 0.4 between the unit offset and forward means the entity stands
         * roughly ahead. If the two positions coincide, the normalized offset is zero and the
         * result is false.
         */
        boolean front(LivingEntity e) { return e.position().subtract(p.position()).normalize().dot(forward) > .4; }

        @Override
        void discard() {
            // Speed is removed only if the current effect still looks like toast's own (amplifier
            // 1, at most 70 ticks left). A stronger or longer effect gained since then is left
            // alone.
            if (ownsSpeed) {
                MobEffectInstance current = p.getEffect(MobEffects.SPEED);
                if (current != null && current.getAmplifier() == 1 && current.getDuration() <= 70) {
                    p.removeEffect(MobEffects.SPEED);
                    // Remaining time is the saved duration minus the ticks elapsed since toast.
                    // For example, 200 saved and 30 elapsed reapplies 170; -1 marks infinite; with
                    // nothing saved the result is 0 and no effect is added.
                    int remaining = previousSpeed == null ? 0 : previousSpeed.isInfiniteDuration() ? -1
                            : previousSpeed.getDuration() - (int) (p.level().getGameTime() - speedStarted);
                    if (remaining > 0 || remaining == -1) p.addEffect(new MobEffectInstance(MobEffects.SPEED, remaining, previousSpeed.getAmplifier(), previousSpeed.isAmbient(), previousSpeed.isVisible()));
                }
                // Cleared so that a second discard cannot remove or restore the effect again.
                ownsSpeed = false;
            }
            super.discard();
        }

        /**
         * Moves the entity in 0.16-block teleports along the unit direction, so the length of the
         * direction vector does not matter. It rounds up to whole steps, capped at 40 (6.4
         * blocks), and stops early at unloaded space or a block collision. For example, a distance
         * of 0.65 takes 5 steps, or 0.8 blocks.
         */
        void slide(LivingEntity e, Vec3 direction, double distance) {
            Vec3 step = direction.normalize().scale(.16);
            int count = Math.min(40, (int) Math.ceil(distance / .16));
            for (int i = 0; i < count; i++) {
                AABB box = e.getBoundingBox().move(step);
                if (!BossAttacks.loaded(p.level(), box) || !p.level().noBlockCollision(e, box)) break;
                Vec3 at = e.position().add(step);
                e.teleportTo(at.x, at.y, at.z);
                // Clears fall distance after every step, so the moves never build up fall damage.
                e.fallDistance = 0;
            }
        }

        void mark(Vec3 at, String color, double radius) { circle(at.add(0, -.75, 0), radius, color, -1); }
        void model(String name, Vec3 at, float size) { art("dr_" + name, at, size); }
        void ribbon(Vec3 a, Vec3 b, String color, float width) { line(a, b, color, width); }
        /**
         * The band is skipped entirely when the player's eye has no clear line to its start point
         * a.
         */
        void damageBand(Vec3 a, Vec3 b, double radius, float damage, Set<UUID> victims) { if (clear(p.getEyePosition(), a)) beamHit(a, b, radius, damage, 0, victims); }

        /**
         * Gathers the unused anchor points of this owner's same-role scenes that have ability a,
         * and discards each of those scenes. A scene with no anchors gives its decoy, or its field
         * if it has no decoy.
         */
        List<Vec3> consume(int a) {
            List<Vec3> points = new ArrayList<>();
            for (Scene other : owned(role, a)) {
                if (other.anchors.isEmpty()) points.add(other.decoy == null ? other.field : other.decoy);
                else for (int i = 0; i < other.anchors.size(); i++) if (!other.used.contains(i)) points.add(other.anchors.get(i));
                other.discard();
            }
            return points;
        }

        @Override
        void update() {
            // The role's token floats in front of the eye for the first 9 ticks of every cast.
            if (age < 9) model(kit.key() + "_token", p.getEyePosition().add(aim.scale(.65)), .65f);
            switch (role) {
                // Ability 3, and any other index above 2, falls to the default routine.
                case 26 -> { switch (ability) { case 0 -> hook(); case 1 -> court(); case 2 -> debt(); default -> crownQuake(); } }
                case 27 -> { switch (ability) { case 0 -> carousel(); case 1 -> suits(); case 2 -> devilsknife(); default -> chaos(); } }
                case 28 -> { switch (ability) { case 0 -> acid(); case 1 -> plug(); case 2 -> bananas(); default -> toast(); } }
                case 29 -> { switch (ability) { case 0 -> boxing(); case 1 -> rocket(); case 2 -> parry(); default -> finalFrame(); } }
                case 30 -> { switch (ability) { case 0 -> bigShot(); case 1 -> strings(); case 2 -> pipis(); default -> refund(); } }
                case 31 -> { switch (ability) { case 0 -> spotlight(); case 1 -> channelHop(); case 2 -> commercial(); default -> vote(); } }
                case 32 -> { switch (ability) { case 0 -> rend(); case 1 -> tunnel(); case 2 -> riftStep(); default -> afterimages(); } }
                case 33 -> { switch (ability) { case 0 -> palm(); case 1 -> prism(); case 2 -> spawnCluster(); default -> constellation(); } }
                case 34 -> { switch (ability) { case 0 -> hammer(); case 1 -> anvil(); case 2 -> aegis(); default -> bells(); } }
                case 35 -> { switch (ability) { case 0 -> fold(); case 1 -> feathers(); case 2 -> countershade(); default -> loom(); } }
                case 36 -> { switch (ability) { case 0 -> doki(); case 1 -> spiritSplit(); case 2 -> bellRelay(); default -> reunion(); } }
                default -> { }
            }
        }

        void hook() {
            // Starts just outside the player's hitbox, at chest height.
            Vec3 mouth = p.position().add(0, 1.25, 0).add(forward.scale(p.getBbWidth() / 2 + .2));
            Vec3 target = lockPoint();
            // The spade extends from age 4 to age 12, and the path is clipped against blocks.
            Vec3 end = mouth.lerp(target, Math.clamp((age - 4) / 8.0, 0, 1));
            end = BossAttacks.clipped(p, mouth, end);
            model("spade", end, 1.1f); line(mouth, end, "white", .2f);
            // At age 12, each locked target with a clear line is hit and slowed, and the hook is
            // marked as caught.
            if (age == 12) for (LivingEntity e : locked()) if (clear(mouth, e.getBoundingBox().getCenter())) { hurt(e, 5, hits); slow(e, 20, 1); triggered = true; }
            // Drag phase: each tick from age 16 to 26 pulls targets 0.2 (two 0.16 steps) toward a
            // point 1.8 in front of the player.
            if (triggered && age >= 16 && age <= 26) for (LivingEntity e : locked()) slide(e, p.position().add(forward.scale(1.8)).subtract(e.position()), .2);
            // The follow-up hit uses a fresh victim set, so targets hit at age 12 can be hit
            // again.
            if (age == 27) for (LivingEntity e : locked()) if (e.distanceTo(p) < 4) hurt(e, 7, new HashSet<>());
            if (age > 34) dead = true;
        }

        void court() {
            for (int i = 0; i < anchors.size(); i++) {
                // Edges run between consecutive corners and thicken once they go live at age 12.
                Vec3 a = anchors.get(i), b = anchors.get((i + 1) % 4); model("spade_stake", a, 1.4f); line(a, b, "white", age < 12 ? .06f : .28f);
                // The band fires every 16 ticks from age 16.
                if (age >= 12 && age % 16 == 0) damageBand(a, b, .35, 5, new HashSet<>());
            }
            // Every 12 ticks, slows entities within 5 of the field that sit more than 2.8 off
            // center along either axis, that is, outside the inner square.
            if (age % 12 == 0) for (LivingEntity e : near(field, 5)) if (Math.abs(e.position().subtract(field).dot(right)) > 2.8 || Math.abs(e.position().subtract(field).dot(forward)) > 2.8) slow(e, 18, 1);
        }

        void debt() {
            // The crown's size grows 0.04 for each point of charge gathered by the AFTER_DAMAGE
            // hook.
            Vec3 at = lockPoint(); model("crown", at.add(0, 1.5, 0), 1f + .04f * charge); line(p.getEyePosition(), at, "white", .08f);
            if (age == 12) for (LivingEntity e : locked()) hurt(e, 2, hits);
            if (age == 40) {
                collectingDebt = true;
                try {
                    // Payout is 6 plus charge; for example, charge 4 deals 10.
                    for (LivingEntity e : locked()) hurt(e, 6 + charge, new HashSet<>());
                } finally {
                    collectingDebt = false;
                }
                dead = true;
            }
        }

        void crownQuake() {
            // Takes court's unspent corners. With no court scene it builds a 4 by 4 square of its
            // own.
            if (age == 8) { anchors.addAll(consume(1)); if (anchors.isEmpty()) for (int i = 0; i < 4; i++) anchors.add(field.add(right.scale(i % 2 == 0 ? -2 : 2)).add(forward.scale(i < 2 ? -2 : 2))); }
            for (int i = 0; i < anchors.size(); i++) {
                // Crowns strike 10 ticks apart starting at age 18, so only the first five can land
                // before the scene dies at 62.
                int strike = 18 + i * 10; Vec3 at = anchors.get(i); mark(at, "gold", 2.4);
                // Each crown drops 0.25 per tick and reaches the ground on its strike tick.
                model("crown", at.add(0, Math.max(0, (strike - age) * .25), 0), 2f);
                if (age == strike) pulse(at, 2.8, 9);
            }
            if (age > 62) dead = true;
        }

        void carousel() {
            // t goes from 0 to 1 over ages 10 to 42, a full turn around a circle of radius 2
            // centered 2 ahead of origin. At t 0.5 the player is 4 ahead.
            double t = Math.clamp((age - 10) / 32.0, 0, 1), a = t * Math.PI * 2;
            Vec3 wanted = origin.add(right.scale(Math.sin(a) * 2)).add(forward.scale(2 - Math.cos(a) * 2));
            if (age >= 10 && age <= 42) moveOwner(wanted);
            double radius = age < 26 ? 2 : 3.5;
            // The scythe orbit widens from 2 to 3.5 at age 26.
            Vec3 at = p.position().add(0, 1, 0).add(BossAttacks.fan(forward, age * .22).scale(radius));
            art("dr_scythe", at, forward, 1.8f, 1.8f, 1.8f, age * .22f); line(p.position().add(0, 1, 0), at, "pink", .12f);
            // At age 26 the victim set switches from hits to returns.
            if (age >= 12 && age <= 44) area(at, 1.2, 7, age < 26 ? hits : returns);
            if (age > 52) dead = true;
        }

        void suits() {
            String[] names = {"spade", "heart", "club", "diamond"};
            for (int i = 0; i < 4; i++) {
                double a = i * Math.PI / 2; Vec3 at = field.add(Math.cos(a) * 3, .4, Math.sin(a) * 3); model(names[i], at, 1.3f);
                // Suits fire in turn at ages 12, 24, 36 and 48.
                if (age == 12 + i * 12) {
                    switch (i) {
                        // Spade: a 9-block band forward, clipped at blocks.
                        case 0 -> damageBand(at, BossAttacks.clipped(p, at, at.add(forward.scale(9))), .5, 7, new HashSet<>());
                        case 1 -> { pulse(at, 3, 4); p.heal(1); }
                        // Club: hits everything within 3 and pushes it outward from the suit.
                        case 2 -> { for (LivingEntity e : near(at, 3)) { hurt(e, 4, new HashSet<>()); push(e, e.position().subtract(at).normalize().scale(.8)); } }
                        // Diamond: lines to three points spread along the right axis, each with an
                        // area hit.
                        case 3 -> { for (int j = 0; j < 3; j++) { Vec3 corner = field.add(right.scale(j - 1)); line(at, corner, "gold", .3f); area(corner, 1.3, 6, new HashSet<>()); } }
                        default -> { }
                    }
                    line(at, field, "pink", .3f);
                }
            }
            if (age > 64) dead = true;
        }

        void devilsknife() {
            // For the first 14 ticks the scythe is only held in front of the eye.
            if (age < 14) { art("dr_scythe", p.getEyePosition().add(aim), forward, 2f, 2f, 2f, age * .12f); return; }
            for (int i = 0; i < 3; i++) {
                // Three blades 120 degrees apart. Their radius grows 0.17 per tick (at least 1)
                // until age 32, then shrinks 0.5 per tick, reaching 0 at age 40 when the closing
                // pulse fires.
                double a = i * Math.PI * 2 / 3 + age * .18, r = age < 32 ? Math.max(1, (age - 8) * .17) : Math.max(0, 4 - (age - 32) * .5);
                Vec3 at = field.add(Math.cos(a) * r, .3 + Math.sin(a) * .7, Math.sin(a) * r);
                art("dr_scythe", at, forward, 1.8f, 1.8f, 1.8f, age * .35f); if (age >= 14 && age < 40) area(at, 1.0, 6, hits);
            }
            if (age == 40) pulse(field, 2.7, 10);
            if (age > 48) dead = true;
        }

        void chaos() {
            // beat advances every 14 ticks from age 12 and cycles through 0 to 3, rotating the
            // owner's hop point a quarter turn each beat.
            int beat = Math.max(0, (age - 12) / 14) % 4; double rotation = beat * Math.PI / 2;
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                // Keeps the even cells of the 5 by 5 board and drops column x=0 on even beats and
                // row z=0 on odd beats.
                if ((x + z) % 2 != 0 || beat % 2 == 0 && x == 0 || beat % 2 == 1 && z == 0) continue;
                Vec3 at = field.add(right.scale(x * 1.5)).add(forward.scale(z * 1.5)); model((x + z) % 4 == 0 ? "diamond" : "club", at, 1.05f);
                // Area ticks (12, 26, 40, 54) match the beat changes and the owner's hops.
                if (age >= 12 && age % 14 == 12) area(at, 1.0, 6, new HashSet<>());
            }
            if (age == 12 || age == 26 || age == 40 || age == 54) {
                // Corner on a circle of radius 2 centered 2 ahead of origin. Beat 0 gives (2, 2)
                // and beat 1 gives (0, 4).
                Vec3 corner = origin.add(right.scale(Math.cos(rotation) * 2)).add(forward.scale(2 + Math.sin(rotation) * 2));
                if (clear(p.getEyePosition(), corner.add(0, p.getEyeHeight(), 0))) moveOwner(corner);
            }
            if (age > 66) dead = true;
        }

        void acid() {
            for (int lane = -3; lane <= 3; lane++) for (int row = 0; row < 3; row++) {
                Vec3 at = field.add(right.scale(lane * 1.3)).add(forward.scale((row - 1) * 1.7)).add(0, -.85, 0);
                // A 7 by 3 grid. floorMod keeps negative lanes in range, and the safe pattern
                // shifts every 20 ticks. For example, at age 0 lane 0 row 0 is safe.
                boolean safe = Math.floorMod(lane + row + age / 20, 3) == 0;
                art(safe ? "dr_stepstone" : "dr_acid", at, forward, 1.25f, .12f, 1.6f, 0);
                // Unsafe tiles hurt every 16 ticks from age 16.
                if (!safe && age >= 12 && age % 16 == 0) area(at.add(0, .7, 0), .85, 4, new HashSet<>());
            }
            if (age > 82) dead = true;
        }

        void plug() {
            Vec3 at = lockPoint(); Vec3 from = p.getEyePosition(); model("plug", at, 1.2f); line(from, BossAttacks.clipped(p, from, at), "gold", .24f);
            // Any player hit is also silenced for 20 ticks.
            if (age == 12) for (LivingEntity e : locked()) { hurt(e, 5, hits); slow(e, 24, 2); if (e instanceof ServerPlayer victim) AbilityDisruption.silence(victim, 20); }
            if (age == 28) for (LivingEntity e : locked()) {
                Vec3 dest = e.position(), start = p.position();
                // The swap needs a clear line of sight, and each body must fit at the other's
                // spot. Only the first locked target that passes is swapped.
                if (clear(p.getEyePosition(), e.getEyePosition()) && p.level().noBlockCollision(p, p.getBoundingBox().move(dest.subtract(start))) && p.level().noBlockCollision(e, e.getBoundingBox().move(start.subtract(dest)))) {
                    e.teleportTo(start.x, start.y, start.z); p.teleportTo(dest.x, dest.y, dest.z); break;
                }
            }
            if (age > 36) dead = true;
        }

        void bananas() {
            for (int i = 0; i < anchors.size(); i++) if (!used.contains(i)) {
                Vec3 at = anchors.get(i).add(0, -.6, 0); model("banana", at, .9f); mark(at, "gold", .8);
                // Every entity near the banana on its first tick of contact is hit; then the
                // banana is spent. There is no end age, so the scene runs out its life.
                if (age >= 12) for (LivingEntity e : near(at, 1.4)) { hurt(e, 6, hits); slow(e, 35, 2); push(e, right.scale(.45)); used.add(i); }
            }
        }

        void toast() {
            if (age <= 42) model("wineglass", p.getEyePosition().add(forward.scale(.65)), 1.2f);
            if (age == 12) {
                // A copy of the current speed and the start tick are saved so that discard can
                // restore them.
                MobEffectInstance old = p.getEffect(MobEffects.SPEED); previousSpeed = old == null ? null : new MobEffectInstance(old); speedStarted = p.level().getGameTime();
                // Takes over speed only when the player has none, a weaker one, or a level-1
                // effect shorter than 70 ticks.
                ownsSpeed = old == null || old.getAmplifier() < 1 || old.getAmplifier() == 1 && old.getDuration() < 70;
                if (ownsSpeed) p.addEffect(new MobEffectInstance(MobEffects.SPEED, 70, 1));
                // Absorbs the bananas still unspent.
                anchors.addAll(consume(2));
            }
            for (Vec3 at : anchors) { mark(at, "gold", 2.4);
                // From age 18 to 31, three shots spread out from each banana point at 0.25 per
                // tick.
                if (age >= 18 && age < 32) for (int i = 0; i < 3; i++) { Vec3 end = at.add(BossAttacks.fan(forward, i * Math.PI * 2 / 3).scale((age - 17) * .25)); model("acid", end, .8f); area(end, 1.2, 6, hits); }
            }
            if (age > 82) dead = true;
        }

        void boxing() {
            // Three punches release at ages 12, 24 and 38. Each fist travels over the 5 ticks
            // before its release.
            int phase = age < 22 ? 0 : age < 36 ? 1 : 2, release = phase == 0 ? 12 : phase == 1 ? 24 : 38;
            Vec3 base = p.position().add(0, 1.6, 0), end = base.add(forward.scale(phase == 2 ? 3 : 4));
            Vec3 fist = base.add(right.scale(phase == 0 ? -1.5 : 1.5)).lerp(end, Math.clamp((age - release + 5) / 5.0, 0, 1));
            if (phase == 2) fist = fist.add(0, Math.max(0, age - 38) * .3, 0);
            art("dr_mech_fist", fist, forward, 2.3f, 2.3f, 2.3f, phase == 2 ? 1.1f : 0);
            // chill counts earlier jabs per entity. The uppercut deals 7 plus 2 per jab plus
            // charge; for example, two jabs and charge 10 deal 21.
            if (age == release) for (LivingEntity e : near(end, 2.5)) { int combo = chill.getOrDefault(e.getUUID(), 0); hurt(e, phase == 2 ? 7 + combo * 2 + charge : 5, new HashSet<>()); chill.put(e.getUUID(), combo + 1); if (phase == 2) push(e, new Vec3(0, .8, 0)); }
            if (age > 50) dead = true;
        }

        void rocket() {
            // From age 12 to 18 the player sidesteps 0.55 per tick: to the right when sneaking at
            // cast, to the left otherwise.
            if (age >= 12 && age <= 18) moveOwner(p.position().add(right.scale(alternate ? .55 : -.55)));
            for (int side : new int[]{-1, 1}) {
                // The exhaust runs 4 to the side and 4 behind, from origin at body height.
                Vec3 a = origin.add(0, 1, 0), b = a.add(right.scale(side * 4)).subtract(forward.scale(4));
                model("engine", p.position().add(right.scale(side)).add(0, 1.3, 0), 1.6f); line(a, b, "gold", age < 28 ? .06f : .4f);
                if (age >= 12 && age <= 18) area(p.position().add(right.scale(side)).add(0, 1.3, 0), 2.3, 6, hits);
                if (age == 28) damageBand(a, b, .7, 8, new HashSet<>());
            }
            if (age > 38) dead = true;
        }

        void parry() {
            if (age < 38) { model("mech_fist", p.position().add(forward.scale(1.2)).add(0, 1.3, 0), 2f); mark(p.position().add(0, 1, 0), "gold", 1.4); }
            else if (triggered) model("diamond", p.getEyePosition().add(0, .3, 0), .45f);
            else dead = true;
        }

        void finalFrame() {
            // t runs from 0 to 4 over ages 12 to 48, one unit per side of an 8 by 6 rectangle.
            double t = Math.clamp((age - 12) / 36.0, 0, 1) * 4;
            Vec3[] corners = {field.add(right.scale(-4)).subtract(forward.scale(3)), field.add(right.scale(4)).subtract(forward.scale(3)),
                    field.add(right.scale(4)).add(forward.scale(3)), field.add(right.scale(-4)).add(forward.scale(3))};
            int leg = Math.min(3, (int) t); Vec3 a = corners[leg], b = corners[(leg + 1) % 4]; Vec3 at = BossAttacks.clipped(p, a, a.lerp(b, t - leg));
            for (int i = 0; i < 4; i++) line(corners[i], corners[(i + 1) % 4], "gold", .08f);
            // Even sides use hits and odd sides use returns.
            model("mech_fist", at, 2.8f); if (age >= 12) area(at, 1.8, 10, leg % 2 == 0 ? hits : returns);
            // Both sets are cleared at age 30, the start of side 2, and again at 48.
            if (age == 30 || age == 48) { hits.clear(); returns.clear(); }
            if (age > 56) dead = true;
        }

        void bigShot() {
            // Charges from age 4 to 30 while growing from 0.3 to 2.1 in size.
            Vec3 muzzle = p.getEyePosition().add(aim.scale(.9)); double t = Math.clamp((age - 4) / 26.0, 0, 1);
            if (age < 30) { model("bigshot", muzzle, (float) (.3 + t * 1.8)); line(muzzle, lockPoint(), "gold", .07f); }
            else {
                // Launches once at age 30, at 1.2 per tick toward the lock point.
                if (age == 30) { position = muzzle; velocity = lockPoint().subtract(muzzle).normalize().scale(1.2); }
                Vec3 old = position, proposed = position.add(velocity); position = BossAttacks.clipped(p, old, proposed);
                model("bigshot", position, 2.2f); line(old, position, "gold", .4f); damageBand(old, position, .7, 12, hits);
                // Stops after hitting three targets, or when clipping shortened the step by more
                // than 0.1, meaning it struck a block.
                if (hits.size() >= 3 || position.distanceToSqr(proposed) > .01) dead = true;
            }
            if (age > 60) dead = true;
        }

        void strings() {
            List<LivingEntity> group = locked(); if (group.isEmpty()) model("pipis", field, 1f);
            for (LivingEntity e : group) {
                Vec3 at = e.getBoundingBox().getCenter(); line(at.add(0, 5, 0), at, "green", .1f); model("hook", at.add(0, 1, 0), .65f);
                // A light hit at age 12, then at age 42 a heavier hit with a 0.8 drag toward the
                // field.
                if (age == 12) hurt(e, 3, hits); if (age == 42) { hurt(e, 5, new HashSet<>()); slide(e, field.subtract(e.position()), .8); }
            }
            if (age > 76) dead = true;
        }

        void pipis() {
            for (int i = 0; i < anchors.size(); i++) {
                Vec3 at = anchors.get(i).add(0, -.4, 0);
                if (used.contains(i)) continue; model("pipis", at, 1.05f);
                // Once anything comes within 2.2 from age 12 on, the pipis becomes a moving track.
                if (age >= 12 && !near(at, 2.2).isEmpty()) { used.add(i); tracks.add(at); }
            }
            for (int i = 0; i < tracks.size(); i++) {
                Vec3 at = tracks.get(i);
                // Crawls 0.16 per tick toward the lock point on the flat, clipped at blocks.
                Vec3 next = BossAttacks.clipped(p, at, at.add(lockPoint().subtract(at).multiply(1, 0, 1).normalize().scale(.16)));
                tracks.set(i, next); art("dr_spam_head", next.add(0, Math.abs(Math.sin(age * .22 + i)) * .6, 0), forward, .9f, .9f, .9f, 0);
                if (age % 18 == 0) area(next, 1.5, 5, new HashSet<>());
            }
        }

        void refund() {
            // At age 20, takes the unspent pipis. Without sneak it heals 3 per pipis, capped at 8:
            // two give 6 and three give 8.
            if (age == 20) { anchors.addAll(consume(2)); stored = anchors.size(); if (!alternate) p.heal(Math.min(8, stored * 3)); }
            model(alternate ? "pipis" : "heart", p.getEyePosition().add(forward), 1.1f);
            for (Vec3 at : anchors) { line(at, p.getEyePosition(), alternate ? "gold" : "pink", .2f); model(alternate ? "bigshot" : "heart", at, 1.6f);
                // With sneak, each taken point pulses once at age 22.
                if (alternate && age == 22) pulse(at, 3, 9);
            }
            if (age > 32) dead = true;
        }

        void spotlight() {
            Vec3 target = lockPoint(), light = field.add(0, 4, 0); model("spotlight", light, 1.6f);
            // The patch sways up to 1 block either side of the target.
            double angle = Math.sin(age * .11) * .5; Vec3 patch = target.add(right.scale(angle * 2));
            mark(patch, "gold", 1.8); line(light, patch, "gold", .2f);
            // Every 10 ticks from age 20, each entity hit adds 1 energy, capped at 12; vote later
            // claims it.
            if (age >= 12 && age % 10 == 0) for (LivingEntity e : near(patch, 2)) { hurt(e, 3, new HashSet<>()); energy = Math.min(12, energy + 1); }
            if (age > 88) dead = true;
        }

        void channelHop() {
            // Records the start point as decoy and hops 6 ahead only if the line of sight is
            // clear.
            if (age == 12) { decoy = p.position(); Vec3 to = origin.add(forward.scale(6)); if (clear(p.getEyePosition(), to.add(0, p.getEyeHeight(), 0))) moveOwner(to); }
            Vec3 a = decoy == null ? origin : decoy, b = p.position();
            model("tv_portal", a.add(0, 1, 0), 1.8f); model("tv_portal", b.add(0, 1, 0), 1.8f);
            line(a.add(0, 1, 0), b.add(0, 1, 0), "white", .3f);
            if (age == 18) damageBand(a.add(0, 1, 0), b.add(0, 1, 0), .5, 6, hits);
            if (age > 30) dead = true;
        }

        void commercial() {
            for (int i = 0; i < 3; i++) {
                double a = i * Math.PI * 2 / 3 + age * .04; Vec3 at = p.position().add(Math.cos(a) * 2, 1.4, Math.sin(a) * 2);
                // Per-ad counters kept in chill under keys built from the ad index.
                int count = chill.getOrDefault(new UUID(0, i), 0);
                // Each ad stops after catching 2 in total, and each capture call is limited to the
                // room left.
                if (count < 2) {
                    art("dr_tv_ad", at, forward, 1.6f, 1.6f, 1.6f, (float) Math.sin(age * .05) * .15f);
                    if (age >= 12 && age % 2 == 0) chill.put(new UUID(0, i), count + BossAttacks.capture(p, at, 1.15, 2 - count).size());
                }
            }
            if (age > 74) dead = true;
        }

        void vote() {
            // At age 10, takes the energy of spotlight scenes and discards them.
            if (age == 10) for (Scene other : owned(role, 0)) { energy += other.energy; other.discard(); }
            int beat = Math.max(0, (age - 18) / 12);
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                // The hot pattern rotates every 12 ticks: even columns, then even rows, then every
                // third diagonal.
                boolean hot = beat % 3 == 0 ? x % 2 == 0 : beat % 3 == 1 ? z % 2 == 0 : Math.floorMod(x + z, 3) == 0;
                Vec3 at = field.add(right.scale(x * 1.35)).add(forward.scale(z * 1.35)).add(0, -.75, 0);
                art(hot ? "dr_tv_hot" : "dr_tv_cold", at, forward, 1.2f, .12f, 1.2f, 0);
                // Damage is 4 plus half of energy, with energy capped at 8; for example, energy 6
                // deals 7.
                if (hot && age >= 18 && (age - 18) % 12 == 0) area(at.add(0, .6, 0), .9, 4 + Math.min(8, energy) * .5f, new HashSet<>());
            }
            if (age > 64) dead = true;
        }

        void rend() {
            for (int i = 0; i < 2; i++) {
                Vec3 a = field.add(right.scale(-3)).add(0, i == 0 ? -.4 : 1, 0), b = field.add(right.scale(3)).add(0, i == 0 ? 1 : -.4, 0);
                line(a, b, "pink", age < 12 + i * 14 ? .05f : .35f); model("void_sword", a, 1.4f);
                // The two crossing cuts land at ages 12 and 26.
                if (age == 12 + i * 14) damageBand(a, b, .6, 9, new HashSet<>());
                // Every 20 ticks after age 30, weaker hits follow until the scene's life ends or
                // another ability claims it.
                if (age > 30 && age % 20 == 0) damageBand(a, b, .22, 3, new HashSet<>());
            }
        }

        void tunnel() {
            for (int frame = 0; frame < 3; frame++) {
                // Frame f is active from age 4+12f to 36+12f and advances 0.35 per tick once local
                // time reaches 0.
                int local = age - 14 - frame * 12; if (local < -10 || local > 22) continue;
                Vec3 at = field.add(forward.scale(-4 + Math.max(0, local) * .35));
                for (int side : new int[]{-1, 1}) for (int row = 0; row < 3; row++) {
                    // Leaves one gap per frame: right row 0, then left row 1, then right row 2.
                    if (side == (frame % 2 == 0 ? 1 : -1) && row == frame % 3) continue;
                    Vec3 sword = at.add(right.scale(side * 2.4)).add(0, row * 1.15 - .7, 0);
                    art("dr_void_sword", sword, forward, 1.4f, 1.4f, 1.4f, side * .8f);
                    if (local >= 0) area(sword, .8, 7, frame == 1 ? returns : hits);
                }
            }
            if (age > 64) dead = true;
        }

        void riftStep() {
            if (age == 12) {
                // Targets 1 block short of the first rend's field, or 4 ahead if no rend exists.
                // Every rend is discarded.
                List<Scene> rifts = owned(role, 0); Vec3 dest = rifts.isEmpty() ? origin.add(forward.scale(4)) : rifts.get(0).field.add(forward.scale(-1));
                decoy = p.position();
                // The move keeps origin's height.
                if (clear(p.getEyePosition(), dest.add(0, p.getEyeHeight(), 0))) moveOwner(new Vec3(dest.x, origin.y, dest.z));
                for (Scene other : rifts) other.discard();
                pulse(p.position().add(0, 1, 0), 2.7, 7);
            }
            model("knight_echo", decoy == null ? origin.add(0, 1, 0) : decoy.add(0, 1, 0), 1.2f);
            line(origin.add(0, 1, 0), p.getEyePosition(), "pink", .2f);
            if (age > 30) dead = true;
        }

        void afterimages() {
            if (age == 8) {
                // Copies rend fields without discarding them, and reverses the list order.
                for (Scene other : owned(role, 0)) anchors.add(other.field); Collections.reverse(anchors);
                if (anchors.isEmpty()) for (int i = 0; i < 3; i++) anchors.add(field.add(right.scale((i - 1) * 2.5)));
            }
            for (int i = 0; i < Math.min(3, anchors.size()); i++) {
                // Up to three cuts, each 6 wide along the right axis, at ages 20, 34 and 48.
                Vec3 at = anchors.get(i); int cut = 20 + i * 14;
                model("knight_echo", at, 1.5f); mark(at, "pink", 2.2);
                if (age == cut) damageBand(at.subtract(right.scale(3)), at.add(right.scale(3)), .75, 10, new HashSet<>());
            }
            if (age > 64) dead = true;
        }

        void palm() {
            // The palm drops from 2 high over the first 16 ticks. From age 32 it sweeps from -4 to
            // +4 at 0.7 per tick.
            Vec3 at = field.add(right.scale(age < 32 ? -4 : Math.min(4, -4 + (age - 32) * .7))).add(0, age < 16 ? Math.max(0, 2 - age * .12) : 0, 0);
            model("titan_palm", at, 3.5f); mark(field, "white", 4);
            // The push applies only when hurt reports a hit.
            if (age >= 32 && age <= 44) for (LivingEntity e : near(at, 2)) if (hurt(e, 12, hits)) push(e, right.scale(.8));
            if (age > 52) dead = true;
        }

        void prism() {
            Vec3 eye = field.add(0, 3, 0); model("titan_eye", eye, 2.4f);
            for (int i = 0; i < 3; i++) {
                Vec3 lens = field.add(right.scale((i - 1) * 3.4)).add(0, 1, 0), end = lens.add(forward.scale(6));
                model("lens", lens, 1.3f); line(eye, lens, "white", age < 28 ? .04f : .34f); line(lens, end, "white", age < 28 ? .04f : .34f);
                // Both beams of each lens fire at ages 28, 42 and 54.
                if (age == 28 || age == 42 || age == 54) { damageBand(eye, lens, .35, 8, new HashSet<>()); damageBand(lens, end, .35, 8, new HashSet<>()); }
            }
            if (age > 64) dead = true;
        }

        void spawnCluster() {
            for (int i = 0; i < anchors.size(); i++) if (!used.contains(i)) {
                Vec3 at = anchors.get(i); model(age < 24 ? "cocoon" : "titan_spawn", at, age < 24 ? 1.3f : 1.7f);
                // Cocoons hatch at age 24 and then strike every 18 ticks from 36.
                if (age >= 24 && age % 18 == 0) for (LivingEntity e : near(at, 2.5)) { hurt(e, 5, new HashSet<>()); slow(e, 18, 1); }
            }
        }

        void constellation() {
            // Takes spawn cluster's unspent points, or else builds a triangle of radius 3.
            if (age == 10) { anchors.addAll(consume(2)); if (anchors.isEmpty()) for (int i = 0; i < 3; i++) anchors.add(field.add(BossAttacks.fan(forward, i * Math.PI * 2 / 3).scale(3))); }
            for (int i = 0; i < anchors.size(); i++) {
                // Edges join each point to the next and wrap around.
                Vec3 a = anchors.get(i), b = anchors.get((i + 1) % anchors.size()); model("titan_eye", a, 1.1f); line(a, b, "white", age < 30 ? .05f : .34f);
                if (age == 30 || age == 46) damageBand(a, b, .5, 8, new HashSet<>());
            }
            if (age >= 50) { model("titan_eye", field, 2.6f); if (age == 58) pulse(field, 4, 12); }
            if (age > 68) dead = true;
        }

        void hammer() {
            // The hammer drops about 4 blocks and lands at age 18.
            Vec3 at = field.add(0, Math.max(0, (18 - age) * .22), 0); art("dr_hammer", at, forward, 2.1f, 2.1f, 2.1f, (float) Math.clamp((age - 10) * .15, 0, 1.6));
            mark(field, "gold", 2);
            for (int i = 0; i < 5; i++) {
                // Five impacts 4 ticks apart along the forward line, 1.6 apart starting 2 ahead.
                // Spots with no surface are skipped.
                int impact = 18 + i * 4; Vec3 spot = origin.add(forward.scale(2 + i * 1.6));
                Vec3 floor = AttackGeometry.surface(p, spot, 0, .2);
                if (floor == null) continue;
                spot = floor.add(0, .6, 0);
                if (age >= impact - 6 && age <= impact + 8) model("crack", spot, 1.6f);
                // Damage is 6 plus charge, with charge capped at 8.
                if (age == impact) pulse(spot, 1.6, 6 + Math.min(8, charge));
            }
            if (age > 48) dead = true;
        }

        void anvil() {
            if (age < 12) { model("anvil", position, 1.3f); return; }
            Vec3 next = position.add(velocity), end = BossAttacks.clipped(p, position, next);
            if (end.distanceToSqr(next) > .01) {
                // On a block hit, x is flipped if the x step alone is blocked, otherwise z is
                // flipped. stored counts the bounces, and the fourth one ends the scene.
                boolean wallX = !clear(position, position.add(velocity.x, 0, 0));
                velocity = new Vec3(wallX ? -velocity.x : velocity.x, velocity.y, wallX ? velocity.z : -velocity.z); stored++;
            }
            // A 0.04 nudge along the new heading keeps the anvil off the wall.
            model("anvil", end, 1.6f); damageBand(position, end, .6, 8, hits); position = end.add(velocity.normalize().scale(.04));
            if (stored > 3 || age > 62) dead = true;
        }

        void aegis() {
            Vec3 at = p.position().add(forward.scale(1.1)).add(0, 1.1, 0);
            if (age < 42) { model("forge_shield", at, 1.8f);
                // Captures every 2 ticks from age 12, up to 6 in total. Each capture adds 2
                // charge, capped at 8.
                if (age >= 12 && age % 2 == 0) { int caught = BossAttacks.capture(p, at, 1.5, Math.max(0, 6 - stored)).size(); stored += caught; charge = Math.min(8, charge + caught * 2); }
            } else if (charge > 0) model("hammer", p.getEyePosition().add(forward.scale(.6)), .6f); else dead = true;
        }

        void bells() {
            for (int i = 0; i < 3; i++) {
                // Bells ring 16 ticks apart from age 16, with their bands alternating low and
                // high.
                Vec3 at = field.add(right.scale((i - 1) * 3)); int ring = 16 + i * 16; double height = i % 2 == 0 ? .4 : 1.7;
                model("justice_bell", at.add(0, 3, 0), 1.5f); Vec3 a = at.subtract(right.scale(2.2)).add(0, height - 1, 0), b = at.add(right.scale(2.2)).add(0, height - 1, 0);
                line(a, b, "gold", age < ring ? .04f : .35f); if (age == ring) damageBand(a, b, .4, 8, new HashSet<>());
            }
            if (age > 60) dead = true;
        }

        void fold() {
            // Leaves the decoy at the old spot and steps the player 3 back.
            if (age == 12) { decoy = p.position().add(0, 1, 0); moveOwner(p.position().subtract(forward.scale(3))); }
            Vec3 at = decoy == null ? origin.add(0, 1, 0) : decoy;
            art("dr_mantle", at, forward, 1.7f, .35f, 1.7f, 0); mark(at, "pink", 2.5);
            // The slow applies only when the hurt lands.
            if (age >= 12 && age < 52) for (LivingEntity e : near(at, 2.5)) if (hurt(e, 6, hits)) slow(e, 30, 2);
            if (age > 60) dead = true;
        }

        void feathers() {
            for (int i = 0; i < anchors.size(); i++) {
                Vec3 at = anchors.get(i), b = anchors.get((i + 1) % anchors.size()); model("feather", at, 1.4f);
                // Each edge goes live and fires 14 ticks after the previous one, from age 14.
                line(at, b, "pink", age < 14 + i * 14 ? .04f : .2f);
                if (age == 14 + i * 14) damageBand(at, b, .55, 7, new HashSet<>());
            }
        }

        void countershade() {
            Vec3 at = decoy == null ? p.position().add(0, 1, 0) : decoy; model("mantle", at, 1.2f); mark(at, "pink", 1.8);
            // A caught hit pulses once, at age 26 or later, for 5 plus charge; otherwise the scene
            // ends after 38.
            if (triggered && age >= 26) { pulse(at, 3, 5 + charge); dead = true; }
            if (!triggered && age > 38) dead = true;
        }

        void loom() {
            if (age == 8) { anchors.addAll(consume(1)); if (anchors.isEmpty()) for (int i = 0; i < 3; i++) anchors.add(field.add(BossAttacks.fan(forward, i * Math.PI * 2 / 3).scale(2.5))); }
            // From age 28 the edges draw in toward the field, stopping at 80% of the way (reached
            // at age 48).
            double close = Math.clamp((age - 28) / 25.0, 0, .8);
            for (int i = 0; i < anchors.size(); i++) {
                Vec3 a = anchors.get(i).lerp(field, close), b = anchors.get((i + 1) % anchors.size()).lerp(field, close);
                model("feather", a, 1); line(a, b, "pink", .25f);
                // Every 14 ticks, each edge bands and slows entities near its leading point.
                if (age >= 14 && age % 14 == 0) { damageBand(a, b, .4, 6, new HashSet<>()); for (LivingEntity e : near(a, 1.2)) slow(e, 25, 2); }
            }
            if (age > 64) dead = true;
        }

        List<Vec3> pinkOrigins() {
            List<Vec3> out = new ArrayList<>(); out.add(field);
            // Adds the decoy of each live spirit split so that these attacks repeat at every
            // ghost.
            for (Scene ghost : owned(36, 1)) if (ghost.decoy != null) out.add(ghost.decoy);
            return out;
        }

        void doki() {
            for (Vec3 at : pinkOrigins()) {
                float size = 1f + Math.min(12, age) * .04f; model("heart", at.add(0, .5, 0), size); mark(at, "pink", 2.8);
                // On ages 15, 20, 25 and 30, adds the count of nearby entities, capped at 12. The
                // total is shared across all origins.
                if (age >= 14 && age < 34 && age % 5 == 0) energy = Math.min(12, energy + near(at, 3).size());
                if (age == 34) pulse(at, 3, 5 + Math.min(8, energy) * .5f);
            }
            if (age > 46) dead = true;
        }

        void spiritSplit() {
            // Leaves the ghost and moves 5 sideways: to the left if sneaking at cast, otherwise to
            // the right.
            if (age == 12) { decoy = p.position().add(0, 1, 0); moveOwner(p.position().add(right.scale(alternate ? -5 : 5))); }
            Vec3 at = decoy == null ? origin.add(0, 1, 0) : decoy; model("pink_ghost", at.add(0, .15 * Math.sin(age * .1), 0), 1.2f);
            line(at, p.getEyePosition(), "pink", .09f);
            if (age > 130) dead = true;
        }

        void bellRelay() {
            for (Vec3 base : pinkOrigins()) for (int i = 0; i < 3; i++) {
                int ring = 16 + i * 14; Vec3 at = base.add(right.scale((i - 1) * 2)); model("cat_bell", at.add(0, 1.2, 0), 1.1f); mark(at, "gold", 1.6);
                // Each successful hit adds 1 energy, capped at 8; reunion later takes it.
                if (age == ring) for (LivingEntity e : near(at, 2)) if (hurt(e, 5, new HashSet<>())) energy = Math.min(8, energy + 1);
            }
            if (age > 80) dead = true;
        }

        void reunion() {
            // Takes the spirit split decoys and the bell relay energy, falling back to the field.
            if (age == 10) { anchors.addAll(consume(1)); for (Scene bells : owned(36, 2)) { energy += bells.energy; bells.discard(); } if (anchors.isEmpty()) anchors.add(field); }
            Vec3 body = p.position().add(0, 1, 0);
            for (Vec3 start : anchors) for (int i = 0; i < 6; i++) {
                double t = Math.clamp((age - 18) / 24.0, 0, 1);
                Vec3 at = start.lerp(body, t).add(right.scale(Math.sin(t * Math.PI * 2 + i) * .5)).add(0, Math.cos(t * Math.PI * 2 + i) * .5, 0);
                model("heart", at, .7f); line(start, at, i % 2 == 0 ? "pink" : "gold", .1f);
                if (age >= 18 && age < 44) area(at, 1, 5, hits);
            }
            // Heals 2 plus energy, capped at 6; for example, energy 3 heals 5 and the pulse deals
            // 8.
            if (age == 42) { p.heal(Math.min(6, 2 + energy)); pulse(body, 3, 5 + Math.min(8, energy)); }
            if (age > 56) dead = true;
        }
    }
}
