/*
 * Drives the per-tick behavior of fan-role attack scenes, plus a damage hook that lets one ability
 * absorb hits. initialize registers an ALLOW_DAMAGE listener that cancels damage to a player whose
 * own Scene with role 51 and ability 1 is between ticks 8 and 40, has the attacker in front, and
 * has fewer than 4 absorbed. Each Scene builds a FanPerformance when it is created. Every tick,
 * update asks that performance for a Frame of visual parts and strikes, draws the parts clipped to
 * blocks and applies the strikes. It then runs role-specific movement and effects, and finally
 * records target positions in motion so the next tick's strikes can tell moving targets from still
 * ones.
 */
package com.quavano.undertalepowers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

final class FanAttacks {
    private FanAttacks() {
    }

    static void initialize() {
        // Returning true lets the damage happen; returning false cancels it.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Only players hurt by a living attacker are considered, and GENERIC_KILL damage
            // always passes.
            if (!(entity instanceof ServerPlayer player) || source.is(DamageTypes.GENERIC_KILL)
                    || !(source.getEntity() instanceof LivingEntity attacker)) {
                return true;
            }
            for (DistinctAttacks.Node node : BossAttacks.scenes()) {
                if (!(node instanceof Scene scene) || !scene.valid() || scene.p != player || scene.role != 51
                        || scene.ability != 1 || scene.age < 8 || scene.age > 40 || scene.stored >= 4
                        || !BossAttacks.canHit(player, attacker)) {
                    continue;
                }
                // The y component is dropped before normalizing, so only the horizontal bearing
                // counts; a dot product above 0.2 puts the attacker within about 78 degrees of the
                // scene's forward.
                Vec3 direction = attacker.position().subtract(player.position()).multiply(1, 0, 1).normalize();
                if (direction.dot(scene.forward) > 0.2) {
                    // The first matching scene absorbs the hit; once stored reaches 4 the scene is
                    // skipped and damage goes through.
                    scene.stored++;
                    return false;
                }
            }
            return true;
        });
    }

    static final class Scene extends DistinctAttacks.Node {
        final int role, phase;
        final FanKit kit;
        final Vec3 field;
        final FanPerformance performance;
        /**
         * Holds each target's position at the moment gravity caught it, used as the lift base and
         * as a leash anchor.
         */
        final Map<UUID, Vec3> gravityOrigins = new HashMap<>();
        /**
         * One set per strike group, 32 groups; contact skips anyone already in the group's set,
         * and the set is handed to hurt.
         */
        final List<Set<UUID>> struck = new ArrayList<>();
        /**
         * Target positions recorded at the end of the previous update, which contact compares
         * against to detect movement.
         */
        final Map<UUID, Vec3> motion = new HashMap<>();

        Scene(ServerPlayer player, BossAttacks.State state, BossAttacks.Cast cast) {
            super(player, state, cast);
            role = state.kit.role;
            kit = FanKit.of(role);
            // A negative phase from FanForms is treated as phase 0.
            phase = Math.max(0, FanForms.phase(player));
            life = state.kit.duration(ability) + 2;
            Vec3 ground = AttackGeometry.surface(player, center, 0, 0.22);
            // The field sits 0.02 above the surface found under center, or at the player's feet
            // height if no surface is found.
            field = new Vec3(center.x, ground == null ? player.getY() : ground.y + 0.02, center.z);
            performance = new FanPerformance(role, phase, ability, origin, field, forward, right);
            for (int i = 0; i < 32; i++) {
                struck.add(new HashSet<>());
            }
        }

        @Override
        Quaternionf itemRotation() {
            return new Quaternionf().rotationY((float) Math.PI);
        }

        @Override
        void update() {
            // Glides the owner 6 blocks forward over ticks 10 to 66 along a 0.3-high arc, and
            // sneaking holds it still; at age 38, progress is 0.5, giving 3 blocks forward and 0.3
            // up.
            if (role == 51 && ability == 0 && age >= 10 && age <= 66 && !p.isShiftKeyDown()) {
                double progress = Math.clamp((age - 10) / 56D, 0, 1);
                moveOwner(origin.add(forward.scale(6 * progress)).add(0, Math.sin(progress * Math.PI) * 0.3, 0));
            }
            // Role 49 lunges the owner 0.8 forward on each release tick of ability 0.
            if (role == 49 && ability == 0 && Arrays.stream(kit.releases(0)).anyMatch(tick -> age == tick)) {
                moveOwner(p.position().add(forward.scale(0.8)));
            }
            if (role == 51 && ability == 1 && age >= 8 && age <= 40) {
                // Asks capture for at most 4 - stored items within 1.8 of a point 1.25 ahead at
                // chest height, and adds the count with a cap of 4.
                stored = Math.min(4, stored + BossAttacks.capture(p, p.position().add(forward.scale(1.25)).add(0, 1, 0), 1.8, 4 - stored).size());
            }
            if (role == 47 && ability == 2) {
                gravity();
            }
            // stored is passed in, so absorbed hits change what the frame draws and strikes.
            FanPerformance.Frame frame = performance.frame(age, p.position(), lockPoint(), stored);
            for (FanPerformance.Part part : frame.parts()) {
                if (part.end() != null) {
                    // Segment parts are clipped against blocks; results shorter than 0.01 are not
                    // drawn, and the clipped length becomes the model's z scale.
                    Vec3 end = BossAttacks.clipped(p, part.at(), part.end());
                    Vec3 segment = end.subtract(part.at());
                    if (segment.lengthSqr() > 1e-4) {
                        art(part.model(), part.at(), segment.normalize(), part.x(), part.y(),
                                (float) segment.length(), part.spin());
                    }
                } else {
                    art(part.model(), part.at(), part.direction(), part.x(), part.y(), part.z(), part.spin());
                }
            }
            for (FanPerformance.Strike strike : frame.strikes()) {
                contact(strike);
            }
            // During ticks 24 to 35, locked targets are pulled toward the field centre by up to
            // 0.2 per tick.
            if (role == 50 && ability == 1 && phase == 0 && age >= 24 && age < 36) {
                for (LivingEntity inside : locked()) {
                    targetMove(inside, field.add(0, 0.1, 0), 0.2);
                }
            }
            // At tick 116, locked targets hit by any strike group get Weakness for 40 ticks, and
            // players among them are also silenced for 20.
            if (role == 50 && ability == 3 && age == 116) {
                for (LivingEntity inside : locked()) {
                    if (struck.stream().anyMatch(set -> set.contains(inside.getUUID()))) {
                        inside.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0), p);
                        if (inside instanceof ServerPlayer disrupted) {
                            AbilityDisruption.silence(disrupted, 20);
                        }
                    }
                }
            }
            // Plays one sound per release tick of the current ability; pitch is 1.4 for role 48,
            // 0.7 for role 49 and 1 otherwise.
            for (int tick : kit.releases(ability)) {
                if (age == tick) {
                    p.level().playSound(null, p.blockPosition(), role == 50 ? SoundEvents.PLAYER_ATTACK_SWEEP
                            : role == 51 && ability == 2 ? SoundEvents.IRON_GOLEM_ATTACK : SoundEvents.EVOKER_CAST_SPELL,
                            SoundSource.PLAYERS, 0.4F, role == 48 ? 1.4F : role == 49 ? 0.7F : 1);
                }
            }
            // Runs after the strikes, so during the next tick motion still holds this tick's
            // positions; it covers hittable targets within 30 blocks.
            for (LivingEntity inside : state.level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(30))) {
                if (BossAttacks.canHit(p, inside)) {
                    motion.put(inside.getUUID(), inside.position());
                }
            }
        }

        void gravity() {
            // At tick 18, up to 3 targets nearest the field within 4.5 of a point 1 above it are
            // captured, marked and slowed.
            if (age == 18) {
                for (LivingEntity inside : near(field.add(0, 1, 0), 4.5).stream()
                        .sorted(Comparator.comparingDouble(e -> e.position().distanceToSqr(field)))
                        .limit(3).toList()) {
                    gravityOrigins.put(inside.getUUID(), inside.position());
                    performance.soulMarks.add(inside.position());
                    slow(inside, 14, 0);
                }
            }
            // The hold ends at tick 38, 62 or 82 for phase 0, 1 or 2 and above.
            if (age < 18 || age > (phase == 0 ? 38 : phase == 1 ? 62 : 82)) {
                return;
            }
            for (Map.Entry<UUID, Vec3> entry : gravityOrigins.entrySet()) {
                Entity loaded = state.level.getEntity(entry.getKey());
                // Skips targets that are unloaded, not hittable, out of the owner's line of sight,
                // or more than about 4.47 blocks (squared distance 20) horizontally from where
                // they were caught.
                if (!(loaded instanceof LivingEntity inside) || !BossAttacks.canHit(p, inside)
                        || !clear(p.getEyePosition(), inside.getBoundingBox().getCenter())
                        || inside.position().subtract(entry.getValue()).horizontalDistanceSqr() >= 20) {
                    continue;
                }
                // Lifts the target above its capture height by LastBreathSequence.lift; on the
                // final tick it may move up to 2.5 instead of 0.4.
                targetMove(inside, new Vec3(inside.getX(),
                                entry.getValue().y + LastBreathSequence.lift(phase, age), inside.getZ()),
                        age == (phase == 0 ? 38 : phase == 1 ? 62 : 82) ? 2.5 : 0.4);
                // Velocity is zeroed and fall distance reset, so the hold builds no falling speed
                // or fall distance.
                inside.setDeltaMovement(Vec3.ZERO);
                inside.resetFallDistance();
            }
        }

        void contact(FanPerformance.Strike strike) {
            // A strike whose start the owner's eye cannot see does nothing at all.
            if (!clear(p.getEyePosition(), strike.from())) {
                return;
            }
            Vec3 to = BossAttacks.clipped(p, strike.from(), strike.to());
            Set<UUID> seen = struck.get(strike.group());
            // A broad box query, followed by an exact touches test using the same radius.
            for (LivingEntity inside : state.level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(strike.from(), to).inflate(strike.radius()))) {
                if (!BossAttacks.canHit(p, inside) || seen.contains(inside.getUUID())
                        || !AttackGeometry.touches(inside.getBoundingBox().inflate(strike.radius()), strike.from(), to)) {
                    continue;
                }
                Vec3 previous = motion.get(inside.getUUID());
                // Counts as moving if the target moved more than 0.01 since the last record or its
                // velocity is above 0.02 per tick; color 1 strikes skip still targets, color 2
                // skips moving ones, and other colors hit both.
                boolean moving = previous != null && previous.distanceToSqr(inside.position()) > 1e-4
                        || inside.getDeltaMovement().lengthSqr() > 0.0004;
                if ((strike.color() == 1 && !moving) || (strike.color() == 2 && moving)) {
                    continue;
                }
                boolean landed = hurt(inside, strike.damage(), seen);
                // Role 51 ability 2 pops each target it lands on upward by 0.42.
                if (landed && role == 51 && ability == 2) {
                    push(inside, new Vec3(0, 0.42, 0));
                }
            }
        }

        /**
         * Moves in fixed steps of 0.12, or maxDistance or the remaining gap if smaller, for at
         * most 12 substeps, stopping at the first collision or unloaded area. With a 0.4 allowance
         * and a 1-block gap, this gives ceil(0.4 / 0.12) = 4 steps, or 0.48 blocks.
         */
        void targetMove(LivingEntity inside, Vec3 target, double maxDistance) {
            Vec3 delta = target.subtract(inside.position());
            // Gaps under 0.03 are left alone, so targets already at the target point are not
            // nudged.
            if (delta.length() < 0.03) {
                return;
            }
            Vec3 direction = delta.normalize();
            int substeps = Math.min(12, (int) Math.ceil(Math.min(maxDistance, delta.length()) / 0.12));
            // Each step is 0.12 at most; with a 2.5 allowance and a 1-block gap this gives 9 steps
            // of 0.12.
            Vec3 step = direction.scale(Math.min(0.12, Math.min(maxDistance, delta.length())));
            for (int i = 0; i < substeps; i++) {
                AABB next = inside.getBoundingBox().move(step);
                // Stops at the first step into an unloaded or blocked box; the steps already taken
                // are kept.
                if (!BossAttacks.loaded(state.level, next) || !state.level.noBlockCollision(inside, next)) {
                    break;
                }
                inside.teleportTo(inside.getX() + step.x, inside.getY() + step.y, inside.getZ() + step.z);
            }
        }
    }
}
