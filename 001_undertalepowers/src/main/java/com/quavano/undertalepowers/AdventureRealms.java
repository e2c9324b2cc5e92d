/*
 * Handles the Hometown and Dark World dimensions and the three Hometown doorways that lead into
 * Underground regions 6-8. Travel to Hometown records a return point when the player comes from
 * outside the Underground, then teleports to a fixed arrival spot. Doorways are detected either by
 * a clicked block (usePortal) or by the player's position (walkPortal). A per-player cooldown,
 * measured in overworld game time, blocks doorway use for a while after arriving or using a
 * doorway; clear empties it.
 */
package com.quavano.undertalepowers;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Hometown and Dark World dimensions and their doorway triggers. */
public final class AdventureRealms {
    public static final ResourceKey<Level> HOMETOWN = key("hometown");
    public static final ResourceKey<Level> DARK_WORLD = key("dark_world");
    /**
     * Maps a player to the overworld game time at which doorways work again; a missing entry reads
     * as 0, meaning ready.
     */
    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();

    private AdventureRealms() { }
    private static ResourceKey<Level> key(String path) { return ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("undertale_powers", path)); }
    /**
     * True for the Underground, Hometown and Dark World dimensions.
     */
    public static boolean adventure(ResourceKey<Level> key) { return key.equals(UndergroundWorld.KEY) || key.equals(HOMETOWN) || key.equals(DARK_WORLD); }

    /**
     * Returns false without moving the player if travel is refused or the Hometown level is not
     * loaded.
     */
    static boolean hometown(ServerPlayer p) {
        if (!Adventure.canTravel(p)) return false;
        MinecraftServer s = p.level().getServer();
        ServerLevel l = s.getLevel(HOMETOWN);
        if (l == null) { p.sendSystemMessage(Component.literal("Hometown is unavailable. Check the dimension datapacks.")); return false; }
        // The return point is only recorded from outside the Underground, so going from the
        // Underground to Hometown keeps the earlier one.
        if (!UndergroundWorld.inside(p)) AdventureState.get(s).returnPoint(p.getUUID(),
                new AdventureState.ReturnPoint(p.level().dimension().identifier().toString(), p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot()));
        ExplorationWorld.hometown(s);
        AdventurePuzzles.cancel(p);
        AdventureTalk.close(p);
        p.closeContainer();
        // Arrival is always at (0.5, 54, -7.5) facing yaw 180. The follow-up steps, including the
        // 60-tick doorway cooldown, only run when the teleport succeeds.
        boolean moved = p.teleportTo(l, 0.5, 54, -7.5, Set.of(), 180.0F, 0.0F, true);
        if (moved) {
            SaveResetCampaign.leaveForTravel(p);
            cooldown(p, 60);
            p.resetFallDistance();
            CharacterEntrances.arrive(p);
            p.sendSystemMessage(Component.literal("Hometown — the school closet, library computer room and television lead to Dark Worlds. /journal → Worlds."));
        }
        return moved;
    }

    static void cooldown(ServerPlayer p, int ticks) {
        COOLDOWN.put(p.getUUID(), p.level().getServer().overworld().getGameTime() + ticks);
    }

    private static boolean ready(ServerPlayer p) {
        return p.level().getServer().overworld().getGameTime() >= COOLDOWN.getOrDefault(p.getUUID(), 0L);
    }

    /** Uses the Hometown doorway at the given block, if any; returns true when the block belongs to a doorway. */
    static boolean usePortal(ServerPlayer p, BlockPos at) {
        if (!p.level().dimension().equals(HOMETOWN)) return false;
        // Doorway i is centred on (xs[i], zs[i]) and leads to regions[i]. A block matches within 2
        // on x, within 1 on z, at y 53-59; for example (-29, 55, -35) matches doorway 0 and leads
        // to region 6. A match returns true even during cooldown.
        int[] xs = {-30, 30, 0}; int[] zs = {-35, -35, 24}; int[] regions = {6, 7, 8};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(at.getX() - xs[i]) <= 2 && Math.abs(at.getZ() - zs[i]) <= 1 && at.getY() >= 53 && at.getY() <= 59) {
                if (ready(p)) { cooldown(p, 60); UndergroundWorld.travel(p, regions[i]); }
                return true;
            }
        }
        return false;
    }

    static void walkPortal(ServerPlayer p) {
        if (!ready(p)) return;
        int[] xs = {-30, 30, 0}; int[] zs = {-35, -35, 24};
        for (int i = 0; i < 3; i++)
            if (Math.abs(p.getX() - (xs[i] + 0.5)) < 1.5 && Math.abs(p.getZ() - (zs[i] + 0.5)) < .85 && Math.abs(p.getY() - 54) < 2) {
                usePortal(p, new BlockPos(xs[i], 54, zs[i]));
                return;
            }
    }

    static void clear() { COOLDOWN.clear(); }
}
