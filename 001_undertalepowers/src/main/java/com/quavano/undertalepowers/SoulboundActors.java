/*
 * Keeps the server-side companion entities that belong to players' soulbound worlds, and runs
 * their gameplay around them: followers, town residents, fixed resident NPCs and world guardian
 * bosses. Static maps track the live entities and their per-entity effect and cast state. tick
 * reconciles those maps every 20 game ticks, spawning what is missing and discarding what no
 * longer fits. tickActor drives one entity's behaviour each tick. removed must run when an entity
 * goes away so its effects and timer are released, and clear tears everything down. The rest
 * handles interaction, recruiting, home registration, daily town jobs and coin shops, all stored
 * in SoulboundState.
 */
package com.quavano.undertalepowers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class SoulboundActors {
    /**
     * Keyed by "worldId/role". Holds the two kind-4 NPCs each world gets from residents. tick
     * prunes an entry once no player is within 32 blocks of it.
     */
    private static final Map<String, AdventureBossEntity> RESIDENTS = new HashMap<>();
    /**
     * Keyed by world id, with at most one kind-3 guardian per world. An entry leaves the map when
     * boss claims it for a fight, or when tick finds no player within 28 blocks.
     */
    private static final Map<Integer, AdventureBossEntity> GUARDIANS = new HashMap<>();
    /**
     * Keyed by key(). Holds kind-1 followers under home=false and kind-2 town residents under
     * home=true, so the same role can exist once as each.
     */
    private static final Map<String, AdventureBossEntity> ACTORS = new HashMap<>();
    /**
     * Created lazily per entity UUID by tickActor or bossVisual. Cleared and dropped only by
     * removed or clear.
     */
    private static final Map<UUID, AdventureEffects> EFFECTS = new HashMap<>();
    /**
     * Remaining ticks of a companion's cast animation. Set to 24 when it heals, attacks or guards,
     * then counted down by one per tickActor call.
     */
    private static final Map<UUID, Integer> CAST = new HashMap<>();
    /**
     * Per player, the game time before which guard refuses to trigger again.
     */
    private static final Map<UUID, Long> GUARD = new HashMap<>();
    private SoulboundActors() {}
    /**
     * For example, player U's role-6 follower is "U/6/false" and its town copy is "U/6/true".
     */
    static String key(UUID id, int role, boolean home) { return id + "/" + role + "/" + home; }

    static void tick(MinecraftServer s) {
        // Reconciles only once every 20 overworld ticks. At game time 40 it runs; at 41 it returns
        // straight away.
        if (s.overworld().getGameTime() % 20L != 0L) return;
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            SoulboundState.Player st = SoulboundState.get(s).player(p.getUUID());
            SoulboundState.World world = SoulboundWorlds.visiting(p);
            boolean town = SoulboundWorlds.inside(p) && world != null && world.town();
            // Followers are spawned only outside town worlds and only for a living, non-spectator
            // player. Inside a town the prune below removes them instead.
            for (int role : st.following()) if (!town && p.isAlive() && !p.isSpectator()) {
                    String key = key(p.getUUID(), role, false);
                    AdventureBossEntity old = ACTORS.get(key);
                    // A follower left in another level, for example after the player changed
                    // dimension, is discarded and respawned beside the player at +2,+2. This keeps
                    // only one entity per key.
                    if (old == null || old.isRemoved() || old.level() != p.level()) {
                        if (old != null) old.discard();
                        ACTORS.put(key, spawn(p.level(), 1, role, p.getUUID(),
                                p.position().add(2.0, 0.0, 2.0), AdventureCatalog.name(role)));
                    }
                }
            // Home residents appear only when the player stands in a town they own. Unlike
            // followers, a resident is not respawned when its level differs; it is respawned only
            // when missing or removed.
            if (town && world.owner().equals(p.getUUID().toString())) for (int role : st.recruited()) {
                    String key = key(p.getUUID(), role, true);
                    AdventureBossEntity old = ACTORS.get(key);
                    if (old == null || old.isRemoved()) {
                        // The homes map is keyed by the role as a string. With no registered home,
                        // the role picks a grid slot near the world centre: role 40 gives 40%3=1
                        // and 40%4=0, so the offset is (11, 0, 8).
                        long pos = st.homes().getOrDefault("" + role, SoulboundWorlds.center(world.id())
                                .offset(8 + role % 3 * 3, 0, 8 + role % 4 * 3).asLong());
                        ACTORS.put(key, spawn(p.level(), 2, role, p.getUUID(),
                                Vec3.atBottomCenterOf(BlockPos.of(pos)), AdventureCatalog.name(role) + " — Talk"));
                    }
                }
        }
        // Returning true from removeIf drops the entry. A still-live entity is discarded first, so
        // nothing stays in the world untracked.
        RESIDENTS.entrySet().removeIf(e -> {
            AdventureBossEntity b = e.getValue();
            boolean empty = b.isRemoved() || b.level().getNearestPlayer(b, 32.0) == null;
            if (empty && !b.isRemoved()) b.discard();
            return empty;
        });
        GUARDIANS.entrySet().removeIf(e -> {
            AdventureBossEntity b = e.getValue();
            boolean empty = b.isRemoved() || b.level().getNearestPlayer(b, 28.0) == null;
            if (empty && !b.isRemoved()) b.discard();
            return empty;
        });
        // An actor goes when its owner is offline, dead or in another level. A follower (kind 1)
        // also goes when it is no longer followed or its owner is in a town. A kind-2 resident
        // goes unless its owner is inside a town.
        ACTORS.entrySet().removeIf(e -> {
            AdventureBossEntity a = e.getValue();
            ServerPlayer owner = s.getPlayerList().getPlayer(a.owner);
            boolean remove = a.isRemoved() || owner == null || !owner.isAlive() || owner.level() != a.level();
            if (!remove) {
                SoulboundState.Player p = SoulboundState.get(s).player(owner.getUUID());
                // && binds tighter than ||. So for kind 1 this reads as "not following, or (inside
                // and visiting a town)". The second branch removes unless all three town
                // conditions hold.
                remove = a.soulboundKind() == 1
                        ? !p.following().contains(a.role()) || SoulboundWorlds.inside(owner)
                        && SoulboundWorlds.visiting(owner) != null && SoulboundWorlds.visiting(owner).town()
                        : !SoulboundWorlds.inside(owner) || SoulboundWorlds.visiting(owner) == null
                        || !SoulboundWorlds.visiting(owner).town();
            }
            if (remove && !a.isRemoved()) a.discard();
            return remove;
        });
    }

    /**
     * Configures the entity before addFreshEntity, so it enters the level already carrying its
     * kind, role, owner, anchor and name. A null from create becomes an IllegalStateException
     * rather than a silent missing actor.
     */
    public static AdventureBossEntity spawn(ServerLevel l, int kind, int role, UUID owner, Vec3 at, String name) {
        AdventureBossEntity b = AdventureContent.BOSS.create(l, EntitySpawnReason.EVENT);
        if (b == null) throw new IllegalStateException("Cannot create adventure actor");
        b.configureSoulbound(kind, role, owner, at, name);
        l.addFreshEntity(b);
        return b;
    }

    /**
     * Spawns the world's two fixed NPCs. For i=0 that is role 40 in room 0, shifted +4 on x; for
     * i=1 it is role 45 in room 5, shifted -4. Both are owned by the world's owner, whose stored
     * string must parse as a UUID, or UUID.fromString throws.
     */
    static void residents(ServerPlayer p, SoulboundState.World w) {
        for (int i = 0; i < 2; i++) {
            int role = i == 0 ? 40 : 45;
            int room = i == 0 ? 0 : 5;
            String key = w.id() + "/" + role;
            AdventureBossEntity b = RESIDENTS.get(key);
            if (b == null || b.isRemoved()) {
                Vec3 at = Vec3.atBottomCenterOf(SoulboundWorlds.room(w.id(), room))
                        .add(i == 0 ? 4.0 : -4.0, 0.0, 0.0);
                RESIDENTS.put(key, spawn(p.level(), 4, role, UUID.fromString(w.owner()), at,
                        i == 0 ? "Ralsei — Travelling Guide" : "Seam — Wandering Merchant"));
            }
        }
    }

    /**
     * Skips spawning while the player or the world is in a battle. Both arrays are indexed by
     * theme, so the theme must be 0, 1 or 2: theme 0 gives role 7, theme 1 gives role 46 and theme
     * 2 gives role 3.
     */
    static void guardian(ServerPlayer p, SoulboundState.World w) {
        if (SoulboundBattles.busy(p) || SoulboundBattles.worldBusy(w.id())) return;
        AdventureBossEntity old = GUARDIANS.get(w.id());
        if (old == null || old.isRemoved()) {
            GUARDIANS.put(w.id(), spawn(p.level(), 3, new int[]{7, 46, 3}[w.theme()],
                    p.getUUID(), Vec3.atBottomCenterOf(SoulboundWorlds.room(w.id(), 6)).add(0.0, 0.0, -3.0),
                    SoulboundRules.BOSSES[w.theme()]));
        }
    }

    /**
     * Takes the guardian out of GUARDIANS, so the distance prune in tick can no longer discard it
     * mid-fight. It reuses that guardian or spawns a fresh one in the same spot, then hands
     * ownership to the fighting player.
     */
    static AdventureBossEntity boss(ServerPlayer owner, SoulboundState.World w, int members) {
        Vec3 at = Vec3.atBottomCenterOf(SoulboundWorlds.room(w.id(), 6)).add(0.0, 0.0, -3.0);
        AdventureBossEntity b = GUARDIANS.remove(w.id());
        if (b == null || b.isRemoved())
            b = spawn(owner.level(), 3, new int[]{7, 46, 3}[w.theme()], owner.getUUID(), at,
                    SoulboundRules.BOSSES[w.theme()]);
        b.owner = owner.getUUID();
        // Health scales with theme and party size. For theme 1 with 3 members, the maximum is
        // (180+20)·(1+0.45·2) = 200·1.9 = 380. Zero or one member keeps the base value.
        b.getAttribute(Attributes.MAX_HEALTH)
                .setBaseValue((180 + w.theme() * 20) * (1.0 + 0.45 * Math.max(0, members - 1)));
        // Set after the new maximum so the boss starts the fight at full health.
        b.setHealth(b.getMaxHealth());
        return b;
    }

    static void tickActor(AdventureBossEntity b) {
        // Only runs on the server. Kind 3 gets visuals alone, and its movement is left to the
        // entity itself.
        if (!(b.level() instanceof ServerLevel l)) return;
        if (b.soulboundKind() == 3) {
            bossVisual(b);
            return;
        }
        if (b.soulboundKind() == 4) {
            // Kind-4 NPCs are pinned to their anchor every tick with zero velocity and only turn
            // to face a player within 8 blocks.
            b.setPos(b.anchor); b.setDeltaMovement(Vec3.ZERO);
            Player v = l.getNearestPlayer(b, 8.0); if (v != null) b.getLookControl().setLookAt(v);
            b.soulboundClock(0, 0);
            return;
        }
        ServerPlayer owner = l.getServer().getPlayerList().getPlayer(b.owner);
        // Kind 1 and kind 2 need their owner online, alive and in this level; otherwise the entity
        // removes itself without waiting for the next tick pass.
        if (owner == null || owner.level() != l || !owner.isAlive()) { b.discard(); return; }

        if (b.soulboundKind() == 2) {
            // Sorting the home positions keeps the index below stable between ticks, whatever
            // order the map returns.
            List<Long> homes = SoulboundState.get(l.getServer()).player(owner.getUUID()).homes()
                    .values().stream().sorted().toList();
            Vec3 destination = b.anchor;
            // Time is split into 600-tick slots offset by role. In slot values ≡1 mod 3 the
            // resident visits a home; otherwise it returns to its anchor. For role 40 at time
            // 1800: 3+40 = 43, and 43%3 = 1, so it heads to home 43 % size, standing 2 blocks east
            // of it.
            if (!homes.isEmpty() && (l.getGameTime() / 600L + b.role()) % 3L == 1L)
                destination = Vec3.atBottomCenterOf(BlockPos.of(homes.get(Math.floorMod(
                        (int) (l.getGameTime() / 600L + b.role()), homes.size()))))
                        .add(2.0, 0.0, 0.0);
            Vec3 step = destination.subtract(b.position());
            // Moves only when more than about 1.41 blocks (squared 2.0) from the target, at 0.08
            // blocks per tick. There is no pathfinding: a step whose moved bounding box collides
            // just stops it.
            if (step.lengthSqr() > 2.0) {
                step = step.normalize().scale(0.08);
                if (l.noBlockCollision(b, b.getBoundingBox().move(step))) { b.setPos(b.position().add(step)); b.setDeltaMovement(step); }
                else b.setDeltaMovement(Vec3.ZERO);
            } else b.setDeltaMovement(Vec3.ZERO);
            Player v = l.getNearestPlayer(b, 8.0); if (v != null) b.getLookControl().setLookAt(v);
            b.soulboundClock(0, 0);
            return;
        }

        boolean fighting = SoulboundBattles.busy(owner);
        // Each role gets its own point on a radius-2 circle around the owner at angle role·1.7
        // rad. This stops followers from stacking. For role 6, 10.2 rad gives an offset of about
        // (-1.40, 0, -1.43).
        Vec3 destination = owner.position().add(Math.sin(b.role() * 1.7) * 2.0, 0.0, Math.cos(b.role() * 1.7) * 2.0);
        double distance = b.position().distanceToSqr(destination);
        // Beyond 24 blocks (576 squared) the follower teleports if the destination box is free,
        // even during a battle. From about 2.24 blocks out (squared 5.0) it walks at most 0.18 per
        // tick, but only outside battle.
        if (distance > 24 * 24 && l.noBlockCollision(b, b.getBoundingBox().move(destination.subtract(b.position())))) {
            b.setPos(destination); b.setDeltaMovement(Vec3.ZERO);
        } else if (distance > 5.0 && !fighting) {
            Vec3 delta = destination.subtract(b.position());
            Vec3 step = delta.normalize().scale(Math.min(0.18, delta.length()));
            if (l.noBlockCollision(b, b.getBoundingBox().move(step))) { b.setPos(b.position().add(step)); b.setDeltaMovement(step); }
            else b.setDeltaMovement(Vec3.ZERO);
        } else b.setDeltaMovement(Vec3.ZERO);
        b.getLookControl().setLookAt(owner);

        // While a cast is running, the second clock argument counts up from 0 (24 - cast). Role 39
        // passes 0 as the first argument and other roles pass 1. Effects are redrawn each tick
        // between begin and end.
        int cast = CAST.getOrDefault(b.getUUID(), 0);
        if (cast > 0) {
            CAST.put(b.getUUID(), cast - 1);
            b.soulboundClock(b.role() == 39 ? 0 : 1, 24 - cast);
            AdventureEffects fx = EFFECTS.computeIfAbsent(b.getUUID(), id -> new AdventureEffects(l));
            fx.begin();
            if (b.role() == 6) fx.ring("bone_entity", owner.position().add(0.0, 0.8, 0.0), 1.2, 6,
                    0.45F, cast * 0.05F);
            else fx.dust(b.position().add(0.0, 1.2, 0.0), b.role() == 40 ? 0x77EFA6 : 0xDF67FF, 3);
            fx.end();
            // On the last cast tick the effects are cleared, so nothing lingers after the
            // animation.
            if (cast == 1) fx.clear();
        } else b.soulboundClock(0, 0);

        // Healing and attacks pause while the owner is in any of the three battle systems;
        // movement and animation above still run.
        if (fighting || CombatArenas.busy(owner) || SoulBattles.active(owner)) return;
        // Role 40 heals its owner by 2 health every 100 ticks of its own age, but only while the
        // owner is below maximum, and starts a cast each time it does.
        if (b.role() == 40 && b.tickCount % 100 == 0 && owner.getHealth() < owner.getMaxHealth()) {
            owner.heal(2.0F); CAST.put(b.getUUID(), 24);
        }
        // Attacks are tried only on every 45th tick of the companion's age.
        if (b.tickCount % 45 != 0) return;
        // Prefers the mob that last hurt the owner, and falls back to the last mob the owner hurt
        // when that one is dead, is this companion or counts as friendly.
        LivingEntity enemy = owner.getLastHurtByMob();
        if (enemy == null || !enemy.isAlive() || enemy == b || Allies.friendly(owner, enemy)) enemy = owner.getLastHurtMob();
        // The target must be alive, must not be the owner or another AdventureBossEntity, must be
        // within 10 blocks of the owner (100 squared) and must be visible to the companion.
        if (enemy == null || enemy == owner || !enemy.isAlive() ||
                enemy instanceof AdventureBossEntity || enemy.distanceToSqr(owner) >= 100.0 ||
                !b.hasLineOfSight(enemy)) return;
        enemy.damageCooldownTime = 0;
        // Role 39 hits for 6, others for 3, as indirect magic tied to both the owner and the
        // companion. Role 6 also cuts the enemy's velocity to a fifth.
        enemy.hurtServer(l, l.damageSources().indirectMagic(owner, b), b.role() == 39 ? 6.0F : 3.0F);
        if (b.role() == 6) enemy.setDeltaMovement(enemy.getDeltaMovement().scale(0.2));
        CAST.put(b.getUUID(), 24);
        AdventureEffects fx = EFFECTS.computeIfAbsent(b.getUUID(), id -> new AdventureEffects(l));
        fx.begin();
        fx.line(b.role() == 6 ? "bone_entity" : "comp_buster", b.position().add(0.0, 1.0, 0.0),
                enemy.position().add(0.0, 0.7, 0.0), 0.18F);
        fx.end();
    }

    private static void bossVisual(AdventureBossEntity b) {
        SoulboundBattles.Session session = SoulboundBattles.forBoss(b);
        // Without a session, the theme is inferred from the role using the same mapping as
        // guardian: 46 gives 1, 3 gives 2, anything else gives 0.
        int theme = session == null ? (b.role() == 46 ? 1 : b.role() == 3 ? 2 : 0) : session.theme;
        int clock = b.tickCount;
        // Vertical bob of ±0.12 blocks shared by the floating parts. phase comes only from a live
        // session, so it is 0 outside fights.
        float pulse = (float) Math.sin(clock * 0.07) * 0.12F;
        float phase = session == null ? 0.0F : session.bossPhase();
        AdventureEffects fx = EFFECTS.computeIfAbsent(b.getUUID(),
                id -> new AdventureEffects((ServerLevel) b.level()));
        fx.begin();
        Vec3 p = b.position();
        String prefix = theme == 0 ? "sb_book_" : theme == 1 ? "sb_circuit_" : "sb_bloom_";
        fx.model(prefix + "body", p.add(0.0, 1.6 + pulse, 0.0), 2.6F, 2.6F, 2.6F,
                (float) Math.toRadians(b.getYRot()), 0.0F, 0.0F);
        if (theme == 0) {
            for (int side : new int[]{-1, 1})
                fx.model(prefix + "page", p.add(side * 1.35, 1.7 + pulse, 0.0),
                        1.8F, 1.8F, 1.8F, side * (0.35F + (float) Math.sin(clock * 0.08) * 0.18F),
                        0.0F, side * 0.1F);
            fx.model(prefix + "quill", p.add(1.7, 2.2 + pulse, -0.6), 1.7F, 1.7F, 1.7F,
                    clock * 0.015F, 0.0F, -0.3F - phase * 0.1F);
        } else if (theme == 1) {
            for (int side : new int[]{-1, 1}) {
                fx.model(prefix + "arm", p.add(side * 1.7, 1.2 + pulse, 0.0), 2.0F, 2.0F, 2.0F,
                        0.0F, 0.0F, side * (0.5F + (float) Math.sin(clock * 0.06) * 0.35F));
                fx.model(prefix + "node", p.add(side * 1.7, 2.8 + pulse, 0.0),
                        0.8F + phase * 0.1F, 0.8F, 0.8F, clock * 0.04F, 0.0F, 0.0F);
            }
        } else {
            for (int petal = 0; petal < 6; petal++) {
                // Six petals sit π/3 (60°) apart and turn 0.008 rad per tick, on an ellipse 1.3
                // wide and 1.05 tall centred 2.6 above the boss.
                float a = petal * (float) Math.PI / 3.0F + clock * 0.008F;
                fx.model(prefix + "petal", p.add(Math.cos(a) * 1.3, 2.6 + Math.sin(a) * 1.05 + pulse, 0.05),
                        1.5F, 1.5F, 1.5F, 0.0F, 0.0F, a);
            }
            for (int side : new int[]{-1, 1})
                fx.model(prefix + "root", p.add(side * 0.9, 0.4, 0.0), 2.0F, 1.5F, 2.0F,
                        side * 0.45F, 0.0F, side * 0.2F);
        }
        fx.end();
    }

    /**
     * Returns false for anything but kind 3. While a session is applying its own damage, the
     * result comes from timelineDamage. Otherwise a player's hit starts the world battle, and
     * false is returned.
     */
    static boolean hurt(AdventureBossEntity b, ServerLevel l, DamageSource source, float amount) {
        if (b.soulboundKind() != 3) return false;
        SoulboundBattles.Session session = SoulboundBattles.forBoss(b);
        if (session != null && session.applyingDamage) return b.timelineDamage(l, source, amount);
        if (source.getEntity() instanceof ServerPlayer p) {
            SoulboundState.World w = SoulboundWorlds.visiting(p);
            if (w != null) SoulboundBattles.startWorld(p, w);
        }
        return false;
    }

    /**
     * Needs the role-6 follower to be followed, to exist and to be within 10 blocks, with the
     * player not in battle. On success it blocks repeats for 160 ticks and starts that follower's
     * cast; every refusal leaves the cooldown untouched.
     */
    static boolean guard(ServerPlayer p) {
        if (SoulboundBattles.busy(p)) return false;
        SoulboundState.Player st = SoulboundState.get(p.level().getServer()).player(p.getUUID());
        if (!st.following().contains(6)) return false;
        long time = p.level().getGameTime();
        if (time < GUARD.getOrDefault(p.getUUID(), 0L)) return false;
        AdventureBossEntity actor = ACTORS.get(key(p.getUUID(), 6, false));
        if (actor == null || actor.distanceToSqr(p) > 100.0) return false;
        GUARD.put(p.getUUID(), time + 160L);
        CAST.put(actor.getUUID(), 24);
        return true;
    }

    static boolean hurtFriendly(AdventureBossEntity b, DamageSource source) {
        // True for kinds 1, 2 and 4 and false for the boss and for unconfigured entities; the
        // damage source plays no part.
        return b.soulboundKind() > 0 && b.soulboundKind() != 3;
    }

    static void interact(AdventureBossEntity b, ServerPlayer p) {
        if (b.soulboundKind() == 4) {
            SoulboundState.World w = SoulboundWorlds.visiting(p);
            // Resident NPCs speak and open the guide menu only for players allowed in the world
            // they are visiting.
            if (w != null && SoulboundWorlds.allowed(p, w)) {
                Soulbound.say(p, b.role() == 40
                        ? "Ralsei: This fountain remembers your steps. Follow the memory, switchboard and stepping verse. I can help you read the clues."
                        : "Seam: Even a forgotten world has something to trade. Secrets leave coins in strange places.");
                SoulboundMenu.open(p, SoulboundMenu.Page.GUIDE);
            }
            return;
        }
        if (b.soulboundKind() == 3) {
            SoulboundState.World w = SoulboundWorlds.visiting(p);
            if (w != null) SoulboundBattles.startWorld(p, w);
            return;
        }
        // Followers and town residents answer only their owner; anyone else gets a fixed refusal.
        if (!b.owner.equals(p.getUUID())) {
            Soulbound.say(p, AdventureCatalog.name(b.role()) + ": I'm travelling with someone else.");
            return;
        }
        talk(p, b.role());
        SoulboundMenu.person(p, b.role());
    }

    static void talk(ServerPlayer p, int role) {
        SoulboundState.Player st = SoulboundState.get(p.level().getServer()).player(p.getUUID());
        String line = switch (role) {
            case 7 -> "A home should always have room for a warm meal and another friend.";
            // Roles 39 and 40 change their line when the other is following or has a registered
            // home.
            case 39 -> st.following().contains(40) || st.homes().containsKey("40")
                    ? "Ralsei says to be careful. Fine. I'll hit the dangerous stuff first."
                    : "Point me at the toughest thing in this world.";
            case 40 -> st.following().contains(39) || st.homes().containsKey("39")
                    ? "Susie pretends not to care, but she always watches our backs."
                    : "We can find a peaceful way through this. Stay close.";
            case 42 -> "I have decided this is an extremely cool town. You're welcome!";
            case 41 -> "The garden feels different when everyone is here.";
            case 9 -> "DARLING! Your town is ready for its next STAR PERFORMANCE!";
            case 6 -> "A NEW ADVENTURE! EVERY PUZZLE IS A CHANCE TO BE GREAT!";
            case 45 -> "A stitched-together world still leaves room for a little mystery.";
            default -> "The fountain hums. Your companions wait for your decision.";
        };
        Soulbound.say(p, AdventureCatalog.name(role) + ": " + line);
    }

    /**
     * Sums stack sizes over every inventory slot, so split stacks count together.
     */
    private static int count(ServerPlayer p, net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount();
        return n;
    }

    static boolean consume(ServerPlayer p, net.minecraft.world.item.Item item, int amount) {
        // Creative players pay nothing. Checking the total first means the loop never takes a
        // partial payment. For 5 items spread as 3 in one slot and 4 in a later one, it takes 3,
        // then 2.
        if (p.isCreative()) return true;
        if (count(p, item) < amount) return false;
        for (int i = 0; i < p.getInventory().getContainerSize() && amount > 0; i++) {
            var stack = p.getInventory().getItem(i);
            if (!stack.is(item)) continue;
            int n = Math.min(amount, stack.getCount());
            stack.shrink(n); amount -= n;
        }
        return true;
    }

    static boolean questReady(ServerPlayer p, int role) {
        if (p.isCreative()) return true;
        SoulboundState data = SoulboundState.get(p.level().getServer());
        SoulboundState.Player st = data.player(p.getUUID());
        // Every quest first needs the role to be spared in AdventureState, which is a separate
        // store from SoulboundState.
        if (!AdventureState.get(p.level().getServer()).player(p.getUUID()).spared().contains(role)) return false;
        return switch (role) {
            case 7 -> count(p, net.minecraft.world.item.Items.BREAD) >= 3
                    && count(p, net.minecraft.world.item.Items.COOKIE) >= 3;
            case 40 -> st.count("wins") >= 1 && count(p, net.minecraft.world.item.Items.SWEET_BERRIES) >= 4;
            case 39 -> st.count("nodes") >= 3;
            case 41 -> st.count("puzzleTheme2") >= 1
                    && count(p, net.minecraft.world.item.Items.SNOWBALL) >= 4;
            case 42 -> st.count("wins") >= 2
                    && count(p, net.minecraft.world.item.Items.SLIME_BALL) >= 4;
            case 9 -> st.count("tp") >= 80;
            case 45 -> st.count("secrets") >= 1
                    && count(p, net.minecraft.world.item.Items.AMETHYST_SHARD) >= 6;
            // all three puzzles of some non-town world solved
            case 6 -> data.worlds(p.getUUID()).stream().anyMatch(w -> !w.town() && (w.solved() & 7) == 7);
            default -> st.count("wins") >= 1 && count(p, net.minecraft.world.item.Items.BOOK) >= 1;
        };
    }

    static boolean recruit(ServerPlayer p, int role) {
        SoulboundState data = SoulboundState.get(p.level().getServer());
        if (data.player(p.getUUID()).recruited().contains(role)) {
            Soulbound.say(p, "Already recruited. Choose Follow to take them with you.");
            return false;
        }
        // questReady has already checked the counts, so the consume calls below cannot fall short.
        if (!SoulboundRules.recruitable(role) || !questReady(p, role)) {
            Soulbound.say(p, "First SPARE " + AdventureCatalog.name(role) + ", then: " + SoulboundRules.quest(role));
            return false;
        }
        // Role 38 reaches the default quest in questReady and pays its book here. Roles 39, 9 and
        // 6 have quests built on counters or worlds only, so they pay nothing.
        switch (role) {
            case 7 -> { consume(p, net.minecraft.world.item.Items.BREAD, 3);
                consume(p, net.minecraft.world.item.Items.COOKIE, 3); }
            case 40 -> consume(p, net.minecraft.world.item.Items.SWEET_BERRIES, 4);
            case 41 -> consume(p, net.minecraft.world.item.Items.SNOWBALL, 4);
            case 42 -> consume(p, net.minecraft.world.item.Items.SLIME_BALL, 4);
            case 45 -> consume(p, net.minecraft.world.item.Items.AMETHYST_SHARD, 6);
            case 38 -> consume(p, net.minecraft.world.item.Items.BOOK, 1);
            default -> {
            }
        }
        boolean ok = data.recruit(p.getUUID(), role);
        if (ok) {
            Soulbound.say(p, AdventureCatalog.name(role) + " joins your roster! Up to three companions can follow you.");
            talk(p, role);
        }
        return ok;
    }

    /**
     * Each text mirrors the matching check in registerHome.
     */
    static String homeNeeds(int role) {
        return switch (role) {
            case 7 -> "1 furnace,1 crafting table and3 hay blocks";
            case 39 -> "1 smithing table and6 logs";
            case 40 -> "1 bed and4 flowers";
            case 41 -> "4 flowers and6 snow blocks";
            case 42 -> "4 iron blocks and2 redstone blocks";
            case 9 -> "4 note blocks and2 redstone lamps";
            case 45 -> "1 loom and8 wool blocks";
            case 6 -> "2 target blocks and6 fences";
            default -> "4 bookshelves and1 lectern";
        };
    }

    static boolean registerHome(ServerPlayer p, int role) {
        SoulboundState data = SoulboundState.get(p.level().getServer());
        SoulboundState.Player st = data.player(p.getUUID());
        SoulboundState.World world = SoulboundWorlds.visiting(p);
        // Only the owner of the town being visited may register, only for a recruited role, and
        // not during a battle.
        if (!SoulboundWorlds.inside(p) || world == null || !world.town()
                || !world.owner().equals(p.getUUID().toString())
                || !st.recruited().contains(role) || SoulboundBattles.busy(p)) return false;
        BlockPos c = SoulboundWorlds.center(world.id());
        // Rejects standing within 6 blocks of the world centre on both x and z.
        if (Math.abs(p.getX() - c.getX()) < 6 && Math.abs(p.getZ() - c.getZ()) < 6) {
            Soulbound.say(p, "Build outside the central SAVE plaza."); return false;
        }
        // count block ids in the area around the player
        Map<String, Integer> counts = new HashMap<>();
        BlockPos at = p.blockPosition();
        // Scans 13×13 columns from the player's feet up 7 blocks, 1183 positions, counting blocks
        // by registry path without namespace.
        for (int x = -6; x <= 6; x++) for (int y = 0; y < 7; y++) for (int z = -6; z <= 6; z++) {
            String id = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                    .getKey(p.level().getBlockState(at.offset(x, y, z)).getBlock()).getPath();
            counts.merge(id, 1, Integer::sum);
        }
        java.util.function.Predicate<String> has = k -> counts.getOrDefault(k, 0) > 0;
        // Suffix and name groups let any wood, colour or flower variant count toward a single
        // requirement.
        int fences = counts.entrySet().stream().filter(e -> e.getKey().endsWith("_fence"))
                .mapToInt(Map.Entry::getValue).sum();
        int flowers = counts.entrySet().stream().filter(e -> e.getKey().contains("tulip")
                || Set.of("poppy", "dandelion", "allium", "blue_orchid", "oxeye_daisy",
                        "azure_bluet", "lily_of_the_valley", "cornflower").contains(e.getKey()))
                .mapToInt(Map.Entry::getValue).sum();
        int beds = counts.entrySet().stream().filter(e -> e.getKey().endsWith("_bed")).mapToInt(Map.Entry::getValue).sum();
        int logs = counts.entrySet().stream().filter(e -> e.getKey().endsWith("_log")).mapToInt(Map.Entry::getValue).sum();
        int wool = counts.entrySet().stream().filter(e -> e.getKey().endsWith("_wool")).mapToInt(Map.Entry::getValue).sum();
        boolean valid = switch (role) {
            case 6 -> counts.getOrDefault("target", 0) >= 2 && fences >= 6;
            case 7 -> has.test("furnace") && has.test("crafting_table")
                    && counts.getOrDefault("hay_block", 0) >= 3;
            case 9 -> counts.getOrDefault("note_block", 0) >= 4
                    && counts.getOrDefault("redstone_lamp", 0) >= 2;
            case 39 -> has.test("smithing_table") && logs >= 6;
            case 40 -> beds >= 1 && flowers >= 4;
            case 41 -> flowers >= 4 && counts.getOrDefault("snow_block", 0) >= 6;
            case 42 -> counts.getOrDefault("iron_block", 0) >= 4
                    && counts.getOrDefault("redstone_block", 0) >= 2;
            case 45 -> has.test("loom") && wool >= 8;
            default -> counts.getOrDefault("bookshelf", 0) >= 4 && has.test("lectern");
        };
        if (!valid) {
            Soulbound.say(p, "This job needs nearby: " + homeNeeds(role));
            return false;
        }
        // Read before data.home stores the position, so the 5/5 award is paid only on a role's
        // first registration.
        boolean first = !st.homes().containsKey("" + role);
        data.home(p.getUUID(), role, at.asLong());
        if (first) data.award(p.getUUID(), Soulbound.role(p), 5, 5);
        // Dropping the live resident lets the next tick pass respawn it at the newly stored home
        // position.
        AdventureBossEntity actor = ACTORS.remove(key(p.getUUID(), role, true));
        if (actor != null) actor.discard();
        Soulbound.say(p, SoulboundRules.JOBS[SoulboundRules.recruitIndex(role)]
                + " registered. Your own blocks make this building functional.");
        return true;
    }

    static boolean job(ServerPlayer p, int role) {
        SoulboundState data = SoulboundState.get(p.level().getServer());
        SoulboundState.Player st = data.player(p.getUUID());
        if (!st.homes().containsKey("" + role) || !inOwnTown(p)) return false;
        if (role == 6) return academy(p);
        // Game days are counted from 1. For example, time 50000 gives 50000/24000 = 2, so day 3.
        // The 999999 cap keeps the int cast from overflowing.
        int day = (int) Math.min(999999L, p.level().getServer().overworld().getGameTime() / 24000L) + 1;
        String key = "jobDay" + role;
        // jobDay<role> holds the last day claimed, so a second claim on the same day is refused.
        if (st.count(key) >= day) {
            Soulbound.say(p, "Today's town job reward has been collected."); return false;
        }
        boolean supplied = switch (role) {
            case 7 -> count(p, net.minecraft.world.item.Items.WHEAT) >= 3
                    && count(p, net.minecraft.world.item.Items.SUGAR) >= 1;
            case 40 -> count(p, net.minecraft.world.item.Items.SWEET_BERRIES) >= 1;
            case 39 -> count(p, net.minecraft.world.item.Items.IRON_INGOT) >= 2;
            case 41 -> count(p, net.minecraft.world.item.Items.SNOWBALL) >= 4;
            case 42 -> count(p, net.minecraft.world.item.Items.COAL) >= 4;
            case 45 -> count(p, SoulboundItems.SHARD) >= 1;
            // Role 9 needs 20 TP earned since the stageTP snapshot. For example, tp 130 with
            // stageTP 100 qualifies, and paying raises stageTP by 30 to 130.
            case 9 -> st.count("tp") >= st.count("stageTP") + 20;
            default -> count(p, net.minecraft.world.item.Items.BOOK) >= 1;
        };
        if (!supplied) { Soulbound.say(p, jobNeeds(role)); return false; }
        switch (role) {
            case 7 -> { consume(p, net.minecraft.world.item.Items.WHEAT, 3);
                consume(p, net.minecraft.world.item.Items.SUGAR, 1); }
            case 40 -> consume(p, net.minecraft.world.item.Items.SWEET_BERRIES, 1);
            case 39 -> consume(p, net.minecraft.world.item.Items.IRON_INGOT, 2);
            case 41 -> consume(p, net.minecraft.world.item.Items.SNOWBALL, 4);
            case 42 -> consume(p, net.minecraft.world.item.Items.COAL, 4);
            case 45 -> consume(p, SoulboundItems.SHARD, 1);
            case 9 -> data.count(p.getUUID(), "stageTP", st.count("tp") - st.count("stageTP"));
            default -> consume(p, net.minecraft.world.item.Items.BOOK, 1);
        }
        // Passes the difference so the stored day counter ends equal to today.
        data.count(p.getUUID(), key, day - st.count(key));
        data.award(p.getUUID(), Soulbound.role(p), 3, 3);
        if (role == 7) AdventureBattles.give(p, new ItemStack(SoulboundItems.CANDY, 2));
        else if (role == 45) AdventureBattles.give(p, new ItemStack(SoulboundItems.SHARD));
        else if (role == 40) p.heal(4);
        Soulbound.say(p, "Town job complete:3 coins and3 character XP.");
        return true;
    }

    static boolean buy(ServerPlayer p, int kind) {
        SoulboundState data = SoulboundState.get(p.level().getServer());
        SoulboundState.Player st = data.player(p.getUUID());
        if (!inOwnTown(p)) { Soulbound.say(p, "Visit your Castle Town shops first."); return false; }
        // Kind 0 sells 2 candy for 2 coins and needs role 7's home. Kind 1 sells a shard for 4 and
        // needs role 45's home. Any other kind sells an experience bottle for 6 and needs role 9's
        // home.
        int role = kind == 0 ? 7 : kind == 1 ? 45 : 9;
        if (!st.homes().containsKey("" + role)) {
            Soulbound.say(p, "Build and register " + SoulboundRules.JOBS[SoulboundRules.recruitIndex(role)] + " first.");
            return false;
        }
        if (!data.spend(p.getUUID(), kind == 0 ? 2 : kind == 1 ? 4 : 6)) return false;
        AdventureBattles.give(p, new ItemStack(kind == 0 ? SoulboundItems.CANDY
                : kind == 1 ? SoulboundItems.SHARD : net.minecraft.world.item.Items.EXPERIENCE_BOTTLE,
                kind == 0 ? 2 : 1));
        return true;
    }

    static boolean buyWorld(ServerPlayer p) {
        SoulboundState.World w = SoulboundWorlds.visiting(p);
        // Sells one candy for 2 coins, only inside a non-town world the player is allowed in.
        if (!SoulboundWorlds.inside(p) || w == null || w.town() || !SoulboundWorlds.allowed(p, w)) return false;
        SoulboundState data = SoulboundState.get(p.level().getServer());
        if (!data.spend(p.getUUID(), 2)) {
            Soulbound.say(p, "Find a secret or solve a puzzle to earn town coins."); return false;
        }
        AdventureBattles.give(p, new ItemStack(SoulboundItems.CANDY));
        return true;
    }

    static boolean inOwnTown(ServerPlayer p) {
        SoulboundState.World w = SoulboundWorlds.visiting(p);
        // Uses the same town-ownership test as tick and registerHome.
        return SoulboundWorlds.inside(p) && w != null && w.town()
                && w.owner().equals(p.getUUID().toString());
    }

    static String jobNeeds(int role) {
        return switch (role) {
            case 7 -> "Bring three wheat and one sugar for today's baking.";
            case 40 -> "Bring one sweet berry for a healing tea.";
            case 39 -> "Bring two iron ingots for training-yard repairs.";
            case 41 -> "Bring four snowballs for the winter garden.";
            case 42 -> "Bring four coal for the garage.";
            case 45 -> "Bring an echo shard for today's stitching.";
            case 9 -> "Earn twenty more TP in a battle for the stage performance.";
            case 6 -> "Complete Papyrus' bone-jump course.";
            default -> "Bring a book for the quiet study.";
        };
    }

    private static boolean academy(ServerPlayer p) {
        // Checks the day counter but does not record it. The claim is written only in
        // finishAcademy, so a failed or abandoned run can be retried the same day.
        if (!Soulbound.free(p)) return false;
        SoulboundState data = SoulboundState.get(p.level().getServer());
        int day = (int) Math.min(999999L, p.level().getServer().overworld().getGameTime() / 24000L) + 1;
        if (data.player(p.getUUID()).count("jobDay6") >= day) {
            Soulbound.say(p, "Today's academy reward is already collected; you may practice again tomorrow.");
            return false;
        }
        java.util.ArrayList<BattleDesign.Cue> cues = new java.util.ArrayList<>();
        // Four cues whose first argument steps by 45 (18, 63, 108, 153), plus one longer cue, make
        // up the course.
        for (int i = 0; i < 4; i++) cues.add(new BattleDesign.Cue(18 + i * 45, 60, 1, 0, 0,
                -0.12F, 0.88F, 0.032F, 0, 0.035F, 18, 0));
        cues.add(new BattleDesign.Cue(18, 200, 1, 7, 0, 0.5F, 0.64F, 0.24F, 0.03F, 0.025F, 18, 0));
        BattleDesign d = new BattleDesign("Papyrus Academy", 2, 260, cues);
        if (!d.valid() || !SoulboundBattles.play(p, d)) return false;
        // Marks the started session with role 6.
        SoulboundBattles.of(p).jobRole = 6;
        return true;
    }

    static void finishAcademy(ServerPlayer p, int hits) {
        SoulboundState data = SoulboundState.get(p.level().getServer());
        int day = (int) Math.min(999999L, p.level().getServer().overworld().getGameTime() / 24000L) + 1;
        SoulboundState.Player st = data.player(p.getUUID());
        // Rechecks the day so repeated calls pay out only once per day.
        if (st.count("jobDay6") >= day) return;
        data.count(p.getUUID(), "jobDay6", day - st.count("jobDay6"));
        // A run with zero hits doubles the first award amount from 4 to 8; the second stays 3.
        data.award(p.getUUID(), Soulbound.role(p), hits == 0 ? 8 : 4, 3);
        Soulbound.say(p, "ACADEMY COMPLETE — " + hits + " hits. Papyrus is delighted!");
    }

    /**
     * Releases only the effects and cast timer. Map entries for the entity are left for tick to
     * prune.
     */
    static void removed(AdventureBossEntity b) {
        AdventureEffects fx = EFFECTS.remove(b.getUUID());
        if (fx != null) fx.clear();
        CAST.remove(b.getUUID());
    }

    static void clear() {
        // Discards from copies of each map's values, so nothing a discard triggers can disturb the
        // iteration before the maps are emptied.
        for (AdventureBossEntity b : List.copyOf(RESIDENTS.values())) b.discard();
        RESIDENTS.clear();
        for (AdventureBossEntity b : List.copyOf(GUARDIANS.values())) b.discard();
        GUARDIANS.clear();
        for (AdventureBossEntity a : List.copyOf(ACTORS.values())) a.discard();
        ACTORS.clear();
        EFFECTS.values().forEach(AdventureEffects::clear);
        EFFECTS.clear();
        CAST.clear();
        GUARD.clear();
    }
}
