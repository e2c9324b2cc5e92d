/*
 * Registers the boss entity type and a chunk ticket type under the undertale_powers namespace. The
 * static fields register when the class first loads, and initialize attaches the boss's default
 * attributes, which must happen before any boss spawns.
 */
package com.quavano.undertalepowers;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class AdventureContent {
    static final TicketType ARENA_TICKET=Registry.register(BuiltInRegistries.TICKET_TYPE,Identifier.fromNamespaceAndPath("undertale_powers","adventure_arena"),new TicketType(200L,14));
    /**
     * noSave keeps bosses out of chunk storage; clients track them within 12 chunks, with updates
     * every 2 ticks.
     */
    public static final EntityType<AdventureBossEntity> BOSS=Registry.register(BuiltInRegistries.ENTITY_TYPE,Identifier.fromNamespaceAndPath("undertale_powers","adventure_boss"),EntityType.Builder.of(AdventureBossEntity::new,MobCategory.MONSTER).sized(0.7F,1.8F).noSave().clientTrackingRange(12).updateInterval(2).build(ResourceKey.create(Registries.ENTITY_TYPE,Identifier.fromNamespaceAndPath("undertale_powers","adventure_boss"))));
    private AdventureContent(){}
    static void initialize(){FabricDefaultAttributeRegistry.register(BOSS,AdventureBossEntity.attributes());}
}
