/*
 * Builds the hazards of one arena attack for one tick, in coordinates where the arena is roughly
 * the unit square, and decides whether they hurt the player's heart. The public hazards entry
 * point checks role and age, subtracts an 18-tick opening delay to get a local clock t, and offers
 * the tick to ArenaChoreography and ArenaChallengePatterns. Otherwise it dispatches on the attack
 * Kind to small generators such as rain, streams, ring, bands and lanes. Those generators keep no
 * state: each rebuilds every live projectile from its birth tick and age, so the same inputs give
 * the same list. Most hazards pass through put, which caps the list and drops far-off points.
 * collides, shotCleared and harmful judge a hazard against the heart, and step moves the heart
 * from input flag bits.
 */
package com.quavano.undertalepowers;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates the hazards of each arena attack in unit-square arena coordinates.
 */
public final class ArenaPatterns {
    /**
     * Sprite codes stored in Hazard.sprite. shot gives ARROW and KNIFE fixed elongated sizes, and
     * collides uses HORSE, BEAM, THREAD, SWORD, BONE, BLOCK, VINE and wide KNIFE hazards to choose
     * an ellipse or box hit shape.
     */
    public static final int DOT = 0, BONE = 1, ARROW = 2, KNIFE = 3, FIRE = 4;
    public static final int SPIDER = 5, DONUT = 6, HEART = 7, STAR = 8;
    public static final int SWORD = 9, AXE = 10, DOG = 11, FACE = 12, NOTE = 13;
    public static final int BOMB = 14, HAND = 15, EYE = 16, TOOTH = 17, LETTER = 18;
    public static final int PLANE = 19, SKULL = 20, BEAM = 21, THREAD = 22, BLOCK = 23;
    public static final int PUNCH = 24, SPEAR = 25, TEAR = 26, BUTTERFLY = 27;
    public static final int PIPIS = 28, SPARE = 29, HAMMER = 30, ICE = 31, SPADE = 32;
    public static final int SHOE = 33, EGG = 34, HORSE = 35, SCYTHE = 36;
    public static final int SPIKEBALL = 37, DIAMOND = 38, CLUB = 39;
    public static final int RUDE_BUSTER = 40, CUPCAKE = 41, MUFFIN_FACE = 42, VINE = 45, CHAIN_LINK = 46;
    public static final int BANANA = 47, PLUG = 48;
    /**
     * Colour codes passed into a hazard's rule slot, so by the Hazard rule doc WHITE (0) always
     * hurts, BLUE (1) hurts only a moving heart, ORANGE (2) hurts only a still one and GREEN (3)
     * never hurts.
     */
    public static final int WHITE = 0, BLUE = 1, ORANGE = 2, GREEN = 3;

    /**
     * Attack kinds chosen by ArenaCatalog. The big switch in hazards groups several kinds onto one
     * generator; MUFFIN, CHARGE, PAWS and HANDS have no case there and get only the sweeping block
     * after the switch plus the ArenaPressure layer.
     */
    public enum Kind {
        BLASTERS, BONE_ROWS, BLUE_BONES, BONE_CAGE, BONE_WAVE, BIG_BONE,
        GLOVE_BEATS, CHARGE, PRISM, GLUE, KNIFE_RETURN, BUTTERFLIES,
        TRIDENT, BLUE_ORANGE, FLAME_FAN, FLAME_SPIRAL, FLAME_RING,
        FLAME_RAIN, FLAME_CURTAIN,
        SHIELD_ARROWS, SPEAR_FLOOR, SPEAR_RING, REVERSE_ARROWS,
        SPIDER_LANES, THREADS, DONUTS, SPIDER_CROSS,
        MUFFIN, HEARTS, DISCO, ROBOTS,
        BOMBS, STAR_RING, TEARS, TEAR_SPIRAL, NOTES, GHOSTS, STAR_RAIN,
        LIGHTNING,
        SABERS, CANNON, GONER, PELLET_RING, VINES, SOUL_ROULETTE,
        SOUL_FINALE, HOMING,
        SPLIT_HEART, BLUE_SWORDS, SOUND_WAVE, DOG_RUSH, DOG_BOUNCE, AXES,
        AXE_CROSS, PAWS,
        MELT_RAIN, MELT_WAVE, GLITCH_WALL, FACE_RING, WORDS, TEETH,
        ICE_RAIN, SNOW_ROLL,
        CHAINS, SPADES, CAROUSEL, SCYTHES, CHAOS, ACID, PUNCHES, PIPIS,
        WIRES, TV_CHANNELS, SWORD_TUNNEL, DELTA, EYES, HAMMERS, SHADOW,
        PLANES,
        TORNADO, ICE_CAGE, ICE_SHATTER, SPADE_WAVE, PUZZLE, REWIND,
        GREEN_BLASTER, HANDS,
        GRAVITY, INTERFERENCE, CRESCENTS, KNIFE_BANDS, FALSE_SPARE, DUET,
        RIMSHOT, TRACKING_SWORDS,
        KNIGHT_STARS, BOX_SPLITTER, TITAN_SHOTS, JUSTICE_ARROWS,
        HAMMER_ARCS, JUSTICE_SHELL
    }

    /** A hazard; rule 0 always hurts, 1 only a moving heart, 2 only a still heart, 3 never. */
    public record Hazard(int sprite, float x, float y, float w, float h, float angle, int rule,
            boolean warning, float vx, float vy, int appearance) {
        /**
         * Leaves appearance at 0. In collides that keeps the ellipse test for non-box sprites, and
         * under soul 7 in harmful an untagged hazard can hit either heart.
         */
        public Hazard(int sprite, float x, float y, float w, float h, float angle, int rule,
                boolean warning, float vx, float vy) { this(sprite, x, y, w, h, angle, rule, warning, vx, vy, 0); }
        /**
         * Summing the seven floats catches any NaN or infinity in one test, because either one
         * carries through the sum. Positive sizes are also required, and collides treats a hazard
         * failing this as harmless.
         */
        public boolean finite() {
            return Float.isFinite(x + y + w + h + angle + vx + vy) && w > 0 && h > 0;
        }
    }

    private ArenaPatterns() { }
    private static float sin(double a) { return (float)Math.sin(a); }
    private static float cos(double a) { return (float)Math.cos(a); }
    /**
     * Maps a seed to one of 37 start angles 0.169 rad apart; floorMod keeps negative seeds in
     * 0..36, e.g. seed -1 gives slot 36, about 6.08 rad.
     */
    private static float phase(int seed) { return Math.floorMod(seed, 37) * 0.169F; }
    /**
     * Every generator that emits through this method depends on its silent filter, so each can use
     * off-screen spawn points like -0.12 without its own bounds checks.
     */
    static void put(List<Hazard> out, int sprite, float x, float y, float w, float h,
                    float angle, int rule, boolean warning, float vx, float vy) {
        // Drops the hazard once 128 are held or when its centre lies beyond 1.3 outside the arena
        // on either axis. Because the cap is first-come, hazards added late (the pressure layer,
        // second generators) are the ones lost when it fills, and a NaN coordinate fails every
        // comparison and is dropped too.
        if (!(out.size() < 128 && x > -1.3 && x < 2.3 && y > -1.3 && y < 2.3)) return;
        out.add(new Hazard(sprite, x, y, w, h, angle, rule, warning, vx, vy));
    }
    static void shot(List<Hazard> out, int sprite, float x, float y, float radius,
                             float vx, float vy, int rule) {
        // Arrows and knives get fixed half-sizes whatever radius is passed; all other sprites are
        // round with radius on both axes. The angle comes from the velocity, so elongated sprites
        // point along their travel; a zero velocity gives angle 0.
        float w = sprite == ARROW ? 0.105F : sprite == KNIFE ? 0.08F : radius;
        float h = sprite == ARROW ? 0.026F : sprite == KNIFE ? 0.03F : radius;
        put(out, sprite, x, y, w, h, (float)Math.atan2(vy, vx), rule, false, vx, vy);
    }
    static void box(List<Hazard> out, int sprite, float x, float y, float w, float h,
                    float angle, int rule, boolean warning) {
        put(out, sprite, x, y, w, h, angle, rule, warning, 0, 0);
    }

    /**
     * Falling columns: a birth falls on every cadence-th tick of the last 85, and each birth drops
     * three shots whose y is rebuilt from age e. Example: period 10 gives cadence 5, so at t=12
     * births 0, 5 and 10 give nine drops, and the one born at 0 is at y = -0.13 + 12 * 0.022 =
     * 0.134.
     */
    static void rain(List<Hazard> out, int t, int seed, int sprite, int period,
                              float speed, float size, boolean zigzag) {
        // Speed is raised by 10% before use, so the velocity given to shot matches the position
        // step.
        speed *= 1.10F;
        int cadence = Math.max(4, period / 2);
        for (int born = Math.max(0, t - 85); born <= t; born++) {
            if (born % cadence != 0) continue;
            for (int column = 0; column < 3; column++) {
                int e = t - born;
                // Columns sit on a 19-slot grid 0.049 apart from 0.06; the factors 7 and 9 spread
                // consecutive births and the three columns. Example: birth index 2, seed 0, column
                // 1 gives (14 + 9) mod 19 = 4, so x = 0.256.
                float x = 0.06F + Math.floorMod(born / cadence * 7 + seed + column * 9, 19) * 0.049F;
                // The zigzag offset swings up to 0.07 sideways; vx is reported as a much smaller
                // sine term, so it tilts the shot's drawn angle a little without matching the
                // offset's rate.
                float vx = zigzag ? sin(e * 0.085D + born) * 0.002F : 0;
                shot(out, sprite, x + (zigzag ? sin(e * 0.085D + born) * 0.07F : 0),
                     -0.13F + e * speed, size, vx, speed, 0);
            }
        }
    }

    /**
     * Spokes fired from (0.5, 0.2): on every cadence-th tick, arms shots leave at equal angles and
     * their radius grows with age. Example: period 10 gives cadence max(3, 4) = 4, and speed 0.016
     * becomes 0.01728 per tick after the 8% boost.
     */
    static void streams(List<Hazard> out, int t, int seed, int sprite, int arms,
                                 float speed, int period, boolean swirl) {
        speed *= 1.08F;
        int cadence = Math.max(3, (period - 2) / 2);
        for (int born = Math.max(0, t - 65); born <= t; born++) {
            if (born % cadence != 0) continue;
            for (int i = 0; i < arms; i++) {
                int e = t - born;
                // With swirl, each birth tick adds 0.075 rad, so later volleys leave rotated and
                // the arms trace spirals.
                float a = phase(seed) + i * (float)Math.PI * 2F / arms
                        + (swirl ? born * 0.075F : 0);
                // Radius grows linearly, so within the 65-tick window a shot at 0.01728 per tick
                // reaches about 1.12 from the source, beyond the arena's far edge.
                float r = e * speed;
                shot(out, sprite, 0.5F + cos(a) * r, 0.2F + sin(a) * r, 0.027F,
                     cos(a) * speed, sin(a) * speed, 0);
            }
        }
    }

    /**
     * Rings of at least 28 shots (smaller counts are raised) in two layers half a cycle apart,
     * each with a two-shot gap. Outward rings start at radius 0.08 and grow 0.019 per tick; inward
     * ones start at 1.1 and shrink 0.021 per tick, so with cycle 58 an inward layer vanishes from
     * e = 51, where r = 0.029 falls under 0.035.
     */
    static void ring(List<Hazard> out, int t, int seed, int sprite, int cycle,
                              int count, boolean outward) {
        count = Math.max(28, count);
        for (int layer = 0; layer < 2; layer++) {
            // The second layer runs half a cycle late and is skipped until its clock turns
            // non-negative.
            int clock = t - layer * (cycle / 2);
            if (clock < 0) continue;
            int e = clock % cycle, wave = clock / cycle;
            // The gap moves 3 slots per wave and 5 slots between layers, so a safe spot in one
            // ring is not safe in the next.
            int gap = Math.floorMod(seed + wave * 3 + layer * 5, count);
            float r = outward ? 0.08F + e * 0.019F : 1.1F - e * 0.021F;
            if (r < 0.035F || r > 1.2F) continue;
            for (int i = 0; i < count; i++) {
                // floorMod skips slot gap and the next one, wrapping round, e.g. gap 27 of 28
                // skips slots 27 and 0.
                if (Math.floorMod(i - gap, count) <= 1) continue;
                float a = i * (float)Math.PI * 2F / count + wave * 0.31F + e * 0.006F;
                float v = outward ? 0.019F : -0.021F;
                shot(out, sprite, 0.5F + cos(a) * r, 0.5F + sin(a) * r, 0.026F,
                     cos(a) * v, sin(a) * v, 0);
            }
        }
    }

    /**
     * A straight band at one of seven marks from 0.045 to 0.957 in steps of 0.152. It warns thinly
     * for 12 ticks, is live slightly larger for 8, and then is absent for the rest of the cycle.
     */
    static void bands(List<Hazard> out, int t, int seed, int sprite, int cycle,
                               int rule, boolean horizontal) {
        int e = Math.floorMod(t, cycle), wave = t / cycle;
        float mark = 0.045F + Math.floorMod(seed + wave * 3, 7) * 0.152F;
        if (e < 12) {
            box(out, sprite, horizontal ? 0.5F : mark, horizontal ? mark : 0.5F,
                horizontal ? 0.50F : 0.025F, horizontal ? 0.025F : 0.50F,
                0, rule, true);
        } else if (e < 20) {
            box(out, sprite, horizontal ? 0.5F : mark, horizontal ? mark : 0.5F,
                horizontal ? 0.52F : 0.035F, horizontal ? 0.035F : 0.52F,
                0, rule, false);
        }
    }

    /**
     * Rows of nine floor bones with a two-slot gap. The rise factor ramps 0 to 1 over e 10..20,
     * holds, then falls over e 31..40; example e = 15 gives rise 0.5. Bones are warnings while e <
     * 12.
     */
    private static void bones(List<Hazard> out, int t, int seed, boolean blue,
                              boolean ceiling, boolean giant) {
        int e = t % 42, wave = t / 42, gap = Math.floorMod(seed + wave * 2, 7);
        float rise = Math.clamp((e - 10) / 10F, 0, 1) * (1 - Math.clamp((e - 31) / 9F, 0, 1));
        for (int i = 0; i < 9; i++) {
            // Normal rows scroll left 0.004 per tick; giant rows stay put.
            float x = -0.08F + i * 0.145F - (giant ? 0 : e * 0.004F);
            float h = (giant ? 0.23F : 0.11F) + 0.04F * sin(i + seed);
            // gap is 0..6, so the skipped pair gap, gap+1 always lies inside the nine slots.
            if (i == gap || i == gap + 1) continue;
            // y is the centre and h the half-height, so a bone centred at 1 - h*rise reaches from
            // the floor up by twice that. The 0.004 floor keeps the height positive, which finite
            // requires.
            box(out, BONE, x, 1 - h * rise, 0.028F, Math.max(0.004F, h * rise), 0,
                blue ? BLUE : WHITE, e < 12);
            // Ceiling bones mirror x about the centre and hang from y = 0; every third one is
            // BLUE.
            if (ceiling) box(out, BONE, 1 - x, h * rise, 0.026F, Math.max(0.004F, h * rise),
                             0, i % 3 == 0 ? BLUE : WHITE, e < 12);
        }
        if (blue) {
            if (e >= 24) {
                // clear removes every entry in the list, including any a caller added before this
                // call, and not only this call's rows.
                out.clear();   // drop the rows; a single bone sweeps along the floor
                boolean left = (wave + seed) % 2 == 0;
                // The sweeping bone runs 0.07 per tick from e = 24; from the left at e = 41 it is
                // at -0.10 + 17 * 0.07 = 1.09.
                float x = left ? -0.10F + (e - 24) * 0.07F : 1.10F - (e - 24) * 0.07F;
                put(out, BONE, x, 0.91F, 0.032F, 0.06F, 0, 0, false,
                    left ? 0.07F : -0.07F, 0);
            } else if (e >= 14) {
                // For e 14..23 a warning stub marks the side the sweep will come from, using the
                // same parity test.
                box(out, BONE, (wave + seed) % 2 == 0 ? -0.06F : 1.06F, 0.91F,
                    0.022F, 0.06F, 0, 0, true);
            }
        } else {
            // White variant: every 14 ticks a side bone crosses at 0.025 per tick, alternating
            // sides by seed and heights between 0.88 and 0.58.
            for (int born = Math.max(0, t - 65); born <= t; born++) {
                if (born % 14 != 0) continue;
                int e2 = t - born;
                boolean left = (born / 14 + seed) % 2 == 0;
                float y = born / 14 % 2 == 0 ? 0.88F : 0.58F;
                put(out, BONE, left ? -0.12F + e2 * 0.025F : 1.12F - e2 * 0.025F,
                    y, 0.018F, giant ? 0.13F : 0.060F, 0, 0, false,
                    left ? 0.025F : -0.025F, 0);
            }
        }
    }

    /**
     * A skull blaster on the arena edge lined up with the focus: a warning thread for e < 17, a
     * WHITE beam for e 17..33, then nothing until the 44-tick wave ends. The axis alternates each
     * wave. With multiple, two more skulls fire along the other axis and a grid line, side bones
     * cross, and a floor-and-ceiling bone row is added.
     */
    private static void blasters(List<Hazard> out, int t, int seed, float fx, float fy,
                                 boolean green, boolean interference, boolean multiple) {
        int e = t % 44, wave = t / 44;
        boolean horizontal = (wave + seed) % 2 == 0;
        // The focus is read on every call, so the thread and beam stay on the focus's current row
        // or column through the whole wave.
        float mark = horizontal ? fy : fx;
        box(out, SKULL, horizontal ? -0.14F : mark, horizontal ? mark : -0.14F,
            0.105F, 0.105F, horizontal ? -(float)Math.PI / 2F : 0,
            green ? GREEN : WHITE, true);
        if (e < 17) box(out, THREAD, horizontal ? 0.5F : mark, horizontal ? mark : 0.5F,
            horizontal ? 0.52F : 0.008F, horizontal ? 0.008F : 0.52F, 0, WHITE, true);
        else if (e < 34) box(out, BEAM, horizontal ? 0.5F : mark, horizontal ? mark : 0.5F,
            horizontal ? 0.52F : 0.032F, horizontal ? 0.032F : 0.52F, 0, WHITE, false);
        if (multiple) {
            float other = horizontal ? fx : fy;
            // The third beam lies on a five-slot grid from 0.16 to 0.82, 0.165 apart.
            float third = 0.16F + Math.floorMod(seed + wave * 5, 5) * 0.165F;
            box(out, SKULL, horizontal ? other : 1.14F, horizontal ? -0.14F : other,
                0.105F, 0.105F, horizontal ? 0 : (float)Math.PI / 2F,
                green ? GREEN : WHITE, true);
            box(out, SKULL, horizontal ? 1.14F : third, horizontal ? third : 1.14F,
                0.105F, 0.105F, horizontal ? (float)Math.PI / 2F : (float)Math.PI,
                green ? GREEN : WHITE, true);
            if (e < 17) {
                box(out, THREAD, horizontal ? other : 0.5F, horizontal ? 0.5F : other,
                    horizontal ? 0.008F : 0.52F, horizontal ? 0.52F : 0.008F, 0, WHITE, true);
                box(out, THREAD, horizontal ? 0.5F : third, horizontal ? third : 0.5F,
                    horizontal ? 0.52F : 0.008F, horizontal ? 0.008F : 0.52F, 0, WHITE, true);
            } else if (e < 34) {
                box(out, BEAM, horizontal ? other : 0.5F, horizontal ? 0.5F : other,
                    horizontal ? 0.030F : 0.52F, horizontal ? 0.52F : 0.030F, 0, WHITE, false);
                box(out, BEAM, horizontal ? 0.5F : third, horizontal ? third : 0.5F,
                    horizontal ? 0.52F : 0.027F, horizontal ? 0.027F : 0.52F, 0, WHITE, false);
            }
            // Side bones launch every 12 ticks from both edges onto one of four lanes 0.22 apart.
            for (int born = Math.max(0, t - 60); born <= t; born++) {
                if (born % 12 != 0) continue;
                for (int side = 0; side < 2; side++) {
                    int elapsed = t - born;
                    float x = side == 0 ? -0.12F + elapsed * 0.023F : 1.12F - elapsed * 0.023F;
                    float y = 0.16F + Math.floorMod(born / 12 + seed + side, 4) * 0.22F;
                    put(out, BONE, x, y, 0.017F, 0.065F, 0, 0, false,
                        side == 0 ? 0.023F : -0.023F, 0);
                }
            }
            // Passing blue = false keeps bones from clearing the skulls and beams added above.
            bones(out, t, seed, false, true, false);
        }
        // On odd waves INTERFERENCE adds a BLUE sword band across the beam axis, its clock 11
        // ticks ahead.
        if (interference && wave % 2 == 1) {
            bands(out, t + 11, seed + 9, SWORD, 44, BLUE, !horizontal);
        }
    }

    /**
     * One arrow per period heads for the centre from one of four sides: 0 top, 1 right, 2 bottom,
     * 3 left. It starts 0.96 out, closes at 0.031 per tick and is dropped under 0.085; at e = 20
     * it is 0.34 from centre.
     */
    private static void arrows(List<Hazard> out, int t, int seed, boolean reverse) {
        int period = reverse ? 10 : 8;
        for (int born = Math.max(0, t - 48); born <= t; born++) {
            if (born % period != 0) continue;
            int e = t - born, side = Math.floorMod(born / period + seed, 4);
            float r = 0.96F - e * 0.031F;
            // Reverse arrows flip to the opposite side at e = 12 and restart 0.74 out, so an arrow
            // 0.62 away on one side reappears 0.74 away on the other. Their rule 2 spares a moving
            // heart except under soul 4.
            if (reverse && e >= 12) {
                side = (side + 2) % 4;
                r = 0.74F - (e - 12) * 0.032F;
            }
            if (r < 0.085F) continue;
            float dx = side == 1 ? 1 : side == 3 ? -1 : 0;
            float dy = side == 2 ? 1 : side == 0 ? -1 : 0;
            shot(out, ARROW, 0.5F + dx * r, 0.5F + dy * r, 0.028F,
                 -dx * 0.031F, -dy * 0.031F, reverse ? 2 : 0);
        }
    }

    /**
     * Every 8 ticks two shots cross horizontally at 0.023 per tick on one of three lanes. opposing
     * alternates the entry side by birth and volley; otherwise all enter from the left.
     */
    static void lanes(List<Hazard> out, int t, int seed, int sprite, boolean opposing) {
        for (int born = Math.max(0, t - 72); born <= t; born++) {
            if (born % 8 != 0) continue;
            for (int volley = 0; volley < 2; volley++) {
                int e = t - born, lane = Math.floorMod(born / 8 + seed + volley, 3);
                boolean left = !opposing || (born / 8 + volley) % 2 == 0;
                // SPIDER and LETTER run on fixed lanes at 0.25, 0.50 and 0.75; other sprites start
                // on lanes 0.10, 0.50 and 0.90 and drift vertically up to 0.007 per tick.
                boolean silk = sprite == SPIDER || sprite == LETTER;
                float vy = silk ? 0 : sin(seed + born * 0.17D + volley) * 0.007F;
                float y = silk ? 0.25F + lane * 0.25F : 0.10F + lane * 0.40F + e * vy;
                shot(out, sprite, left ? -0.10F + e * 0.023F : 1.10F - e * 0.023F,
                     y, 0.030F, left ? 0.023F : -0.023F, vy, 0);
            }
        }
    }

    /**
     * A slash through (x, 0.5): a warning thread for 12 ticks, a live slash for e 12..19, and from
     * e = 19 eight shots bursting 45 degrees apart at 0.022 per tick. cross adds a mirror slash at
     * 1 - x with negated angle, and inverted negates the angle.
     */
    private static void cuts(List<Hazard> out, int t, int seed, int sprite,
                             boolean cross, boolean inverted) {
        int e = t % 32, wave = t / 32;
        // The angle advances 0.80 rad per 32-tick wave, starting from the seed's phase.
        float angle = (inverted ? -1 : 1) * (phase(seed) + wave * 0.80F);
        float x = 0.22F + Math.floorMod(seed + wave, 4) * 0.180F;
        if (e < 12) box(out, THREAD, x, 0.5F, 0.65F, 0.009F, angle, 0, true);
        else if (e < 20) box(out, sprite, x, 0.5F, 0.65F, 0.023F, angle, 0, false);
        if (cross && e < 20) box(out, e < 12 ? THREAD : sprite, 1F - x, 0.5F,
            0.65F, e < 12 ? 0.009F : 0.023F, -angle, 0, e < 12);
        // The burst starts at radius 0 on e = 19, the last tick the slash is still live.
        if (e >= 19) for (int i = 0; i < 8; i++) {
            float a = i * (float)Math.PI / 4F + angle, r = (e - 19) * 0.022F;
            shot(out, sprite, x + cos(a) * r, 0.5F + sin(a) * r, 0.025F,
                 cos(a) * 0.022F, sin(a) * 0.022F, 0);
        }
    }

    /**
     * A heavy drop in a 40-tick cycle: a warning column for 14 ticks at one of five x from 0.17 to
     * 0.81, then the sprite falls 0.075 per tick from -0.10, reaching 1.025 at e = 29. From e =
     * 25, two stars skid outward along y = 0.88.
     */
    private static void fallingHeavy(List<Hazard> out, int t, int seed, int sprite) {
        int e = t % 40, wave = t / 40;
        float x = 0.17F + Math.floorMod(seed + wave * 3, 5) * 0.160F;
        if (e < 14) box(out, THREAD, x, 0.5F, 0.018F, 0.5F, 0, 0, true);
        else if (e < 30) {
            box(out, sprite, x, -0.10F + (e - 14) * 0.075F, 0.080F,
                0.15F, 0, 0, false);
            if (e >= 25) {
                float r = (e - 25) * 0.075F;
                shot(out, STAR, x - r, 0.88F, 0.035F, -0.075F, 0, 0);
                shot(out, STAR, x + r, 0.88F, 0.035F, 0.075F, 0, 0);
            }
        }
    }

    /**
     * orbit delegates to an inward ring of 28 knives on a 54-tick cycle.
     */
    static void knives(List<Hazard> out, int t, int seed, boolean orbit) {
        if (orbit) {
            ring(out, t, seed, KNIFE, 54, 28, false);
            return;
        }
        int e = t % 54, wave = t / 54;
        // The four-knife wall runs right until e = 25 (x = 1.18), jumps to 1.23 and runs back,
        // reaching -0.174 at e = 53.
        float x = e < 26 ? -0.12F + e * 0.052F : 1.23F - (e - 26) * 0.052F;
        for (int i = 0; i < 4; i++) shot(out, KNIFE, x, 0.08F + i * 0.28F,
                                         0.034F, e < 26 ? 0.052F : -0.052F, 0, 0);
        // For e 12..43 a falling row of knives leaves one of the four columns open, chosen per
        // wave.
        if (e >= 12 && e < 44) {
            int gap = Math.floorMod(seed + wave, 4);
            for (int col = 0; col < 4; col++) if (col != gap)
                shot(out, KNIFE, 0.08F + col * 0.28F, -0.12F + (e - 12) * 0.048F,
                     0.034F, 0, 0.048F, 0);
        }
    }

    /** Cycle length in ticks of a kind's focus-aimed attack; 0 when it does not aim. */
    public static int focusCycle(Kind kind, int phase) {
        // Only BLASTERS, CANNON, GREEN_BLASTER and INTERFERENCE share the 44-tick wave that
        // blasters uses; any other kind not named here takes 56 when ArenaPressure enables it and
        // 0 otherwise.
        return switch (kind) {
            case BLASTERS, CANNON, GREEN_BLASTER, INTERFERENCE -> 44;
            case MUFFIN -> 56;
            case LIGHTNING -> 36;
            case HANDS -> 50;
            case TRACKING_SWORDS -> phase > 0 ? 22 : 26;
            default -> ArenaPressure.enabled(kind) ? 56 : 0;
        };
    }

    /** Follow duration in ticks of a kind's focus-aimed attack; 0 when it does not aim. */
    public static int followTicks(Kind kind) {
        // Pairs with focusCycle: the same kinds are named, and the default again defers to
        // ArenaPressure.enabled.
        return switch (kind) {
            case BLASTERS, CANNON, GREEN_BLASTER, INTERFERENCE -> 9;
            case MUFFIN, HANDS -> 6;
            case LIGHTNING -> 8;
            case TRACKING_SWORDS -> 8;
            default -> ArenaPressure.enabled(kind) ? 8 : 0;
        };
    }

    /**
     * Supplies a second focus mirrored across the vertical centre line, e.g. focusX 0.3 gives 0.7
     * at the same height.
     */
    public static List<Hazard> hazards(int role, int ability, int phase, int age, int seed,
                                       float focusX, float focusY) {
        return hazards(role, ability, phase, age, seed, focusX, focusY, 1F - focusX, focusY);
    }

    /**
     * Layers are tried in a fixed order and the first one that claims the tick returns:
     * YellowPatterns for yellow roles, then the validity and age checks, the opening delay,
     * ArenaChoreography, ArenaChallengePatterns plus pressure, and finally the switch, the sweep
     * block and the pressure layer.
     */
    public static List<Hazard> hazards(int role, int ability, int phase, int age, int seed,
                                       float focusX, float focusY,
                                       float otherFocusX, float otherFocusY) {
        // For yellow roles the list comes straight from YellowPatterns, so nothing in this class
        // touches it.
        if (YellowCatalog.valid(role))
            return YellowPatterns.hazards(role, ability, phase, age, seed, focusX, focusY, 0L);
        List<Hazard> out = new ArrayList<>(64);
        // Invalid roles or abilities and ages outside 0..240 get an empty list.
        if (!ArenaCatalog.valid(role, ability) || age < 0 || age > 240) return out;
        Kind kind = ArenaCatalog.kind(role, ability, phase);
        // t is the attack's local clock: age 18 gives t = 0 and age 240 gives t = 222.
        int t = age - 18;
        if (t < 0) return out;  // nothing is drawn during the opening delay
        // When choreography draws the tick, the pressure layer is not added.
        if (ArenaChoreography.draw(out, role, ability, phase, age, seed, focusX, focusY,
                                   otherFocusX, otherFocusY)) return out;
        // Mixes seed, ability and phase so one seed varies across abilities and phases, e.g. seed
        // 5, ability 2, phase 1 gives 5 + 34 + 23 = 62.
        int twist = seed + ability * 17 + phase * 23;
        // Challenge patterns skip the switch and the sweep block but still get the pressure layer.
        if (ArenaChallengePatterns.draw(out, kind, role, phase, t, twist, focusX, focusY)) {
            ArenaPressure.draw(out, kind, role, ability, phase, age, twist, focusX, focusY);
            return out;
        }
        switch (kind) {
            case BLASTERS, GREEN_BLASTER, INTERFERENCE ->
                    blasters(out, t, twist, focusX, focusY, kind == Kind.GREEN_BLASTER,
                             kind == Kind.INTERFERENCE, true);
            // BONE_ROWS and BLUE_BONES get floor bones only and the rest add a ceiling row; only
            // BIG_BONE is giant. DUET adds blasters after 36 ticks on a clock started then.
            case BONE_ROWS, BLUE_BONES, BONE_CAGE, BONE_WAVE, BIG_BONE, GRAVITY, DUET -> {
                bones(out, t, twist, kind == Kind.BLUE_BONES,
                      kind != Kind.BONE_ROWS && kind != Kind.BLUE_BONES, kind == Kind.BIG_BONE);
                if (kind == Kind.DUET && t > 36)
                    blasters(out, t - 36, twist, focusX, focusY, false, false, true);
            }
            case GLOVE_BEATS, SPIDER_LANES, SPIDER_CROSS, NOTES, GHOSTS, DOG_RUSH, PUNCHES -> {
                // GLOVE_BEATS and PUNCHES fall to PUNCH; SPIDER_LANES is the only one-sided kind
                // here.
                int sprite = switch (kind) { case SPIDER_LANES, SPIDER_CROSS -> SPIDER;
                    case NOTES -> NOTE; case GHOSTS -> FACE; case DOG_RUSH -> DOG; default -> PUNCH; };
                lanes(out, t, twist, sprite, kind != Kind.SPIDER_LANES);
            }
            case PRISM -> streams(out, t, twist, STAR, 3, 0.018F, 10, true);
            // A BLUE column, a warning for the first 18 ticks of each 45 and after that hurting
            // only a moving heart, at one of four x from 0.18 to 0.78, plus opposing punch lanes.
            case GLUE -> {
                int e = t % 45;
                box(out, THREAD, 0.18F + Math.floorMod(twist + t / 45, 4) * 0.20F,
                    0.5F, 0.07F, 0.48F, 0, BLUE, e < 18);
                lanes(out, t, twist, PUNCH, true);
            }
            case KNIFE_RETURN -> {
                knives(out, t, twist, phase > 0);
                // For role 50, after 24 ticks, four swords rise from below at 0.031 per tick, each
                // a warning for its first 8 ticks of a 46-tick cycle.
                if (role == 50 && t > 24) {
                    int e = (t - 24) % 46;
                    for (int i = 0; i < 4; i++)
                        put(out, SWORD, 0.18F + i * 0.21F, 1.15F - e * 0.031F, 0.025F,
                            0.085F, 0, WHITE, e < 8, 0, -0.031F);
                }
            }
            // ACID uses period 7 (cadence 4) and the other rain kinds period 10 (cadence 5); only
            // BUTTERFLIES and PLANES zigzag.
            case BUTTERFLIES, FLAME_RAIN, TEARS, STAR_RAIN, MELT_RAIN, WORDS,
                 ICE_RAIN, ACID, PLANES ->
                rain(out, t, twist,
                     kind == Kind.BUTTERFLIES ? BUTTERFLY : kind == Kind.TEARS ? TEAR :
                     kind == Kind.STAR_RAIN ? STAR : kind == Kind.MELT_RAIN ? FACE :
                     kind == Kind.WORDS ? LETTER : kind == Kind.ICE_RAIN ? ICE :
                     kind == Kind.ACID ? DOT : kind == Kind.PLANES ? PLANE : FIRE,
                     kind == Kind.ACID ? 7 : 10, 0.02F, 0.029F,
                     kind == Kind.BUTTERFLIES || kind == Kind.PLANES);
            case TRIDENT -> cuts(out, t, twist, SPEAR, false, false);
            case BLUE_ORANGE -> {
                // Alternates BLUE and ORANGE each 42-tick wave. After 15 warning ticks, a beam
                // with half-size 0.55 round the centre covers the whole arena, so only the rule
                // decides whether moving or standing still is safe.
                int e = t % 42, rule = (t / 42 + twist) % 2 == 0 ? BLUE : ORANGE;
                if (e < 15) box(out, EYE, 0.5F, 0.17F, 0.06F, 0.025F, 0, rule, true);
                else if (e < 30) box(out, BEAM, 0.5F, 0.5F, 0.55F, 0.55F, 0, rule, false);
            }
            case FLAME_FAN -> {
                // Every 15 ticks nine flames fan downward from (0.5, -0.08), 0.24 rad apart round
                // straight down.
                for (int born = Math.max(0, t - 65); born <= t; born++) if (born % 15 == 0)
                    for (int i = -4; i <= 4; i++) {
                        int e = t - born; float a = 1.5707964F + i * 0.24F;
                        shot(out, FIRE, 0.5F + cos(a) * e * 0.022F,
                             -0.08F + sin(a) * e * 0.022F, 0.030F, cos(a) * 0.022F,
                             sin(a) * 0.022F, 0);
                    }
            }
            // CHAOS gets five arms, FLAME_SPIRAL four and the others three; period 8 gives cadence
            // 3.
            case FLAME_SPIRAL, TEAR_SPIRAL, CHAOS, TORNADO ->
                streams(out, t, twist, kind == Kind.TEAR_SPIRAL ? TEAR :
                        kind == Kind.CHAOS ? SPADE :
                        kind == Kind.TORNADO ? NOTE : FIRE,
                        kind == Kind.CHAOS ? 5 : kind == Kind.FLAME_SPIRAL ? 4 : 3,
                        0.016F, 8, true);
            // The count 16 is raised to 28 inside ring; the ring opens outward only for role 48 in
            // phase 0.
            case FLAME_RING, STAR_RING, PELLET_RING, FACE_RING ->
                ring(out, t, twist, kind == Kind.FLAME_RING ? FIRE :
                     kind == Kind.STAR_RING ? STAR : kind == Kind.FACE_RING ? FACE : DOT,
                     58, 16, role == 48 && phase == 0);
            case FLAME_CURTAIN, GLITCH_WALL, TV_CHANNELS -> {
                // A seven-shot column slides left from 1.20 at 0.034 per tick; gap is 0..5, so the
                // two open slots always lie inside the seven.
                int e = t % 46, gap = Math.floorMod(twist + t / 46, 6);
                float x = 1.20F - e * 0.034F;
                for (int i = 0; i < 7; i++) if (i != gap && i != gap + 1)
                    shot(out, kind == Kind.FLAME_CURTAIN ? FIRE :
                         kind == Kind.TV_CHANNELS ? BLOCK : FACE, x,
                         0.04F + i * 0.15F, 0.045F, -0.034F, 0, 0);
            }
            case SHIELD_ARROWS, REVERSE_ARROWS -> arrows(out, t, twist, kind == Kind.REVERSE_ARROWS);
            // Eight floor spikes, one missing, with half-height rising to 0.24 over e 13..22 and
            // sinking over e 29..38; they warn while e < 14.
            case SPEAR_FLOOR, VINES, TEETH -> {
                int e = t % 40, gap = Math.floorMod(twist + t / 40, 7);
                for (int i = 0; i < 8; i++) if (i != gap) {
                    float h = Math.max(0.004F, 0.24F * Math.clamp((e - 13) / 9F,0,1) *
                            (1 - Math.clamp((e - 29) / 9F,0,1)));
                    box(out, kind == Kind.TEETH ? TOOTH : kind == Kind.VINES ? VINE : SPEAR,
                        0.04F + i * 0.132F, 1 - h, 0.027F, h, 0, WHITE, e < 14);
                }
            }
            // The count 12 is raised to 28 inside ring.
            case SPEAR_RING -> ring(out, t, twist, SPEAR, 55, 12, false);
            case THREADS, WIRES -> {
                // A thread column at one of four x warns for 15 ticks; after e = 28 spider lanes
                // join on a clock 28 ticks behind.
                int e = t % 43; float x = 0.20F + Math.floorMod(twist + t / 43, 4) * 0.20F;
                box(out, THREAD, x, 0.5F, 0.012F, 0.5F, 0, 0, e < 15);
                if (e > 28) lanes(out, t - 28, twist, SPIDER, true);
            }
            // Every 12 ticks a shot moves right 0.018 per tick, bouncing on |sin| arcs between y =
            // 0.88 and 0.16.
            case DONUTS, DOG_BOUNCE, SNOW_ROLL -> { for (int born = Math.max(0, t - 80); born <= t; born++) if (born % 12 == 0) {
                int e = t - born;
                shot(out, kind == Kind.DONUTS ? DONUT : kind == Kind.SNOW_ROLL ? ICE : DOG,
                     -0.10F + e * 0.018F, 0.88F - Math.abs(sin(e * 0.10D + born * 0.04D)) * 0.72F,
                     0.040F, 0.018F, cos(e * 0.10D) * 0.052F, 0);
            } }
            case HEARTS -> streams(out, t, twist, HEART, 3, 0.016F, 12, true);
            case DISCO, LIGHTNING -> { bands(out, t, twist, BEAM, 32, 0, false);
                if (t > 24 && kind == Kind.DISCO) bands(out, t - 16, twist + 2, BEAM, 32, 0, true); }
            // Every 19 ticks a shot leaves an alternating corner at y = 0.10. Direction is rebuilt
            // from the current focus on each call, so every live shot re-aims as the focus moves.
            case ROBOTS, HOMING -> { for (int born = Math.max(0, t - 65); born <= t; born++) if (born % 19 == 0) {
                int e = t - born;
                float sx = Math.floorMod(born / 19 + twist, 2) == 0 ? -0.10F : 1.10F;
                float dx = focusX - sx, dy = focusY - 0.10F, len = (float)Math.hypot(dx, dy);
                shot(out, kind == Kind.ROBOTS ? BLOCK : FACE, sx + dx / len * e * 0.020F,
                     0.10F + dy / len * e * 0.020F, 0.043F, dx / len * 0.020F,
                     dy / len * 0.020F, 0);
            } }
            // A warning bomb for 19 ticks, then 16 stars bursting at 0.025 per tick. x moves among
            // five slots per wave, while y depends only on twist and so stays fixed for the
            // attack.
            case BOMBS, PIPIS -> {
                int e = t % 42;
                float x = 0.18F + Math.floorMod(twist + t / 42 * 2, 5) * 0.16F;
                float y = 0.32F + Math.floorMod(twist, 3) * 0.18F;
                if (e < 19) box(out, kind == Kind.PIPIS ? PIPIS : BOMB, x, y, 0.050F, 0.050F, 0, 0, true);
                else for (int i = 0; i < 16; i++) {
                    float a = i * (float)Math.PI / 8F, r = (e - 19) * 0.025F;
                    shot(out, STAR, x + cos(a) * r, y + sin(a) * r, 0.023F, cos(a) * 0.025F, sin(a) * 0.025F, 0);
                }
            }
            // Every kind here but BLUE_SWORDS gets the mirror slash; later phases invert the
            // angle.
            case SABERS, BLUE_SWORDS, AXE_CROSS, CRESCENTS -> {
                cuts(out, t, twist, kind == Kind.AXE_CROSS ? AXE : SWORD,
                     kind != Kind.BLUE_SWORDS, phase > 0);
                // Rewrites every hazard in the list as BLUE, so a still heart passes unhurt.
                if (kind == Kind.BLUE_SWORDS)
                    for (int i=0;i<out.size();i++) { Hazard h=out.get(i);
                        out.set(i,new Hazard(h.sprite,h.x,h.y,h.w,h.h,h.angle,BLUE,h.warning,h.vx,h.vy)); }
            }
            case CANNON -> {
                // A single-beam blaster plus a two-arm stream of dots.
                blasters(out, t, twist, focusX, focusY, false, false, false);
                streams(out, t, twist, DOT, 2, 0.018F, 8, true);
            }
            case GONER -> {
                // Twelve dots close in from radius 1.10 by 0.016 per tick over 65 ticks, turning
                // 0.012 rad per tick, with two adjacent slots chosen by twist left open; at e = 64
                // the radius is 0.076.
                int e = t % 65;
                float r = 1.10F - e * 0.016F;
                box(out, SKULL, 0.5F, 0.15F, 0.10F, 0.10F, 0, 0, true);
                for (int i = 0; i < 12; i++) {
                    float a = i * (float)Math.PI / 6F + t * 0.012F;
                    if (i != Math.floorMod(twist, 12) && i != Math.floorMod(twist + 1, 12))
                        shot(out, DOT, 0.5F + cos(a) * r, 0.5F + sin(a) * r, 0.032F,
                             -cos(a) * 0.016F, -sin(a) * 0.016F, 0);
                }
            }
            // SOUL_ROULETTE picks one of six patterns from the phase; SOUL_FINALE steps through
            // them every 25 ticks.
            case SOUL_ROULETTE -> soulPattern(out, t, twist, Math.floorMod(phase, 6));
            case SOUL_FINALE -> soulPattern(out, t, twist, (t / 25) % 6);
            case SPLIT_HEART -> lanes(out, t, twist, HEART, true);
            case SOUND_WAVE, MELT_WAVE, SPADE_WAVE ->
                    ring(out, t, twist, kind == Kind.SPADE_WAVE ? SPADE : kind == Kind.MELT_WAVE ? FACE : NOTE, 56, 14, true);
            case AXES -> streams(out, t, twist, AXE, 2, 0.017F, 16, true);
            case CHAINS -> {
                // A spike ball follows two sine waves; twelve warning links, which never collide,
                // run from an anchor at (0.5, -0.16) toward it. Link fractions run 0 to 11/12, so
                // the chain stops short of the ball, and the ball itself warns only for the first
                // 12 ticks.
                float bx = 0.5F + 0.53F * sin(t * 0.065D), by = 0.46F + 0.32F * cos(t * 0.10D);
                float dx = bx - 0.5F, dy = by + 0.16F;
                for (int link = 0; link < 12; link++) {
                    float f = link / 12F;
                    box(out, CHAIN_LINK, 0.5F + dx * f, -0.16F + dy * f, 0.026F, 0.009F,
                        (float)Math.atan2(dy, dx), 0, true);
                }
                box(out, SPIKEBALL, bx, by, 0.075F, 0.075F, t * 0.06F, 0, t < 12);
                rain(out, t, twist, SPADE, 16, 0.018F, 0.024F, false);
            }
            // Role 27 gets five arms; any other role gets three.
            case SPADES -> streams(out, t, twist, SPADE, role == 27 ? 5 : 3, 0.016F, 10, true);
            case CAROUSEL -> {
                // Three rows of horses every 16 ticks, added directly with their own 96 cap and no
                // range check. Appearance 2 is set when the birth hash is divisible by 53, else 1
                // when divisible by 5, else 0.
                for (int born=Math.max(0,t-76);born<=t;born++) if (born%16==0) for (int row=0;row<3;row++) {
                    int e=t-born; float x=1.14F-e*0.023F+row*0.11F, y=0.20F+row*0.30F+0.08F*sin((t+row*4)*0.10D);
                    int type=Math.floorMod(twist+born/16+row*7,53)==0?2:Math.floorMod(twist+born/16+row*3,5)==0?1:0;
                    if(out.size()<96) out.add(new Hazard(HORSE,x,y,0.072F,0.058F,0,0,false,-0.023F,0.008F*cos((t+row*4)*0.10D),type));
                }
            }
            case SCYTHES -> {
                // Four scythes orbit the centre at a radius swinging between 0.21 and 0.45. In
                // later phases the first gets appearance 1, and a centre scythe appears for ticks
                // 36..59 of each 60.
                for (int i=0;i<4;i++) { float a=t*0.085F+i*(float)Math.PI/2F,r=0.33F+0.12F*sin(t*0.035D);
                    if(out.size()<96) out.add(new Hazard(SCYTHE,0.5F+cos(a)*r,0.5F+sin(a)*r,0.085F,0.080F,a,0,false,0,0,phase>0&&i==0?1:0)); }
                if (phase>0&&t%60>35) shot(out,SCYTHE,0.5F,0.5F,0.065F,0,0,0);
            }
            case SWORD_TUNNEL -> {
                // Six sword columns less a two-wide gap warn at y = -0.04 for 15 ticks, then fall
                // 0.04 per tick; gap is 0..4, so gap+1 stays inside the six.
                int e=t%44,gap=Math.floorMod(twist+t/44,5);
                for(int i=0;i<6;i++) if(i!=gap&&i!=gap+1) { float x=0.06F+i*0.18F;
                    box(out,SWORD,x,e<15?-0.04F:(e-15)*0.04F,0.020F,0.18F,0,0,e<15); }
                if (phase>0) bands(out,t+17,twist,BEAM,44,0,true);
            }
            case DELTA -> {
                // A triangle of three sword edges closing in from radius 0.90 in phase 0 or
                // opening from 0.12 later. Each edge is centred on its midpoint with half-length
                // set to half the edge length, and warns for the first 18 ticks.
                int e=t%64; float r=phase==0?0.90F-e*0.011F:0.12F+e*0.012F;
                for(int i=0;i<3;i++){ float a=i*(float)Math.PI*2F/3-1.5707964F,b=a+2.0943952F;
                    float x1=0.5F+cos(a)*r,y1=0.5F+sin(a)*r,x2=0.5F+cos(b)*r,y2=0.5F+sin(b)*r;
                    box(out,SWORD,(x1+x2)/2,(y1+y2)/2,(float)Math.hypot(x2-x1,y2-y1)/2,0.023F,(float)Math.atan2(y2-y1,x2-x1),0,e<18); }
            }
            case EYES -> { blasters(out,t,twist,focusX,focusY,false,false,false); ring(out,t,twist,EYE,62,10,true); }
            case HAMMERS -> fallingHeavy(out,t,twist,HAMMER);
            case SHADOW -> { cuts(out,t,twist,SWORD,false,true); if(t>30)ring(out,t-30,twist,STAR,64,10,false); }
            case ICE_CAGE -> { bands(out,t,twist,ICE,42,0,false); bands(out,t+17,twist+2,ICE,42,0,true); }
            case ICE_SHATTER -> ring(out,t,twist,ICE,42,12,true);
            case PUZZLE -> {
                // A 3x3 grid of blocks with one safe cell per 40-tick wave, live only for e
                // 24..33. For role 49, phase 0 also clears the safe cell's row and column, and
                // later phases drop alternate cells.
                int e=t%40,safe=Math.floorMod(twist+t/40,9);
                for(int i=0;i<9;i++) if(i!=safe){ int row=i/3,col=i%3;
                    if(role==49&&phase==0&&(row==safe/3||col==safe%3))continue;
                    if(role==49&&phase>0&&((i+t/40)%2==0))continue;
                    box(out,BLOCK,(col+0.5F)/3,(row+0.5F)/3,0.13F,0.13F,0,0,e<24||e>=34); }
            }
            // Crossed thread slashes whose angle flips for ticks 36..69 of each 70.
            case REWIND -> cuts(out,t,twist,THREAD,true,(t%70)>35);
            case KNIFE_BANDS -> {
                // Every 26 ticks a column of eight knives with a two-row gap crosses, alternating
                // direction. In later phases every third row takes BLUE or ORANGE by wave parity.
                for(int born=Math.max(0,t-75);born<=t;born++) if(born%26==0){ int e=t-born,gap=Math.floorMod(twist+(born/26)*2,6);
                    boolean right=(born/26)%2==0;
                    for(int row=0;row<8;row++) if(row!=gap&&row!=gap+1){ int rule=phase>0&&row%3==0?(((born/26)%2==0)?BLUE:ORANGE):0;
                        shot(out,KNIFE,right?-0.15F+e*0.024F:1.15F-e*0.024F,0.065F+row*0.125F,0.035F,right?0.024F:-0.024F,0,rule); }
                }
            }
            case FALSE_SPARE -> {
                // The spare sign is always a warning; the knives and, in phase 0, crossed knife
                // slashes start once e reaches 16, on a clock 16 ticks behind.
                int e=t%55; box(out,SPARE,0.5F,0.18F,0.16F,0.06F,0,0,true);
                if(e>=16){ knives(out,t-16,twist,phase>0); if(phase==0)cuts(out,t-16,twist,KNIFE,true,false); }
            }
            case RIMSHOT -> {
                // Two stars wander on sine paths with dots trailing 4 and 8 ticks behind. Every 24
                // ticks each emits five diamonds from where it was at birth.
                for(int star=0;star<2;star++){ float sx=0.5F+0.34F*sin(t*0.038D+star*3),sy=0.5F+0.34F*cos(t*0.052D+star*2);
                    box(out,STAR,sx,sy,0.072F,0.072F,0,0,false);
                    for(int trail=1;trail<=2;trail++) box(out,DOT,0.5F+0.34F*sin((t-trail*4)*0.038D+star*3),0.5F+0.34F*cos((t-trail*4)*0.052D+star*2),0.018F,0.018F,0,0,false);
                    for(int born=Math.max(0,t-50);born<=t;born++) if(born%24==0) for(int point=0;point<5;point++){ int e=t-born;float a=point*(float)Math.PI*2F/5-1.5707964F;
                        shot(out,DIAMOND,0.5F+0.34F*sin(born*0.038D+star*3)+cos(a)*e*0.022F,0.5F+0.34F*cos(born*0.052D+star*2)+sin(a)*e*0.022F,0.023F,cos(a)*0.022F,sin(a)*0.022F,0); }
                }
            }
            case TRACKING_SWORDS -> {
                // The angle is a multiple of pi/4 that moves three steps per cycle. The sword sits
                // 0.35 behind the focus, clamped inside 0.08..0.92, with a thread through the
                // focus; a five-tick beam follows, and it also tracks the focus as it is rebuilt
                // each call.
                int cycle=phase>0?24:30,e=t%cycle;float angle=(twist+(t/cycle)*3)*(float)Math.PI/4F;
                float dx=cos(angle),dy=sin(angle);
                if(e<15){ box(out,SWORD,Math.clamp(focusX-dx*0.35F,0.08F,0.92F),Math.clamp(focusY-dy*0.35F,0.08F,0.92F),0.095F,0.026F,angle,0,true);
                    box(out,THREAD,focusX,focusY,0.72F,0.004F,angle,0,true); }
                else if(e<20) box(out,BEAM,focusX,focusY,0.75F,0.018F,angle,0,false);
            }
            case KNIGHT_STARS -> {
                // Every 16 ticks a spinning star appears on a grid, warning for 8 ticks and live
                // until 18, then bursting into three swords, or six in later phases.
                for(int born=Math.max(0,t-70);born<=t;born++) if(born%16==0){ int e=t-born;float sx=0.14F+Math.floorMod(twist+(born/16)*3,6)*0.14F,sy=0.18F+Math.floorMod(twist+born/16,3)*0.18F;
                    if(e<18) box(out,STAR,sx,sy,0.040F,0.040F,e*0.08F,0,e<8);
                    else for(int i=0;i<(phase>0?6:3);i++){ float a=i*(float)Math.PI*2F/(phase>0?6:3)+born*0.13F;
                        shot(out,SWORD,sx+cos(a)*(e-18)*0.022F,sy+sin(a)*(e-18)*0.022F,0.024F,cos(a)*0.022F,sin(a)*0.022F,0); }
                }
            }
            case BOX_SPLITTER -> {
                // A centre line on one axis warns for 16 ticks, beams for 5, and from e = 20
                // releases eight sword pairs moving apart across it at 0.026 per tick.
                int e=t%44;boolean vertical=(t/44+twist)%2==0;
                if(e<16) box(out,THREAD,0.5F,0.5F,vertical?0.006F:0.53F,vertical?0.53F:0.006F,0,0,true);
                else if(e<21) box(out,BEAM,0.5F,0.5F,vertical?0.022F:0.53F,vertical?0.53F:0.022F,0,0,false);
                if(e>=20) for(int row=0;row<8;row++) for(int side=-1;side<=1;side+=2){float d=(e-20)*0.026F;
                    shot(out,SWORD,vertical?0.5F+side*d:0.06F+row*0.125F,vertical?0.06F+row*0.125F:0.5F+side*d,0.021F,vertical?side*0.026F:0,vertical?0:side*0.026F,0);}
            }
            case TITAN_SHOTS -> {
                // Every 15 ticks a face drifts left along a sine path; every 30 ticks a large
                // donut follows on the mirrored height.
                for(int born=Math.max(0,t-80);born<=t;born++) if(born%15==0){int e=t-born;float a=phase(twist)+born*0.09F;
                    float sx=1.12F-e*0.023F,sy=0.5F+0.34F*sin(a);shot(out,FACE,sx,sy,0.036F,-0.023F,0,0);if(born%30==0)shot(out,DONUT,sx,0.5F-0.30F*sin(a),0.115F,-0.023F,0,0);}
            }
            case JUSTICE_ARROWS -> {
                // A fixed side order of 12 entries, using the side numbering of arrows, repeats
                // every 96 ticks.
                int[] o={0,0,0,3,2,1,1,3,1,3,0,0};
                for(int born=Math.max(0,t-60);born<=t;born++) if(born%8==0){int e=t-born,side=o[(born/8)%o.length];
                    float dx=side==1?1:side==3?-1:0,dy=side==2?1:side==0?-1:0,r=1.04F-e*0.029F;
                    if(r>=0.085F)shot(out,ARROW,0.5F+dx*r,0.5F+dy*r,0.028F,-dx*0.029F,-dy*0.029F,0);}
            }
            case HAMMER_ARCS -> {
                // Hammers arc on y = 0.10 - 0.012e + 0.0004e^2, and the vy passed is its slope.
                // The lowest point is at e = 15 (y = 0.01), and at e = 60 a hammer is near (-0.13,
                // 0.82).
                for(int born=Math.max(0,t-85);born<=t;born++) if(born%8==0){int e=t-born;float vx=-0.021F,x=1.13F+e*vx,y=0.10F-e*0.012F+e*e*0.0004F;
                    put(out,HAMMER,x,y,0.041F,0.047F,e*0.14F,0,false,vx,-0.012F+e*0.0008F);}
                if(t>90)fallingHeavy(out,t-90,twist,HAMMER);
            }
            case JUSTICE_SHELL -> {
                // A donut crosses the arena on a sine path each 70 ticks and drops a star every 5
                // ticks from where it was at birth, falling 0.016 per tick.
                int e=t%70;float x=0.10F+e*0.012F,y=0.5F+0.34F*sin(e*0.12D);
                box(out,DONUT,x,y,0.070F,0.070F,e*0.06F,0,false);
                for(int born=Math.max(0,t-55);born<=t;born++) if(born%5==0){int at=born%70;shot(out,STAR,0.10F+at*0.012F,0.5F+0.34F*sin(at*0.12D)+(t-born)*0.016F,0.024F,0,0.016F,0);}
            }
        }
        // The sweep for the four kinds with no switch case: a lane warning for 17 ticks on one of
        // three rows, then an object sliding right from -0.30 at 0.055 per tick. HANDS in later
        // phases adds a copy mirrored through the centre.
        if ((kind == Kind.MUFFIN || kind == Kind.CHARGE || kind == Kind.PAWS || kind == Kind.HANDS)) {
            int e = t % 50;
            float y = 0.24F + Math.floorMod(twist + t / 50, 3) * 0.25F;
            if (e < 17) box(out, THREAD, 0.5F, y, 0.50F, 0.06F, 0, 0, true);
            else {
                float x = -0.30F + (e - 17) * 0.055F;
                box(out, kind == Kind.HANDS ? HAND : kind == Kind.PAWS ? DOG :
                    kind == Kind.MUFFIN ? FACE : PUNCH, x, y, 0.14F, 0.10F,
                    0, 0, false);
                if (kind == Kind.HANDS && phase > 0)
                    box(out, HAND, 1F - x, 1F - y, 0.14F, 0.10F, 0, 0, false);
            }
        }
        // The pressure layer is added last, after every other hazard of the tick.
        ArenaPressure.draw(out, kind, role, ability, phase, age, twist, focusX, focusY);
        return out;
    }

    /**
     * Six sub-patterns for soul choice 0..5, any other value falling to the default. Cases 1 and 4
     * rewrite every hazard already in the list, not only their own.
     */
    private static void soulPattern(List<Hazard> out,int t,int seed,int soul){
        switch(soul){case 0 -> { knives(out,t,seed,false); bands(out,t+11,seed,KNIFE,42,0,false); }
            // Every third hazard in the list becomes ORANGE, so standing still in front of it
            // hurts.
            case 1 -> { lanes(out,t,seed,PUNCH,true); for(int i=0;i<out.size();i++){Hazard h=out.get(i);out.set(i,new Hazard(h.sprite,h.x,h.y,h.w,h.h,h.angle,i%3==0?ORANGE:WHITE,h.warning,h.vx,h.vy));}}
            case 2 -> { fallingHeavy(out,t,seed,SHOE); if(t>28)ring(out,t-28,seed,NOTE,64,10,true); }
            case 3 -> { lanes(out,t,seed,LETTER,true); if(t%46<14)box(out,THREAD,0.5F,0.5F,0.5F,0.008F,0,BLUE,true); }
            // Arrows become eggs shifted 0.07 along their direction of travel; harmful's shield
            // check treats EGG like ARROW.
            case 4 -> { arrows(out,t,seed,false); for(int i=0;i<out.size();i++){Hazard h=out.get(i);out.set(i,new Hazard(EGG,h.x+Math.signum(h.vx)*0.07F,h.y+Math.signum(h.vy)*0.07F,0.035F,0.035F,h.angle,0,h.warning,h.vx,h.vy));}}
            default -> { rain(out,t,seed,BLOCK,10,0.022F,0.036F,false); streams(out,t,seed,STAR,3,0.018F,14,true); }
        }
    }

    /**
     * Rotates the point into the hazard's frame and tests it against half-sizes w and h plus a
     * margin of 0.012 (0.014 on the ellipse's y). Example: a BEAM of half-height 0.032 at angle 0
     * hits a point 0.04 off its axis, as 0.04 <= 0.044. Warnings and non-finite hazards never
     * collide.
     */
    public static boolean collides(float x, float y, Hazard h) {
        if (h.warning || !h.finite()) return false;
        float dx = x - h.x, dy = y - h.y, c = cos(h.angle), s = sin(h.angle);
        float rx = dx * c + dy * s, ry = -dx * s + dy * c;
        // The horse's ellipse is 0.80 of its half-width and half its half-height, with its centre
        // moved a quarter of the height along the rotated y.
        if (h.sprite == HORSE) {   // elliptical body, offset from the sprite centre
            float bodyY = ry - h.h * 0.25F;
            return rx * rx / ((h.w * 0.80F + 0.012F) * (h.w * 0.80F + 0.012F)) +
                    bodyY * bodyY / ((h.h * 0.50F + 0.012F) * (h.h * 0.50F + 0.012F)) <= 1F;
        }
        // Bit 0x40000000 of appearance, or one of these sprites, selects the rotated box test;
        // everything else uses an ellipse.
        if ((h.appearance & 0x40000000) != 0 || h.sprite == BEAM || h.sprite == THREAD
                || h.sprite == SWORD || h.sprite == BONE || h.sprite == BLOCK
                || h.sprite == VINE || (h.sprite == KNIFE && h.w > 0.10F)) {
            return Math.abs(rx) <= h.w + 0.012F && Math.abs(ry) <= h.h + 0.012F;
        }
        return rx * rx / ((h.w + 0.012F) * (h.w + 0.012F)) +
                ry * ry / ((h.h + 0.014F) * (h.h + 0.014F)) <= 1F;
    }

    /**
     * True only for soul 5 with bit 16 in the heart's last flags, a BLOCK, PIPIS or BOMB that
     * ArenaTargets gives a negative id, whose upper edge y - h lies above heart.y + 0.02 and whose
     * centre is within 0.035 horizontally.
     */
    public static boolean shotCleared(int soul, SoulBattleMath.Heart heart, Hazard h) {
        return ArenaTargets.id(h) < 0 && soul == 5 && (heart.lastFlags() & 16) != 0
                && (h.sprite == BLOCK || h.sprite == PIPIS || h.sprite == BOMB)
                && h.y - h.h < heart.y() + 0.02F
                && Math.abs(h.x - heart.x()) < 0.035F;
    }

    /** Whether the hazard hurts the heart, applying the soul's colour and shield rules. */
    public static boolean harmful(int soul, SoulBattleMath.Heart heart, Hazard h) {
        // Invulnerability ticks override every rule, including soul 7's.
        if (heart.invulnerable() > 0) return false;
        if (soul == 7) {
            // Under soul 7 bit 0x00040000 ties a hazard to one heart and bit 0x00020000 picks the
            // second; untagged hazards test both. Each heart is judged by its own motion, and
            // shotCleared and the shield are not applied.
            boolean tagged = (h.appearance() & 0x00040000) != 0;
            boolean right = (h.appearance() & 0x00020000) != 0;
            boolean one = (!tagged || !right) && collides(heart.x(), heart.y(), h);
            boolean two = (!tagged || right) && collides(heart.otherX(), heart.otherY(), h);
            boolean movingOne = Math.abs(heart.vx()) + Math.abs(heart.vy()) > 0.003F;
            boolean movingTwo = Math.abs(heart.otherVx()) + Math.abs(heart.otherVy()) > 0.003F;
            return h.rule != 3 &&
                    ((one && (h.rule == 0 || (h.rule == 1 && movingOne)
                            || (h.rule == 2 && !movingOne))) ||
                            (two && (h.rule == 0 || (h.rule == 1 && movingTwo)
                                    || (h.rule == 2 && !movingTwo))));
        }
        if (!collides(heart.x(), heart.y(), h)) return false;
        boolean moving = Math.abs(heart.vx()) + Math.abs(heart.vy()) > 0.003F;
        // A rule-2 hazard spares a moving heart except under soul 4, and rule 3 never hurts.
        if (h.rule == 1 && !moving
                || h.rule == 2 && moving && soul != 4
                || h.rule == 3) return false;
        if (shotCleared(soul, heart, h)) return false;
        if (soul == 4 && (h.sprite == ARROW || h.sprite == EGG)) {
            // The incoming side comes from the dominant velocity axis, using the numbering of
            // arrows: an arrow from the right has vx -0.031 and gives 1, one from the top has vy
            // +0.031 and gives 0. It is blocked only when that side equals the heart's shield.
            int incoming = Math.abs(h.vx) > Math.abs(h.vy)
                    ? h.vx < 0 ? 1 : 3 : h.vy > 0 ? 0 : 2;
            return incoming != heart.shield();
        }
        return true;
    }

    /**
     * Soul 7 moves two hearts, soul 2 uses jump physics, and all other souls go through
     * SoulBattleMath.step, with soul 6 treated as 0 and slowed when bit 16 is held.
     */
    public static SoulBattleMath.Heart step(int soul, int age, SoulBattleMath.Heart heart, int flags) {
        if (soul == 7) {
            // Bits 1/2 move left/right and 4/8 move up/down, with y growing on bit 8; bit 16
            // halves speed from 0.016 to 0.008. Bits 64..512 drive the second heart, and each
            // heart is clamped to its own half of the arena.
            float speed=(flags&16)!=0?0.008F:0.016F,dx=((flags&2)!=0?1:0)-((flags&1)!=0?1:0),dy=((flags&8)!=0?1:0)-((flags&4)!=0?1:0);
            float ox=((flags&128)!=0?1:0)-((flags&64)!=0?1:0),oy=((flags&512)!=0?1:0)-((flags&256)!=0?1:0);
            float x=Math.clamp(heart.x()+dx*speed,.04F,.46F),y=Math.clamp(heart.y()+dy*speed,.06F,.94F);
            float xx=Math.clamp(heart.otherX()+ox*speed,.54F,.96F),yy=Math.clamp(heart.otherY()+oy*speed,.06F,.94F);
            // Velocities are the actual moved distances after clamping, so a heart pushed into a
            // wall counts as still in harmful's motion test.
            return new SoulBattleMath.Heart(x,y,x-heart.x(),y-heart.y(),heart.lane(),heart.shield(),
                    Math.max(0,heart.invulnerable()-1),flags,heart.shots(),heart.fireAge(),xx,yy,
                    xx-heart.otherX(),yy-heart.otherY());
        }
        if (soul == 2) {
            // Gravity adds 0.0044 per tick, with falling speed capped at 0.060; the Heart's
            // fireAge slot holds the tick of the last jump press.
            float dx=((flags&2)!=0?1:0)-((flags&1)!=0?1:0), vy=Math.min(0.060F,heart.vy()+0.0044F);
            int jump=heart.fireAge();
            // Only a fresh press of bit 4, absent from the last flags, records the press tick.
            if((flags&4)!=0&&(heart.lastFlags()&4)==0) jump=age;
            // A press up to 5 ticks before landing still jumps once the heart is at y >= 0.915;
            // setting jump to -100 stops the same press from firing again.
            if(heart.y()>=0.915F&&age-jump<=5){vy=-0.067F;jump=-100;}
            // Letting go while rising faster than 0.018 cuts the rise by 40% per tick, so a short
            // press gives a lower jump.
            if((flags&4)==0&&vy<-0.018F)vy*=0.60F;
            float x=Math.clamp(heart.x()+dx*0.016F,.04F,.96F),y=Math.clamp(heart.y()+vy,.06F,.92F);
            // Landing zeroes vy. Unlike vx, the stored vy is the physics velocity read back next
            // tick, not the clamped displacement.
            if(y>=0.92F)vy=0; return new SoulBattleMath.Heart(x,y,x-heart.x(),vy,heart.lane(),heart.shield(),
                    Math.max(0,heart.invulnerable()-1),flags,heart.shots(),jump);
        }
        // Only the low five flag bits reach the shared step.
        SoulBattleMath.Heart next = SoulBattleMath.step(soul == 6 ? 0 : soul, age, heart, flags & 31);
        // Soul 6 with bit 16 takes the midpoint of the old and new positions, halving both the
        // step and the reported velocities.
        if (soul == 6 && (flags & 16) != 0) {
            return new SoulBattleMath.Heart((heart.x() + next.x()) * 0.5F, (heart.y() + next.y()) * 0.5F,
                    next.vx() * 0.5F, next.vy() * 0.5F, next.lane(), next.shield(),
                    next.invulnerable(), next.lastFlags(), next.shots(), next.fireAge());
        }
        return next;
    }
}
