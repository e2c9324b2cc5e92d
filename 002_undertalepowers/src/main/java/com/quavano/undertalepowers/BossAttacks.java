/*
 * Drives each boss-kit ability on the server, from the moment a player starts it until its last
 * visual expires. start validates the request and stores a per-owner State holding a Cast. tick
 * advances every State by one step: it first samples nearby entity movement, then advances the
 * cast, whose kit handler either spawns orbs, ground bones, webs and rays on fixed ages or hands
 * the work to scene nodes through addScene. Every spawned thing is an item display entity made by
 * display and stepped by its own tick method, which deals damage through hit and canHit. STATES
 * and MOTION are static maps that other attack classes reach through the package-private helpers,
 * and a State is dropped once its cast, its lists and its fade have all run out.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.mixin.DisplayAnimationAccess;
import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Server-side casting, projectiles, ground bones, webs and rays for the boss kits. Each owner has one
 * state holding the current cast and every visual it produced; the state is cleared when the owner
 * dies, leaves, changes level or loses the kit.
 */
public final class BossAttacks {
    /**
     * One State per owner UUID. Entries are removed by clear, by clearAll, or in tick once nothing
     * is left; tick iterates a copy because these removals happen during the loop.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /**
     * Last sampled position of a living entity, the level it was sampled in, and whether the move
     * since the sample before counted as moving.
     */
    private record Motion(ServerLevel level, Vec3 position, boolean moving) {
    }

    /**
     * Keyed by entity UUID and rebuilt on each sampleMovement call for living entities within 32
     * blocks of an owner; hit and moving read it to decide movement-dependent damage.
     */
    private static final Map<UUID, Motion> MOTION = new HashMap<>();

    private BossAttacks() {
    }

    /**
     * Everything one owner has in play: the running cast, the visuals left behind and the
     * temporary fade buffs. kit, level and generation are fixed at creation, so tick can tell when
     * the owner no longer matches them.
     */
    static final class State {
        final ServerLevel level;
        /**
         * Role generation captured at creation; tick clears the state once the owner's current
         * role entry reports a different generation.
         */
        final String generation;
        final BossKit kit;
        final ServerPlayer owner;
        final List<Orb> orbs = new ArrayList<>();
        final List<Ground> grounds = new ArrayList<>();
        final List<Web> webs = new ArrayList<>();
        final List<Ray> rays = new ArrayList<>();
        /**
         * Scene nodes from ability designs and the higher-role kits; addScene keeps at most eight.
         */
        final List<DistinctAttacks.Node> scenes = new ArrayList<>();
        /**
         * Null between casts; start refuses a new ability while this is set.
         */
        Cast cast;
        /**
         * Ticks left on the fade buffs, 0 when none are active; tick decrements it and calls
         * endFade when it reaches 1.
         */
        int fadeRemaining;
        long fadeStart;
        /**
         * Snapshots of the effects the owner had before startFade overwrote them, put back by
         * endFade.
         */
        MobEffectInstance oldResistance;
        MobEffectInstance oldSpeed;
        /**
         * True when the fade effect outranks what was there before, so endFade may remove it and
         * restore the old one.
         */
        boolean ownsResistance;
        boolean ownsSpeed;

        State(ServerPlayer player) {
            owner = player;
            level = player.level();
            kit = BossAbilities.kit(player);
            generation = RoleState.get(level.getServer()).entry(player.getUUID()).generation();
        }

        /**
         * Removes every entity this state owns: cast props, scene nodes, and each orb, bone, web
         * and ray display. It then restores effects through endFade. clear and clearAll call it
         * after the state has left STATES.
         */
        void discard() {
            if (cast != null) {
                cast.discard();
            }
            scenes.forEach(DistinctAttacks.Node::discard);
            orbs.forEach(o -> o.display.discard());
            grounds.forEach(g -> g.display.discard());
            webs.forEach(w -> w.display.discard());
            rays.forEach(r -> r.display.discard());
            endFade();
        }

        /**
         * Applies 60 ticks of Resistance amplifier 3 and Speed amplifier 1. The current effects
         * are copied first, and each owns flag records whether the new instance outranks the old
         * one: a lower old amplifier, or the same amplifier with under 60 ticks left. For example,
         * an old Resistance amplifier 3 with 100 ticks left gives ownsResistance false, so endFade
         * leaves that effect in place.
         */
        void startFade() {
            oldResistance = copy(owner.getEffect(MobEffects.RESISTANCE));
            oldSpeed = copy(owner.getEffect(MobEffects.SPEED));
            ownsResistance = oldResistance == null || oldResistance.getAmplifier() < 3
                    || oldResistance.getAmplifier() == 3 && oldResistance.getDuration() < 60;
            ownsSpeed = oldSpeed == null || oldSpeed.getAmplifier() < 1
                    || oldSpeed.getAmplifier() == 1 && oldSpeed.getDuration() < 60;
            owner.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 60, 3));
            owner.addEffect(new MobEffectInstance(MobEffects.SPEED, 60, 1));
            // Game time at the start, so restore can subtract the ticks that passed while the fade
            // was active.
            fadeStart = level.getGameTime();
            fadeRemaining = 60;
        }

        /**
         * Independent copy made with the copy constructor, so the saved duration and amplifier
         * stay apart from the player's live instance.
         */
        private static MobEffectInstance copy(MobEffectInstance value) {
            return value == null ? null : new MobEffectInstance(value);
        }

        /**
         * Returns at once when no fade is active, so the call from tick and the one from discard
         * restore the effects only once.
         */
        void endFade() {
            if (fadeRemaining <= 0) {
                return;
            }
            restore(MobEffects.RESISTANCE, 3, ownsResistance, oldResistance);
            restore(MobEffects.SPEED, 1, ownsSpeed, oldSpeed);
            fadeRemaining = 0;
        }

        /**
         * Removes the fade effect and puts back the one it replaced, shortened by the ticks
         * elapsed since startFade. Example: previous Speed amplifier 0 with 200 ticks, fade
         * started at game time 1000 and ended at 1060, so 200 - 60 = 140 ticks are re-added. With
         * only 40 ticks saved, the result is negative and nothing is re-added.
         */
        private void restore(Holder<MobEffect> type, int amplifier, boolean owned, MobEffectInstance previous) {
            MobEffectInstance current = owner.getEffect(type);
            // Leaves the effect alone unless this state owns it and it still looks like the fade
            // instance, with the same amplifier and at most 60 ticks left. Any longer or different
            // instance came from somewhere else.
            if (!owned || current == null || current.getAmplifier() != amplifier || current.getDuration() > 60) {
                return;
            }
            owner.removeEffect(type);
            // 0 when there was no previous effect, -1 for an infinite one, otherwise the saved
            // duration minus the elapsed game ticks.
            int remaining = previous == null ? 0
                    : previous.isInfiniteDuration() ? -1
                    : previous.getDuration() - (int) (level.getGameTime() - fadeStart);
            // Only a null previous produces 0, so previous is non-null whenever this branch runs.
            if (remaining > 0 || remaining == -1) {
                owner.addEffect(new MobEffectInstance(type, remaining, previous.getAmplifier(),
                        previous.isAmbient(), previous.isVisible()));
            }
        }
    }

    /**
     * One ability in progress. Props are the windup visuals around the owner, and age counts ticks
     * since start. produced counts every orb, bone, ray, web or other result spawned; tickCast
     * reports the cast as blocked when it ends with produced still 0.
     */
    static final class Cast {
        final int ability;
        final Vec3 aim;
        /**
         * Where ground and rain effects land, chosen once at cast start.
         */
        final Vec3 target;
        final Vec3 forward;
        final List<Display.ItemDisplay> props = new ArrayList<>();
        final SoulPower soul;
        int age;
        int produced;

        /**
         * Fixes aim, forward and target from the owner's pose at start, then spawns the windup
         * props for the kits that use them. For roles 13 and up, target is one block above the
         * floor under the aim point when a floor is found. For PAPYRUS and for MUFFET ability 1 it
         * sits just above that floor, or at the raw aim point if there is none. Otherwise it is
         * AttackGeometry.areaCenter.
         */
        Cast(ServerPlayer player, BossKit kit, int ability) {
            this.ability = ability;
            soul = OmegaSouls.soul(player);
            aim = player.getLookAngle().normalize();
            forward = horizontal(player);
            Vec3 aimed = AttackGeometry.aimPoint(player, 12.0);
            Vec3 floor = surface(player, aimed, 0.0);
            // && binds tighter than ||, so the MUFFET branch needs ability 1 while any PAPYRUS
            // ability qualifies.
            target = kit.role >= 13 && floor != null ? floor.add(0.0, 1.0, 0.0)
                    : kit == BossKit.PAPYRUS || kit == BossKit.MUFFET && ability == 1
                    ? (floor == null ? aimed : floor.add(0.0, 0.08, 0.0)) : AttackGeometry.areaCenter(player, 12.0);
            Vec3 center = player.position().add(0.0, 1.1, 0.0);
            Vec3 right = basisRight(forward);
            // No props for abilities with a design entry, for roles 26 and up, or for OMEGA_FLOWEY
            // abilities 4 and 5; those are drawn by scenes.
            if (AbilityDesign.of(kit.role, ability) != null || kit.role >= 26
                    || kit == BossKit.OMEGA_FLOWEY && (ability == 4 || ability == 5)) {
                return;
            }
            // TORIEL ability 1 gets eight fireballs on a circle of radius 1.3 around the chest, 45
            // degrees apart, each bobbing up to 0.18. Other TORIEL abilities get two, 0.55 to each
            // side and 0.6 ahead. Example: i = 2 gives angle pi/2, so the offset is (0, 0.65,
            // 1.3).
            if (kit == BossKit.TORIEL) {
                for (int i = 0; i < (ability == 1 ? 8 : 2); i++) {
                    double angle = i * Math.PI / 4.0;
                    Vec3 ready = ability == 1 ? center.add(Math.cos(angle) * 1.3, 0.65 + Math.sin(angle * 2.0) * 0.18,
                            Math.sin(angle) * 1.3) : center.add(right.scale(i == 0 ? -0.55 : 0.55)).add(forward.scale(0.6));
                    props.add(BossAttacks.display(player, "toriel_fireball", ready, aim, 0.35F));
                }
            } else if (kit.role >= 9) {
                // Prop count: eight for METTATON ability 4, two for ASRIEL ability 2, one
                // otherwise. Positions come from propPosition at age 0, and tickCast keeps moving
                // them along the same path with later ages.
                int count = kit == BossKit.OMEGA_FLOWEY && ability == 5 ? 7 : kit == BossKit.METTATON && ability == 4 ? 8
                        : kit == BossKit.ASRIEL && ability == 2 ? 2 : 1;
                for (int i = 0; i < count; i++) {
                    props.add(BossAttacks.display(player, kit == BossKit.OMEGA_FLOWEY ? (ability == 5 ? SoulPower.at(i) : soul).model()
                                    : BossAttacks.propModel(kit, ability),
                            BossAttacks.propPosition(player, kit, ability, forward, 0, i), aim, BossAttacks.propScale(kit, ability)));
                }
            } else {
                // Remaining kits below role 9 get one prop 0.55 to the left and 0.6 ahead: a bone
                // for PAPYRUS, a spider otherwise.
                props.add(BossAttacks.display(player, kit == BossKit.PAPYRUS ? "bone_entity" : "muffet_spider",
                        center.add(right.scale(-0.55)).add(forward.scale(0.6)), new Vec3(0, 0, 1), 0.35F));
            }
        }

        /**
         * Props can be null because display returns null when the level refuses the entity.
         */
        void discard() {
            props.forEach(d -> {
                if (d != null) {
                    d.discard();
                }
            });
        }
    }

    /**
     * A projectile whose position is recomputed each tick from origin + velocity × age plus a
     * curve offset, rather than integrated. The exception is curve 6, which homes by integrating
     * homingVelocity. Curve 0 flies straight, 1 and 2 spiral on opposite phases, and 3 to 5 hop;
     * curve 5 also deals no contact damage but bursts into rays when it ends.
     */
    private static final class Orb {
        final Display.ItemDisplay display;
        final Vec3 origin;
        final Vec3 velocity;
        final Vec3 right;
        final String model;
        final int life;
        final int curve;
        final float damage;
        final float size;
        /**
         * Shared by every orb of one volley, so a target hit by one of them is skipped by the
         * rest.
         */
        final Set<UUID> victims;
        int age;
        Vec3 homingPosition;
        /**
         * Velocity used by curve 6; it starts at velocity and is steered toward targets in
         * tickOrbs.
         */
        Vec3 homingVelocity;

        Orb(Display.ItemDisplay d, String model, Vec3 origin, Vec3 velocity, int life, float damage, float size, int curve, Set<UUID> victims) {
            display = d;
            this.model = model;
            this.origin = origin;
            this.velocity = velocity;
            this.life = life;
            this.damage = damage;
            this.size = size;
            this.curve = curve;
            this.victims = victims;
            right = basisRight(velocity.normalize());
            homingPosition = origin;
            homingVelocity = velocity;
        }

        /**
         * Position at the current age. For curves 1 and 2, the vertical term is cos(age × 0.28 +
         * phase) - cos(phase), which is 0 at age 0. Curve 2 uses phase pi, so it bobs opposite to
         * curve 1.
         */
        Vec3 next() {
            Vec3 next = origin.add(velocity.scale(age));
            if (curve == 1 || curve == 2) {
                return next.add(right.scale(BossAttackMath.spiral(age, curve - 1)))
                        .add(0, (Math.cos(age * 0.28 + (curve - 1) * Math.PI) - Math.cos((curve - 1) * Math.PI)) * 0.35, 0);
            }
            if (curve == 3 || curve == 4 || curve == 5) {
                // Hop arguments per curve: 14 and 0.8 for curve 3, 20 and 1.5 for curve 4, 20 and
                // 0.35 for curve 5.
                return next.add(0, BossAttackMath.hop(age, curve == 3 ? 14 : 20, curve == 3 ? 0.8 : curve == 5 ? 0.35 : 1.5), 0);
            }
            return next;
        }
    }

    /**
     * A fixed beam segment from from to to. It damages along its length with the given radius each
     * tick until age passes life, and its own victim set limits each target to one hit per ray.
     */
    private static final class Ray {
        final Display.ItemDisplay display;
        final Vec3 from;
        final Vec3 to;
        final float damage;
        final double radius;
        final Set<UUID> victims = new HashSet<>();
        final int life;
        int age;

        Ray(Display.ItemDisplay d, Vec3 from, Vec3 to, double radius, float damage, int life) {
            display = d;
            this.from = from;
            this.to = to;
            this.radius = radius;
            this.damage = damage;
            this.life = life;
        }
    }

    /**
     * A bone or vine rising out of the ground at surface for up to 24 ticks. color selects the
     * model, and color 1 makes its hit depend on target movement.
     */
    private static final class Ground {
        final Display.ItemDisplay display;
        final Vec3 surface;
        final int color;
        final float size;
        final float damage;
        final Set<UUID> victims;
        int age;

        Ground(Display.ItemDisplay d, Vec3 s, int color, float size, float damage, Set<UUID> victims) {
            display = d;
            surface = s;
            this.color = color;
            this.size = size;
            this.damage = damage;
            this.victims = victims;
        }
    }

    /**
     * A spreading web at center that lives 90 ticks and slows targets inside its current radius.
     */
    private static final class Web {
        final Display.ItemDisplay display;
        final Vec3 center;
        int age;

        Web(Display.ItemDisplay display, Vec3 center) {
            this.display = display;
            this.center = center;
        }
    }

    /**
     * Starts ability for player and returns whether a cast began. The kit, index and
     * player-condition checks fail silently. The later checks (a busy state, room for a summon,
     * full health, ground) send an action-bar message. A stale state for another level or kit is
     * cleared along the way.
     */
    public static boolean start(ServerPlayer player, int ability) {
        if (BossAbilities.kit(player) == null || ability < 0 || ability >= BossAbilities.available(player)
                || !player.isAlive() || player.isSpectator() || player.isSleeping() || player.isPassenger()) {
            return false;
        }
        State state = STATES.get(player.getUUID());
        // A state made for another level or kit is discarded first, so its visuals do not carry
        // over into the new kit.
        if (state != null && (state.level != player.level() || state.kit != BossAbilities.kit(player))) {
            clear(player.getUUID());
            state = null;
        }
        // Only one cast per owner at a time; projectiles from earlier casts may still be flying.
        if (state != null && state.cast != null) {
            player.sendSystemMessage(Component.literal("Finish the current attack first."), true);
            return false;
        }
        BossKit kit = BossAbilities.kit(player);
        // ASRIEL abilities 3 and 4 need open space where the large prop will appear. The tested
        // point is the one propPosition gives at age 0; ability 3 faces the area center and 4
        // faces the look direction.
        if (kit == BossKit.ASRIEL && ability >= 3) {
            Vec3 point = propPosition(player, kit, ability, BossAttacks.horizontal(player), 0, 0);
            Vec3 direction = ability == 3
                    ? AttackGeometry.areaCenter(player, 12.0).subtract(point).normalize()
                    : player.getLookAngle();
            if (!summonRoom(player, point, direction, ability)) {
                player.sendSystemMessage(Component.literal("Not enough clear space for the summon."), true);
                return false;
            }
        }
        // The heal ability is refused at full health.
        if (kit == BossKit.TORIEL && ability == 4 && player.getHealth() >= player.getMaxHealth()) {
            player.sendSystemMessage(Component.literal("Already at full health."), true);
            return false;
        }
        // Ground abilities need a surface with headroom before starting. PAPYRUS 0 and 1 test a
        // point 2 or 3 blocks ahead; the rest test the aim point. Headroom is 0 for MUFFET, 2.0625
        // × 0.95 ≈ 1.96 blocks for normal bones, and 2.0625 × 2.0 = 4.125 for PAPYRUS ability 4,
        // the same sizes ground later uses.
        if (kit == BossKit.PAPYRUS && ability != 3 || kit == BossKit.MUFFET && ability == 1) {
            Vec3 point = kit == BossKit.PAPYRUS && ability <= 1
                    ? player.position().add(horizontal(player).scale(ability == 0 ? 2.0 : 3.0))
                    : AttackGeometry.aimPoint(player, 12.0);
            double height = kit == BossKit.MUFFET ? 0.0 : 2.0625 * (ability == 4 ? 2.0 : 0.95);
            if (surface(player, point, height) == null) {
                player.sendSystemMessage(Component.literal("No clear ground for this ability. Aim at visible ground with room above it."), true);
                return false;
            }
        }
        // The state is only created after every check passes, so a refused start leaves no entry
        // behind.
        if (state == null) {
            state = new State(player);
            STATES.put(player.getUUID(), state);
        }
        // The Cast constructor spawns the props right away.
        state.cast = new Cast(player, state.kit, ability);
        sound(player, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.6F, state.kit == BossKit.PAPYRUS ? 1.4F : 0.8F);
        return true;
    }

    /**
     * Advances every owner's state by one step. Movement is sampled first so hit sees this tick's
     * motion. Then the cast runs, the fade counts down, and the orbs, bones, webs, rays and scenes
     * each step once.
     */
    public static void tick(MinecraftServer server) {
        sampleMovement(server);
        // Iterates a copy because clear and STATES.remove change the map during the loop.
        for (Map.Entry<UUID, State> entry : Map.copyOf(STATES).entrySet()) {
            State state = entry.getValue();
            // Skips an entry whose state was removed or replaced after the copy was taken.
            if (STATES.get(entry.getKey()) != state) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            RoleState.Entry role = player == null ? null : RoleState.get(server).entry(player.getUUID());
            // Clears the state when the owner is offline, dead, spectating, on another level or
            // kit, or has a role entry that is missing or of a new generation.
            if (player == null || !player.isAlive() || player.isSpectator() || state.level != player.level()
                    || BossAbilities.kit(player) != state.kit || role == null
                    || !state.generation.equals(role.generation())) {
                clear(entry.getKey());
                continue;
            }
            if (state.cast != null) {
                tickCast(player, state);
            }
            // endFade runs when the counter is at 1 and sets it to 0 itself. startFade sets 60
            // during tickCast, and this same tick decrements it to 59. It reaches 1 after 58 more
            // ticks, so endFade runs 59 ticks after the start, before the 60-tick effects expire.
            if (state.fadeRemaining == 1) {
                state.endFade();
            } else if (state.fadeRemaining > 1) {
                state.fadeRemaining--;
            }
            // Re-checks because the calls above may have removed or replaced this owner's entry.
            if (STATES.get(entry.getKey()) != state) {
                continue;
            }
            tickOrbs(player, state);
            tickGrounds(player, state);
            tickWebs(player, state);
            tickRays(player, state);
            DistinctAttacks.tick(player, state);
            // Removes the entry only once nothing remains, and only if it still maps to this
            // state, so a newer state for the same owner is kept.
            if (state.cast == null && state.scenes.isEmpty() && state.orbs.isEmpty() && state.grounds.isEmpty()
                    && state.webs.isEmpty() && state.rays.isEmpty() && state.fadeRemaining == 0) {
                STATES.remove(entry.getKey(), state);
            }
        }
    }

    /**
     * Records one movement sample per tick for each living entity within 32 blocks of any online
     * owner. The seen set stops an entity near several owners from being sampled twice, which
     * would make its second delta zero.
     */
    private static void sampleMovement(MinecraftServer server) {
        Set<UUID> seen = new HashSet<>();
        for (UUID owner : List.copyOf(STATES.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(owner);
            if (player == null) {
                continue;
            }
            for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(32.0))) {
                if (!seen.add(target.getUUID())) {
                    continue;
                }
                Motion old = MOTION.get(target.getUUID());
                // The delta is zero for a first sample or for one taken in another level.
                Vec3 delta = old == null || old.level != player.level() ? Vec3.ZERO : target.position().subtract(old.position);
                MOTION.put(target.getUUID(), new Motion(player.level(), target.position(),
                        AbilityMath.moving(delta.x, delta.y, delta.z)));
            }
        }
        // Entities not seen this tick lose their sample, so the map does not grow and a returning
        // entity starts from a zero delta.
        MOTION.keySet().retainAll(seen);
    }

    /**
     * False once the cast ends, even while its projectiles are still flying.
     */
    public static boolean casting(UUID owner) {
        State state = STATES.get(owner);
        return state != null && state.cast != null;
    }

    /**
     * Scene nodes of all owners, with each list copied so the caller can iterate while scenes are
     * added or removed.
     */
    static List<DistinctAttacks.Node> scenes() {
        return STATES.values().stream().flatMap(s -> List.copyOf(s.scenes).stream()).toList();
    }

    /**
     * Keeps at most eight scenes per owner; the oldest is discarded to make room.
     */
    static void addScene(State state, DistinctAttacks.Node node) {
        if (state.scenes.size() >= 8) {
            state.scenes.removeFirst().discard();
        }
        state.scenes.add(node);
    }

    /**
     * False when there is no sample for the target or the sample is from another level.
     */
    static boolean moving(LivingEntity target) {
        Motion motion = MOTION.get(target.getUUID());
        return motion != null && motion.level == target.level() && motion.moving;
    }

    /**
     * A projectile taken by capture: its model name, where it was, and who fired it.
     */
    record Captured(String model, Vec3 position, LivingEntity attacker) {
    }

    /**
     * Takes up to maximum hostile projectiles within radius of at, removing each one from the
     * world, and returns them in the order found: owners' orbs, then unlanded scene nodes of four
     * kinds, then arrows. Only sources that could hit defender are taken, and each must have a
     * clear line from at. A maximum of 0 or less returns an empty list.
     */
    static List<Captured> capture(ServerPlayer defender, Vec3 at, double radius, int maximum) {
        List<Captured> result = new ArrayList<>();
        if (maximum <= 0) {
            return result;
        }
        for (State state : List.copyOf(STATES.values())) {
            if (state.level != defender.level() || !canHit(defender, state.owner)) {
                continue;
            }
            for (Orb o : List.copyOf(state.orbs)) {
                // A clip from at that stops within 0.1 blocks of the orb means no block lies
                // between them.
                if (!o.display.isRemoved() && o.display.position().distanceToSqr(at) < radius * radius
                        && clipped(defender, at, o.display.position()).distanceToSqr(o.display.position()) < 0.01) {
                    result.add(new Captured(o.model, o.display.position(), state.owner));
                    o.display.discard();
                    if (result.size() >= maximum) {
                        return result;
                    }
                }
            }
            for (DistinctAttacks.Node n : List.copyOf(state.scenes)) {
                // Only unlanded nodes of these four kinds count as catchable projectiles.
                if (n.valid() && !n.landed && ((n.kind == AbilityDesign.Kind.ROCKET_DOG
                        || n.kind == AbilityDesign.Kind.PINNING_KNIFE || n.kind == AbilityDesign.Kind.DIGESTIVE_GRIP
                                || n.kind == AbilityDesign.Kind.MELTING_SNOW))
                        && n.position.distanceToSqr(at) < radius * radius && n.clear(at, n.position)) {
                    // The node's model name comes from the catalog for its kit role and ability.
                    result.add(new Captured(EncounterCatalog.projectile(state.kit.role, n.ability),
                            n.position, state.owner));
                    n.discard();
                    if (result.size() >= maximum) {
                        return result;
                    }
                }
            }
        }
        // Arrows come from the world, not from STATES; tridents and arrows without a living owner
        // are skipped.
        for (AbstractArrow arrow : defender.level().getEntitiesOfClass(AbstractArrow.class,
                new AABB(at, at).inflate(radius))) {
            if (arrow instanceof ThrownTrident || !(arrow.getOwner() instanceof LivingEntity attacker)
                    || !canHit(defender, attacker) || arrow.position().distanceToSqr(at) > radius * radius
                    || clipped(defender, at, arrow.position()).distanceToSqr(arrow.position()) > 0.01) {
                continue;
            }
            // Every captured arrow is reported with the same model name.
            result.add(new Captured("exp_arrow_cyan", arrow.position(), attacker));
            arrow.discard();
            if (result.size() >= maximum) {
                break;
            }
        }
        return result;
    }

    /**
     * Removes the owner's state before discarding it, so tick cannot reach it again.
     */
    public static void clear(UUID owner) {
        State state = STATES.remove(owner);
        if (state != null) {
            state.discard();
        }
    }

    /**
     * Discards every state and forgets all movement samples.
     */
    public static void clearAll() {
        STATES.values().forEach(State::discard);
        STATES.clear();
        MOTION.clear();
    }

    /**
     * Steps the running cast by one tick. It moves and pulses the props, runs the kit handler for
     * this age, and ends the cast when age reaches the kit's duration for the ability.
     */
    private static void tickCast(ServerPlayer player, State state) {
        Cast cast = state.cast;
        // Pre-increment makes the first tick age 1, which the scene and design hand-offs test for.
        int age = ++cast.age;
        // Sleeping or riding cancels the cast without reporting it as blocked.
        if (player.isSleeping() || player.isPassenger()) {
            cast.discard();
            state.cast = null;
            return;
        }
        Vec3 center = player.position().add(0.0, 1.1, 0.0);
        Vec3 right = basisRight(cast.forward);
        for (int i = 0; i < cast.props.size(); i++) {
            Display.ItemDisplay prop = cast.props.get(i);
            if (prop == null) {
                continue;
            }
            // Props of roles 9 and up follow propPosition each tick, so they stay with the moving
            // owner.
            if (state.kit.role >= 9) {
                prop.setPos(propPosition(player, state.kit, cast.ability, cast.forward, age, i));
                Vec3 direction = cast.aim;
                // The ASRIEL ability 3 prop is turned to face the target every tick.
                if (state.kit == BossKit.ASRIEL && cast.ability == 3) {
                    direction = cast.target.subtract(prop.position()).normalize();
                    prop.setYRot(yaw(direction));
                    prop.setXRot((float) -Math.toDegrees(Math.asin(direction.y)));
                }
                // ASRIEL abilities 3 and 4 re-check the room for the prop every tick. Losing it
                // ends the cast, which is reported as blocked only if nothing was produced yet.
                if (state.kit == BossKit.ASRIEL && cast.ability >= 3
                        && !summonRoom(player, prop.position(), direction, cast.ability)) {
                    if (cast.produced == 0) {
                        BossAbilities.blocked(player, cast.ability);
                    }
                    cast.discard();
                    state.cast = null;
                    return;
                }
                // Pulses the prop size by up to 6 percent, a sine of age × 0.35.
                scale(prop, propScale(state.kit, cast.ability) * (float) (1.0 + 0.06 * Math.sin(age * 0.35)));
            } else {
            // The TORIEL ring turns 0.13 radians per tick around the owner, keeping the spacing
            // set in the Cast constructor.
            if (state.kit == BossKit.TORIEL && cast.ability == 1) {
                double a = i * Math.PI / 4.0 + age * 0.13;
                prop.setPos(center.add(Math.cos(a) * 1.3, 0.65 + Math.sin(a * 2.0) * 0.18, Math.sin(a) * 1.3));
            } else {
                prop.setPos(center.add(right.scale(i == 0 ? -0.55 : 0.55)).add(cast.forward.scale(0.6))
                        .add(0.0, Math.sin(age * 0.2) * 0.12, 0.0));
            }
            // The scale bobs between 0.27 and 0.43.
            scale(prop, (float) (0.35 + 0.08 * Math.sin(age * 0.35)));
            }
        }
        // Roles 26 and up, and any ability with a design, are handed to scene code once, on age 1;
        // only the remaining kits run the per-age handlers below. Roles 47 and up, 37 to 46, and
        // 26 to 36 each pick their own scene type.
        if (state.kit.role >= 26) {
            if (age == 1) {
                addScene(state, state.kit.role >= 47 ? new FanAttacks.Scene(player, state, cast)
                        : state.kit.role >= 37 ? new CompanionAttacks.Scene(player, state, cast)
                        : new DeltaruneAttacks.Scene(player, state, cast));
            }
        } else if (AbilityDesign.of(state.kit.role, cast.ability) != null) {
            if (age == 1) {
                DistinctAttacks.start(player, state, cast);
            }
        } else switch (state.kit) {
            case PAPYRUS -> papyrus(player, state, cast, age, right);
            case TORIEL -> toriel(player, state, cast, age, right);
            case MUFFET -> muffet(player, state, cast, age, right);
            case METTATON -> mettaton(player, state, cast, age, right);
            case NAPSTABLOOK -> napstablook(player, state, cast, age, right);
            case ASRIEL -> asriel(player, state, cast, age, right);
            case OMEGA_FLOWEY -> omega(player, state, cast, age, right);
            default -> {
            }
        }
        // At the end, an empty cast is reported blocked and the scenes it started are discarded.
        // TORIEL ability 4 is exempt, since its heal spawns nothing.
        if (age >= state.kit.duration(cast.ability)) {
            if (cast.produced == 0 && (state.kit != BossKit.TORIEL || cast.ability != 4)) {
                BossAbilities.blocked(player, cast.ability);
                state.scenes.removeIf(n -> {
                    if (n.sourceCast != cast) {
                        return false;
                    }
                    n.discard();
                    return true;
                });
            }
            cast.discard();
            state.cast = null;
        }
    }

    /**
     * PAPYRUS abilities keyed on cast age. Each volley gets a fresh victim set, so one volley hits
     * a target at most once but the next volley can hit it again.
     */
    private static void papyrus(ServerPlayer player, State state, Cast c, int age, Vec3 right) {
        switch (c.ability) {
            case 0 -> {
                // Six waves at ages 8, 12, ..., 28, each of three bones 1.1 apart. The wave moves
                // 0.4 blocks further out per tick of age, from 2.0 ahead at age 8 to 10.0 at age
                // 28.
                if (age >= 8 && age <= 28 && age % 4 == 0) {
                    Set<UUID> wave = new HashSet<>();
                    for (int i = -1; i <= 1; i++) {
                        ground(player, state, player.position().add(c.forward.scale(2.0 + (age - 8) * 0.4))
                                .add(right.scale(i * 1.1)), 0, 1.0F, 7.0F, wave);
                    }
                    sound(player, SoundEvents.TRIDENT_HIT_GROUND, 0.45F, 1.5F);
                }
            }
            case 1 -> {
                if (age == 10) {
                    Set<UUID> wave = new HashSet<>();
                    // Nine blue bones (color 1) in one line, 0.9 apart, from 3.0 to 10.2 blocks
                    // ahead.
                    for (int i = 0; i < 9; i++) {
                        ground(player, state, player.position().add(c.forward.scale(3.0 + i * 0.9)), 1, 1.0F, 9.0F, wave);
                    }
                    sound(player, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.8F, 1.8F);
                }
            }
            case 2 -> {
                if (age <= 10 && age % 2 == 0) {
                    // Warning ring at the target on even ages up to 10, before the bones rise at
                    // 12.
                    ring(player, c.target, 0xF6F2FF, 3.5, 16);
                }
                if (age == 12) {
                    Set<UUID> wave = new HashSet<>();
                    // Indices 2 to 14 at pi/8 steps place 13 bones on a 16-slot circle of radius
                    // 3.5, leaving the three slots around angle 0 empty.
                    for (int i = 2; i < 15; i++) {
                        double a = i * Math.PI / 8.0;
                        ground(player, state, c.target.add(Math.cos(a) * 3.5, 0.0, Math.sin(a) * 3.5), 0, 1.0F, 8.0F, wave);
                    }
                }
            }
            case 3 -> {
                // Three volleys of seven bones, spread over 80 degrees and flying 0.5 blocks per
                // tick.
                if (age == 10 || age == 20 || age == 30) {
                Set<UUID> wave = new HashSet<>();
                for (int i = 0; i < 7; i++) {
                    spawn(player, state, "bone_entity", player.getEyePosition().add(c.aim.scale(0.8)),
                            BossAttacks.fan(c.aim, BossAttackMath.fanAngle(i, 7, 80.0)).scale(0.5), 36, 7.0F, 0.7F, 0, wave);
                }
                sound(player, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8F, 1.3F);
                }
            }
            case 4 -> {
                if (age < 12 && age % 2 == 0) {
                    ring(player, c.target, 0xFF9E75, 0.8, 12);
                }
                if (age == 12) {
                    // One double-size bone dealing 12 at the target; start already checked 4.125
                    // blocks of headroom for it.
                    ground(player, state, c.target, 0, 2.0F, 12.0F, new HashSet<>());
                    sound(player, SoundEvents.TRIDENT_HIT_GROUND, 1.0F, 0.65F);
                }
            }
            default -> {
            }
        }
    }

    /**
     * TORIEL abilities keyed on cast age.
     */
    private static void toriel(ServerPlayer player, State state, Cast c, int age, Vec3 right) {
        switch (c.ability) {
            case 0 -> {
                if (age == 10 || age == 20 || age == 30) {
                Set<UUID> wave = new HashSet<>();
                for (int i = 0; i < 7; i++) {
                    spawn(player, state, "toriel_fireball", player.getEyePosition().add(c.aim.scale(0.8)),
                            BossAttacks.fan(c.aim, BossAttackMath.fanAngle(i, 7, 85.0)).scale(0.48), 38, 7.0F, 0.6F, 0, wave);
                }
                sound(player, SoundEvents.BLAZE_SHOOT, 0.7F, 1.2F);
                }
            }
            case 1 -> {
                // Fires the eight ring props one at a time on ages 18, 20, ..., 32; for example,
                // age 24 gives index (24 - 18) / 2 = 3. Each fireball leaves from its prop, which
                // is then removed.
                if (age >= 18 && age <= 32 && age % 2 == 0) {
                    int i = (age - 18) / 2;
                    Display.ItemDisplay prop = c.props.get(i);
                    if (prop != null) {
                        spawn(player, state, "toriel_fireball", prop.position(),
                                BossAttacks.fan(c.aim, BossAttackMath.fanAngle(i, 8, 65.0)).scale(0.6), 38, 8.0F, 0.65F, 0, new HashSet<>());
                        prop.discard();
                    }
                }
            }
            case 2 -> {
                if (age < 10 && age % 2 == 0) {
                    ring(player, c.target, 0xFFDEAB, 2.8, 12);
                }
                if (age == 12 || age == 26) {
                    Set<UUID> wave = new HashSet<>();
                    for (int i = 0; i < 10; i++) {
                        // Slots 2 and 3 of the ten are skipped, leaving eight fireballs and a gap
                        // in the circle.
                        if (i == 2 || i == 3) {
                            continue;
                        }
                        // The second volley at age 26 is turned 0.25 radians so it falls between
                        // the first.
                        double a = i * Math.PI / 5.0 + (age == 26 ? 0.25 : 0.0);
                        spawn(player, state, "toriel_fireball", AttackGeometry.rainOrigin(player, c.target.add(
                                        Math.cos(a) * 2.8, 0.0, Math.sin(a) * 2.8), 6.0),
                                new Vec3(0, -0.4, 0), 30, 8.0F, 0.65F, 0, wave);
                    }
                    sound(player, SoundEvents.BLAZE_SHOOT, 0.8F, 0.9F);
                }
            }
            case 3 -> {
                if (age == 8 || age == 18 || age == 28 || age == 38) {
                    Set<UUID> wave = new HashSet<>();
                    // side 1 and 2 are passed as curve values, so the two fireballs spiral on
                    // opposite phases along the same aim.
                    for (int side = 1; side <= 2; side++) {
                        spawn(player, state, "toriel_fireball", player.getEyePosition().add(c.aim.scale(0.9)),
                                c.aim.scale(0.5), 42, 8.0F, 0.65F, side, wave);
                    }
                    sound(player, SoundEvents.BLAZE_SHOOT, 0.7F, 1.4F);
                }
            }
            case 4 -> {
                // A ring every third tick rises 0.035 blocks per tick of age, and the 6-point heal
                // lands at age 20.
                if (age % 3 == 0) {
                    ring(player, player.position().add(0.0, age * 0.035, 0.0), 0xFFECB6, 0.8, 16);
                }
                if (age == 20) {
                    player.heal(6.0F);
                    sound(player, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.8F, 1.2F);
                }
            }
            default -> {
            }
        }
    }

    /**
     * MUFFET abilities keyed on cast age.
     */
    private static void muffet(ServerPlayer player, State state, Cast c, int age, Vec3 right) {
        switch (c.ability) {
            case 0 -> {
                if (age == 10 || age == 20 || age == 30) {
                Set<UUID> wave = new HashSet<>();
                for (int i = 0; i < 5; i++) {
                    spawn(player, state, "muffet_spider", player.getEyePosition().add(c.aim.scale(0.8)),
                            BossAttacks.fan(c.aim, BossAttackMath.fanAngle(i, 5, 75.0)).scale(0.55), 36, 6.0F, 0.6F, 0, wave);
                }
                sound(player, SoundEvents.PLAYER_ATTACK_SWEEP, 0.6F, 1.6F);
                }
            }
            case 1 -> {
                if (age < 10 && age % 2 == 0) {
                    ring(player, c.target, 0xDA86FF, 3.5, 16);
                }
                if (age == 12) {
                    Vec3 floor = surface(player, c.target, 0.0);
                    // At most two webs per owner; a missing floor or a third web spawns nothing
                    // and leaves produced unchanged.
                    if (floor != null && state.webs.size() < 2) {
                        Display.ItemDisplay visual = display(player, "muffet_web_entity", floor.add(0, 0.04, 0), new Vec3(0, 0, 1), 0.1F);
                        if (visual != null) {
                            state.webs.add(new Web(visual, floor));
                            c.produced++;
                        }
                    }
                }
            }
            case 2 -> {
                // Two volleys of five hopping donuts (curve 3), spread over 70 degrees along the
                // horizontal forward rather than the aim.
                if (age == 10 || age == 24) {
                    Set<UUID> wave = new HashSet<>();
                    for (int i = 0; i < 5; i++) {
                        spawn(player, state, "muffet_donut", player.position().add(0.0, 0.7, 0.0).add(c.forward.scale(0.85)),
                                BossAttacks.fan(c.forward, BossAttackMath.fanAngle(i, 5, 70.0)).scale(0.42), 42, 8.0F, 0.9F, 3, wave);
                    }
                    sound(player, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7F, 0.8F);
                }
            }
            case 3 -> {
                if (age < 10 && age % 2 == 0) {
                    ring(player, c.target, 0xECA1FF, 4.5, 16);
                }
                if (age == 12 || age == 25) {
                    Set<UUID> wave = new HashSet<>();
                    // Two columns of five spiders, 4.5 blocks to either side of the target and
                    // 1.05 apart along forward. Each flies toward the opposite side at 0.42 per
                    // tick, so side -1 starts on the left and moves right.
                    for (int side : new int[] { -1, 1 }) {
                        for (int i = -2; i <= 2; i++) {
                            Vec3 origin = c.target.add(right.scale(side * 4.5)).add(c.forward.scale(i * 1.05));
                            spawn(player, state, "muffet_spider", origin, right.scale(-side * 0.42), 30, 7.0F, 0.65F, 0, wave);
                        }
                    }
                }
            }
            case 4 -> {
                if (age < 14 && age % 2 == 0) {
                    ring(player, player.position().add(c.forward.scale(1.5)).add(0, 0.1, 0), 0xF0A1D8, 0.6 + age * 0.04, 12);
                }
                // After a growing warning ring, one large muffin (curve 4) moves forward at 0.33
                // per tick for up to 50 ticks.
                if (age == 14) {
                    spawn(player, state, "muffet_muffin_entity", player.position().add(0, 0.85, 0).add(c.forward.scale(1.6)),
                            c.forward.scale(0.33), 50, 12.0F, 1.6F, 4, new HashSet<>());
                    sound(player, SoundEvents.BLAZE_SHOOT, 0.8F, 0.6F);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Model for the windup props of roles 9 and up. Roles 13 and up use the catalog, except
     * REAPER_BIRD ability 0; kits not listed throw.
     */
    private static String propModel(BossKit kit, int ability) {
        if (kit == BossKit.REAPER_BIRD && ability == 0) {
            return "exp_everyman";
        }
        if (kit.role >= 13) {
            return EncounterCatalog.projectile(kit.role, ability);
        }
        return switch (kit) {
            case METTATON -> ability == 4 ? "encore_star_pink" : ability == 3 ? "mettaton_bomb_entity" : "mettaton_heart_entity";
            case NAPSTABLOOK -> ability == 2 ? "napstablook_hat_entity" : ability >= 3 ? "napstablook_ghost_entity" : "napstablook_tear_entity";
            case ASRIEL -> ability == 2 ? "asriel_saber_entity" : ability == 3 ? "asriel_cannon_entity"
                    : ability == 4 ? "asriel_goner_entity" : "encore_star_gold";
            default -> throw new IllegalArgumentException("Not an encore kit");
        };
    }

    /**
     * Display scale for those props: ASRIEL's values by ability, 0.9 for NAPSTABLOOK ability 2,
     * and 0.5 otherwise. summonRoom also uses it to size the space check.
     */
    private static float propScale(BossKit kit, int ability) {
        return kit == BossKit.ASRIEL ? ability == 4 ? 2.1F : ability == 3 ? 1.1F : ability == 2 ? 1.0F : 0.45F
                : kit == BossKit.NAPSTABLOOK && ability == 2 ? 0.9F : 0.5F;
    }

    /**
     * Checks that the owner's eyes can see point, and that a box around the model oriented along
     * direction is loaded and free of blocks.
     */
    private static boolean summonRoom(ServerPlayer player, Vec3 point, Vec3 direction, int ability) {
        if (clipped(player, player.getEyePosition(), point).distanceToSqr(point) > 0.01) {
            return false;
        }
        // Yaw and pitch in radians from direction, in the same sign convention as yaw; the up
        // vector is rotated with them to give the model's own up axis.
        float yaw = (float) Math.atan2(-direction.x, direction.z);
        float pitch = (float) -Math.asin(Math.clamp(direction.y, -1.0, 1.0));
        Vector3f rotatedUp = new Vector3f(0.0F, 1.0F, 0.0F)
                .rotate(new org.joml.Quaternionf().rotationYXZ(-yaw, pitch, 0.0F));
        Vec3 up = new Vec3(rotatedUp.x, rotatedUp.y, rotatedUp.z);
        Vec3 right = direction.cross(up).normalize();
        // Box edge length is the prop scale plus 6 percent. Example for ability 4: 2.1 × 1.06 =
        // 2.226, so the height spans -0.375 × 2.226 to 0.8125 × 2.226 around point.
        double size = propScale(BossKit.ASRIEL, ability) * 1.06;
        /* Corner offsets around the transformed item center, in eighths of the
         * model size.
         */
        double lowY = ability == 4 ? -3.0 / 8.0 : -3.50 / 8.0;
        double highY = ability == 4 ? 6.5 / 8.0 : 3.5 / 8.0;
        double lowZ = ability == 4 ? -3.0 / 8.0 : -4.0 / 8.0;
        double highZ = ability == 4 ? 3.75 / 8.0 : 3.7 / 8.0;
        // The axis-aligned box is grown from point to enclose all eight rotated corners.
        AABB bounds = new AABB(point, point);
        for (double x : new double[] { -0.5, 0.5 }) {
            for (double y : new double[] { lowY, highY }) {
                for (double z : new double[] { lowZ, highZ }) {
                    Vec3 corner = point.add(right.scale(x * size)).add(up.scale(y * size))
                            .add(direction.scale(z * size));
                    bounds = bounds.minmax(new AABB(corner, corner));
                }
            }
        }
        return loaded(player.level(), bounds) && player.level().noBlockCollision(player, bounds);
    }

    /**
     * Where prop index sits at a given cast age, relative to the owner and the horizontal forward.
     * Offsets scale with body size for ASRIEL, OMEGA_FLOWEY and roles 13 and up.
     */
    private static Vec3 propPosition(ServerPlayer player, BossKit kit, int ability, Vec3 forward, int age, int index) {
        if (kit == BossKit.OMEGA_FLOWEY) {
            if (ability == 2) {
                return centerTvOrigin(player, forward);
            }
            // OMEGA_FLOWEY ability 5 spaces seven props around the owner, 0.4 above eye height,
            // turning 0.06 radians per tick. Other abilities sit 0.65 to the left and 0.5 ahead,
            // 0.4 below eye height.
            double angle = index * Math.PI * 2.0 / 7.0 + age * 0.06;
            return ability == 5
                    ? player.position().add(Math.cos(angle) * player.getScale(), player.getEyeHeight() + 0.4,
                    Math.sin(angle) * player.getScale())
                    : player.position().add(0.0, player.getEyeHeight() - 0.4, 0.0)
                    .add(basisRight(forward).scale(-0.65 * player.getScale()))
                    .add(forward.scale(0.5 * player.getScale()));
        }
        float body = kit == BossKit.ASRIEL || kit.role >= 13 ? player.getScale() : 1.0F;
        Vec3 right = basisRight(forward);
        Vec3 center = player.position().add(0.0, 1.15 * body, 0.0);
        if (kit == BossKit.METTATON && ability == 4) {
            double angle = index * Math.PI / 4.0 + age * 0.15;
            return center.add(Math.cos(angle) * 1.4, 0.6 + Math.sin(angle * 2.0) * 0.15,
                    Math.sin(angle) * 1.4);
        }
        if (kit == BossKit.NAPSTABLOOK && ability == 2) {
            return player.position().add(0.0, 2.45, 0.0);
        }
        if (kit == BossKit.ASRIEL && ability == 3) {
            return player.position().add(0, 3.25 * body, 0).add(forward.scale(1.4 * body));
        }
        if (kit == BossKit.ASRIEL && ability == 4) {
            return player.position().add(0, 2.5 * body, 0).add(forward.scale(4.0F * body));
        }
        if (kit == BossKit.ASRIEL && ability == 2) {
            // ASRIEL ability 2's two props sweep across the front from -65 to +65 degrees as
            // sweep(age) goes from 0 to 1.
            double angle = Math.toRadians(-65.0 + 130.0 * sweep(age));
            return center.add(fan(forward, angle).scale(1.9)).add(right.scale(index == 0 ? -0.5 : 0.5));
        }
        // Default placement: 0.55 to each side and 0.65 ahead at 1.15 × body height, bobbing up to
        // 0.1.
        return center.add(right.scale(index == 0 ? -0.55 : 0.55)).add(forward.scale(0.65))
                .add(0.0, Math.sin(age * 0.2) * 0.10, 0.0);
    }

    /**
     * Smoothstep from 0 at age 10 to 1 at age 30, flat outside that range. Example: age 15 gives t
     * = 0.25 and 0.0625 × 2.5 = 0.15625.
     */
    private static double sweep(int age) {
        double t = Math.clamp((age - 10) / 20.0, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * METTATON abilities keyed on cast age.
     */
    private static void mettaton(ServerPlayer player, State state, Cast c, int age, Vec3 right) {
        switch (c.ability) {
            case 0, 2 -> {
                if (age == 10 || age == 20 || age == 30) {
                Set<UUID> wave = new HashSet<>();
                for (int i = 0; i < 5; i++) {
                    spawn(player, state, c.ability == 0 ? "mettaton_heart_entity" : "mettaton_mini_entity",
                            player.getEyePosition().add(c.aim.scale(0.9)),
                            BossAttacks.fan(c.aim, BossAttackMath.fanAngle(i, 5, 65.0)).scale(c.ability == 0 ? 0.5 : 0.42),
                            40, 6.0F, c.ability == 0 ? 0.65F : 0.75F, 0, wave);
                }
                sound(player, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.7F, 1.6F);
                }
            }
            case 1 -> {
                if (age < 14 && age % 2 == 0) {
                    for (int i = 0; i < 4; i++) {
                        // Four warning markers at right offsets of -4, -2, 0 and 2 blocks, the
                        // same points the rays strike below.
                        ring(player, c.target.add(right.scale((i - 2) * 2)), 0xFF65CE, 0.65, 12);
                    }
                }
                // Rays on ages 14, 22, 30 and 38 step across those markers; age 30 gives (30 - 14)
                // / 8 - 2 = 0, the target itself. Each drops from up to 5.5 blocks above to 0.65
                // below target height.
                if (age >= 14 && age <= 38 && (age - 14) % 8 == 0) {
                    Vec3 bottom = c.target.add(right.scale(((age - 14) / 8 - 2) * 2)).add(0, -0.65, 0);
                    Vec3 top = AttackGeometry.rainOrigin(player, bottom, 5.5);
                    ray(player, state, "encore_ray_pink", top, bottom, 0.55, 10.0F, 8);
                    sound(player, SoundEvents.BEACON_ACTIVATE, 0.55F, 1.8F);
                }
            }
            case 3 -> {
                if (age == 10 || age == 22) {
                    // Three bombs (curve 5) spread -0.23, 0 and 0.23 radians; they deal no contact
                    // damage and burst into rays in tickOrbs.
                    for (int i = -1; i <= 1; i++) {
                        spawn(player, state, "mettaton_bomb_entity", player.position().add(0, 0.65, 0).add(c.forward.scale(1.0)),
                                BossAttacks.fan(c.forward, i * 0.23).scale(0.28), 28, 10.0F, 0.8F, 5, new HashSet<>());
                    }
                }
            }
            case 4 -> {
                // Ages 24 to 45 in steps of 3 give indices 0 to 7, one per orbiting star prop;
                // each launch's pitch rises by 0.1.
                if (age >= 24 && age <= 45 && (age - 24) % 3 == 0) {
                    int index = (age - 24) / 3;
                    Display.ItemDisplay prop = c.props.get(index);
                    if (prop != null && !prop.isRemoved()) {
                        spawn(player, state, "encore_star_pink", prop.position(),
                                BossAttacks.fan(c.aim, BossAttackMath.fanAngle(index, 8, 90.0)).scale(0.55),
                                40, 8.0F, 0.75F, 0, new HashSet<>());
                        prop.discard();
                    }
                    sound(player, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.5F, 1.0F + index * 0.1F);
                }
            }
            default -> {
            }
        }
    }

    /**
     * NAPSTABLOOK abilities keyed on cast age.
     */
    private static void napstablook(ServerPlayer player, State state, Cast c, int age, Vec3 right) {
        switch (c.ability) {
            case 0, 1 -> {
                if (c.ability == 0 && (age == 10 || age == 20 || age == 30)) {
                Set<UUID> wave = new HashSet<>();
                for (int i = 0; i < 7; i++) {
                    spawn(player, state, "napstablook_tear_entity", player.getEyePosition().add(c.aim.scale(0.9)),
                            BossAttacks.fan(c.aim, BossAttackMath.fanAngle(i, 7, 80.0)).scale(0.42),
                            42, 5.0F, 0.55F, 0, wave);
                }
                } else if (c.ability == 1 && (age == 8 || age == 18 || age == 28 || age == 38)) {
                Set<UUID> wave = new HashSet<>();
                for (int side = 1; side <= 2; side++) {
                    spawn(player, state, "napstablook_tear_entity", player.getEyePosition().add(c.aim.scale(0.9)),
                            c.aim.scale(0.46), 42, 7.0F, 0.65F, side, wave);
                }
                }
                // A harp note plays every 10 ticks for both abilities 0 and 1.
                if (age % 10 == 0) {
                    sound(player, SoundEvents.NOTE_BLOCK_HARP.value(), 0.5F, 0.7F);
                }
            }
            case 2 -> {
                if (age == 16 || age == 28 || age == 40) {
                Set<UUID> wave = new HashSet<>();
                for (int i = 0; i < 9; i++) {
                    spawn(player, state, "napstablook_note_entity", player.getEyePosition().add(c.aim.scale(0.9)),
                            BossAttacks.fan(c.aim, BossAttackMath.fanAngle(i, 9, 150.0)).scale(0.4), 44, 6.0F, 0.65F, 0, wave);
                }
                sound(player, SoundEvents.NOTE_BLOCK_HARP.value(), 0.8F, age == 16 ? 0.8F : age == 28 ? 1.0F : 1.2F);
                }
            }
            case 3 -> {
                if (age == 8) {
                    // The fade buffs count as produced, so the cast is not reported blocked; tick
                    // or discard undoes them later.
                    state.startFade();
                    c.produced++;
                    sound(player, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7F, 0.65F);
                }
                if (age % 2 == 0) {
                    ring(player, player.position().add(0, 1.0, 0), 0xBEEFFF, 0.8, 12);
                }
            }
            case 4 -> {
                if (age == 12 || age == 26) {
                Set<UUID> wave = new HashSet<>();
                for (int i = 0; i < 7; i++) {
                    spawn(player, state, "napstablook_ghost_entity", player.getEyePosition().add(c.aim.scale(1.0)),
                            BossAttacks.fan(c.aim, BossAttackMath.fanAngle(i, 7, 100.0)).scale(0.35),
                            48, 8.0F, 0.8F, 0, wave);
                }
                sound(player, SoundEvents.NOTE_BLOCK_HARP.value(), 0.8F, 0.5F);
                }
            }
            default -> {
            }
        }
    }

    /**
     * ASRIEL abilities keyed on cast age. The second form adds projectiles, range and width, while
     * damage is scaled in spawn and ray.
     */
    private static void asriel(ServerPlayer player, State state, Cast c, int age, Vec3 right) {
        boolean empowered = AsrielForms.second(player);
        switch (c.ability) {
            case 0 -> {
                if (age < 12 && age % 2 == 0) {
                    ring(player, c.target, 0xFFEF8E, 3.5, 20);
                }
                if (age == 12 || age == 24 || age == 36) {
                Set<UUID> wave = new HashSet<>();
                // Star rain: the first star falls on the target and the rest on a full circle
                // around it, eight at radius 3 or, empowered, twelve at radius 4. Colors cycle
                // gold, pink and blue by index.
                for (int i = 0; i < (empowered ? 13 : 9); i++) {
                    double angle = i * Math.PI / (empowered ? 6 : 4);
                    Vec3 base = c.target.add(i == 0 ? Vec3.ZERO : new Vec3(Math.cos(angle) * (empowered ? 4 : 3), 0,
                            Math.sin(angle) * (empowered ? 4 : 3)));
                    spawn(player, state, "encore_star_" + (new String[] { "gold", "pink", "blue" })[i % 3],
                            AttackGeometry.rainOrigin(player, base, 5.0), new Vec3(0, -0.43, 0), 30, 8.0F, 0.8F, 0, wave);
                }
                sound(player, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.8F, 1.3F);
                }
            }
            case 1 -> {
                if (age < 14 && age % 2 == 0) {
                    for (int i = -2; i <= 2; i++) {
                        ring(player, c.target.add(right.scale(i * 2)), 0xFFF28A, 0.6, 10);
                    }
                }
                if (age >= 14 && age <= 42 && (age - 14) % 7 == 0) {
                    // Five rays on ages 14, 21, 28, 35 and 42 at right offsets -4 to 4; when
                    // empowered, a second row falls 3 blocks further forward.
                    Vec3 bottom = c.target.add(right.scale(((age - 14) / 7 - 2) * 2)).add(0, -0.65, 0);
                    ray(player, state, "encore_ray_gold", AttackGeometry.rainOrigin(player, bottom, empowered ? 8.0 : 6.0),
                            bottom, empowered ? 0.7 : 0.5, 12.0F, 9);
                    if (empowered) {
                        ray(player, state, "encore_ray_gold", AttackGeometry.rainOrigin(player,
                                bottom.add(c.forward.scale(3.0)), 8.0), bottom.add(c.forward.scale(3.0)), 0.6, 12.0F, 9);
                    }
                    sound(player, SoundEvents.TRIDENT_THUNDER.value(), 0.5F, 1.5F);
                }
            }
            case 2 -> {
                if (age >= 12 && age <= 30 && age % 6 == 0) {
                    // Four slashes at ages 12 to 30 follow the prop sweep; empowered ones reach 7
                    // blocks and end at target height.
                    Vec3 direction = fan(c.forward, Math.toRadians(-65.0 + 130.0 * sweep(age)));
                    Vec3 center = player.position().add(0, 1.2 * player.getScale(), 0);
                    Vec3 end = center.add(direction.scale(empowered ? 7.0 : 5.0));
                    if (empowered) {
                        end = new Vec3(end.x, c.target.y, end.z);
                    }
                    ray(player, state, "encore_ray_rainbow", center.add(end.subtract(center).normalize().scale(0.9)),
                            end, empowered ? 0.38 : 0.25, 9.0F, 6);
                    sound(player, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8F, 1.1F);
                }
            }
            case 3 -> {
                // The cannon point tracks the prop, and shots leave 0.7 blocks from it toward the
                // target.
                Vec3 cannon = propPosition(player, state.kit, 3, c.forward, age, 0);
                Vec3 origin = cannon.add(c.target.subtract(cannon).normalize().scale(0.7));
                if (age < 30 && age % 3 == 0) {
                    ring(player, origin, 0xFFDB89, 0.5 + age * 0.014, 16);
                    sound(player, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.35F, 0.65F + age * 0.025F);
                }
                // Shots at ages 32, 42 and 52, plus 37 and 47 when empowered, each 26 or 36 blocks
                // long.
                if (age == 32 || age == 42 || age == 52 || empowered && (age == 37 || age == 47)) {
                    Vec3 direction = c.target.subtract(origin).normalize();
                    ray(player, state, "encore_ray_rainbow", origin, origin.add(direction.scale(empowered ? 36.0 : 26.0)),
                            empowered ? 0.85 : 0.65, 10.0F, 10);
                    sound(player, SoundEvents.BLAZE_SHOOT, 0.9F, 0.7F);
                }
            }
            case 4 -> {
                Vec3 mouth = propPosition(player, state.kit, 4, c.forward, age, 0).add(c.forward.scale(0.7));
                if (age >= 12 && age < 60) {
                    if (age % 3 == 0) {
                        // The warning ring shrinks over each 18-tick cycle: age 12 gives 4.5 × (1
                        // - 12 / 22) ≈ 2.05, and age 18 returns to 4.5.
                        ring(player, mouth.add(0, -0.7, 0), 0xDFD8FF, 4.5 * (1.0 - (age % 18) / 22.0), 18);
                    }
                    for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class,
                            new AABB(mouth, mouth).inflate(10.0))) {
                        Vec3 center = target.getBoundingBox().getCenter();
                        if (!canHit(player, target) || center.distanceToSqr(mouth) > 100.0
                                || clipped(player, mouth, center).distanceToSqr(center) > 0.01) {
                            continue;
                        }
                        Vec3 pull = mouth.subtract(center);
                        // Targets within 10 blocks with a clear line are pulled unless they are
                        // already within about 0.89 blocks. Their velocity is damped to 70 percent
                        // and nudged 0.16, or 0.24 when empowered, toward the mouth.
                        if (pull.lengthSqr() > 0.8) {
                            target.setDeltaMovement(target.getDeltaMovement().scale(0.7)
                                    .add(pull.normalize().scale(empowered ? 0.24 : 0.16)));
                            target.syncVelocity = true;
                        }
                    }
                    // Counted on every pull tick, so the cast is not reported blocked even if
                    // nobody was in range.
                    c.produced++;
                }
                if (age == 60) {
                    Set<UUID> victims = new HashSet<>();
                    for (int i = 0; i < 16; i++) {
                        Vec3 direction = fan(c.forward, i * Math.PI / 8.0);
                        // Sixteen decorative spokes; damage 0 makes tickRays skip hitting with
                        // them.
                        ray(player, state, "encore_ray_white", mouth, mouth.add(direction.scale(6.0)), 0.14, 0.0F, 10);
                    }
                    for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class,
                            new AABB(mouth, mouth).inflate(empowered ? 8.0 : 6.0))) {
                        Vec3 center = target.getBoundingBox().getCenter();
                        // The burst hits each target within 6 blocks, or 8 when empowered, once
                        // for 14 × the form multiplier, if nothing blocks the line from the mouth.
                        if (canHit(player, target) && center.distanceToSqr(mouth) <= (empowered ? 64 : 36)
                                && clipped(player, mouth, center).distanceToSqr(center) < 0.01
                                && victims.add(target.getUUID())) {
                            target.hurtServer(player.level(), player.level().damageSources().indirectMagic(player, player),
                                    14.0F * AsrielForms.damageMultiplier(player));
                        }
                    }
                    sound(player, SoundEvents.GENERIC_EXPLODE.value(), 0.8F, 0.55F);
                }
                if (age >= 60 && age <= 72 && age % 2 == 0) {
                    // Expanding shockwave ring of radius (age - 58) × 0.42, from 0.84 at age 60 to
                    // 5.88 at age 72.
                    ring(player, mouth.add(0, -0.7, 0), 0xF5F0FF, (age - 58) * 0.42, 32);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Side 0 gives the animated mouth point for this ability and age; any other side gives a fixed
     * root point shifted sideways by side.
     */
    private static Vec3 omegaMuzzle(ServerPlayer player, Cast c, double side) {
        OmegaMotion.Point point = side == 0.0
                ? OmegaMotion.mouth(c.ability, c.age, player.isCrouching(),
                        player.getMainArm() == HumanoidArm.LEFT)
                : OmegaMotion.root(new OmegaMotion.Point(side, 1.43, -0.765), player.isCrouching());
        return omegaPoint(player, c.forward, point);
    }

    /**
     * Fixed model point used as the source of the TV ray.
     */
    private static Vec3 centerTvOrigin(ServerPlayer player, Vec3 forward) {
        return omegaPoint(player, forward,
                OmegaMotion.root(new OmegaMotion.Point(0.0, 1.74, -0.25), player.isCrouching()));
    }

    /**
     * Turns a model-space point into world space: y up, negative z ahead along forward, x to the
     * right, all multiplied by the owner's scale.
     */
    private static Vec3 omegaPoint(ServerPlayer player, Vec3 forward, OmegaMotion.Point point) {
        float scale = player.getScale();
        return player.position().add(0.0, point.y() * scale, 0.0)
                .add(forward.scale(-point.z() * scale))
                .add(basisRight(forward).scale(point.x() * scale));
    }

    /**
     * OMEGA_FLOWEY abilities keyed on cast age; muzzle and aim are recomputed each tick because
     * the mouth point depends on age and pose.
     */
    private static void omega(ServerPlayer player, State state, Cast c, int age, Vec3 right) {
        Vec3 muzzle = omegaMuzzle(player, c, 0.0);
        Vec3 aim = c.target.subtract(muzzle).normalize();
        switch (c.ability) {
            case 0 -> {
                if (age == 10 || age == 22 || age == 34) {
                Set<UUID> wave = new HashSet<>();
                for (int i = 0; i < 11; i++) {
                    spawn(player, state, "omega_pellet_entity", muzzle,
                            BossAttacks.fan(aim, BossAttackMath.fanAngle(i, 11, 95.0)).scale(0.55),
                            45, 7.0F, 0.45F, 0, wave);
                }
                sound(player, SoundEvents.NOTE_BLOCK_PLING.value(), 0.8F, 1.4F);
                }
            }
            case 1 -> {
                if (age < 12 && age % 2 == 0) {
                    ring(player, c.target, 0x8DED73, 3.2, 20);
                }
                if (age == 12 || age == 24 || age == 36) {
                Set<UUID> wave = new HashSet<>();
                for (int i = -2; i <= 2; i++) {
                    // Five vines 1.15 apart, shifted along forward by (age - 24) × 0.16: -1.92 at
                    // age 12, 0 at 24 and 1.92 at 36, so the three waves advance.
                    ground(player, state, c.target.add(right.scale(i * 1.15)).add(c.forward.scale((age - 24) * 0.16)),
                            2, 1.1F, 9.0F, wave);
                }
                sound(player, SoundEvents.TRIDENT_HIT_GROUND, 0.8F, 0.7F);
                }
            }
            case 2 -> {
                Vec3 tv = centerTvOrigin(player, c.forward);
                Vec3 direction = c.target.subtract(tv).normalize();
                if (age < 28 && age % 3 == 0) {
                    ring(player, tv, 0xA4F4C0, 0.4 + age * 0.018, 16);
                }
                if (age == 30 || age == 42 || age == 54) {
                ray(player, state, "omega_ray_entity", tv, tv.add(direction.scale(32.0)), 0.6, 12.0F, 10);
                sound(player, SoundEvents.BLAZE_SHOOT, 1.0F, 0.65F);
                }
            }
            case 3 -> {
                if (age < 12 && age % 2 == 0) {
                    ring(player, c.target, 0xFFAD6E, 3.4, 18);
                }
                if (age == 12 || age == 28) {
                Set<UUID> wave = new HashSet<>();
                for (int i = 0; i < 7; i++) {
                    double a = i * Math.PI / 3.0;
                    // Seven bombs: one on the target and six at radius 3, 60 degrees apart, each
                    // dropped from up to 6 blocks above.
                    Vec3 base = c.target.add(i == 0 ? Vec3.ZERO : new Vec3(Math.cos(a) * 3.0, 0, Math.sin(a) * 3.0));
                    spawn(player, state, "omega_bomb_entity", AttackGeometry.rainOrigin(player, base, 6.0),
                            new Vec3(0, -0.3, 0), 24, 10.0F, 0.85F, 5, wave);
                }
                }
            }
            case 4 -> {
                if (age == 1) {
                    addScene(state, new OmegaSoulAttacks.Scene(player, state, c, c.soul));
                }
            }
            case 5 -> {
                // Six soul scenes at ages 8, 20, 32, 44, 56 and 68, indices 0 to 5, each with a
                // rising chime.
                if (age >= 8 && age <= 68 && (age - 8) % 12 == 0) {
                    int index = (age - 8) / 12;
                    addScene(state, new OmegaSoulAttacks.Scene(player, state, c, SoulPower.at(index)));
                    sound(player, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.8F, 0.7F + index * 0.13F);
                }
            }
            case 6 -> {
                // Ages 10, 14, ..., 42 give nine volleys; each fires three fireballs 0.12 radians
                // apart from both sides.
                if (age >= 10 && age <= 42 && age % 4 == 2) {
                Set<UUID> wave = new HashSet<>();
                for (int side : new int[] { -1, 1 }) {
                    Vec3 origin = omegaMuzzle(player, c, side * 0.55);
                    Vec3 direction = c.target.subtract(origin).normalize();
                    for (int i = -1; i <= 1; i++) {
                        spawn(player, state, "omega_fire_entity", origin,
                                BossAttacks.fan(direction, i * 0.12).scale(0.48), 32, 6.0F, 0.65F, 0, wave);
                    }
                }
                sound(player, SoundEvents.BLAZE_SHOOT, 0.55F, 0.8F);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Spawns a beam from from toward requested, stopped at the first block. The start must be
     * visible from the owner's eyes, and the owner may have at most 32 rays. Beams shorter than
     * 0.15 or crossing unloaded space are dropped.
     */
    private static void ray(ServerPlayer player, State state, String model, Vec3 from, Vec3 requested,
            double radius, float damage, int life) {
        if (state.kit == BossKit.ASRIEL) {
            damage *= AsrielForms.damageMultiplier(player);
        }
        if (state.rays.size() >= 32 || clipped(player, player.getEyePosition(), from).distanceToSqr(from) > 0.01) {
            return;
        }
        Vec3 to = clipped(player, from, requested);
        Vec3 delta = to.subtract(from);
        if (delta.length() < 0.15 || !loaded(player.level(), new AABB(from, to))) {
            return;
        }
        Display.ItemDisplay d = display(player, model, from, delta.normalize(), 0.1F);
        if (d == null) {
            return;
        }
        // Stretches the display to radius × 8 in width and height and to the beam's length along
        // z; radius 0.5 over 6 blocks gives scale (4, 4, 6).
        DisplayMotion.animate((DisplayAnimationAccess) d, new Transformation(null, null,
                new Vector3f((float) (radius * 8.0), (float) (radius * 8.0), (float) delta.length()), null));
        state.rays.add(new Ray(d, from, to, radius, damage, life));
        // Credited to whatever cast is running at the time, if any.
        if (state.cast != null) {
            state.cast.produced++;
        }
    }

    /**
     * Expires a ray after life ticks, once its display is gone, or when a block now blocks the
     * beam; live rays with damage re-test hits each tick.
     */
    private static void tickRays(ServerPlayer player, State state) {
        Iterator<Ray> it = state.rays.iterator();
        while (it.hasNext()) {
            Ray r = it.next();
            if (r.display.isRemoved() || ++r.age > r.life
                    || clipped(player, r.from, r.to).distanceToSqr(r.to) > 0.01) {
                r.display.discard();
                it.remove();
            } else if (r.damage > 0.0F) {
                BossAttacks.hit(player, r.from, r.to, r.radius, r.damage, 0, r.victims);
            }
        }
    }

    /**
     * Ground lookup with 0.3 passed through; returns null when no usable surface is found.
     */
    private static Vec3 surface(ServerPlayer player, Vec3 point, double height) {
        return AttackGeometry.surface(player, point, height, 0.3);
    }

    /**
     * Spawns a rising bone or vine at the surface under point: color 1 gives the blue bone model
     * and 2 the vine. Capped at 40 per owner.
     */
    private static void ground(ServerPlayer player, State state, Vec3 point, int color, float size,
            float damage, Set<UUID> victims) {
        if (state.grounds.size() >= 40) {
            return;
        }
        // Size 1.0 is drawn at 0.95, matching the headroom start checks for normal bones.
        if (size == 1.0F) {
            size = 0.95F;
        }
        // The surface must leave 2.0625 × size blocks of room above it, the full height of the
        // bone.
        Vec3 surface = surface(player, point, 2.0625 * size);
        if (surface == null) {
            return;
        }
        Display.ItemDisplay d = display(player, color == 1 ? "blue_bone_entity" : color == 2 ? "omega_vine_entity" : "bone_entity",
                surface.add(0.0, BoneEmergence.entityOffset(0.0) * size, 0.0), new Vec3(0, 0, 1), size);
        if (d != null) {
            state.grounds.add(new Ground(d, surface, color, size, damage, victims));
            if (state.cast != null) {
                state.cast.produced++;
            }
        }
    }

    /**
     * Bones live 24 ticks; they are also removed when their display is gone or their column is
     * unloaded.
     */
    private static void tickGrounds(ServerPlayer player, State state) {
        Iterator<Ground> it = state.grounds.iterator();
        while (it.hasNext()) {
            Ground g = it.next();
            if (++g.age >= 24 || g.display.isRemoved() || !loaded(state.level,
                    new AABB(g.surface.add(-g.size * 0.3, 0.0, -g.size * 0.3),
                            g.surface.add(g.size * 0.3, 2.0625 * g.size, g.size * 0.3)))) {
                g.display.discard();
                it.remove();
                continue;
            }
                // Rises by BoneEmergence's offset for this age, scaled by size.
                g.display.setPos(g.surface.add(0, BoneEmergence.entityOffset(g.age) * g.size, 0));
            if (!BoneEmergence.canDamage(g.age)) {
                continue;
            }
            // The hit segment runs from just above the ground to the exposed height, 0.22 × size
            // wide, and is tested only on ages BoneEmergence allows.
            double height = BoneEmergence.exposedHeight(g.age) * g.size;
            BossAttacks.hit(player, g.surface.add(0, 0.05, 0), g.surface.add(0, height, 0), 0.22 * g.size,
                    g.damage, g.color, g.victims);
        }
    }

    /**
     * Webs live 90 ticks and grow with webRadius; every tenth tick each one draws a ring and slows
     * targets.
     */
    private static void tickWebs(ServerPlayer player, State state) {
        Iterator<Web> it = state.webs.iterator();
        while (it.hasNext()) {
            Web w = it.next();
            if (++w.age >= 90 || w.display.isRemoved() || !loaded(state.level,
                    new AABB(w.center, w.center.add(0.0, 2.0, 0.0)).inflate(3.5, 0.0, 3.5))) {
                w.display.discard();
                it.remove();
                continue;
            }
            double radius = BossAttackMath.webRadius(w.age);
            scale(w.display, (float) (radius * 2.0));
            if (w.age % 10 != 0) {
                continue;
            }
            ring(player, w.center.add(0, 0.08, 0), 0xDFC6FF, radius, 20);
            for (LivingEntity target : state.level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(w.center.add(-radius, 0, -radius), w.center.add(radius, 2, radius)))) {
                Vec3 body = target.getBoundingBox().getCenter();
                double dx = target.getX() - w.center.x;
                double dz = target.getZ() - w.center.z;
                // Horizontal distance from the web center decides, together with a clear line from
                // just above the web to the body center.
                if (canHit(player, target) && dx * dx + dz * dz <= radius * radius
                        && clipped(player, w.center.add(0, 0.15, 0), body).distanceToSqr(body) < 0.01) {
                    // Slowness amplifier 2 for 30 ticks, reapplied every 10, keeps targets slowed
                    // while they stay inside.
                    target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 2), player);
                }
            }
        }
    }

    /**
     * Spawns one orb for state. It is dropped when the owner already has 64 orbs, or when the
     * origin is unloaded, hidden from the owner's eyes, or inside blocks at radius size × 0.24.
     * ASRIEL damage is scaled first.
     */
    static void spawn(ServerPlayer player, State state, String model, Vec3 origin, Vec3 velocity,
            int life, float damage, float size, int curve, Set<UUID> victims) {
        if (state.kit == BossKit.ASRIEL) {
            damage *= AsrielForms.damageMultiplier(player);
        }
        if (state.orbs.size() >= 64 || !loaded(state.level, new AABB(origin, origin).inflate(0.5))
                || clipped(player, player.getEyePosition(), origin).distanceToSqr(origin) > 0.01) {
            return;
        }
        if (!state.level.noBlockCollision(player, new AABB(origin, origin).inflate(size * 0.24))) {
            return;
        }
        // Bone models keep a fixed orientation; others face along velocity. The display starts at
        // 0.35 × size, and tickOrbs then rescales it to size times its envelope.
        Display.ItemDisplay visual = display(player, model, origin, model.equals("bone_entity")
                ? new Vec3(0, 0, 1) : velocity.normalize(), size * 0.35F);
        if (visual != null) {
            state.orbs.add(new Orb(visual, model, origin, velocity, life, damage, size, curve, victims));
            if (state.cast != null) {
                state.cast.produced++;
            }
        }
    }

    /**
     * Relays the owner's orbs that reach the portal at field (within 1.1 blocks) while heading into
     * it along aim. Each one restarts from exit, turned from aim onto exitDirection and sped up by
     * speed, with the life it had left.
     */
    static void portalProjectiles(ServerPlayer player, Vec3 field, Vec3 aim, Vec3 exit, Vec3 exitDirection,
            double speed) {
        State state = STATES.get(player.getUUID());
        if (state == null) {
            return;
        }
        AABB mouth = new AABB(field, field).inflate(1.1);
        for (int i = 0; i < state.orbs.size(); i++) {
            Orb o = state.orbs.get(i);
            // Homing orbs carry their real heading in homingVelocity.
            Vec3 v = o.curve == 6 ? o.homingVelocity : o.velocity;
            if (!mouth.contains(o.display.position()) || v.dot(aim) <= 0) {
                continue;
            }
            o.display.setPos(exit);
            // The replacement Orb restarts at age 0 from exit with the unused life (at least 1)
            // and keeps the victim set, so targets already hit stay skipped.
            state.orbs.set(i, new Orb(o.display, o.model, exit, CompanionAttacks.turn(v, aim, exitDirection).scale(speed),
                    Math.max(1, o.life - o.age), o.damage, o.size, o.curve, o.victims));
        }
    }

    /**
     * Moves each orb one step and homes curve 6 orbs. It clips the step at blocks, deals damage
     * along it, and removes orbs that hit, are blocked or reach their life.
     */
    private static void tickOrbs(ServerPlayer player, State state) {
        Iterator<Orb> it = state.orbs.iterator();
        while (it.hasNext()) {
            Orb o = it.next();
            if (o.display.isRemoved()) {
                it.remove();
                continue;
            }
            Vec3 from = o.display.position();
            // age rises before next, so the first step already moves one velocity from origin.
            o.age++;
            Vec3 proposed = o.next();
            if (o.curve == 6) {
                LivingEntity nearest = null;
                // Only targets within 12 blocks (144 squared) that are hittable, not yet in this
                // orb's victim set, and in clear view are chosen; the nearest wins.
                double best = 144.0;
                for (LivingEntity target : state.level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(from, from).inflate(12.0))) {
                    double distance = target.getBoundingBox().getCenter().distanceToSqr(from);
                    if (canHit(player, target) && !o.victims.contains(target.getUUID()) && distance < best
                            && clipped(player, from, target.getBoundingBox().getCenter())
                                    .distanceToSqr(target.getBoundingBox().getCenter()) < 0.01) {
                        nearest = target;
                        best = distance;
                    }
                }
                if (nearest != null) {
                    Vec3 desired = nearest.getBoundingBox().getCenter().subtract(from).normalize()
                            .scale(o.velocity.length());
                    // Turns 12 percent toward the target each tick at the base speed; position is
                    // then integrated from this velocity instead of coming from next.
                    o.homingVelocity = o.homingVelocity.scale(0.88).add(desired.scale(0.12));
                }
                proposed = from.add(o.homingVelocity);
            }
            double radius = o.size * 0.24;
            Vec3 to = clipped(player, from, proposed);
            // Orbs entering unloaded space are removed without effect.
            if (!loaded(state.level, new AABB(from, to).inflate(radius))) {
                o.display.discard();
                it.remove();
                continue;
            }
            // Blocked when the step was cut short by a block or the orb would overlap one at its
            // end.
            boolean blocked = to.distanceToSqr(proposed) > 0.001
                    || !state.level.noBlockCollision(player, new AABB(to, to).inflate(radius));
            // Curve 5 orbs never hit on contact. Models whose names start with exp_blue_ use the
            // blue, movement-dependent rule.
            boolean touched = o.curve != 5 && BossAttacks.hit(player, from, to, radius, o.damage,
                    o.model.startsWith("exp_blue_") ? 1 : 0, o.victims);
            // A touching book slows everyone near the step who is in the victim set, which can
            // include targets hit earlier by its volley.
            if (touched && o.model.equals("omega_book_entity")) {
                for (LivingEntity victim : player.level().getEntitiesOfClass(LivingEntity.class,
                        new AABB(from, to).inflate(radius + 1.0))) {
                    if (o.victims.contains(victim.getUUID())) {
                        victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), player);
                    }
                }
            }
            o.display.setPos(to);
            // Fades in over the first 3 ticks and out over the last 5, clamped to 0.1 to 1.
            // Example with life 40: age 1 gives 0.33, and age 38 gives min(12.7, 0.4) = 0.4.
            float envelope = (float) Math.clamp(Math.min(o.age / 3.0, (o.life - o.age) / 5.0), 0.1, 1.0);
            scale(o.display, o.size * envelope);
            // Hopping orbs spin: curves 3 and 5 rotate 0.4 radians per tick, and curve 4 rocks by
            // up to 0.2.
            if (o.curve == 3 || o.curve == 4 || o.curve == 5) {
                DisplayMotion.animate((DisplayAnimationAccess) o.display, new Transformation(null,
                        new org.joml.Quaternionf().rotateZ(o.curve == 3 || o.curve == 5
                                ? o.age * 0.4F : (float) Math.sin(o.age * 0.3) * 0.2F), new Vector3f(o.size * envelope), null));
            }
            if (state.kit == BossKit.TORIEL && o.age % 2 == 0) {
                dust(player, to, 0xFFE2AC, 0.8F);
            }
            if (blocked || touched || o.age >= o.life) {
                // Bombs burst into four 4.5-block rays along the world axes from the previous
                // position, each carrying the orb's damage.
                if (o.curve == 5) {
                    for (int i = 0; i < 4; i++) {
                        Vec3 direction = new Vec3(Math.cos(i * Math.PI / 2.0), 0, Math.sin(i * Math.PI / 2.0));
                        ray(player, state, "encore_ray_gold", from, from.add(direction.scale(4.5)),
                                0.4, o.damage, 8);
                    }
                    sound(player, SoundEvents.GENERIC_EXPLODE.value(), 0.55F, 1.4F);
                }
                o.display.discard();
                it.remove();
            }
        }
    }

    /**
     * Damages every hittable living entity touched by a capsule of radius around the segment from
     * from to to, skipping victims already recorded. Returns whether anyone was hit.
     */
    static boolean hit(ServerPlayer player, Vec3 from, Vec3 to, double radius, float damage, int color,
            Set<UUID> victims) {
        boolean touched = false;
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(radius))) {
            if (!canHit(player, target) || victims.contains(target.getUUID())) {
                continue;
            }
            // Inflating the target box by radius and clipping the segment against it approximates
            // a sphere swept along the segment; a start inside the box also counts as contact.
            AABB box = target.getBoundingBox().inflate(radius);
            Optional<Vec3> intersection = box.clip(from, to);
            if (intersection.isEmpty() && !box.contains(from)) {
                continue;
            }
            Vec3 contact = intersection.orElse(from);
            Vec3 body = target.getBoundingBox().getCenter();
            // The contact point must see the body center, so hits do not pass through walls.
            if (clipped(player, contact, body).distanceToSqr(body) > 0.01) {
                continue;
            }
            Motion motion = MOTION.get(target.getUUID());
            boolean moving = motion != null && motion.level == player.level() && motion.moving;
            // Blue hits ask BossAttackMath.blueHurts with the target's sampled movement; when it
            // says no, the target is neither hit nor marked.
            if (color == 1 && !BossAttackMath.blueHurts(moving)) {
                continue;
            }
            // Marked before damage, so later orbs of the same volley and later ticks of the same
            // ray skip it.
            victims.add(target.getUUID());
            touched = true;
            // Damage is quadrupled whenever the owner currently holds OMEGA_FLOWEY, whichever kind
            // of visual caused the hit.
            float impact = BossAbilities.kit(player) == BossKit.OMEGA_FLOWEY ? damage * 4.0F : damage;
            target.hurtServer(player.level(), player.level().damageSources().indirectMagic(player, player), impact);
        }
        return touched;
    }

    /**
     * False for the owner, dead or spectating entities, and allies. Also false for players when
     * PvP is off or the owner cannot harm them, and for anything invulnerable to the owner's
     * indirect magic damage.
     */
    static boolean canHit(ServerPlayer player, LivingEntity target) {
        if (target == player || !target.isAlive() || target.isSpectator()
                || Allies.friendly(player, target)) {
            return false;
        }
        if (target instanceof Player other && (!player.level().isPvpAllowed() || !player.canHarmPlayer(other))) {
            return false;
        }
        return !target.isInvulnerableTo(player.level(), player.level().damageSources().indirectMagic(player, player));
    }

    /**
     * Creates the item display used by every visual here. It holds a knowledge book whose item
     * model points at model in the undertale_powers namespace, and is positioned, rotated to face
     * direction, fully lit and scaled. Returns null if the level does not accept the entity.
     */
    static Display.ItemDisplay display(ServerPlayer player, String model, Vec3 position, Vec3 direction, float size) {
        Display.ItemDisplay visual = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, player.level());
        visual.addTag("undertale_timed_visual");
        ItemStack item = new ItemStack(Items.KNOWLEDGE_BOOK);
        item.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("undertale_powers", model));
        visual.getSlot(0).set(item);
        visual.setPos(position);
        visual.setYRot(yaw(direction));
        visual.setXRot((float) -Math.toDegrees(Math.asin(Math.clamp(direction.y, -1.0, 1.0))));
        DisplayAnimationAccess access = (DisplayAnimationAccess) visual;
        // Interpolation duration 1, full brightness and a view range of 2.0 are set through the
        // mixin accessor.
        access.undertalePowers$interpolation(1);
        access.undertalePowers$brightness(Brightness.FULL_BRIGHT);
        access.undertalePowers$viewRange(2.0F);
        scale(visual, size);
        return player.level().addFreshEntity(visual) ? visual : null;
    }

    /**
     * Uniform scale, applied through DisplayMotion as a transformation.
     */
    static void scale(Display.ItemDisplay display, float size) {
        DisplayMotion.animate((DisplayAnimationAccess) display, new Transformation(null, null, new Vector3f(size), null));
    }

    /**
     * Yaw in degrees in the game's convention. For example, (1, 0, 0) gives atan2(-1, 0) = -90,
     * and horizontal turns -90 back into (1, 0, 0).
     */
    static float yaw(Vec3 direction) {
        return (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
    }

    /**
     * Unit vector along the owner's yaw, with no vertical part.
     */
    static Vec3 horizontal(ServerPlayer player) {
        double yaw = Math.toRadians(player.getYRot());
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /**
     * Unit vector to the right of direction. The world Z axis serves as up when direction is
     * within about 18 degrees of vertical, keeping the cross product away from zero. Example: (0,
     * 0, 1) × (0, 1, 0) = (-1, 0, 0).
     */
    static Vec3 basisRight(Vec3 direction) {
        return direction.cross(Math.abs(direction.y) > 0.95 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0)).normalize();
    }

    /**
     * Rotates aim by angle radians toward its right, in the plane of aim and basisRight; 0 returns
     * aim and pi/2 returns the right vector.
     */
    static Vec3 fan(Vec3 aim, double angle) {
        return aim.scale(Math.cos(angle)).add(basisRight(aim).scale(Math.sin(angle))).normalize();
    }

    /**
     * Point where the segment stops at the first block; callers compare it with the end, within
     * 0.01 squared, to test line of sight.
     */
    static Vec3 clipped(ServerPlayer player, Vec3 from, Vec3 to) {
        return AttackGeometry.clip(player, from, to);
    }

    static boolean loaded(ServerLevel level, AABB bounds) {
        return AttackGeometry.loaded(level, bounds);
    }

    /**
     * Draws count dust particles evenly spaced on a horizontal circle, or nothing if any of that
     * area is unloaded.
     */
    static void ring(ServerPlayer player, Vec3 center, int color, double radius, int count) {
        if (!loaded(player.level(), new AABB(center, center).inflate(radius, 0.01, radius))) {
            return;
        }
        for (int i = 0; i < count; i++) {
            double a = i * Math.PI * 2.0 / count;
            dust(player, center.add(Math.cos(a) * radius, 0, Math.sin(a) * radius), color, 0.9F);
        }
    }

    /**
     * One dust particle with a tiny spread and zero speed.
     */
    static void dust(ServerPlayer player, Vec3 position, int color, float size) {
        player.level().sendParticles(new DustParticleOptions(color, size), position.x, position.y, position.z,
                1, 0.015, 0.015, 0.015, 0.0);
    }

    /**
     * Played at the owner's feet in the players category; passing null as the excluded player
     * means the owner hears it too.
     */
    static void sound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), sound, SoundSource.PLAYERS, volume, pitch);
    }
}
