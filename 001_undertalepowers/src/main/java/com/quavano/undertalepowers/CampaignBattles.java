/*
 * Runs one scripted guardian fight per player on the server. start checks the player's saved
 * campaign progress, loads the arena chunks, spawns the boss and records a Battle in a static map
 * keyed by player UUID. tick then advances every battle: it ages it, draws the current attack
 * pattern, moves projectiles, replays recorded strikes and cancels fights that are no longer
 * valid. A fight ends through finish, on defeat or MERCY, which resolves the guardian, grants a
 * one-time reward and moves the player on. cancel, flee and orphan only release the boss bar, the
 * effects and the chunk ticket.
 */
package com.quavano.undertalepowers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

final class CampaignBattles {
    /**
     * Mutable state of one fight, owned by its player's BATTLES entry. age counts ticks since the
     * fight began ticking, and patterns only begin after a 60-tick intro.
     */
    static final class Battle {
        final ServerPlayer player;
        final AdventureBossEntity boss;
        final int index;
        final Vec3 center;
        final AdventureEffects effects;
        final ServerBossEvent bar;
        /**
         * Chunk at the arena center that carries the radius-3 arena ticket; release removes the
         * ticket from this same chunk.
         */
        final ChunkPos ticket;
        final List<Projectile> projectiles = new ArrayList<>();
        final List<Strike> strikes = new ArrayList<>();
        /**
         * Player position captured at the start of each pattern; aim targets several attacks and
         * rewind is the last guardian's teleport destination.
         */
        Vec3 aim, rewind;
        /**
         * lastHit starts at -100 so the 14-tick hit cooldown in damage never blocks the first hit;
         * cleanPatterns counts pattern cycles with no landed hit; channel selects the broadcast
         * variant 0, 1 or 2.
         */
        int age, cleanPatterns, lastHit = -100, channel;
        boolean hitThisPattern;

        Battle(ServerPlayer player, AdventureBossEntity boss, int index, Vec3 center) {
            this.player = player;
            this.boss = boss;
            this.index = index;
            this.center = center;
            effects = new AdventureEffects(player.level());
            // Only this player is added to the bar, and tick replaces its name every tick.
            bar = new ServerBossEvent(UUID.randomUUID(), Component.literal(CampaignStory.BOSSES[index]),
                    BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
            bar.addPlayer(player);
            ticket = ChunkPos.containing(BlockPos.containing(center));
            // Both start at the spawn position, so they are set before the first pattern captures
            // them at phase 0.
            aim = player.position();
            rewind = aim;
        }
    }

    /**
     * A pattern shot; remaining is its lifetime in ticks, and each tick position moves by
     * velocity.
     */
    private static final class Projectile {
        Vec3 position, velocity;
        int remaining;
        final String model;

        Projectile(Vec3 position, Vec3 velocity, String model) {
            this.position = position;
            this.velocity = velocity;
            this.model = model;
        }
    }

    /**
     * A recorded player hit from eye to boss, dealt again as damage when the battle age reaches
     * replayAt.
     */
    private record Strike(Vec3 from, Vec3 to, float damage, int replayAt) {
    }

    /**
     * Effects registered through temporary, cleared once overworld game time reaches expires.
     */
    private record Temporary(AdventureEffects effects, long expires) {
    }

    /**
     * Players whose battle is still being set up inside start; it covers the blocking chunk load,
     * before BATTLES holds the entry.
     */
    private static final Set<UUID> OPENING = new HashSet<>();
    private static final Map<UUID, Battle> BATTLES = new HashMap<>();
    private static final List<Temporary> TEMPORARY = new ArrayList<>();

    private CampaignBattles() {
    }

    /**
     * True during setup as well, so start, flee and other callers treat a loading fight as already
     * running.
     */
    static boolean active(ServerPlayer player) {
        return BATTLES.containsKey(player.getUUID()) || OPENING.contains(player.getUUID());
    }

    static Battle of(ServerPlayer player) {
        return BATTLES.get(player.getUUID());
    }

    /**
     * Returns false, telling the player why, when the current zone's guardian is already resolved
     * or when the zone puzzle is unsolved for guardians below index 5.
     */
    static boolean start(ServerPlayer player) {
        if (!CampaignWorld.inside(player) || active(player) || AdventureBattles.engaged(player) || !player.isAlive())
            return false;
        var saved = SaveResetCampaign.progress(player);
        int index = CampaignRules.bossForZone(saved.checkpoint);
        // A negative index means the checkpoint zone has no guardian.
        if (index < 0 || CampaignRules.resolved(saved.choices, index)) {
            SaveResetCampaign.tell(player,
                    "This guardian's story is resolved. Choose the next chapter in your journal.");
            return false;
        }
        if (index < 5 && !saved.puzzleSolved(saved.checkpoint)) {
            SaveResetCampaign.tell(player, CampaignStory.objective(saved));
            return false;
        }
        // A second start for the same player while this one is still waiting finds the UUID
        // already present and stops here.
        if (!OPENING.add(player.getUUID()))
            return false;
        // The marker is removed whether startLoaded succeeds, fails or throws; after a success the
        // BATTLES entry keeps active true.
        try {
            return startLoaded(player, index);
        } finally {
            OPENING.remove(player.getUUID());
        }
    }

    private static boolean startLoaded(ServerPlayer player, int index) {
        ServerLevel source = player.level();
        Vec3 center = CampaignWorld.center(player);
        // Loads the chunks within radius 3 of the arena center and blocks the server thread until
        // the load future completes.
        var ready = player.level().getChunkSource().addTicketAndLoadWithRadius(AdventureContent.ARENA_TICKET,
                ChunkPos.containing(BlockPos.containing(center)), 3);
        player.level().getServer().managedBlock(ready::isDone);
        ready.join();
        // During the wait the player may have died, changed level or been replaced by a new
        // ServerPlayer after reconnecting; the ticket is then dropped and nothing spawns.
        if (!player.isAlive() || player.level() != source
                || source.getServer().getPlayerList().getPlayer(player.getUUID()) != player) {
            source.getChunkSource().removeTicketWithRadius(AdventureContent.ARENA_TICKET,
                    ChunkPos.containing(BlockPos.containing(center)), 3);
            return false;
        }

        AdventureBossEntity boss = AdventureContent.BOSS.create(player.level(), EntitySpawnReason.EVENT);
        // The boss is placed 10 blocks toward negative Z from the arena center.
        boss.configureTimeline(index + 1, 11, player.getUUID(), center.add(0.0, 0, -10.0), CampaignStory.BOSSES[index]);
        Battle battle = new Battle(player, boss, index, center);
        // The battle is registered before the spawn attempt so that a failed add can be undone by
        // cancel, which releases the bar, effects and ticket.
        BATTLES.put(player.getUUID(), battle);
        if (!player.level().addFreshEntity(boss)) {
            cancel(player.getUUID());
            return false;
        }
        SaveResetCampaign.closeTalk(player);
        player.closeContainer();
        SaveResetCampaign.tell(player, CampaignStory.BOSSES[index]
                + " — recover three glowing memories and survive two clean patterns for MERCY, or defeat the guardian.");
        return true;
    }

    /**
     * Accepts damage only from the battle's own living player in the same level, after the 60-tick
     * intro and within 100 blocks (10000 is 100 squared). It caps the amount at 20, and a false
     * result means the hit was rejected.
     */
    static boolean hurt(AdventureBossEntity boss, ServerLevel level, DamageSource source, float amount) {
        if (boss.timelineKind() > 6 || !(source.getEntity() instanceof ServerPlayer player))
            return false;
        Battle battle = BATTLES.get(boss.owner);
        if (battle == null || battle.boss != boss || battle.player != player || player.level() != level
                || battle.age < 60 || !player.isAlive() || player.distanceToSqr(boss) > 10000.0)
            return false;
        boolean damaged = boss.timelineDamage(level, source, Math.min(amount, 20.0F));
        // For the last guardian, index 5, each landed hit is queued to replay 200 ticks later at
        // 75% of the capped amount. For example, a 30-damage hit caps to 20 and replays as 15. At
        // most 16 are kept, and the oldest is dropped first.
        if (damaged && boss.isAlive() && battle.index == 5) {
            if (battle.strikes.size() >= 16)
                battle.strikes.removeFirst();
            battle.strikes.add(new Strike(player.getEyePosition(), boss.position().add(0.0, 1.5, 0.0),
                    Math.min(amount, 20.0F) * 0.75F, battle.age + 200));
        }
        return damaged;
    }

    /**
     * MERCY needs three recovered memories for this guardian and two clean patterns; otherwise the
     * player is shown both counts and the fight continues.
     */
    static boolean mercy(ServerPlayer player) {
        Battle battle = BATTLES.get(player.getUUID());
        if (battle == null)
            return false;
        int memories = SaveResetCampaign.progress(player).memoryCount(battle.index);
        if (memories < 3 || battle.cleanPatterns < 2) {
            SaveResetCampaign.tell(player, "MERCY — memories " + memories + "/3, clean patterns "
                    + battle.cleanPatterns + "/2");
            return false;
        }
        finish(battle.boss, true);
        battle.boss.discard();
        return true;
    }

    /**
     * Uses the center derived from saved progress rather than a live battle. A block counts when
     * its squared distance to a memory spot is below 5, roughly within 2.2 blocks.
     */
    static boolean memoryPosition(CampaignState.Progress progress, BlockPos position) {
        Vec3 center = CampaignWorld.center(progress, progress.checkpoint, progress.timeline);
        for (int i = 0; i < 3; i++)
            if (position.distSqr(BlockPos.containing(memoryAt(center, i))) < 5.0)
                return true;
        return false;
    }

    /**
     * Three points 120 degrees apart on a radius-21 circle, rounded to whole blocks: index 0 gives
     * offset (0, 0, 21), index 1 gives (18, 0, -10) and index 2 gives (-18, 0, -10), since
     * Math.round(-10.5) is -10.
     */
    private static Vec3 memoryAt(Vec3 center, int index) {
        double angle = index * Math.PI * 2.0 / 3.0;
        return center.add(Math.round(Math.sin(angle) * 21.0), 0.0, Math.round(Math.cos(angle) * 21.0));
    }

    /**
     * Returns true for any block that is a memory spot in saved progress, even when no live memory
     * matches. Each memory is stored as bit index*3+i, so guardian 2, memory 1 sets bit 7.
     */
    static boolean memory(ServerPlayer player, BlockPos position) {
        Battle battle = BATTLES.get(player.getUUID());
        if (battle == null || !memoryPosition(SaveResetCampaign.progress(player), position))
            return false;
        for (int i = 0; i < 3; i++) {
            if (position.distSqr(BlockPos.containing(memoryAt(battle.center, i))) >= 5.0)
                continue;
            if (!memoryOpen(battle, i)) {
                SaveResetCampaign.tell(player, "The memory is fading. Wait for its gold star.");
                return true;
            }
            int memory = i;
            CampaignState.get(player.level().getServer())
                    .edit(player.getUUID(), saved -> saved.memories |= 1 << (battle.index * 3 + memory));
            SaveResetCampaign.tell(player, "Memory recovered "
                    + SaveResetCampaign.progress(player).memoryCount(battle.index) + "/3");
            return true;
        }
        return true;
    }

    /**
     * After the intro, each memory opens for 65 of every 160 ticks, staggered by 40 ticks. Memory
     * 1, for example, is open from age 100 to 164. Age 60 itself is excluded by the strict
     * comparison.
     */
    private static boolean memoryOpen(Battle battle, int index) {
        return battle.age > 60 && Math.floorMod(battle.age - 60 - index * 40, 160) < 65;
    }

    /**
     * Only guardian index 4 has channels. The lit channel follows overworld game time and changes
     * every 40 ticks through 0, 1 and 2; at time 130, 130/40 is 3, and 3 mod 3 is channel 0.
     */
    static void tune(ServerPlayer player, int channel) {
        Battle battle = of(player);
        if (battle == null || battle.index != 4)
            return;
        if (player.level().getServer().overworld().getGameTime() / 40L % 3L != channel) {
            SaveResetCampaign.tell(player, "Tune the currently lit channel.");
            return;
        }
        // Changing channels interrupts the previous channel's choreography.
        battle.channel = channel;
        // This removes every in-flight shot, not only those from the previous channel.
        battle.projectiles.clear();
        SaveResetCampaign.tell(player, "Broadcast switched. Channel " + (channel + 1)
                + " interrupts the incoming pattern.");
    }

    /**
     * Expired temporary effects are cleared first. Both loops iterate copies because cancel and
     * removal modify the underlying collections during the loop.
     */
    static void tick(MinecraftServer server) {
        long time = server.overworld().getGameTime();
        for (Temporary temporary : List.copyOf(TEMPORARY)) {
            if (time >= temporary.expires) {
                temporary.effects.clear();
                TEMPORARY.remove(temporary);
            }
        }
        for (Battle battle : List.copyOf(BATTLES.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(battle.player.getUUID());
            // 3025 is 55 squared, so straying more than 55 blocks from the arena center ends the
            // fight, as does a dead boss or a replaced player.
            if (player != battle.player || !player.isAlive() || !CampaignWorld.inside(player)
                    || player.position().distanceToSqr(battle.center) > 3025.0 || !battle.boss.isAlive()) {
                cancel(battle.player.getUUID());
                continue;
            }
            // Validity is still checked above, but the battle does not age or draw anything until
            // the client reports it has loaded.
            if (!player.connection.hasClientLoaded())
                continue;
            // Renews the arena ticket every 40 ticks of game time while the fight runs.
            if (time % 40L == 0L)
                player.level().getChunkSource().addTicketWithRadius(AdventureContent.ARENA_TICKET, battle.ticket, 3);
            battle.age++;
            battle.boss.timelineClock(battle.age);
            Vec3 toPlayer = player.position().subtract(battle.boss.position());
            // atan2(-dx, dz) converts the direction to the player into a yaw in degrees, so the
            // boss turns to face the player.
            float yaw = (float) Math.toDegrees(Math.atan2(-toPlayer.x, toPlayer.z));
            battle.boss.setYRot(yaw);
            battle.boss.yBodyRot = yaw;
            battle.bar.setProgress(Math.clamp(battle.boss.getHealth() / battle.boss.getMaxHealth(), 0.0F, 1.0F));
            battle.bar.setName(Component.literal(CampaignStory.BOSSES[battle.index] + " • Memories "
                    + SaveResetCampaign.progress(player).memoryCount(battle.index) + "/3 • MERCY "
                    + Math.min(2, battle.cleanPatterns) + "/2"));
            // All effect drawing for this tick happens between begin and end.
            battle.effects.begin();
            // During the intro, a star ring around the boss shrinks from radius 3 toward 0 as age
            // goes from 0 to 60.
            if (battle.age < 60) {
                battle.effects.ring("timeline_star", battle.boss.position().add(0.0, 1.5, 0.0),
                        3.0 * (1.0 - battle.age / 60.0), 6, 0.4F, battle.age * 0.04F);
            } else {
                pattern(battle);
            }
            // Stars mark memories that are currently open and not yet recovered by this player.
            for (int i = 0; i < 3; i++)
                if (memoryOpen(battle, i)
                        && !SaveResetCampaign.progress(player).memoryRecovered(battle.index, i))
                    battle.effects.model("timeline_star", memoryAt(battle.center, i).add(0.0, 2.0, 0.0), 0.65F);
            projectiles(battle);
            replays(battle);
            battle.effects.end();
        }
    }

    /**
     * phase counts ticks within a cycle: 160 ticks, or 240 for guardian 5. At phase 0, aim and
     * rewind are captured and the hit flag is reset; at the last phase, a cycle with no landed hit
     * counts as clean. For example, age 219 is phase 159 of the first cycle.
     */
    private static void pattern(Battle battle) {
        int period = battle.index == 5 ? 240 : 160;
        int phase = (battle.age - 60) % period;
        if (phase == 0) {
            battle.aim = battle.player.position();
            battle.rewind = battle.aim;
            battle.hitThisPattern = false;
        }
        if (phase == period - 1 && !battle.hitThisPattern)
            battle.cleanPatterns++;
        switch (battle.index) {
            case 0 -> snow(battle, phase);
            case 1 -> echoes(battle, phase);
            case 2 -> paper(battle, phase);
            case 3 -> archive(battle, phase);
            case 4 -> broadcast(battle, phase);
            case 5 -> warden(battle, phase);
            default -> throw new IllegalStateException("Unknown campaign pattern");
        }
        var saved = SaveResetCampaign.progress(battle.player);
        // From guardian 1 onward, the first saved choice adds an event at phase 120: choice 1
        // heals 1 point, and choice 2 fires two ice shots from 24 blocks on either side of the
        // center.
        if (phase == 120 && battle.index > 0) {
            if (saved.choices.get(0) == 1) {
                battle.player.heal(1.0F);
                battle.effects.ring("timeline_memory", battle.player.position().add(0.0, 1.0, 0.0),
                        1.0, 7, 0.3F, 0.0F);
            } else if (saved.choices.get(0) == 2) {
                for (int side : new int[]{-1, 1})
                    shoot(battle, battle.center.add(side * 24, 1.0, 0.0),
                            battle.player.position().add(0.0, 1.0, 0.0), "timeline_ice", 0.38);
            }
        }
    }

    /**
     * Five lanes, 3 blocks apart, each running 24 blocks along Z from aim-12 to aim+12. Warnings
     * show for the whole cycle, while ice and damage apply in phases 35 to 74 within 0.65 of a
     * lane. Shots then follow at phases 96, 108, 120 and 132.
     */
    private static void snow(Battle battle, int phase) {
        for (int lane = -2; lane <= 2; lane++) {
            Vec3 from = battle.aim.add(lane * 3, 0.0, -12.0);
            Vec3 to = from.add(0.0, 0.0, 24.0);
            battle.effects.line("timeline_warning", from.add(0.0, 0.05, 0.0), to.add(0.0, 0.05, 0.0), 2.0F);
            if (phase >= 35 && phase < 75)
                for (int i = 0; i < 9; i++)
                    battle.effects.model("timeline_ice", from.add(0.0, 0.0, i * 3), 0.9F);
            if (phase >= 35 && phase < 75
                    && AdventureEffects.distanceSegment(battle.player.position(), from, to) < 0.65)
                damage(battle, 4.0F);
        }
        if (phase >= 90 && phase < 135 && phase % 12 == 0)
            shoot(battle, battle.boss.position().add(0.0, 3.0, 0.0), battle.aim.add(0, 1, 0), "timeline_ice", 0.4);
    }

    /**
     * A ring expands from the echo position by 1/8 block per tick, reaching radius 20 at phase
     * 160. After phase 20 it damages a player whose horizontal distance is within 0.7 of the
     * radius, unless they are at least a block above the echo. A shot fires every 32 ticks.
     */
    private static void echoes(Battle battle, int phase) {
        Vec3 echo = SaveResetCampaign.echoPosition(battle.player);
        double radius = phase / 8.0;
        battle.effects.ring("timeline_echo", echo.add(0.0, 0.5, 0.0), radius, 24, 0.45F, phase * 0.02F);
        double distance = battle.player.position().subtract(echo).horizontalDistance();
        if (phase > 20 && Math.abs(distance - radius) < 0.7 && battle.player.getY() < echo.y + 1.0)
            damage(battle, 4.0F);
        if (phase % 32 == 0)
            shoot(battle, battle.boss.position().add(0.0, 2.0, 0.0), echo.add(0.0, 1.0, 0.0),
                    "timeline_echo", 0.3);
    }

    /**
     * Shots fire every 16 ticks for phases 0 to 96, from x-24 on multiples of 32 and from x+24
     * otherwise, with the Z offset advancing phase/5. Sheets at x±9 fold by a sine; during phases
     * 56 to 94 they hurt a player within 1 block in X and 8 in Z.
     */
    private static void paper(Battle battle, int phase) {
        if (phase % 16 == 0 && phase < 110) {
            Vec3 from = battle.center.add(phase % 32 == 0 ? -24.0 : 24.0, 2.0, -15.0 + phase / 5.0);
            shoot(battle, from, battle.player.position().add(0.0, 0.7, 0.0), "timeline_plane", 0.35);
        }
        float fold = (float) Math.sin(Math.PI * phase / 160.0);
        for (int side : new int[]{-1, 1}) {
            Vec3 at = battle.center.add(side * 9, 0.0, 0.0);
            battle.effects.model("timeline_sheet", at, 3.0F, 3.0F, 3.0F, 0.0F, side * fold * 1.5F, 0.0F);
            if (phase > 55 && phase < 95 && Math.abs(battle.player.getX() - at.x) < 1.0
                    && Math.abs(battle.player.getZ() - at.z) < 8.0)
                damage(battle, 5.0F);
        }
    }

    /**
     * The rule cycles through three values, one per 160-tick pattern: ages 60 to 219 use rule 0.
     * Moving means horizontal speed squared above 0.002. The rule is judged only at phase 90, and
     * rule 2 requires being within 3 blocks (9 is 3 squared) of aim. Shots fire at phases 105,
     * 120, 135 and 150.
     */
    private static void archive(Battle battle, int phase) {
        int word = (battle.age - 60) / 160 % 3;
        boolean moving = battle.player.getDeltaMovement().horizontalDistanceSqr() > 0.002;
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0 + phase * 0.025;
            battle.effects.model("timeline_book",
                    battle.center.add(Math.sin(angle) * 10.0, 1.2, Math.cos(angle) * 10.0), 1.0F);
        }
        if (phase == 10)
            SaveResetCampaign.tell(battle.player, word == 0 ? "ARCHIVE RULE • stand still when the books close."
                    : word == 1 ? "ARCHIVE RULE • keep moving when the books close."
                    : "ARCHIVE RULE • return near the marked position.");
        battle.effects.ring("timeline_warning", battle.aim.add(0.0, 0.1, 0.0), 2.0, 12, 0.3F, 0.0F);
        if (phase == 90 && (word == 0 && moving || word == 1 && !moving
                || word == 2 && battle.player.position().distanceToSqr(battle.aim) > 9.0))
            damage(battle, 6.0F);
        if (phase > 100 && phase % 15 == 0)
            shoot(battle, battle.center.add(0.0, 5.0, -20.0), battle.player.position().add(0.0, 1.0, 0.0),
                    "timeline_book", 0.35);
    }

    /**
     * sweep runs from x-22 by 0.28 per tick, reaching about 22.5 at phase 159. Channel 0 is a wall
     * along Z that hits within 1 block in X below absolute Y 55. Channel 1 fires every 10 ticks
     * from the sweep point. Channel 2 is a ring closing from radius 25 toward about 1.15 by phase
     * 159.
     */
    private static void broadcast(Battle battle, int phase) {
        double sweep = -22.0 + phase * 0.28;
        if (battle.channel == 0) {
            Vec3 at = battle.center.add(sweep, 0.5, 0.0);
            battle.effects.line("timeline_signal_line", at.add(0, 0, -25), at.add(0, 0, 25), 8.0F);
            if (Math.abs(battle.player.getX() - at.x) < 1.0 && battle.player.getY() < 55.0)
                damage(battle, 4.0F);
        } else if (battle.channel == 1) {
            if (phase % 10 == 0)
                shoot(battle, battle.center.add(sweep, 7.0, -20.0), battle.player.position().add(0.0, 1.0, 0.0),
                        "timeline_signal", 0.28);
        } else {
            double radius = 25.0 - phase * 0.15;
            battle.effects.ring("timeline_signal", battle.center.add(0.0, 1.0, 0.0), radius, 32, 0.6F, phase * 0.01F);
            if (Math.abs(battle.player.position().subtract(battle.center).horizontalDistance() - radius) < 0.8)
                damage(battle, 5.0F);
        }
    }

    /**
     * At phase 200 the player is moved back to the position captured at phase 0, trying heights 0
     * to 4 above it for a collision-free box; if none fits, no teleport happens. Star volleys fire
     * from both sides every 30 ticks. Saved choices can add five planes at phase 110 or clear all
     * shots at phase 160.
     */
    private static void warden(Battle battle, int phase) {
        battle.effects.ring("timeline_star", battle.rewind.add(0.0, 0.1, 0.0), 1.2, 8, 0.25F, phase * 0.02F);
        if (phase == 140)
            SaveResetCampaign.tell(battle.player, "SAVE is rewinding your position. Your recorded attacks will remain.");
        if (phase == 200) {
            Vec3 destination = battle.rewind;
            for (int height = 0; height < 5; height++) {
                Vec3 candidate = destination.add(0.0, height, 0.0);
                if (battle.player.level().noBlockCollision(battle.player,
                        battle.player.getBoundingBox().move(candidate.subtract(battle.player.position())))) {
                    battle.player.teleportTo(candidate.x, candidate.y, candidate.z);
                    battle.player.resetFallDistance();
                    break;
                }
            }
        }
        if (phase % 30 == 0)
            for (int side : new int[]{-1, 1})
                shoot(battle, battle.center.add(side * 24, 4.0, -15.0),
                        battle.aim.add(0.0, 1.0, 0.0), "timeline_star", 0.3);
        var saved = SaveResetCampaign.progress(battle.player);
        if (saved.choices.get(2) == 2 && phase == 110)
            for (int i = -2; i <= 2; i++)
                shoot(battle, battle.center.add(i * 8, 6.0, -24.0), battle.player.position(), "timeline_plane", 0.3);
        if (saved.choices.get(4) == 1 && phase == 160) {
            battle.projectiles.clear();
            SaveResetCampaign.tell(battle.player, "Tenna interrupts the Warden's broadcast. The arena clears.");
        }
    }

    /**
     * At most 48 shots are alive per battle. Lifetime is the ticks needed to reach the target plus
     * 20, capped at 320; for example, 24 blocks at speed 0.3 gives 80 + 20 = 100 ticks.
     */
    private static void shoot(Battle battle, Vec3 from, Vec3 to, String model, double speed) {
        if (battle.projectiles.size() >= 48)
            return;
        Projectile projectile = new Projectile(from,
                to.subtract(from).normalize().scale(speed), model);
        projectile.remaining = Math.min(320, (int) Math.ceil(from.distanceTo(to) / speed) + 20);
        battle.projectiles.add(projectile);
    }

    /**
     * A shot is removed when its lifetime runs out or when effects.clear rejects the segment it
     * would travel. Planes veer by a yaw that oscillates with age. A hit is the travelled segment
     * clipping the player's box inflated by 0.45.
     */
    private static void projectiles(Battle battle) {
        for (Projectile projectile : List.copyOf(battle.projectiles)) {
            Vec3 next = projectile.position.add(projectile.velocity);
            if (--projectile.remaining <= 0 || !battle.effects.clear(projectile.position, next)) {
                battle.projectiles.remove(projectile);
                continue;
            }
            if (projectile.model.equals("timeline_plane"))
                projectile.velocity = projectile.velocity.yRot((float) Math.sin(battle.age * 0.1) * 0.035F);
            battle.effects.model(projectile.model, next, 0.7F, 0.7F, 0.7F,
                    (float) Math.atan2(projectile.velocity.x, projectile.velocity.z), 0.0F, battle.age * 0.04F);
            if (battle.player.getBoundingBox().inflate(0.45).clip(projectile.position, next).isPresent()) {
                damage(battle, 4.0F);
                battle.projectiles.remove(projectile);
            }
            projectile.position = next;
        }
    }

    /**
     * The trace is drawn thin before the replay tick and thick afterwards. The damage cooldown is
     * reset so the replay lands exactly at replayAt, and the strike is dropped more than 20 ticks
     * later.
     */
    private static void replays(Battle battle) {
        for (Strike strike : List.copyOf(battle.strikes)) {
            battle.effects.line("timeline_trace", strike.from, strike.to,
                    battle.age < strike.replayAt ? 1.2F : 7.0F);
            if (battle.age == strike.replayAt && battle.boss.isAlive()) {
                battle.boss.damageCooldownTime = 0;
                battle.boss.timelineDamage(battle.player.level(),
                        battle.player.level().damageSources().playerAttack(battle.player), strike.damage);
            }
            if (battle.age > strike.replayAt + 20)
                battle.strikes.remove(strike);
        }
    }

    /**
     * Hits are rate-limited to one per 14 ticks of battle age. Only a hit that hurtServer accepts
     * updates lastHit and spoils the current pattern's clean count.
     */
    private static void damage(Battle battle, float amount) {
        if (battle.age - battle.lastHit < 14)
            return;
        if (battle.player.hurtServer(battle.player.level(),
                battle.player.level().damageSources().indirectMagic(battle.boss, battle.boss), amount)) {
            battle.lastHit = battle.age;
            battle.hitThisPattern = true;
        }
    }

    /**
     * Ignores bosses that are not the current battle's boss. The battle is removed and released
     * before resolving. When state.resolve returns false, no reward, message or travel follows.
     */
    static void finish(AdventureBossEntity boss, boolean mercy) {
        Battle battle = BATTLES.get(boss.owner);
        if (battle == null || battle.boss != boss)
            return;
        BATTLES.remove(boss.owner);
        boss.finished = true;
        release(battle);
        ServerPlayer player = battle.player;
        CampaignState state = CampaignState.get(player.level().getServer());
        if (!state.resolve(player.getUUID(), battle.index, mercy))
            return;
        var saved = state.player(player.getUUID());
        // A reward bit per guardian keeps each reward from being granted twice.
        if ((saved.rewards & 1 << battle.index) == 0) {
            state.edit(player.getUUID(), p -> p.rewards |= 1 << battle.index);
            int role = (new int[]{6, 5, 27, 34, 31, 11})[battle.index];
            AdventureBattles.give(player, AdventureItems.soul(role));
            AdventureState.get(player.level().getServer()).essence(player.getUUID(), mercy ? 5 : 3);
        }
        Adventure.clearCombat(player);
        SaveResetCampaign.tell(player, (mercy ? "SPARED " : "DEFEATED ") + CampaignStory.BOSSES[battle.index]);
        // A finished campaign sends the player to zone 7 with the ending's ordinal. Otherwise they
        // go to the next zone, where the first guardian sets timeline 0 for mercy and 2 for
        // defeat, and later guardians keep the saved timeline.
        if (saved.finished()) {
            CampaignRules.Ending ending = CampaignRules.ending(saved.choices);
            SaveResetCampaign.tell(player,
                    ending.title + " • Your ending is remembered. RESET is now available.");
            SaveResetCampaign.travel(player, 7, ending.ordinal());
        } else {
            SaveResetCampaign.travel(player, saved.nextZone(), battle.index == 0 ? mercy ? 0 : 2 : saved.timeline);
        }
    }

    /**
     * Also succeeds while a fight is still being set up; cancel then finds no battle, but restore
     * still runs.
     */
    static boolean flee(ServerPlayer player) {
        if (!active(player))
            return false;
        cancel(player.getUUID());
        SaveResetCampaign.restore(player);
        return true;
    }

    static void temporary(AdventureEffects effects, long expires) {
        TEMPORARY.add(new Temporary(effects, expires));
    }

    /**
     * Only cancels when this boss is the current battle's boss, so a stale boss from an earlier
     * fight cannot end a newer one.
     */
    static void orphan(AdventureBossEntity boss) {
        Battle battle = BATTLES.get(boss.owner);
        if (battle != null && battle.boss == boss)
            cancel(boss.owner);
    }

    /**
     * Ends a fight without resolving it or granting anything; a missing owner is ignored.
     */
    static void cancel(UUID owner) {
        Battle battle = BATTLES.remove(owner);
        if (battle == null)
            return;
        battle.boss.finished = true;
        release(battle);
        battle.boss.discard();
    }

    /**
     * The ticket is removed through the level captured when the battle was created, matching where
     * start added it.
     */
    private static void release(Battle battle) {
        battle.bar.removeAllPlayers();
        battle.effects.clear();
        battle.effects.level.getChunkSource().removeTicketWithRadius(AdventureContent.ARENA_TICKET, battle.ticket, 3);
    }

    /**
     * Ends every battle, clears all temporary effects and forgets any setup markers.
     */
    static void clear() {
        for (UUID owner : List.copyOf(BATTLES.keySet()))
            cancel(owner);
        for (Temporary temporary : TEMPORARY)
            temporary.effects.clear();
        TEMPORARY.clear();
        OPENING.clear();
    }
}
