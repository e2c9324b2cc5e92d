/*
 * Keeps, per lowercased player name, whether the Undyne form is on and how many of the 40
 * transition ticks remain. set adds or drops an entry, tick counts every entry down to zero, and
 * transitionFrame maps the countdown to frames 0–7. Entries stay at zero rather than being
 * removed, so isUndying stays true until set receives another form, or until remove or clear runs.
 */
package com.quavano.undertalepowers.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Client-side Undyne form state per player, with a countdown for the
 * transition animation.
 */
public final class UndyneVisuals {

    private static final int TRANSITION_TICKS = 40;

    private static final Map<String, Integer> FORMS = new HashMap<>();

    private UndyneVisuals() {}

    private static String key(String player) {
        // All null names share one key.
        return player == null ? "" : player.toLowerCase(Locale.ROOT);
    }

    public static void set(String player, int form, int remaining) {
        if (form != 1) { remove(player); return; }
        // A zero refresh keeps a running transition instead of resetting it.
        if (remaining == 0 && FORMS.containsKey(key(player))) return;
        // The clamp keeps stored counts within 0–40 whatever the caller sends.
        FORMS.put(key(player), Math.clamp(remaining, 0, TRANSITION_TICKS));
    }

    public static boolean isUndying(String player) {
        return FORMS.containsKey(key(player));
    }

    public static int remaining(String player) {
        return FORMS.getOrDefault(key(player), 0);
    }

    public static int transitionFrame(String player) {
        int left = remaining(player);
        if (left <= 0) return -1;
        // For example, 40 left gives frame 0, 20 left gives (20*8)/40 = 4, and 1 left gives 312/40
        // = 7. The min caps the frame at 7; an idle entry returns -1.
        return Math.min(7, (TRANSITION_TICKS - left) * 8 / TRANSITION_TICKS);
    }

    public static void tick() {
        FORMS.replaceAll((name, ticks) -> Math.max(0, ticks - 1));
    }

    public static void remove(String player) { FORMS.remove(key(player)); }

    public static void clear() { FORMS.clear(); }
}
