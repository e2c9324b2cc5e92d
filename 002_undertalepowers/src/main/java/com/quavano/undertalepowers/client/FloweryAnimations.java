/*
 * Keeps one ability animation clip per player, keyed by lowercased name and bound to the current
 * client level, and turns it into a skin phase and an arm pose for players whose role is 3.
 * start() records the clip at the current game time, and skinPhase and pose read its age from that
 * start. tick() resets on a level change, expires clips and then ticks FloweryVisuals.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.FloweryAttackMath;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class FloweryAnimations {
    /**
     * start is the game time when start() ran; duration is in ticks, from 1 to 120.
     */
    private record Clip(int ability, long start, int duration) {}

    private static final Map<String, Clip> CLIPS = new HashMap<>();
    private static Object world;

    private FloweryAnimations() {}

    public static void start(String player, int ability, int duration) {
        ClientLevel level = Minecraft.getInstance().level;
        // Out-of-range abilities or durations are ignored, leaving any existing clip in place.
        if (level == null || ability < 0 || ability > 7
                || duration < 1 || duration > 120) return;
        if (world != level) {
            CLIPS.clear();
            world = level;
        }
        // A new start replaces the player's previous clip.
        CLIPS.put(player.toLowerCase(Locale.ROOT),
                new Clip(ability, level.getGameTime(), duration));
    }

    public static int skinPhaseAt(int ability, int age, int duration) {
        // Only abilities 0 and 7 have skin phases, and ages here are 1-based.
        if ((ability != 0 && ability != 7) || age < 1 || age > duration) return 0;
        // Ability 7 gives phase 1 for ages 1 to 11, phase 2 for 12 to 60 and 0 afterwards, even
        // when the duration is longer.
        if (ability == 7) return age < 12 ? 1 : age <= 60 ? 2 : 0;
        return FloweryAttackMath.jaronaTint(age);
    }

    public static int skinPhase(String player) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client == null ? null : client.level;
        if (level == null || world != level
                || UndertalePowersClient.role(player) != 3) return 0;
        Clip clip = CLIPS.get(player.toLowerCase(Locale.ROOT));
        if (clip == null) return 0;
        // Adding 1 makes the starting tick age 1, matching skinPhaseAt.
        long age = level.getGameTime() - clip.start + 1L;
        // 120 is the largest duration start() accepts.
        if (age < 1L || age > 120L) return 0;
        return skinPhaseAt(clip.ability, (int) age, clip.duration);
    }

    /** While the activation countdown runs it takes precedence over ability clips. */
    public static SansPose pose(String player, float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || UndertalePowersClient.role(player) != 3) return SansPose.REST;
        int remaining = FloweryVisuals.remaining(player);
        // The countdown samples pose 8 over a 40-tick window: remaining 10 with partial 0.5 gives
        // 30.5 / 40, about 0.76. It is read before the level check, so it needs no recorded clip.
        if (remaining > 0) return FloweryPose.sample(8, Math.clamp((40 - remaining + partial) / 40f, 0f, 1f));
        if (world != level) return SansPose.REST;
        Clip clip = CLIPS.get(player.toLowerCase(Locale.ROOT));
        if (clip == null) return SansPose.REST;
        float age = level.getGameTime() - clip.start + partial;
        // Progress is age over duration, which stays within 0 to 1.
        return age < 0 || age >= clip.duration ? SansPose.REST
                : FloweryPose.sample(clip.ability, age / clip.duration);
    }

    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            clear();
            return;
        }
        if (world != level) {
            CLIPS.clear();
            world = level;
        }
        long now = level.getGameTime();
        // Also removes clips whose start lies after the current game time, such as when game time
        // moves backwards.
        CLIPS.entrySet().removeIf(e -> now < e.getValue().start
                || now - e.getValue().start >= e.getValue().duration);
        FloweryVisuals.tick();
    }

    public static void remove(String player) {
        CLIPS.remove(player.toLowerCase(Locale.ROOT));
    }

    public static void clear() {
        CLIPS.clear();
        world = null;
    }
}
