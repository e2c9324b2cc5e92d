/*
 * Keeps at most one spawned resident NPC per catalog entry. An entry is spawned when a living,
 * non-spectator player comes within 80 blocks of its post, and it is discarded once no such player
 * is near. Each tick walks the resident catalog and picks the hometown level for negative regions
 * or an underground level otherwise. It tracks spawned entities by UUID in a shared map keyed by
 * resident id, and clear empties that map.
 */
package com.quavano.undertalepowers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

/** Resident NPCs, spawned only while a player is near their post and removed once nobody is. */
final class AdventureResidents {
    /**
     * Resident id mapped to the UUID of its spawned entity. An id is removed when its area
     * empties, and it is only written after addFreshEntity accepts the entity.
     */
    private static final Map<Integer, UUID> LIVE = new HashMap<>();

    private AdventureResidents() {}

    static void tick(MinecraftServer server) {
        for (ExplorationCatalog.Resident def : ExplorationCatalog.RESIDENTS) {
            ServerLevel level = def.region() < 0 ? server.getLevel(AdventureRealms.HOMETOWN)
                    : UndergroundWorld.level(server, def.region());
            if (level == null) continue;
            Vec3 at = def.position();
            Entity old = LIVE.containsKey(def.id()) ? level.getEntity(LIVE.get(def.id())) : null;
            boolean near = level.players().stream().anyMatch(
                    p -> p.isAlive() && !p.isSpectator() && p.position().distanceToSqr(at) < 80 * 80);
            if (!near) {
                if (old != null) old.discard();
                LIVE.remove(def.id());
                continue;
            }
            // Skips when the tracked NPC still exists, the post's chunk is not loaded, or an
            // underground region has not been generated yet.
            if ((old instanceof AdventureBossEntity npc && !npc.isRemoved())
                    || !level.hasChunkAt(BlockPos.containing(at))
                    || (def.region() >= 0 && !ExplorationWorld.generated(server, def.region()))) continue;
            AdventureBossEntity boss = AdventureContent.BOSS.create(level, EntitySpawnReason.EVENT);
            if (boss == null) continue;
            boss.configureResident(def, at);
            boolean safe = level.noBlockCollision(boss, boss.getBoundingBox());
            // Shift the spawn sideways until the body fits without colliding with blocks.
            for (int dx = 1; !safe && dx <= 4; dx++) {
                // For each dx, dz is tried as 0, then ±2, then ±4, for up to 20 positions. For
                // example, a post at (10,64,10) first tries (11,64,10).
                for (int dz : new int[]{0, 2, -2, 4, -4}) {
                    boss.setPos(at.add(dx, 0, dz));
                    if (level.noBlockCollision(boss, boss.getBoundingBox())) { safe = true; break; }
                }
            }
            if (!safe) { boss.discard(); continue; }
            // The anchor is the final position, which may be shifted from the catalog post.
            boss.anchor = boss.position();
            if (level.addFreshEntity(boss)) LIVE.put(def.id(), boss.getUUID());
        }
    }

    static void clear() { LIVE.clear(); }
}
