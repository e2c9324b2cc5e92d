/*
 * Stateless game rules shared by the rest of the mod: a theme choice from three counts, seeded
 * pseudo-random puzzle picks, boss phase thresholds, training costs, recruit lookups, quest text
 * and float checks for a timing gate. The act methods (expectedAct, acts, actHint) take one code
 * that means different things by range. They first test code minus 3 against YellowCatalog and
 * hand over to it when valid. Otherwise codes 3 and above share a generic act set, and 0 to 2 pick
 * a theme-specific set. All state is in the constant arrays.
 */
package com.quavano.undertalepowers;

import java.util.Arrays;

public final class SoulboundRules {
    private SoulboundRules() {
    }

    public static final String[] THEMES = {"The Folded Library", "Clockwork Circuit", "The Moonlit Conservatory"};
    public static final String[] BOSSES = {"The Bookbinder", "The Circuit Conductor", "The Bloomwarden"};
    public static final String[] STYLES = {"Signature", "Striker", "Guardian", "Trickster"};
    /**
     * recruitIndex returns positions in this order, and recruitable tests membership. quest has
     * its own case for every id here except 38, which gets the default text.
     */
    public static final int[] RECRUITS = {6, 40, 39, 7, 9, 45, 41, 42, 38};
    public static final String[] JOBS = {"Bone Academy", "Healing House", "Training Yard", "Toriel's Bakery", "Mettaton's Stage",
            "Seam's Atelier", "Winter Garden", "Lancer's Garage", "Quiet Study"};

    /**
     * Ties decide the result: with machines and flowers equal and above pages, the first test
     * gives 1. Any tie with pages gives 0, for example pages 3, machines 3, flowers 1 gives 0.
     */
    public static int theme(int pages, int machines, int flowers) {
        return machines > pages && machines >= flowers ? 1 : flowers > pages && flowers > machines ? 2 : 0;
    }

    /**
     * Spreads seed and salt into an int by adding the scaled salt, then running two
     * xor-shift-and-multiply rounds and a final xor-shift. Long overflow wraps as Java defines, so
     * the same inputs always give the same output.
     */
    public static int mix(long seed, int salt) {
        long value = seed + salt * -7046029254386353131L;
        value = (value ^ value >>> 30) * -4658895280553007687L;
        value = (value ^ value >>> 27) * -7723592293110705685L;
        return (int) (value ^ value >>> 31);
    }

    /**
     * The salt mixes theme and room, so theme 1, room 2 uses salt 17 + 62 = 79. floorMod keeps the
     * result in 0 to 3 even when mix is negative.
     */
    public static int expectedPuzzle(int theme, long seed, int room) {
        return Math.floorMod(mix(seed, theme * 17 + room * 31), 4);
    }

    /**
     * Both thresholds use strict greater-than. With maximum 30, health 25 gives phase 0, 15 gives
     * phase 1 and 5 gives phase 2.
     */
    public static int phase(float health, float maximum) {
        return health > maximum * 0.66F ? 0 : health > maximum * 0.33F ? 1 : 2;
    }

    /**
     * Talent is clamped first, so the cost runs 20, 40, 60, 80 for talent 0 to 3. A negative
     * talent costs 20 and anything above 3 costs 80.
     */
    public static int xpCost(int talent) {
        return 20 + Math.clamp(talent, 0, 3) * 20;
    }

    /**
     * Outside the YellowCatalog range the expected act cycles with the turn. For example, code 1
     * on turn 4 gives (1 + 4) mod 3 = 2. floorMod keeps a negative turn in range.
     */
    public static int expectedAct(int encounterOrRole, int turn) {
        if (YellowCatalog.valid(encounterOrRole - 3)) return YellowCatalog.expectedAct(YellowCatalog.encounterFor(encounterOrRole - 3).index(), turn);
        return Math.floorMod(encounterOrRole + turn, 3);
    }

    /**
     * In the non-catalog branches the array position matches the index from expectedAct, so index
     * 2 for code 1 is "Unplug". Codes 0 and below use the library set.
     */
    public static String[] acts(int encounterOrRole) {
        if (YellowCatalog.valid(encounterOrRole - 3)) return YellowCatalog.encounterFor(encounterOrRole - 3).acts();
        if (encounterOrRole >= 3) return new String[]{"Encourage", "Observe", "Distract"};
        return switch (encounterOrRole) {
            case 1 -> new String[]{"Ground", "Synchronise", "Unplug"};
            case 2 -> new String[]{"Water", "Prune", "Listen"};
            default -> new String[]{"Read", "Fold", "Shelve"};
        };
    }

    /**
     * The inner switches follow the same order as acts, so each hint describes the act at that
     * index. Codes 3 and above prefix a mercy hint to one of three generic sentences.
     */
    public static String actHint(int encounterOrRole, int turn) {
        if (YellowCatalog.valid(encounterOrRole - 3)) return YellowCatalog.hint(YellowCatalog.encounterFor(encounterOrRole - 3).index(), turn);
        if (encounterOrRole >= 3) return AdventureCatalog.mercyHint(encounterOrRole - 3) + " " + (new String[]{"A little encouragement may help.",
                "Watch the opponent closely.", "A distraction could break the tension."})[expectedAct(encounterOrRole, turn)];
        return switch (expectedAct(encounterOrRole, turn)) {
            case 0 -> switch (encounterOrRole) {
                case 1 -> "Static is building. The charge needs a path to the ground.";
                case 2 -> "The roots are dry. A little water could help.";
                default -> "A sentence is unfinished. Read it aloud.";
            };
            case 1 -> switch (encounterOrRole) {
                case 1 -> "The lights beat out of time. Match their rhythm.";
                case 2 -> "Thorns bind the flower. Trim the tangled stems.";
                default -> "A loose page blocks the margin. Fold it carefully.";
            };
            default -> switch (encounterOrRole) {
                case 1 -> "The conductor's cable is exposed. Disconnect it.";
                case 2 -> "The petals are whispering. Stop and listen.";
                default -> "A book has lost its place. Return it to the shelf.";
            };
        };
    }

    /**
     * Catalog roles just cycle 0 to 3. For other roles the scan starts at turn mod count and steps
     * forward with wraparound, checking each slot once. For example, with count 5 and turn 7 it
     * tries 2, 3, 4, 0, 1.
     */
    public static int ability(int role, int turn) {
        if (YellowCatalog.valid(role)) return Math.floorMod(turn, 4);
        int count = ArenaCatalog.count(role);
        if (count == 0) return 0;
        int index = Math.floorMod(turn, count);
        for (int scanned = 0; scanned < count; scanned++) {
            if (ArenaCatalog.offensive(role, index)) return index;
            index = (index + 1) % count;
        }
        // No offensive ability: the index has wrapped back to the starting slot.
        return index;
    }

    public static boolean recruitable(int encounterOrRole) {
        return Arrays.stream(RECRUITS).anyMatch(role -> role == encounterOrRole);
    }

    /**
     * Returns the first matching position, or -1 when the code is not a recruit.
     */
    public static int recruitIndex(int encounterOrRole) {
        for (int index = 0; index < RECRUITS.length; index++) if (RECRUITS[index] == encounterOrRole) return index;
        return -1;
    }

    public static String quest(int role) {
        return switch (role) {
            case 6 -> "Solve all three puzzles in a personal Dark World.";
            case 40 -> "Gather four sweet berries and complete one Dark World.";
            case 39 -> "Break three circuit nodes during party battles.";
            case 7 -> "Bring three bread and three cookies after sparing Toriel.";
            case 41 -> "Solve a conservatory puzzle and bring four snowballs.";
            case 42 -> "Win two Dark World battles and bring four slime balls.";
            case 45 -> "Find a world secret and bring six amethyst shards.";
            case 9 -> "Earn eighty TP through grazing or defending.";
            default -> "Complete a Dark World and bring one book.";
        };
    }

    /**
     * With no arguments the loop never runs and the result is true.
     */
    public static boolean finite(float... values) {
        for (float value : values) if (!Float.isFinite(value)) return false;
        return true;
    }

    public static float clamp(float value) {
        return Math.clamp(value, 0.04F, 0.96F);
    }

    /**
     * The 0.014 margin shrinks the gate. With player 0.5 and marker 0.45, half 0.06 fails (0.05 <
     * 0.046 is false) but half 0.07 passes. A half of 0.014 or less can never pass.
     */
    public static boolean inGate(float player, float marker, float half) {
        return Math.abs(player - marker) < half - 0.014F;
    }
}
