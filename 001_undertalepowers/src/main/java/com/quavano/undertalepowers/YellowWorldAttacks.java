/*
 * Runs the yellow-role powers on the server. A start call either applies an instant support effect
 * around the caster or registers a timed attack cast, and a per-server tick advances every
 * registered cast. Casts are kept in a static map keyed by player UUID, so a player has at most
 * one cast, and starting a new one replaces the old. Each tick, every cast asks YellowPatterns for
 * hazards at its current age, draws them on a vertical plane in front of the caster, and damages
 * non-friendly living entities that overlap a hazard. A cast ends when its player dies, its
 * player's level belongs to another server, its role entry changes, or it reaches age 136.
 */
package com.quavano.undertalepowers;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class YellowWorldAttacks {
    /**
     * Holds one cast per player UUID. Entries are removed only through clear or clearAll, and both
     * close the cast's effects.
     */
    private static final Map<UUID, Cast> ACTIVE = new HashMap<>();

    private YellowWorldAttacks() {
    }

    /**
     * Returns true when a support effect was applied or an attack cast was registered. Returns
     * false for an invalid role, or when the cast point is too close to the caster.
     */
    static boolean start(ServerPlayer player, int variant) {
        int role = YellowPowers.role(player);
        if (!YellowCatalog.valid(role)) return false;
        if (YellowCatalog.form(role).support(variant)) {
            utility(player, role);
            return true;
        }
        // The look direction is flattened to the horizontal. Looking straight up or down leaves no
        // usable horizontal part, so the squared-length check falls back to +Z.
        Vec3 normal = player.getLookAngle().multiply(1.0, 0.0, 1.0).normalize();
        if (normal.lengthSqr() < 0.5) normal = new Vec3(0.0, 0.0, 1.0);
        // The cast origin is the first obstruction along a 7-block horizontal ray from the eyes.
        Vec3 at = AttackGeometry.clip(player, player.getEyePosition(), player.getEyePosition().add(normal.scale(7.0)));
        // The squared distance 4.0 means 2 blocks. For example, a wall 1.5 blocks ahead gives
        // 2.25, and the attack is refused.
        if (at.distanceToSqr(player.getEyePosition()) < 4.0) {
            player.sendSystemMessage(Component.literal("Find clear space for this attack."), true);
            return false;
        }
        // Clearing before put closes the previous cast's effects. A bare put would replace the
        // cast without closing it.
        clear(player.getUUID());
        ACTIVE.put(player.getUUID(), new Cast(player, variant, at));
        // Pitch rises 0.025 for each role above 52. For example, role 60 gives 0.70 + 8 * 0.025 =
        // 0.90.
        player.level().playSound(null, player.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 0.40F, 0.70F + (role - 52) * 0.025F);
        return true;
    }

    private static void utility(ServerPlayer player, int role) {
        // The caster passes its own predicate, so ally-based roles always affect the caster too,
        // even with no allies nearby.
        List<ServerPlayer> allies = player.level().getEntitiesOfClass(ServerPlayer.class, player.getBoundingBox().inflate(9.0), candidate -> candidate == player || Allies.explicit(player, candidate));
        switch (role) {
            case 54 -> {
                for (ServerPlayer ally : allies) {
                    YellowPowers.ward(ally, 6.0F, 12.0F, 200);
                    ally.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100, 0));
                }
            }
            case 55 -> {
                for (ServerPlayer ally : allies) {
                    ally.heal(4.0F);
                    ally.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 100, 0));
                }
            }
            case 56 -> {
                for (var mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(8.0))) {
                    if (!Allies.friendly(player, mob)) {
                        mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 90, 4));
                        mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 90, 1));
                    }
                }
            }
            case 57 -> {
                player.heal(5.0F);
                player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100, 1));
                player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
            }
            case 58 -> {
                player.heal(7.0F);
                player.removeEffect(MobEffects.POISON);
                player.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 160, 1));
            }
            case 60 -> {
                var mobs = player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(8.0), candidate -> !Allies.friendly(player, candidate));
                mobs.sort(Comparator.comparingDouble(player::distanceToSqr));
                // Nearer mobs are slowed for a shorter time than farther ones.
                int i = 0;
                // Only the five nearest mobs are affected, because the list is sorted by distance.
                // Since i counts up, the slowness durations run 40, 60, 80, 100 and 120 ticks.
                for (var mob : mobs.stream().limit(5L).toList()) {
                    mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40 + i++ * 20, 3));
                    mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0));
                }
            }
            case 61 -> {
                for (ServerPlayer ally : allies) {
                    ally.addEffect(new MobEffectInstance(MobEffects.SPEED, 120, 1));
                    ally.heal(2.0F);
                }
            }
            case 62 -> {
                player.addEffect(new MobEffectInstance(MobEffects.SPEED, 120, 2));
                player.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 120, 0));
            }
            case 63 -> {
                for (ServerPlayer ally : allies) {
                    ally.heal(5.0F);
                    ally.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 0));
                }
            }
            case 64 -> {
                YellowPowers.ward(player, 8.0F, 14.0F, 200);
                player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 180, 0));
            }
            case 65 -> {
                player.heal(5.0F);
                player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 160, 0));
            }
            case 66 -> {
                player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 100, 1));
                for (var mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(16.0))) {
                    if (!Allies.friendly(player, mob)) mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0));
                }
            }
            case 67 -> {
                YellowPowers.ward(player, 7.0F, 12.0F, 200);
                player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100, 0));
            }
            case 68 -> {
                for (ServerPlayer ally : allies) {
                    ally.clearFire();
                    ally.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 160, 0));
                }
                for (var mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(8.0))) {
                    if (!Allies.friendly(player, mob) && mob.isOnFire()) {
                        mob.clearFire();
                        mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100, 2));
                    }
                }
            }
            case 69 -> {
                // Feet position at the first obstruction along the look ray.
                Vec3 from = player.position();
                Vec3 to = AttackGeometry.clip(player, player.getEyePosition(), player.getEyePosition().add(player.getLookAngle().scale(10.0))).add(0.0, -player.getEyeHeight(), 0.0);
                // The bounding box is shifted by the same offset as the feet. The teleport happens
                // only if that box hits no blocks and AttackGeometry.loaded accepts it.
                var box = player.getBoundingBox().move(to.subtract(from));
                if (player.level().noBlockCollision(player, box) && AttackGeometry.loaded(player.level(), box)) {
                    player.teleportTo(to.x, to.y, to.z);
                    player.resetFallDistance();
                } else {
                    player.sendSystemMessage(Component.literal("The rift is blocked."), true);
                }
            }
            case 70 -> {
                for (ServerPlayer ally : allies) {
                    ally.removeEffect(MobEffects.SLOWNESS);
                    ally.removeEffect(MobEffects.WEAKNESS);
                    ally.removeEffect(MobEffects.LEVITATION);
                    YellowPowers.ward(ally, 4.0F, 10.0F, 200);
                }
            }
            case 71 -> {
                // The target point is 3 blocks behind the caster along the flattened look. If the
                // shifted box collides, nothing moves and no message is sent, but the sound and
                // particles below still play.
                Vec3 to = player.position().subtract(player.getLookAngle().multiply(1.0, 0.0, 1.0).normalize().scale(3.0));
                if (player.level().noBlockCollision(player, player.getBoundingBox().move(to.subtract(player.position())))) {
                    player.teleportTo(to.x, to.y, to.z);
                    player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 40, 0));
                }
            }
            default -> player.heal(2.0F);
        }
        // Roles 61 to 63 use the note-block pling. Every other role, including the default, uses
        // the amethyst chime.
        player.level().playSound(null, player.blockPosition(), role == 61 || role == 62 || role == 63 ? SoundEvents.NOTE_BLOCK_PLING.value() : SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.55F, 1.2F);
        // The mask keeps only the low 24 bits of the form's colour. Thirty particles are spread
        // 0.8 blocks around a point 1 block above the feet.
        player.level().sendParticles(new DustParticleOptions(YellowCatalog.form(role).color() & 0xffffff, 1.0F), player.getX(), player.getY() + 1.0, player.getZ(), 30, 0.8, 0.8, 0.8, 0.0);
    }

    static void tick(MinecraftServer server) {
        // Iterating a copy lets clear remove entries from ACTIVE inside the loop.
        for (Cast cast : List.copyOf(ACTIVE.values())) {
            // The cast stores the entry it started under. If YellowPowers.entry now returns a
            // different one, the cast stops. Ages 0 to 135 are processed, 136 ticks in all.
            if (!cast.player.isAlive() || cast.player.level().getServer() != server || !Objects.equals(cast.generation, YellowPowers.entry(cast.player)) || cast.age >= 136) {
                clear(cast.player.getUUID());
                continue;
            }
            // Every model call for this tick is made between begin and end.
            cast.fx.begin();
            long state = 0L;
            // Only role 71 computes a state. It finds the nearest live, non-friendly entity within
            // 9 blocks of the origin and maps its offset to plane coordinates. For example, a
            // target 3 blocks along right and 2 blocks up gives (0.75, 0.25). That point is fed to
            // the trail. Every other role passes state 0.
            if (cast.role == 71) {
                LivingEntity target = cast.player.level().getEntitiesOfClass(LivingEntity.class, new AABB(cast.origin, cast.origin).inflate(9.0), candidate -> candidate != cast.player && !Allies.friendly(cast.player, candidate) && candidate.isAlive()).stream().min(Comparator.comparingDouble(candidate -> candidate.position().distanceToSqr(cast.origin))).orElse(null);
                if (target != null) {
                    Vec3 delta = target.getBoundingBox().getCenter().subtract(cast.origin);
                    state = cast.trail.sample(cast.age, (float) (0.5 + delta.dot(cast.right) / 12.0), (float) (0.5 - delta.y / 8.0));
                }
            }
            // Role, variant and phase are fixed when the cast is created. Only age and state
            // change from tick to tick.
            List<ArenaPatterns.Hazard> hazards = YellowPatterns.hazards(cast.role, cast.variant, cast.phase, cast.age, 31, 0.5F, 0.7F, state);
            // At most 72 hazards are drawn and tested each tick.
            for (ArenaPatterns.Hazard hazard : hazards.stream().limit(72L).toList()) {
                // Hazard coordinates span a 12 x 8 block plane centred on the origin.
                Vec3 at = cast.origin.add(cast.right.scale((hazard.x() - 0.5) * 12.0)).add(0.0, (0.5 - hazard.y()) * 8.0, 0.0);
                String model = hazard.warning() ? "yellow_warning" : spriteModel(hazard.sprite());
                // The yaw is taken from the plane normal so that every model faces along the cast
                // direction.
                float yaw = (float) Math.atan2(-cast.normal.x, cast.normal.z);
                cast.fx.model(model, at, Math.max(0.05F, hazard.w() * 24.0F), Math.max(0.05F, hazard.h() * 16.0F), 0.14F, yaw, 0.0F, -hazard.angle());
                // Warning hazards and rule-3 hazards are drawn but never deal damage.
                if (hazard.warning() || hazard.rule() == 3) continue;
                for (LivingEntity entity : cast.player.level().getEntitiesOfClass(LivingEntity.class, new AABB(cast.origin, cast.origin).inflate(9.0))) {
                    if (entity == cast.player || !entity.isAlive() || Allies.friendly(cast.player, entity)) continue;
                    // Players are hit only when the level allows PvP and the caster may harm them.
                    if (entity instanceof ServerPlayer other && (!cast.player.level().isPvpAllowed() || !cast.player.canHarmPlayer(other))) continue;
                    // Each entity has its own 12-tick cooldown, measured in cast ages. The default
                    // of -100 means the first hit is never blocked. AdventureBossEntity instances
                    // are never hit.
                    if (cast.age - cast.struck.getOrDefault(entity.getUUID(), -100) < 12 || entity instanceof AdventureBossEntity) continue;
                    Vec3 diff = entity.getBoundingBox().getCenter().subtract(cast.origin);
                    // Only entities whose centre lies within 1.3 blocks of the plane, on either
                    // side, are tested.
                    if (Math.abs(diff.dot(cast.normal)) > 1.3) continue;
                    double side = diff.dot(cast.right);
                    double hx = (hazard.x() - 0.5) * 12.0;
                    double hy = (0.5 - hazard.y()) * 8.0;
                    // The hazard centre is clamped into the entity's extent on the plane. This
                    // gives the point of the entity nearest the hazard. For example, hx = 2 with
                    // side = 1.0 and width 0.6 gives nearX = 1.3, and then x = 0.5 + 1.3 / 12 ≈
                    // 0.608.
                    double nearX = Math.clamp(hx, side - entity.getBbWidth() / 2.0F, side + entity.getBbWidth() / 2.0F);
                    double nearY = Math.clamp(hy, entity.getBoundingBox().minY - cast.origin.y, entity.getBoundingBox().maxY - cast.origin.y);
                    float x = (float) (0.5 + nearX / 12.0);
                    float y = (float) (0.5 - nearY / 8.0);
                    // A hit also needs cast.fx.clear to accept the segment from the origin to the
                    // entity's eyes.
                    if (ArenaPatterns.collides(x, y, hazard) && cast.fx.clear(cast.origin, entity.getEyePosition())) {
                        boolean moving = entity.getDeltaMovement().lengthSqr() > 0.003;
                        // Rule 1 skips still entities, and rule 2 skips moving ones. Moving means
                        // a squared velocity above 0.003.
                        if ((hazard.rule() == 1 && !moving) || (hazard.rule() == 2 && moving)) continue;
                        // Resetting the vanilla damage cooldown stops it from absorbing the hit.
                        // The struck map does the rate-limiting here instead.
                        entity.damageCooldownTime = 0;
                        entity.hurtServer(cast.player.level(), cast.player.level().damageSources().indirectMagic(cast.player, cast.player), ArenaCatalog.damage(cast.role, cast.variant, cast.phase) * 1.5F);
                        // The age of this hit is recorded, and the check above reads it for the
                        // cooldown.
                        cast.struck.put(entity.getUUID(), cast.age);
                    }
                }
            }
            cast.fx.end();
            // The age grows after processing, so a cast's first tick runs at age 0.
            cast.age++;
        }
    }

    public static String spriteModel(int sprite) {
        // Out-of-range sprites are clamped. For example, 95 becomes yellow_projectile_80 and -3
        // becomes yellow_projectile_0.
        return "yellow_projectile_" + Math.clamp(sprite, 0, 80);
    }

    static void clear(UUID id) {
        // An id with no cast does nothing.
        Cast cast = ACTIVE.remove(id);
        if (cast != null) cast.close();
    }

    static void clearAll() {
        // Every cast is closed before the map is emptied, so no effects are left behind.
        for (Cast cast : ACTIVE.values()) cast.close();
        ACTIVE.clear();
    }

    /**
     * Holds one attack in progress. It keeps the role, phase and entry taken at start, the origin
     * and the plane's basis vectors, the effect handle, and hit bookkeeping.
     */
    private static final class Cast {
        final ServerPlayer player;
        final int role;
        final int variant;
        final int phase;
        final RoleState.Entry generation;
        final Vec3 origin;
        final Vec3 right;
        final Vec3 normal;
        final AdventureEffects fx;
        /**
         * Maps an entity UUID to the cast age at which it was last hit.
         */
        final Map<UUID, Integer> struck = new HashMap<>();
        final YellowTrail trail = new YellowTrail();
        int age;

        Cast(ServerPlayer player, int variant, Vec3 at) {
            this.player = player;
            this.variant = variant;
            role = YellowPowers.role(player);
            phase = YellowPowers.phase(player);
            generation = YellowPowers.entry(player);
            origin = at;
            Vec3 look = player.getLookAngle().multiply(1.0, 0.0, 1.0).normalize();
            normal = look.lengthSqr() < 0.5 ? new Vec3(0.0, 0.0, 1.0) : look;
            // This is the normal turned a quarter-turn about the vertical. For example, normal (0,
            // 0, 1) gives (1, 0, 0). Hazard x values above 0.5 are placed toward this direction.
            right = new Vec3(normal.z, 0.0, -normal.x);
            fx = new AdventureEffects(player.level());
        }

        void close() {
            // Closing removes this cast's models through its effect handle.
            fx.clear();
        }
    }
}
