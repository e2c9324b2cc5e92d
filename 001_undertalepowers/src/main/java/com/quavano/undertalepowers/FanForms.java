/*
 * Manages fan-role form changes: a Last Breath revival for role 47 that advances its phase instead
 * of dying, and a route switch between phases 0 and 1 for other multi-phase roles. Role and phase
 * live in RoleState. Revival end, route end and switch cooldown are absolute server-tick deadlines
 * kept in three in-memory maps keyed by UUID. tick derives sounds and particles from the remaining
 * time, and each change is broadcast to clients that accept MonsterFormPayload.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.MonsterFormPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;

public final class FanForms {
    /**
     * Cooldown in ticks between route switches.
     */
    public static final int TRANSITION = 120;
    /**
     * Each map holds the server tick at which its state ends; a missing entry reads as 0, which
     * means ended.
     */
    private static final Map<UUID, Integer> REVIVING = new HashMap<>();
    private static final Map<UUID, Integer> MODE_NEXT = new HashMap<>();
    private static final Map<UUID, Integer> ROUTE_END = new HashMap<>();

    private FanForms() {
    }

    private static RoleState state(ServerPlayer player) {
        return RoleState.get(player.level().getServer());
    }

    public static int phase(ServerPlayer player) {
        return state(player).fanPhase(player.getUUID());
    }

    private static boolean reviving(ServerPlayer player) {
        return player.level().getServer().getTickCount() < REVIVING.getOrDefault(player.getUUID(), 0);
    }

    public static boolean transitioning(ServerPlayer player) {
        return reviving(player) || player.level().getServer().getTickCount()
                < ROUTE_END.getOrDefault(player.getUUID(), 0);
    }

    public static int remaining(ServerPlayer player) {
        // The later of the two deadlines minus now, never below 0.
        return Math.max(0, Math.max(REVIVING.getOrDefault(player.getUUID(), 0),
                ROUTE_END.getOrDefault(player.getUUID(), 0))
                - player.level().getServer().getTickCount());
    }

    public static void initialize() {
        // Returning false cancels the death.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            if (!(entity instanceof ServerPlayer player) || source.is(DamageTypes.GENERIC_KILL)
                    || state(player).role(player.getUUID()) != 47) {
                return true;
            }
            int current = phase(player);
            // Only phases 0 and 1 revive, so a player gets at most two revivals; if RoleState
            // rejects the new phase, death proceeds.
            if (current < 0 || current >= 2 || !state(player).fanPhase(player.getUUID(), current + 1)) {
                return true;
            }
            int ticks = LastBreathSequence.duration(current + 1);
            REVIVING.put(player.getUUID(), player.level().getServer().getTickCount() + ticks);
            CharacterEntrances.cancel(player);
            // Runs before setHealth, so the refill uses the max health this call leaves in place.
            MonsterScale.health(player);
            player.setHealth(player.getMaxHealth());
            player.clearFire();
            player.resetFallDistance();
            player.setAirSupply(player.getMaxAirSupply());
            player.setTicksFrozen(0);
            player.removeEffect(MobEffects.POISON);
            player.removeEffect(MobEffects.WITHER);
            BossAbilities.refresh(player);
            broadcast(player, ticks);
            player.sendSystemMessage(Component.literal("LAST BREATH | "
                    + FanKit.LAST_BREATH.phaseLabel(current + 1)));
            return false;
        });
        // The player takes no damage during the revival window, except GENERIC_KILL.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> !(entity instanceof ServerPlayer player)
                || source.is(DamageTypes.GENERIC_KILL) || !reviving(player));
    }

    public static boolean switchRoute(ServerPlayer player) {
        FanKit kit = FanKit.of(state(player).role(player.getUUID()));
        int tick = player.level().getServer().getTickCount();
        // fanPhase is the last check, so the phase changes only when every other check passes; it
        // toggles phase 0 to 1 and any other phase to 0.
        if (kit == null || kit.maxPhase() < 1 || kit.role == 47 || transitioning(player)
                || BossAttacks.casting(player.getUUID()) || tick < MODE_NEXT.getOrDefault(player.getUUID(), 0)
                || !state(player).fanPhase(player.getUUID(), phase(player) == 0 ? 1 : 0)) {
            return false;
        }
        int ticks = FanRouteSequence.duration(kit.role);
        // The cooldown always runs 120 ticks from now, separate from the route's own duration.
        MODE_NEXT.put(player.getUUID(), tick + TRANSITION);
        ROUTE_END.put(player.getUUID(), tick + ticks);
        CharacterEntrances.cancel(player);
        BossAttacks.clear(player.getUUID());
        broadcast(player, ticks);
        // Reads the phase after the toggle, so the message shows the new phase.
        player.sendSystemMessage(Component.literal(kit.label + " | " + kit.phaseLabel(phase(player))));
        return true;
    }

    public static void refresh(ServerPlayer player) {
        if (FanKit.of(state(player).role(player.getUUID())) == null) {
            forget(player.getUUID());
        }
    }

    public static void tick(ServerPlayer player) {
        // Drops all timers first if the role no longer has a fan kit.
        refresh(player);
        int current = phase(player);
        int role = state(player).role(player.getUUID());
        if (role == 47 && reviving(player)) {
            transitionSound(player.level(), player.blockPosition(), current, remaining(player));
        }
        if (FanRouteSequence.supports(role) && transitioning(player)) {
            routeSound(player.level(), player.blockPosition(), role, current, remaining(player));
        }
        // Every 8 ticks, role 47 emits 2 dust particles whose colour depends on the phase.
        if (role == 47 && current > 0 && player.tickCount % 8 == 0) {
            player.level().sendParticles(new DustParticleOptions(current == 1 ? 0xF06474 : 0xC0DDFF, 0.6F),
                    player.getX(), player.getY() + 1, player.getZ(), 2, 0.3, 0.4, 0.3, 0);
        }
    }

    static void routeSound(ServerLevel level, BlockPos origin, int role, int mode, int remaining) {
        // Rebuilds the sequence age from the remaining ticks; with a 60-tick route and 48
        // remaining, age 12 plays the cast sound, and the release sound comes at age 32, 38 or 36
        // depending on role.
        int age = FanRouteSequence.duration(role) - remaining;
        int release = role == 48 ? 32 : role == 49 ? 38 : 36;
        SoundEvent sound = age == 12 ? SoundEvents.EVOKER_CAST_SPELL
                : age == release ? role == 50 ? SoundEvents.PLAYER_ATTACK_SWEEP : SoundEvents.IRON_GOLEM_ATTACK
                : null;
        if (sound != null) {
            level.playSound(null, origin, sound, SoundSource.PLAYERS, 0.3F, mode == 1 ? 1.15F : 0.8F);
        }
    }

    static void transitionSound(ServerLevel level, BlockPos origin, int phase, int remaining) {
        int age = LastBreathSequence.duration(phase) - remaining;
        // Phase 1 cues play at ages 8, 48 and 82, and other phases at ages 24, 56 and 104.
        SoundEvent sound = phase == 1 ? age == 8 ? SoundEvents.SKELETON_HURT
                : age == 48 ? SoundEvents.SKELETON_STEP : age == 82 ? SoundEvents.EVOKER_CAST_SPELL : null
                : age == 24 ? SoundEvents.ENDERMAN_AMBIENT : age == 56 ? SoundEvents.EVOKER_CAST_SPELL
                : age == 104 ? SoundEvents.ENDERMAN_TELEPORT : null;
        if (sound != null) {
            level.playSound(null, origin, sound, SoundSource.PLAYERS, 0.32F, phase == 1 ? 0.9F : 0.65F);
        }
    }

    public static void respawn(ServerPlayer player, boolean alive) {
        // Timers are always dropped; the phase is reset only when alive is false.
        forget(player.getUUID());
        if (!alive) {
            state(player).resetFanPhase(player.getUUID());
        }
    }

    public static void forget(UUID player) {
        REVIVING.remove(player);
        MODE_NEXT.remove(player);
        ROUTE_END.remove(player);
    }

    public static void clear() {
        REVIVING.clear();
        MODE_NEXT.clear();
        ROUTE_END.clear();
    }

    private static void broadcast(ServerPlayer player, int ticks) {
        for (ServerPlayer receiver : PlayerLookup.all(player.level().getServer())) {
            send(receiver, player, ticks);
        }
    }

    public static void send(ServerPlayer receiver, ServerPlayer player) {
        // Gives a newly informed client the time still left, or 0 if nothing is running.
        send(receiver, player, remaining(player));
    }

    private static void send(ServerPlayer receiver, ServerPlayer player, int remaining) {
        int role = state(player).role(player.getUUID());
        // Sent only for fan-kit roles and only to clients registered for the payload.
        if (FanKit.of(role) != null && ServerPlayNetworking.canSend(receiver, MonsterFormPayload.TYPE)) {
            ServerPlayNetworking.send(receiver, new MonsterFormPayload(player.getGameProfile().name(),
                    role, phase(player), remaining, -1));
        }
    }
}
