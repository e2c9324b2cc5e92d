/*
 * Sanitizes raw health, maximum and absorption through of, then derives the bar's label and fill
 * width.
 */
package com.quavano.undertalepowers.client;

/**
 * Sanitized values for the health bar, so non-finite or out-of-range health
 * values never produce a negative or overflowing fill.
 */
public record HealthHudValues(float health, float maximum, int absorption) {
    public static HealthHudValues of(float health, float maximum, float absorption) {
        // A non-finite or non-positive maximum falls back to 1, so filledWidth's division is
        // defined.
        float safeMax = Float.isFinite(maximum) && maximum > 0f ? maximum : 1f;
        float safeHealth = Float.isFinite(health)
                ? Math.clamp(health, 0f, safeMax) : 0f;
        int safeAbsorption = Float.isFinite(absorption)
                ? ceil(Math.max(0f, absorption)) : 0;
        return new HealthHudValues(safeHealth, safeMax, safeAbsorption);
    }

    public String healthLabel() {
        return ceil(health) + " / " + ceil(maximum);
    }

    /**
     * Rounds up so any positive health shows at least one pixel: width 100, health 0.2 of 20 gives
     * 1.
     */
    public int filledWidth(int width) {
        if (width <= 0 || health <= 0f) return 0;
        return Math.clamp((int) Math.ceil((double) width * health / maximum),
                1, width);
    }

    /**
     * The int cast saturates at Integer.MAX_VALUE rather than wrapping.
     */
    private static int ceil(float value) {
        return (int) Math.ceil(value);
    }
}
