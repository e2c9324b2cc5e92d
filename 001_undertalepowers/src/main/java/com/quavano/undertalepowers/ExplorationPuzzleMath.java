/*
 * Holds stateless puzzle rules and answer tables. These include XOR toggling for a 3x3 switch grid
 * and a ring of seven, a knight-move test on a 5x5 board, edge lookup among five points, the tank
 * equations and a beam tracer over four switchable mirrors. Callers keep the current masks and
 * coordinates and pass them in.
 */
package com.quavano.undertalepowers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class ExplorationPuzzleMath {
    private ExplorationPuzzleMath() {}

    /**
     * Read five cells wide, as knight does, each step moves to an orthogonal neighbour: 20 is
     * column 0 of row 4, then 15, 16, 11 and onward to 4 at column 4 of row 0.
     */
    public static final int[] LEAF_PATH = {20, 15, 16, 11, 12, 7, 8, 3, 4};
    /**
     * This is the zero-based form of the hint's sequence 1, 3, 2, 5, 4.
     */
    public static final int[] MELODY = {0, 2, 1, 4, 3};
    /**
     * Mirror positions are given as (x, z) on trace's 8-by-6 grid, and bit i of trace's argument
     * sets how mirror i turns.
     */
    public static final int[][] MIRRORS = {{2,3},{2,1},{5,1},{5,4}};
    public static final int[][] STARS = {{-5,-3},{5,-3},{5,5},{-5,5},{0,-8}};
    /**
     * Threads are undirected edges between STARS indices. Stars 0 and 2 each touch four threads
     * and the rest two, so a closed route that uses each thread once exists.
     */
    public static final int[][] THREADS = {{0,1},{1,2},{2,3},{3,0},{0,2},{2,4},{4,0}};

    /**
     * Flips the cell and every cell at Manhattan distance 1 from it. A cell outside 0 to 8 leaves
     * the mask unchanged.
     */
    public static int cross(int mask, int cell) {
        if (cell < 0 || cell >= 9) return mask;
        int x = cell % 3, z = cell / 3;
        for (int i = 0; i < 9; i++) if (Math.abs(x-i%3)+Math.abs(z-i/3)<=1) mask ^= 1<<i;
        return mask;
    }

    /**
     * Pressing 0, 4 and 8 on an empty board leaves bits 0, 4 and 8 set, giving mask 273. Presses
     * commute and each one undoes itself, so pressing those three again returns the mask to 0.
     */
    public static int initialSnow() { return cross(cross(cross(0, 0), 4), 8); }

    public static boolean knight(int from, int to) {
        if (from < 0 || from >= 25 || to < 0 || to >= 25) return false;
        int dx = Math.abs(from%5-to%5), dz = Math.abs(from/5-to/5);
        // The product equals 2 only for offsets (1,2) or (2,1); the same cell gives 0.
        return dx * dz == 2;
    }

    /**
     * Each seal is a distinct bit, so holding all three ORs to 7.
     */
    public static int seal(int cell) { return cell == 11 ? 1 : cell == 18 ? 2 : cell == 9 ? 4 : 0; }

    public static int thread(int a, int b) {
        for (int i = 0; i < THREADS.length; i++)
            if ((THREADS[i][0] == a && THREADS[i][1] == b) || (THREADS[i][0] == b && THREADS[i][1] == a)) return i;
        return -1;
    }

    public static boolean balancedTanks(int a, int b, int c) {
        // Exactly two triples pass: (3,1,2) and (2,3,1).
        return a >= 0 && a <= 4 && b >= 0 && b <= 4 && c >= 1 && c <= 4 && a + b + c == 6 && 2*a + b == 7;
    }

    public static int petal(int mask, int cell) {
        if (cell < 0 || cell >= 7) return mask;
        // Neighbours wrap around the ring of seven, so cell 0 flips cells 6, 0 and 1.
        return mask ^ 1<<cell ^ 1<<((cell+6)%7) ^ 1<<((cell+1)%7);
    }

    /**
     * The result is mask 117 (bits 0, 2, 4, 5 and 6), which pressing 0, 2 and 4 clears.
     */
    public static int initialPetals() { return petal(petal(petal(0, 0), 2), 4); }

    public record Ray(List<Integer> cells, boolean reached, boolean loop) {}

    /**
     * The beam starts at (0,3) moving +x and succeeds on entering (7,4). Leaving the grid fails,
     * and a repeated cell-and-heading state, or reaching the 96-step cap, counts as a loop. For
     * example, trace(12) reaches the target: mirrors 0 and 1 (bits clear) turn the beam to -z and
     * then +x, and mirrors 2 and 3 (bits set) turn it to +z and then +x.
     */
    public static Ray trace(int bits) {
        ArrayList<Integer> cells = new ArrayList<>();
        HashSet<Integer> seen = new HashSet<>();
        int x = 0, z = 3, dx = 1, dz = 0;
        for (int n = 0; n < 96; n++) {
            if (x < 0 || x > 7 || z < 0 || z > 5) return new Ray(List.copyOf(cells), false, false);
            int key = ((z * 8 + x) * 4) + (dx == 1 ? 0 : dz == 1 ? 1 : dx == -1 ? 2 : 3);
            if (!seen.add(key)) return new Ray(List.copyOf(cells), false, true);
            cells.add(z * 8 + x);
            if (x == 7 && z == 4) return new Ray(List.copyOf(cells), true, false);
            for (int i = 0; i < MIRRORS.length; i++) if (x == MIRRORS[i][0] && z == MIRRORS[i][1]) {
                int old = dx;
                // A clear bit turns (dx, dz) into (-dz, -dx); a set bit turns it into (dz, dx).
                if ((bits & (1 << i)) == 0) { dx = -dz; dz = -old; } else { dx = dz; dz = old; }
                break;
            }
            x += dx;
            z += dz;
        }
        return new Ray(List.copyOf(cells), false, true);
    }
}
