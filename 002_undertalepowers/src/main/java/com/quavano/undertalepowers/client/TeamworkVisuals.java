/*
 * Keeps one active animation clip per actor name. set fills the clips from incoming codes, and
 * pose reads them each frame to produce a TeamworkPose sample. Names are lower-cased for lookup, a
 * per-actor serial map drops stale and repeated messages, and all state is wiped whenever the
 * client level object changes. tick prunes clips older than 100 game ticks, the same fixed clip
 * length that pose uses to turn elapsed time into progress.
 */
package com.quavano.undertalepowers.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class TeamworkVisuals {
    private record Clip(int role, int kind, long start, long serial) {}
    private static final Map<String, Clip> CLIPS = new HashMap<>();
    /**
     * Highest serial seen per actor; it is kept after a clip ends, so a later duplicate cannot
     * restart the clip.
     */
    private static final Map<String, Long> LATEST = new HashMap<>();
    private static Object world;

    private static String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    public static void set(String actor, int code, int age, long serial) {
        Minecraft c = Minecraft.getInstance();
        if (c.level == null) return;
        // A new level object discards all clips and serials before the message is considered.
        if (world != c.level) { clear(); world = c.level; }
        String who = key(actor);
        if (who.isEmpty() || who.length() > 64 || serial <= 0L || serial < LATEST.getOrDefault(who, 0L)) return;
        // The code packs role times 10 plus kind, so 21 is role 2 with kind 1; code 0 stops the
        // actor's clip.
        int role = code / 10, kind = code % 10;
        if (code == 0) {
            LATEST.put(who, serial);
            CLIPS.remove(who);
            return;
        }
        if (role < 1 || role > 36 || kind < 1 || kind > 3 || age < 0 || age >= 100
                || serial == LATEST.getOrDefault(who, 0L)) return;
        LATEST.put(who, serial);
        // The start is back-dated by age, so a message received 30 ticks into a clip resumes at
        // progress 0.30.
        CLIPS.put(who, new Clip(role, kind, c.level.getGameTime() - age, serial));
    }

    public static SansPose pose(String actor, float partial) {
        Minecraft c = Minecraft.getInstance();
        Clip clip = CLIPS.get(key(actor));
        if (clip == null || c.level == null || world != c.level
                || UndertalePowersClient.role(actor) != clip.role) return SansPose.REST;
        // partial adds the current frame's fraction of a tick, so motion stays smooth between
        // ticks.
        float age = (float) (c.level.getGameTime() - clip.start) + partial;
        return age < 0F || age >= 100F ? SansPose.REST : TeamworkPose.sample(clip.role, clip.kind, age / 100F);
    }

    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != world) { clear(); world = level; }
        if (level != null) CLIPS.entrySet().removeIf(e -> level.getGameTime() - e.getValue().start() >= 100L);
    }

    public static void clear() {
        CLIPS.clear();
        LATEST.clear();
        world = null;
    }
}
