/*
 * Runs server-side boss encounters in the Underground: a player opens an arena for a boss role,
 * its chunks are loaded and held by a ticket, the player is teleported in and a boss entity is
 * spawned, and explicit allies may join up to a party of four. Four static tables share the state:
 * battles keyed by boss UUID and by player UUID, a per-role reservation held only while an arena
 * loads, and a queue of timed returns to the save point. Damage, interaction and lesson callbacks
 * feed mercy points and soul trials into the Battle, and finish, flee, leave or cancel tear it
 * down, releasing the ticket and unregistering members. tick must be called with the server to
 * drop strays, refresh tickets, update the boss bar and carry out pending returns.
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
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public final class AdventureBattles {
    /**
     * A battle is registered here under its boss and in PLAYERS under every member, both pointing
     * at the same Battle; finish and cancel unregister players with remove(key, value), so an
     * entry that already points at a newer battle stays.
     */
    private static final Map<UUID, Battle> BOSSES = new HashMap<>();
    private static final Map<UUID, Battle> PLAYERS = new HashMap<>();
    /**
     * Role to owner UUID, present only while start is blocked loading that role's arena; it stops
     * a second player opening the same arena and counts as engaged for its owner.
     */
    private static final Map<Integer, UUID> OPENING = new HashMap<>();
    private record Return(UUID player, long at) {}
    /**
     * Pending teleports back to the save point, at most one per player; an entry fires once the
     * overworld game time reaches at.
     */
    private static final List<Return> RETURNS = new ArrayList<>();

    private AdventureBattles() {}

    public static Battle of(AdventureBossEntity boss) { return BOSSES.get(boss.getUUID()); }
    static Battle of(ServerPlayer p) { return PLAYERS.get(p.getUUID()); }
    /**
     * A player waiting on a loading arena is engaged even though no Battle exists for them yet.
     */
    public static boolean engaged(ServerPlayer p) { return PLAYERS.containsKey(p.getUUID()) || OPENING.containsValue(p.getUUID()); }

    static boolean participant(AdventureBossEntity boss, ServerPlayer p) {
        Battle b = of(boss);
        // The stored player is compared by identity, so a member whose ServerPlayer object has
        // been replaced no longer counts; the 36-block range is checked on squared distance.
        return b != null && b.members.get(p.getUUID()) == p && p.isAlive() && p.level() == b.level
                && p.position().distanceToSqr(b.center) < 36 * 36;
    }

    /**
     * Returns true only when the owner is in the arena with a live, registered boss; a request for
     * a role that already has a battle becomes a join if the player is an explicit ally of that
     * battle's owner, and is refused otherwise.
     */
    static boolean start(ServerPlayer p, int role, boolean training) {
        if (!AdventureCatalog.valid(role) || !p.isAlive() || p.isSpectator()) return false;
        if (engaged(p)) { p.sendSystemMessage(Component.literal("Finish or flee your current encounter first; wait for a loading arena to finish.")); return false; }
        if (!UndergroundWorld.inside(p)) { p.sendSystemMessage(Component.literal("Use a Soul Compass to reach the Underground first.")); return false; }
        String lock = AdventureState.get(p.level().getServer()).lockReason(p.getUUID(), role);
        // Training runs and creative players skip the progression lock; an empty lock reason means
        // the role is open.
        if (!training && !lock.isEmpty() && !p.isCreative()) { p.sendSystemMessage(Component.literal(lock)); return false; }
        for (Battle battle : BOSSES.values()) {
            if (battle.boss.role() == role) {
                if (Allies.explicit(p, battle.owner)) return join(p, battle.owner);
                p.sendSystemMessage(Component.literal("That arena is occupied. Wait for the current encounter to finish."));
                return false;
            }
        }
        if (OPENING.containsKey(role)) { p.sendSystemMessage(Component.literal("That arena is still loading. Wait a moment and try again.")); return false; }

        // Load the arena chunks before the owner is moved into it.
        UUID owner = p.getUUID();
        // The role is reserved before blocking so a concurrent request sees the arena as loading;
        // finally drops this reservation on every path.
        OPENING.put(role, owner);
        ServerLevel level = p.level();
        Vec3 center = UndergroundWorld.arena(role);
        ChunkPos ticket = ChunkPos.containing(BlockPos.containing(center));
        boolean attached = false;
        try {
            // Let the server keep processing tasks while the arena chunks load.
            CompletableFuture<?> ready = level.getChunkSource().addTicketAndLoadWithRadius(
                    AdventureContent.ARENA_TICKET, ticket, 3);
            // managedBlock keeps running queued server work until the load future completes, so
            // the join afterwards does not wait.
            level.getServer().managedBlock(ready::isDone);
            ready.join();
            // During the wait the player can die, disconnect, change dimension or start
            // spectating, so these checks are repeated before moving them.
            if (!p.isAlive() || p.isSpectator() || p.level() != level
                    || level.getServer().getPlayerList().getPlayer(owner) != p) return false;
            UndergroundWorld.arena(level.getServer(), role);
            p.closeContainer();
            // The owner lands 13 blocks toward negative z from the arena center, with yaw and
            // pitch 0.
            if (!p.teleportTo(level, center.x, center.y, center.z - 13, Set.of(), 0, 0, true)) return false;

            AdventureBossEntity npc = AdventureContent.BOSS.create(level, EntitySpawnReason.EVENT);
            if (npc == null) return false;
            npc.configure(role, owner, center, training, 1);
            Battle battle = new Battle(p, npc, level, center, training);
            battle.ticket = ticket;
            BOSSES.put(npc.getUUID(), battle); PLAYERS.put(owner, battle);
            // From here the chunk ticket belongs to the battle and is dropped by release, so
            // finally must leave it; any earlier return makes finally drop it instead.
            attached = true;
            // cancel undoes both registrations, releases the ticket and discards the entity.
            if (!level.addFreshEntity(npc)) { cancel(battle); return false; }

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
            // The two-argument remove clears the reservation only if this call still holds it.
            OPENING.remove(role, owner);
            if (!attached) level.getChunkSource().removeTicketWithRadius(AdventureContent.ARENA_TICKET, ticket, 3);
        }
    }

    // Test hook; registers a battle without loading an arena.
    static Battle testBattle(ServerPlayer p, AdventureBossEntity npc, Vec3 at, boolean training) {
        // No ticket is set, so release does nothing for such a battle.
        Battle b = new Battle(p, npc, p.level(), at, training);
        BOSSES.put(npc.getUUID(), b); PLAYERS.put(p.getUUID(), b); return b;
    }

    static boolean join(ServerPlayer p, ServerPlayer owner) {
        Battle b = of(owner);
        // Training battles cannot be joined, the party is capped at four including the owner, and
        // joining is refused while a soul trial for this boss is running.
        if (b == null || b.training || engaged(p) || !Allies.explicit(p, owner)
                || p.level() != b.level || b.members.size() >= 4
                || SoulBattles.forBoss(b.boss.getUUID())) {
            p.sendSystemMessage(Component.literal("Join needs an accepted ally, the same dimension, a free party slot and no active soul trial."));
            return false;
        }
        if (!Adventure.canTravel(p)) return false;
        p.closeContainer();
        // The offset uses the size before this member is added, so with only the owner present it
        // is 0 and the first joiner lands on the owner's spot; the next joiner is placed 3 blocks
        // along x.
        p.teleportTo(b.level, b.center.x + 3 * (b.members.size() - 1), b.center.y, b.center.z - 13, Set.of(), 0, 0, true);
        b.members.put(p.getUUID(), p); PLAYERS.put(p.getUUID(), b); b.bar.addPlayer(p);
        // Max health is rescaled to the party size while the current health fraction is kept.
        double old = b.boss.getMaxHealth(); double ratio = b.boss.getHealth() / old;
        // Each member after the first adds 60 percent and a later phase adds 25 percent more:
        // catalog health 100, two members, phase 1 gives 100 × 1.6 × 1.25 = 200, and a boss at
        // half health before the join ends at 100.
        double max = AdventureCatalog.health(b.boss.role()) * (1 + 0.6 * (b.members.size() - 1))
                * (b.boss.phase() > 0 ? 1.25 : 1);
        // Role 2 in a later phase is pinned to a maximum of 1, so its health becomes the old
        // fraction of 1.
        if (b.boss.role() == 2 && b.boss.phase() > 0) max = 1;
        b.boss.getAttribute(Attributes.MAX_HEALTH).setBaseValue(max);
        b.boss.setHealth((float) (max * ratio));
        return true;
    }

    static void damaged(AdventureBossEntity npc, ServerPlayer attacker) {
        // Every hit records the attacker for the current lesson, which withholds their defend
        // credit, even in training.
        Battle b = of(npc); if (b == null) return; b.attacked.add(attacker.getUUID());
        if (npc.training()) return;
        // Soul trials open at evenly spaced health fractions: six for role 12, two for every other
        // role.
        int trials = npc.role() == 12 ? 6 : 2;
        // With two trials the thresholds are 1 - 1/3 ≈ 0.67 and 1 - 2/3 ≈ 0.33; with six they run
        // 6/7, 5/7 down to 1/7. At most one trial opens per hit.
        float threshold = 1f - (npc.heartTrials + 1) / (float) (trials + 1);
        if (npc.heartTrials < trials && npc.getHealth() / npc.getMaxHealth() <= threshold
                && !SoulBattles.forBoss(npc.getUUID())) {
            int soul = AdventureCatalog.soul(npc.role(), npc.heartTrials);
            boolean opened = false;
            // The non-short-circuit |= offers the trial to every active player; the counter
            // advances only if at least one opened, so a failed opening is retried on a later hit.
            for (ServerPlayer p : b.players()) opened |= SoulBattles.begin(p, npc, soul, 180);
            if (opened) npc.heartTrials++;
        }
    }

    static boolean mercy(ServerPlayer p) {
        Battle b = of(p); if (b == null || b.training) { p.sendSystemMessage(Component.literal("No active boss to spare.")); return false; }
        // Mercy is counted per player, so only a member who personally reached 3 can spare the
        // boss.
        int n = b.mercy.getOrDefault(p.getUUID(), 0);
        if (n < 3) { p.sendSystemMessage(Component.literal("MERCY " + n + "/3 — " + AdventureCatalog.mercyHint(b.boss.role()))); return false; }
        finish(b.boss, true); b.boss.finished = true; b.boss.discard(); return true;
    }

    static void interact(AdventureBossEntity npc, ServerPlayer p) {
        Battle b = of(npc); if (b == null || !participant(npc, p)) return;
        // Roles 16, 19 and 20 can be petted with an empty main hand once arrivalAge exceeds 60,
        // and only by a player who has not attacked this lesson; petting goes through defended, so
        // it earns at most one mercy point per lesson. Any other interaction is a spare attempt.
        if (java.util.Set.of(16, 19, 20).contains(npc.role()) && p.getMainHandItem().isEmpty()
                && npc.arrivalAge() > 60 && !b.attackedThisLesson(p)) {
            b.defended(p); p.sendSystemMessage(Component.literal("You pet the dog. It looks pleased."));
            return;
        }
        mercy(p);
    }

    static void finish(AdventureBossEntity npc, boolean mercy) {
        // Removing from BOSSES first plus the done flag make a repeated finish for the same boss a
        // no-op, so rewards are not granted twice.
        Battle b = BOSSES.remove(npc.getUUID()); if (b == null || b.done) return; b.done = true;
        b.release(); b.boss.clearVisuals(); SoulBattles.cancelBoss(npc.getUUID()); b.bar.removeAllPlayers();
        if (npc.attacks != null) npc.attacks.clear();
        // Every member is unregistered and has combat state cleared; only those alive in the
        // battle's level get the result.
        for (ServerPlayer p : List.copyOf(b.members.values())) {
            PLAYERS.remove(p.getUUID(), b); Adventure.clearCombat(p);
            if (p.isAlive() && p.level() == b.level) {
                // Training grants nothing and returns the player after 50 game ticks, skipping the
                // 70-tick return below.
                if (b.training) { AdventureTraining.finish(p, true); scheduleSave(p, 50); continue; }
                AdventureState state = AdventureState.get(b.level.getServer());
                state.victory(p.getUUID(), npc.role(), mercy);
                // Rush stages still record the victory but skip items. Region index i maps to a
                // fragment through the table, so region 1's main boss gives FRAGMENTS[2] and
                // region 3's gives FRAGMENTS[5].
                if (!b.rush) {
                    give(p, AdventureItems.soul(npc.role()));
                    give(p, new ItemStack(AdventureItems.SOUL_ESSENCE, mercy ? 2 : 1));
                    if (mercy) give(p, new ItemStack(AdventureItems.MERCY_SEAL));
                    // A region's main boss awards that region's fragment.
                    for (int i = 0; i < 6; i++) if (AdventureCatalog.REGIONS[i].mainBoss() == npc.role())
                        give(p, new ItemStack(AdventureItems.FRAGMENTS[new int[]{0,2,4,5,3,1}[i]]));
                }
                p.sendSystemMessage(Component.literal((mercy ? "SPARED " : "DEFEATED ") + AdventureCatalog.name(npc.role())
                        + " — " + (b.rush ? "Boss Rush stage complete." : "Transformation soul obtained. Use it to learn this character permanently.")));
            }
        }
        // The old battle is already out of PLAYERS, so the owner is not engaged and start can open
        // the next arena; living allies from this stage are pulled in through join and everyone
        // present heals 20 percent of max health, at least 2. If the stage cannot start, control
        // falls through and members are returned to the save point.
        if (b.rush && !b.rushQueue.isEmpty()) {
            // The next role is taken off a copy, and the remaining roles are carried into the new
            // battle's queue.
            ArrayList<Integer> next = new ArrayList<>(b.rushQueue); int role = next.removeFirst(); ServerPlayer owner = b.owner;
            if (owner.isAlive() && UndergroundWorld.inside(owner) && !occupied(owner, role) && start(owner, role, false)) {
                Battle fresh = of(owner); fresh.rush = true; fresh.rushQueue.addAll(next);
                for (ServerPlayer p : b.members.values()) if (p != owner && p.isAlive() && Allies.explicit(owner, p)) join(p, owner);
                for (ServerPlayer p : fresh.players()) p.heal(Math.max(2, p.getMaxHealth() * .2f));
                return;
            }
        } else if (b.rush) for (ServerPlayer p : b.members.values()) if (p.isAlive()) {
            give(p, new ItemStack(AdventureItems.RUSH_MEDAL));
            p.sendSystemMessage(Component.literal("BOSS RUSH COMPLETE — collect your medal and mastery reward!"));
        }
        // Members are returned after 70 game ticks, leaving time to read the result.
        for (ServerPlayer p : b.members.values()) if (p.isAlive()) scheduleSave(p, 70);
    }

    /**
     * When the inventory cannot take the stack it is dropped into the world by the player rather
     * than lost.
     */
    static void give(ServerPlayer p, ItemStack item) { if (!p.addItem(item)) p.drop(item, false); }
    static void scheduleSave(ServerPlayer p, int delay) {
        // A newer schedule replaces any older one, keeping one pending return per player.
        RETURNS.removeIf(r -> r.player.equals(p.getUUID()));
        // The due time uses the player's level time, while tick compares it with overworld time.
        RETURNS.add(new Return(p.getUUID(), p.level().getGameTime() + delay));
    }

    static void flee(ServerPlayer p) {
        // Even outside a battle, leftover soul trials and teamwork state are cleared.
        Battle b = PLAYERS.remove(p.getUUID()); if (b == null) { Teamwork.cancelFor(p.getUUID()); SoulBattles.cancel(p); p.sendSystemMessage(Component.literal("You are not in an NPC encounter.")); return; }
        SoulBattles.cancel(p); Teamwork.cancelFor(p.getUUID()); AdventureTraining.finish(p, false);
        if (b != null) {
            b.members.remove(p.getUUID()); b.bar.removePlayer(p); p.sendSystemMessage(Component.literal("You fled. Your learned forms and previous story progress are kept."));
            // The owner leaving, or the last member leaving, ends the whole battle without
            // rewards.
            if (p == b.owner || b.members.isEmpty()) cancel(b);
        }
        // Unlike leave, flee sends the player to the save point at once.
        Adventure.clearCombat(p); if (UndergroundWorld.inside(p)) UndergroundWorld.returnToSave(p);
    }
    static void leave(ServerPlayer p) {
        // Same teardown as flee but with no message, combat reset or teleport; tick calls it and
        // schedules the return itself.
        Battle b = PLAYERS.remove(p.getUUID()); SoulBattles.cancel(p); AdventureTraining.finish(p, false);
        if (b != null) { b.members.remove(p.getUUID()); b.bar.removePlayer(p); if (p == b.owner || b.members.isEmpty()) cancel(b); }
    }
    private static void cancel(Battle b) {
        // Unlike finish, no victory is recorded and nothing is given; members still in the
        // Underground go back after 5 game ticks.
        BOSSES.remove(b.boss.getUUID(), b); b.done = true; b.release();
        b.boss.clearVisuals(); SoulBattles.cancelBoss(b.boss.getUUID()); b.bar.removeAllPlayers();
        for (ServerPlayer p : List.copyOf(b.members.values())) {
            PLAYERS.remove(p.getUUID(), b); AdventureTraining.finish(p, false);
            if (p.isAlive() && UndergroundWorld.inside(p)) scheduleSave(p, 5); }
        b.boss.finished = true; b.boss.discard();
    }
    static void orphan(AdventureBossEntity npc) { Battle b = BOSSES.get(npc.getUUID()); if (b != null) cancel(b); }

    private static boolean occupied(ServerPlayer p, int role) {
        for (Battle b : BOSSES.values()) if (b.boss.role() == role) {
            p.sendSystemMessage(Component.literal("That arena is occupied. Wait for the current encounter to finish."));
            return true;
        }
        return false;
    }

    static boolean rush(ServerPlayer p) {
        AdventureState.Progress progress = AdventureState.get(p.level().getServer()).player(p.getUUID());
        List<Integer> roles = IntStream.rangeClosed(1, 36).filter(progress::completed).boxed().toList();
        if (roles.size() < 3) { p.sendSystemMessage(Component.literal("Complete at least three different bosses before entering Boss Rush.")); return false; }
        // Takes up to the five highest-numbered completed roles in ascending order: completed 2,
        // 5, 7, 9, 11, 14 gives 5, 7, 9, 11, 14, opening 5 with 7, 9, 11, 14 queued.
        ArrayList<Integer> chosen = new ArrayList<>(roles.subList(Math.max(0, roles.size() - 5), roles.size()));
        int first = chosen.removeFirst();
        if (occupied(p, first) || !start(p, first, false)) return false;
        // start succeeded, so of(p) finds the new battle.
        Battle b = of(p); b.rush = true; b.rushQueue.addAll(chosen); return true;
    }

    static void tick(MinecraftServer s) {
        // Copies are iterated because leave and cancel remove entries from these maps.
        for (Battle b : List.copyOf(BOSSES.values())) {
            if (b.level.getServer() != s) continue;
            // Members are dropped when dead, spectating, in another level, beyond 38 blocks, or no
            // longer an explicit ally of the owner; 38 is looser than the 36 used by participant.
            for (ServerPlayer p : List.copyOf(b.members.values())) if (!p.isAlive() || p.isSpectator() || p.level() != b.level || p.position().distanceToSqr(b.center) > 38 * 38
                    || p != b.owner && !Allies.explicit(b.owner, p)) {
                leave(p); if (p.isAlive() && UndergroundWorld.inside(p)) scheduleSave(p, 5);
            }
            // leave may already have cancelled the battle when the owner was dropped.
            if (b.done) continue;
            // Re-adding the ticket every 40 game ticks keeps the arena loaded for the whole fight.
            if (b.ticket != null && b.level.getGameTime() % 40 == 0) b.level.getChunkSource().addTicketWithRadius(AdventureContent.ARENA_TICKET, b.ticket, 3);
            if (b.members.isEmpty() || !b.boss.isAlive()) { cancel(b); continue; }
            b.bar.setProgress(Math.clamp(b.boss.getHealth() / b.boss.getMaxHealth(), 0f, 1f));
            // The bar shows the highest mercy count among members.
            int mercy = b.mercy.values().stream().mapToInt(Integer::intValue).max().orElse(0);
            b.bar.setName(Component.literal(b.boss.getName().getString() + " | "
                    + (b.training ? "TRAINING" : "MERCY " + mercy + "/3")));
        }
        long time = s.overworld().getGameTime();
        // An entry for an offline player is dropped; one for a dead or still-loading player waits
        // for a later tick. The teleport happens only if the player is still in the Underground
        // and not in another encounter.
        for (Return r : List.copyOf(RETURNS)) if (time >= r.at) {
            ServerPlayer p = s.getPlayerList().getPlayer(r.player);
            if (p == null) RETURNS.remove(r);
            else if (p.isAlive() && p.connection.hasClientLoaded()) {
                RETURNS.remove(r);
                if (UndergroundWorld.inside(p) && !engaged(p)) UndergroundWorld.returnToSave(p);
            }
        }
    }
    /**
     * Cancels every battle, then empties all four tables, loading reservations included.
     */
    static void clear() { for (Battle b : List.copyOf(BOSSES.values())) cancel(b); BOSSES.clear(); PLAYERS.clear(); RETURNS.clear(); OPENING.clear(); }

    /**
     * State of one encounter; members keeps join order with the owner first, and the owner's
     * departure cancels it.
     */
    public static final class Battle {
        final ServerPlayer owner; final AdventureBossEntity boss; final ServerLevel level; final Vec3 center; final boolean training;
        final LinkedHashMap<UUID, ServerPlayer> members = new LinkedHashMap<>(); final ServerBossEvent bar;
        /**
         * hit, attacked and defenseThisLesson are reset per lesson by beginLesson, while mercy
         * lasts for the whole battle.
         */
        final Set<UUID> hit = new HashSet<>(); final Set<UUID> attacked = new HashSet<>(); final Set<UUID> defenseThisLesson = new HashSet<>(); final Map<UUID, Integer> mercy = new HashMap<>();
        final List<Integer> rushQueue = new ArrayList<>(); boolean done; boolean rush; ChunkPos ticket;
        Battle(ServerPlayer p, AdventureBossEntity b, ServerLevel l, Vec3 c, boolean t) {
            owner = p; boss = b; level = l; center = c; training = t; members.put(p.getUUID(), p);
            bar = new ServerBossEvent(UUID.randomUUID(), Component.literal(AdventureCatalog.name(b.role())),
                    BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS); bar.addPlayer(p);
        }
        /**
         * ticket is cleared so a second call does nothing.
         */
        void release() { if (ticket != null) { level.getChunkSource().removeTicketWithRadius(AdventureContent.ARENA_TICKET, ticket, 3); ticket = null; } }
        /**
         * members can hold players who are dead or elsewhere until tick drops them, so trials,
         * healing and scoring use this filtered list.
         */
        List<ServerPlayer> players() { return members.values().stream().filter(p -> p.isAlive() && !p.isSpectator() && p.level() == level).toList(); }
        void beginLesson() { hit.clear(); attacked.clear(); defenseThisLesson.clear(); }
        boolean attackedThisLesson(ServerPlayer p) { return attacked.contains(p.getUUID()); }
        void wasHit(ServerPlayer p) { hit.add(p.getUUID()); }
        void defended(ServerPlayer p) {
            // The set add succeeds only once per lesson, so each player gains at most one mercy
            // point per lesson, and the merge caps it at 3.
            if (defenseThisLesson.add(p.getUUID())) mercy.merge(p.getUUID(), 1, (a,b) -> Math.min(3, a + b));
        }
        /**
         * Each active player never hit this lesson and within 18 blocks of the boss is scored: as
         * a dodge in training, otherwise as a defense only if they did not attack.
         */
        void endLesson() {
            for (ServerPlayer p : players()) {
                if (!hit.contains(p.getUUID())) {
                    if (p.distanceToSqr(boss) < 18 * 18) {
                        if (training) AdventureTraining.dodged(p);
                        else if (!attacked.contains(p.getUUID())) defended(p);
                    }
                }
            }
        }
        void soulFinished(ServerPlayer p, boolean clean) {
            // Only a clean soul trial earns a mercy point, still limited to one per lesson, and 8
            // teamwork.
            if (clean) { defended(p); Teamwork.gain(p, 8); }
        }
    }
}
