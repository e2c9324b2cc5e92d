/*
 * Runs one entrance scene per player on the server. Some events start a scene at once (start,
 * selected); others schedule one through queue (join, arrive, respawn after death), and tick turns
 * due schedules into scenes, ages running scenes and ends them. ACTIVE, PENDING and REPLAY_AFTER
 * are shared static maps keyed by player UUID, so each player has at most one running scene and
 * one pending start. Every start and end is pushed as an EntrancePayload to players in the scene's
 * level. Interactions, attacks, damage, disconnect and respawn cancel scenes, and server start or
 * stop wipes all state.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.EntrancePayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;

/**
 * Server-side entrance lifecycle: queues, runs and cancels entrance scenes and
 * keeps clients in the same level informed.
 */
public final class CharacterEntrances {
    /**
     * at is the game time from which tick may fire the start; a non-empty generation must still
     * match the player's role entry when tick checks it.
     */
    private record Pending(ServerLevel level, String generation, long at) {}
    /**
     * Holds one running scene per player; start replaces an entry, while cancel and tick remove
     * it.
     */
    private static final Map<UUID, EntranceEffects.Scene> ACTIVE = new HashMap<>();
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Game time before which the /entrance command refuses; only the command writes it, and only
     * disconnect or clear removes it.
     */
    private static final Map<UUID, Long> REPLAY_AFTER = new HashMap<>();
    /**
     * Pre-incremented in start, so scenes are numbered from 1; clear does not reset it.
     */
    private static long serial;
    private CharacterEntrances() {}

    public static void initialize() {
        PayloadTypeRegistry.clientboundPlay().register(EntrancePayload.TYPE, EntrancePayload.CODEC);
        // Using an item, block or entity, or attacking, cancels the player's scene or pending
        // start, but PASS never blocks the action itself.
        UseItemCallback.EVENT.register((p, l, h) -> { if (p instanceof ServerPlayer sp) cancel(sp);
            return InteractionResult.PASS; });
        UseBlockCallback.EVENT.register((p, l, h, hit) -> { if (p instanceof ServerPlayer sp) cancel(sp);
            return InteractionResult.PASS; });
        UseEntityCallback.EVENT.register((p, l, h, e, hit) -> { if (p instanceof ServerPlayer sp) cancel(sp);
            return InteractionResult.PASS; });
        AttackEntityCallback.EVENT.register((p, l, h, e, hit) -> { if (p instanceof ServerPlayer sp) cancel(sp);
            return InteractionResult.PASS; });
        // Only damage actually taken cancels; a fully blocked hit (taken 0) leaves the scene
        // running.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, taken, blocked) -> {
            if (taken > 0.0F && entity instanceof ServerPlayer p) cancel(p); });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Schedules the joiner's own entrance 20 ticks out, then sends the scenes already
            // running in the joiner's level so they appear at their current age.
            ServerPlayer p = handler.getPlayer(); queue(p, 20);
            for (EntranceEffects.Scene s : ACTIVE.values()) if (s.level == p.level()) send(p, s);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Dropping the cooldown here means a rejoining player can use the command again
            // straight away.
            ServerPlayer p = handler.getPlayer(); cancel(p); REPLAY_AFTER.remove(p.getUUID()); });
        ServerPlayerEvents.AFTER_RESPAWN.register((old, p, alive) -> {
            // Only a respawn with alive false queues a fresh entrance after 15 ticks; other
            // respawns just end the scene.
            cancel(p); if (!alive) queue(p, 15); });
        ServerLifecycleEvents.SERVER_STARTING.register(s -> clear());
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> clear());
        ServerTickEvents.END_SERVER_TICK.register(CharacterEntrances::tick);
        // The command is offered only to players whose current role has an EntranceSpec.
        CommandRegistrationCallback.EVENT.register((dispatcher, build, env) ->
                dispatcher.register(Commands.literal("entrance")
                        .requires(s -> s.getEntity() instanceof ServerPlayer sp
                                && EntranceSpec.of(RoleState.get(sp.level().getServer())
                                        .role(sp.getUUID())) != null)
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            // Refuses while a scene runs or during the cooldown: a scene started
                            // at game time 1000 sets the limit to 1160, so the command fails at
                            // 1159 and passes at 1160.
                            if (ACTIVE.containsKey(p.getUUID())
                                    || p.level().getGameTime()
                                    < REPLAY_AFTER.getOrDefault(p.getUUID(), 0L)) {
                                // The true flag shows the message as an overlay instead of in
                                // chat.
                                p.sendSystemMessage(Component
                                        .literal("Your entrance is not ready yet."), true);
                                return 0;
                            }
                            if (start(p)) {
                                // The cooldown is set only when start accepted; a refused start
                                // returns 0 and costs nothing.
                                REPLAY_AFTER.put(p.getUUID(), p.level().getGameTime() + 160);
                                return 1;
                            }
                            return 0;
                        })));
    }

    /**
     * Starts immediately, skipping the queue delay and the command cooldown; a role of 0 or less
     * only ends any current scene.
     */
    public static void selected(ServerPlayer p, int role) {
        cancel(p); if (role > 0) start(p);
    }

    static void arrive(ServerPlayer p) { cancel(p); queue(p, 12); }

    /**
     * Overwrites any earlier pending start, so the latest delay wins; the stored level is checked
     * again by tick.
     */
    private static void queue(ServerPlayer p, int delay) {
        RoleState.get(p.level().getServer()).entry(p.getUUID());
        PENDING.put(p.getUUID(),
                new Pending(p.level(), "", p.level().getGameTime() + delay));
    }

    static boolean start(ServerPlayer p) {
        // Dead, spectating, sleeping or riding players get no scene, and tick does not retry them.
        if (!p.isAlive() || p.isSpectator() || p.isSleeping() || p.isPassenger())
            return false;
        RoleState.Entry entry = RoleState.get(p.level().getServer()).entry(p.getUUID());
        if (entry == null || EntranceSpec.of(entry.role()) == null) return false;
        // Cancelling first discards the old scene and sends its clear payload before the new scene
        // is announced.
        cancel(p);
        EntranceEffects.Scene scene = new EntranceEffects.Scene(p, entry, ++serial);
        ACTIVE.put(p.getUUID(), scene);
        broadcast(scene, false);
        return true;
    }

    /**
     * With nothing running this only drops the pending start and sends nothing.
     */
    public static void cancel(ServerPlayer p) {
        PENDING.remove(p.getUUID());
        EntranceEffects.Scene scene = ACTIVE.remove(p.getUUID());
        if (scene != null) { scene.discard(); broadcast(scene, true); }
    }

    /**
     * Sends to each online player in the scene's level whose connection accepts this payload type;
     * a clear sends role 0 in place of the spec role but keeps age and serial.
     */
    private static void broadcast(EntranceEffects.Scene s, boolean clear) {
        for (ServerPlayer p : PlayerLookup.all(s.level.getServer())) {
            if (p.level() == s.level
                    && ServerPlayNetworking.canSend(p, EntrancePayload.TYPE))
                ServerPlayNetworking.send(p, new EntrancePayload(
                        s.p.getGameProfile().name(), clear ? 0 : s.spec.role,
                        s.age, s.serial, s.clearance));
        }
    }

    /**
     * Same payload as broadcast but to one player and never a clear; used on join.
     */
    private static void send(ServerPlayer p, EntranceEffects.Scene s) {
        if (ServerPlayNetworking.canSend(p, EntrancePayload.TYPE))
            ServerPlayNetworking.send(p, new EntrancePayload(s.p.getGameProfile().name(),
                    s.spec.role, s.age, s.serial, s.clearance));
    }

    private static void tick(MinecraftServer server) {
        // Iterates a copy because start and cancel, reached from this loop, change PENDING.
        for (Map.Entry<UUID, Pending> entry : Map.copyOf(PENDING).entrySet()) {
            Pending pending = entry.getValue();
            // Entries belonging to another server instance are skipped, not removed.
            if (pending.level.getServer() != server) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
            RoleState.Entry current = p == null ? null
                    : RoleState.get(server).entry(p.getUUID());
            // Drops the pending start when the player is offline, has changed level or has no role
            // entry, or when a recorded generation no longer matches.
            if (p == null || p.level() != pending.level || current == null
                    || (!pending.generation.isEmpty()
                        && !current.generation().equals(pending.generation))) {
                PENDING.remove(entry.getKey()); continue;
            }
            // Waits for both the client's loaded flag and the target time; the entry is removed
            // before start, so a refused start is not retried.
            if (p.connection.hasClientLoaded() && p.level().getGameTime() >= pending.at) {
                PENDING.remove(entry.getKey()); start(p);
            }
        }
        // Copied because scenes are removed and broadcast inside the loop.
        for (EntranceEffects.Scene s : List.copyOf(ACTIVE.values())) {
            if (s.level.getServer() != server) continue;
            // age rises before the check, so with duration 60, update runs at ages 1 to 59 and the
            // scene ends on the tick age reaches 60.
            if (!s.valid() || ++s.age >= s.spec.duration) {
                // The two-argument remove deletes the entry only if the map still holds this exact
                // scene for that player.
                ACTIVE.remove(s.p.getUUID(), s); s.discard(); broadcast(s, true);
            } else {
                s.update();
                // Resends the full state every 12 ticks (ages 12, 24, 36 …) to keep clients in
                // step.
                if (s.age % 12 == 0) broadcast(s, false);
            }
        }
    }

    static EntranceEffects.Scene active(UUID id) { return ACTIVE.get(id); }
    /**
     * Scenes are discarded before the map is emptied; no clear payload is sent here.
     */
    private static void clear() {
        ACTIVE.values().forEach(EntranceEffects.Scene::discard); ACTIVE.clear();
        PENDING.clear(); REPLAY_AFTER.clear();
    }
}
