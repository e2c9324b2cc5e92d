/*
 * Tracks one entrance clip per player on the client, keyed by lowercased name and tied to the
 * current client level, and turns it into poses, motion and adjusted rig frames. set() records
 * clips from serial-numbered updates, and age() decides whether a clip is playing. pose, motion
 * and apply all build on that age, and names known to NpcAvatars are handed to it instead. tick()
 * expires finished clips, and clear() drops everything when the level changes.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.EntranceMath;
import com.quavano.undertalepowers.EntranceSpec;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class EntranceVisuals {
    /**
     * start is the game time at which age zero fell; clearance is kept in 0..1 and scales the
     * positional offsets in apply.
     */
    private record Clip(int role, long start, long serial, float clearance) {}

    private static final Map<String, Clip> CLIPS = new HashMap<>();
    /**
     * Highest serial seen per name, kept even after its clip is removed so that older updates
     * arriving later are ignored.
     */
    private static final Map<String, Long> LATEST = new HashMap<>();
    /**
     * Level the maps belong to, compared by identity, so a different level wipes all state before
     * use.
     */
    private static Object world;
    private EntranceVisuals() {}

    private static String key(String name) { return name == null ? "" : name.toLowerCase(Locale.ROOT); }
    public static void set(String name, int role, int age, long serial, float clearance) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc == null ? null : mc.level; if (level == null) return;
        if (world != level) { clear(); world = level; }
        String n = key(name); if (n.isEmpty() || n.length() > 64) return;
        Clip old = CLIPS.get(n);
        // Updates with a non-positive serial or one older than the latest are dropped; an equal
        // serial falls through so an invalid repeat can still cancel the clip.
        if (serial <= 0 || serial < LATEST.getOrDefault(n, 0L)) return;
        EntranceSpec spec = EntranceSpec.of(role);
        // An unknown role, an age outside 0 to duration minus 1, or a non-finite clearance cancels
        // the clip while still recording the serial.
        if (spec == null || age < 0 || age >= spec.duration || !Float.isFinite(clearance)) { LATEST.put(n, serial); CLIPS.remove(n); return; }
        // A valid repeat of the latest serial is a duplicate and keeps the existing clip and its
        // start time.
        if (serial == LATEST.getOrDefault(n, 0L)) return;
        LATEST.put(n, serial);
        // Back-dating start keeps clips in step: at game time 1000 with age 15, start is 985, so
        // at time 1010 with partial 0.5 age() reports 25.5.
        CLIPS.put(n, new Clip(role, level.getGameTime() - age, serial, Math.clamp(clearance, 0f, 1f)));
    }

    public static long serial(String name) { Clip c = CLIPS.get(key(name)); return c == null ? 0 : c.serial; }

    public static SansPose pose(String name, float partial) {
        // Progress passed to the sampler is age divided by the role's duration.
        float a = age(name, partial); return a < 0 ? SansPose.REST : EntrancePose.sample(UndertalePowersClient.role(name), a / EntranceSpec.of(UndertalePowersClient.role(name)).duration);
    }

    public static float age(String name, float partial) {
        if (NpcAvatars.contains(name)) return NpcAvatars.entranceAge(name, partial);
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc == null ? null : mc.level; Clip c = CLIPS.get(key(name));
        // -1 means not playing, and it is also returned when the player's current role no longer
        // matches the clip's role.
        if (level == null || world != level || c == null || UndertalePowersClient.role(name) != c.role) return -1;
        float age = level.getGameTime() - c.start + partial;
        return age < 0 || age >= EntranceSpec.of(c.role).duration ? -1 : age;
    }

    public static EntranceMath.Motion motion(String name, float partial) {
        if (NpcAvatars.contains(name)) return NpcAvatars.motion(name, partial);
        float a = age(name, partial); return a < 0 ? EntranceMath.Motion.REST : EntranceMath.motion(UndertalePowersClient.role(name), a);
    }

    public static MonsterRig.Frame apply(MonsterRig.Frame f, String name, float partial) {
        if (NpcAvatars.contains(name)) return NpcAvatars.apply(f, name, partial);
        // For a non-NPC name a non-negative age implies the clip exists, so clip is not null
        // below.
        if (f == null || age(name, partial) < 0) return f; EntranceMath.Motion m = motion(name, partial); Clip clip = CLIPS.get(key(name));
        // Side, lift and forward offsets are multiplied by clearance, so clearance 0 leaves
        // position unchanged while scale, yaw and the motion's stretch values still apply.
        return CosmeticVisuals.entrance(new MonsterRig.Frame(f.parts(), f.hands(), f.scale() * m.scale(), f.yaw() + (float) Math.toDegrees(m.yaw()), f.shift() + m.side() * clip.clearance, f.lean(), f.crouch(), f.lift() + m.lift() * clip.clearance, f.depth() - m.forward() * clip.clearance, f.torsoX(), f.torsoY(), f.torsoZ(), f.waist(), m.stretchY(), m.stretchXZ()), name, age(name, partial));
    }

    /**
     * Drops a clip only when one exists and was recorded for a different role.
     */
    public static void removeUnlessRole(String name, int role) { Clip c = CLIPS.get(key(name)); if (c != null && c.role != role) CLIPS.remove(key(name)); }

    public static void tick() {
        // A missing or different level clears state; with no level, world ends up null.
        ClientLevel level = Minecraft.getInstance().level; if (level == null || world != level) { clear(); world = level; return; }
        // Expires clips whose elapsed ticks reach the role's duration.
        CLIPS.entrySet().removeIf(e -> level.getGameTime() - e.getValue().start >= EntranceSpec.of(e.getValue().role).duration);
    }

    public static void clear() { CLIPS.clear(); LATEST.clear(); world = null; }
}
