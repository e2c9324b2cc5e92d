/*
 * Rotates a player whose stored role is 12 through six souls, switching every PERIOD server ticks
 * and broadcasting each change to all clients. refresh rebuilds the per-player State when the role
 * first appears or when its generation string changes. tick calls refresh before advancing, so a
 * role change is picked up before any switch, and select does the switch and the broadcast. The
 * state map lives only in memory and is emptied through forget or clear.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.MonsterFormPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

public final class OmegaSouls {
	public static final int PERIOD = 160;
	public static final int INTRO = 72;
	private static final Map<UUID, State> STATES = new HashMap<>();

	private static final class State {
		final String generation;
		/**
		 * bag holds the six soul indices in draw order and cursor is the next slot to read, so all
		 * six come up once before any repeats.
		 */
		final int[] bag = {0, 1, 2, 3, 4, 5};
		int cursor;
		int soul;
		int until;
		int introUntil;

		State(String generation) {
			this.generation = generation;
		}
	}

	private OmegaSouls() {}

	public static void refresh(ServerPlayer player, boolean introduce) {
		RoleState.Entry entry = RoleState.get(player.level().getServer()).entry(player.getUUID());
		if (entry == null || entry.role() != 12) {
			forget(player.getUUID());
			return;
		}
		State old = STATES.get(player.getUUID());
		// An existing state is kept while the generation matches, so repeated calls leave the
		// rotation and timers alone.
		if (old != null && old.generation.equals(entry.generation())) return;

		State state = new State(entry.generation());
		// -1 never matches a soul, so the first bag is not adjusted; the first soul is bag[0] and
		// cursor moves to 1.
		shuffle(player, state, -1);
		state.soul = state.bag[state.cursor++];
		int now = player.level().getServer().getTickCount();
		state.until = now + PERIOD;
		state.introUntil = introduce ? now + INTRO : now;
		STATES.put(player.getUUID(), state);
		broadcast(player, introduce ? INTRO : 0);
	}

	private static void shuffle(ServerPlayer player, State state, int previous) {
		// Fisher-Yates shuffle: each position i from 5 down to 1 swaps with a random j in 0..i.
		for (int i = 5; i > 0; i--) {
			int j = player.getRandom().nextInt(i + 1);
			int v = state.bag[i];
			state.bag[i] = state.bag[j];
			state.bag[j] = v;
		}
		// Avoid repeating the previous soul right after a reshuffle
		if (state.bag[0] == previous) {
			int v = state.bag[0];
			state.bag[0] = state.bag[1];
			state.bag[1] = v;
		}
		state.cursor = 0;
	}

	public static void tick(ServerPlayer player) {
		refresh(player, false);
		State state = STATES.get(player.getUUID());
		if (state == null) return;
		int now = player.level().getServer().getTickCount();
		// During a BossAttacks cast the switch is held back, and because until is not moved it
		// happens on the first tick after the cast ends.
		if (now < state.until || BossAttacks.casting(player.getUUID())) return;
		// cursor reaches 6 once all six souls are used; passing the current soul stops the new bag
		// from starting with it.
		if (state.cursor >= 6) shuffle(player, state, state.soul);
		select(player, state.bag[state.cursor++]);
		state.until = now + PERIOD;
	}

	static void select(ServerPlayer player, int soul) {
		State state = STATES.get(player.getUUID());
		if (state == null) return;
		// floorMod keeps any int in 0..5, so -1 becomes 5 and 7 becomes 1.
		state.soul = Math.floorMod(soul, 6);
		BossAbilities.restoreControls(player);
		broadcast(player, 0);
	}

	public static SoulPower soul(ServerPlayer player) {
		State state = STATES.get(player.getUUID());
		return SoulPower.at(state == null ? 0 : state.soul);
	}

	public static boolean introducing(ServerPlayer player) {
		State state = STATES.get(player.getUUID());
		return state != null && player.level().getServer().getTickCount() < state.introUntil;
	}

	public static void send(ServerPlayer receiver, ServerPlayer target) {
		send(receiver, target, 0);
	}

	private static void send(ServerPlayer receiver, ServerPlayer target, int ticks) {
		boolean active = RoleState.get(target.level().getServer()).role(target.getUUID()) == 12;
		if (ServerPlayNetworking.canSend(receiver, MonsterFormPayload.TYPE)) {
			// Only clients that registered MonsterFormPayload get it; for a target no longer in
			// role 12 both state fields are -1.
			ServerPlayNetworking.send(receiver, new MonsterFormPayload(
					target.getGameProfile().name(), 12, active ? 1 : -1, ticks,
					active ? soul(target).ordinal() : -1));
		}
	}

	private static void broadcast(ServerPlayer player, int ticks) {
		for (ServerPlayer receiver : PlayerLookup.all(player.level().getServer())) {
			send(receiver, player, ticks);
		}
	}

	public static void forget(UUID id) {
		STATES.remove(id);
	}

	public static void clear() {
		STATES.clear();
	}
}
