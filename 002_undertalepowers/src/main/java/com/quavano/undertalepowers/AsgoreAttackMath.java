/*
 * Turns an attack's age in ticks into strike windows, colours and angles. Each strike's colour is
 * shown in the eyes early on, then used again during its hit window, and coloredHit decides
 * whether that colour hurts a moving or still target.
 */
package com.quavano.undertalepowers;

public final class AsgoreAttackMath {
    public static final int[] DURATIONS = {24, 70, 42, 48, 32, 46, 48};

    private AsgoreAttackMath() {
    }

    // Each bit of the pattern picks the colour of one strike: 1 or 2.
    public static int color(int pattern, int strike) {
        return 1 + ((pattern >> strike) & 1);
    }

    public static int strikeAt(int age) {
        for (int strike = 0; strike < 3; strike++) {
            // Hit windows are ages 28–34, 42–48 and 56–62; any other age gives -1.
            if (age >= 28 + strike * 14 && age <= 34 + strike * 14) return strike;
        }
        return -1;
    }

    public static int eyeColorAt(int age, int pattern) {
        for (int strike = 0; strike < 3; strike++) {
            // Early windows 2–6, 9–13 and 16–20 reveal the three colours in order before the hits.
            if (age >= 2 + strike * 7 && age <= 6 + strike * 7) {
                return color(pattern, strike);
            }
        }
        int strike = strikeAt(age);
        return strike < 0 ? 0 : color(pattern, strike);
    }

    public static boolean coloredHit(int color, boolean moving) {
        // Colour 0 always hits; 1 hits only moving targets and 2 only still ones.
        return color == 0 || color == 1 && moving || color == 2 && !moving;
    }

    public static double fanAngle(int index, int count, double totalDegrees) {
        if (count < 2) return 0;
        // With count 5 and 60 degrees, index 0 gives -30 degrees and index 4 gives +30.
        double ratio = (double) index / (count - 1) - .5;
        return Math.toRadians(totalDegrees * ratio);
    }

    public static double sweepAngle(int age, int start, int end) {
        double ratio = Math.clamp((age - start) / (double) (end - start), 0, 1);
        // Smoothstep easing moves the sweep from -70 to +70 degrees.
        double eased = ratio * ratio * (3 - 2 * ratio);
        return Math.toRadians(-70 + 140 * eased);
    }

    public static double visualSweep(int ability, double age) {
        // Ability 0 has one strike from age 7 lasting 8; the others use the three hit windows.
        // Each strike winds up, sweeps from -70 to 70 degrees, then follows through over 7 ages.
        int strikes = ability == 0 ? 1 : 3;
        for (int strike = 0; strike < strikes; strike++) {
            int start = ability == 0 ? 7 : 28 + strike * 14;
            int active = ability == 0 ? 8 : 6;
            int end = start + active;
            if (age <= start) {
                double prepare = smooth((age - start + 5) / 5.0);
                return Math.toRadians(strike == 0 ? -80 + 10 * prepare : -70);
            }
            if (age <= end) {
                return Math.toRadians(-70 + 140 * smooth((age - start) / (end - start)));
            }
            if (age <= end + 7) {
                double follow = smooth((age - end) / 7.0);
                // A middle strike swings back to -70, ready for the next; the last one ends at
                // -80.
                return Math.toRadians(70 - (strike < strikes - 1 ? 140 : 150) * follow);
            }
        }
        return Math.toRadians(-80);
    }

    private static double smooth(double value) {
        double x = Math.clamp(value, 0, 1);
        return x * x * (3 - 2 * x);
    }

    public static double helixOffset(int age, int phase) {
        return Math.sin(age * .3 + phase * Math.PI) * .85;
    }
}
