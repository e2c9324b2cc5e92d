/*
 * Keeps the last eight positions, taking at most one new sample per ten-tick bucket of age, and
 * passes them oldest first to YellowPatterns.trace.
 */
package com.quavano.undertalepowers;

import java.util.ArrayDeque;
import java.util.List;

public final class YellowTrail {
    private final ArrayDeque<SoulboundPatterns.Target> history = new ArrayDeque<>();
    private int last = Integer.MIN_VALUE;

    public long sample(int age, float x, float y) {
        if (history.isEmpty()) {
            for (int i = 0; i < 8; i++) history.add(new SoulboundPatterns.Target(x, y, true));
        }
        // The first call seeds eight copies, then replaces one since last starts at
        // Integer.MIN_VALUE.
        if (age / 10 != last) {
            last = age / 10;
            history.removeFirst();
            history.addLast(new SoulboundPatterns.Target(x, y, true));
        }
        return YellowPatterns.trace(List.copyOf(history));
    }

    public void reset() {
        history.clear();
        last = Integer.MIN_VALUE;
    }
}
