/*
 * Runs server-side soul-arena rounds in which a target (and, for non-player targets, the casting
 * player as observer) is frozen in place while a simulated heart dodges hazards, and hazards that
 * reach the heart become real damage. Rounds start through cast, npcTick or begin, are kept in
 * ACTIVE under an increasing serial, and are advanced once per server tick by Round.tick until
 * finish closes them. Client button input arrives as ArenaInputPayload and is matched to a round
 * by serial, while snapshots go out every second tick and once more on close. A damage hook
 * shields each round's frozen bodies from everything except the hits the round applies itself, and
 * connection and lifecycle events cancel rounds so frozen entities are restored.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.ArenaBattlePayload;
import com.quavano.undertalepowers.network.ArenaInputPayload;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server-authoritative dispatcher and lifecycle owner for modern combat rounds. */
public final class CombatArenas {
    /**
     * Insertion-ordered, so ticking, the damage hook and of() visit rounds in the order they
     * started.
     */
    private static final Map<Long, Round> ACTIVE = new LinkedHashMap<>();
    /**
     * Pre-incremented in begin, so the first round gets 1; clear() never resets it, so a stale
     * client serial cannot match a newer round in the same process.
     */
    private static long serial;

    private CombatArenas() {}

    /**
     * True if the player is in a soulbound battle or is attacker, target or observer of any arena
     * round.
     */
    public static boolean busy(ServerPlayer player) {
        return SoulboundBattles.busy(player)
            || ACTIVE.values().stream().anyMatch(r -> r.involves(player.getUUID()));
    }

    /** Returns the arena round involving the player; soulbound battles are not included. */
    static Round of(ServerPlayer player) {
        // Linear scan that returns the earliest-started matching round, or null if there is none.
        return ACTIVE.values().stream().filter(r -> r.involves(player.getUUID())).findFirst().orElse(null);
    }

    public static void cancel(ServerPlayer player) {
        cancelEntity(player.getUUID());
    }

    static void cancelEntity(UUID id) {
        // Iterates over a copy because finish removes the round from ACTIVE, which would break
        // iteration over the live view.
        for (Round round : List.copyOf(ACTIVE.values())) if (round.involves(id)) round.finish();
    }

    private static void clear() {
        for (Round round : List.copyOf(ACTIVE.values())) round.finish();
        // finish already removes each round; the clear also drops any entry whose key no longer
        // maps to that same round.
        ACTIVE.clear();
    }

    public static void initialize() {
        PayloadTypeRegistry.clientboundPlay().register(ArenaBattlePayload.TYPE, ArenaBattlePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ArenaInputPayload.TYPE, ArenaInputPayload.CODEC);
        // The boolean result of input is discarded, so a rejected packet is simply dropped.
        ServerPlayNetworking.registerGlobalReceiver(ArenaInputPayload.TYPE,
            (packet, context) -> input(context.player(), packet));

        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> {
            // Bare "rework" flips the stored legacy flag; "on" means legacy combat and "off" means
            // arenas.
            dispatcher.register(Commands.literal("pre")
                .then(Commands.literal("rework")
                    .executes(c -> mode(c.getSource().getPlayerOrException(),
                        !CombatModes.legacy(c.getSource().getPlayerOrException())))
                    .then(Commands.literal("on")
                        .executes(c -> mode(c.getSource().getPlayerOrException(), true)))
                    .then(Commands.literal("off")
                        .executes(c -> mode(c.getSource().getPlayerOrException(), false))))
                .then(Commands.literal("status").executes(c -> {
                    var player = c.getSource().getPlayerOrException();
                    player.sendSystemMessage(Component.literal(CombatModes.legacy(player)
                        ? "PRE-REWORK: original Minecraft combat."
                        : "REWORK: Undertale / Deltarune soul arenas."));
                    return 1;
                })));
        });

        // Rounds hold the old player instance, so on respawn the old one is used to find and end
        // them.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, s) -> cancel(handler.getPlayer()));
        ServerPlayerEvents.AFTER_RESPAWN.register((old, p, alive) -> cancel(old));
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Kill damage always passes, so frozen bodies can still be removed by /kill.
            if (source.is(DamageTypes.GENERIC_KILL)) return true;
            // Only the first round protecting the entity decides: damage passes only while that
            // round is applying its own hit to its target, so an observer never takes damage and a
            // target takes no other damage.
            for (Round round : ACTIVE.values()) if (round.protectedBody(entity))
                return round.applyingDamage && entity == round.target;
            return true;
        });
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            // Copied because tick may finish a round and remove it mid-loop.
            for (Round round : List.copyOf(ACTIVE.values())) if (round.level.getServer() == s) round.tick();
        });
        // Finishing rounds at start and stop restores gravity and AI on entities that were frozen
        // when an integrated server shuts down.
        ServerLifecycleEvents.SERVER_STARTING.register(s -> clear());
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> clear());
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> clear());
    }

    static int mode(ServerPlayer player, boolean legacy) {
        // Cancels first so a player never stays in a round started under the other mode.
        cancel(player);
        CombatModes.set(player, legacy);
        player.sendSystemMessage(Component.literal(legacy
            ? "PRE-REWORK ON - original world attacks. /pre rework returns to soul arenas."
            : "PRE-REWORK OFF - soul arenas enabled. /pre rework restores original attacks."));
        return 1;
    }

    /**
     * Returns -1 when the arena path does not apply, 0 when it applies but fails (with a message),
     * and 1 when a round starts.
     */
    static int cast(ServerPlayer player, int role, int ability) {
        if (CombatModes.legacy(player) || !ArenaCatalog.offensive(role, ability)) return -1;
        if (busy(player)) {
            player.sendSystemMessage(Component.literal("Finish the current soul round first."), true);
            return 0;
        }
        // Reach is 2 blocks for role 3 ability 7, 5 for role 4 ability 0, and otherwise 18. The
        // message below repeats these numbers, so the two must change together.
        LivingEntity target = acquire(player, role == 3 && ability == 7 ? 2.0 :
            (role == 4 && ability == 0 ? 5.0 : 18.0));
        if (target == null) {
            player.sendSystemMessage(Component.literal("Aim at a visible enemy within "
                + (role == 3 && ability == 7 ? "2" : role == 4 && ability == 0 ? "5" : "18") + " blocks."), true);
            return 0;
        }
        if (ACTIVE.values().stream().anyMatch(r -> r.involves(target.getUUID()))
                || target instanceof ServerPlayer other && (SoulBattles.active(other)
                || Teamwork.active(other.getUUID()))) {
            player.sendSystemMessage(Component.literal(
                "That enemy is already in a soul round or teamwork move."), true);
            return 0;
        }
        // A player target must be in arena mode and able to receive arena packets, otherwise the
        // arena path declines.
        if (target instanceof ServerPlayer other && (CombatModes.legacy(other)
                || !ServerPlayNetworking.canSend(other, ArenaBattlePayload.TYPE))) return -1;
        // A non-player target needs the caster's client, since the caster becomes the observer; if
        // neither holds, the install hint is sent.
        if (target instanceof ServerPlayer || ServerPlayNetworking.canSend(player, ArenaBattlePayload.TYPE)) {
            // Role 12 ability 4 takes its phase from the caster's current soul; every other
            // ability takes the caster's highest progress value.
            int phase = role == 12 && ability == 4 ? OmegaSouls.soul(player).ordinal() : phase(player);
            // The immunity roll is made once per round, and only for role 3 ability 7. A true
            // result makes tick skip every hit.
            boolean immune = role == 3 && ability == 7 && JaronaImmunity.get(player.level().getServer())
                .resolve(target.getUUID(), player.getRandom().nextFloat());
            return begin(player, target, role, ability, phase,
                ArenaCatalog.duration(role, ability, phase), immune) ? 1 : 0;
        }
        player.sendSystemMessage(Component.literal(
            "Install this mod on your client, or use /pre rework for world attacks."));
        return 0;
    }

    /**
     * Takes the largest of five progress counters, e.g. fanPhase 2, sansLife 0 and undyneForm 3
     * give 3. A player with no entry gets 0.
     */
    static int phase(ServerPlayer player) {
        var entry = RoleState.get(player.level().getServer()).entry(player.getUUID());
        if (entry == null) return 0;
        return Math.max(Math.max(entry.fanPhase(), entry.sansLife()),
            Math.max(entry.undyneForm(), Math.max(entry.floweryForm(), entry.asrielForm())));
    }

    /**
     * Casts a ray from the eye along the look direction, clipped by AttackGeometry, then picks the
     * valid entity whose inflated box the ray enters nearest the eye.
     */
    private static LivingEntity acquire(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 range_end = AttackGeometry.clip(player, eye, eye.add(player.getLookAngle().normalize().scale(range + player.getEyeHeight())));
        LivingEntity best = null;
        double score = Double.POSITIVE_INFINITY;
        for (LivingEntity entity : player.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, range_end).inflate(1.2))) {
            if (entity == player || !entity.isAlive() || entity.isSpectator() || Allies.friendly(player, entity)
                    || !player.hasLineOfSight(entity) || player.distanceToSqr(entity) > range * range + 1) continue;
            if (entity instanceof Player other && (!player.level().isPvpAllowed()
                    || !player.canHarmPlayer(other))) continue;
            // Resident bosses, and bosses whose battle the player is not in, cannot be targeted.
            if (entity instanceof AdventureBossEntity boss && (boss.resident()
                    || !AdventureBattles.participant(boss, player))) continue;

            AABB box = entity.getBoundingBox().inflate(0.35);
            var hit = box.clip(eye, range_end);
            // If the eye sits inside the box, clip finds nothing and the distance is taken as
            // zero, so a point-blank entity always wins.
            if (hit.isEmpty() && !box.contains(eye)) continue;
            double distance = eye.distanceToSqr(hit.orElse(eye));
            if (distance < score) {
                best = entity; score = distance;
            }
        }
        return best;
    }

    /**
     * Duration is clamped to 50..240 ticks, e.g. 300 becomes 240. The attacker's existing rounds
     * are only checked for players, so one mob or boss can run rounds against several targets at
     * once.
     */
    static boolean begin(LivingEntity attacker, LivingEntity target, int role, int ability,
                         int phase, int duration, boolean immune) {
        if ((attacker instanceof ServerPlayer sp && SoulboundBattles.busy(sp))
                || (target instanceof ServerPlayer tp && SoulboundBattles.busy(tp))) return false;
        if (!ArenaCatalog.valid(role, ability) || !attacker.isAlive() || !target.isAlive()
                || attacker == target || attacker.level() != target.level()
                || !(attacker.level() instanceof ServerLevel level)
                || ACTIVE.values().stream().anyMatch(r ->
                    r.involves(target.getUUID()) || attacker instanceof ServerPlayer && r.involves(attacker.getUUID())))
            return false;
        if (target instanceof ServerPlayer player && (SoulBattles.active(player)
            || Teamwork.active(player.getUUID()))) return false;
        if (attacker instanceof ServerPlayer player && (SoulBattles.active(player)
            || Teamwork.active(player.getUUID()))) return false;
        Round round = new Round(level, attacker, target, role, ability, phase,
            Math.clamp(duration, 50, 240), immune, ++serial);
        // The round is stored before the opening snapshot so that input arriving for its serial
        // can be matched.
        ACTIVE.put(round.serial, round);
        round.send(false);
        return true;
    }

    static boolean npcTick(AdventureBossEntity boss, AdventureBattles.Battle battle) {
        // Returns true when a soulbound battle takes over, and false for role 1. Otherwise returns
        // false if any player is in legacy mode or lacks the client payload.
        if (SoulboundBattles.startNpc(boss, battle)) return true;
        if (boss.role() == 1) return false;
        boolean old = false;
        for (ServerPlayer player : battle.players()) {
            boolean modern = !CombatModes.legacy(player)
                && ServerPlayNetworking.canSend(player, ArenaBattlePayload.TYPE);
            if (!modern) { old = true; continue; }
            // Starting only at attack age 1 gives each boss attack at most one round per free
            // player.
            if (boss.attackAge() == 1 && !busy(player)) {
                int count = ArenaCatalog.count(boss.role());
                if (count == 0) continue;
                // Starts from the wrapped attack index and steps forward to the first offensive
                // ability, e.g. count 4 and index 6 try 2, 3, 0, 1. With no offensive ability the
                // index returns to its start, and begin still checks validity.
                int a = Math.floorMod(boss.attackIndex(), count);
                for (int n = 0; n < count && !ArenaCatalog.offensive(boss.role(), a); n++)
                    a = (a + 1) % count;
                // Role 12 ability 4 uses the attack index mod 6 as its phase, but its duration
                // still uses the boss phase.
                begin(boss, player, boss.role(), a, boss.role() == 12 && a == 4
                    ? Math.floorMod(boss.attackIndex(), 6) : boss.phase(),
                    ArenaCatalog.duration(boss.role(), a, boss.phase()), false);
            }
        }
        return !old;
    }

    static boolean holdsNpcClock(AdventureBossEntity boss, AdventureBattles.Battle battle) {
        // The && binds tighter than ||: true if a soulbound battle exists, or if every player is
        // arena-capable and some round involves the boss.
        return SoulboundBattles.forBoss(boss) != null || battle.players().stream().allMatch(p -> !CombatModes.legacy(p)
            && ServerPlayNetworking.canSend(p, ArenaBattlePayload.TYPE))
            && ACTIVE.values().stream().anyMatch(r -> r.attacker == boss || r.target == boss);
    }

    static boolean input(ServerPlayer player, ArenaInputPayload packet) {
        Round round = ACTIVE.get(packet.serial());
        // The sender must be the target or observer, and buttons must fit 0..63 (0..1023 while
        // soul 7 is active). The sequence must be strictly greater than the last accepted one and
        // at most 1,000,000, which drops replays; the initial -1 lets sequence 0 through.
        if (round == null || (round.target != player && round.observer != player)
                || packet.buttons() < 0 || packet.buttons() > (round.activeSoul() == 7 ? 1023 : 63)
                || packet.sequence() < 0 || packet.sequence() <= round.sequence
                || packet.sequence() > 1_000_000) return false;
        round.sequence = packet.sequence();
        // Button bit 32 asks to leave the round.
        if ((packet.buttons() & 32) != 0) {
            // A target leaving a boss round also flees the adventure battle, while an observer
            // leaving only closes the round.
            if (round.attacker instanceof AdventureBossEntity && round.target == player)
                AdventureBattles.flee(player);
            round.finish();
            return true;
        }
        // An observer's packets can only end the round and never steer the heart.
        if (round.target != player) return false;
        round.flags = packet.buttons();
        // tick clears flags once more than 8 ticks pass without input, so a lost release packet
        // cannot leave a key held.
        round.lastInput = round.level.getGameTime();
        return true;
    }

    /**
     * Holds one round's state. The frozen entities' original gravity and AI are captured at
     * construction so finish can restore them, and tick leashes them to their start positions.
     */
    static final class Round {
        final ServerLevel level; final LivingEntity attacker, target; final ServerPlayer observer;
        /**
         * seed mixes the serial, role and ability, e.g. id 1, role 3, ability 7 gives 31+2103+119
         * = 2253.
         */
        final int role, ability, phase, duration, seed, soul, sourcePhase, targetPhase;
        final long serial; final boolean immune;
        final Vec3 targetStart, observerStart; final boolean targetGravity, observerGravity, mobNoAi;
        final RoleState.Entry attackerEntry, targetEntry;

        SoulBattleMath.Heart heart = SoulBattleMath.Heart.START;
        /**
         * sequence starts at -1 so the first packet may use 0. hits counts applied strikes.
         */
        int age, flags, sequence = -1, hits, aiFlags;
        long lastInput;
        float focusX = .5f, focusY = .75f, otherFocusX = .75f, otherFocusY = .75f;
        final YellowTrail yellowTrail = new YellowTrail();
        /**
         * applyingDamage opens the damage hook for exactly one hurt call. closed makes finish run
         * once and turns off body protection.
         */
        long cleared; boolean applyingDamage, closed;

        Round(ServerLevel level, LivingEntity a, LivingEntity t, int role, int ability, int phase,
              int duration, boolean immune, long id) {
            this.level=level; attacker=a; target=t; this.role=role; this.ability=ability;
            this.phase=phase; this.duration=duration; this.immune=immune; serial=id;
            seed=(int)(id*31+role*701+ability*17); soul=ArenaCatalog.soul(role,ability,phase);
            if (soul==7) heart=SoulBattleMath.Heart.SPLIT_START;
            sourcePhase=a instanceof AdventureBossEntity boss?boss.phase():0;
            targetPhase=t instanceof AdventureBossEntity boss?boss.phase():0;
            // The attacking player observes only non-player targets; in player-versus-player
            // rounds the attacker is neither frozen nor sent snapshots.
            observer=t instanceof ServerPlayer?null:a instanceof ServerPlayer sp?sp:null;
            targetStart=t.position(); observerStart=observer==null?null:observer.position();
            targetGravity=t.isNoGravity(); observerGravity=observer!=null&&observer.isNoGravity();
            mobNoAi=t instanceof Mob m&&m.isNoAi();
            attackerEntry=a instanceof ServerPlayer sp?RoleState.get(level.getServer()).entry(sp.getUUID()):null;
            targetEntry=t instanceof ServerPlayer sp?RoleState.get(level.getServer()).entry(sp.getUUID()):null;
            // lastInput starts now so the idle rule measures from round start.
            lastInput=level.getGameTime(); freeze(t); if(observer!=null)freeze(observer);
            if(a instanceof ServerPlayer sp){BossAttacks.clear(sp.getUUID()); CharacterEntrances.cancel(sp);}
            if(t instanceof ServerPlayer sp) CharacterEntrances.cancel(sp);
        }

        void freeze(LivingEntity e){e.setNoGravity(true);e.setDeltaMovement(Vec3.ZERO);
            if(e instanceof Mob m){m.setNoAi(true);m.getNavigation().stop();}
            // Stops item use and closes any open container so a frozen player cannot keep
            // interacting.
            if(e instanceof ServerPlayer sp){sp.stopUsingItem();if(sp.containerMenu!=sp.inventoryMenu)sp.closeContainer();}}
        boolean involves(UUID id){return attacker.getUUID().equals(id)||target.getUUID().equals(id)
            ||observer!=null&&observer.getUUID().equals(id);}
        boolean protectedBody(LivingEntity e){return !closed&&(e==target||e==observer);}
        /**
         * Removing by serial and instance leaves any other round under that key alone. Players
         * keep no AI flag to restore, so only gravity and motion are reset for them.
         */
        void finish(){if(closed)return;closed=true;ACTIVE.remove(serial,this);target.setNoGravity(targetGravity);
            target.setDeltaMovement(Vec3.ZERO);if(target instanceof Mob m)m.setNoAi(mobNoAi);
            if(observer!=null){observer.setNoGravity(observerGravity);observer.setDeltaMovement(Vec3.ZERO);}send(true);}

        /**
         * Names are cut to 96 characters to bound the payload size.
         */
        private String name(LivingEntity e){String s=e.getName().getString();return s.substring(0,Math.min(96,s.length()));}
        /**
         * Role 12 ability 5 cycles soul every 35 ticks after an 18-tick lead: ages 0..52 give 0,
         * 53..87 give 1, wrapping after 6.
         */
        int activeSoul(){return role==12&&ability==5?Math.floorMod(Math.max(0,age-18)/35,6):soul;}
        /**
         * A closing snapshot sends role 0. Max health is sent as at least 1.
         */
        ArenaBattlePayload snapshot(boolean close,boolean defender){return new ArenaBattlePayload(serial,close?0:role,
            ability,phase,activeSoul(),age,duration,seed,heart,target.getHealth(),Math.max(1,target.getMaxHealth()),
            focusX,focusY,defender,immune,name(attacker),name(target),cleared,otherFocusX,otherFocusY);}
        /**
         * Only the target snapshot has defender set; entities without the client payload get
         * nothing.
         */
        void send(boolean close){
            if(target instanceof ServerPlayer sp&&ServerPlayNetworking.canSend(sp,ArenaBattlePayload.TYPE))
                ServerPlayNetworking.send(sp,snapshot(close,true));
            if(observer!=null&&ServerPlayNetworking.canSend(observer,ArenaBattlePayload.TYPE))
                ServerPlayNetworking.send(observer,snapshot(close,false));
        }

        void tick(){
            if(closed)return;
            // Ends the round if either side dies, changes level or becomes a spectator, if they
            // drift beyond 32 blocks (1024 squared), if a player's role entry changes, or if a
            // frozen body is more than 4 blocks (16 squared) from its start.
            if(!attacker.isAlive()||!target.isAlive()||attacker.level()!=level||target.level()!=level
                ||target.isSpectator()||attacker.isSpectator()||attacker.distanceToSqr(target)>1024
                ||!sameRole(attacker,attackerEntry)||!sameRole(target,targetEntry)
                ||target.position().distanceToSqr(targetStart)>16
                ||observer!=null&&observer.position().distanceToSqr(observerStart)>16){finish();return;}
            // A boss attacker ends the round when it finishes, transitions, changes phase or loses
            // the player from its battle.
            if(attacker instanceof AdventureBossEntity boss&&(boss.finished||boss.transitionTicks()>0
                ||boss.phase()!=sourcePhase||target instanceof ServerPlayer sp&&!AdventureBattles.participant(boss,sp))){finish();return;}
            if(target instanceof AdventureBossEntity boss&&(boss.finished||boss.transitionTicks()>0
                ||boss.phase()!=targetPhase)){finish();return;}
            // Re-pinning every tick undoes any motion that got through during the tick.
            pin(target,targetStart); if(observer!=null)pin(observer,observerStart);
            if(target instanceof ServerPlayer){if(level.getGameTime()-lastInput>8)flags=0;}else{
                // Non-player targets pick a new AI input every third tick and hold it in between.
                if(age%3==0)aiFlags=chooseAi();flags=aiFlags;}
            int currentSoul=activeSoul();
            if(role==71)cleared=yellowTrail.sample(age,heart.x(),heart.y());
            // Yellow roles step through SoulboundBattles except on soul 4, which uses the arena
            // choreography.
            heart=YellowCatalog.valid(role)&&currentSoul!=4
                ? SoulboundBattles.step(currentSoul,age,heart,flags,YellowPatterns.hazards(role,ability,phase,age,seed,focusX,focusY,cleared))
                : ArenaChoreography.step(role,ability,phase,currentSoul,age,heart,flags);
            int cadence=ArenaChoreography.cycle(role,ability,phase),follow=ArenaChoreography.follow(role,ability,phase);
            // Focus copies the heart at age 12 and then during windows, e.g. cadence 40 and follow
            // 5 track ages 18..22, 58..62 and so on.
            if(age==12||cadence>0&&age>=18&&(age-18)%cadence<follow){
                focusX=heart.x();focusY=heart.y();otherFocusX=heart.otherX();otherFocusY=heart.otherY();}
            var live = YellowCatalog.valid(role)
                ? YellowPatterns.hazards(role,ability,phase,age,seed,focusX,focusY,cleared)
                : ArenaPatterns.hazards(role,ability,phase,age,seed,focusX,focusY,otherFocusX,otherFocusY);
            // Shots from the heart update cleared before the hit check, so a hazard destroyed this
            // tick cannot strike.
            cleared=ArenaTargets.shoot(currentSoul,age,heart,cleared,live);
            // At most one hit per tick, from the first harmful hazard still standing.
            if(!immune)for(var h:live)if(!ArenaTargets.cleared(cleared,h)&&ArenaPatterns.harmful(currentSoul,heart,h)){
                // A training boss records a mistake instead of dealing damage. Zeroing
                // damageCooldownTime keeps invulnerability frames from swallowing the hit, and
                // finally closes the damage gate even if hurt throws.
                heart=SoulBattleMath.struck(heart);hits++;applyingDamage=true;try{
                if(attacker instanceof AdventureBossEntity boss&&boss.training()&&target instanceof ServerPlayer sp)
                    AdventureTraining.mistake(sp);
                else{
                    target.damageCooldownTime=0;
                    target.hurtServer(level,attacker instanceof Player?level.damageSources().indirectMagic(attacker,attacker):
                        level.damageSources().mobAttack(attacker),ArenaCatalog.damage(role,ability,phase));
                }
                }finally{applyingDamage=false;}if(attacker instanceof AdventureBossEntity boss){
                    var battle=AdventureBattles.of(boss);if(battle!=null&&target instanceof ServerPlayer sp)
                        battle.wasHit(sp);} break;}
            // Age advances after the hit check, so ages 0..duration-1 are simulated. The target's
            // death ends the round.
            if(++age>=duration||!target.isAlive()){finish();return;}
            // Snapshots go out on even ages only, halving network traffic.
            if(age%2==0)send(false);
        }

        private void pin(LivingEntity entity, Vec3 at){entity.setDeltaMovement(Vec3.ZERO);entity.setPos(at);
            // Players are also teleported every tenth tick so their client position is corrected.
            if(entity instanceof ServerPlayer sp&&age%10==0)sp.teleportTo(at.x,at.y,at.z);}
        private boolean sameRole(LivingEntity entity,RoleState.Entry expected){
            // Non-players always pass, while a player must still have an equal role entry.
            return !(entity instanceof ServerPlayer sp)||Objects.equals(expected,
                RoleState.get(level.getServer()).entry(sp.getUUID()));}
        /** Simulates each candidate input six ticks ahead and picks the one that best avoids hazards. */
        private int chooseAi(){
            int soul=activeSoul();
            // Candidate button sets depend on the soul; soul 7 draws its set from splitKeys.
            int[] choices=soul==7?ArenaChoreography.splitKeys():soul==4?new int[]{1,2,4,8}:soul==5?new int[]{16,17,18,20,24,21,22,25,26}:new int[]{0,1,2,4,8,5,6,9,10};
            int best=0;double score=Double.NEGATIVE_INFINITY;
            var hazards=YellowCatalog.valid(role)
                ?YellowPatterns.hazards(role,ability,phase,age+6,seed,focusX,focusY,cleared)
                :ArenaPatterns.hazards(role,ability,phase,age+6,seed,focusX,focusY,otherFocusX,otherFocusY);
            for(int choice:choices){SoulBattleMath.Heart h=heart;
                for(int i=0;i<6;i++)h=ArenaChoreography.step(role,ability,phase,soul,age+i,h,choice);
                // Each candidate is penalised for straying from a rest point, e.g. on the default
                // soul a heart at x .7, y .65 scores -0.008.
                double s=soul==7?-Math.abs(h.x()-.25)*.04-Math.abs(h.otherX()-.75)*.04:-Math.abs(h.x()-.5)*.04-Math.abs(h.y()-.65)*.03;
                // Distance to a live hazard adds at most .05*.03 = .0015, while any harmful
                // contact costs 2, so avoiding contact always dominates.
                for(var h2:hazards) if(!h2.warning()&&!ArenaTargets.cleared(cleared,h2)){float d=(float)Math.hypot(h.x()-h2.x(),h.y()-h2.y());s+=Math.min(.05,d)*.03;if(ArenaPatterns.harmful(soul,h,h2))s-=2.0;}
                // A small bonus for repeating the last choice reduces jitter, and the strict
                // comparison keeps the earlier candidate on ties.
                if(choice==aiFlags)s+=.004;if(s>score){score=s;best=choice;}}
            // Soul 5 always has bit 16 set in its result.
            return soul==5?best|16:best;
        }
    }
}
