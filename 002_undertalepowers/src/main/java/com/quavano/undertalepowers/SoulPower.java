/*
 * Fixed set of seven soul powers, each with a display label, an RGB colour packed in an int, and a
 * key that builds its model name (KINDNESS gives omega_soul_green).
 */
package com.quavano.undertalepowers;

public enum SoulPower {
    PATIENCE("Patience", 0x71E7F2, "cyan"),
    BRAVERY("Bravery", 0xFF9E4D, "orange"),
    INTEGRITY("Integrity", 0x678DFF, "blue"),
    PERSEVERANCE("Perseverance", 0xD78BFF, "purple"),
    KINDNESS("Kindness", 0x86F391, "green"),
    JUSTICE("Justice", 0xFFE67A, "yellow"),
    DETERMINATION("Determination", 0xFF626E, "red");

    public final String label;
    public final int color;
    public final String key;

    SoulPower(String label, int color, String key) {
        this.label = label;
        this.color = color;
        this.key = key;
    }

    public String model() {
        return "omega_soul_" + key;
    }

    /**
     * Wraps any int onto the list, so -1 gives DETERMINATION and 7 gives PATIENCE.
     */
    public static SoulPower at(int index) {
        return values()[Math.floorMod(index, values().length)];
    }
}
