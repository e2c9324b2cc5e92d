/*
 * Maps an expansion role number (13 to 25) and an ability index to a projectile model name, and
 * rejects any other role.
 */
package com.quavano.undertalepowers;

/**
 * Projectile model name for each expansion role's abilities.
 */
public final class EncounterCatalog {
    private EncounterCatalog() {}

    /**
     * Each ternary chain returns its last name for any unmatched ability, so role 19 with ability
     * 3 or 7 gives "exp_blue_spear"; roles 22 and 25 ignore the ability.
     */
    public static String projectile(int role, int ability) {
        return switch (role) {
            case 13 -> ability == 1 ? "exp_dummy_bot" : ability == 2 ? "exp_knife"
                    : "exp_dummy_bullet";
            case 14 -> ability == 1 ? "exp_arrow_pink" : ability == 2 ? "exp_heart_pink"
                    : "exp_bullet_pink";
            case 15 -> ability == 0 ? "exp_blue_blade" : ability == 1 ? "exp_blade" : "exp_bark";
            case 16 -> ability == 1 ? "exp_blade" : "exp_dog";
            // Roles 17 and 18 share one mapping.
            case 17, 18 -> ability == 1 ? "exp_heart_white" : "exp_axe";
            case 19 -> ability == 0 ? "exp_spear" : ability == 1 ? "exp_dog"
                    : ability == 2 ? "exp_paw" : "exp_blue_spear";
            case 20 -> ability == 0 ? "exp_note" : "exp_dog";
            case 21 -> ability == 1 ? "exp_melt_face" : "exp_melt_dog";
            case 22 -> "exp_memory_face";
            case 23 -> ability == 1 ? "exp_eye" : "exp_butterfly";
            case 24 -> ability == 1 ? "exp_drop" : "exp_tooth";
            case 25 -> "exp_snowflake";
            default -> throw new IllegalArgumentException("Not an expansion role: " + role);
        };
    }
}
