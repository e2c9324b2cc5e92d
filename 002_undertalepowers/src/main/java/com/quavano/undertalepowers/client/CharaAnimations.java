/*
 * Records, per lowercased player name, which soul cast started and at what game tick, and turns
 * that into a pose while it runs. start and tick clear the map whenever the client level object
 * changes. pose ignores clips while the stored level differs, so casts from a previous world are
 * not replayed.
 */
package com.quavano.undertalepowers.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Holds the Chara combat clip currently visible on each player.
 */
public final class CharaAnimations {
    private record Clip(int soul, long start) {
    }

    private static final Map<String, Clip> CLIPS = new HashMap<>();
    private static Object world;

    private CharaAnimations() {
    }

    /**
     * Rejects calls with no level, a soul outside 0..2, or any duration but CharaPose.DURATION. A
     * new cast replaces the running clip for that name.
     */
    public static void start(String name, int soul, int duration) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || soul < 0 || soul > 2
                || duration != CharaPose.DURATION) {
            return;
        }

        if (world != level) {
            CLIPS.clear();
            world = level;
        }
        CLIPS.put(name.toLowerCase(Locale.ROOT), new Clip(soul, level.getGameTime()));
    }

    public static SansPose pose(String name, float partialTick) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || world != level || UndertalePowersClient.role(name) != 1) {
            return SansPose.REST;
        }

        Clip clip = CLIPS.get(name.toLowerCase(Locale.ROOT));
        if (clip == null) {
            return SansPose.REST;
        }

        // Example: a clip started at tick 100, read at tick 107 with partialTick 0.5, has age 7.5
        // and progress 7.5/14 ≈ 0.54.
        float age = level.getGameTime() - clip.start + partialTick;
        return age < 0.0F || age >= CharaPose.DURATION
                ? SansPose.REST
                : CharaPose.sample(clip.soul, age / CharaPose.DURATION);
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
        // Drops clips whose start is in the future or that have already run the full 14 ticks.
        CLIPS.entrySet().removeIf(entry -> now < entry.getValue().start
                || now - entry.getValue().start >= CharaPose.DURATION);
    }

    public static void remove(String name) {
        CLIPS.remove(name.toLowerCase(Locale.ROOT));
    }

    public static void clear() {
        CLIPS.clear();
        world = null;
    }
}
