/*
 * Keeps a two-stage form for players holding role 9. The form index is stored in RoleState, and an
 * in-memory map holds, per player, the server tick at which the transformation window ends. A
 * death hook turns a lethal hit into the EX form: it restores the player, starts a 60-tick window
 * and broadcasts the change to every player. During that window a damage hook blocks all damage
 * except the generic-kill type. `tick` draws the spiral effect while the window runs and drops the
 * entry once it ends, the form is lost or the player dies; `respawn` and `clear` also drop
 * entries.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.MonsterFormPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;

public final class MettatonForms {
    public static final int TRANSITION_TICKS = 60;
    /**
     * Maps a player id to the server tick at which that player's transition ends; a player with no
     * entry is not transitioning.
     */
    private static final Map<UUID, Integer> UNTIL = new HashMap<>();

    private MettatonForms() {}

    private static RoleState state(ServerPlayer p) {
        return RoleState.get(p.level().getServer());
    }

    /**
     * Only form index 1 counts as EX; every other stored value, including the starting one, is the
     * first form.
     */
    public static boolean ex(ServerPlayer p) {
        return state(p).mettatonForm(p.getUUID()) == 1;
    }

    public static boolean transitioning(ServerPlayer p) {
        // A missing entry defaults to tick 0, and the tick count never goes below 0, so the
        // comparison is false.
        return p.level().getServer().getTickCount() < UNTIL.getOrDefault(p.getUUID(), 0);
    }

    public static void initialize() {
        // A lethal hit in the first form turns into the EX transformation instead of death.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            // The death is cancelled only when RoleState reports that the form advanced; otherwise
            // the hook returns true and the player dies normally.
            if (entity instanceof ServerPlayer p && state(p).advanceMettatonForm(p.getUUID())) {
                // Besides restoring health, these steps remove fire, fall distance, freezing, lack
                // of air, poison and wither, so the player does not die again at once.
                p.setHealth(p.getMaxHealth());
                p.clearFire();
                p.resetFallDistance();
                p.setTicksFrozen(0);
                p.setAirSupply(p.getMaxAirSupply());
                p.removeEffect(MobEffects.POISON);
                p.removeEffect(MobEffects.WITHER);
                // For example, a lethal hit at tick 1000 ends the window at tick 1060.
                UNTIL.put(p.getUUID(), p.level().getServer().getTickCount() + TRANSITION_TICKS);
                BossAbilities.refresh(p);
                // Every online player gets the form with the 60-tick duration, so their clients
                // can show the transition.
                for (ServerPlayer receiver : PlayerLookup.all(p.level().getServer())) {
                    send(receiver, p, TRANSITION_TICKS);
                }
                p.level().getServer().getCommands().sendCommands(p);
                p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BEACON_ACTIVATE,
                        SoundSource.PLAYERS, 1, 1.3f);
                p.sendSystemMessage(Component.literal("METTATON EX | It's showtime! Five abilities unlocked."));
                // Returning false cancels the death.
                return false;
            }
            return true;
        });
        // Invulnerable during the transformation, except to /kill.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) ->
                !(entity instanceof ServerPlayer p) || (!transitioning(p) || source.is(DamageTypes.GENERIC_KILL)));
    }

    /**
     * Sends the current form with a duration of 0, meaning no transition is playing.
     */
    public static void send(ServerPlayer receiver, ServerPlayer target) {
        send(receiver, target, 0);
    }

    private static void send(ServerPlayer receiver, ServerPlayer target, int ticks) {
        // The form is 1 for EX and 0 for the first form; it is -1 when the target does not hold
        // role 9, so the client learns that the target has left the role.
        int form = state(target).role(target.getUUID()) == 9
                ? (ex(target) ? 1 : 0) : -1;
        // The packet is skipped for clients that have not registered this payload type.
        if (ServerPlayNetworking.canSend(receiver, MonsterFormPayload.TYPE)) {
            ServerPlayNetworking.send(receiver, new MonsterFormPayload(target.getGameProfile().name(),
                    9, form, ticks, -1));
        }
    }

    public static void tick(ServerPlayer p) {
        int left = UNTIL.getOrDefault(p.getUUID(), 0) - p.level().getServer().getTickCount();
        // Ending the window, leaving the EX form or dying all discard the entry, so later ticks
        // cost only a map lookup.
        if (left <= 0 || !ex(p) || !p.isAlive()) {
            forget(p.getUUID());
            return;
        }
        // Invisible or spectating players get no effects, but their entry remains until the window
        // ends.
        if (p.isInvisible() || p.isSpectator()) return;
        // Progress runs from 0 toward 1 as the remaining ticks fall; with 30 ticks left it is 0.5.
        double progress = 1 - left / (double) TRANSITION_TICKS;
        for (int i = 0; i < 12; i++) {
            // Twelve particles sit 30 degrees apart and make three full turns over the window. The
            // radius rises from 0.4 to 1.6 at the halfway point and falls back, while the height
            // climbs 2 blocks.
            double angle = i * Math.PI / 6 + progress * Math.PI * 6;
            double radius = 0.4 + Math.sin(progress * Math.PI) * 1.2;
            p.level().sendParticles(new DustParticleOptions(i % 2 == 0 ? 0xFF82CF : 0x8AEAFF, 1.1f),
                    p.getX() + Math.cos(angle) * radius, p.getY() + 0.2 + progress * 2,
                    p.getZ() + Math.sin(angle) * radius, 1, 0, 0.02, 0, 0);
        }
        // A chime plays every 10 remaining ticks, and its pitch rises from 0.7 toward 1.7 with
        // progress.
        if (left % 10 == 0) {
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                    SoundSource.PLAYERS, 0.6f, 0.7f + (float) progress);
        }
    }

    /**
     * The timer is always dropped; the stored form goes back to the first one only when `alive` is
     * false.
     */
    public static void respawn(ServerPlayer p, boolean alive) {
        forget(p.getUUID());
        if (!alive) state(p).resetMettatonForm(p.getUUID());
    }

    public static void forget(UUID id) {
        UNTIL.remove(id);
    }

    public static void clear() {
        UNTIL.clear();
    }
}
