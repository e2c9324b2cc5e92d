/*
 * Wires the mod's client side together. It registers the boss entity renderer and one network
 * receiver per payload type, each forwarding the payload's fields into a client-side visual or
 * animation store. It also adds a per-tick update for the animating stores and the HUD overlays.
 * Its own map of lowercase player name to role number is combined with NPC avatar roles by role(),
 * which rendering code such as the culling mixin reads. Every store is wiped when a play
 * connection starts or ends.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.AdventureContent;
import com.quavano.undertalepowers.network.AbilityAnimationPayload;
import com.quavano.undertalepowers.network.AsgoreCastPayload;
import com.quavano.undertalepowers.network.CharaSoulPayload;
import com.quavano.undertalepowers.network.CosmeticPayload;
import com.quavano.undertalepowers.network.EntrancePayload;
import com.quavano.undertalepowers.network.FloweryFormPayload;
import com.quavano.undertalepowers.network.MonsterFormPayload;
import com.quavano.undertalepowers.network.RolePayload;
import com.quavano.undertalepowers.network.SansLifePayload;
import com.quavano.undertalepowers.network.SoulBattlePayload;
import com.quavano.undertalepowers.network.TeamworkPayload;
import com.quavano.undertalepowers.network.UndyneFormPayload;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

public class UndertalePowersClient implements ClientModInitializer {
	/**
	 * Role per player, keyed by lowercased name; only values 1 to 36 are ever stored and an empty
	 * name never is, so a missing key reads as role 0.
	 */
	private static final Map<String, Integer> ROLES = new ConcurrentHashMap<>();

	@Override
	public void onInitializeClient() {
		EntityRendererRegistry.register(AdventureContent.BOSS, AdventureBossRenderer::new);
		ClientPlayNetworking.registerGlobalReceiver(TeamworkPayload.TYPE,
				(payload, context) -> TeamworkVisuals.set(payload.playerName(), payload.code(), payload.age(),
						payload.serial()));
		ClientPlayNetworking.registerGlobalReceiver(SoulBattlePayload.TYPE,
				(payload, context) -> SoulBattleScreen.receive(payload));
		ClientPlayNetworking.registerGlobalReceiver(CosmeticPayload.TYPE,
				(payload, context) -> CosmeticVisuals.set(payload.playerName(), payload.style()));
		ClientPlayNetworking.registerGlobalReceiver(RolePayload.TYPE, (payload, context) -> {
			// Lowercasing here matches the lookup in role(), so names compare case-insensitively;
			// an empty name returns before any store is touched.
			String n = payload.playerName().toLowerCase(Locale.ROOT);
			if (n.isEmpty())
				return;
			// A role outside 1 to 36, such as 0, removes the entry instead of storing it, and the
			// cleanup below still runs.
			if (payload.role() >= 1 && payload.role() <= 36)
				ROLES.put(n, payload.role());
			else
				ROLES.remove(n);
			// drop visuals that belong to roles the player no longer has
			EntranceVisuals.removeUnlessRole(n, payload.role());
			// Example: a new role 3 fails the checks for 1, 2, 4 and 5, so Chara, Sans, Asgore and
			// Undyne state is removed while Flowery state stays.
			if (payload.role() != 1)
				CharaAnimations.remove(n);
			if (payload.role() != 2) {
				SansAnimations.remove(n);
				SansLifeVisuals.remove(n);
			}
			if (payload.role() != 3) {
				FloweryAnimations.remove(n);
				FloweryVisuals.remove(n);
			}
			if (payload.role() != 4)
				AsgoreAnimations.remove(n);
			BossAnimations.removeUnlessRole(n, payload.role());
			MonsterVisuals.removeUnlessRole(n, payload.role());
			if (payload.role() != 5) {
				UndyneAnimations.remove(n);
				UndyneVisuals.remove(n);
			}
		});
		ClientPlayNetworking.registerGlobalReceiver(EntrancePayload.TYPE,
				(payload, context) -> EntranceVisuals.set(payload.playerName(), payload.role(), payload.age(),
						payload.serial(), payload.clearance()));
		// ability ids are grouped in ranges per character
		ClientPlayNetworking.registerGlobalReceiver(AbilityAnimationPayload.TYPE, (payload, context) -> {
			// Chara, Flowery and Undyne get an index relative to their range start, so ability 205
			// reaches UndyneAnimations as 5. The boss ranges and the Sans fallback keep the raw
			// id, and any id matching no range, negatives included, goes to SansAnimations.
			if (payload.ability() >= 400 && payload.ability() <= 402)
				CharaAnimations.start(payload.playerName(), payload.ability() - 400, payload.durationTicks());
			else if (payload.ability() >= 100 && payload.ability() <= 107)
				FloweryAnimations.start(payload.playerName(), payload.ability() - 100, payload.durationTicks());
			else if (payload.ability() >= 200 && payload.ability() <= 206)
				UndyneAnimations.start(payload.playerName(), payload.ability() - 200, payload.durationTicks());
			else if ((payload.ability() >= 300 && payload.ability() <= 366)
					|| (payload.ability() >= 1000 && payload.ability() <= 1233))
				BossAnimations.start(payload.playerName(), payload.ability(), payload.durationTicks());
			else
				SansAnimations.start(payload.playerName(), payload.ability(), payload.durationTicks());
		});
		ClientPlayNetworking.registerGlobalReceiver(CharaSoulPayload.TYPE,
				(payload, context) -> CharaSouls.set(payload.playerId(), payload.mode()));
		ClientPlayNetworking.registerGlobalReceiver(SansLifePayload.TYPE,
				(payload, context) -> SansLifeVisuals.set(payload.playerName(), payload.life()));
		ClientPlayNetworking.registerGlobalReceiver(FloweryFormPayload.TYPE,
				(payload, context) -> FloweryVisuals.set(payload.playerName(), payload.form(),
						payload.transitionTicks()));
		ClientPlayNetworking.registerGlobalReceiver(AsgoreCastPayload.TYPE,
				(payload, context) -> AsgoreAnimations.start(payload.playerName(), payload.ability(),
						payload.durationTicks(), payload.pattern()));
		ClientPlayNetworking.registerGlobalReceiver(UndyneFormPayload.TYPE,
				(payload, context) -> UndyneVisuals.set(payload.playerName(), payload.form(), payload.transitionTicks()));
		ClientPlayNetworking.registerGlobalReceiver(MonsterFormPayload.TYPE,
				(payload, context) -> {
					// For role 11, boss animations are dropped whenever a transition is running or
					// the form is not 1; only form 1 with zero transition ticks keeps them.
					if (payload.role() == 11 && (payload.transitionTicks() > 0 || payload.form() != 1))
						BossAnimations.remove(payload.playerName());
					MonsterVisuals.set(payload.playerName(), payload.role(), payload.form(), payload.transitionTicks(), payload.soul());
				});
		// Advances each animating store once per client tick, after the client's own tick work.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			CharaAnimations.tick();
			SansAnimations.tick();
			FloweryAnimations.tick();
			AsgoreAnimations.tick();
			UndyneAnimations.tick();
			BossAnimations.tick();
			MonsterVisuals.tick();
			EntranceVisuals.tick();
			TeamworkVisuals.tick();
			NpcAvatars.tick();
		});
		// Clearing on both join and disconnect means each connection starts with an empty role map
		// and empty stores.
		ClientPlayConnectionEvents.INIT.register((handler, client) -> clear());
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
		CharaHud.register();
		CharaAbilityHud.register();
		SansAbilityHud.register();
		FloweryHud.register();
		AsgoreHud.register();
		UndyneHud.register();
		BossHud.register();
	}

	/**
	 * Empties the role map and every store this class feeds, including NpcAvatars and
	 * SoulBattleScreen.
	 */
	private static void clear() {
		ROLES.clear(); TeamworkVisuals.clear(); NpcAvatars.clear(); CosmeticVisuals.clear(); SoulBattleScreen.clear();
		CharaAnimations.clear(); SansAnimations.clear(); CharaSouls.clear(); SansLifeVisuals.clear();
		FloweryAnimations.clear(); FloweryVisuals.clear(); AsgoreAnimations.clear();
		UndyneAnimations.clear(); UndyneVisuals.clear(); BossAnimations.clear(); MonsterVisuals.clear();
		EntranceVisuals.clear();
	}

	/**
	 * A positive NpcAvatars role wins. Otherwise the lowercased name is looked up, and a null name
	 * becomes the empty key, which is never stored, so the result is 0.
	 */
	public static int role(String name) {
		int npc = NpcAvatars.role(name);
		return npc > 0 ? npc : ROLES.getOrDefault(name == null ? "" : name.toLowerCase(Locale.ROOT), 0);
	}
}
