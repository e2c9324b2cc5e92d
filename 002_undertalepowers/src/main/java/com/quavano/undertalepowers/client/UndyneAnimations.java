/*
 * Tracks timed ability clips per player name in client game ticks and turns them into poses. start
 * stamps a clip with the current game time, pose turns its age plus the partial tick into progress
 * for UndynePose.sample, and tick drops clips that have ended. The world field records which level
 * the stored clips belong to, and a level change wipes them.
 */
package com.quavano.undertalepowers.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class UndyneAnimations {
	private record Clip(int ability, long start, int duration) {}
	private static final Map<String, Clip> CLIPS = new HashMap<>();
	private static Object world;

	private UndyneAnimations() {}

	public static void start(String name, int ability, int duration) {
		ClientLevel level = Minecraft.getInstance().level;
		// Abilities outside 0 to 6 and durations outside 1 to 120 ticks are silently ignored.
		if (level == null || ability < 0 || ability > 6 || duration < 1 || duration > 120) return;
		if (world != level) { CLIPS.clear(); world = level; }
		CLIPS.put(name.toLowerCase(Locale.ROOT), new Clip(ability, level.getGameTime(), duration));
	}

	public static SansPose pose(String name, float partialTick) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || UndertalePowersClient.role(name) != 5) return SansPose.REST;
		int remaining = UndyneVisuals.remaining(name);
		// While UndyneVisuals reports remaining ticks, pose 7 overrides any clip over a fixed
		// 40-tick window: remaining 30 with partial 0 gives progress 0.25.
		if (remaining > 0) return UndynePose.sample(7, Math.clamp((40 - remaining + partialTick) / 40f, 0f, 1f));
		if (world != level) return SansPose.REST;
		Clip clip = CLIPS.get(name.toLowerCase(Locale.ROOT));
		if (clip == null) return SansPose.REST;
		// Example: start 100, game time 110, partial 0.5, duration 21 gives age 10.5 and progress
		// 0.5.
		float age = level.getGameTime() - clip.start + partialTick;
		return age < 0 || age >= clip.duration ? SansPose.REST : UndynePose.sample(clip.ability, age / clip.duration);
	}

	public static void tick() {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) { clear(); return; }
		if (world != level) { CLIPS.clear(); world = level; }
		long now = level.getGameTime();
		// Also drops clips whose start lies after the current game time, not only finished ones.
		CLIPS.entrySet().removeIf(e -> now < e.getValue().start || now - e.getValue().start >= e.getValue().duration);
		UndyneVisuals.tick();
	}

	public static void remove(String name) { CLIPS.remove(name.toLowerCase(Locale.ROOT)); }
	public static void clear() { CLIPS.clear(); world = null; }
}
