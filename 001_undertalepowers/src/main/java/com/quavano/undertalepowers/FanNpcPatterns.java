/*
 * Runs one tick of a fan-kit boss attack. `run` derives the ability from the seed and keeps a
 * Score on the boss across ticks, rebuilding it when the age is 1 or when the phase or ability
 * changes. It moves the boss for role 51's ability 0 and lifts marked players for role 47's
 * ability 2. It then asks FanPerformance for a frame, draws that frame's parts through
 * AdventureEffects and applies its strikes through the Damage callback, hitting each player at
 * most once per strike group per Score.
 */
package com.quavano.undertalepowers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Fixed-NPC patterns for the fan-sourced roster. */
final class FanNpcPatterns {
    /**
     * `run` passes 72% of the strike damage, the strike origin and 12 invulnerable ticks.
     */
    interface Damage { void hit(ServerPlayer player, float damage, Vec3 from, int invulnerableTicks); }

    private FanNpcPatterns() {}

    static final class Score {
        final FanPerformance performance;
        /**
         * There are 32 sets, indexed by `strike.group()`; a group outside 0..31 throws
         * IndexOutOfBoundsException.
         */
        final List<Set<UUID>> struck = new ArrayList<>();
        /**
         * Filled only at age 18 for role 47's ability 2, with at most three entries.
         */
        final Map<UUID, Vec3> gravityOrigins = new HashMap<>();
        Score(FanPerformance performance) {
            this.performance = performance;
            for (int i = 0; i < 32; i++) struck.add(new HashSet<>()); }
    }

    static void run(AdventureBossEntity boss, ServerLevel level, AdventureEffects fx, AdventureBattles.Battle battle,
            int age, int seed, Vec3 target, Vec3 forward, Vec3 side, Damage damage, Predicate<ServerPlayer> moving) {
        // floorMod keeps the ability in 0..3 even for a negative seed; for example, seed -3 gives
        // 1.
        int role = boss.role(); int phase = boss.phase(); int ability = Math.floorMod(seed, 4);
        Vec3 anchor = new Vec3(target.x, boss.anchor().y + .02, target.z);
        // Rebuilding clears the hit sets and gravity origins, so players become hittable again in
        // the next performance.
        if (boss.fanScore == null || age == 1 || boss.fanScore.performance.phase != phase || boss.fanScore.performance.ability != ability)
            boss.fanScore = new Score(new FanPerformance(role, phase, ability, boss.position(), anchor, forward, side));
        Score score = boss.fanScore;
        if (role == 51 && ability == 0 && age >= 10 && age <= 90) { // Rejuvenation's ride carries the boss forward and back.
            // Over ages 10–66, p rises linearly from 0 to 1, then falls as `smooth((age-66)/24)`
            // grows. At age 38, p is 0.5, which puts the boss 3 blocks forward and 0.3 up.
            double p = age <= 66 ? Math.clamp((age - 10) / 56.0, 0, 1) : 1 - FanPerformance.smooth((age - 66) / 24.0);
            Vec3 sail = score.performance.origin.add(score.performance.forward.scale(6 * p)).add(0, Math.sin(p * Math.PI) * .3, 0);
            // If the moved bounding box would collide with blocks, the boss stays where it is for
            // this tick.
            if (level.noBlockCollision(boss, boss.getBoundingBox().move(sail.subtract(boss.position())))) boss.setPos(sail);
        }
        if (role == 47 && ability == 2 && age == 18)
            for (ServerPlayer player : battle.players()) if (score.gravityOrigins.size() < 3 && player.position().distanceToSqr(anchor) < 21) {
                score.gravityOrigins.put(player.getUUID(), player.position()); score.performance.soulMarks.add(player.position()); }
        // The lift window ends at age 38, 62 or 82 for phase 0, 1 or 2; any higher phase also uses
        // 82.
        if (role == 47 && ability == 2 && age >= 18 && age <= (phase == 0 ? 38 : phase == 1 ? 62 : 82)) for (ServerPlayer player : battle.players()) {
            Vec3 start = score.gravityOrigins.get(player.getUUID());
            // The lift applies only while the boss can see the player's centre and the player
            // stays within about 4.47 blocks horizontally of the recorded start.
            if (start != null && fx.clear(boss.getEyePosition(), player.getBoundingBox().getCenter()) && player.position().subtract(start).horizontalDistanceSqr() <= 20) {
                // The per-tick step is clamped to -0.5..0.4; a player 2 blocks below the lift
                // height rises 0.4 per tick.
                double lift = start.y + LastBreathSequence.lift(phase, age), dy = Math.clamp(lift - player.getY(), -.5, .4);
                if (level.noBlockCollision(player, player.getBoundingBox().move(0, dy, 0))) player.teleportTo(player.getX(), player.getY() + dy, player.getZ());
                // Velocity and fall distance are reset every tick, so the lift builds up no
                // falling.
                player.setDeltaMovement(Vec3.ZERO); player.resetFallDistance();
            }
        }
        // When there are no players, the aim falls back to the target raised by one block.
        // Otherwise it uses the body centre of the player nearest the anchor.
        Vec3 track = role < 47 ? target.add(0, 1, 0) : battle.players().stream().min(Comparator.comparingDouble(
                player -> player.position().distanceToSqr(anchor))).map(player -> player.getBoundingBox().getCenter()).orElse(target.add(0, 1, 0));
        FanPerformance.Frame frame = score.performance.frame(age, boss.position(), track, boss.fanShieldCharges);
        for (FanPerformance.Part part : frame.parts()) {
            // Parts with an end point are drawn as beams, clipped from their start by `fx.clip`.
            if (part.end() != null) fx.beam(part.model(), part.at(), fx.clip(part.at(), part.end()), part.x());
            else {
                Vec3 d = part.direction();
                // Yaw comes from atan2(x, z) and pitch from -asin(y). The clamp keeps asin defined
                // if the direction is not unit length.
                fx.model(part.model(), part.at(), part.x(), part.y(), part.z(),
                        (float) Math.atan2(d.x, d.z), (float) -Math.asin(Math.clamp(d.y, -1, 1)), part.spin());
            }
        }
        for (FanPerformance.Strike strike : frame.strikes()) {
            // A strike whose origin the boss cannot see is skipped for every player.
            if (!fx.clear(boss.getEyePosition(), strike.from())) continue;
            Vec3 to = fx.clip(strike.from(), strike.to()); Set<UUID> hit = score.struck.get(strike.group());
            for (ServerPlayer player : battle.players()) {
                // A player is skipped if already hit in this group, if their inflated box misses
                // the clipped segment, or if the boss has no sight line to them. Color 1 hits only
                // players for whom `moving` is true, and color 2 only those for whom it is false.
                if (hit.contains(player.getUUID()) || !AttackGeometry.touches(player.getBoundingBox().inflate(strike.radius()), strike.from(), to)
                        || !fx.clear(boss.getEyePosition(), player.getBoundingBox().getCenter()) || strike.color() == 1 && !moving.test(player)
                        || strike.color() == 2 && moving.test(player)) continue;
                // A strike of 10 deals 7.2. The player is recorded so this group cannot hit them
                // again until the Score is rebuilt.
                damage.hit(player, strike.damage() * .72f, strike.from(), 12); hit.add(player.getUUID());
                // Only role 51's ability 2 adds an upward push of 0.3 to each player it hits.
                if (role == 51 && ability == 2) player.push(0, .3, 0);
            }
        }
    }
}
