/*
 * Campaign rules as static functions: a six-slot list records each boss as unset, spared or
 * defeated, and the other methods read it to open zones, map zones to bosses and choose the
 * ending. Lists are normalized to six clamped values before a choice is written or the ending is
 * judged, and choose returns a new immutable list instead of editing its input. Smaller helpers
 * check puzzle answers, and EchoHistory buffers timestamped poses so the pose from ECHO_DELAY
 * ticks earlier can be replayed.
 */
package com.quavano.undertalepowers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Deterministic relationships between campaign lore choices and revealed content. */
public final class CampaignRules {
    public static final int BOSS_COUNT = 6;
    public static final int ECHO_DELAY = 200;
    private static final int UNSET = 0;
    public static final int SPARED = 1;
    public static final int DEFEATED = 2;
    public static final List<Integer> NO_CHOICES = List.of(UNSET, UNSET, UNSET, UNSET, UNSET, UNSET);

    private CampaignRules() {}

    /**
     * Pads missing slots with UNSET, ignores entries past the sixth and clamps the rest into 0 to
     * 2, so [2, 5, -1] becomes [2, 2, 0, 0, 0, 0]. A null element fails on unboxing.
     */
    public static List<Integer> normalizeChoices(List<Integer> raw) {
        List<Integer> fixed = new ArrayList<>(BOSS_COUNT);
        for (int i = 0; i < BOSS_COUNT; i++) {
            int value = i < raw.size() ? raw.get(i) : UNSET;
            fixed.add(Math.clamp(value, UNSET, DEFEATED));
        }
        return List.copyOf(fixed);
    }

    public static List<Integer> choose(List<Integer> raw, int boss, boolean spareRequested) {
        if (boss < 0 || boss >= BOSS_COUNT) throw new IllegalArgumentException("Unknown campaign boss");
        List<Integer> choices = new ArrayList<>(normalizeChoices(raw));
        int current = choices.get(boss);
        // A boss's first recorded choice is final.
        if (current != UNSET) return List.copyOf(choices);
        choices.set(boss, spareRequested ? SPARED : DEFEATED);
        return List.copyOf(choices);
    }

    /**
     * Reads raw without normalizing: an index past the end of the list counts as unresolved, while
     * any nonzero value counts as resolved, even one out of range.
     */
    public static boolean resolved(List<Integer> raw, int boss) {
        return boss >= 0 && boss < raw.size() && raw.get(boss) != UNSET;
    }

    /**
     * Zone 0 is always open, zone 1 needs boss 0, zones 2 to 5 need bosses 0 and 1, zone 6 needs
     * bosses 0 to 4, and zone 7 also needs boss 5.
     */
    public static boolean zoneUnlocked(List<Integer> raw, int zone) {
        if (zone < 0 || zone > 7) return false;
        if (zone == 0) return true;
        if (zone == 1) return resolved(raw, 0);
        if (zone >= 2 && zone <= 5) return resolved(raw, 0) && resolved(raw, 1);
        for (int boss = 0; boss < BOSS_COUNT - 1; boss++) if (!resolved(raw, boss)) return false;
        return zone == 6 || resolved(raw, BOSS_COUNT - 1);
    }

    /**
     * Throws while any boss is still unset. Six spared gives TETHERED_DAWN, none spared gives
     * SOLITARY_LOOP, and any mix gives FRACTURED_RESOLVE.
     */
    public static Ending ending(List<Integer> raw) {
        List<Integer> choices = normalizeChoices(raw);
        int spared = 0;
        for (int choice : choices) {
            if (choice == UNSET) throw new IllegalStateException("The campaign finale is unfinished");
            if (choice == SPARED) spared++;
        }
        if (spared == BOSS_COUNT) return Ending.TETHERED_DAWN;
        if (spared == 0) return Ending.SOLITARY_LOOP;
        return Ending.FRACTURED_RESOLVE;
    }

    /** Maps a zone to its campaign boss, or -1 for zones without one. */
    public static int bossForZone(int zone) {
        return switch (zone) {
            case 0 -> 0;
            case 1 -> 1;
            // Zone 2 has no boss, so zones 3 to 5 map to bosses 2 to 4; zoneForBoss applies the
            // reverse shift, mapping boss 3 to zone 4.
            case 3, 4, 5 -> zone - 1;
            case 6 -> 5;
            default -> -1;
        };
    }

    public static int zoneForBoss(int boss) {
        if (boss < 0 || boss >= BOSS_COUNT) throw new IllegalArgumentException("Unknown campaign boss");
        return boss < 2 ? boss : boss + 1;
    }

    /** Maps a panel offset to its cell after the given number of quarter turns. */
    public static Cell foldCell(int quarters, int distanceFromFold, int horizontal) {
        if (distanceFromFold < 1 || distanceFromFold > 6 || Math.abs(horizontal) > 3) {
            throw new IllegalArgumentException("Paper cell lies outside its panel");
        }
        // floorMod keeps negative turns in 0 to 3, so -1 quarter acts as 3 and yields (0,
        // -distance, horizontal). The horizontal offset always stays on z.
        return switch (Math.floorMod(quarters, 4)) {
            case 0 -> new Cell(distanceFromFold, 0, horizontal);
            case 1 -> new Cell(0, distanceFromFold, horizontal);
            case 2 -> new Cell(-distanceFromFold, 0, horizontal);
            default -> new Cell(0, -distanceFromFold, horizontal);
        };
    }

    public record Cell(int x, int y, int z) {}

    public static boolean snowCluesComplete(int mask) { return (mask & 0b111) == 0b111; }

    public static boolean archiveSequence(List<Integer> input, int cycle) {
        int answer = Math.floorMod(cycle, 3);
        // The expected order is answer, answer+2, answer+1, all mod 3: cycle 4 expects [1, 0, 2]
        // and cycle -1 expects [2, 1, 0].
        return input.equals(List.of(answer, (answer + 2) % 3, (answer + 1) % 3));
    }

    public static boolean isNightWorld(int zone) { return zone >= 2 && zone <= 5; }

    public enum Ending { TETHERED_DAWN("Tethered Dawn"), FRACTURED_RESOLVE("Fractured Resolve"), SOLITARY_LOOP("Solitary Loop"); public final String title; Ending(String t) {title=t;} }

    public record EchoSample(long tick, double x, double y, double z, float yaw, float pitch) {}

    public static final class EchoHistory {
        private final ArrayDeque<EchoSample> samples = new ArrayDeque<>();

        public void record(EchoSample sample) {
            EchoSample last = samples.peekLast();
            // Samples whose tick is not later than the newest are dropped, which keeps the deque
            // strictly ordered for delayed; at most ECHO_DELAY + 2 samples are kept.
            if (last != null && sample.tick() <= last.tick()) return;
            samples.addLast(sample);
            while (samples.size() > ECHO_DELAY + 2) samples.removeFirst();
        }

        public EchoSample delayed(long now) {
            long target = now - ECHO_DELAY;
            // Discards the front sample while the next one is at or before now - ECHO_DELAY. With
            // samples at ticks 100 to 110 and now 305, ticks 100 to 104 are removed and 105 is
            // returned. Removed samples are gone for good, so a later call with an earlier now can
            // return null.
            while (samples.size() > 1) {
                Iterator<EchoSample> it = samples.iterator();
                it.next();
                if (it.next().tick() > target) break;
                samples.removeFirst();
            }
            EchoSample first = samples.peekFirst();
            return first == null || first.tick() > target ? null : first;
        }

        public int size() { return samples.size(); }
    }
}
