/*
 * Tracks, in a concurrent set, which lower-cased player names are on their second life, and maps
 * game time to a looping 24-frame cycle.
 */
package com.quavano.undertalepowers.client;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SansLifeVisuals {
    public static final int FRAME_COUNT = 24;
    public static final int CYCLE_TICKS = 60;
    private static final Set<String> SECOND_LIFE = ConcurrentHashMap.newKeySet();
    private SansLifeVisuals() {}

    public static void set(String player, int life) {
        if (player == null || player.isEmpty()) return;
        String key = player.toLowerCase(Locale.ROOT);
        // Only life 1 marks second life; any other value, such as the -1 from remove, clears it.
        if (life == 1) SECOND_LIFE.add(key); else SECOND_LIFE.remove(key);
    }
    public static boolean isSecondLife(String player) {
        return player != null && SECOND_LIFE.contains(player.toLowerCase(Locale.ROOT));
    }
    public static int frame(long gameTime) {
        // floorMod keeps negative times in range; time 45 gives 45*24/60 = frame 18.
        return (int) ((Math.floorMod(gameTime, CYCLE_TICKS) * FRAME_COUNT) / CYCLE_TICKS);
    }
    public static void remove(String player) { set(player, -1); }
    public static void clear() { SECOND_LIFE.clear(); }
}
