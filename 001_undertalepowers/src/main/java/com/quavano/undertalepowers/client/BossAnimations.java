/*
 * Keeps one short boss pose clip per player on the client and answers pose, slot and progress
 * queries from it. start turns an ability id into a role and slot, checks both against the role's
 * BossKit and stores a clip stamped with the level's game time. The readers use a clip only while
 * the same level is loaded and the player still has the clip's role, and they measure time in game
 * ticks, plus a partial tick where one is passed. tick prunes finished clips, and any change of
 * level empties the shared map.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.BossKit;
import com.quavano.undertalepowers.FanRouteSequence;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/** Client-side boss pose clips, keyed by lower-case player name and tied to the current level. */
public final class BossAnimations {
    private BossAnimations() {}

    /**
     * ability holds the slot within the kit, not the raw ability id; start and duration are in
     * game ticks.
     */
    private record Clip(int ability, long start, int duration, int role) {}
    /**
     * Keyed by lower-cased name, so a new clip for the same player replaces the old one.
     */
    private static final Map<String, Clip> CLIPS = new HashMap<>();
    /**
     * The level the clips belong to, compared by identity; null after clear, so the next start or
     * tick rebinds it.
     */
    private static Object world;

    public static void start(String name, int ability, int duration) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft == null ? null : minecraft.level;
        // Ability ids from 300 map to roles 6+, ids from 1000 map to roles 13+; the last digit is the slot.
        int role = ability >= 1000 ? 13 + (ability - 1000) / 10 : 6 + (ability - 300) / 10;
        int slot = ability >= 1000 ? (ability - 1000) % 10 : (ability - 300) % 10;
        // For example, ability 312 gives role 7 and slot 2, while 1034 gives role 16 and slot 4.
        BossKit kit = BossKit.ofRole(role);
        // A clip is stored only when its duration equals the kit's duration for that slot; any
        // other request is ignored without error.
        if (level == null || ability < 300 || kit == null || slot < 0 || slot >= kit.count()
            || duration != kit.duration(slot)) return;
        if (world != level) {
            CLIPS.clear();
            world = level;
        }
        CLIPS.put(name.toLowerCase(java.util.Locale.ROOT), new Clip(slot, level.getGameTime(), duration, role));

    }

    /** Pure single-clip renderer query. */
    public static SansPose pose(String name, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft == null ? null : minecraft.level;
        if (level == null || world != level) return SansPose.REST;
        Clip clip = CLIPS.get(name.toLowerCase(java.util.Locale.ROOT));
        // A role change after the clip started hides it even before tick or removeUnlessRole drops
        // it.
        if (clip == null || UndertalePowersClient.role(name) != clip.role) return SansPose.REST;
        // A clip started at tick 100 with duration 20, read at tick 110 with partialTick 0.5, is
        // sampled at 10.5 / 20 = 0.525.
        float elapsed = level.getGameTime() - clip.start + partialTick;
        if (elapsed < 0.0F || elapsed >= clip.duration) return SansPose.REST;
        // Role 47 and roles that FanRouteSequence supports also receive the player's fan phase;
        // every motion gets progress in [0, 1).
        return clip.role == 47 ? LastBreathMotion.pose(clip.ability,
                FanVisuals.phase(name), elapsed / clip.duration) : FanRouteSequence.supports(clip.role)
            ? RouteFanMotion.pose(clip.role, clip.ability, FanVisuals.phase(name), elapsed / clip.duration)
            : BossPose.sample(clip.role, clip.ability, elapsed / clip.duration);
    }

    public static int activeAbility(String name, int role) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft == null ? null : minecraft.level;
        if (level == null || world != level || name == null
            || UndertalePowersClient.role(name) != role) return -1;
        Clip clip = CLIPS.get(name.toLowerCase(java.util.Locale.ROOT));
        if (clip == null || clip.role != role) return -1;
        // Counts whole ticks with no partial tick, so the slot stays active up to start plus
        // duration minus one.
        long age = level.getGameTime() - clip.start;
        return age >= 0L && age < clip.duration ? clip.ability : -1;
    }

    public static float progress(String name, int role, float partial) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft == null ? null : minecraft.level;
        if (level == null || world != level || name == null
            || UndertalePowersClient.role(name) != role) return 0.0F;
        Clip clip = CLIPS.get(name.toLowerCase(java.util.Locale.ROOT));
        if (clip == null || clip.role != role) return 0.0F;
        float age = level.getGameTime() - clip.start + partial;
        return age < 0.0F || age >= clip.duration ? 0.0F : age / clip.duration;
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft == null ? null : minecraft.level;
        if (level == null) {
            clear();
            return;
        }
        if (world != level) {
            CLIPS.clear();
            world = level;
        }
        long now = level.getGameTime();
        // A clip whose start is later than now, as after game time moves back, is removed as well.
        CLIPS.entrySet().removeIf(entry -> now < entry.getValue().start
            || now - entry.getValue().start >= entry.getValue().duration);
    }

    /**
     * Leaves the map unchanged when there is no clip or the clip already has this role.
     */
    public static void removeUnlessRole(String name, int role) {
        Clip clip = CLIPS.get(name.toLowerCase(java.util.Locale.ROOT));
        if (clip != null && clip.role != role) remove(name);
    }

    public static void remove(String name) {
        CLIPS.remove(name.toLowerCase(java.util.Locale.ROOT));
    }

    public static void clear() {
        CLIPS.clear();
        world = null;
    }
}
