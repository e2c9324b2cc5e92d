/*
 * Keeps short client-side countdowns for boss transformation forms in three static maps keyed by
 * lower-cased name, one each for roles 9, 11 and 12. set starts or refreshes a form while phase is
 * 1 and drops it for any other phase. tick counts every form down toward zero, and progress and
 * the pose methods turn the remaining ticks into a 0-to-1 animation value.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.SoulPower;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Presentation-only transformation forms for bosses. */
public final class MonsterVisuals {
    /**
     * Longest countdown set will store, in ticks.
     */
    public static final int TRANSITION = 72;

    private record Form(int remaining, int soul) {
    }

    private static final Map<String, Form> ASRIEL = new HashMap<>();
    private static final Map<String, Form> OMEGA = new HashMap<>();
    private static final Map<String, Form> METTATON = new HashMap<>();

    private MonsterVisuals() {
    }

    private static String key(String name) {
        // Null names share the empty-string key.
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    public static void set(String name, int role, int phase, int remaining, int soul) {
        var map = role == 9 ? METTATON : role == 11 ? ASRIEL : role == 12 ? OMEGA : null;
        if (map == null) {
            return;
        }
        if (phase != 1) {
            map.remove(key(name));
            return;
        }
        Form old = map.get(key(name));
        int ticks = Math.clamp(remaining, 0, TRANSITION);
        // An update that carries no countdown keeps the one already running instead of resetting
        // it.
        if (old != null && ticks == 0) {
            ticks = old.remaining;
        }
        map.put(key(name), new Form(ticks, Math.clamp(soul, 0, 6)));
    }

    public static boolean mettatonEx(String name) {
        return METTATON.containsKey(key(name));
    }

    public static SansPose mettatonPose(String name, float partial) {
        float age = progress(name, 9, partial);
        float wait = CastMotion.envelope(age);
        return FullBodyPose.apply(new SansPose(-1.50F, 0.10F, 1.40F, -1.50F, -1.40F,
            0.20F * wait, -0.10F * wait, 0.0F, 0.0F, wait), 9, 4, age);
    }

    public static boolean second(String name) {
        return ASRIEL.containsKey(key(name));
    }

    public static int remaining(String name, int role) {
        // Any role other than 9 or 11 reads the role 12 map.
        var map = role == 9 ? METTATON : role == 11 ? ASRIEL : OMEGA;
        Form form = map.get(key(name));
        return form == null ? 0 : form.remaining;
    }

    public static float progress(String name, int role, float partial) {
        int remaining = remaining(name, role);
        // Role 9 divides by 60 rather than 72, so its countdown holds progress at 0 until it drops
        // below 60. With role 11, remaining 36 and partial 0.5, progress is 1 - 35.5/72, about
        // 0.51. A missing or finished form counts as fully transformed.
        int total = role == 9 ? 60 : TRANSITION;
        return remaining == 0 ? 1.0F : Math.clamp(1.0F - (remaining - partial) / total, 0.0F, 1.0F);
    }

    public static SoulPower soul(String name) {
        Form form = OMEGA.get(key(name));
        return SoulPower.at(form == null ? 0 : form.soul);
    }

    public static SansPose transitionPose(String name, float partial) {
        // Without a running countdown the pose goes straight to rest.
        if (remaining(name, 11) == 0) {
            return SansPose.REST;
        }
        float age = progress(name, 11, partial);
        float wait = CastMotion.envelope(age);
        return new SansPose(-2.20F, 0.20F, 1.35F, -2.20F, -1.35F, 0.0F, -0.15F * wait,
            0.0F, -0.08F * wait, wait);
    }

    public static void tick() {
        // Finished forms stay in their maps at zero until set or a removal drops them.
        METTATON.replaceAll((key, form) -> new Form(Math.max(0, form.remaining - 1), form.soul));
        ASRIEL.replaceAll((key, form) -> new Form(Math.max(0, form.remaining - 1), form.soul));
        OMEGA.replaceAll((key, form) -> new Form(Math.max(0, form.remaining - 1), form.soul));
    }

    public static void removeUnlessRole(String name, int role) {
        // Role 0 removes the name from all three maps.
        if (role != 9) METTATON.remove(key(name));
        if (role != 11) ASRIEL.remove(key(name));
        if (role != 12) OMEGA.remove(key(name));
    }

    public static void clear() {
        ASRIEL.clear();
        OMEGA.clear();
        METTATON.clear();
    }
}
