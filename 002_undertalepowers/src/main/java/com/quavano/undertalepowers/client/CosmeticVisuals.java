/*
 * Stores a cosmetic style from 0 to 3 for each player name and applies it to rig frames. decorate
 * adds one extra part for styles 1 to 3, and entrance bends the pose while an entrance plays. Both
 * read the shared map through style, so a later set or clear changes what the next frames show.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.EntranceMath;
import com.quavano.undertalepowers.EntranceSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;

/** Per-player cosmetic styles, keyed by lowercase player name. */
public final class CosmeticVisuals {
    private static final Map<String, Integer> STYLES = new HashMap<>();

    public static void set(String n, int style) {
        // Rejects null names, empty names, names over 64 characters and styles outside 0..3, so
        // the map only ever holds valid styles; set("Bob", 2) stores 2 under "bob", while
        // set("Bob", 4) changes nothing.
        if (n == null || n.isEmpty() || n.length() > 64 || style < 0 || style > 3) return;
        STYLES.put(n.toLowerCase(Locale.ROOT), style);
    }

    /**
     * A null name looks up "", which set never stores, so null and unknown names both give style
     * 0, meaning no cosmetic.
     */
    public static int style(String n) { return STYLES.getOrDefault(n == null ? "" : n.toLowerCase(Locale.ROOT), 0); }

    public static void clear() { STYLES.clear(); }

    public static MonsterRig.Frame decorate(MonsterRig.Frame f, AbstractClientPlayer p) {
        if (f == null) return null;
        int style = style(p.getGameProfile().name());
        if (style == 0) return f;
        // The part list is copied so the incoming frame stays unchanged; every other field is
        // carried over as is.
        ArrayList<MonsterRig.Part> parts = new ArrayList<>(f.parts());
        if (style == 1) {
            // The cape's z rotation sways with the tick count by at most 0.025.
            MonsterRig.add(parts, p, "adventure_cape_1", 0, 0, 0.05F, 0, 0, (float) Math.sin(p.tickCount * 0.05) * 0.025F, 1, false);
        }
        if (style == 2) MonsterRig.add(parts, p, "adventure_scarf_2", 0, 0, -0.02F, 0, 0, 0, 1, false);
        // The halo sits 2 units up, spins about y by 0.025 per tick and is drawn with glow.
        if (style == 3) MonsterRig.add(parts, p, "adventure_halo_3", 0, 2, 0, 0, p.tickCount * 0.025F, 0, 1, true);
        return new MonsterRig.Frame(parts, f.hands(), f.scale(), f.yaw(), f.shift(), f.lean(), f.crouch(), f.lift(), f.depth(), f.torsoX(), f.torsoY(), f.torsoZ(), f.waist(), f.stretchY(), f.stretchXZ());
    }

    public static MonsterRig.Frame entrance(MonsterRig.Frame f, String name, float age) {
        int style = style(name);
        EntranceSpec spec =
                EntranceSpec.of(UndertalePowersClient.role(name));
        if (style == 0 || spec == null) return f;
        // t is the fraction of the role's entrance duration that has passed; with no style set, or
        // no EntranceSpec for the role, the frame is returned untouched.
        float t = age / spec.duration;
        float bow;
        float dance;
        float lift;
        switch (style) {
            // Cape: a deep bow.
            case 1 -> {
                bow = EntranceMath.pulse(t, 0.78f, 0.15f);
                dance = 0;
                lift = 0;
            }
            // Scarf: a full turn.
            case 2 -> {
                bow = 0;
                dance = 360 * EntranceMath.interval(t, 0.45f, 0.9f);
                lift = 0;
            }
            // Halo: rise and settle.
            case 3 -> {
                bow = 0;
                dance = 0;
                // Half a sine wave: lift is 0 at t = 0 and at t = 1 and peaks at 0.12 when t =
                // 0.5.
                lift = 0.12f * (float) Math.sin(Math.PI * t);
            }
            default -> {
                bow = 0;
                dance = 0;
                lift = 0;
            }
        }
        // Only style 1 tilts the torso, by 0.12 times the bow pulse; dance is added to yaw and
        // lift to the frame's lift.
        return new MonsterRig.Frame(f.parts(), f.hands(), f.scale(), f.yaw() + dance, f.shift(), f.lean(), f.crouch(), f.lift() + lift, f.depth(), f.torsoX() + (style == 1 ? 0.12f * bow : 0), f.torsoY(), f.torsoZ(), f.waist(), f.stretchY(), f.stretchXZ());
    }
}
