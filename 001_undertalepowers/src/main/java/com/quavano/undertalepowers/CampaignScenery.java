/*
 * Keeps the chunks around the campaign arena loaded and draws its scenery through
 * AdventureEffects. The constructor adds a chunk ticket at the arena center. Every fifth player
 * tick, tick rebuilds eight backdrop panels and a bobbing star, plus two flowers at checkpoints 2
 * and 7. clear drops both the models and the ticket.
 */
package com.quavano.undertalepowers;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/** Decorative backdrop models around the campaign arena. */
final class CampaignScenery {
    private final AdventureEffects effects;
    private final ChunkPos ticket;

    CampaignScenery(ServerPlayer player) {
        this.effects = new AdventureEffects(player.level());
        this.ticket = ChunkPos.containing(BlockPos.containing(CampaignWorld.center(player)));
        effects.level.getChunkSource().addTicketWithRadius(AdventureContent.SCENERY_TICKET, ticket, 5);
    }

    void tick(ServerPlayer player, CampaignState.Progress p) {
        // The ticket is re-added on each pass. If any model entity was removed, every model is
        // cleared so that this pass recreates them.
        if (player.tickCount % 5 != 0) return;
        effects.level.getChunkSource().addTicketWithRadius(AdventureContent.SCENERY_TICKET, ticket, 5);
        if (effects.parts.stream().anyMatch(Entity::isRemoved)) effects.clear();
        Vec3 center = CampaignWorld.center(player);
        float age = player.level().getGameTime();
        effects.begin();
        String backdrop = "pixel_backdrop_" + p.checkpoint;
        // Backdrop panels enclose the arena on all four sides.
        for (int side : new int[]{-1, 1}) for (int o : new int[]{-22, 22}) {
            effects.model(backdrop, center.add(o, 0.0, side * 44), 14.7F, 13.0F, 1.0F,
                    side < 0 ? 0.0F : Mth.PI, 0.0F, 0.0F);
            effects.model(backdrop, center.add(side * 44, 0.0, o), 14.7F, 13.0F, 1.0F,
                    side < 0 ? Mth.HALF_PI : -Mth.HALF_PI, 0.0F, 0.0F);
        }
        // The star bobs 0.12 around a height of 2.7 and spins with game time.
        effects.model("pixel_save_star", center.add(0.0, 2.7 + Math.sin(age * 0.045) * 0.12, 28.0),
                1.4F, 1.4F, 1.4F, age * 0.035F, 0.0F, 0.08F * (float) Math.sin(age * 0.035));
        if (p.checkpoint == 2 || p.checkpoint == 7) {
            for (int side : new int[]{-1, 1}) effects.model("pixel_world_flower",
                    center.add(side * 10, 0.4, 24.0), 0.9F);
        }
        effects.end();
    }

    void clear() {
        effects.clear();
        // The removal uses the same ticket type, chunk and radius 5 as the add, so it matches the
        // ticket added earlier.
        effects.level.getChunkSource().removeTicketWithRadius(AdventureContent.SCENERY_TICKET, ticket, 5);
    }
}
