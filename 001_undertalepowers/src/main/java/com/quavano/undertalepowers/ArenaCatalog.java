/*
 * Maps a numeric form and move index to what an arena fight needs: how many moves a form has,
 * whether a move is in range and offensive, its display title, its ArenaPatterns.Kind, a soul
 * number, a duration and a damage value. Forms accepted by YellowCatalog are answered from that
 * catalog first, forms 2 to 5 have hard-coded tables, and most other forms defer to
 * BossKit.ofRole. Each method is a stateless lookup. count bounds the move index in valid,
 * offensive and title, while kind, soul, duration and damage accept any move and phase without a
 * range check.
 */
package com.quavano.undertalepowers;

import static com.quavano.undertalepowers.ArenaPatterns.Kind.*;

public final class ArenaCatalog {
    private ArenaCatalog() {}

    /**
     * Returns how many moves a form has: YellowCatalog forms always have 4, form 1 has none, forms
     * 2 to 5 use fixed counts, and any other form takes its BossKit count, or 0 when ofRole finds
     * no kit. A count of 0 puts every move out of range for valid, offensive and title.
     */
    public static int count(int form) {
        if (YellowCatalog.valid(form)) return 4;
        if (form == 1) return 0;
        return switch (form) {
            case 2 -> 7;
            case 3 -> 8;
            case 4, 5 -> 7;
            default -> BossKit.ofRole(form) == null ? 0 : BossKit.ofRole(form).count();
        };
    }

    /**
     * Form 1 fails both the lower bound and its zero count, and forms above 71 are rejected even
     * when YellowCatalog or BossKit would give them moves.
     */
    public static boolean valid(int form, int move) {
        return form >= 2 && form <= 71 && move >= 0 && move < count(form);
    }

    public static boolean offensive(int form, int move) {
        // Out-of-range moves are never offensive. After that, YellowCatalog and CompanionKit
        // support moves count as non-offensive, and the chain below lists the remaining fixed
        // exceptions, such as form 2 moves 5 and 6 (Teleport and Dodge) and form 5 move 3 (Green
        // Guard).
        if (move < 0 || move >= count(form)) return false;
        if (YellowCatalog.valid(form)) return !YellowCatalog.form(form).support(move);
        CompanionKit kit = CompanionKit.of(form);
        // A form with no CompanionKit (null) skips this check and goes straight to the fixed
        // exceptions.
        if (kit != null && kit.support(move)) return false;
        return !(form == 2 && move >= 5)
                && !(form == 5 && move == 3)
                && !(form == 7 && move == 4)
                && !(form == 10 && move == 3)
                && !(form == 20 && move == 2);
    }

    public static String title(int form, int move) {
        // This range check also guards the default branch. Any form that is neither in
        // YellowCatalog nor one of forms 2 to 5 has a nonzero count only when BossKit.ofRole
        // returns a kit, so label is never called on a null kit.
        if (move < 0 || move >= count(form)) return "SOUL BATTLE";
        if (YellowCatalog.valid(form)) return YellowCatalog.form(form).moves()[move];
        return switch (form) {
            case 2 -> new String[]{"Gaster Blaster", "Bone Attack", "Blue Bones", "Bone Wall", "Karmic Retribution", "Teleport", "Dodge"}[move];
            case 3 -> new String[]{"My Jarona!", "Here I Come, San Frandisco!", "Prism Blow", "Glue", "Aqua's Knives", "Ja-Orange!", "Butterfly Burst", "Jarona-999"}[move];
            case 4 -> new String[]{"Royal Trident", "Blue / Orange Judgement", "Fireball Fan", "Double Helix", "Closing Fire Ring", "Fire Rain", "Flame Waves"}[move];
            case 5 -> new String[]{"Spear of Justice", "Spear Volley", "Rising Spears", "Green Guard", "Spear Circle", "Yellow Reversal", "Undying Storm"}[move];
            case 9 -> new String[]{"Shoot the Heart", "Disco Spotlights", "Mini-Bot Parade", "Shoot the Bombs", "Glamour Stars"}[move];
            case 14 -> new String[]{"Split-SOUL Hearts", "Crossed Aim", "Two-Heart Waltz", "Split Finale"}[move];
            case 27 -> new String[]{"Spade Parade", "Devilsknife Carousel", "Four Scythes", "CHAOS! CHAOS!"}[move];
            case 28 -> new String[]{"Acid Lanes", "Control Plug", "Banana Barrage", "Acid and Toast"}[move];
            case 30 -> new String[]{"BIG SHOT", "Puppet Wires", "Pipis Hatch", "Box Refund"}[move];
            default -> BossKit.ofRole(form).label(move);
        };
    }

    public static ArenaPatterns.Kind kind(int form, int move, int phase) {
        ArenaPatterns.Kind[] list = switch (form) {
            // Form 2 lists five kinds for its seven moves, so with the wraparound below, move 5
            // gives BLASTERS and move 6 gives BONE_ROWS.
            case 2 -> new ArenaPatterns.Kind[]{BLASTERS, BONE_ROWS, BLUE_BONES, BONE_CAGE, BLASTERS};
            case 3 -> new ArenaPatterns.Kind[]{GLOVE_BEATS, CHARGE, PRISM, GLUE, KNIFE_RETURN, GLOVE_BEATS, BUTTERFLIES, KNIFE_RETURN};
            case 4 -> new ArenaPatterns.Kind[]{TRIDENT, BLUE_ORANGE, FLAME_FAN, FLAME_SPIRAL, FLAME_RING, FLAME_RAIN, FLAME_CURTAIN};
            case 5 -> new ArenaPatterns.Kind[]{SHIELD_ARROWS, SHIELD_ARROWS, SPEAR_FLOOR, SHIELD_ARROWS, SPEAR_RING, REVERSE_ARROWS, SHIELD_ARROWS};
            case 6 -> new ArenaPatterns.Kind[]{BONE_ROWS, BLUE_BONES, BONE_CAGE, BONE_WAVE, BIG_BONE};
            case 7 -> new ArenaPatterns.Kind[]{FLAME_FAN, FLAME_RING, FLAME_RAIN, FLAME_SPIRAL};
            case 8 -> new ArenaPatterns.Kind[]{SPIDER_LANES, THREADS, DONUTS, SPIDER_CROSS, MUFFIN};
            case 9 -> new ArenaPatterns.Kind[]{HEARTS, DISCO, ROBOTS, BOMBS, STAR_RING};
            case 10 -> new ArenaPatterns.Kind[]{TEARS, TEAR_SPIRAL, NOTES, TEARS, GHOSTS};
            case 11 -> new ArenaPatterns.Kind[]{STAR_RAIN, LIGHTNING, SABERS, CANNON, GONER};
            case 12 -> new ArenaPatterns.Kind[]{PELLET_RING, VINES, CANNON, BOMBS, SOUL_ROULETTE, SOUL_FINALE, FLAME_SPIRAL};
            case 13 -> new ArenaPatterns.Kind[]{ROBOTS, HOMING, KNIFE_RETURN, FLAME_SPIRAL};
            case 14 -> new ArenaPatterns.Kind[]{SPLIT_HEART, REVERSE_ARROWS, HEARTS, STAR_RING};
            case 15 -> new ArenaPatterns.Kind[]{BLUE_SWORDS, SABERS, SOUND_WAVE};
            case 16 -> new ArenaPatterns.Kind[]{DOG_RUSH, SABERS, DOG_BOUNCE};
            case 17 -> new ArenaPatterns.Kind[]{AXES, HEARTS, AXE_CROSS};
            case 18 -> new ArenaPatterns.Kind[]{AXE_CROSS, HEARTS, AXES};
            case 19 -> new ArenaPatterns.Kind[]{SHIELD_ARROWS, DOG_BOUNCE, PAWS, BLUE_SWORDS};
            case 20 -> new ArenaPatterns.Kind[]{NOTES, DOG_RUSH, NOTES};
            case 21 -> new ArenaPatterns.Kind[]{HOMING, MELT_RAIN, DOG_RUSH, MELT_WAVE};
            case 22 -> new ArenaPatterns.Kind[]{GLITCH_WALL, TEAR_SPIRAL, FACE_RING};
            case 23 -> new ArenaPatterns.Kind[]{BUTTERFLIES, WORDS, STAR_RAIN, MELT_WAVE};
            case 24 -> new ArenaPatterns.Kind[]{TEETH, FACE_RING, MELT_WAVE};
            case 25 -> new ArenaPatterns.Kind[]{ICE_RAIN, SNOW_ROLL, FLAME_CURTAIN};
            case 26 -> new ArenaPatterns.Kind[]{CHAINS, SPADES, CHAINS, SOUND_WAVE};
            case 27 -> new ArenaPatterns.Kind[]{SPADES, CAROUSEL, SCYTHES, CHAOS};
            case 28 -> new ArenaPatterns.Kind[]{ACID, WORDS, DISCO, BOMBS};
            case 29 -> new ArenaPatterns.Kind[]{PUNCHES, ACID, PUNCHES, SHIELD_ARROWS};
            case 30 -> new ArenaPatterns.Kind[]{CANNON, WIRES, PIPIS, ROBOTS};
            case 31 -> new ArenaPatterns.Kind[]{TV_CHANNELS, RIMSHOT, ROBOTS, CANNON};
            case 32 -> new ArenaPatterns.Kind[]{TRACKING_SWORDS, SWORD_TUNNEL, KNIGHT_STARS, BOX_SPLITTER};
            case 33 -> new ArenaPatterns.Kind[]{TITAN_SHOTS, TEETH, LIGHTNING, DELTA};
            case 34 -> new ArenaPatterns.Kind[]{JUSTICE_ARROWS, HAMMER_ARCS, JUSTICE_SHELL, HAMMERS};
            case 35 -> new ArenaPatterns.Kind[]{SHADOW, STAR_RING, SABERS, SHADOW};
            case 36 -> new ArenaPatterns.Kind[]{PLANES, HEARTS, STAR_RAIN, PLANES};
            case 37 -> new ArenaPatterns.Kind[]{NOTES};
            case 38 -> new ArenaPatterns.Kind[]{SABERS, SABERS, HEARTS, AXE_CROSS};
            case 39 -> new ArenaPatterns.Kind[]{AXES, HAMMERS, SOUND_WAVE, TEETH};
            case 40 -> new ArenaPatterns.Kind[]{NOTES};
            case 41 -> new ArenaPatterns.Kind[]{ICE_RAIN, ICE_RAIN, ICE_CAGE, ICE_SHATTER};
            case 42 -> new ArenaPatterns.Kind[]{DOG_RUSH, SPADES, SPADE_WAVE, BOMBS};
            case 43 -> new ArenaPatterns.Kind[]{FLAME_SPIRAL, TORNADO, SABERS, WORDS};
            case 44 -> new ArenaPatterns.Kind[]{PUZZLE, THREADS, PUZZLE, PUZZLE};
            case 45 -> new ArenaPatterns.Kind[]{THREADS, SHADOW, ROBOTS, REWIND};
            case 46 -> new ArenaPatterns.Kind[]{GREEN_BLASTER, SHADOW, HANDS, SHADOW};
            case 47 -> new ArenaPatterns.Kind[]{BONE_CAGE, BLASTERS, GRAVITY, INTERFERENCE};
            case 48 -> new ArenaPatterns.Kind[]{CRESCENTS, STAR_RING, SWORD_TUNNEL, FLAME_CURTAIN};
            case 49 -> new ArenaPatterns.Kind[]{SABERS, PUZZLE, SWORD_TUNNEL, DELTA};
            case 50 -> new ArenaPatterns.Kind[]{KNIFE_RETURN, HANDS, KNIFE_BANDS, FALSE_SPARE};
            case 51 -> new ArenaPatterns.Kind[]{BONE_WAVE, BONE_CAGE, BIG_BONE, DUET};
            // A one-entry list maps every move to index 0, and floorMod keeps negative moves in
            // range; for example, move -1 on a five-entry list picks index 4.
            default -> new ArenaPatterns.Kind[]{PELLET_RING};
        };
        // Moves beyond the list wrap around to earlier patterns
        return list[Math.floorMod(move, list.length)];
    }

    /**
     * Returns a soul number from rules checked in order, so the first match wins and anything
     * unmatched gets 6. Form 5 move 0 returns 4, while form 5 move 2 skips that rule and ends at
     * 6. Form 2 move 4 misses the 1-to-3 range and also returns 6.
     */
    public static int soul(int form, int move, int phase) {
        if (YellowCatalog.valid(form)) return YellowCatalog.soul(form, move, phase);
        if (form == 14) return 7;
        if (form == 51 && (move == 0 || move == 2)) return 2;
        if (form == 9 || form == 30) return 5;
        if (form == 5 && move != 2 && move != 4) return 4;
        if (form == 8) return 3;
        if (form == 34 && move == 0) return 4;
        if (form == 6 || (form == 47 && move != 1)
                || (form == 2 && move >= 1 && move <= 3)) return 2;
        // Form 12 move 4 cycles through 0 to 5 with the phase, and floorMod keeps it there for any
        // phase: phase 7 gives 1 and phase -1 gives 5.
        if (form == 12 && move == 4) return Math.floorMod(phase, 6);
        return 6;
    }

    public static int duration(int form, int move, int phase) {
        // YellowCatalog forms always get the upper bound, 240.
        if (YellowCatalog.valid(form)) return 240;
        // Starts at 210, adds 10 for each step of move % 3, adds 12 once phase is above 0 and adds
        // 10 for form 12, then clamps to 200..240. Form 12, move 2, phase 1 gives 210+20+12+10 =
        // 252, clamped to 240. Move -1 makes move % 3 equal -1, giving 200.
        int base = 210 + move % 3 * 10 + (phase > 0 ? 12 : 0)
                + (form == 12 ? 10 : 0);
        return Math.clamp(base, 200, 240);
    }

    public static float damage(int form, int move, int phase) {
        if (YellowCatalog.valid(form)) {
            // The phase bonus sits on a base of 6 for form 69, 5 for form 68 and higher, and 3.5
            // below that, so form 68 at phase 3 gives 5 + 2 = 7. Math.min caps the bonus only from
            // above, so a negative phase lowers the result.
            float base = form == 69 ? 6.0F : form >= 68 ? 5.0F : 3.5F;
            return base + Math.min(2, phase);
        }
        // Fixed values here take precedence over any phase bonus. Form 3 move 7 is the Jarona-999
        // entry in title and returns 999.
        if (form == 3 && move == 7) return 999.0F;
        if (form == 12) return 16.0F;
        if (form == 49) return 9.0F;
        if (form == 48) return 7.0F;
        if (form == 50) return 6.0F;
        // Only forms 2 and 47 scale with phase here: phase 1 gives 4.0, and phase 2 or more gives
        // 5.0. All other forms deal a flat 4.0.
        return form == 2 || form == 47 ? 3.0F + Math.min(2, phase) : 4.0F;
    }
}
