/*
 * Runs a boss's timed attack patterns, advancing one server tick per call to tick. On the first
 * tick of each attack (attack age 1) it fixes an aim point, a horizontal forward/right frame and
 * the players' positions. After that, each tick moves the boss, opens an AdventureEffects frame,
 * runs the pattern picked by the boss role, advances the shared projectile list and closes the
 * frame. It then records player positions so moving() compares against the previous tick. Pattern
 * code, projectiles and the fan-pattern callback all deal damage through hurt, which applies a
 * per-player cooldown, range and sight checks, shield blocking and training mode.
 */
package com.quavano.undertalepowers;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

final class NpcAttacks {
    /**
     * Mutable projectile record: projectiles() rewrites at each tick, velocity only when a kind 4
     * shot bounces, and life as it counts down.
     */
    private static final class Shot {
        Vec3 at, velocity;
        final String model;
        /**
         * radius both inflates the player hitbox in the hit test and, times 1.4, sets the drawn
         * model scale.
         */
        final float radius, damage;
        // 1: hurts only moving players, 2: only still ones, 3: crouching heals, 4: bounces off walls, 5: slows, 6: knocks back
        final int kind;
        /**
         * Ticks left to live; projectiles() decrements it before moving, so a shot made with life
         * 50 takes at most 49 steps.
         */
        int life;
        Shot(Vec3 at, Vec3 velocity, String model, float radius, float damage, int kind, int life) {
            this.at = at;
            this.velocity = velocity;
            this.model = model;
            this.radius = radius;
            this.damage = damage;
            this.kind = kind;
            this.life = life;
        }
    }

    final AdventureBossEntity boss;
    final ServerLevel level;
    final AdventureEffects fx;
    /**
     * In-flight projectiles. shot() caps the list at 48 entries, and projectiles() removes spent
     * or consumed ones.
     */
    final java.util.List<Shot> shots = new java.util.ArrayList<>();
    /**
     * Each player's position from the end of the previous tick, read by moving(). Players with no
     * entry count as standing still.
     */
    final java.util.Map<UUID, Vec3> oldPositions = new java.util.HashMap<>();
    /**
     * Boss arrivalAge at each player's last accepted hit, used as hurt's cooldown clock. clear()
     * does not empty it, so a cooldown carries over from one attack to the next.
     */
    final java.util.Map<UUID, Integer> hitAt = new java.util.HashMap<>();
    /**
     * Player positions captured at attack age 1; memory() appends more during its attack, and
     * several patterns centre hazards on each entry.
     */
    final java.util.List<Vec3> marks = new java.util.ArrayList<>();
    /**
     * aim, forward and right are reset only at attack age 1, so every pattern keeps firing at
     * where the nearest player stood when the attack began.
     */
    Vec3 aim = Vec3.ZERO;
    Vec3 forward = new Vec3(0, 0, 1);
    Vec3 right = new Vec3(1, 0, 0);
    /**
     * Nearest player to the boss, recomputed every tick; only look control and memory() use it
     * directly.
     */
    ServerPlayer target;
    int phaseDamage;

    NpcAttacks(AdventureBossEntity boss, ServerLevel level) {
        this.boss = boss;
        this.level = level;
        this.fx = new AdventureEffects(level);
    }

    /**
     * Attack length in ticks for a role. Any role that FanKit.of resolves gets 130; otherwise role
     * 12 gets 110, role 2 gets 76 once stage is above 0 (90 at stage 0), role 20 gets 96, and the
     * rest get 90. tick ends the lesson two ticks before this, e.g. at age 74 for role 2 in stage
     * 1.
     */
    static int period(int role, int stage) {
        if (FanKit.of(role) != null) return 130;
        return role == 12 ? 110 : role == 2 && stage > 0 ? 76 : role == 20 ? 96 : 90;
    }

    /**
     * Drops drawn effects, projectiles, stored positions and marks. hitAt, aim and the frame
     * vectors survive.
     */
    void clear() {
        fx.clear();
        shots.clear();
        oldPositions.clear();
        marks.clear();
    }

    /**
     * Runs an fx frame with nothing drawn between begin and end, and leaves shots, marks and
     * cooldowns alone.
     */
    void pause() {
        fx.begin();
        fx.end();
    }

    /**
     * Puffs 30 dust particles in the region colour at the boss's chest and deletes every
     * projectile still in flight.
     */
    void phaseBurst() {
        fx.dust(boss.position().add(0, 1, 0), AdventureCatalog.region(boss.role()).color(), 30);
        shots.clear();
    }

    /**
     * Fires one feather from the boss's eyes at the player's hitbox centre: speed .4 per tick, 5
     * damage, plain kind, life 50, so it reaches up to about 20 blocks.
     */
    void counter(ServerPlayer p) {
        Vec3 d = p.getBoundingBox().getCenter().subtract(boss.getEyePosition()).normalize();
        shot("dr_feather", boss.getEyePosition(), d.scale(.4), .35f, 5, 0, 50);
    }

    /**
     * True when the horizontal squared step since last tick exceeds .00045, i.e. more than about
     * .021 blocks per tick. Purely vertical motion such as jumping in place does not count.
     */
    boolean moving(ServerPlayer p) {
        Vec3 old = oldPositions.get(p.getUUID());
        return old != null && old.subtract(p.position()).horizontalDistanceSqr() > .00045;
    }

    void tick(AdventureBattles.Battle battle) {
        List<ServerPlayer> players = battle.players();
        // With nobody left in the battle, all attack state is dropped and nothing else runs this
        // tick.
        if (players.isEmpty()) { clear(); return; }
        int n = boss.attackAge();
        int r = boss.role();
        int v = boss.attackIndex();
        // Marks the lesson start before the arena check, so arena-run attacks are bracketed by
        // begin/end lesson too.
        if (n == 1) battle.beginLesson();
        // When CombatArenas.npcTick returns true, the role patterns and projectiles are skipped.
        // The lesson still ends on schedule, attack state is cleared and the boss stops walking.
        // oldPositions is not updated on these ticks.
        if (CombatArenas.npcTick(boss, battle)) {
            if (n == period(r, boss.phase()) - 2) battle.endLesson();
            clear();
            boss.getNavigation().stop();
            return;
        }
        // Nearest player by squared distance; the list is non-empty here, so the orElse fallback
        // is not reached.
        target = players.stream().min(java.util.Comparator.comparingDouble(p -> p.distanceToSqr(boss))).orElse(players.getFirst());
        if (n == 1) {
            aim = target.position();
            // The vertical part is removed before normalising. A player standing in the boss's own
            // column yields a near-zero vector, and the next line falls back to +Z.
            forward = aim.subtract(boss.position()).multiply(1, 0, 1).normalize();
            if (forward.lengthSqr() < .01) forward = new Vec3(0, 0, 1);
            // Cross product with up. For forward (0,0,1) it gives right = (-1,0,0), so the "right"
            // axis is the same left/right line that patterns mirror across.
            right = forward.cross(new Vec3(0, 1, 0));
            marks.clear();
            for (ServerPlayer p : players) marks.add(p.position());
        }
        boss.getLookControl().setLookAt(target, 30, 30);
        // Movement runs before fx.begin, so it draws nothing into this tick's frame.
        move(battle, v, n);
        fx.begin();
        // Roles 1 to 36 each have their own pattern, 37 to 46 share companion(), and 47 or higher
        // go to FanNpcPatterns with this object's hurt and moving as callbacks. Any other role
        // draws nothing, although projectiles still advance.
        switch (r) {
            case 1 -> knifeRoute(battle, n, v); case 2 -> sans(battle, n, v); case 3 -> flowery(battle, n, v);
            case 4 -> asgore(battle, n, v); case 5 -> undyne(battle, n, v); case 6 -> papyrus(battle, n, v);
            case 7 -> toriel(battle, n, v); case 8 -> muffet(battle, n, v); case 9 -> mettaton(battle, n, v);
            case 10 -> napstablook(battle, n, v); case 11 -> asriel(battle, n, v); case 12 -> omega(battle, n, v);
            case 13 -> dummy(battle, n, v); case 14 -> mew(battle, n, v); case 15 -> doggo(battle, n);
            case 16 -> lesser(battle, n, v); case 17 -> dogamy(battle, n, v); case 18 -> dogaressa(battle, n, v);
            case 19 -> greater(battle, n); case 20 -> annoying(battle, n); case 21 -> endogeny(battle, n, v);
            case 22 -> memory(battle, n, v); case 23 -> reaper(battle, n, v); case 24 -> lemon(battle, n, v);
            case 25 -> mother(battle, n, v); case 26 -> king(battle, n, v); case 27 -> jevil(battle, n, v);
            case 28 -> queen(battle, n, v); case 29 -> giga(battle, n, v); case 30 -> spamton(battle, n, v);
            case 31 -> tenna(battle, n, v); case 32 -> knight(battle, n, v); case 33 -> titan(battle, n, v);
            case 34 -> gerson(battle, n, v); case 35 -> mantle(battle, n, v); case 36 -> pink(battle, n, v);
            default -> { if (r >= 47) FanNpcPatterns.run(boss, level, fx, battle, n, v, aim, forward, right,
                (p, d, src, i) -> hurt(battle, p, d, src, i), this::moving); else if (r >= 37 && r <= 46) companion(battle, n, v); }
        }
        // Runs after the pattern, so a shot spawned this tick already moves and can hit on the
        // same tick.
        projectiles(battle);
        fx.end();
        if (n == period(r, boss.phase()) - 2) battle.endLesson();
        // Recorded last, so every moving() call during this tick compares against where the player
        // was one tick earlier.
        for (ServerPlayer p : players) oldPositions.put(p.getUUID(), p.position());
    }

    private void move(AdventureBattles.Battle b, int v, int n) {
        // Outside training, the boss holds still from age 21 to 64, the window where most patterns
        // land their hits.
        if (n > 20 && n < 65 && !boss.training()) { boss.getNavigation().stop(); return; }
        // The orbit angle grows .025 rad per tick of arrivalAge, one full circle about every 251
        // ticks, independent of attack age.
        double spin = boss.arrivalAge() * .025;
        // Orbit radius: 2 in training, 4 for roles 4, 19 and 29, 10 for roles 2 and 27, and 6
        // otherwise.
        double radius = boss.training() ? 2 : boss.role() == 4 || boss.role() == 19 || boss.role() == 29 ? 4 : boss.role() == 2 || boss.role() == 27 ? 10 : 6;
        Vec3 to = boss.anchor().add(Math.cos(spin) * radius, 0, Math.sin(spin) * radius);
        // Role 2 teleports straight to its orbit point on an attack's first tick when the moved
        // bounding box is free of blocks. It never pathfinds, because it returns whether or not
        // the jump happened.
        if (boss.role() == 2 && n == 1 && !boss.training()) {
            if (level.noBlockCollision(boss, boss.getBoundingBox().move(to.subtract(boss.position())))) {
                boss.setPos(to);
                boss.setDeltaMovement(Vec3.ZERO);
            }
            return;
        }
        // Roles 10, 22 and 35 float: velocity points at a spot .15 above the orbit point at no
        // more than .08 blocks per tick, so they slow as they arrive instead of overshooting.
        if (boss.role() == 10 || boss.role() == 22 || boss.role() == 35) {
            Vec3 d = to.add(0, .15, 0).subtract(boss.position());
            boss.setDeltaMovement(d.normalize().scale(Math.min(.08, d.length())));
        } else boss.getNavigation().moveTo(to.x, to.y, to.z, boss.role() == 5 ? 1.2 : boss.role() == 4 ? .65 : .9);
    }

    /**
     * Companion roles 37 to 46. Each case times its hazards off attack age n within the shared
     * aim/forward/right frame fixed at age 1.
     */
    private void companion(AdventureBattles.Battle b, int n, int v) {
        Vec3 at = boss.position().add(0, 1, 0);
        switch (boss.role()) {
            case 37 -> {
                fx.model("comp_act", at.add(0, 1, 0), .8f);
                fx.ring("comp_soul_red", boss.anchor().add(0, .8, 0), 4, 8, .3f, n * .04f);
                // Two slow soul shots, at ages 30 and 50, aimed at the saved aim point one block
                // up.
                if (n == 30 || n == 50) shot("comp_soul_red", at, aim.add(0, 1, 0).subtract(at).normalize().scale(.25), .25f, 3, 0, 65);
            }
            case 38 -> {
                fx.model("comp_shield", at.add(forward), .8f);
                // Three sword lanes 2 blocks apart, at offsets -5, -3 and -1 along right, each 16
                // blocks long and detonating at ages 24, 38 and 52.
                for (int i = 0; i < 3; i++) {
                    Vec3 a = boss.position().add(right.scale(-5 + i * 2)).add(0, 1, 0);
                    Vec3 end = a.add(forward.scale(16));
                    fx.model("comp_sword", a, 1.2f);
                    cut(b, a, end, .45f, 5, n, 24 + i * 14, "encore_ray_cyan");
                }
            }
            case 39 -> {
                // Six axes at 3, 5 … 13 blocks ahead, each dropping .15 per tick and landing at
                // age 24+6i. Axe 0 floats 3.6 up at age 0 and sits on its .3 floor from age 22; a
                // landing hits anyone within 2 blocks.
                for (int i = 0; i < 6; i++) {
                    Vec3 p = boss.position().add(forward.scale(3 + i * 2));
                    fx.model("comp_axe", p.add(0, Math.max(.3, (24 + i * 6 - n) * .15), 0), 1.2f);
                    if (n == 24 + i * 6) for (ServerPlayer pl : b.players()) if (pl.position().distanceToSqr(p) < 4) hurt(b, pl, 6, p, 10);
                }
            }
            case 40 -> {
                for (int i = 0; i < 5; i++) {
                    double a = i * Math.PI * 2 / 5 + n * .04;
                    Vec3 p = aim.add(Math.cos(a) * 3, 1, Math.sin(a) * 3);
                    fx.model("comp_note", p, .7f);
                    // At age 45 all five orbiting notes launch forward as kind 3 shots, which heal
                    // crouching players instead of hurting them.
                    if (n == 45) shot("comp_note", p, forward.scale(.22), .3f, 3, 3, 60);
                }
                // One-off reward at age 60: every crouching player heals 2 and counts as having
                // defended.
                if (n == 60) for (ServerPlayer p : b.players()) if (p.isCrouching()) {
                    p.heal(2);
                    b.defended(p);
                }
            }
            case 41 -> {
                // Eight ice spikes on a 3-block circle around aim, with index v mod 8 left out as
                // the gap. They rise at age 36 and strike at 38 and 52 within about 1.58 blocks,
                // adding slowness.
                for (int i = 0; i < 8; i++) if (i != v % 8) {
                    double a = i * Math.PI / 4;
                    Vec3 p = aim.add(Math.cos(a) * 3, 0, Math.sin(a) * 3);
                    fx.model("comp_ice", p.add(0, n < 36 ? .15 : 1.5, 0), .7f, n < 36 ? .3f : 3f, .7f, 0, 0, 0);
                    if (n == 38 || n == 52) for (ServerPlayer pl : b.players()) if (pl.position().distanceToSqr(p) < 2.5) { hurt(b, pl, 5, p, 12); pl.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 1)); }
                }
            }
            case 42 -> {
                fx.model("comp_bicycle", boss.position().add(0, .15, 0), 1.3f);
                // From age 20 to 59 the boss rides .22 blocks per tick forward, but only while its
                // moved box stays clear of blocks, ramming anyone within about 1.73 blocks.
                if (n >= 20 && n < 60) {
                    Vec3 next = boss.position().add(forward.scale(.22));
                    if (level.noBlockCollision(boss, boss.getBoundingBox().move(next.subtract(boss.position())))) boss.setPos(next);
                    for (ServerPlayer p : b.players()) if (p.distanceToSqr(boss) < 3) hurt(b, p, 5, boss.position(), 20);
                }
                // Spades are bouncing kind 4 shots angled to one side or the other by the parity
                // of v.
                if (n == 24 || n == 40 || n == 56) shot("comp_spade", at, right.scale(v % 2 == 0 ? .3 : -.3).add(forward.scale(.25)), .35f, 4, 4, 80);
            }
            case 43 -> {
                for (int i = 0; i < 8; i++) {
                    double a = n * .18 + i * .8;
                    fx.model("comp_wind", aim.add(Math.cos(a) * 2, .3 + i * .35, Math.sin(a) * 2), .9f);
                }
                // Each gust hits players within 3 blocks of aim and pushes them upward by .25.
                if (n == 28 || n == 44 || n == 60) for (ServerPlayer p : b.players()) if (p.position().distanceToSqr(aim) < 9) { hurt(b, p, 4, aim, 12); p.push(0, .25, 0); }
            }
            case 44 -> {
                // The safe tile steps through the three spots as age rises. With v = 1, ages 28,
                // 46 and 64 give (16/18=0)+1=1, (34/18=1)+1=2 and (52/18=2)+1=3 mod 3 = 0. Early
                // ages divide to zero or below and are clamped to 0.
                int solution = Math.min(2, Math.max(0, (n - 12) / 18)) + v; solution %= 3;
                for (int i = 0; i < 3; i++) {
                    Vec3 p = aim.add(right.scale((i - 1) * 3));
                    fx.model(i == solution ? "comp_safe_tile" : "comp_puzzle", p.add(0, .12, 0), 2.4f);
                    // At each check, players within 2 blocks of the safe tile are counted as
                    // defended and those on the other tiles are hurt.
                    if (n == 28 || n == 46 || n == 64) for (ServerPlayer pl : b.players()) if (pl.position().distanceToSqr(p) < 4) {
                        if (i == solution) b.defended(pl);
                        else hurt(b, pl, 5, p, 15);
                    }
                }
            }
            case 45 -> {
                // Mimics the first stored player position, which falls back to aim only when marks
                // is empty.
                Vec3 mimic = marks.isEmpty() ? aim : marks.getFirst();
                fx.model("comp_decoy", mimic.add(0, .8, 0), 1f);
                fx.line("spawn_green_thread", at, mimic.add(0, 1, 0), .8f);
                if (n == 36 || n == 56) for (ServerPlayer p : b.players()) if (p.position().distanceToSqr(mimic) < 6) hurt(b, p, 5, mimic, 15);
                if (n == 45) shot("comp_button", at, mimic.add(0, 1, 0).subtract(at).normalize().scale(.35), .4f, 5, 0, 70);
            }
            case 46 -> {
                // The skull hovers 2.7 above the boss and faces aim plus 1.2; yaw and pitch come
                // from the unit direction, so the beam starts one block out from the head.
                Vec3 head = boss.position().add(0, 2.7, 0);
                Vec3 d = aim.add(0, 1.2, 0).subtract(head).normalize();
                Vec3 mouth = head.add(d);
                fx.model("comp_gaster_skull", head, 1.6f, 1.6f, 1.6f, (float) Math.atan2(d.x, d.z), (float) -Math.asin(d.y), 0);
                fx.model("comp_gaster_jaw", head.add(0, n < 32 ? -.18 : -.48, 0), 1.6f, 1.6f, 1.6f, (float) Math.atan2(d.x, d.z), (float) -Math.asin(d.y), 0);
                for (int i = 0; i < 7; i++) {
                    double a = i * Math.PI * 2 / 7 + n * .02;
                    fx.model("comp_hand_green", head.add(Math.cos(a) * 1.4, Math.sin(a) * .7, 0), .6f);
                }
                Vec3 end = fx.clip(mouth, mouth.add(d.scale(28)));
                // A thin hint ray before age 36, then a wide green beam that hurts from age 36 to
                // 54 inclusive within .9 blocks of the clipped segment.
                fx.beam(n < 36 ? "comp_ray_hint" : "comp_ray_green", mouth, end, n < 36 ? .055f : .5f);
                if (n >= 36 && n <= 54) for (ServerPlayer p : b.players()) if (AdventureEffects.distanceSegment(p.getBoundingBox().getCenter(), mouth, end) < .9) hurt(b, p, 7, mouth, 12);
            }
        }
    }

    private void shot(String model, Vec3 at, Vec3 velocity, float radius, float damage, int kind, int life) {
        // Requests past 48 live shots, or with speed at or below about .0032 per tick, are dropped
        // without notice.
        if (shots.size() < 48 && velocity.lengthSqr() > .00001) shots.add(new Shot(at, velocity, model, radius, damage, kind, life));
    }

    private void fan(String model, int count, float gap, float speed, float damage, int kind) {
        Vec3 at = boss.position().add(0, 1, 0);
        for (int i = 0; i < count; i++) {
            // Spreads count shots symmetrically around forward. Count 5 with gap .15 gives angles
            // -.3, -.15, 0, .15 and .3 rad. Since forward is horizontal and yRot spins about the
            // vertical axis, every shot flies level.
            double a = (i - (count - 1) * .5) * gap;
            Vec3 d = forward.yRot((float) a);
            shot(model, at, d.scale(speed), .35f, damage, kind, 80);
        }
    }

    private void radial(String model, Vec3 at, int count, float speed, float damage, int kind, float phase) {
        for (int i = 0; i < count; i++) {
            // count shots evenly spaced around a full horizontal circle, starting at phase
            // radians; 12 shots are 30 degrees apart.
            double a = phase + i * Math.PI * 2 / count;
            shot(model, at, new Vec3(Math.cos(a) * speed, 0, Math.sin(a) * speed), .3f, damage, kind, 75);
        }
    }

    private void warn(Vec3 at, float radius, int n, int detonate) {
        fx.ring("spawn_mote", at.add(0, .08, 0), radius, 12, .1f, n * .025f);
        // The ring is always drawn; the star marker disappears once age reaches the detonation
        // tick.
        if (n < detonate) fx.model("spawn_star", at.add(0, .12, 0), .16f);
    }

    private void bone(Vec3 ground, float length, float width, float rise, boolean blue) {
        // The model is centred .75·length·rise above the ground and stretched to length·rise tall,
        // so a rise of 0 collapses the bone to nothing.
        fx.model(blue ? "blue_bone_entity" : "bone_entity", ground.add(0, 0.75f * length * rise, 0), width, length * rise, width, 0, 0, 0);
    }

    private void hurt(AdventureBattles.Battle b, ServerPlayer p, float damage, Vec3 source, int interval) {
        int now = boss.arrivalAge();
        // Cooldown measured in boss arrivalAge ticks. The -1000 default lets a first hit through,
        // and a hit within interval ticks of the last accepted one is ignored.
        if (now - hitAt.getOrDefault(p.getUUID(), -1000) < interval) return;
        // Players more than 30 blocks (900 squared) from the arena anchor are out of reach.
        if (p.position().distanceToSqr(boss.anchor()) > 900) return;
        // The source must have clear sight of the player's hitbox centre, checked from .1 above
        // the source.
        if (!fx.clear(source.add(0, .1, 0), p.getBoundingBox().getCenter())) return;
        // The cooldown is stamped before the block check, so a successful shield block also starts
        // the interval.
        hitAt.put(p.getUUID(), now);
        // A block counts only while the shield is raised and the view points within about 66
        // degrees (dot above .4) of the source.
        if (p.isBlocking() && p.getLookAngle().dot(source.subtract(p.getEyePosition()).normalize()) > .4) {
            b.defended(p);
            return;
        }
        if (boss.training()) { AdventureTraining.mistake(p); return; }
        // wasHit fires only when hurtServer reports that damage was actually applied.
        if (p.hurtServer(level, level.damageSources().mobAttack(boss), damage)) b.wasHit(p);
    }

    private void area(AdventureBattles.Battle b, Vec3 center, double radius, float damage, int interval, boolean fallingJumpSafe) {
        for (ServerPlayer p : b.players()) {
            // Distance is horizontal only. With fallingJumpSafe, a player whose feet are .8 or
            // more above the centre is spared, so jumping clears the zone.
            if (p.position().subtract(center).horizontalDistanceSqr() < radius * radius
                    && (!fallingJumpSafe || p.getY() < center.y + .8)) hurt(b, p, damage, center, interval);
        }
    }

    private void cut(AdventureBattles.Battle b, Vec3 a, Vec3 b2, float size, float damage, int n, int detonate, String model) {
        // The end point is pulled back to the first block hit, so neither the warning nor the
        // damage passes through walls.
        Vec3 end = fx.clip(a, b2);
        fx.line("spawn_thread", a, end, 1.6f);
        // From the detonation tick on, the hazard stays live every tick. Damage uses a 14-tick
        // interval with the start point as source, so sight is checked from a.
        if (n >= detonate) {
            if (model.equals("gaster_beam")) fx.beam(model, a, end, size);
            else if (model.contains("thread")) fx.line(model, a, end, size * 30f);
            else for (int i = 0; i <= Math.min(18, Math.max(2, (int) a.distanceTo(end))); i++) fx.model(model, a.lerp(end, i / (double) Math.min(18, Math.max(2, (int) a.distanceTo(end)))), size);
            // A player is hit when their box, inflated by size, intersects the segment.
            for (ServerPlayer p : b.players()) if (p.getBoundingBox().inflate(size).clip(a, end).isPresent()) hurt(b, p, damage, a, 14);
        }
    }

    private void blaster(AdventureBattles.Battle b, Vec3 head, Vec3 aim, int n, int detonate) {
        Vec3 d = aim.subtract(head).normalize();
        float yaw = (float) Math.atan2(d.x, d.z);
        // d.y is clamped before asin so rounding just outside ±1 cannot produce NaN.
        float pitch = (float) -Math.asin(Math.clamp(d.y, -1, 1));
        fx.model(n < detonate ? "gaster_charge" : "gaster_fire", head, 1, 1, 1, yaw, pitch, 0);
        Vec3 mouth = UndertalePowers.gasterMuzzle(head, d);
        // Beam reach is 28 blocks, shortened to the first block hit.
        Vec3 end = fx.clip(mouth, mouth.add(d.scale(28)));
        if (n < detonate) fx.line("spawn_green_thread", mouth, end, 1.3f);
        else {
            fx.beam("gaster_beam", mouth, end, 1.1f);
            // Fires every tick from the detonation tick on, hitting anyone within .75 of the beam
            // for 7 damage at most once per 12 ticks.
            for (ServerPlayer p : b.players()) if (AdventureEffects.distanceSegment(p.getBoundingBox().getCenter(), mouth, end) < .75) hurt(b, p, 7, mouth, 12);
        }
    }

    private void projectiles(AdventureBattles.Battle b) {
        // Iterates a snapshot so shots can be removed from the live list inside the loop.
        for (Shot s : List.copyOf(shots)) {
            Vec3 old = s.at;
            Vec3 next = old.add(s.velocity);
            s.life--;
            // Shots die when life runs out or when their next position is more than 38 blocks
            // (1444 squared) from the anchor.
            if (s.life <= 0 || next.distanceToSqr(boss.anchor()) > 1444) { shots.remove(s); continue; }
            if (!fx.clear(old, next)) {
                // A bouncing shot with more than 20 ticks left reverses its horizontal velocity
                // when its path is blocked and has its life cut to at most 35. Other shots that
                // hit a block are removed.
                if (s.kind == 4 && s.life > 20) { s.velocity = new Vec3(-s.velocity.x, s.velocity.y, -s.velocity.z); s.life = Math.min(s.life, 35); next = old.add(s.velocity); }
                else { shots.remove(s); continue; }
            }
            s.at = next;
            // The model faces along the horizontal velocity and spins with arrivalAge.
            fx.model(s.model, s.at, s.radius * 1.4f, s.radius * 1.4f, s.radius * 1.4f, (float) Math.atan2(s.velocity.x, s.velocity.z), 0, boss.arrivalAge() * .05f);
            for (ServerPlayer p : b.players()) {
                // A hit means the next point lies inside the player's box inflated by radius, or
                // this tick's path crosses that box.
                if (!p.getBoundingBox().inflate(s.radius).contains(next) && !p.getBoundingBox().inflate(s.radius).clip(old, next).isPresent()) continue;
                // Kind 1 passes through still players and kind 2 through moving ones; the shot
                // keeps flying to test the next player.
                if (s.kind == 1 && !moving(p) || s.kind == 2 && moving(p)) continue;
                // A crouching player caught by a kind 3 shot heals 1 instead and absorbs it.
                if (s.kind == 3 && p.isCrouching()) { p.heal(1); b.defended(p); shots.remove(s); break; }
                hurt(b, p, s.damage, s.at, 10);
                // Slowness and knockback apply, and the shot is removed, even when hurt turns the
                // hit away because of cooldown, sight or a block.
                if (s.kind == 5) p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 1));
                if (s.kind == 6) p.push(s.velocity.x * .8, .1, s.velocity.z * .8);
                shots.remove(s);
                // Each shot can touch at most one player.
                break;
            }
        }
    }

    private void knifeRoute(AdventureBattles.Battle b, int n, int v) {
        // Three parallel lanes 2 blocks apart, starting 5 behind aim and running 10 forward. They
        // detonate at ages 28, 37 and 46, after which a knife slides along each lane over 25
        // ticks.
        for (int i = 0; i < 3; i++) {
            Vec3 a = aim.add(right.scale((i - 1) * 2)).add(forward.scale(-5)).add(0, 1, 0);
            Vec3 end = a.add(forward.scale(10));
            cut(b, a, end, .35f, 6, n, 28 + i * 9, "spawn_red_shard");
            if (n >= 28 + i * 9) fx.model("real_knife", a.lerp(end, Math.clamp((n - 28 - i * 9) / 25.0, 0, 1)), .8f);
        }
    }

    private void sans(AdventureBattles.Battle b, int n, int v) {
        if (v % 2 == 0) {
            // Nine bones spaced 1.4 apart along right, rising over ages 14 to 28 and sinking from
            // 60 to 75. Even offsets are blue and hurt only moving players; odd offsets hurt
            // anyone within about .84 blocks from age 29 to 59.
            for (int i = -4; i <= 4; i++) {
                Vec3 p = aim.add(right.scale(i * 1.4));
                float rise = EntranceMath.interval(n, 14, 28) * (1 - EntranceMath.interval(n, 60, 75));
                bone(p, .85f, .25f, rise, i % 2 == 0);
                if (n > 28 && n < 60) for (ServerPlayer pl : b.players()) if (pl.position().subtract(p).horizontalDistanceSqr() < .7 && (i % 2 != 0 || moving(pl))) hurt(b, pl, 4, p, 15);
            }
        } else for (int side : new int[]{-1, 1}) blaster(b, aim.add(side * 5, 4, -4), aim.add(0, 1, 0), n, 34);
    }

    private void flowery(AdventureBattles.Battle b, int n, int v) {
        if (v % 2 == 0) {
            // Even v: three five-glove fans at ages 22, 34 and 46, plus a hazard over each
            // starting player position from age 25 to 64.
            if (n == 22 || n == 34 || n == 46) fan("flowery_glove", 5, .15f, .5f, 3, 0);
            for (Vec3 m : marks) {
                warn(m, 1.8f, n, 24);
                if (n > 24 && n < 65) { fx.model("flowery_jarona_echo", m.add(0, .8, 0), .7f); area(b, m, 1.8, 3, 12, false); }
            }
        } else for (int i = 0; i < 3; i++) {
            Vec3 p = aim.add(right.scale((i - 1) * 3));
            fx.model("flowery_glue_pool", p.add(0, .03, 0), 1.4f);
            // Odd v: three glue pools 3 blocks apart that slow anyone within about 1.73 blocks
            // after age 20, with 2 damage every 20 ticks.
            if (n > 20) for (ServerPlayer pl : b.players()) if (pl.position().subtract(p).horizontalDistanceSqr() < 3) { pl.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 1)); hurt(b, pl, 2, p, 20); }
        }
    }

    private void asgore(AdventureBattles.Battle b, int n, int v) {
        // The trident sweeps from -70 to +70 degrees around forward as age goes from 20 to 60,
        // held 4 blocks out.
        double a = Math.toRadians(-70 + Math.clamp((n - 20) / 40.0, 0, 1) * 140);
        Vec3 point = boss.position().add(forward.yRot((float) a).scale(4)).add(0, 1, 0);
        fx.model("asgore_trident_entity_red", point, 1, 1, 1, (float) -a, 0, (float) Math.PI * .5f);
        // Hits players within 7 blocks whose direction from the boss lies within about 34 degrees
        // (dot above .83) of the trident.
        if (n > 20 && n < 62) for (ServerPlayer p : b.players()) if (p.distanceToSqr(boss) < 49 && p.position().subtract(boss.position()).normalize().dot(forward.yRot((float) a)) > .83) hurt(b, p, 7, point, 16);
        // Odd v adds a ring of 12 fireballs at age 35.
        if (n == 35 && v % 2 == 1) radial("asgore_fireball", boss.position().add(0, .7, 0), 12, .23f, 4, 0, 0);
    }

    private void undyne(AdventureBattles.Battle b, int n, int v) {
        if (v % 2 == 0) {
            // Even v: a wall of five spears 1.8 apart fired forward at .55 per tick at ages 20, 36
            // and 52.
            if (n == 20 || n == 36 || n == 52) for (int i = -2; i <= 2; i++) shot("undyne_spear_blue", boss.position().add(right.scale(i * 1.8)).add(0, 1, 0), forward.scale(.55), .3f, 5, 0, 65);
        } else for (int i = -2; i <= 2; i++) {
            // Odd v: five spears hang 9 blocks past aim and all fly back toward the boss at age
            // 40.
            Vec3 p = aim.add(right.scale(i * 2)).add(forward.scale(9));
            fx.model("undyne_spear_yellow", p.add(0, 1, 0), .7f);
            if (n == 40) shot("undyne_spear_yellow", p.add(0, 1, 0), forward.scale(-.6), .3f, 6, 0, 60);
        }
    }

    private void papyrus(AdventureBattles.Battle b, int n, int v) {
        // Column offset from -2 to 2 left open in all three rows; v = 7 gives 7 mod 5 - 2 = 0,
        // opening the middle column.
        int gap = Math.floorMod(v, 5) - 2;
        for (int row = 0; row < 3; row++) for (int i = -3; i <= 3; i++) if (i != gap) {
            Vec3 p = aim.add(right.scale(i * 1.6)).add(forward.scale((row - 1) * 3));
            // The rows rise 8 ticks apart (done by ages 23, 31 and 39) and all sink from 66 to 82.
            // The middle row is blue and hurts only moving players.
            float rise = EntranceMath.interval(n, 8 + row * 8, 23 + row * 8) * (1 - EntranceMath.interval(n, 66, 82));
            boolean blue = row == 1;
            bone(p, .8f, .28f, rise, blue);
            if (n > 23 + row * 8 && n < 66) for (ServerPlayer pl : b.players()) if (pl.position().subtract(p).horizontalDistanceSqr() < .6 && (!blue || moving(pl))) hurt(b, pl, 4, p, 15);
        }
    }

    private void toriel(AdventureBattles.Battle b, int n, int v) {
        if (n == 20 || n == 36 || n == 52) {
            // The missing fireball shifts with each volley: for v = 0, ages 20, 36 and 52 give
            // n/16 = 1, 2 and 3, leaving out indices 1, 2 and 3.
            int gap = Math.floorMod(v + n / 16, 7);
            for (int i = 0; i < 7; i++) if (i != gap) shot("toriel_fireball", boss.position().add(0, 1, 0), forward.yRot((i - 3) * .18f).scale(.28), .32f, 4, 0, 80);
        }
        if (v % 3 == 2 && n > 30) {
            fx.ring("toriel_fireball", aim.add(0, .4, 0), 2, 8, .16f, n * .05f);
            // When v mod 3 is 2, players within 2 blocks of aim at age 60 who have not attacked
            // this lesson heal 2.
            if (n == 60) for (ServerPlayer p : b.players()) if (p.position().distanceToSqr(aim) < 4 && !b.attackedThisLesson(p)) { p.heal(2); b.defended(p); }
        }
    }

    private void muffet(AdventureBattles.Battle b, int n, int v) {
        for (int i = -1; i <= 1; i++) {
            // Three threads 16 blocks long across the right axis, 3 blocks apart along forward,
            // centred on aim.
            Vec3 a = aim.add(right.scale(-8)).add(forward.scale(i * 3)).add(0, .5, 0);
            Vec3 end = a.add(right.scale(16));
            fx.line("spawn_thread", a, end, 2);
            // Measured at half-block height: touching a thread between ages 26 and 65 slows and
            // deals 3 damage at most every 20 ticks.
            if (n > 25 && n < 66) for (ServerPlayer p : b.players()) if (AdventureEffects.distanceSegment(p.position().add(0, .5, 0), a, end) < .5) { p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 25, 1)); hurt(b, p, 3, a, 20); }
        }
        if (n == 25 || n == 45) fan(v % 2 == 0 ? "muffet_spider" : "muffet_donut", 5, .22f, .23f, 4, 0);
    }

    private void mettaton(AdventureBattles.Battle b, int n, int v) {
        for (int i = 0; i < 4; i++) {
            // Four spots at the world-axis diagonals 3 blocks from aim; each lights up 6 ticks
            // after the previous one, from age 26+6i to 45+6i.
            Vec3 p = aim.add((i % 2 == 0 ? -1 : 1) * 3, 0, (i < 2 ? -1 : 1) * 3);
            warn(p, 1.8f, n, 26 + i * 6);
            if (n > 26 + i * 6 && n < 45 + i * 6) { fx.line("spawn_light", p, p.add(0, 8, 0), 8); area(b, p, 1.8, 5, 16, false); }
        }
        // The star fan grows from 5 to 9 shots once the boss is past phase 0.
        if (n == 38) fan("encore_star_pink", boss.phase() == 0 ? 5 : 9, .19f, .3f, 4, 0);
    }

    private void napstablook(AdventureBattles.Battle b, int n, int v) {
        // Every 12th tick up to age 60, two tears mirrored across forward, swinging by
        // sin(n·.11)·.6 rad.
        if (n % 12 == 0 && n < 65) {
            double a = n * .11;
            for (int side : new int[]{-1, 1}) shot("napstablook_tear_entity", boss.position().add(0, 1.6, 0), forward.yRot((float) Math.sin(a) * side * .6f).scale(.22), .28f, 3, 0, 85);
        }
        if (v % 2 == 1 && n == 38) radial("napstablook_note_entity", aim.add(0, .7, 0), 10, .16f, 3, 0, 0);
    }

    private void asriel(AdventureBattles.Battle b, int n, int v) {
        for (Vec3 m : marks) {
            warn(m, 2.2f, n, 28);
            // At ages 28 and 44, three stars per stored position drop from 6 above and 2 back on
            // world z, falling .25 and drifting .1 per tick.
            if (n == 28 || n == 44) for (int i = -1; i <= 1; i++) shot("encore_star_gold", m.add(i * 1.5, 6, -2), new Vec3(0, -.25, .1), .4f, 5, 0, 50);
        }
        if (v % 2 == 1 && n > 25 && n < 60) {
            fx.model("asriel_goner_entity", boss.position().add(0, 3, 0), 1.3f);
            for (ServerPlayer p : b.players()) {
                // Odd v: from age 26 to 59 players are dragged horizontally toward the boss .045
                // per tick, only while the step ahead is unobstructed.
                Vec3 pull = boss.position().subtract(p.position()).multiply(1, 0, 1).normalize().scale(.045);
                if (fx.clear(p.position().add(0, .5, 0), p.position().add(pull).add(0, .5, 0))) p.push(pull.x, 0, pull.z);
            }
        }
    }

    private void omega(AdventureBattles.Battle b, int n, int v) {
        // v mod 3 = 0: one beam from the boss's scaled head height to aim, live from age 42 for 9
        // damage.
        if (v % 3 == 0) cut(b, boss.position().add(0, 1.65 * boss.getScale(), .5), aim.add(0, 1, 0), 1, 9, n, 42, "gaster_beam");
        else if (v % 3 == 1) for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            Vec3 p = aim.add(Math.cos(a) * 3, 0, Math.sin(a) * 3);
            warn(p, 1, n, 30);
            // v mod 3 = 1: eight vines on a 3-block circle around aim, active from age 31 to 75.
            if (n > 30 && n < 76) { fx.model("omega_vine_entity", p, .5f, 1.5f, .5f, 0, 0, 0); area(b, p, 1, 6, 18, false); }
        } else if (n == 20 || n == 40 || n == 60) radial("omega_soul_" + (new String[]{"cyan", "orange", "blue", "purple", "green", "yellow"})[Math.floorMod(v, 6)], boss.anchor().add(0, 1, 0), 16, .25f, 5, v % 2 == 0 ? 1 : 2, n * .03f);
    }

    private void dummy(AdventureBattles.Battle b, int n, int v) {
        if (n == 20 || n == 36) for (int side : new int[]{-1, 1}) {
            // Launchers sit 10 blocks to each side and 8 back of the anchor on world axes and fire
            // bouncing kind 4 shots at aim.
            Vec3 p = boss.anchor().add(side * 10, 1, -8);
            Vec3 d = aim.add(0, 1, 0).subtract(p).normalize().scale(.3);
            shot(v % 2 == 0 ? "exp_dummy_bot" : "exp_dummy_bullet", p, d, .45f, 4, 4, 95);
        }
        // A fan of one with gap 0 fires a single knife straight along forward.
        if (n == 55) fan("real_knife", 1, 0, .6f, 6, 0);
    }

    private void mew(AdventureBattles.Battle b, int n, int v) {
        for (int side : new int[]{-1, 1}) {
            // Two fixed world-z lanes 28 blocks long at x ±6 from the anchor; shots run along them
            // at .4 per tick, nudged along right by v mod 3 - 1.
            Vec3 a = boss.anchor().add(side * 6, 1, -14);
            Vec3 end = a.add(0, 0, 28);
            fx.line(side < 0 ? "spawn_blue_thread" : "spawn_thread", a, end, 3);
            if (n == 25 || n == 42 || n == 59) shot(side < 0 ? "omega_soul_cyan" : "spawn_heart_pink", a.add(right.scale(v % 3 - 1)), new Vec3(0, 0, .4), .45f, 4, 0, 80);
        }
        // Ground slam at aim from age 39 to 54, dodged by jumping.
        if (n > 38 && n < 55) area(b, aim, 1.4, 4, 15, true);
    }

    private void doggo(AdventureBattles.Battle b, int n) {
        fx.ring("blue_bone_entity", boss.anchor().add(0, .5, 0), 8, 16, .45f, 0);
        // Any horizontal movement from age 29 to 65 is punished, with the boss as damage source.
        if (n > 28 && n < 66) for (ServerPlayer p : b.players()) if (moving(p)) hurt(b, p, 4, boss.position(), 20);
        if (n == 1) for (ServerPlayer p : b.players()) p.sendSystemMessage(Component.literal("Doggo is listening. Stand still when the blue ring shines."), true);
    }

    private void lesser(AdventureBattles.Battle b, int n, int v) {
        // The bone reaches out and back: the tip sits 1 + 8·reach blocks ahead, reach being the
        // sine of π times EntranceMath.interval(n, 8, 68).
        float reach = (float) Math.sin(Math.PI * EntranceMath.interval(n, 8, 68));
        fx.model("spawn_shield", boss.position().add(forward.scale(.8)).add(0, .7, 0), .8f);
        Vec3 tip = boss.position().add(forward.scale(1 + reach * 8)).add(0, .8, 0);
        fx.line("bone_entity", boss.position().add(0, .8, 0), tip, .24f);
        if (n > 22 && n < 60) area(b, tip, 1.2, 4, 18, false);
    }

    private void dogamy(AdventureBattles.Battle b, int n, int v) {
        for (int side : new int[]{-1, 1}) {
            double t = Math.clamp((n - 18) / 45.0, 0, 1);
            // t runs 0 to 1 from age 18 to 63. The lerp factor goes 0→1→0, so each axe travels to
            // aim and back while swinging sin(tπ)·4 blocks out on opposite sides. At t = .5 (age
            // 40.5) both axes are at aim, 4 blocks either side.
            Vec3 home = boss.position().lerp(aim, t < .5 ? t * 2 : (1 - t) * 2).add(right.scale(side * Math.sin(t * Math.PI) * 4)).add(0, 1, 0);
            fx.model("exp_axe", home, .8f, .8f, .8f, 0, 0, n * .18f);
            if (n > 18 && n < 65) area(b, home.add(0, -1, 0), 1.2, 5, 18, false);
        }
    }

    private void dogaressa(AdventureBattles.Battle b, int n, int v) {
        for (int side : new int[]{-1, 1}) {
            // The two axes close in from (±4, ±3) toward aim as EntranceMath.interval(n, 20, 50)
            // grows.
            Vec3 p = aim.add(side * 4 * (1 - EntranceMath.interval(n, 20, 50)), 0, side * 3 * (1 - EntranceMath.interval(n, 20, 50)));
            warn(p, 1.2f, n, 30);
            fx.model("exp_axe", p.add(0, 1, 0), .85f);
            // Crouching players are never hit by these axes.
            if (n > 30 && n < 58) for (ServerPlayer pl : b.players()) if (!pl.isCrouching() && pl.position().distanceToSqr(p) < 3) hurt(b, pl, 5, p, 20);
        }
    }

    private void greater(AdventureBattles.Battle b, int n) {
        warn(aim, 6, n, 30);
        if (n >= 30 && n < 60) {
            // The shockwave ring grows .34 blocks per tick, reaching about 9.9 blocks by age 59.
            double radius = (n - 30) * .34;
            fx.ring("spawn_paw", aim.add(0, .06, 0), radius, 16, .5f, 0);
            // Hits players within .8 of the ring's edge unless they are at least .7 above aim.
            for (ServerPlayer p : b.players()) if (Math.abs(p.position().subtract(aim).horizontalDistance() - radius) < .8 && p.getY() < aim.y + .7) hurt(b, p, 7, aim, 20);
        }
    }

    private void annoying(AdventureBattles.Battle b, int n) {
        // The bone circles the boss at radius 2, one lap about every 52 ticks.
        Vec3 p = boss.position().add(Math.cos(n * .12) * 2, .5, Math.sin(n * .12) * 2);
        fx.model("bone_entity", p, .2f, .55f, .2f, 0, 0, (float) Math.PI * .5f);
        fx.model("spawn_paw", boss.position().add(0, .02, 0), .7f);
        if (n > 25 && n < 60) area(b, p.add(0, -.5, 0), .9, 2, 30, false);
    }

    private void endogeny(AdventureBattles.Battle b, int n, int v) {
        // At age 20, six melting shots leave a 2-block hexagon around the boss, each aimed at aim.
        if (n == 20) for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3;
            Vec3 p = boss.position().add(Math.cos(a) * 2, .4, Math.sin(a) * 2);
            shot("exp_melt_dog", p, aim.add(0, .5, 0).subtract(p).normalize().scale(.23), .45f, 4, 0, 75);
        }
        if (n > 45 && n < 75) {
            // The puddle slides from the anchor to aim over ages 46 to 74 and can be jumped over.
            Vec3 p = boss.anchor().lerp(aim, (n - 45) / 30.0);
            fx.model("spawn_puddle", p.add(0, .03, 0), 2f);
            area(b, p, 2, 6, 20, true);
        }
    }

    private void memory(AdventureBattles.Battle b, int n, int v) {
        // Adds the nearest player's current position at ages 12, 24 and 36, after the starting
        // positions stored at age 1.
        if (n == 12 || n == 24 || n == 36) marks.add(target.position());
        for (int i = 0; i < marks.size(); i++) {
            Vec3 p = marks.get(i).add(0, 1, 0);
            fx.model("monster_memoryhead_face_" + i % 6, p, .6f);
            if (i > 0) {
                fx.line("spawn_green_thread", marks.get(i - 1).add(0, 1, 0), p, 2f);
                // After age 40, touching any segment between consecutive marks deals 4 damage and
                // calls AbilityDisruption.silence with 12.
                if (n > 40) for (ServerPlayer pl : b.players()) if (AdventureEffects.distanceSegment(pl.getBoundingBox().getCenter(), marks.get(i - 1).add(0, 1, 0), p) < .5) { hurt(b, pl, 4, p, 20); AbilityDisruption.silence(pl, 12); }
            }
        }
    }

    private void reaper(AdventureBattles.Battle b, int n, int v) {
        fx.model("dr_titan_eye", boss.position().add(0, 2.6, 0), .5f);
        // At age 40, players looking toward the boss's eyes (dot above .55, within about 57
        // degrees) are hurt.
        if (n == 40) for (ServerPlayer p : b.players()) if (p.getLookAngle().dot(boss.getEyePosition().subtract(p.getEyePosition()).normalize()) > .55) hurt(b, p, 6, boss.position(), 25);
        if (n == 20 || n == 55) fan("dr_feather", 5, .2f, .25f, 4, 0);
    }

    private void lemon(AdventureBattles.Battle b, int n, int v) {
        Vec3 p = boss.position().add(forward.scale(3));
        warn(p, 3, n, 30);
        // Jaw ring 3 blocks ahead, live from age 31 to 46; jumping clears it.
        if (n > 30 && n < 47) { fx.ring("spawn_tooth", p.add(0, .6, 0), 2.8, 12, .6f, n * .03f); area(b, p, 3, 7, 18, true); }
        // At age 58, eight kind 5 puddles burst from aim and slow whoever they hit.
        if (n == 58) radial("spawn_gold_puddle", aim.add(0, .4, 0), 8, .16f, 3, 5, 0);
    }

    private void mother(AdventureBattles.Battle b, int n, int v) {
        Vec3 crib = aim.add(right.scale(4));
        fx.ring("spawn_star", crib.add(0, .15, 0), 2.2, 9, .15f, 0);
        if (n == 24 || n == 42) fan("exp_snowflake", 7, .19f, .2f, 3, 0);
        // At age 65, players within about 2.2 blocks of the crib who have not attacked this lesson
        // heal 2.
        if (n == 65) for (ServerPlayer p : b.players()) if (p.position().distanceToSqr(crib) < 5 && !b.attackedThisLesson(p)) { p.heal(2); b.defended(p); }
    }

    private void king(AdventureBattles.Battle b, int n, int v) {
        if (v % 2 == 0) {
            Vec3 a = boss.position().add(0, 1, 0);
            Vec3 end = aim.add(0, 1, 0);
            fx.line("spawn_thread", a, end, 4);
            if (n > 25 && n < 48) for (ServerPlayer p : b.players()) if (AdventureEffects.distanceSegment(p.getBoundingBox().getCenter(), a, end) < 1) {
                // Even v: players within 1 block of the tether from age 26 to 47 are pulled .14
                // per tick toward the boss when the path is unobstructed, and hurt every 20 ticks.
                Vec3 pull = boss.position().subtract(p.position()).multiply(1, 0, 1).normalize().scale(.14);
                if (fx.clear(p.getEyePosition(), p.getEyePosition().add(pull))) p.push(pull.x, 0, pull.z);
                hurt(b, p, 3, a, 20);
            }
        } else for (int i = 0; i < 4; i++) {
            // Odd v: the four cuts form two world-z lines at x -5 and x +5 around aim, each line
            // traced once in each direction, detonating at age 30.
            Vec3 a = aim.add(i < 2 ? -5 : 5, .6, i % 2 == 0 ? -5 : 5);
            Vec3 end = aim.add(i < 2 ? -5 : 5, .6, i % 2 == 0 ? 5 : -5);
            cut(b, a, end, .3f, 5, n, 30, "spawn_blue_thread");
        }
    }

    private void jevil(AdventureBattles.Battle b, int n, int v) {
        String[] suit = {"dr_spade", "dr_heart", "dr_club", "dr_diamond"};
        int s = Math.floorMod(v, 4);
        // Suit by v mod 4, each with its own shot kind: spades plain, hearts heal crouchers, clubs
        // knock back, diamonds bounce.
        if (n == 18 || n == 34 || n == 50) radial(suit[s], boss.position().add(0, 1, 0), 12, .27f, 4, s == 1 ? 3 : s == 2 ? 6 : s == 3 ? 4 : 0, n * .04f);
        if (n > 30 && n < 70) {
            double a = n * .1;
            // From age 31 to 69 a scythe orbits aim at radius 4, .1 rad per tick, hurting within
            // 1.2 blocks.
            Vec3 p = aim.add(Math.cos(a) * 4, .8, Math.sin(a) * 4);
            fx.model("dr_scythe", p, .9f);
            area(b, p.add(0, -.8, 0), 1.2, 5, 16, false);
        }
    }

    private void queen(AdventureBattles.Battle b, int n, int v) {
        fx.model("dr_acid", aim.add(0, .02, 0), 5, .1f, 5, 0, 0, 0);
        java.util.List<Vec3> islands = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Vec3 p = aim.add((i - 1) * 3, .05, Math.sin(n * .05 + i) * 2.5);
            islands.add(p);
            fx.model("dr_stepstone", p, .9f);
        }
        // The acid covers 6 blocks around aim from age 26 to 74. Players standing low and farther
        // than about 1.22 blocks from every swaying island are hurt.
        if (n > 25 && n < 75) for (ServerPlayer p : b.players()) if (p.position().subtract(aim).horizontalDistanceSqr() < 36 && p.getY() < aim.y + .7 && islands.stream().noneMatch(i -> p.position().subtract(i).horizontalDistanceSqr() < 1.5)) hurt(b, p, 4, aim, 20);
    }

    private void giga(AdventureBattles.Battle b, int n, int v) {
        for (int side : new int[]{-1, 1}) {
            // The left fist punches at age 28 and the right at 48; each is dangerous from 2 ticks
            // before to 4 ticks after.
            int fire = side < 0 ? 28 : 48;
            float pulse = EntranceMath.pulse(n, fire, 12);
            Vec3 p = boss.position().add(right.scale(side * 2)).add(forward.scale(2 + pulse * 7)).add(0, 1.2, 0);
            fx.model("dr_mech_fist", p, 1.7f);
            if (n >= fire - 2 && n <= fire + 4) area(b, p.add(0, -1.2, 0), 2, 9, 18, false);
        }
        // Odd v ends with a three-engine fan of kind 6 shots that knock players back.
        if (n == 65 && v % 2 == 1) fan("dr_engine", 3, .35f, .4f, 5, 6);
    }

    private void spamton(AdventureBattles.Battle b, int n, int v) {
        if (v % 2 == 0) {
            Vec3 p = boss.position().add(0, 2, 0);
            // Even v: the shot grows .009 per tick and launches at age 45 toward aim plus 1.
            fx.model("dr_bigshot", p, .3f + n * .009f);
            if (n == 45) shot("dr_bigshot", p, aim.add(0, 1, 0).subtract(p).normalize().scale(.45), .85f, 8, 0, 65);
        } else {
            for (int i = -1; i <= 1; i++) {
                Vec3 p = aim.add(right.scale(i * 3));
                fx.model("dr_pipis", p.add(0, .4, 0), .7f);
                // Odd v: crouching within about 1.73 blocks of a pipis before age 38 counts as
                // defended. At age 42 each one bursts four chips along ±right and ±forward.
                if (n < 38) for (ServerPlayer pl : b.players()) if (pl.isCrouching() && pl.position().distanceToSqr(p) < 3) b.defended(pl);
                if (n == 42) for (int s : new int[]{-1, 1}) {
                    shot("spawn_light_chip", p.add(0, .7, 0), right.scale(s * .35), .3f, 5, 0, 45);
                    shot("spawn_light_chip", p.add(0, .7, 0), forward.scale(s * .35), .3f, 5, 0, 45);
                }
            }
        }
    }

    private void tenna(AdventureBattles.Battle b, int n, int v) {
        // Safe door index from v mod 3; the doors stand 5 blocks apart along right.
        int door = Math.floorMod(v, 3);
        for (int i = 0; i < 3; i++) {
            Vec3 p = aim.add(right.scale((i - 1) * 5));
            fx.model("spawn_shortcut_door", p, .9f, 1.3f, .9f, 0, 0, 0);
            fx.model(i == door ? "omega_soul_green" : "spawn_red_shard", p.add(0, 2, 0), .3f);
            if (n == 50) for (ServerPlayer pl : b.players()) if (pl.position().distanceToSqr(p) < 4) {
                if (i == door) b.defended(pl);
                else hurt(b, pl, 6, p, 30);
            }
        }
        // One tick later, anyone more than 2 blocks from the safe door is hurt. Players already
        // hit at age 50 are still on their 30-tick cooldown, so they take no second hit.
        if (n == 51) for (ServerPlayer p : b.players()) if (p.position().distanceToSqr(aim.add(right.scale((door - 1) * 5))) > 4) hurt(b, p, 4, aim, 30);
    }

    private void knight(AdventureBattles.Battle b, int n, int v) {
        for (int i = 0; i < 3; i++) {
            // Three blades start 9 blocks behind aim, 3 apart, fanned ±.18 rad and 18 long,
            // detonating at ages 27, 37 and 47; each shows a frame until its blade fires.
            Vec3 a = aim.add(right.scale((i - 1) * 3)).add(forward.scale(-9)).add(0, .9, 0);
            Vec3 end = a.add(forward.yRot((i - 1) * .18f).scale(18));
            cut(b, a, end, .45f, 7, n, 27 + i * 10, "dr_void_sword");
            if (n < 27 + i * 10) fx.model("spawn_void_frame", a, .7f);
        }
    }

    private void titan(AdventureBattles.Battle b, int n, int v) {
        if (v % 2 == 0) for (int side : new int[]{-1, 1}) {
            // Even v: two fists 4 blocks either side of aim along right, slamming from age 35 to
            // 51 and dodged by jumping.
            Vec3 p = aim.add(right.scale(side * 4));
            warn(p, 3.5f, n, 34);
            if (n > 34 && n < 52) { fx.model("dr_mech_fist", p.add(0, .8, 0), 2.7f); area(b, p, 3.5, 9, 20, true); }
        } else {
            // Odd v: two lenses 9 blocks either side on world x; the first beam joins them at age
            // 30, and the second runs from the right lens toward 10 blocks past aim at 44.
            Vec3 a = aim.add(-9, 2, -6), c = aim.add(9, 2, -6), end = aim.add(0, 1, 10);
            fx.model("dr_lens", a, .8f); fx.model("dr_lens", c, .8f);
            cut(b, a, c, .5f, 7, n, 30, "gaster_beam");
            cut(b, c, end, .5f, 7, n, 44, "gaster_beam");
        }
    }

    private void gerson(AdventureBattles.Battle b, int n, int v) {
        if (n == 25) {
            Vec3 anvil = boss.position().add(0, 1, 0);
            // One bouncing anvil thrown forward and slightly to the right, with life 110.
            shot("dr_anvil", anvil, forward.scale(.45).add(right.scale(.18)), .8f, 7, 4, 110);
        }
        for (int i = 0; i < 3; i++) {
            Vec3 p = aim.add(forward.scale((i - 1) * 4));
            // Three hammer spots along forward, 4 blocks apart, each striking for 7 ticks starting
            // at ages 32, 40 and 48.
            warn(p, 1.8f, n, 32 + i * 8);
            if (n >= 32 + i * 8 && n < 39 + i * 8) { fx.model("dr_hammer", p.add(0, 1, 0), 1.4f); area(b, p, 1.8, 7, 18, true); }
        }
    }

    private void mantle(AdventureBattles.Battle b, int n, int v) {
        for (int i = 0; i < 3; i++) {
            double a = i * Math.PI * 2 / 3;
            Vec3 p = aim.add(Math.cos(a) * 5, .7, Math.sin(a) * 5);
            // Adds 2π/3 to the angle, so each thread joins one corner of a triangle around aim to
            // the next, all detonating at age 35.
            Vec3 end = aim.add(Math.cos(a + 2.0943951023931953) * 5, .7, Math.sin(a + 2.0943951023931953) * 5);
            fx.model("dr_feather", p, .7f);
            cut(b, p, end, .25f, 5, n, 35, "spawn_blue_thread");
        }
        if (n == 55) fan("dr_feather", 5, .25f, .35f, 4, 0);
    }

    private void pink(AdventureBattles.Battle b, int n, int v) {
        Vec3 q = boss.position().add(right.scale(8));
        fx.model("dr_pink_ghost", q.add(0, .5, 0), 1);
        // At ages 20, 36 and 52 the boss and the ghost each throw a bell at aim.
        if (n == 20 || n == 36 || n == 52) for (Vec3 from : java.util.List.of(boss.position().add(0, 1, 0), q.add(0, 1, 0))) shot("dr_cat_bell", from, aim.add(0, 1, 0).subtract(from).normalize().scale(.27), .4f, 4, 0, 80);
        // The detonation tick 58 is already passed when this window opens, so the thread between
        // boss and ghost hurts throughout ages 59 to 74.
        if (n > 58 && n < 75) cut(b, boss.position().add(0, 1, 0), q.add(0, 1, 0), .35f, 5, n, 58, "spawn_thread");
    }
}
