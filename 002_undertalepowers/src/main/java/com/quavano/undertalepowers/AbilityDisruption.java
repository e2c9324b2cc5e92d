/*
 * Keeps short per-player bans on starting abilities, keyed by UUID. The method silence records an
 * end time tied to the player's level and role-state generation. The method blocked is the casting
 * gate; it also refuses during teamwork moves and soul trials. Stale entries are dropped lazily in
 * blocked, or in bulk by tick.
 */
package com.quavano.undertalepowers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

final class AbilityDisruption {
    private record Silence(ServerLevel level, String generation, long end) {}
    private static final Map<UUID, Silence> ACTIVE = new HashMap<>();

    static void silence(ServerPlayer player, int ticks) {
        var entry = RoleState.get(player.level().getServer()).entry(player.getUUID());
        if (entry == null) return;
        // Players with no role entry are never silenced. Duration is capped at 40 ticks, so
        // silence(p, 100) ends 40 ticks from now.
        ACTIVE.put(player.getUUID(), new Silence(player.level(), entry.generation(), player.level().getGameTime() + Math.min(40, ticks)));
    }

    static boolean blocked(ServerPlayer player) {
        CharacterEntrances.cancel(player);
        if (Teamwork.active(player.getUUID()) || SoulBattles.active(player)) {
            player.sendSystemMessage(Component.literal("Finish the teamwork move or soul trial before casting another ability."), true);
            return true;
        }
        Silence current = ACTIVE.get(player.getUUID());
        if (current == null) return false;
        var entry = RoleState.get(player.level().getServer()).entry(player.getUUID());
        // A level change, expiry or new role generation ends the silence early.
        if (current.level != player.level() || player.level().getGameTime() >= current.end
                || entry == null || !current.generation.equals(entry.generation())) {
            ACTIVE.remove(player.getUUID());
            return false;
        }
        // Rounds the remaining ticks up to whole seconds: 21 ticks shows 2s, and 1 tick shows 1s.
        player.sendSystemMessage(Component.literal("Silenced: " + Math.max(1, (current.end - player.level().getGameTime() + 19) / 20) + "s"), true);
        return true;
    }

    static void forget(UUID id) { ACTIVE.remove(id); }
    static void clear() { ACTIVE.clear(); }
    static void tick() { ACTIVE.entrySet().removeIf(e -> e.getValue().level.getGameTime() >= e.getValue().end); }
}
