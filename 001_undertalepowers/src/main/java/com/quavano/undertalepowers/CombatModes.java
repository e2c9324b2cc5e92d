package com.quavano.undertalepowers;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player combat mode. Soul arenas are the default; a player listed here has switched to the
 * legacy (pre-rework) world attacks with /pre rework.
 */
public final class CombatModes {
    private static final Set<UUID> LEGACY = new HashSet<>();

    private CombatModes() {}

    public static boolean legacy(ServerPlayer player) {
        return LEGACY.contains(player.getUUID());
    }

    public static void set(ServerPlayer player, boolean legacy) {
        if (legacy) LEGACY.add(player.getUUID());
        else LEGACY.remove(player.getUUID());
    }
}
