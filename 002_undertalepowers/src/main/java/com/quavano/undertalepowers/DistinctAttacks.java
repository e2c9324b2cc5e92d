/*
 * Runs a player's timed ability scenes: start builds a Node from a cast, locks onto the nearest
 * reachable targets and adds it to the state's scene list, and tick moves each scene forward one
 * age step per call, drawing it and applying damage, slowness and pushes. Each Node keeps reusing
 * its own display entities: tick resets a cursor, each art call fills or reuses the next slot, and
 * tick then shrinks the slots left over. The two damage hooks from initialize read the live scenes
 * to cancel hits in counter and shield windows, to build charge, and to echo damage between linked
 * targets.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.mixin.DisplayAnimationAccess;
import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Persistent, role-specific attack motion and its gameplay effects. */
final class DistinctAttacks {
    /**
     * Set only while JOIN_US echo damage is being dealt, so the AFTER_DAMAGE hook skips the hits
     * it causes itself instead of echoing them again in a chain; the finally block clears it even
     * when a hurt call throws.
     */
    private static boolean sharing;

    private DistinctAttacks() {
    }

    /**
     * Registers the two damage hooks; each call adds another pair of listeners, so it belongs in
     * one-time setup.
     */
    static void initialize() {
        // Returning false from ALLOW_DAMAGE cancels the hit entirely. For example, a 15-point hit
        // during an ANGER_COUNTER window is dropped and stores 12 as charge, which later turns the
        // age-36 burst into 5 + 12 = 17 damage.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Only player victims hit by a living source for a positive amount, where
            // BossAttacks.canHit allows the pair, are looked at; every other hit passes unchanged.
            if (!(entity instanceof ServerPlayer player)
                    || !(source.getEntity() instanceof LivingEntity attacker) || amount <= 0 || !BossAttacks.canHit(player, attacker))
                return true;
            for (Node n : BossAttacks.scenes()) {
                // Only valid scenes owned by the player being hit can protect that player.
                if (!n.valid() || n.p != player) continue;
                // The counter takes only the first hit in ages 10 to 33; once triggered is set,
                // later hits pass through.
                if (n.kind == AbilityDesign.Kind.ANGER_COUNTER && n.age >= 10 && n.age < 34 && !n.triggered) {
                    n.triggered = true;
                    n.charge = Math.min(12, amount);
                    return false;
                }
                // The shield blocks attackers whose direction from the player lies within roughly
                // 63 degrees of the cast-time forward (dot above .45), during ages 10 to 22, the
                // same window in which rush moves the owner and strikes.
                if (n.kind == AbilityDesign.Kind.SHIELD_RUSH && n.age >= 10 && n.age <= 22
                        && attacker.position().subtract(player.position()).normalize().dot(n.forward) > .45) return false;
            }
            return true;
        });
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, taken, blocked) -> {
            // Blocked and zero-damage hits add nothing, and hits made by the echo below are
            // ignored so one echo cannot set off another.
            if (blocked || taken <= 0 || sharing) return;
            for (Node n : BossAttacks.scenes()) {
                if (!n.valid()) continue;
                // Damage the owner takes from a locked entity before age 36 raises charge, capped
                // at 12; taking 5 and then 9 leaves charge at 12, not 14. vengeance adds that
                // charge to its age-36 strike.
                if (n.kind == AbilityDesign.Kind.VENGEFUL_HEART && entity == n.p && n.age < 36
                        && source.getEntity() != null && n.locks.contains(source.getEntity().getUUID()))
                    n.charge = Math.min(12, n.charge + taken);
                // An echo needs the owner to hit a locked entity between ages 16 and 79, and at
                // least 10 ticks since the last echo; lastEcho starts at -20, so the first
                // qualifying hit echoes at once.
                if (n.kind == AbilityDesign.Kind.JOIN_US && source.getEntity() == n.p && n.age >= 16 && n.age < 80
                        && n.locks.contains(entity.getUUID()) && n.age - n.lastEcho >= 10) {
                    // The time is recorded before dealing any damage, so the gap check already
                    // holds during the echo.
                    n.lastEcho = n.age;
                    sharing = true;
                    try {
                        // Each other locked, hittable target within 9 blocks of the struck entity,
                        // with a clear line between their centers, takes 35% of the damage, capped
                        // at 4: 10 taken gives 3.5, 20 taken gives 4.
                        for (LivingEntity other : n.locked())
                            if (other != entity && BossAttacks.canHit(n.p, other) && other.distanceTo(entity) < 9
                                    && n.clear(entity.getBoundingBox().getCenter(), other.getBoundingBox().getCenter()))
                                other.hurtServer(n.p.level(), n.p.level().damageSources().indirectMagic(n.p, n.p),
                                        Math.min(4, taken * .35f));
                    } finally {
                        sharing = false;
                    }
                }
            }
        });
    }

    /**
     * The Node constructor already picks its targets; the scene is kept only if its center can be
     * reached by a clear line from the owner's eyes, otherwise the cast draws nothing.
     */
    static void start(ServerPlayer p, BossAttacks.State s, BossAttacks.Cast cast) {
        Node n = new Node(p, s, cast);
        if (!n.clear(p.getEyePosition(), n.center)) return;
        // At most 8 scenes per state: the oldest, at index 0, is dropped and its displays are
        // removed to make room.
        if (s.scenes.size() >= 8) s.scenes.remove(0).discard();
        s.scenes.add(n);
    }

    static void tick(ServerPlayer p, BossAttacks.State s) {
        // Loops over a copy because scenes are removed here, and regroup discards other scenes
        // during update.
        for (Node n : List.copyOf(s.scenes)) {
            // age goes up only for scenes that are still live and valid, so the first update sees
            // age 1; a scene ends when it marks itself dead or its age passes life.
            if (n.dead || !n.valid() || ++n.age > n.life) {
                n.discard();
                s.scenes.remove(n);
                continue;
            }
            // Resetting the cursor makes this tick's art calls overwrite slots from the first one
            // on.
            n.cursor = 0;
            n.update();
            // A scene that drew at least one part counts as output for the current cast, but only
            // when that cast is of the same ability.
            if (n.cursor > 0 && s.cast != null && s.cast.ability == n.ability) s.cast.produced++;
            // Slots not redrawn this tick are scaled to zero rather than removed, so they can be
            // reused when a later tick draws more parts again.
            for (int i = n.cursor; i < n.parts.size(); i++) BossAttacks.scale(n.parts.get(i), 0);
        }
    }

    /**
     * One running scene: the cast's fixed geometry, its locked targets, the display entities it
     * draws with, and per-kind counters that update reads and advances once per tick.
     */
    static class Node {
        final ServerPlayer p;
        final BossAttacks.State state;
        final BossAttacks.Cast sourceCast;
        final AbilityDesign.Kind kind;
        /**
         * Fixed when the scene is made; parts that should follow the owner read p.position()
         * instead.
         */
        final Vec3 origin, center, forward, right, aim;
        final int ability;
        /**
         * parts and models are parallel lists: models holds the item model currently set on the
         * display at the same index, so art can skip rewriting it.
         */
        final List<Display.ItemDisplay> parts = new ArrayList<>();
        final List<String> models = new ArrayList<>();
        /**
         * locks and snapshots start out parallel, the live target ids and their body centers at
         * cast time; snapshots also serve as fixed aim points, and zoom and regroup append more
         * points to it.
         */
        final List<UUID> locks = new ArrayList<>();
        final List<Vec3> snapshots = new ArrayList<>();
        /**
         * Kept for the whole scene, unlike the fresh sets many calls pass, so what BossAttacks.hit
         * records in them lasts across ticks; methods with two phases pass hits for the first and
         * returns for the second.
         */
        final Set<UUID> hits = new HashSet<>(), returns = new HashSet<>();
        /**
         * How many consecutive breath ticks each entity has spent in the cone.
         */
        final Map<UUID, Integer> chill = new HashMap<>();
        /**
         * captured, caughtAt and reflected work by index: the capture, the age it was caught, and
         * which indices have already been fired back.
         */
        final List<BossAttacks.Captured> captured = new ArrayList<>();
        final List<Integer> caughtAt = new ArrayList<>();
        final Set<Integer> reflected = new HashSet<>();
        Vec3 position, velocity, decoy;
        /**
         * stored is a per-kind counter: the landing age for missiles, captures for scissors and
         * defense, absorbed scenes for regroup, and pulses for pet.
         */
        int age, life = 90, cursor, lastEcho = -20, stored;
        float charge;
        boolean dead, triggered, landed;

        Node(ServerPlayer p, BossAttacks.State s, BossAttacks.Cast c) {
            this.p = p;
            state = s;
            sourceCast = c;
            ability = c.ability;
            kind = AbilityDesign.of(s.kit.role, ability);
            origin = p.position();
            center = c.target;
            forward = c.forward;
            right = BossAttacks.basisRight(forward);
            aim = c.aim;
            // The projectile starts 0.8 blocks ahead of the eyes and moves 0.7 per tick along the
            // aim; missile, fetch and pet move position from here.
            position = p.getEyePosition().add(aim.scale(.8));
            velocity = aim.scale(.7);
            // Targets locked: 8 for MEMORY_ECHO, 3 for JOIN_US, 2 for the tether kinds, 1 for all
            // others.
            int count = kind == AbilityDesign.Kind.MEMORY_ECHO ? 8
                    : kind == AbilityDesign.Kind.JOIN_US ? 3 : kind == AbilityDesign.Kind.TWIN_HEART_LINK
                    || kind == AbilityDesign.Kind.MARRIAGE_BOND ? 2 : 1;
            // Takes reachable targets within 14 blocks of the center, nearest first, and records
            // their ids with their centers at this moment.
            for (LivingEntity e : near(center, 14).stream()
                    .sorted(Comparator.comparingDouble(e -> e.position().distanceToSqr(center))).limit(count).toList()) {
                locks.add(e.getUUID());
                snapshots.add(e.getBoundingBox().getCenter());
            }
            // With no target found, the center takes its place, so snapshots.get(0) always has a
            // value.
            if (snapshots.isEmpty()) snapshots.add(center);
            // These kinds run longer; pool and tripwire never mark themselves dead, so life alone
            // ends them.
            if (kind == AbilityDesign.Kind.OOZE_POOL || kind == AbilityDesign.Kind.SILK_TRIPWIRE
                    || kind == AbilityDesign.Kind.SNOWGLOBE || kind == AbilityDesign.Kind.HUNGRY_PET) life = 120;
            if (kind == AbilityDesign.Kind.PINNING_KNIFE || kind == AbilityDesign.Kind.ROCKET_DOG
                    || kind == AbilityDesign.Kind.MELTING_SNOW || kind == AbilityDesign.Kind.DIGESTIVE_GRIP) life = 85;
        }

        boolean valid() {
            // The scene stays valid only while the owner is alive, active and free to act in the
            // same level with the same kit, and the role entry still has the generation the state
            // was made with; a newer generation voids older scenes.
            RoleState.Entry e = RoleState.get(state.level.getServer()).entry(p.getUUID());
            return !dead && p.isAlive() && !p.isSpectator() && !p.isPassenger() && !p.isSleeping()
                    && p.level() == state.level && BossAbilities.kit(p) == state.kit && e != null
                    && state.generation.equals(e.generation());
        }

        // Base rotation of every drawn part; scenes whose models face the other way override it.
        Quaternionf itemRotation() {
            return new Quaternionf();
        }

        void discard() {
            // Setting dead makes tick remove the scene on its next pass and makes both damage
            // hooks skip it.
            dead = true;
            parts.forEach(Display.ItemDisplay::discard);
        }

        List<LivingEntity> near(Vec3 at, double radius) {
            // The box query is narrowed to a sphere measured to each body's center, and to
            // entities that canHit allows with a clear line from the given point; a center 3
            // blocks away passes a radius of 4.
            return p.level().getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(radius), e ->
                    BossAttacks.canHit(p, e) && e.getBoundingBox().getCenter().distanceToSqr(at) <= radius * radius
                            && clear(at, e.getBoundingBox().getCenter()));
        }

        List<LivingEntity> locked() {
            // Resolves the locked ids in lock order, leaving out entities that are gone, no longer
            // hittable, or 28 or more blocks from the owner; the lock list itself is not changed.
            List<LivingEntity> list = new ArrayList<>();
            for (UUID id : locks) if (p.level().getEntity(id) instanceof LivingEntity e
                    && BossAttacks.canHit(p, e) && e.distanceTo(p) < 28) list.add(e);
            return list;
        }

        Vec3 lockPoint() {
            List<LivingEntity> l = locked();
            // The first locked target's live center when there is one, else the first cast-time
            // snapshot.
            return l.isEmpty() ? snapshots.get(0) : l.get(0).getBoundingBox().getCenter();
        }

        boolean clear(Vec3 a, Vec3 b) {
            // True when the point BossAttacks.clipped returns lies within 0.1 blocks of b (squared
            // distance under .01).
            return BossAttacks.clipped(p, a, b).distanceToSqr(b) < .01;
        }

        void art(String model, Vec3 at, Vec3 direction, float x, float y, float z, float spin) {
            // At most 96 parts per scene per tick, and nothing in unloaded chunks; a skipped call
            // takes no slot, so later calls this tick move up into it.
            if (cursor >= 96 || !BossAttacks.loaded(p.level(), new AABB(at, at))) return;
            Display.ItemDisplay d;
            if (cursor >= parts.size()) {
                // A new display is made only when this tick draws more parts than any earlier
                // tick; if it cannot be made, the cursor stays where it is.
                d = BossAttacks.display(p, model, at, direction, 1);
                if (d == null) return;
                parts.add(d);
                models.add(model);
            } else {
                d = parts.get(cursor);
                // A reused slot has its item model changed only when it differs from the one
                // recorded in models.
                if (!models.get(cursor).equals(model)) {
                    d.getSlot(0).get().set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("undertale_powers", model));
                    models.set(cursor, model);
                }
            }
            cursor++;
            d.setPos(at);
            d.setYRot(BossAttacks.yaw(direction));
            // Pitch comes from the direction's vertical part, clamped for asin: a direction with y
            // 0.5 gives asin 30 degrees, so XRot -30, which tilts upward.
            d.setXRot((float) -Math.toDegrees(Math.asin(Math.clamp(direction.y, -1, 1))));
            // The part is scaled by x, y, z and rolled by spin about its z axis, after the base
            // rotation from itemRotation.
            DisplayMotion.animate((DisplayAnimationAccess) d, new Transformation(null, itemRotation().rotateZ(spin),
                    new Vector3f(x, y, z), null));
        }

        void art(String model, Vec3 at, float size) {
            art(model, at, forward, size, size, size, 0);
        }

        void line(Vec3 a, Vec3 b, String color, float width) {
            Vec3 end = BossAttacks.clipped(p, a, b);
            Vec3 delta = end.subtract(a);
            if (delta.length() < .02) return;
            // The ray is drawn from a with its z scale equal to the clipped length, so a clear
            // 5-block segment gets z scale 5; segments shorter than 0.02 are skipped.
            art("encore_ray_" + color, a, delta.normalize(), width, width, (float) delta.length(), 0);
        }

        void circle(Vec3 at, double radius, String color, double gap) {
            // Draws the ring as 16 chords of pi/8 each. With gap 0, the chords starting at angles
            // 0, about 0.39 and about 5.89 (wrapped to -0.39) all lie within .45 rad, so those 3
            // are left out; a negative gap draws all 16.
            for (int i = 0; i < 16; i++) {
                double a = i * Math.PI / 8, b = (i + 1) * Math.PI / 8;
                if (gap < 0 || Math.abs(Math.atan2(Math.sin(a - gap), Math.cos(a - gap))) >= .45)
                    line(at.add(Math.cos(a) * radius, 0, Math.sin(a) * radius),
                            at.add(Math.cos(b) * radius, 0, Math.sin(b) * radius), color, .12f);
            }
        }

        boolean hurt(LivingEntity e, float amount, Set<UUID> set) {
            Vec3 body = e.getBoundingBox().getCenter();
            // Damage needs a clear line from the owner's eyes to the target's center; the bool
            // from BossAttacks.hit lets callers add slow or push only when it landed.
            if (!clear(p.getEyePosition(), body)) return false;
            return BossAttacks.hit(p, body, body, .03, amount, 0, set);
        }

        void area(Vec3 at, double radius, float amount, Set<UUID> set) {
            // Each target needs both a clear line from the area's center (through near) and one
            // from the owner's eyes (through hurt).
            for (LivingEntity e : near(at, radius)) hurt(e, amount, set);
        }

        void slow(LivingEntity e, int ticks, int amp) {
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, amp), p);
        }

        void push(LivingEntity e, Vec3 force) {
            e.setDeltaMovement(e.getDeltaMovement().add(force));
            // Flags the velocity change to be sent to clients, since the server alone changed it.
            e.syncVelocity = true;
        }

        void pulse(Vec3 at, double radius, float amount) {
            // A fresh set each time, so repeated pulses can strike the same target.
            area(at, radius, amount, new HashSet<>());
        }

        void beamHit(Vec3 a, Vec3 b, double radius, float damage, int color, Set<UUID> set) {
            // The beam is skipped when its start cannot be seen from the owner's eyes; its end is
            // cut short at the clipped point.
            if (!clear(p.getEyePosition(), a)) return;
            Vec3 end = BossAttacks.clipped(p, a, b);
            BossAttacks.hit(p, a, end, radius, damage, color, set);
        }

        void shoot(String model, Vec3 from, Vec3 towards, float damage, float size) {
            // Speed 0.7 per tick toward the target point, with a fresh set for each shot.
            BossAttacks.spawn(p, state, model, from, towards.subtract(from).normalize().scale(.7), 38, damage, size, 0, new HashSet<>());
        }

        void moveOwner(Vec3 desired) {
            Vec3 delta = desired.subtract(p.position());
            // Moves in steps of at most 0.18 blocks: a 0.52-block move becomes 3 steps of about
            // 0.173. At most 80 steps (14.4 blocks) are taken each call.
            int steps = Math.max(1, (int) Math.ceil(delta.length() / .18));
            for (int i = 0; i < Math.min(80, steps); i++) {
                Vec3 put = delta.scale(1.0 / steps);
                Vec3 next = p.position().add(put);
                AABB box = p.getBoundingBox().move(put);
                // Stops at the first step whose moved box is unloaded or would collide, so the
                // owner ends at the last free spot.
                if (!BossAttacks.loaded(p.level(), box) || !p.level().noBlockCollision(p, box)) break;
                p.teleportTo(next.x, next.y, next.z);
                // Cleared on every step so these forced moves never build up fall damage.
                p.fallDistance = 0;
            }
        }

        void update() {
            // Each kind's method draws one frame for the current age, deals its damage, and sets
            // dead when its timeline is over.
            switch (kind) {
                case PUPPET_CROSSFIRE -> turrets();
                case JET_BOTS -> bots();
                case PINNING_KNIFE, DIGESTIVE_GRIP, MELTING_SNOW, ROCKET_DOG -> missile();
                case ANGER_COUNTER -> counter();
                case SPLIT_ARENA -> split();
                case SWITCH_STEP -> switchStep();
                case TWIN_HEART_LINK, MARRIAGE_BOND -> tether();
                case BEAT_DANCE -> dance();
                case BLUE_SWEEP, CROSS_CUT -> swords();
                case MOTION_HUNT -> hunt();
                case NECK_STRIKE -> neck();
                case SHIELD_RUSH -> rush();
                case FETCH_RICOCHET -> fetch();
                case RETURNING_AXES -> boomerang();
                case CROSSED_VOW, WIDOW_SCISSORS -> scissors();
                case GUILLOTINE_ANCHOR -> guillotine();
                case VENGEFUL_HEART -> vengeance();
                case SPEAR_THRUST -> thrust();
                case BARKING_SENTRY -> sentry();
                case ARMORED_LEAP -> leap();
                case BLUE_GATE -> gate();
                case DOGSONG -> dogsong();
                case ZOOMIES -> zoom();
                case ABSORB_BUBBLE, BAD_CONNECTION, SNOWGLOBE -> defense();
                case OOZE_POOL -> pool();
                case FUSED_STAMPEDE -> stampede();
                case REGROUP -> regroup();
                case MEMORY_ECHO -> memories();
                case JOIN_US -> join();
                case EVERYMAN_HATCH -> hatch();
                case REAPER_GAZE -> gaze();
                case WING_UPDRAFT -> updraft();
                case MAW_CAGE -> jaws();
                case DISSONANT_ROAR -> roar();
                case FROST_BREATH -> breath();
                case FLAME_VORTEX -> vortex();
                case SILK_TRIPWIRE -> tripwire();
                case HUNGRY_PET -> pet();
                case ROBOT_TRIANGLE -> robots();
                case GLAMOUR_SAW -> saw();
                case TEAR_SPIRAL -> tears();
                case GHOST_TIDE -> tide();
            }
        }

        void turrets() {
            for (int i = 0; i < 3; i++) {
                // Three turrets, left, center and right, bobbing by up to 0.2, each placed where a
                // line from the owner's cast position stops short of blocks.
                Vec3 a = origin.add(right.scale((i - 1) * 2.1)).add(forward.scale(1)).add(0, 1.5 + .2 * Math.sin(age * .2 + i), 0);
                a = BossAttacks.clipped(p, origin.add(0, 1, 0), a);
                art("exp_dummy_bot", a, .85f);
                // Fires at ages 10, 20, 30, 40, 50; (age/10 - 1) % 3 picks turret 0, 1, 2, 0, 1 in
                // turn.
                if (age >= 10 && age <= 50 && (age - 10) % 10 == 0 && ((age / 10) - 1) % 3 == i) {
                    line(a, lockPoint(), "gold", .08f);
                    shoot("exp_dummy_bullet", a, lockPoint(), 6f, .65f);
                }
            }
            if (age > 60) dead = true;
        }

        void bots() {
            for (int i = 0; i < 3; i++) {
                // The bots launch in turn at ages 12, 22 and 32; local stays negative while a bot
                // waits.
                int local = age - 12 - i * 10;
                Vec3 start = origin.add(right.scale((i - 1) * 1.5)).add(0, 2.5, 0), end = snapshots.get(0);
                Vec3 dir = end.subtract(start).normalize();
                // Travel speeds up with time: at local 10 it is 10 × 0.67 = 6.7 blocks; at local
                // 20 it is 20 × 1.2 = 24, which the next line caps at 20.
                double travel = Math.max(0, local) * Math.min(1.2, .12 + Math.max(0, local) * .055);
                Vec3 at = BossAttacks.clipped(p, start, start.add(dir.scale(Math.min(travel, 20))));
                art("exp_dummy_bot", at, dir, 1, 1, 1, local * .12f);
                // In flight, a 1.1-block beam behind the bot strikes once per entity through hits;
                // while waiting, the aim line flashes every third tick.
                if (local >= 0) beamHit(at.subtract(dir.scale(1.1)), at, .45, 7, 0, hits);
                else if (age % 3 == 0) line(start, end, "gold", .06f);
            }
            if (age > 50) dead = true;
        }

        void missile() {
            // ROCKET_DOG charges for 18 ticks and the others for 12, staying at the start point
            // with a guide line to the target.
            int launch = kind == AbilityDesign.Kind.ROCKET_DOG ? 18 : 12;
            String model = kind == AbilityDesign.Kind.PINNING_KNIFE ? "exp_knife"
                    : kind == AbilityDesign.Kind.DIGESTIVE_GRIP ? "exp_drop"
                    : kind == AbilityDesign.Kind.MELTING_SNOW ? "exp_snowflake" : "exp_melt_dog";
            if (age < launch) {
                art(model, position, kind == AbilityDesign.Kind.MELTING_SNOW ? 1.6f : 1);
                line(position, snapshots.get(0), "white", .07f);
                return;
            }
            if (!landed) {
                Vec3 old = position;
                // The rocket flies at 1.15 per tick along the line from the cast position to the
                // target snapshot, whatever the aim; the others follow the aim velocity, snow at
                // 40% (0.28 per tick).
                Vec3 v = kind == AbilityDesign.Kind.ROCKET_DOG
                        ? snapshots.get(0).subtract(origin.add(0, 1.6, 0)).normalize().scale(1.15)
                        : velocity.scale(kind == AbilityDesign.Kind.MELTING_SNOW ? .4 : 1);
                Vec3 proposed = position.add(v);
                position = BossAttacks.clipped(p, position, proposed);
                double radius = kind == AbilityDesign.Kind.MELTING_SNOW ? .75 : .35;
                // A swept test: entities whose box, widened by the radius, holds the new position
                // or is crossed by this tick's path, nearest to the old position first.
                List<LivingEntity> contact = p.level().getEntitiesOfClass(LivingEntity.class,
                        new AABB(old, position).inflate(radius), e ->
                                BossAttacks.canHit(p, e) && (e.getBoundingBox().inflate(radius).contains(position)
                                        || e.getBoundingBox().inflate(radius).clip(old, position).isPresent())
                                && clear(old, e.getBoundingBox().getCenter())).stream()
                        .sorted(Comparator.comparingDouble(e -> e.position().distanceToSqr(old))).toList();
                // The first entity struck becomes the only lock and takes 12 (rocket), 10 (knife)
                // or 4 damage; the knife also gives Slowness III for 30 ticks.
                if (!contact.isEmpty()) {
                    locks.clear();
                    locks.add(contact.get(0).getUUID());
                    landed = true;
                    stored = age;
                    hurt(contact.get(0), kind == AbilityDesign.Kind.ROCKET_DOG ? 12f
                            : kind == AbilityDesign.Kind.PINNING_KNIFE ? 10f : 4f, hits);
                    if (kind == AbilityDesign.Kind.PINNING_KNIFE) slow(contact.get(0), 30, 2);
                }
                // A clipped move with no entity struck means a block was hit, and that lands the
                // missile with no lock.
                if (contact.isEmpty() && position.distanceToSqr(proposed) > .01) {
                    landed = true;
                    stored = age;
                    locks.clear();
                }
                if (landed && kind == AbilityDesign.Kind.MELTING_SNOW) {
                    // Landed snow settles 0.6 above the surface found under it, when one is found.
                    Vec3 floor = AttackGeometry.surface(p, position, 0, .22);
                    if (floor != null) position = floor.add(0, .6, 0);
                }
                line(old, position, kind == AbilityDesign.Kind.DIGESTIVE_GRIP ? "pink" : "white", .16f);
            }
            if (landed && kind == AbilityDesign.Kind.DIGESTIVE_GRIP) {
                List<LivingEntity> target = locked();
                // The grip lets go once its target is gone, cannot be seen from the owner's eyes,
                // or is over 14 blocks away.
                if (target.isEmpty() || !clear(p.getEyePosition(), target.get(0).getBoundingBox().getCenter())
                        || p.distanceTo(target.get(0)) > 14) {
                    dead = true;
                    return;
                }
                LivingEntity e = target.get(0);
                position = e.getBoundingBox().getCenter();
                line(p.getEyePosition(), position, "pink", .22f);
                // Every 12 ticks after landing it drains 2 damage and heals what was really dealt,
                // up to 3 over the scene: dealing 2 heals 2 (charge 2), the next 2 heals only 1
                // (charge 3), and later drains heal nothing.
                if (age - stored >= 12 && (age - stored) % 12 == 0) {
                    float before = e.getHealth();
                    hurt(e, 2, new HashSet<>());
                    p.heal(Math.min(3 - charge, Math.max(0, before - e.getHealth())));
                    charge = Math.min(3, charge + Math.max(0, before - e.getHealth()));
                    slow(e, 16, 0);
                }
            }
            // A stuck knife is drawn on its target's moving center.
            if (landed && kind == AbilityDesign.Kind.PINNING_KNIFE && !locked().isEmpty())
                position = locked().get(0).getBoundingBox().getCenter();
            if (landed && kind == AbilityDesign.Kind.MELTING_SNOW) {
                // The frost ring grows 0.16 per tick after landing, up to 3 (about 19 ticks);
                // anything within r + 1 gets Slowness II and takes 3 damage every 15 ticks.
                double r = Math.min(3, (age - stored) * .16);
                circle(position.add(0, -.6, 0), r, "white", -1);
                for (int i = 0; i < 6; i++) art("exp_snowflake", position.add(Math.cos(i * Math.PI / 3) * r, -.3,
                        Math.sin(i * Math.PI / 3) * r), .5f);
                for (LivingEntity e : near(position, r + 1)) {
                    slow(e, 25, 1);
                    if (age % 15 == 0) hurt(e, 3, new HashSet<>());
                }
            } else
                art(model, position, forward, kind == AbilityDesign.Kind.ROCKET_DOG ? 1.8f : 1, 1,
                        kind == AbilityDesign.Kind.PINNING_KNIFE ? 1.3f : 1, kind == AbilityDesign.Kind.MELTING_SNOW ? age * .05f : 0);
            // The rocket ends on landing; the others end 36 ticks after landing, and a missile
            // that never lands lasts until life runs out.
            if (landed && (kind == AbilityDesign.Kind.ROCKET_DOG || age - stored > 36)) dead = true;
        }

        void counter() {
            Vec3 body = p.position().add(0, 1, 0);
            circle(body, 1.3, "gold", -1);
            art("exp_dummy_bot", body.add(0, 1, 0), 1 + .04f * (float) Math.sin(age));
            // Three shown rounds mark that the ALLOW_DAMAGE hook has caught a hit.
            if (triggered) for (int i = 0; i < 3; i++)
                art("exp_dummy_bullet", body.add(right.scale(i - 1)).add(0, .8, 0), .45f);
            // The release at 36 deals 5 plus the caught charge (0 if nothing was caught) within 5
            // blocks and pushes those targets out at 0.65.
            if (age == 36) {
                pulse(body, 5, 5 + charge);
                for (LivingEntity e : near(body, 5)) push(e, e.position().subtract(body).normalize().scale(.65));
            }
            if (age >= 36) circle(body, (age - 35) * .45, "gold", -1);
            if (age > 48) dead = true;
        }

        void split() {
            for (int wave = 0; wave < 2; wave++) {
                // Two waves starting at ages 12 and 26, each shown from t = -10 and finished at t
                // = 20.
                int t = age - 12 - wave * 14;
                if (t < -10 || t > 20) continue;
                // Rows sweep along forward from -3 to 3.4 (at t = 20, 6.4 - 3).
                double z = Math.max(0, t) * .32 - 3;
                for (int lane = -3; lane <= 3; lane++) {
                    // Lane -1 is left open in the first wave and lane 1 in the second, as the safe
                    // gap.
                    if (lane == (wave == 0 ? -1 : 1)) continue;
                    Vec3 a = center.add(right.scale(lane * 1.5)).add(forward.scale(z));
                    // Java's % keeps the sign, so odd negative lanes give -1 and take the second
                    // choice, just like odd positive lanes.
                    String model = (lane + wave) % 2 == 0 ? "exp_arrow_pink" : "exp_arrow_cyan";
                    art(model, a, 1);
                    line(a.add(0, -.7, 0), a.add(0, 1, 0), lane % 2 == 0 ? "pink" : "white", .3f);
                    // Damage starts at t = 0; each wave has its own set, so being struck by the
                    // first does not count against the second.
                    if (t >= 0) beamHit(a.add(0, -.7, 0), a.add(0, 1, 0), .42, 7, 0, wave == 0 ? hits : returns);
                }
            }
            if (age > 48) dead = true;
        }

        void switchStep() {
            // At age 10 the owner leaves a decoy at body height and steps 5 blocks to the right,
            // or to the left while sneaking.
            if (age == 10) {
                decoy = p.position().add(0, 1, 0);
                moveOwner(p.position().add(right.scale(p.isShiftKeyDown() ? -5 : 5)));
            }
            // Until age 10 the heart sits at the cast position.
            Vec3 at = decoy == null ? origin.add(0, 1, 0) : decoy;
            art("exp_heart_pink", at, 1.4f);
            line(at, p.position().add(0, 1, 0), "pink", .2f);
            circle(at, 2.8, "pink", -1);
            // The decoy bursts at 26 for 7 within 3.5 blocks and pushes targets out.
            if (age == 26) {
                pulse(at, 3.5, 7);
                for (LivingEntity e : near(at, 3.5)) push(e, e.position().subtract(at).normalize().scale(.7));
            }
            if (age > 34) dead = true;
        }

        void tether() {
            List<LivingEntity> pair = locked();
            // With fewer than two live targets, the ends fall back to the center and a point 2
            // blocks to its right, so a lone or missing pair never counts as far apart.
            Vec3 a = pair.isEmpty() ? center : pair.get(0).getBoundingBox().getCenter();
            Vec3 b = pair.size() < 2 ? a.add(right.scale(2)) : pair.get(1).getBoundingBox().getCenter();
            art("exp_heart_pink", a, .65f);
            art("exp_heart_cyan", b, .65f);
            line(a, b, "pink", .18f);
            if (age < 12) return;
            if (kind == AbilityDesign.Kind.MARRIAGE_BOND) {
                // MARRIAGE_BOND pulls the two targets toward each other at 0.12 per tick from age
                // 12 to 31, each only when a short step in that direction is clear.
                if (pair.size() == 2 && age < 32) for (LivingEntity e : pair) {
                    Vec3 toward = (e == pair.get(0) ? b : a).subtract(e.getBoundingBox().getCenter());
                    if (clear(e.getBoundingBox().getCenter(), e.getBoundingBox().getCenter()
                            .add(toward.normalize().scale(.2)))) push(e, toward.normalize().scale(.12));
                }
                if (age == 32) {
                    // The crash at age 32 hits the midpoint with radius half the gap plus 1.2,
                    // capped at 5: targets 4 apart give 3.2.
                    pulse(a.lerp(b, .5), Math.min(5, a.distanceTo(b) / 2 + 1.2), 9);
                    dead = true;
                }
            } else {
                // TWIN_HEART_LINK marks both with 3 damage at 12; from 28 the link snaps when the
                // ends are over 3.5 apart, dealing 10 when both are present, or at age 48 for 4.
                if (age == 12) for (LivingEntity e : pair) hurt(e, 3, new HashSet<>());
                if (age >= 28 && (a.distanceTo(b) > 3.5 || age == 48)) {
                    for (LivingEntity e : pair) hurt(e, pair.size() == 2 && a.distanceTo(b) > 3.5 ? 10f : 4f, new HashSet<>());
                    dead = true;
                }
            }
        }

        void dance() {
            Vec3 at = origin.add(0, .22, 0);
            for (int wave = 0; wave < 4; wave++) {
                // Four rings start at ages 10, 22, 34 and 46, each growing 0.35 per tick for 20
                // ticks, from 0.6 to 7.6.
                int t = age - 10 - wave * 12;
                if (t < 0 || t > 20) continue;
                double r = .6 + t * .35, gap = wave * Math.PI / 2;
                circle(at, r, wave % 2 == 0 ? "pink" : "white", gap);
                for (LivingEntity e : near(at, r + 1)) {
                    Vec3 delta = e.position().subtract(at);
                    double angle = Math.atan2(delta.z, delta.x);
                    // A target is struck when within 0.6 of the ring's radius, under 0.8 above it,
                    // and over 0.55 rad from the gap, which turns 90 degrees with each wave.
                    if (Math.abs(delta.horizontalDistance() - r) < .6 && e.getY() < at.y + .8
                            && Math.abs(Math.atan2(Math.sin(angle - gap), Math.cos(angle - gap))) > .55)
                        hurt(e, 4, wave % 2 == 0 ? hits : returns);
                }
            }
            // Ages 9, 21, 33, 45 and 57 are each one tick before a wave starts, so every wave can
            // strike each target once.
            if (age % 12 == 9) {
                hits.clear();
                returns.clear();
            }
            if (age > 68) dead = true;
        }

        void swords() {
            // The first swing centers on age 12 until age 22; after that the second centers on 24
            // for BLUE_SWEEP or 25 for CROSS_CUT.
            int release = age < 22 ? 12 : kind == AbilityDesign.Kind.BLUE_SWEEP ? 24 : 25;
            // t runs from -1 to 1 over the six ticks each side of a release; outside that nothing
            // is drawn.
            double t = (age - release) / 6.0;
            if (t < -1 || t > 1) {
                if (age > 32) dead = true;
                return;
            }
            Vec3 at = origin.add(0, 1, 0);
            // The second swing passes the opposite angle to BossAttacks.fan, sweeping the other
            // way, with the blade clipped at 5 blocks.
            Vec3 dir = BossAttacks.fan(forward, t * 1.3 * (release == 12 ? 1 : -1)), end = BossAttacks.clipped(p, at, at.add(dir.scale(5)));
            art(kind == AbilityDesign.Kind.BLUE_SWEEP ? "exp_blue_blade" : "exp_blade", end, dir, .8f, .8f, 1.5f, (float) t);
            line(at, end, kind == AbilityDesign.Kind.BLUE_SWEEP ? "white" : "gold", .35f);
            // Damage applies for t from -0.4 to 0.7: 6 on the first swing with hits, 9 on the
            // second with returns, and colour 1 for BLUE_SWEEP.
            if (t >= -.4 && t <= .7) beamHit(at, end, .6, release == 12 ? 6 : 9, kind == AbilityDesign.Kind.BLUE_SWEEP ? 1 : 0, release == 12 ? hits : returns);
            if (age > 32) dead = true;
        }

        void hunt() {
            circle(origin.add(0, .1, 0), Math.min(11, age * .6), "white", -1);
            art("exp_bark", p.getEyePosition(), 1);
            // A single check at age 16: each target within 12 that BossAttacks.moving reports as
            // moving takes 4, Slowness II and 50 ticks of glowing.
            if (age == 16) for (LivingEntity e : near(origin, 12)) if (BossAttacks.moving(e)) {
                hurt(e, 4, hits);
                slow(e, 35, 1);
                e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 50, 0), p);
                line(p.getEyePosition(), e.getEyePosition(), "white", .2f);
            }
            if (age > 24) dead = true;
        }

        void neck() {
            Vec3 start = origin.add(0, 1.5, 0), end = snapshots.get(0), last = start;
            // The neck grows over ages 4 to 20, holds, then draws back from 32 to 44; at age 12
            // extension is 0.5, so the head reaches halfway.
            double extension = Math.clamp((age - 4) / 16.0, 0, 1) * (age > 32 ? Math.max(0, (44 - age) / 12.0) : 1);
            for (int i = 1; i <= 10; i++) {
                double t = i / 10.0 * extension;
                // Ten links along an arch that peaks 3.8 blocks up at its middle.
                Vec3 next = start.lerp(end, t).add(0, Math.sin(Math.PI * t) * 3.8, 0);
                // The neck stops at the first blocked link, so the head rests on the last clear
                // point.
                if (!clear(last, next)) break;
                line(last, next, "white", .65f);
                last = next;
            }
            art("exp_dog", last, 1.1f);
            circle(end.add(0, -.8, 0), 1.3, "gold", -1);
            // The head bites around itself at age 20 for 8 and at 32 for 5, using fresh sets.
            if (age == 20 || age == 32) area(last, 1.8, age == 20 ? 8 : 5, new HashSet<>());
            if (age > 44) dead = true;
        }

        void rush() {
            // For 8 ticks the owner moves 0.52 forward per tick, about 4.2 blocks in all.
            if (age >= 12 && age < 20) moveOwner(p.position().add(forward.scale(.52)));
            Vec3 at = p.position().add(0, 1, 0);
            Vec3 shield = at.add(forward.scale(.8));
            art("monster_lesserdog_shield", shield, forward, 1.4f, 1.4f, 1, 0);
            // While charging, targets within 1.7 of the shield take 8 once each, and are knocked
            // forward and up only if the hit landed.
            if (age >= 12 && age < 23) for (LivingEntity e : near(shield, 1.7))
                if (hurt(e, 8, hits)) push(e, forward.scale(.85).add(0, .2, 0));
            if (age > 28) dead = true;
        }

        void fetch() {
            // stage is 0 before age 24, when strikes deal 7; from then on they deal 5.
            int stage = Math.max(0, (age - 12) / 12);
            if (age == 12 || age == 24 || age == 36) {
                // At ages 12, 24 and 36 the blade switches to the nearest target it has not struck
                // yet, so each pass seeks someone new.
                List<LivingEntity> candidates = near(position, 12).stream().filter(e -> !hits.contains(e.getUUID()))
                        .sorted(Comparator.comparingDouble(e -> e.position().distanceToSqr(position))).toList();
                if (!candidates.isEmpty()) {
                    locks.clear();
                    locks.add(candidates.get(0).getUUID());
                }
            }
            Vec3 old = position;
            if (age >= 12 && !locked().isEmpty()) {
                Vec3 delta = lockPoint().subtract(position);
                // The blade moves at most 1 block per tick toward its target, stopped short of
                // blocks.
                position = BossAttacks.clipped(p, position, position.add(delta.normalize().scale(Math.min(1, delta.length()))));
                for (LivingEntity e : near(position, .8)) hurt(e, stage == 0 ? 7f : 5f, hits);
            }
            art("exp_blade", position, 1);
            line(old, position, "gold", .18f);
            if (age > 50) dead = true;
        }

        void boomerang() {
            if (age < 12) return;
            // t goes from 0 to 2 over 32 ticks; distance peaks at 8 blocks at age 28 and returns
            // to 0 by 44.
            double t = Math.clamp((age - 12) / 16.0, 0, 2), distance = (t <= 1 ? t : 2 - t) * 8;
            for (int side : new int[]{-1, 1}) {
                Vec3 start = origin.add(right.scale(side * .55)).add(0, 1, 0);
                // Each axe curves outward to its own side, up to 2 blocks at the turning point.
                Vec3 end = BossAttacks.clipped(p, start, start.add(forward.scale(distance)).add(right.scale(side * Math.sin(t * Math.PI / 2) * 2)));
                art("exp_axe", end, forward, 1.3f, 1.3f, 1.3f, age * .6f * side);
                // Cleared at the turn so the return trip, which deals 9 instead of 7, can strike
                // the targets the outgoing trip already struck.
                if (age == 28) returns.clear();
                beamHit(end.subtract(forward.scale(.8)), end.add(forward.scale(.8)), .75, t < 1 ? 7 : 9, 0, t < 1 ? hits : returns);
            }
            if (age > 44) dead = true;
        }

        void scissors() {
            boolean orbit = kind == AbilityDesign.Kind.WIDOW_SCISSORS;
            Vec3 base = orbit ? p.position().add(0, 1, 0) : center;
            // CROSSED_VOW closes two axes on the center along a diagonal, from 4 blocks apart at
            // age 12 down to 0.3 by about age 31; WIDOW_SCISSORS circles the owner at 2.3, 0.22
            // rad per tick.
            double radius = orbit ? 2.3 : Math.max(.3, 4 - (age - 12) * .19), angle = orbit ? age * .22 : Math.PI / 4;
            for (int side : new int[]{-1, 1}) {
                Vec3 at = base.add(Math.cos(angle) * radius * side, orbit ? .2 : 0, Math.sin(angle) * radius * side);
                art("exp_axe", at, forward, 1.3f, 1.3f, 1.3f, age * .3f * side);
                // Blades strike once per entity before age 26 through hits and again afterward
                // through returns.
                if (age >= 12) beamHit(at.add(0, -.5, 0), at.add(0, .6, 0), .8, 7, 0, age < 26 ? hits : returns);
                // Every fourth tick each orbiting blade grabs within 1.2 blocks, and the count is
                // added to stored.
                if (orbit && age % 4 == 0) stored += BossAttacks.capture(p, at, 1.2, 1).size();
                if (!orbit) line(at, base, "gold", .1f);
            }
            // A crossing cut 8 blocks wide hits at ages 16 and 30.
            if (!orbit && (age == 16 || age == 30))
                beamHit(base.subtract(right.scale(4)), base.add(right.scale(4)), .55, 8, 0, new HashSet<>());
            if (age > (orbit ? 46 : 36)) dead = true;
        }

        void guillotine() {
            Vec3 at = snapshots.get(0);
            // The blade hangs 4 blocks over the first snapshot until age 28, then drops 1.4 per
            // tick and is down by age 31.
            double y = age < 28 ? 4 : Math.max(0, 4 - (age - 28) * 1.4);
            art("exp_axe", at.add(0, y, 0), forward, 2, 2, 2, (float) Math.PI);
            circle(at.add(0, -.8, 0), 1.4, "gold", -1);
            // The drop deals 14 within 2 blocks.
            if (age == 31) pulse(at, 2, 14);
            if (age > 38) dead = true;
        }

        void vengeance() {
            Vec3 at = lockPoint();
            // The heart grows by 0.04 for every point of charge the AFTER_DAMAGE hook has added.
            art("exp_heart_white", at.add(0, 1, 0), 1 + charge * .04f);
            line(p.getEyePosition(), at, "pink", .13f);
            if (age == 12) for (LivingEntity e : locked()) hurt(e, 2, new HashSet<>());
            if (age == 36) {
                // The payback at age 36 deals 6 plus that charge to every locked target still in
                // reach.
                for (LivingEntity e : locked()) hurt(e, 6 + charge, new HashSet<>());
                dead = true;
            }
        }

        void thrust() {
            Vec3 from = origin.add(0, 1.1, 0);
            // Reach stays 1 until age 14, extends 1.4 per tick to 8 at age 19, then draws back 0.7
            // per tick, no shorter than 0.1.
            double reach = age < 14 ? 1 : age <= 19 ? 1 + (age - 14) * 1.4 : Math.max(.1, 8 - (age - 19) * .7);
            Vec3 end = BossAttacks.clipped(p, from, from.add(forward.scale(reach)));
            line(from, end, "white", .32f);
            art("exp_spear", end, forward, 1.2f, 1.2f, 1.2f, 0);
            if (age >= 14 && age <= 21) {
                // Targets whose box, widened by 0.5, crosses the shaft are sorted by distance to
                // the owner, and only the nearest takes the 13 damage.
                List<LivingEntity> candidates = near(from.lerp(end, .5), reach / 2 + 1).stream()
                        .filter(e -> e.getBoundingBox().inflate(.5).clip(from, end).isPresent())
                        .sorted(Comparator.comparingDouble(e -> e.distanceTo(p))).toList();
                if (!candidates.isEmpty()) hurt(candidates.get(0), 13, hits);
            }
            if (age > 32) dead = true;
        }

        void sentry() {
            Vec3 at = center;
            art("exp_spear", at, 1.6f);
            art("exp_dog", at.add(0, .7, 0), .85f);
            // It barks at ages 12, 24 and 36 toward the current lock point, hitting targets within
            // 6 that lie in the cone ahead (dot above .25) for 3 and pushing them along the bark.
            if (age == 12 || age == 24 || age == 36) {
                Vec3 dir = lockPoint().subtract(at).normalize();
                for (LivingEntity e : near(at, 6)) if (e.position().subtract(at).normalize().dot(dir) > .25) {
                    hurt(e, 3, new HashSet<>());
                    push(e, dir.scale(.65));
                }
                for (int i = 1; i < 4; i++) art("exp_bark", at.add(dir.scale(i)), .5f + i * .3f);
            }
            if (age > 48) dead = true;
        }

        void leap() {
            // The landing point is fixed 5 blocks ahead of the cast position.
            Vec3 landing = origin.add(forward.scale(5));
            circle(landing.add(0, .1, 0), 3, "gold", -1);
            if (age >= 12 && age <= 32) {
                double t = (age - 12) / 20.0;
                // The owner follows a 20-tick arc that peaks 2.6 blocks up halfway, stopping short
                // of anything that blocks it.
                moveOwner(origin.lerp(landing, t).add(0, Math.sin(t * Math.PI) * 2.6, 0));
            }
            art("exp_paw", p.position().add(0, .15, 0), 1.4f);
            // The landing at age 32 deals 12 within 4 and throws targets outward and up.
            if (age == 32) {
                pulse(p.position().add(0, .8, 0), 4, 12);
                for (LivingEntity e : near(p.position(), 4))
                    push(e, e.position().subtract(p.position()).normalize().scale(.6).add(0, .4, 0));
            }
            if (age > 40) dead = true;
        }

        void gate() {
            // The two rows of five spears close in from 4 blocks to 0.25 at 0.2 per tick after age
            // 14, meeting by about age 33.
            double offset = Math.max(.25, 4 - Math.max(0, age - 14) * .2);
            for (int side : new int[]{-1, 1}) for (int i = -2; i <= 2; i++) {
                Vec3 at = center.add(right.scale(side * offset)).add(forward.scale(i * 1.4));
                art("exp_blue_spear", at, 1.3f);
                if (age >= 14) beamHit(at.add(0, -.9, 0), at.add(0, 1.2, 0), .5, 8, 1, hits);
            }
            if (age > 36) dead = true;
        }

        void dogsong() {
            Vec3 at = p.position().add(0, .7, 0);
            circle(at, 4, "gold", -1);
            for (int i = 0; i < 5; i++)
                art("exp_note", at.add(Math.cos(i + age * .1) * 2, 1, Math.sin(i + age * .1) * 2), .6f);
            // At ages 10, 22 and 34 the song heals the owner 1, heals friendly entities within 4
            // of the owner 1, and hits and pushes the hittable ones; all need a clear line from
            // the song's center.
            if (age == 10 || age == 22 || age == 34) {
                p.heal(1);
                for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(4)))
                    if (e != p && clear(at, e.getBoundingBox().getCenter())) {
                        if (Allies.friendly(p, e)) e.heal(1);
                        else if (BossAttacks.canHit(p, e)) {
                            hurt(e, 2, new HashSet<>());
                            push(e, e.position().subtract(at).normalize().scale(.45));
                        }
                    }
            }
            if (age > 42) dead = true;
        }

        void zoom() {
            if (age >= 10 && age < 34) {
                // From age 10 to 33 the owner zig-zags, switching sides every 8 ticks while moving
                // 0.3 forward per tick.
                int leg = (age - 10) / 8;
                Vec3 direction = forward.scale(.3).add(right.scale(leg % 2 == 0 ? .38 : -.38));
                moveOwner(p.position().add(direction));
                // A paw print is added every 4 ticks, after the cast-time point already in
                // snapshots, which also gets a paw and strikes.
                if ((age - 10) % 4 == 0) snapshots.add(p.position().add(0, .15, 0));
            }
            for (Vec3 at : snapshots) {
                art("exp_paw", at, .7f);
                // Each print strikes within 1.25 for 5, once per entity for the whole scene
                // through hits.
                for (LivingEntity e : near(at, 1.25)) hurt(e, 5, hits);
            }
            if (age > 74) dead = true;
        }

        void defense() {
            // Three kinds share this method: SNOWGLOBE is a 4-block dome at the center,
            // BAD_CONNECTION a ring around the owner that fires captures back, and ABSORB_BUBBLE a
            // ring around the owner that heals on capture.
            boolean dome = kind == AbilityDesign.Kind.SNOWGLOBE, freeze = kind == AbilityDesign.Kind.BAD_CONNECTION;
            Vec3 at = dome ? center : p.position().add(0, 1, 0);
            double radius = dome ? 4 : 2.4;
            circle(at.add(0, -.6, 0), radius, freeze ? "pink" : "white", -1);
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4 + age * .06;
                art(freeze ? "exp_memory_face" : dome ? "exp_snowflake" : "exp_dog",
                        at.add(Math.cos(a) * radius, Math.sin(age * .12 + i) * .5, Math.sin(a) * radius), .6f);
                if (dome) line(at.add(Math.cos(a) * radius, -.6, Math.sin(a) * radius), at.add(0, 3, 0), "white", .09f);
            }
            if (age >= 10 && age <= 60 && age % 2 == 0) {
                // Every second tick from age 10 to 60 it asks BossAttacks.capture for no more than
                // the room left under 8 captures.
                List<BossAttacks.Captured> caught = BossAttacks.capture(p, at, radius, Math.max(0, 8 - captured.size()));
                for (BossAttacks.Captured c : caught) {
                    captured.add(c);
                    caughtAt.add(age);
                }
                // The bubble alone counts captures and heals the owner 1 for each.
                if (!freeze && !dome) {
                    stored += caught.size();
                    p.heal(caught.size());
                }
            }
            // Captures are never removed from the list, so their indices stay fixed, and reflected
            // marks by index the ones already fired.
            for (int i = 0; i < captured.size(); i++) if (!reflected.contains(i)) {
                BossAttacks.Captured c = captured.get(i);
                Vec3 requested = at.add(Math.cos(i + age * .04) * 1.5, .6, Math.sin(i + age * .04) * 1.5);
                Vec3 held = BossAttacks.clipped(p, at, requested).lerp(at, .15);
                art(c.model(), held, .65f);
                // BAD_CONNECTION returns each capture 20 ticks after catching it, aimed at its
                // attacker or, if there is none, at the center.
                if (freeze && age >= caughtAt.get(i) + 20) {
                    Vec3 destination = c.attacker() == null ? center : c.attacker().getBoundingBox().getCenter();
                    Vec3 muzzle = p.getEyePosition().add(destination.subtract(p.getEyePosition()).normalize().scale(.45));
                    line(held, muzzle, "pink", .12f);
                    shoot(c.model(), muzzle, destination, 6, .75f);
                    reflected.add(i);
                }
            }
            // Every 12 ticks from age 14 the dome heals 1 to the owner and friendly entities
            // inside it, and slows the others.
            if (dome && age >= 14 && age % 12 == 0) for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(4))) if (clear(at, e.getBoundingBox().getCenter())) {
                if (e == p || Allies.friendly(p, e)) e.heal(1);
                else if (BossAttacks.canHit(p, e)) slow(e, 30, 1);
            }
            // The bubble bursts at age 36 for 4 plus 2 per capture, up to 12: three captures give
            // 10.
            if (!dome && !freeze && age == 36) pulse(at, 3.5, 4 + Math.min(8, stored * 2));
            // The dome ends after 110 ticks, the reflector after 90, the bubble after 44.
            if (age > (dome ? 110 : freeze ? 90 : 44)) dead = true;
        }

        void pool() {
            // The pool grows 0.14 per tick from 0.4 to 4 blocks (about age 35) and has no end of
            // its own, so it lasts its 120-tick life.
            double radius = Math.min(4, Math.max(.4, (age - 6) * .14));
            Vec3 at = center.add(0, -.85, 0);
            circle(at, radius, "white", -1);
            for (int i = 0; i < 8; i++)
                art("exp_melt_face", at.add(Math.cos(i) * radius * .6, .1, Math.sin(i) * radius * .6), forward, 1, .25f, 1, age * .02f);
            // From age 12 anything inside gets Slowness III, and takes 3 damage every 20 ticks.
            if (age >= 12) for (LivingEntity e : near(center, radius)) {
                slow(e, 25, 2);
                if (age % 20 == 0) hurt(e, 3, new HashSet<>());
            }
        }

        void stampede() {
            for (int wave = 0; wave < 6; wave++) {
                // Six dogs, one every 5 ticks, placed 1.65 blocks apart along forward on
                // alternating sides.
                int t = age - 12 - wave * 5;
                if (t < -8 || t > 8) continue;
                Vec3 at = origin.add(forward.scale(2 + wave * 1.65)).add(right.scale(wave % 2 == 0 ? -1.2 : 1.2)).add(0, .6, 0);
                circle(at.add(0, -.5, 0), 1.4, "white", -1);
                // Each dog drops from 1.76 blocks at t = -8 and lands at t = 0, at ages 12, 17,
                // ... 37, where it pulses for 7.
                art("exp_melt_dog", at.add(0, Math.max(0, -t * .22), 0), 1.7f);
                if (t == 0) pulse(at, 2, 7);
            }
            if (age > 52) dead = true;
        }

        void regroup() {
            if (age == 18) {
                // At age 18 it takes in every other live OOZE_POOL or ROCKET_DOG scene in the same
                // state, counting each, adding its position as a snapshot, and discarding it; tick
                // removes them later.
                for (Node other : List.copyOf(state.scenes))
                    if (other != this && !other.dead && (other.kind == AbilityDesign.Kind.OOZE_POOL
                            || other.kind == AbilityDesign.Kind.ROCKET_DOG)) {
                        stored++;
                        snapshots.add(other.kind == AbilityDesign.Kind.OOZE_POOL ? other.center : other.position);
                        other.discard();
                    }
            }
            // The merged dog charges forward from about age 27 at 0.8 per tick, stopped short of
            // blocks.
            Vec3 at = origin.add(forward.scale(Math.max(1, (age - 26) * .8))).add(0, 1, 0);
            at = BossAttacks.clipped(p, origin.add(0, 1, 0), at);
            art("exp_melt_dog", at, 1.6f + Math.min(3, stored) * .6f);
            if (age < 30) for (Vec3 old : snapshots) line(old, at, "white", .22f);
            // From age 30 it deals 8 plus 4 per absorbed scene (counted to 3) within 2 + 0.3 per
            // scene: two absorbed give 16 damage in a radius of 2.6, once per entity.
            if (age >= 30) area(at, 2 + stored * .3, 8 + Math.min(3, stored) * 4, hits);
            if (age > 50) dead = true;
        }

        void memories() {
            // Every locked target's cast-time center, up to 8, or the center when none were found,
            // gets a face that bursts for 9 at age 28.
            for (Vec3 at : snapshots) {
                art("exp_memory_face", at, 1 + (float) Math.sin(age * .4) * .08f);
                circle(at.add(0, -.8, 0), 1.3, "pink", -1);
                if (age == 28) pulse(at, 1.5, 9);
            }
            if (age > 34) dead = true;
        }

        void join() {
            List<LivingEntity> group = locked();
            if (group.isEmpty()) art("exp_memory_face", center, 1.3f);
            for (int i = 0; i < group.size(); i++) {
                LivingEntity e = group.get(i);
                Vec3 at = e.getBoundingBox().getCenter();
                art("exp_memory_face", at.add(0, 1, 0), .8f);
                // Links are drawn between consecutive live targets, each only when its
                // eye-to-center line is clear.
                if (i > 0 && clear(group.get(i - 1).getEyePosition(), at))
                    line(group.get(i - 1).getEyePosition(), at, "pink", .17f);
                if (age == 12) hurt(e, 2, new HashSet<>());
            }
            // Each tick drops locks whose entity is gone, cannot be seen from the owner's eyes, or
            // is over 18 blocks away; this also shrinks the group the AFTER_DAMAGE echo spreads
            // to.
            locks.removeIf(id -> !(p.level().getEntity(id) instanceof LivingEntity e)
                    || !clear(p.getEyePosition(), e.getEyePosition()) || e.distanceTo(p) > 18);
            if (age > 80) dead = true;
        }

        void hatch() {
            Vec3 at = center.add(0, .4, 0);
            // The figure shrinks from age 28, to its 0.05 minimum at age 40.
            art("exp_everyman", at, age < 28 ? 1.2f : Math.max(.05f, (40 - age) / 10f));
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4 + age * .12;
                Vec3 start = at.add(Math.cos(angle) * 1.7, 1 + Math.sin(angle), Math.sin(angle) * 1.7);
                // Until age 28 the eight butterflies circle; then they fly toward the first
                // snapshot over 10 ticks, stopped short of blocks.
                Vec3 end = age <= 28 ? start
                        : BossAttacks.clipped(p, start, start.lerp(snapshots.get(0), Math.min(1, (age - 28) / 10.0)));
                art("exp_butterfly", end, forward, .65f, .3f + (float) Math.abs(Math.sin(age * .8 + i)) * .7f, .65f, 0);
                // Each butterfly strikes within 0.7 for 5, once per entity through the shared
                // hits.
                if (age >= 28) area(end, .7, 5, hits);
            }
            if (age > 44) dead = true;
        }

        void gaze() {
            // The eye sits 3 blocks past the first snapshot along forward and 1 up, pulled back
            // where blocks are in the way.
            Vec3 eye = snapshots.get(0).add(forward.scale(3)).add(0, 1, 0);
            eye = BossAttacks.clipped(p, snapshots.get(0), eye);
            art("exp_eye", eye, forward, 2, 2, 2, 0);
            circle(eye.add(0, -1, 0), 5, "pink", -1);
            for (LivingEntity e : near(eye, 7))
                if (age >= 26 && e.getLookAngle().dot(eye.subtract(e.getEyePosition()).normalize()) > .55) {
                    line(eye, e.getEyePosition(), "pink", .15f);
                    if (hurt(e, 8, hits)) slow(e, 30, 3);
                }
            if (age > 42) dead = true;
        }

        void updraft() {
            Vec3 at = origin.add(0, .6, 0);
            for (int i = 0; i < 6; i++) art("exp_butterfly", at.add(forward.scale(2 + i * .6))
                    .add(right.scale(Math.sin(i + age * .2) * 2)).add(0, age % 16 * .16, 0), .8f);
            // At ages 12 and 28, targets within 7 in the forward cone (dot above .3) take 4 and
            // are thrown up at 0.65.
            if (age == 12 || age == 28) for (LivingEntity e : near(at, 7))
                if (e.position().subtract(at).normalize().dot(forward) > .3) {
                    hurt(e, 4, new HashSet<>());
                    push(e, new Vec3(0, .65, 0));
                }
            if (age > 40) dead = true;
        }

        void jaws() {
            Vec3 at = center;
            // The jaw stays open 2 blocks until age 30, then closes at 0.6 per tick, nearly shut
            // by age 33.
            double open = age < 30 ? 2 : Math.max(.1, 2 - (age - 30) * .6);
            circle(at.add(0, -.8, 0), 3, "gold", Math.PI / 2);
            // Teeth sit on a ten-position ring at 36 degree steps; only positions 0 to 8 run and 2
            // is skipped, so positions 2 and 9 stay open.
            for (int i = 0; i < 9; i++) {
                double angle = i * Math.PI * 2 / 10;
                if (i == 2) continue;
                Vec3 offset = new Vec3(Math.cos(angle) * 2.5, 0, Math.sin(angle) * 2.5);
                art("exp_tooth", at.add(offset).add(0, open, 0), 1.6f);
                art("exp_tooth", at.add(offset).add(0, -open * .4, 0), forward, 1.6f, 1.6f, 1.6f, (float) Math.PI);
            }
            if (age == 33) for (LivingEntity e : near(at, 3)) {
                Vec3 delta = e.position().subtract(at);
                // At the snap, targets more than 1 block toward +z and within 1.2 of the center on
                // x are spared; everyone else within 3 takes 14.
                if (delta.z > 1 && Math.abs(delta.x) < 1.2) continue;
                hurt(e, 14, hits);
            }
            if (age > 42) dead = true;
        }

        void roar() {
            Vec3 at = p.position().add(0, 1, 0);
            art("exp_tooth", at.add(forward), 1.7f);
            circle(at, Math.max(.5, (age - 10) * .35), "white", -1);
            // At age 16 everything within 6 takes 5 and is pushed away; players are silenced for
            // 20 via AbilityDisruption, other entities get Slowness II and Weakness II.
            if (age == 16) for (LivingEntity e : near(at, 6)) {
                hurt(e, 5, hits);
                push(e, e.position().subtract(at).normalize().scale(.8));
                if (e instanceof ServerPlayer victim) AbilityDisruption.silence(victim, 20);
                else {
                    slow(e, 25, 1);
                    e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 1), p);
                }
            }
            if (age > 32) dead = true;
        }

        void breath() {
            Vec3 at = p.getEyePosition();
            // Snowflakes drift outward along a fanned forward and restart every 30 ticks.
            for (int i = 0; i < 8; i++) art("exp_snowflake", at.add(BossAttacks.fan(forward, Math.sin(i + age * .1) * .5)
                    .scale(1 + (age + i * 3) % 30 * .2)).add(0, -.3, 0), .5f);
            Set<UUID> inside = new HashSet<>();
            if (age >= 12 && age <= 42) for (LivingEntity e : near(at, 7))
                if (e.position().subtract(origin).normalize().dot(forward) > .65) {
                    inside.add(e.getUUID());
                    // Counts ticks spent in the cone; every sixth tick it slows and deals 2, and
                    // from 10 ticks of exposure the slow becomes Slowness III.
                    int exposure = chill.merge(e.getUUID(), 1, Integer::sum);
                    if (age % 6 == 0) {
                        slow(e, 22, exposure >= 10 ? 2 : 0);
                        hurt(e, 2, new HashSet<>());
                    }
                }
            // Anyone who left the cone this tick loses their count and starts again from zero.
            chill.keySet().retainAll(inside);
            if (age > 48) dead = true;
        }

        void vortex() {
            for (int i = 0; i < 10; i++) {
                double angle = i * Math.PI / 5 + age * .16;
                // Ten fireballs on three rings of radius 1.5, 2.2 and 2.9, circling at 0.16 rad
                // per tick.
                double r = 1.5 + i % 3 * .7;
                Vec3 at = center.add(Math.cos(angle) * r, i % 3 * .4 - .5, Math.sin(angle) * r);
                art("toriel_fireball", at, .9f);
            }
            circle(center.add(0, -.8, 0), 3.5, "gold", -1);
            // From age 12 to 60, targets within 3.6 are drawn in at 0.045 per tick and take 4
            // every 12 ticks.
            if (age >= 12 && age <= 60) for (LivingEntity e : near(center, 3.6)) {
                push(e, center.subtract(e.getBoundingBox().getCenter()).normalize().scale(.045));
                if (age % 12 == 0) hurt(e, 4, new HashSet<>());
            }
            if (age > 68) dead = true;
        }

        void tripwire() {
            Vec3 a = center.subtract(right.scale(4)), b = center.add(right.scale(4));
            art("muffet_spider", a, .9f);
            art("muffet_spider", b, .9f);
            line(a.add(0, -.6, 0), b.add(0, -.6, 0), "pink", .2f);
            if (age >= 12) for (LivingEntity e : near(center, 5))
                if (e.getBoundingBox().inflate(.25).clip(a.add(0, -.6, 0), BossAttacks.clipped(p,
                        a.add(0, -.6, 0), b.add(0, -.6, 0))).isPresent() && hurt(e, 6, hits)) {
                    slow(e, 45, 2);
                    push(e, center.subtract(e.getBoundingBox().getCenter()).normalize().scale(.4));
                }
        }

        void pet() {
            Vec3 target = lockPoint();
            // The pet hops only on the flat, 0.18 blocks per tick toward the current lock point.
            Vec3 desired = target.subtract(position), flat = new Vec3(desired.x, 0, desired.z).normalize().scale(.18);
            // Until age 14 it waits 1.5 blocks ahead of the cast position.
            if (age < 14) position = origin.add(forward.scale(1.5)).add(0, .7, 0);
            else position = BossAttacks.clipped(p, position, position.add(flat));
            double hop = Math.max(0, Math.sin((age - 14) * Math.PI / 20)) * 1.2;
            art("muffet_muffin_entity", position.add(0, hop, 0), 1.5f);
            // It pulses for 8 within 2.5 at ages 30, 54 and 78, and ends after the third pulse.
            if (age >= 14 && (age - 14) % 24 == 16) {
                pulse(position, 2.5, 8);
                stored++;
            }
            if (stored >= 3) dead = true;
        }

        void robots() {
            for (int i = 0; i < 3; i++) {
                double a = i * Math.PI * 2 / 3;
                Vec3 end = center.add(Math.cos(a) * 3, 0, Math.sin(a) * 3);
                Vec3 start = origin.add(right.scale(i - 1)).add(0, 1, 0);
                // The three robots glide from beside the owner to a triangle of radius 3 around
                // the center over 20 ticks.
                Vec3 at = start.lerp(end, Math.min(1, age / 20.0));
                art("mettaton_mini_entity", at, 1);
                Vec3 other = center.add(Math.cos(a + Math.PI * 2 / 3) * 3, 0, Math.sin(a + Math.PI * 2 / 3) * 3);
                // Each robot is linked to the next corner; from age 28 to 39 the links thicken and
                // strike once per entity.
                line(at, other, "pink", age >= 28 ? .4f : .07f);
                if (age >= 28 && age < 40) beamHit(at, other, .5, 7, 0, hits);
            }
            if (age > 44) dead = true;
        }

        void saw() {
            Vec3 base = p.position().add(0, 1, 0);
            for (int i = 0; i < 10; i++) {
                // Ten stars circle the owner at 2.8 blocks, 0.25 rad per tick, bobbing slightly.
                double a = i * Math.PI / 5 + age * .25;
                Vec3 at = base.add(Math.cos(a) * 2.8, Math.sin(a * 2) * .25, Math.sin(a) * 2.8);
                art("encore_star_pink", at, forward, 1, 1, 1, age * .3f);
                // From age 18 to 41 each star strikes within 0.9, once through hits before age 30
                // and once through returns after, and pushes outward when the hit lands.
                if (age >= 18 && age < 42) for (LivingEntity e : near(at, .9))
                    if (hurt(e, 7, age < 30 ? hits : returns))
                        push(e, e.position().subtract(base).normalize().scale(.4));
            }
            if (age > 48) dead = true;
        }

        void tears() {
            for (int i = 0; i < 16; i++) {
                // Sixteen tears on a spiral whose radius runs from 0.5 to about 3.95.
                double angle = i * .5 + age * .11, r = .5 + i * .23;
                Vec3 at = center.add(Math.cos(angle) * r, .2 + Math.sin(i * .7 + age * .1), Math.sin(angle) * r);
                art("napstablook_tear_entity", at, .8f);
                // The tears strike at ages 16, 32, 48 and 64 for 3 each; fresh sets let
                // overlapping tears each hit.
                if (age >= 12 && age % 16 == 0) area(at, .7, 3, new HashSet<>());
            }
            if (age > 64) dead = true;
        }

        void tide() {
            if (age < 12) return;
            // The ring grows 0.18 per tick from 1 block, starting at age 12.
            double radius = (age - 12) * .18 + 1;
            for (int i = 0; i < 16; i++) {
                // Positions 0, 5, 10 and 15 are left empty as openings in the ring.
                if (i % 5 == 0) continue;
                double a = i * Math.PI / 8;
                Vec3 at = origin.add(Math.cos(a) * radius, 1, Math.sin(a) * radius);
                // A ghost appears only where the line from the cast position at body height is
                // clear, so walls break the ring.
                if (clear(origin.add(0, 1, 0), at)) {
                    art("napstablook_ghost_entity", at, 1.2f);
                    // Each ghost strikes within 0.9 for 6, once per entity through hits, and
                    // pushes away from the cast position when the hit lands.
                    for (LivingEntity e : near(at, .9))
                        if (hurt(e, 6, hits)) push(e, e.position().subtract(origin).normalize().scale(.7));
                }
            }
            if (age > 58) dead = true;
        }
    }
}
