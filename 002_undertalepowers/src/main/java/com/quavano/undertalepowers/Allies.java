/*
 * Keeps two-player alliances: explicit alliances stored through AllianceState, plus short-lived
 * invitations held only in memory. The /ally command drives the flow: invite stores an Invite
 * keyed by sender and recipient, accept consumes it and records the alliance, and decline or
 * remove clears it. Event handlers cancel damage between explicit allies, drop a player's
 * invitations and teamwork on disconnect, and empty the invitation map when the server starts or
 * stops. The public checks friendly and explicit tell whether a player and an entity are on the
 * same side.
 */
package com.quavano.undertalepowers;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class Allies {
    /**
     * expires is an absolute game-time tick; an invitation counts as live while the current game
     * time is at or below it.
     */
    private record Invite(UUID from, UUID to, long expires) {}
    /**
     * Keyed by key(from, to), so each ordered pair holds at most one invitation and a repeat
     * invite replaces the old one; the two directions are separate entries.
     */
    private static final Map<String, Invite> INVITES = new HashMap<>();
    private static String key(UUID a, UUID b) { return a + "/" + b; }
    private Allies() {}

    public static boolean explicit(ServerPlayer a, ServerPlayer b) {
        // Players on different server instances are never allied, and the alliance lookup runs
        // against the one shared server.
        return a.level().getServer() == b.level().getServer()
                && AllianceState.get(a.level().getServer()).allied(a.getUUID(), b.getUUID());
    }
    public static boolean friendly(ServerPlayer p, Entity e) {
        // The vanilla team alliance is checked first; the explicit check applies only when the
        // entity is itself a server player.
        return p.isAlliedTo(e) || e instanceof ServerPlayer o && explicit(p, o);
    }

    static boolean invite(ServerPlayer from, ServerPlayer to) {
        // Self-invites and invitations to an existing ally are refused, which the command reports
        // as "Invitation unavailable.".
        if (from == to || explicit(from, to)) return false;
        // 1200 ticks is the 60 seconds quoted to the recipient at 20 ticks per second; sending
        // again resets the expiry.
        INVITES.put(key(from.getUUID(), to.getUUID()), new Invite(from.getUUID(), to.getUUID(), from.level().getGameTime() + 1200L));
        from.sendSystemMessage(Component.literal("Alliance invitation sent to " + to.getGameProfile().name() + "."));
        to.sendSystemMessage(Component.literal(from.getGameProfile().name() + " invites you to an alliance. Type /ally accept " + from.getGameProfile().name() + " within 60 seconds. Accepting enables friendly-fire protection and eligible teamwork attacks."));
        return true;
    }
    static boolean accept(ServerPlayer to, ServerPlayer from) {
        // The invitation is removed before it is checked, so an expired one is discarded here
        // instead of staying in the map.
        Invite invite = INVITES.remove(key(from.getUUID(), to.getUUID()));
        if (invite == null || invite.expires < to.level().getGameTime() || from == to) return false;
        AllianceState.get(to.level().getServer()).accept(from.getUUID(), to.getUUID());
        // Drops any crossed invitation in the opposite direction, so it cannot be accepted again
        // once the alliance exists.
        INVITES.remove(key(to.getUUID(), from.getUUID()));
        for (ServerPlayer p : List.of(from, to)) p.sendSystemMessage(Component.literal("Alliance accepted: " + from.getGameProfile().name() + " + " + to.getGameProfile().name() + ". /ally remove <player> ends it."));
        return true;
    }
    static boolean revoke(ServerPlayer p, UUID other) {
        // Invitations in both directions are cleared even when no alliance existed; only an actual
        // change cancels teamwork and notifies the other side.
        boolean changed = AllianceState.get(p.level().getServer()).remove(p.getUUID(), other);
        INVITES.remove(key(p.getUUID(), other));
        INVITES.remove(key(other, p.getUUID()));
        if (changed) {
            Teamwork.cancelFor(p.getUUID());
            Teamwork.cancelFor(other);
            // getPlayer gives null for an offline ally, and then no message is sent.
            ServerPlayer o = p.level().getServer().getPlayerList().getPlayer(other);
            if (o != null) o.sendSystemMessage(Component.literal(p.getGameProfile().name() + " ended your alliance."));
        }
        return changed;
    }
    static boolean pending(ServerPlayer from, ServerPlayer to) {
        // Unlike accept, this only reads the map; an expired entry stays until it is accepted,
        // declined, or cleared on disconnect or restart.
        Invite invite = INVITES.get(key(from.getUUID(), to.getUUID()));
        return invite != null && invite.expires >= from.level().getGameTime();
    }

    static void initialize() {
        // Bare /ally and /ally list both print the list; requires hides the whole tree from
        // non-player sources such as the console.
        CommandRegistrationCallback.EVENT.register((d,r,e) -> d.register(Commands.literal("ally")
                .requires(s -> s.getEntity() instanceof ServerPlayer)
                .executes(c -> list(c.getSource().getPlayerOrException()))
                .then(Commands.literal("list").executes(c -> list(c.getSource().getPlayerOrException())))
                .then(Commands.literal("invite")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> result(c.getSource().getPlayerOrException(), invite(c.getSource().getPlayerOrException(), EntityArgument.getPlayer(c, "player")), "Invitation unavailable."))))
                .then(Commands.literal("accept")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> result(c.getSource().getPlayerOrException(), accept(c.getSource().getPlayerOrException(), EntityArgument.getPlayer(c, "player")), "No active invitation from that player."))))
                .then(Commands.literal("decline")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException(), o = EntityArgument.getPlayer(c, "player");
                                    // Deletes the invitation the named player sent to the caller;
                                    // expiry is not checked, so a stale invitation is also
                                    // declined successfully.
                                    return result(p, INVITES.remove(key(o.getUUID(), p.getUUID())) != null, "No invitation to decline.");
                                })))
                .then(Commands.literal("remove")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests((c,b) -> {
                                    // Suggestions come from the caller's stored allies, online
                                    // ones by name and offline ones by UUID, matching how the
                                    // handler below resolves its argument.
                                    var server = c.getSource().getServer();
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    for (UUID id : AllianceState.get(server).allies(p.getUUID())) {
                                        ServerPlayer ally = server.getPlayerList().getPlayer(id);
                                        b.suggest(ally == null ? id.toString() : ally.getGameProfile().name());
                                    }
                                    return b.buildFuture();
                                })
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    String raw = StringArgumentType.getString(c, "player");
                                    // Online players by name, offline allies by UUID
                                    ServerPlayer online = c.getSource().getServer().getPlayerList().getPlayerByName(raw);
                                    // An online name wins; otherwise the text must parse as a
                                    // UUID, and anything else gives null and the failure message.
                                    UUID target = online == null ? uuid(raw) : online.getUUID();
                                    return result(p, target != null && revoke(p, target), "That player is not your ally. Offline allies can be removed by UUID from /ally list.");
                                })))));

        // Explicit allies cannot damage each other
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((target, source, amount) -> {
            // source.getEntity is the responsible entity, so hits from projectiles an ally shot
            // are covered as well as direct hits.
            boolean blocked = target instanceof ServerPlayer victim
                    && source.getEntity() instanceof ServerPlayer attacker
                    && explicit(attacker, victim);
            // Returning false cancels the damage; every other hit passes through unchanged.
            return !blocked;
        });
        ServerPlayConnectionEvents.DISCONNECT.register((h,s) -> {
            UUID id = h.getPlayer().getUUID();
            // Invitations are removed whether the player sent or received them, so after
            // reconnecting they must be invited again.
            INVITES.values().removeIf(i -> i.from.equals(id) || i.to.equals(id));
            Teamwork.cancelFor(id);
        });
        ServerLifecycleEvents.SERVER_STARTING.register(s -> INVITES.clear());
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> INVITES.clear());
    }
    private static UUID uuid(String s) {
        // Bad text returns null instead of throwing, letting the remove command fall back to its
        // error message.
        try { return UUID.fromString(s); } catch (IllegalArgumentException ignored) { return null; }
    }
    private static int result(ServerPlayer p, boolean ok, String message) {
        if (!ok) p.sendSystemMessage(Component.literal(message));
        // 1 and 0 are the command result counts for success and failure.
        return ok ? 1 : 0;
    }
    private static int list(ServerPlayer p) {
        var server = p.level().getServer();
        List<UUID> allies = AllianceState.get(server).allies(p.getUUID());
        p.sendSystemMessage(Component.literal("Explicit allies: " + allies.size() + ". Team charge: " + Teamwork.charge(p) + "/100. /ally invite <player>"));
        for (UUID id : allies) {
            ServerPlayer ally = server.getPlayerList().getPlayer(id);
            // Offline allies print as "Offline" with their UUID, the form /ally remove accepts for
            // them.
            p.sendSystemMessage(Component.literal(" • " + (ally == null ? "Offline" : ally.getGameProfile().name()) + " [" + id + "]"));
        }
        return 1;
    }
}
