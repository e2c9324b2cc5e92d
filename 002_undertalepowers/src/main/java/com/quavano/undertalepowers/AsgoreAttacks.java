/*
 * Runs the timed attacks of players who hold the Asgore role, on the server. start checks the
 * caster and stores a Cast in a per-player State. Each tick call samples how nearby entities move,
 * advances each cast's timeline, spawns fireball orbs and moves the live ones, and deals damage
 * along swept segments. It drops any state whose owner went offline, died, changed level, lost the
 * role or got a new role generation. All visuals are item display entities, so clear or clearAll
 * must run to remove them when attacks stop early.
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
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Holds static state only; the private constructor blocks instances.
 */
public final class AsgoreAttacks {

    /**
     * One State per caster UUID; an entry lives while its cast or any of its orbs is still active.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /** Last sampled position of an entity near an active caster, used for coloured-hit checks. */
    private record Motion(ServerLevel level, Vec3 position, boolean moving) {}

    /**
     * Keyed by entity UUID and rebuilt on each sample, so it only holds entities within 7 blocks
     * of some online caster.
     */
    private static final Map<UUID, Motion> MOTION = new HashMap<>();

    private AsgoreAttacks() {}

    /**
     * Allows at most one cast at a time, while orbs from earlier waves keep flying after their
     * cast ends; level and generation are snapshots that tick compares each time.
     */
    private static final class State {
        final ServerLevel level;
        final String generation;
        final List<Orb> orbs = new ArrayList<>();
        Cast cast;

        State(ServerPlayer p) {
            level = p.level();
            generation = RoleState.get(level.getServer()).entry(p.getUUID()).generation();
        }

        /**
         * Leaves the orb list unchanged, so callers must also drop the State from STATES.
         */
        void discard() {
            if (cast != null) cast.discard();
            orbs.forEach(orb -> orb.display.discard());
        }
    }

    /**
     * ability is 0 to 6 and pattern 0 to 7, both enforced in start. aim and target are frozen at
     * cast time, while ability 2 reads the live look direction for each wave. victims serves only
     * the trident sweeps.
     */
    private static final class Cast {
        final int ability;
        final int pattern;
        final Vec3 aim;
        final Vec3 target;
        final Set<UUID> victims = new HashSet<>();
        final List<Display.ItemDisplay> props = new ArrayList<>();
        int age;

        Cast(ServerPlayer p, int ability, int pattern) {
            this.ability = ability;
            this.pattern = pattern;
            this.aim = p.getLookAngle().normalize();
            // target is the area point AttackGeometry picks at range 16; abilities 4 and 5 centre
            // on it.
            this.target = AttackGeometry.areaCenter(p, 16.0);
            Vec3 center = p.position().add(0.0, 1.05, 0.0);
            Vec3 flat = horizontal(p);
            Vec3 right = basisRight(flat);
            // Abilities 0 and 1 get one trident at 2.2 blocks along the sweep's start direction;
            // the others get two fireballs 0.65 blocks to each side and 0.6 blocks ahead.
            if (ability <= 1) {
                Vec3 ready = fan(flat, AsgoreAttackMath.visualSweep(ability, 0.0));
                props.add(display(p, "asgore_trident_entity_red", center.add(ready.scale(2.2)), ready, 1.8F));
            } else {
                for (int i = 0; i < 2; i++) {
                    props.add(display(p, "asgore_fireball",
                            center.add(right.scale(i == 0 ? -0.65 : 0.65)).add(flat.scale(0.6)), aim, 0.45F));
                }
            }
        }

        /**
         * Entries may be null because display returns null when the entity could not be added.
         */
        void discard() {
            props.forEach(prop -> { if (prop != null) prop.discard(); });
        }
    }

    /**
     * Position is computed from age rather than integrated, so next() gives an absolute point.
     * victims is shared by every orb of one wave, so a target takes damage once per wave.
     */
    private static final class Orb {
        final Display.ItemDisplay display;
        final Vec3 origin;
        final Vec3 direction;
        final Vec3 right;
        final Vec3 up;
        final int phase;
        final int life;
        final float damage;
        final float size;
        final boolean helix;
        final Set<UUID> victims;
        int age;

        Orb(Display.ItemDisplay display, Vec3 origin, Vec3 direction, int phase, int life,
            float damage, float size, boolean helix, Set<UUID> victims) {
            this.display = display;
            this.origin = origin;
            this.direction = direction;
            this.phase = phase;
            this.life = life;
            this.damage = damage;
            this.size = size;
            this.helix = helix;
            this.victims = victims;
            // right and up are perpendicular to the flight direction and give the frame for the
            // helix offsets.
            this.right = basisRight(direction.normalize());
            this.up = right.cross(direction.normalize()).normalize();
        }

        /**
         * A straight orb at age 3 sits at origin plus 3 times direction. The vertical helix term
         * is 0 at age 0. Phase 1 adds PI, which turns cos into -cos, so the two phases of a wave
         * mirror each other.
         */
        Vec3 next() {
            Vec3 position = origin.add(direction.scale(age));
            if (!helix) return position;
            return position
                    .add(right.scale(AsgoreAttackMath.helixOffset(age, phase)))
                    .add(up.scale((Math.cos(age * 0.30 + phase * Math.PI) - Math.cos(phase * Math.PI)) * 0.45));
        }
    }

    /**
     * Returns false without changing anything unless the caster is a living, awake Asgore who is
     * not a spectator or riding, and ability is 0 to 6.
     */
    public static boolean start(ServerPlayer p, int ability, int pattern) {
        if (!UndertalePowers.isAsgore(p) || !p.isAlive() || p.isSpectator() || p.isSleeping()
                || p.isPassenger() || ability < 0 || ability >= 7) {
            return false;
        }

        State state = STATES.get(p.getUUID());
        // A state left in another level is discarded, so the new State takes the current level and
        // generation.
        if (state != null && state.level != p.level()) {
            clear(p.getUUID());
            state = null;
        }
        if (state != null && state.cast != null) {
            // The true flag sends the text to the action bar rather than the chat.
            p.sendSystemMessage(Component.literal("Finish the current attack first."), true);
            return false;
        }
        if (state == null) {
            state = new State(p);
            STATES.put(p.getUUID(), state);
        }
        // Only the low three bits of pattern are kept; for example 13 becomes 5.
        state.cast = new Cast(p, ability, pattern & 7);
        sound(p, SoundEvents.BLAZE_AMBIENT, 0.6F, 0.8F);
        return true;
    }

    public static void tick(MinecraftServer server) {
        sampleMovement(server);
        // Iterates a snapshot. The identity check skips entries that were removed or replaced
        // after the snapshot was taken.
        for (Map.Entry<UUID, State> entry : Map.copyOf(STATES).entrySet()) {
            State state = entry.getValue();
            if (STATES.get(entry.getKey()) != state) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
            // The role is looked up only for an online player, so the null checks below cover both
            // cases.
            RoleState.Entry role = p == null ? null : RoleState.get(server).entry(p.getUUID());
            if (p == null || !p.isAlive() || p.isSpectator() || !UndertalePowers.isAsgore(p)
                    || state.level != p.level() || role == null
                    || !state.generation.equals(role.generation())) {
                state.discard();
                // The two-argument remove deletes the entry only if it still maps to this same
                // State.
                STATES.remove(entry.getKey(), state);
                continue;
            }
            if (state.cast != null) {
                tickCast(p, state);
            }
            // Re-checks because the entry may have changed while the cast ticked; orbs of a
            // replaced state must not tick.
            if (STATES.get(entry.getKey()) != state) continue;
            tickOrbs(p, state);
            // A finished cast with no orbs left frees the entry, so the next start creates a fresh
            // State.
            if (state.cast == null && state.orbs.isEmpty()) STATES.remove(entry.getKey(), state);
        }
    }

    /**
     * Records each living entity near any online caster, with a moving flag taken from its
     * displacement since the last sample.
     */
    private static void sampleMovement(MinecraftServer server) {
        Set<UUID> seen = new HashSet<>();
        for (UUID owner : List.copyOf(STATES.keySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(owner);
            if (p == null) continue;
            for (LivingEntity target : p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(7.0))) {
                // Casters that stand close together would see the same entity; seen keeps it to
                // one update per tick, so the delta is measured across one tick.
                if (!seen.add(target.getUUID())) continue;
                Motion old = MOTION.get(target.getUUID());
                // On the first sample, or after a level change, the delta is zero.
                Vec3 delta = old == null || old.level != p.level()
                        ? Vec3.ZERO : target.position().subtract(old.position);
                MOTION.put(target.getUUID(), new Motion(p.level(), target.position(),
                        AbilityMath.moving(delta.x, delta.y, delta.z)));
            }
        }
        // Forgets entities that no caster saw this tick, which keeps the map bounded.
        MOTION.keySet().retainAll(seen);
    }

    public static void clear(UUID owner) {
        State state = STATES.remove(owner);
        if (state != null) state.discard();
    }

    public static void clearAll() {
        STATES.values().forEach(State::discard);
        STATES.clear();
        MOTION.clear();
    }

    /**
     * age rises before any check, so the first call runs with age 1. Sleeping or riding cancels
     * the cast, but orbs already fired keep flying.
     */
    private static void tickCast(ServerPlayer p, State state) {
        Cast cast = state.cast;
        cast.age++;
        if (p.isSleeping() || p.isPassenger()) {
            cast.discard();
            state.cast = null;
            return;
        }

        Vec3 center = p.position().add(0.0, 1.05, 0.0);
        Vec3 flat = horizontal(p);
        Vec3 right = basisRight(flat);
        if (cast.ability <= 1) {
            trident(p, cast, center, flat);
        } else {
            for (int i = 0; i < cast.props.size(); i++) {
                Display.ItemDisplay prop = cast.props.get(i);
                if (prop == null) continue;
                // Fireball props follow the caster each tick, bob by 0.15 blocks and pulse in
                // scale between 0.35 and 0.55.
                prop.setPos(center.add(right.scale(i == 0 ? -0.65 : 0.65))
                        .add(flat.scale(0.6)).add(0.0, 0.15 * Math.sin(cast.age * 0.2), 0.0));
                scale(prop, (float) (0.45 + 0.10 * Math.sin(cast.age * 0.4)));
            }
        }

        switch (cast.ability) {
            // Ability 1 shows a ring and chime at ages 2, 9 and 16 to preview the colour; colour 1
            // gives blue and a higher pitch, anything else gives orange.
            case 1 -> {
                if (cast.age == 2 || cast.age == 9 || cast.age == 16) {
                    int color = AsgoreAttackMath.eyeColorAt(cast.age, cast.pattern);
                    ring(p, center.add(0.0, 0.85, 0.0), color == 1 ? 0x66CFFF : 0xFFA25B, 0.55, 12);
                    sound(p, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.65F, color == 1 ? 1.5F : 0.8F);
                }
            }
            case 2 -> {
                // Three waves of 9 orbs spread over a 94 degree fan around the current look. Each
                // moves 0.52 blocks a tick for 38 ticks, and every wave gets its own victim set.
                if (cast.age == 12 || cast.age == 24 || cast.age == 36) {
                    Vec3 aim = p.getLookAngle().normalize();
                    Set<UUID> wave = new HashSet<>();
                    for (int i = 0; i < 9; i++) {
                        spawn(p, state, p.getEyePosition().add(aim.scale(0.7)),
                                fan(aim, AsgoreAttackMath.fanAngle(i, 9, 94.0)).scale(0.52),
                                0, 38, 7.0F, 0.55F, false, wave);
                    }
                    sound(p, SoundEvents.BLAZE_SHOOT, 0.85F, 0.95F);
                }
            }
            case 3 -> {
                // Four waves of two helix orbs with phases 0 and 1, which spiral in mirror image
                // along the frozen aim.
                if (cast.age == 8 || cast.age == 18 || cast.age == 28 || cast.age == 38) {
                    Set<UUID> wave = new HashSet<>();
                    for (int side = 0; side < 2; side++) {
                        spawn(p, state, p.getEyePosition().add(cast.aim.scale(0.8)),
                                cast.aim.scale(0.60), side, 42, 8.0F, 0.60F, true, wave);
                    }
                    sound(p, SoundEvents.BLAZE_SHOOT, 0.8F, 1.15F);
                }
            }
            case 4 -> {
                // Warning ring at the target on even ages up to 10, then the burst at age 12.
                if (cast.age <= 10 && cast.age % 2 == 0) ring(p, cast.target, 0xFFC864, 5.5, 16);
                if (cast.age == 12) {
                    Set<UUID> wave = new HashSet<>();
                    Vec3 away = new Vec3(cast.target.x - p.getX(), 0.0, cast.target.z - p.getZ()).normalize();
                    // base points from the target back toward the caster. Slots 0, 1 and 19 of 20
                    // are never spawned, which leaves a 54 degree gap on the caster's side. The
                    // other 17 orbs start 5.5 blocks out and move inward at 0.19 a tick, 5.7
                    // blocks over their 30 ticks.
                    double base = Math.atan2(-away.z, -away.x);
                    for (int i = 2; i < 19; i++) {
                        double a = base + Math.PI * 2.0 * i / 20.0;
                        Vec3 radial = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                        spawn(p, state, cast.target.add(radial.scale(5.5)), radial.scale(-0.19),
                                0, 30, 9.0F, 0.65F, false, wave);
                    }
                    sound(p, SoundEvents.BLAZE_SHOOT, 1.0F, 0.7F);
                }
            }
            case 5 -> {
                if (cast.age == 10 || cast.age == 23 || cast.age == 36) {
                    Set<UUID> wave = new HashSet<>();
                    // drift is -1.17 at age 10, 0 at age 23 and 1.17 at age 36, which shifts each
                    // volley along x.
                    double drift = (cast.age - 23) * 0.09;
                    for (int i = 0; i < 12; i++) {
                        // The skipped pair moves with age: age 10 skips slots 0 and 1, age 23
                        // skips 3 and 4, and age 36 skips 6 and 7. That leaves 10 falling orbs per
                        // volley.
                        if (i == (cast.age / 13 * 3) % 12 || i == (cast.age / 13 * 3 + 1) % 12) continue;
                        double a = i * Math.PI * 2.0 / 12.0;
                        Vec3 origin = AttackGeometry.rainOrigin(p, cast.target.add(
                                Math.cos(a) * 2.8 + drift, 0.0, Math.sin(a) * 2.8), 7.0);
                        spawn(p, state, origin, new Vec3(-Math.cos(a) * 0.045, -0.38,
                                -Math.sin(a) * 0.045), 0, 35, 8.0F, 0.65F, false, wave);
                    }
                    ring(p, cast.target, 0xFFB04B, 2.8, 12);
                    sound(p, SoundEvents.BLAZE_SHOOT, 0.8F, 0.8F);
                }
            }
            case 6 -> {
                if (cast.age == 10 || cast.age == 22 || cast.age == 34) {
                    Set<UUID> wave = new HashSet<>();
                    // Ages 10 and 34 fire a wide 124 degree fan with the angles inside 18 degrees
                    // of the aim left out. Age 22 fires a narrow 5-orb fan of smaller orbs with a
                    // higher sound.
                    boolean middle = cast.age == 22;
                    int count = middle ? 5 : 12;
                    for (int i = 0; i < count; i++) {
                        double angle = middle ? AsgoreAttackMath.fanAngle(i, count, 28.0)
                                : AsgoreAttackMath.fanAngle(i, count, 124.0);
                        if (!middle && Math.abs(angle) < Math.toRadians(18.0)) continue;
                        Vec3 aim = fan(cast.aim, angle);
                        spawn(p, state, p.getEyePosition().add(aim.scale(0.8)), aim.scale(0.44),
                                0, 45, 8.0F, middle ? 0.45F : 0.70F, false, wave);
                    }
                    sound(p, SoundEvents.BLAZE_SHOOT, 0.9F, middle ? 1.3F : 0.7F);
                }
            }
            default -> {}
        }

        // The cast's own props are removed once the ability's duration from DURATIONS is reached.
        if (cast.age >= AsgoreAttackMath.DURATIONS[cast.ability]) {
            cast.discard();
            state.cast = null;
        }
    }

    /**
     * Ability 0 has one strike from age 7 to 15. For ability 1, strikeAt picks the strike index,
     * which opens a 6-tick window at 28 plus 14 per strike; strike 1, for example, runs from 42 to
     * 48. A negative strike means the trident rests between swings.
     */
    private static void trident(ServerPlayer p, Cast cast, Vec3 center, Vec3 forward) {
        int strike = cast.ability == 0 ? (cast.age >= 7 && cast.age <= 15 ? 0 : -1)
                : AsgoreAttackMath.strikeAt(cast.age);
        int start = cast.ability == 0 ? 7 : 28 + Math.max(0, strike) * 14;
        int end = start + (cast.ability == 0 ? 8 : 6);
        // Ability 0 always uses colour 0, so only ability 1 sweeps colour-dependent hits.
        int color = cast.ability == 0 ? 0 : AsgoreAttackMath.eyeColorAt(cast.age, cast.pattern);
        if (strike >= 0 && cast.age == start) {
            // Clearing victims at the start of each strike lets every swing hit the same target
            // again.
            cast.victims.clear();
            sound(p, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, color == 1 ? 1.3F : 0.7F);
        }

        double angle = strike < 0 ? Math.toRadians(-80.0)
                : AsgoreAttackMath.sweepAngle(cast.age, start, end);
        Vec3 direction = fan(forward, AsgoreAttackMath.visualSweep(cast.ability, cast.age));
        if (!cast.props.isEmpty() && cast.props.getFirst() != null) {
            Display.ItemDisplay prop = cast.props.getFirst();
            String model = "asgore_trident_entity_" + (color == 1 ? "blue" : color == 2 ? "orange" : "red");
            ItemStack item = prop.getSlot(0).get();
            Identifier id = Identifier.fromNamespaceAndPath("undertale_powers", model);
            // The model changes on a copy of the stack, and only when the colour changed, so an
            // unchanged stack is not set again each tick.
            if (!id.equals(item.get(DataComponents.ITEM_MODEL))) {
                item = item.copy();
                item.set(DataComponents.ITEM_MODEL, id);
                prop.getSlot(0).set(item);
            }
            prop.setPos(center.add(direction.scale(2.2)));
            prop.setYRot(yaw(direction));
            scale(prop, 1.8F);
        }
        if (strike < 0) return;

        // Five rays are spread between last tick's angle and the current one, so a fast swing
        // cannot pass over a target between ticks. On the first tick of a strike the two angles
        // are equal.
        double previous = AsgoreAttackMath.sweepAngle(Math.max(start, cast.age - 1), start, end);
        for (int i = 0; i <= 4; i++) {
            Vec3 ray = fan(forward, previous + (angle - previous) * i / 4.0);
            Vec3 from = center.add(ray.scale(0.6));
            // Each ray covers 0.6 to 5 blocks from the chest and is cut short at blocks. It deals
            // 12 damage for ability 0 and 10 for ability 1.
            Vec3 to = clipped(p, center, center.add(ray.scale(5.0)));
            hit(p, from, to, 0.65, cast.ability == 0 ? 12.0F : 10.0F, color, cast.victims);
            Vec3 tip = center.add(ray.scale(4.6));
            dust(p, tip, color == 1 ? 0x65CFFF : color == 2 ? 0xFFAE5E : 0xF3475C, 1.05F);
        }
    }

    /**
     * The orb is dropped when the caster already has 80 orbs, the spawn area is not loaded, or a
     * block stands between the eye and the origin. The 0.01 squared tolerance is 0.1 blocks.
     */
    private static void spawn(ServerPlayer p, State state, Vec3 origin, Vec3 velocity, int phase,
                              int life, float damage, float size, boolean helix, Set<UUID> victims) {
        if (state.orbs.size() >= 80
                || !loaded(state.level, new AABB(origin, origin).inflate(0.4))) return;
        Vec3 eye = p.getEyePosition();
        Vec3 safe = clipped(p, eye, origin);
        if (safe.distanceToSqr(origin) > 0.01) return;
        Display.ItemDisplay visual = display(p, "asgore_fireball", origin, velocity.normalize(), size * 0.35F);
        // Damage and victim tracking start only if the display entity was really added.
        if (visual != null) state.orbs.add(new Orb(visual, origin, velocity, phase, life, damage,
                size, helix, victims));
    }

    private static void tickOrbs(ServerPlayer p, State state) {
        Iterator<Orb> iterator = state.orbs.iterator();
        while (iterator.hasNext()) {
            Orb orb = iterator.next();
            // A display removed by other means is dropped from the list without further work.
            if (orb.display.isRemoved()) { iterator.remove(); continue; }
            Vec3 from = orb.display.position();
            orb.age++;
            Vec3 proposed = orb.next();
            Vec3 to = clipped(p, from, proposed);
            if (!loaded(state.level, new AABB(from, to).inflate(0.4))) {
                orb.display.discard(); iterator.remove(); continue;
            }
            // A clip that cut the path by more than about 0.03 blocks counts as striking a block.
            boolean blocked = to.distanceToSqr(proposed) > 0.001;
            boolean touched = hit(p, from, to, 0.32, orb.damage, 0, orb.victims);
            orb.display.setPos(to);
            // Fades in over 3 ticks and out over the last 5. With life 38, age 1 gives 0.33, age
            // 36 gives 0.4, and the result never drops below 0.1.
            float envelope = (float) Math.clamp(Math.min(orb.age / 3.0, (orb.life - orb.age) / 5.0), 0.1, 1.0);
            scale(orb.display, orb.size * envelope);
            if (orb.age % 2 == 0) {
                dust(p, to, orb.age % 4 == 0 ? 0xFFD478 : 0xFF782D, 0.8F);
            }
            if (blocked || touched || orb.age >= orb.life) {
                orb.display.discard(); iterator.remove();
            }
        }
    }

    /** Damages each hittable target crossed by the segment once per victim set; the block clip runs last. */
    private static boolean hit(ServerPlayer p, Vec3 from, Vec3 to, double radius, float damage,
                               int color, Set<UUID> victims) {
        boolean touched = false;
        for (LivingEntity target : p.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(radius))) {
            // The search box is the segment's box grown by radius. Each target's box is grown by
            // the same radius and clipped against the segment, and a segment that starts inside it
            // also counts.
            if (!canHit(p, target) || victims.contains(target.getUUID())) continue;
            AABB box = target.getBoundingBox().inflate(radius);
            Optional<Vec3> intersection = box.clip(from, to);
            if (intersection.isEmpty() && !box.contains(from)) continue;
            Vec3 contact = intersection.orElse(from);
            Vec3 body = target.getBoundingBox().getCenter();
            // The hit needs a clear line from the contact point to the body centre, so walls
            // shield targets.
            if (clipped(p, contact, body).distanceToSqr(body) > 0.01) continue;
            Motion motion = MOTION.get(target.getUUID());
            boolean moving = motion != null && motion.level == p.level() && motion.moving;
            // The target is marked as a victim only after the colour check passes, so a blocked
            // coloured hit can still land later in the same wave.
            if (!AsgoreAttackMath.coloredHit(color, moving)) continue;
            victims.add(target.getUUID());
            touched = true;
            target.hurtServer(p.level(), p.level().damageSources().indirectMagic(p, p), damage);
        }
        return touched;
    }

    private static boolean canHit(ServerPlayer p, LivingEntity target) {
        // Excludes the caster, dead targets, spectators and allies. Players are excluded when PvP
        // is off or the caster may not harm them, and so is any target immune to this magic
        // damage.
        if (target == p || !target.isAlive() || target.isSpectator() || p.isAlliedTo(target)) return false;
        if (target instanceof Player other && (!p.level().isPvpAllowed() || !p.canHarmPlayer(other))) return false;
        return !target.isInvulnerableTo(p.level(), p.level().damageSources().indirectMagic(p, p));
    }

    private static Display.ItemDisplay display(ServerPlayer p, String model, Vec3 position,
                                               Vec3 direction, float size) {
        // A knowledge book carries the model component. Interpolation of 1 smooths the moves from
        // tick to tick, and full brightness keeps it lit in the dark.
        Display.ItemDisplay visual = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, p.level());
        visual.addTag("undertale_timed_visual");
        ItemStack item = new ItemStack(Items.KNOWLEDGE_BOOK);
        item.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("undertale_powers", model));
        visual.getSlot(0).set(item);
        visual.setPos(position);
        visual.setYRot(yaw(direction));
        // Pitch comes from the vertical part of the direction; straight up, with y equal to 1,
        // gives -90 degrees.
        visual.setXRot((float) -Math.toDegrees(Math.asin(Math.clamp(direction.y, -1.0, 1.0))));
        ((DisplayAnimationAccess) visual).undertalePowers$interpolation(1);
        ((DisplayAnimationAccess) visual).undertalePowers$brightness(Brightness.FULL_BRIGHT);
        ((DisplayAnimationAccess) visual).undertalePowers$viewRange(2.0F);
        scale(visual, size);
        // Returns null if the level rejects the entity, and callers check for that.
        return p.level().addFreshEntity(visual) ? visual : null;
    }

    private static void scale(Display.ItemDisplay display, float size) {
        // Only the scale is set and the other transform parts are passed as null, so size 1.8
        // scales evenly on all three axes.
        DisplayMotion.animate((DisplayAnimationAccess) display,
                new Transformation(null, null, new Vector3f(size), null));
    }

    private static float yaw(Vec3 direction) {
        // Facing +z gives yaw 0 and facing -x gives 90, the inverse of horizontal.
        return (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
    }

    private static Vec3 horizontal(ServerPlayer p) {
        double yaw = Math.toRadians(p.getYRot());
        // Built from the body yaw alone, so pitch never tilts the trident sweep or the prop
        // layout.
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    private static Vec3 basisRight(Vec3 direction) {
        // For direction (0,0,1) the result is (-1,0,0), the player's right. Near-vertical
        // directions cross with z instead, since crossing with y would give a zero vector.
        return direction.cross(Math.abs(direction.y) > 0.95 ? new Vec3(0.0, 0.0, 1.0)
                : new Vec3(0.0, 1.0, 0.0)).normalize();
    }

    private static Vec3 fan(Vec3 aim, double angle) {
        // Turns aim toward its right by angle radians; 0 leaves aim as it is and 90 degrees gives
        // the right vector.
        return aim.scale(Math.cos(angle)).add(basisRight(aim).scale(Math.sin(angle))).normalize();
    }

    private static Vec3 clipped(ServerPlayer p, Vec3 from, Vec3 to) {
        return AttackGeometry.clip(p, from, to);
    }

    private static boolean loaded(ServerLevel level, AABB bounds) {
        return AttackGeometry.loaded(level, bounds);
    }

    private static void ring(ServerPlayer p, Vec3 center, int color, double radius, int count) {
        // Skips the whole ring when its flat footprint is not loaded.
        if (!loaded(p.level(), new AABB(center, center).inflate(radius, 0.01, radius))) return;
        for (int i = 0; i < count; i++) {
            double a = i * Math.PI * 2.0 / count;
            dust(p, center.add(Math.cos(a) * radius, 0.0, Math.sin(a) * radius), color, 0.9F);
        }
    }

    private static void dust(ServerPlayer p, Vec3 position, int color, float size) {
        // One particle per call with a tiny spread, so the effect shows a point exactly where it
        // is called.
        p.level().sendParticles(new DustParticleOptions(color, size), position.x, position.y, position.z,
                1, 0.015, 0.015, 0.015, 0.0);
    }

    private static void sound(ServerPlayer p, SoundEvent sound, float volume, float pitch) {
        // A null player means everyone nearby hears it, the caster included, at the caster's
        // position.
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), sound, SoundSource.PLAYERS, volume, pitch);
    }
}
