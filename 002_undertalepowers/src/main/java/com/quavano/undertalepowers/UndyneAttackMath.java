/*
 * Stateless timing and facing math for the spear attacks; DURATIONS repeats the per-ability tick
 * lengths of the abilities table.
 */
package com.quavano.undertalepowers;

public final class UndyneAttackMath {
    public static final int[] DURATIONS =
            {18, 36, 40, 40, 42, 34, 50};

    private UndyneAttackMath() {}

    /**
     * Out then back: age 8 gives 8, age 12 gives 4, age 16 gives 0.
     */
    public static double reverseDistance(int age) {
        return age <= 8 ? age : 16 - age;
    }

    public static double groundAmount(int age) {
        if (age <= 6 || age >= 38) {
            return 0;
        }

        double t;
        // Rises over ages 6–14 and falls over 30–38; age 10 gives t 0.5, eased to 0.5.
        if (age < 14) {
            t = (age - 6) / 8.0;
        } else if (age > 30) {
            t = (38 - age) / 8.0;
        } else {
            t = 1;
        }

        // smoothstep easing
        return t * t * (3 - 2 * t);
    }

    // true when the direction lies within the forward arc of the look vector
    public static boolean frontBlock(
            double dx,
            double dz,
            double lookX,
            double lookZ
    ) {
        // The test is a cosine above 0.25, about 75 degrees either side.
        double length = Math.sqrt(
                (dx * dx + dz * dz)
                        * (lookX * lookX + lookZ * lookZ)
        );
        return length > 1.0E-6
                && (dx * lookX + dz * lookZ) / length > 0.25;
    }
}
