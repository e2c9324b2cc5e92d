/*
 * Keeps the server-side bookkeeping for boss encounters in the Underground dimension: which boss
 * entity belongs to which battle, which players fight in it, which arenas are still loading, and
 * which players are due to be sent back to their SAVE. start loads the arena chunks, teleports the
 * owner and spawns and registers the boss; join adds allies and rescales boss health, and damaged,
 * interact and mercy drive soul trials and MERCY progress. finish (victory or spare) and cancel
 * (abandonment) tear a battle down, and both schedule delayed returns. tick must run every server
 * tick to evict stray members, keep the chunk ticket alive, refresh the boss bar and carry out due
 * returns. All state lives in static collections shared by every call, and clear resets it.
 */
package com.quavano.undertalepowers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public final class AdventureBattles {
    /**
     * Keyed by boss entity UUID, while PLAYERS is keyed by member UUID; both point at the same
     * Battle and must change together, and removals use remove(key, value) so a player already
     * linked to a newer battle is not unlinked.
     */
    private static final Map<UUID, Battle> BOSSES = new HashMap<>();
    private static final Map<UUID, Battle> PLAYERS = new HashMap<>();
    /**
     * Maps role to owner UUID only while start waits for arena chunks, so a second start for that
     * role is refused and the waiting owner counts as engaged.
     */
    private static final Map<Integer, UUID> OPENING = new HashMap<>();
    /**
     * Pending returns to SAVE; scheduleSave removes any older entry first, so each player has at
     * most one.
     */
    private static final List<Return> RETURNS = new ArrayList<>();
    private AdventureBattles() {}

    public static Battle of(AdventureBossEntity boss) {
        return BOSSES.get(boss.getUUID());
    }

    static Battle of(ServerPlayer p) {
        return PLAYERS.get(p.getUUID());
    }

    public static boolean engaged(ServerPlayer p) {
        return PLAYERS.containsKey(p.getUUID()) || OPENING.containsValue(p.getUUID());
    }

    /**
     * Requires the stored member to be this exact ServerPlayer instance and to stand within 36
     * blocks of the arena centre (36 squared is 1296).
     */
    static boolean participant(AdventureBossEntity boss, ServerPlayer p) {
        Battle b = of(boss);
        return b != null && b.members.get(p.getUUID()) == p && p.isAlive() && p.level() == b.level
                && p.position().distanceToSqr(b.center) < 1296.0; // 36 blocks
    }

    /**
     * Returns false on any refusal; checks run in order, so an engaged player is refused before
     * the Underground check, and the lock reason is skipped for training or creative players.
     */
    static boolean start(ServerPlayer p, int role, boolean training) {
        if (!AdventureCatalog.valid(role) || !p.isAlive() || p.isSpectator()
                || SaveResetCampaign.travelling(p) || CampaignBattles.active(p)) return false;
        if (engaged(p)) {
            p.sendSystemMessage(Component.literal("Finish or flee your current encounter first; wait for a loading arena to finish."));
            return false;
        }
        if (!UndergroundWorld.inside(p)) {
            p.sendSystemMessage(Component.literal("Use a Soul Compass to reach the Underground first."));
            return false;
        }
        String lock = AdventureState.get(p.level().getServer()).lockReason(p.getUUID(), role);
        if (!training && !lock.isEmpty() && !p.isCreative()) {
            p.sendSystemMessage(Component.literal(lock));
            return false;
        }
        // Only one battle per role may exist: an explicit ally of that battle's owner is routed
        // into join, anyone else is refused.
        for (Battle battle : BOSSES.values()) if (battle.boss.role() == role) {
            if (Allies.explicit(p, battle.owner)) return join(p, battle.owner);
            p.sendSystemMessage(Component.literal("That arena is occupied. Wait for the current encounter to finish."));
            return false;
        }
        if (OPENING.containsKey(role)) {
            p.sendSystemMessage(Component.literal("That arena is still loading. Wait a moment and try again."));
            return false;
        }
        final UUID owner = p.getUUID();
        // Registered before the chunk load so that a start for the same role made while the server
        // keeps ticking below sees the arena as loading; the finally block always removes it
        // again.
        OPENING.put(role, owner);
        ServerLevel source = p.level();
        ServerLevel level = UndergroundWorld.level(source.getServer(), AdventureCatalog.region(role).index());
        if (level == null) {
            OPENING.remove(role, owner);
            return false;
        }
        Vec3 center = UndergroundWorld.arena(role);
        ChunkPos ticket = ChunkPos.containing(BlockPos.containing(center));
        // Becomes true once the battle owns the ticket; until then the finally block releases it,
        // and afterwards Battle.release frees it when the battle ends.
        boolean attached = false;
        try {
            CompletableFuture<?> ready = level.getChunkSource()
                    .addTicketAndLoadWithRadius(AdventureContent.ARENA_TICKET, ticket, 3);
            // managedBlock keeps running server tasks until the load completes, so the player may
            // die, change level or disconnect meanwhile, which the next check re-verifies.
            level.getServer().managedBlock(ready::isDone);
            ready.join();
            if (!p.isAlive() || p.isSpectator() || p.level() != source
                    || level.getServer().getPlayerList().getPlayer(owner) != p) return false;
            UndergroundWorld.arena(level.getServer(), role);
            p.closeContainer();
            // The owner lands 13 blocks toward negative z from the arena centre; a failed teleport
            // aborts and the ticket is released in finally.
            if (!p.teleportTo(level, center.x, center.y, center.z - 13, Set.of(), 0, 0, true)) return false;
            SaveResetCampaign.leaveForTravel(p);
            AdventureBossEntity npc = AdventureContent.BOSS.create(level, EntitySpawnReason.EVENT);
            if (npc == null) return false;
            npc.configure(role, owner, center, training, 1);
            Battle battle = new Battle(p, npc, level, center, training);
            battle.ticket = ticket;
            BOSSES.put(npc.getUUID(), battle);
            PLAYERS.put(owner, battle);
            attached = true;
            // Maps are already filled here, so a failed spawn goes through cancel to unlink the
            // player, release the ticket and discard the entity.
            if (!level.addFreshEntity(npc)) {
                cancel(battle);
                return false;
            }
            p.sendSystemMessage(Component.literal((training ? "Training Echo: " : "Encounter: ")
                    + AdventureCatalog.name(role) + ". " + AdventureCatalog.mercyHint(role)
                    + " /mercy checks progress; /flee returns to SAVE."));
            for (ServerPlayer ally : level.getServer().getPlayerList().getPlayers()) {
                if (ally != p && Allies.explicit(p, ally)) ally.sendSystemMessage(Component.literal(
                        p.getGameProfile().name() + " challenged " + AdventureCatalog.name(role)
                                + ". Type /boss join " + p.getGameProfile().name() + " to join voluntarily."));
            }
            return true;
        } finally {
            OPENING.remove(role, owner);
            if (!attached) level.getChunkSource().removeTicketWithRadius(
                    AdventureContent.ARENA_TICKET, ticket, 3);
        }
    }

    /**
     * Registers a battle at an arbitrary point without loading chunks, teleporting or spawning;
     * ticket stays null, so release does nothing for it.
     */
    static Battle testBattle(ServerPlayer p, AdventureBossEntity npc, Vec3 at, boolean training) {
        Battle b = new Battle(p, npc, p.level(), at, training);
        BOSSES.put(npc.getUUID(), b);
        PLAYERS.put(p.getUUID(), b);
        return b;
    }

    static boolean join(ServerPlayer p, ServerPlayer owner) {
        Battle b = of(owner);
        // Refused when the owner has no battle, the battle is soulbound or training, the joiner is
        // busy or not an explicit ally, outside the Underground, the party already has four
        // members, or a soul trial runs for this boss.
        if (b == null || SoulboundBattles.forBoss(b.boss) != null || b.training || engaged(p)
                || !Allies.explicit(p, owner) || !UndergroundWorld.inside(p) || b.members.size() >= 4
                || SoulBattles.forBoss(b.boss.getUUID())) {
            p.sendSystemMessage(Component.literal("Join needs an accepted ally, an adventure dimension, a free party slot and no active soul trial."));
            return false;
        }
        if (!Adventure.canTravel(p)) return false;
        p.closeContainer();
        // The x offset uses the member count before the joiner is added: with two members already,
        // the joiner lands 3 blocks further along x than the centre.
        p.teleportTo(b.level, b.center.x + 3 * (b.members.size() - 1), b.center.y,
                b.center.z - 13, Set.of(), 0, 0, true);
        b.members.put(p.getUUID(), p);
        PLAYERS.put(p.getUUID(), b);
        b.bar.addPlayer(p);
        // Rescales maximum health while keeping the current fraction: base 100 with three members
        // gives 100 × (1 + 0.6 × 2) = 220, times 1.25 past phase 0 gives 275, and a boss at half
        // health is set to 137.5.
        double old = b.boss.getMaxHealth();
        double ratio = b.boss.getHealth() / old;
        double max = AdventureCatalog.health(b.boss.role()) * (1 + 0.6 * (b.members.size() - 1))
                * (b.boss.phase() > 0 ? 1.25 : 1);
        if (b.boss.role() == 2 && b.boss.phase() > 0) max = 1;
        b.boss.getAttribute(Attributes.MAX_HEALTH).setBaseValue(max);
        b.boss.setHealth((float) (max * ratio));
        return true;
    }

    /**
     * Recording the attacker blocks MERCY for that player until beginLesson clears the set, even
     * in training.
     */
    static void damaged(AdventureBossEntity npc, ServerPlayer attacker) {
        Battle b = of(npc);
        if (b == null || SoulboundBattles.forBoss(npc) != null) return;
        b.attacked.add(attacker.getUUID());
        if (npc.training()) return;
        // Heart-trial thresholds split health evenly: with 2 trials they fall at 2/3 and 1/3 of
        // maximum, with 6 trials (role 12) at 6/7 down to 1/7; one hit opens at most one trial.
        int trials = npc.role() == 12 ? 6 : 2;
        float threshold = 1 - (npc.heartTrials + 1) / (float) (trials + 1);
        if (npc.heartTrials < trials && npc.getHealth() / npc.getMaxHealth() <= threshold
                && !SoulBattles.forBoss(npc.getUUID())) {
            int soul = AdventureCatalog.soul(npc.role(), npc.heartTrials);
            boolean opened = false;
            // Every active member is offered a 180-length soul trial; the counter advances only if
            // at least one opened, so a failed opening is retried on the next hit.
            for (ServerPlayer p : b.players()) opened |= SoulBattles.begin(p, npc, soul, 180);
            if (opened) npc.heartTrials++;
        }
    }

    static boolean mercy(ServerPlayer p) {
        Battle b = of(p);
        if (b == null || b.training) {
            p.sendSystemMessage(Component.literal("No active boss to spare."));
            return false;
        }
        // MERCY is counted per player, so each player must reach 3 on their own before they can
        // spare the boss.
        int n = b.mercy.getOrDefault(p.getUUID(), 0);
        if (n < 3) {
            p.sendSystemMessage(Component.literal("MERCY " + n + "/3 — "
                    + AdventureCatalog.mercyHint(b.boss.role())));
            return false;
        }
        // finish runs before discard so rewards are granted while the battle is still linked;
        // finished is set before discarding the entity.
        finish(b.boss, true);
        b.boss.finished = true;
        b.boss.discard();
        return true;
    }

    static void interact(AdventureBossEntity npc, ServerPlayer p) {
        Battle b = of(npc);
        if (b == null || !participant(npc, p)) return;
        // Roles 16, 19 and 20 can be petted with an empty hand once arrivalAge exceeds 60 by a
        // player who has not attacked this lesson, earning at most one MERCY point per lesson; any
        // other interaction is a spare attempt.
        if (Set.of(16, 19, 20).contains(npc.role()) && p.getMainHandItem().isEmpty()
                && npc.arrivalAge() > 60 && !b.attackedThisLesson(p)) {
            b.defended(p);
            p.sendSystemMessage(Component.literal("You pet the dog. It looks pleased."));
            return;
        }
        mercy(p);
    }

    static void finish(AdventureBossEntity npc, boolean mercy) {
        // Removing from BOSSES first and checking done makes a second finish, or a finish after
        // cancel, a no-op.
        Battle b = BOSSES.remove(npc.getUUID());
        if (b == null || b.done) return;
        b.done = true;
        b.release();
        b.boss.clearVisuals();
        SoulBattles.cancelBoss(npc.getUUID());
        CombatArenas.cancelEntity(npc.getUUID());
        b.bar.removeAllPlayers();
        if (npc.attacks != null) npc.attacks.clear();
        for (ServerPlayer p : List.copyOf(b.members.values())) {
            PLAYERS.remove(p.getUUID(), b);
            Adventure.clearCombat(p);
            // Dead members or members in another level are unlinked but receive no rewards or
            // messages.
            if (!p.isAlive() || p.level() != b.level) continue;
            if (b.training) {
                AdventureTraining.finish(p, true);
                scheduleSave(p, 50);
                continue;
            }
            AdventureState state = AdventureState.get(b.level.getServer());
            state.victory(p.getUUID(), npc.role(), mercy);
            if (!b.rush) {
                give(p, AdventureItems.soul(npc.role()));
                give(p, new ItemStack(AdventureItems.SOUL_ESSENCE, mercy ? 2 : 1));
                if (mercy) give(p, new ItemStack(AdventureItems.MERCY_SEAL));
                // The region index whose main boss is this role selects a fragment through the
                // inline index table.
                for (int i = 0; i < 6; i++) if (AdventureCatalog.REGIONS[i].mainBoss() == npc.role())
                    give(p, new ItemStack(AdventureItems.FRAGMENTS[new int[]{0, 2, 4, 5, 3, 1}[i]]));
            }
            p.sendSystemMessage(Component.literal((mercy ? "SPARED " : "DEFEATED ")
                    + AdventureCatalog.name(npc.role()) + " — "
                    + (b.rush ? "Boss Rush stage complete." : "Transformation soul obtained. Use it to learn this character permanently.")));
        }
        // The next rush boss can start because the loop above removed every member from PLAYERS,
        // so start and join see them as free; if start fails the chain ends without a medal and
        // everyone returns after 70 ticks.
        if (b.rush && !b.rushQueue.isEmpty()) {
            ArrayList<Integer> next = new ArrayList<>(b.rushQueue);
            int role = next.removeFirst();
            ServerPlayer owner = b.owner;
            if (owner.isAlive() && UndergroundWorld.inside(owner) && !occupied(owner, role) && start(owner, role, false)) {
                Battle fresh = of(owner);
                fresh.rush = true;
                fresh.rushQueue.addAll(next);
                for (ServerPlayer p : b.members.values()) if (p != owner && p.isAlive()
                        && Allies.explicit(owner, p)) join(p, owner);
                // Heals each active player by 20% of maximum health, never less than 2, between
                // rush stages.
                for (ServerPlayer p : fresh.players()) p.heal(Math.max(2, p.getMaxHealth() * 0.2f));
                return;
            }
        } else if (b.rush) {
            for (ServerPlayer p : b.members.values()) if (p.isAlive()) {
                give(p, new ItemStack(AdventureItems.RUSH_MEDAL));
                p.sendSystemMessage(Component.literal("BOSS RUSH COMPLETE — collect your medal and mastery reward!"));
            }
        }
        for (ServerPlayer p : b.members.values()) if (p.isAlive()) scheduleSave(p, 70);
    }

    /**
     * If addItem reports failure the stack is dropped at the player with server-side prediction
     * only.
     */
    static void give(ServerPlayer p, ItemStack item) {
        if (!p.addItem(item)) p.drop(item, false, Prediction.SERVER_ONLY);
    }

    /**
     * Due time is taken from the player's level game time, while tick compares it with the
     * overworld's game time.
     */
    static void scheduleSave(ServerPlayer p, int delay) {
        RETURNS.removeIf(r -> r.player.equals(p.getUUID()));
        RETURNS.add(new Return(p.getUUID(), p.level().getGameTime() + delay));
    }

    /**
     * With no battle, side activities are still cancelled; an owner fleeing, or the last member
     * leaving, cancels the whole battle.
     */
    static void flee(ServerPlayer p) {
        Battle b = PLAYERS.remove(p.getUUID());
        if (b == null) {
            Teamwork.cancelFor(p.getUUID());
            SoulBattles.cancel(p);
            CombatArenas.cancel(p);
            p.sendSystemMessage(Component.literal("You are not in an NPC encounter."));
            return;
        }
        SoulBattles.cancel(p);
        CombatArenas.cancel(p);
        Teamwork.cancelFor(p.getUUID());
        AdventureTraining.finish(p, false);
        if (b != null) {
            b.members.remove(p.getUUID());
            b.bar.removePlayer(p);
            p.sendSystemMessage(Component.literal("You fled. Your learned forms and previous story progress are kept."));
            if (p == b.owner || b.members.isEmpty()) cancel(b);
        }
        Adventure.clearCombat(p);
        if (UndergroundWorld.inside(p)) UndergroundWorld.returnToSave(p);
    }

    /**
     * Unlike flee, sends no message, keeps Teamwork and combat state and does not teleport;
     * callers such as tick schedule the return themselves.
     */
    static void leave(ServerPlayer p) {
        Battle b = PLAYERS.remove(p.getUUID());
        SoulBattles.cancel(p);
        CombatArenas.cancel(p);
        AdventureTraining.finish(p, false);
        if (b != null) {
            b.members.remove(p.getUUID());
            b.bar.removePlayer(p);
            if (p == b.owner || b.members.isEmpty()) cancel(b);
        }
    }

    /**
     * Ends a battle without rewards; live members still in the Underground are sent back after 5
     * ticks.
     */
    private static void cancel(Battle b) {
        BOSSES.remove(b.boss.getUUID(), b);
        b.done = true;
        b.release();
        b.boss.clearVisuals();
        SoulBattles.cancelBoss(b.boss.getUUID());
        CombatArenas.cancelEntity(b.boss.getUUID());
        b.bar.removeAllPlayers();
        for (ServerPlayer p : List.copyOf(b.members.values())) {
            PLAYERS.remove(p.getUUID(), b);
            AdventureTraining.finish(p, false);
            if (p.isAlive() && UndergroundWorld.inside(p)) scheduleSave(p, 5);
        }
        b.boss.finished = true;
        b.boss.discard();
    }

    /**
     * Tears down the battle of a boss entity still registered; a boss with no battle is ignored.
     */
    static void orphan(AdventureBossEntity npc) {
        Battle b = BOSSES.get(npc.getUUID());
        if (b != null) cancel(b);
    }

    // Boss Rush never joins an ally's battle, since that would turn the ally's fight into a rush.
    private static boolean occupied(ServerPlayer p, int role) {
        // Unlike start, refuses an occupied role outright instead of offering to join.
        for (Battle b : BOSSES.values()) if (b.boss.role() == role) {
            p.sendSystemMessage(Component.literal("That arena is occupied. Wait for the current encounter to finish."));
            return true;
        }
        return false;
    }

    static boolean rush(ServerPlayer p) {
        var progress = AdventureState.get(p.level().getServer()).player(p.getUUID());
        // Takes completed roles 1 to 51 in ascending order and keeps the last five: completed 2,
        // 5, 9, 14, 20, 33 gives 5 first, then queue 9, 14, 20, 33.
        List<Integer> roles = IntStream.rangeClosed(1, 51)
                .filter(progress::completed).boxed().toList();
        if (roles.size() < 3) {
            p.sendSystemMessage(Component.literal("Complete at least three different bosses before entering Boss Rush."));
            return false;
        }
        ArrayList<Integer> chosen = new ArrayList<>(roles.subList(
                Math.max(0, roles.size() - 5), roles.size()));
        int first = chosen.removeFirst();
        if (occupied(p, first) || !start(p, first, false)) return false;
        Battle b = of(p);
        b.rush = true;
        b.rushQueue.addAll(chosen);
        return true;
    }

    static void tick(MinecraftServer s) {
        for (Battle b : List.copyOf(BOSSES.values())) {
            if (b.level.getServer() != s) continue;
            // Members who die, spectate, change level, go beyond 38 blocks (1444 squared) or stop
            // being explicit allies of the owner are removed; if that was the owner, leave cancels
            // the battle and done skips the rest.
            for (ServerPlayer p : List.copyOf(b.members.values())) {
                if (!p.isAlive() || p.isSpectator() || p.level() != b.level
                        || p.position().distanceToSqr(b.center) > 38 * 38
                        || p != b.owner && !Allies.explicit(b.owner, p)) {
                    leave(p);
                    if (p.isAlive() && UndergroundWorld.inside(p)) scheduleSave(p, 5);
                }
            }
            if (b.done) continue;
            // Re-adds the arena ticket every 40 ticks so the arena chunks stay loaded while the
            // battle lasts.
            if (b.ticket != null && b.level.getGameTime() % 40 == 0)
                b.level.getChunkSource().addTicketWithRadius(
                        AdventureContent.ARENA_TICKET, b.ticket, 3);
            if (b.members.isEmpty() || !b.boss.isAlive()) cancel(b);
            else {
                b.bar.setProgress(Math.clamp(b.boss.getHealth() / b.boss.getMaxHealth(), 0, 1));
                // The bar shows the highest MERCY count among members, 0 when nobody has any.
                int mercy = b.mercy.values().stream().mapToInt(Integer::intValue).max().orElse(0);
                b.bar.setName(Component.literal(b.boss.getName().getString() + " | "
                        + (b.training ? "TRAINING" : "MERCY " + mercy + "/3")));
            }
        }
        long time = s.overworld().getGameTime();
        // Returns for offline players are dropped; dead or still-loading players keep theirs until
        // they are ready, and engaged players stay in the Underground.
        for (Return r : List.copyOf(RETURNS)) {
            if (time < r.at) continue;
            ServerPlayer p = s.getPlayerList().getPlayer(r.player);
            if (p == null) RETURNS.remove(r);
            else if (p.isAlive() && p.connection.hasClientLoaded()) {
                RETURNS.remove(r);
                if (UndergroundWorld.inside(p) && !engaged(p)) UndergroundWorld.returnToSave(p);
            }
        }
    }

    static void clear() {
        // cancel schedules returns, which clearing RETURNS afterwards discards.
        for (Battle b : List.copyOf(BOSSES.values())) cancel(b);
        BOSSES.clear();
        PLAYERS.clear();
        RETURNS.clear();
        OPENING.clear();
    }

    /**
     * One encounter: its owner, boss, arena level and centre, party members in join order, boss
     * bar, per-lesson tracking and rush chain.
     */
    public static final class Battle {
        final ServerPlayer owner;
        final AdventureBossEntity boss;
        final ServerLevel level;
        final Vec3 center;
        final boolean training;
        final LinkedHashMap<UUID, ServerPlayer> members = new LinkedHashMap<>();
        final ServerBossEvent bar;
        /**
         * hit holds players struck during the current lesson, attacked those who damaged the boss,
         * and defenseThisLesson limits MERCY gains to one per player per lesson.
         */
        final Set<UUID> hit = new HashSet<>(), attacked = new HashSet<>(), defenseThisLesson = new HashSet<>();
        final Map<UUID, Integer> mercy = new HashMap<>();
        final List<Integer> rushQueue = new ArrayList<>();
        boolean done, rush;
        ChunkPos ticket;

        Battle(ServerPlayer p, AdventureBossEntity b, ServerLevel l, Vec3 at, boolean training) {
            owner = p;
            boss = b;
            level = l;
            center = at;
            this.training = training;
            members.put(p.getUUID(), p);
            bar = new ServerBossEvent(UUID.randomUUID(), Component.literal(AdventureCatalog.name(b.role())),
                    BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
            bar.addPlayer(p);
        }

        void release() {
            if (ticket != null) {
                level.getChunkSource().removeTicketWithRadius(
                        AdventureContent.ARENA_TICKET, ticket, 3);
                ticket = null;
            }
        }

        /**
         * Members who are alive, not spectating and in the arena level; soul trials, healing and
         * lesson scoring use only these.
         */
        List<ServerPlayer> players() {
            return members.values().stream()
                    .filter(p -> p.isAlive() && !p.isSpectator() && p.level() == level).toList();
        }

        void beginLesson() {
            hit.clear();
            attacked.clear();
            defenseThisLesson.clear();
        }

        boolean attackedThisLesson(ServerPlayer p) {
            return attacked.contains(p.getUUID());
        }

        void wasHit(ServerPlayer p) {
            hit.add(p.getUUID());
        }

        void defended(ServerPlayer p) {
            if (defenseThisLesson.add(p.getUUID()))
                mercy.merge(p.getUUID(), 1, (a, b) -> Math.min(3, a + b));
        }

        /**
         * Each active player within 18 blocks who was not hit this lesson earns a dodge in
         * training; otherwise they earn MERCY only if they did not attack.
         */
        void endLesson() {
            for (ServerPlayer p : players()) if (!hit.contains(p.getUUID())
                    && p.distanceToSqr(boss) < 18 * 18) {
                if (training) AdventureTraining.dodged(p);
                else if (!attacked.contains(p.getUUID())) defended(p);
            }
        }

        /**
         * A clean soul trial earns MERCY (subject to the per-lesson limit) and 8 Teamwork.
         */
        void soulFinished(ServerPlayer p, boolean clean) {
            if (clean) {
                defended(p);
                Teamwork.gain(p, 8);
            }
        }
    }

    /**
     * A due return: the player's UUID and the game time after which tick sends them back.
     */
    private record Return(UUID player, long at) {}
}
