/*
 * Gives a player a second life: when a player would die and RoleState's advanceAsrielForm accepts,
 * the death is cancelled, the player is healed and buffed, and every online client is sent phase 1
 * with the transition length. TRANSITION_UNTIL holds, per player UUID, the server tick at which
 * that player's transition ends, and during it ALLOW_DAMAGE lets through only GENERIC_KILL damage.
 * Each tick, refresh keeps the max-health and speed modifiers in line with the stored phase, and
 * tick draws a widening particle spiral during the transition and a slower aura afterwards.
 * respawn, forget and clear drop transition entries, and initialize registers the payload type and
 * both event hooks.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.MonsterFormPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public final class AsrielForms {
    /**
     * Length of the damage-proof transition in server ticks; it is also sent to clients and is the
     * divisor for animation progress in tick.
     */
    public static final int TRANSITION_TICKS = 72;
    private static final Identifier SECOND_SPEED = Identifier.fromNamespaceAndPath(
            "undertale_powers", "asriel_second_speed");
    /**
     * Seven RGB colours; each particle pass in tick emits one particle per colour.
     */
    private static final int[] COLORS = {0xFF6677, 0xFFA855, 0xFFE878, 0x8AFFAA, 0x75DCFF, 0xA099FF, 0xEDABFF};
    /**
     * Server tick count at which each player's transition ends. A missing entry reads as 0, so
     * that player counts as not transitioning.
     */
    private static final Map<UUID, Integer> TRANSITION_UNTIL = new HashMap<>();

    private AsrielForms() {
    }

    private static RoleState state(ServerPlayer player) {
        return RoleState.get(player.level().getServer());
    }

    /**
     * Read from the server's RoleState rather than from the player; a value of 1 is what every
     * second-form check tests for.
     */
    public static int phase(ServerPlayer player) {
        return state(player).asrielForm(player.getUUID());
    }

    public static boolean second(ServerPlayer player) {
        return phase(player) == 1;
    }

    public static void initialize() {
        PayloadTypeRegistry.clientboundPlay().register(MonsterFormPayload.TYPE, MonsterFormPayload.CODEC);

        // Returning false cancels the death. Non-players, and players whose form RoleState will
        // not advance, die normally.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, damageSource, damageAmount) -> {
            if (!(entity instanceof ServerPlayer player)) {
                return true;
            }

            RoleState data = state(player);
            if (!data.advanceAsrielForm(player.getUUID())) {
                return true;
            }

            // The health modifier is applied before setHealth, so when the advanced form reads as
            // second, the heal fills the raised maximum that includes the +40 bonus.
            applyHealth(player);
            applyMovement(player.getAttribute(Attributes.MOVEMENT_SPEED), true);
            player.setHealth(player.getMaxHealth());
            player.clearFire();
            player.resetFallDistance();
            player.setAirSupply(player.getMaxAirSupply());
            player.setTicksFrozen(0);
            player.removeEffect(MobEffects.POISON);
            player.removeEffect(MobEffects.WITHER);
            // For example, at server tick 1000 the deadline becomes 1072, and damage other than
            // GENERIC_KILL is refused until then.
            TRANSITION_UNTIL.put(player.getUUID(), player.level().getServer().getTickCount() + TRANSITION_TICKS);
            BossAbilities.refresh(player);
            broadcast(player, 1, TRANSITION_TICKS);
            // Resends the command tree to this player so their client rebuilds its command list
            // after the form change.
            player.level().getServer().getCommands().sendCommands(player);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 0.65F);
            player.sendSystemMessage(Component.literal(
                    "ASRIEL | Angel of Death | Second form awakened").withStyle(ChatFormatting.GREEN));
            return false;
        });

        // Only second-form players are filtered. GENERIC_KILL damage always passes, and other
        // damage passes once the tick reaches the deadline; with no entry the deadline is 0, so it
        // passes at once.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, damageSource, damageAmount) -> {
            if (!(entity instanceof ServerPlayer player) || !second(player)) {
                return true;
            }
            return damageSource.is(DamageTypes.GENERIC_KILL)
                    || player.level().getServer().getTickCount()
                    >= TRANSITION_UNTIL.getOrDefault(player.getUUID(), 0);
        });
    }

    /**
     * Adds +30% speed as an ADD_MULTIPLIED_TOTAL modifier. It is transient, so it is not saved
     * with the player. The hasModifier check prevents adding the same id twice, and a null
     * instance is ignored.
     */
    private static void applyMovement(AttributeInstance instance, boolean active) {
        if (instance == null) {
            return;
        }
        if (!active) {
            instance.removeModifier(SECOND_SPEED);
            return;
        }
        if (!instance.hasModifier(SECOND_SPEED)) {
            instance.addTransientModifier(new AttributeModifier(
                    SECOND_SPEED, 0.30D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    public static void applyHealth(ServerPlayer player) {
        applyHealth(player.getAttribute(Attributes.MAX_HEALTH), second(player));
    }

    /**
     * Adds a flat +40 max health under a fixed id. It is permanent, so it is saved with the player
     * and must be removed explicitly when the form is no longer second.
     */
    private static void applyHealth(AttributeInstance instance, boolean active) {
        Identifier id = Identifier.fromNamespaceAndPath(
                "undertale_powers", "asriel_second_health");
        if (instance == null) {
            return;
        }
        if (!active) {
            instance.removeModifier(id);
            return;
        }
        if (!instance.hasModifier(id)) {
            instance.addPermanentModifier(new AttributeModifier(
                    id, 40.0D, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * True while the current tick is still below the stored deadline.
     */
    public static boolean transitioning(ServerPlayer player) {
        return player.level().getServer().getTickCount()
                < TRANSITION_UNTIL.getOrDefault(player.getUUID(), 0);
    }

    public static float damageMultiplier(ServerPlayer player) {
        return second(player) ? 1.8F : 1.0F;
    }

    /**
     * Speed applies only while the player is a living non-spectator in second form. Health follows
     * the form alone. Outside second form, any leftover transition entry is dropped.
     */
    public static void refresh(ServerPlayer player) {
        applyHealth(player);
        applyMovement(player.getAttribute(Attributes.MOVEMENT_SPEED),
                second(player) && player.isAlive() && !player.isSpectator());
        if (!second(player)) {
            forget(player.getUUID());
        }
    }

    /**
     * Any transition entry is always dropped. When alive is false the stored form in RoleState is
     * also reset; otherwise the form is kept.
     */
    public static void respawn(ServerPlayer player, boolean alive) {
        forget(player.getUUID());
        if (!alive) {
            state(player).resetAsrielForm(player.getUUID());
        }
    }

    public static void forget(UUID playerId) {
        TRANSITION_UNTIL.remove(playerId);
    }

    public static void clear() {
        TRANSITION_UNTIL.clear();
    }

    /**
     * Sends with 0 transition ticks, so the phase is synced without a transition.
     */
    public static void send(ServerPlayer receiver, ServerPlayer target, int phase) {
        send(receiver, target, phase, 0);
    }

    /**
     * Skipped for receivers that cannot accept this payload type. The payload carries the target's
     * profile name, the phase and the transition length.
     */
    private static void send(ServerPlayer receiver, ServerPlayer target, int phase, int transitionTicks) {
        if (ServerPlayNetworking.canSend(receiver, MonsterFormPayload.TYPE)) {
            ServerPlayNetworking.send(receiver,
                    new MonsterFormPayload(
                            target.getGameProfile().name(),
                            11,
                            phase,
                            transitionTicks,
                            -1));
        }
    }

    /**
     * Sends to every player on the server, the target included.
     */
    private static void broadcast(ServerPlayer target, int phase, int transitionTicks) {
        for (ServerPlayer receiver : PlayerLookup.all(target.level().getServer())) {
            send(receiver, target, phase, transitionTicks);
        }
    }

    /**
     * Runs refresh first, then works out the ticks left in the transition and drops the entry once
     * none remain. Particles are drawn only for a living, visible, non-spectator player in second
     * form.
     */
    public static void tick(ServerPlayer player) {
        refresh(player);
        int currentTick = player.level().getServer().getTickCount();
        int remaining = TRANSITION_UNTIL.getOrDefault(player.getUUID(), 0) - currentTick;
        if (remaining <= 0) {
            forget(player.getUUID());
        }
        if (!second(player) || !player.isAlive() || player.isSpectator() || player.isInvisible()) {
            return;
        }
        if (remaining > 0) {
            // Progress runs from 0 to 1 over the transition; for example, 36 of 72 ticks remaining
            // gives 0.5.
            double progress = 1.0D - remaining / (double) TRANSITION_TICKS;
            for (int i = 0; i < COLORS.length; i++) {
                // The colours are spaced evenly around a circle that turns twice over the
                // transition. The radius swells from 0.35 to 1.45 at the midpoint and back, while
                // the height climbs from 0.15 to 2.15.
                double angle = i * Math.PI * 2.0D / COLORS.length + progress * Math.PI * 4.0D;
                double radius = 0.35D + Math.sin(progress * Math.PI) * 1.1D;
                emit(player, COLORS[i], player.position().add(Math.cos(angle) * radius,
                        0.15D + progress * 2.0D, Math.sin(angle) * radius), 1.1F);
                // Every other tick, a second ring near the feet widens from 0.5 to 2.3 blocks.
                if (currentTick % 2 == 0) {
                    double ring = 0.5D + progress * 1.8D;
                    emit(player, COLORS[i], player.position().add(Math.cos(angle) * ring,
                            0.10D, Math.sin(angle) * ring), 0.8F);
                }
            }
            // A chime every 8 remaining ticks, with pitch rising from 0.7 to 1.7 as progress goes
            // from 0 to 1.
            if (remaining % 8 == 0) {
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.65F,
                        0.7F + (float) progress);
            }
            return;
        }
        // After the transition, the aura is drawn only every fourth tick.
        if (currentTick % 4 != 0) {
            return;
        }
        for (int i = 0; i < COLORS.length; i++) {
            // A stacked spiral of radius 0.6, with heights from 0.3 to 1.56, turning 0.07 radians
            // per tick. The colours shift one slot every 8 ticks, and floorMod keeps the index in
            // range.
            double angle = i * Math.PI * 2.0D / COLORS.length + currentTick * 0.07D;
            emit(player, COLORS[Math.floorMod(i + currentTick / 8, COLORS.length)],
                    player.position().add(Math.cos(angle) * 0.6D, 0.3D + i * 0.21D,
                            Math.sin(angle) * 0.6D), 0.7F);
        }
    }

    /**
     * One dust particle at the point with a small random spread and zero speed, sent through the
     * level to nearby clients.
     */
    private static void emit(ServerPlayer player, int color, Vec3 point, float size) {
        player.level().sendParticles(new DustParticleOptions(color, size),
                point.x, point.y, point.z, 1, 0.015D, 0.025D, 0.015D, 0.0D);
    }
}
