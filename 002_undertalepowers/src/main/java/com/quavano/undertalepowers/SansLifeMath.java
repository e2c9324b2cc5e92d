package com.quavano.undertalepowers;

public final class SansLifeMath {
    private SansLifeMath() {}

    /** While active, any hit that would lower positive health drops it straight to zero. */
    public static float afterHit(float current, float requested, boolean redModifierActive) {
        // Any hit that lowers health is made lethal. Healing, unchanged health, and health already
        // at zero pass through.
        return redModifierActive && current > 0 && requested < current ? 0 : requested;
    }
}
