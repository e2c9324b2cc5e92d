/*
 * Client-side record of boss ability animations, keyed by lower-cased player name and tied to one
 * ClientLevel. start decodes an ability code into a role and a kit index and stores a clip stamped
 * with the game time. pose, activeAbility and progress turn that clip into a pose, an index or a 0
 * to 1 fraction while it runs. tick discards expired clips, and a change of level empties the
 * whole table.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.BossKit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class BossAnimations {
	/**
	 * ability is the index within the role's kit, start is the game time and duration is in ticks.
	 */
	private record Clip(int ability, long start, int duration, int role) {}

	private static final Map<String, Clip> CLIPS = new HashMap<>();
	/**
	 * The level the clips belong to, compared by identity.
	 */
	private static Object world;

	private BossAnimations() {}

	public static void start(String name, int ability, int duration) {
		Minecraft client = Minecraft.getInstance();
		ClientLevel level = client == null ? null : client.level;
		// Codes from 1000 decode as role 13 plus tens and the last digit as index, so 1023 gives
		// role 15, index 3; lower codes count from 300, so 325 gives role 8, index 5.
		int role = ability >= 1000 ? 13 + (ability - 1000) / 10 : 6 + (ability - 300) / 10;
		int index = ability >= 1000 ? (ability - 1000) % 10 : (ability - 300) % 10;
		BossKit kit = BossKit.ofRole(role);
		// Codes below 300, unknown roles, indexes outside the kit and durations that differ from
		// the kit's duration for that index are all ignored.
		if (level == null || ability < 300 || kit == null || index < 0
			|| index >= kit.count() || duration != kit.duration(index)) return;
		if (world != level) { CLIPS.clear(); world = level; }
		CLIPS.put(name.toLowerCase(Locale.ROOT), new Clip(index, level.getGameTime(), duration, role));
	}

	public static SansPose pose(String name, float partialTick) {
		Minecraft client = Minecraft.getInstance();
		ClientLevel level = client == null ? null : client.level;
		if (level == null || world != level) return SansPose.REST;
		Clip clip = CLIPS.get(name.toLowerCase(Locale.ROOT));
		// A clip stops applying once the player's current role no longer matches the role it was
		// started for.
		if (clip == null || UndertalePowersClient.role(name) != clip.role) return SansPose.REST;
		// partialTick gives smooth sampling; start 100, game time 110, partial 0.5 and duration 20
		// give age 10.5 and a fraction of 0.525.
		float age = level.getGameTime() - clip.start + partialTick;
		if (age < 0f || age >= clip.duration) return SansPose.REST;
		return BossPose.sample(clip.role, clip.ability, age / clip.duration);
	}

	public static int activeAbility(String name, int role) {
		Minecraft client = Minecraft.getInstance();
		ClientLevel level = client == null ? null : client.level;
		// -1 means no ability is running for that name and role.
		if (level == null || world != level || name == null || UndertalePowersClient.role(name) != role) return -1;
		Clip clip = CLIPS.get(name.toLowerCase(Locale.ROOT));
		if (clip == null || clip.role != role) return -1;
		long age = level.getGameTime() - clip.start;
		return age >= 0L && age < clip.duration ? clip.ability : -1;
	}

	public static float progress(String name, int role, float partial) {
		Minecraft client = Minecraft.getInstance();
		ClientLevel level = client == null ? null : client.level;
		if (level == null || world != level || name == null || UndertalePowersClient.role(name) != role) return 0f;
		Clip clip = CLIPS.get(name.toLowerCase(Locale.ROOT));
		if (clip == null || clip.role != role) return 0f;
		float age = level.getGameTime() - clip.start + partial;
		return age < 0f || age >= clip.duration ? 0f : age / clip.duration;
	}

	public static void tick() {
		Minecraft client = Minecraft.getInstance();
		ClientLevel level = client == null ? null : client.level;
		if (level == null) { clear(); return; }
		if (world != level) { CLIPS.clear(); world = level; }
		long now = level.getGameTime();
		// Also drops clips that start after the current time, which would otherwise sit unused.
		CLIPS.entrySet().removeIf(entry -> now < entry.getValue().start
			|| now - entry.getValue().start >= entry.getValue().duration);
	}

	/**
	 * Keeps the clip only while it belongs to the given role.
	 */
	public static void removeUnlessRole(String name, int role) {
		Clip clip = CLIPS.get(name.toLowerCase(Locale.ROOT));
		if (clip != null && clip.role != role) remove(name);
	}

	public static void remove(String name) {
		CLIPS.remove(name.toLowerCase(Locale.ROOT));
	}

	public static void clear() {
		CLIPS.clear();
		world = null;
	}
}
