/*
 * Tracks which names are in omega form for client visuals, in a static map keyed by lowercase
 * name, each entry holding a transition countdown and an animation-cycle position. set starts or
 * clears an entry, tick advances every entry once, and the query methods turn those counters into
 * frame indices.
 */
package com.quavano.undertalepowers.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class FloweryVisuals {
    public static final int FRAME_COUNT = 24;
    public static final int CYCLE_TICKS = 72;
    public static final int TRANSITION_FRAMES = 8;
    public static final int TRANSITION_TICKS = 40;

    /**
     * remaining counts transition ticks left; elapsed is the position in the cycle and stays 0
     * until remaining reaches 0.
     */
    private record Form(int remaining, int elapsed) {
    }

    private static final Map<String, Form> OMEGA = new HashMap<>();

    private FloweryVisuals() {
    }

    private static String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    public static void set(String name, int form, int transitionTicks) {
        if (form != 1) {
            remove(name);
            return;
        }
        // A transition longer than 40 ticks is capped at 40, and a negative one becomes 0.
        int ticks = Math.clamp(transitionTicks, 0, TRANSITION_TICKS);
        Form existing = OMEGA.get(key(name));
        // Setting an already settled entry again with no transition keeps its cycle position
        // instead of restarting it.
        if (existing != null && ticks == 0 && existing.remaining == 0) {
            return;
        }
        OMEGA.put(key(name), new Form(ticks, 0));
    }

    public static boolean isOmega(String name) {
        return OMEGA.containsKey(key(name));
    }

    public static int remaining(String name) {
        Form form = OMEGA.get(key(name));
        return form == null ? 0 : form.remaining;
    }

    public static int transitionFrame(String name) {
        int remaining = remaining(name);
        // Remaining 40 gives frame 0 and remaining 5 gives 35*8/40 = 7; with no transition left
        // the result is -1.
        return remaining <= 0 ? -1 : Math.min(TRANSITION_FRAMES - 1,
            (TRANSITION_TICKS - remaining) * TRANSITION_FRAMES / TRANSITION_TICKS);
    }

    public static int frame(long tick) {
        // Tick 75 gives 3*24/72 = 1; floorMod keeps negative ticks inside the cycle.
        return Math.floorMod(tick, CYCLE_TICKS) * FRAME_COUNT / CYCLE_TICKS;
    }

    public static int frameFor(String name) {
        Form form = OMEGA.get(key(name));
        return frame(form == null ? 0L : form.elapsed);
    }

    public static void tick() {
        // Count down the transition first, then loop the animation cycle.
        OMEGA.replaceAll((name, form) -> form.remaining > 0
            ? new Form(form.remaining - 1, 0)
            : new Form(0, (form.elapsed + 1) % CYCLE_TICKS));
    }

    public static void remove(String name) {
        OMEGA.remove(key(name));
    }

    public static void clear() {
        OMEGA.clear();
    }
}
