/*
 * Registers the adventure boss entity type and two chunk ticket types when the class loads.
 * initialize() then attaches the boss's default attributes; because it reads BOSS, calling it
 * forces those registrations to run first.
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
	public static final EntityType<AdventureBossEntity> BOSS;
	/**
	 * Both ticket types are built with the same constructor arguments and differ only in their id.
	 */
	static final TicketType ARENA_TICKET = Registry.register(
		BuiltInRegistries.TICKET_TYPE,Identifier.fromNamespaceAndPath("undertale_powers","adventure_arena"),
		new TicketType(200L,14));
	static final TicketType SCENERY_TICKET = Registry.register(
		BuiltInRegistries.TICKET_TYPE,Identifier.fromNamespaceAndPath("undertale_powers","campaign_scenery"),
		new TicketType(200L,14));

	static {
		Identifier id=Identifier.fromNamespaceAndPath("undertale_powers","adventure_boss");
		// noSave keeps bosses out of saved chunk data, so a boss exists only while its chunk stays
		// loaded. Clients track it within 12 chunks and receive updates every 2 ticks.
		BOSS=Registry.register(BuiltInRegistries.ENTITY_TYPE,id,EntityType.Builder.of(
			AdventureBossEntity::new,MobCategory.MONSTER).sized(.7F,1.8F).noSave()
			.clientTrackingRange(12).updateInterval(2).build(ResourceKey.create(Registries.ENTITY_TYPE,id)));
	}
	private AdventureContent(){}
	static void initialize(){
		FabricDefaultAttributeRegistry.register(BOSS,AdventureBossEntity.attributes());
	}
}
