/*
 * Keeps short teamwork pose clips per player name and samples them for rendering. set() unpacks a
 * code into role and kind, back-dates the start by the given age, and orders updates per name with
 * serials; code 0 cancels a clip. pose() turns the clip's progress over 100 ticks into a pose.
 * tick() prunes finished clips and wipes all state when the level changes.
 */
package com.quavano.undertalepowers.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class TeamworkVisuals {
    /**
     * start is the game time the clip began, already back-dated by its age.
     */
    private record Clip(int role, int kind, long start, long serial) {}

    private static final Map<String, Clip> CLIPS = new HashMap<>();
    /**
     * Highest serial per name; it outlives the clip so older or repeated serials are still
     * refused.
     */
    private static final Map<String, Long> LATEST = new HashMap<>();
    private static Object world;

    /**
     * Names are lowercased so lookups ignore case; null maps to the empty key, which set()
     * rejects.
     */
    private static String key(String name) { return name == null ? "" : name.toLowerCase(Locale.ROOT); }

    public static void set(String name, int code, int age, long serial) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        if (world != minecraft.level) {
            clear();
            world = minecraft.level;
        }
        String n = key(name);
        if (n.isEmpty() || n.length() > 64 || serial <= 0
                || serial < LATEST.getOrDefault(n, 0L)) return;
        // Code packs role·10 + kind; e.g. 253 gives role 25 and kind 3.
        int role = code / 10;
        int kind = code % 10;
        if (code == 0) {
            LATEST.put(n, serial);
            CLIPS.remove(n);
            return;
        }
        // A clip lasts 100 ticks.
        if (role < 1 || role > 51 || kind < 1 || kind > 3 || age < 0 || age >= 100
                || serial == LATEST.getOrDefault(n, 0L)) return;
        LATEST.put(n, serial);
        // E.g. game time 500 and age 20 give start 480, so the clip ends at 580.
        CLIPS.put(n, new Clip(role, kind, minecraft.level.getGameTime() - age, serial));
    }

    public static SansPose pose(String name, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        Clip clip = CLIPS.get(key(name));
        // A clip whose role no longer matches the player's current role shows the rest pose.
        if (clip == null || minecraft.level == null || world != minecraft.level
                || UndertalePowersClient.role(name) != clip.role) return SansPose.REST;
        float age = minecraft.level.getGameTime() - clip.start + partialTick;
        if (age < 0 || age >= 100.0F) return SansPose.REST;
        // Progress runs from 0 to just under 1 across the 100 ticks.
        return TeamworkPose.sample(clip.role, clip.kind, age / 100.0F);
    }

    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != world) {
            clear();
            world = level;
        }
        if (level != null) {
            // Clips are removed once 100 ticks have passed since their start.
            CLIPS.entrySet().removeIf(e -> level.getGameTime() - e.getValue().start
                    >= 100L);
        }
    }

    public static void clear() {
        CLIPS.clear();
        LATEST.clear();
        world = null;
    }
}
