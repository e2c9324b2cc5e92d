/*
 * Keeps one timed cast clip per lowercased player name so the renderer can pose Asgore players and
 * tint their eyes while a cast plays. start records a clip stamped with the level's game time,
 * after checking the ability index, its table duration and the pattern; pose and eyeColor measure
 * the clip's age from that stamp, and tick drops clips that have ended. The clip map is static
 * state bound to one level object, and whenever the client level differs from the stored one the
 * map is emptied. Queries give the rest pose or zero unless the name's role is 4.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.AsgoreAttackMath;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/** Per-player Asgore cast poses. */
public final class AsgoreAnimations {
    /**
     * start is the game time of the cast, duration its length in ticks, and pattern is passed only
     * to eye color sampling.
     */
    private record Clip(int ability, long start, int duration, int pattern) {}

    private static final Map<String, Clip> CLIPS = new HashMap<>();
    private static Object world;

    private AsgoreAnimations() {}

    public static void start(String name, int ability, int duration, int pattern) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client == null ? null : client.level;
        // A duration that differs from the table entry for its ability is dropped, so a stored
        // clip's length always matches that ability's timing.
        if (level == null || ability < 0 || ability >= 7
                || duration != AsgoreAttackMath.DURATIONS[ability]
                || pattern < 0 || pattern > 7) {
            return;
        }
        if (world != level) {
            CLIPS.clear();
            world = level;
        }
        // A newer cast replaces any unfinished clip for the same player.
        CLIPS.put(name.toLowerCase(Locale.ROOT), new Clip(ability, level.getGameTime(), duration, pattern));
    }

    /** Zero while inactive; otherwise the eye color for the current cast tick. */
    public static int eyeColor(String name) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client == null ? null : client.level;
        if (level == null || world != level || UndertalePowersClient.role(name) != 4) {
            return 0;
        }
        Clip clip = CLIPS.get(name.toLowerCase(Locale.ROOT));
        if (clip == null || clip.ability != 1) {
            return 0;
        }
        // The +1 makes the first cast tick age 1: a clip started at game time 100 reads age 1 at
        // 100 and age equal to duration at 99 plus duration. Only ability 1 produces a color.
        long age = level.getGameTime() - clip.start + 1L;
        return age >= 1L && age <= clip.duration ? AsgoreAttackMath.eyeColorAt((int) age, clip.pattern) : 0;
    }

    public static SansPose pose(String name, float partialTick) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client == null ? null : client.level;
        if (level == null || world != level || UndertalePowersClient.role(name) != 4) {
            return SansPose.REST;
        }
        Clip clip = CLIPS.get(name.toLowerCase(Locale.ROOT));
        if (clip == null) {
            return SansPose.REST;
        }
        // partialTick adds the fraction between game ticks, so the pose moves every frame; for
        // example, age 45 of a 90-tick clip samples progress 0.5.
        float age = level.getGameTime() - clip.start + partialTick;
        if (age < 0f || age >= clip.duration) {
            return SansPose.REST;
        }
        return AsgorePose.sample(clip.ability, age / clip.duration);
    }

    public static void tick() {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client == null ? null : client.level;
        if (level == null) {
            clear();
            return;
        }
        if (world != level) {
            CLIPS.clear();
            world = level;
        }
        long now = level.getGameTime();
        // A clip goes when its start lies after now or its age has reached its duration, the same
        // end test that pose applies.
        CLIPS.entrySet().removeIf(entry -> now < entry.getValue().start
            || now - entry.getValue().start >= entry.getValue().duration);
    }

    public static void remove(String name) {
        CLIPS.remove(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Forgetting the level as well makes the next start or tick bind to whichever level is
     * current.
     */
    public static void clear() {
        CLIPS.clear();
        world = null;
    }
}
