/*
 * Builds the hazards for one tick of a major attack. draw picks a routine by the major number, the
 * routine picks a case by the pattern number, and each case appends to the caller's list through
 * ArenaMotifs and ArenaPatterns calls. No state is kept here, so every position is recomputed from
 * the elapsed tick e, the attack id and the point (fx, fy), and a later e gives the next frame.
 * Most cases spend their first dozen or so ticks on a telegraph or a true final flag, then move
 * hazards linearly from a fixed start. omega reuses soul, which reuses arrows.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.ArenaPatterns.Hazard;
import java.util.List;

final class ArenaMajorPatterns {
    private ArenaMajorPatterns() {}

    /**
     * Each major from 2 through 12 has its own routine; any other value, negatives included, adds
     * nothing to the list. Each routine takes the arguments under the short names p, phase, t, e,
     * id, dur, seed, fx and fy.
     */
    static void draw(List<Hazard> hazards, int major, int pattern, int phase,
                     int globalTick, int elapsed, int attackId, int duration, int seed,
                     float fx, float fy) {
        switch (major) {
            case 2 -> sans(hazards, pattern, phase, globalTick, elapsed, attackId, duration, seed, fx, fy);
            case 6 -> papyrus(hazards, pattern, phase, globalTick, elapsed, attackId, duration, seed, fx, fy);
            case 7 -> toriel(hazards, pattern, phase, globalTick, elapsed, attackId, duration, seed, fx, fy);
            case 5 -> undyne(hazards, pattern, phase, globalTick, elapsed, attackId, duration, seed, fx, fy);
            case 3 -> flowery(hazards, pattern, phase, globalTick, elapsed, attackId, duration, seed, fx, fy);
            case 4 -> asgore(hazards, pattern, phase, globalTick, elapsed, attackId, duration, seed, fx, fy);
            case 8 -> muffet(hazards, pattern, phase, globalTick, elapsed, attackId, duration, seed, fx, fy);
            case 9 -> mettaton(hazards, pattern, phase, globalTick, elapsed, attackId, duration, seed, fx, fy);
            case 10 -> blook(hazards, pattern, phase, globalTick, elapsed, attackId, duration, seed, fx, fy);
            case 11 -> asriel(hazards, pattern, phase, globalTick, elapsed, attackId, duration, seed, fx, fy);
            case 12 -> omega(hazards, pattern, phase, globalTick, elapsed, attackId, duration, seed, fx, fy);
            default -> {}
        }
    }

    /**
     * Patterns 0 to 3 have their own cases, and every other value, negatives included, runs the
     * default case; the other routines switch on p the same way.
     */
    static void sans(List<Hazard> h, int p, int phase, int t, int e, int id, int dur, int seed, float fx, float fy) {
        switch (p) {
            // The third muzzle is added only for odd id. Java's % keeps the sign, so a negative
            // odd id gives -1 and is left out.
            case 0 -> { ArenaMotifs.muzzle(h, -0.13f, fy, -ArenaMotifs.pi() / 2f, e, 17, 34, true);
                ArenaMotifs.muzzle(h, fx, -0.13f, 0f, e, 20, 37, false);
                if (id % 2 == 1) ArenaMotifs.muzzle(h, 1.13f, 1f - fy, ArenaMotifs.pi() / 2f, e, 25, 39, true);
                // Five bones sit at x 0.1, 0.3, 0.5, 0.7 and 0.9, with the fourth argument
                // alternating 0 and 1. In both stages the y argument is 1 minus the size argument:
                // 1 and 0.004 before tick 12, then 0.93 and 0.07.
                for (int i = 0; i < 5; i++) ArenaMotifs.bone(h, 0.1f + i * 0.2f, 1f - (e < 12 ? 0f : 0.07f), e < 12 ? 0.004f : 0.07f, i % 2, e < 12); }
            // A new wave starts every 12 ticks while i < dur - 16; with dur 60 the waves start at
            // 0, 12, 24 and 36. A wave's x moves 0.039 per tick of its own age, so at age 30 it is
            // at -0.13 + 1.17 = 1.04.
            case 1 -> { for (int i = 0; i < dur - 16; i += 12) {
                    // Waves that have not started yet are skipped, so no bone appears left of
                    // -0.13.
                    int local = e - i; if (local < 0) continue;
                    // The wave number i / 12 plus id selects the tall size 0.18 once in every
                    // three waves; the rest use 0.065.
                    float x = -0.13f + local * 0.039f, half = (i / 12 + id) % 3 == 0 ? 0.18f : 0.065f;
                    ArenaMotifs.bone(h, x, 1f - half, half, 0, local < 3);
                    // Odd-numbered waves add a mirrored bone at 1 - x near the top, moving the
                    // other way.
                    if ((i / 12) % 2 == 1) ArenaMotifs.bone(h, 1f - x, 0.12f, 0.12f, 0, local < 3);
                } if (e < 14) ArenaMotifs.telegraph(h, 0f, 0.87f, 1f, 0.87f); }
            // papyrus pattern 1 makes the same call with true.
            case 2 -> ArenaMotifs.blueRecovery(h, e, dur, id, false);
            // The offset holds at 0.55 until tick 18, then shrinks by 0.026 per tick: 0.03 at tick
            // 38, and from tick 39 it is held at 0.015.
            case 3 -> { float off = e < 18 ? 0.55f : Math.max(0.015f, 0.55f - (e - 18) * 0.026f);
                for (int s = -1; s <= 1; s += 2) {
                    // s = -1 and s = 1 put one wall on each side of fx at y 0.55 and 0.69, closing
                    // in as the offset shrinks.
                    ArenaMotifs.gatedWall(h, fx + s * off, 0.62f + s * 0.07f, 0.15f, e < 18);
                    // One of the five bones is left out at index floorMod(id, 5), which stays in
                    // 0..4 even for a negative id (id -1 leaves out index 4).
                    for (int i = 0; i < 5; i++) if (i != Math.floorMod(id, 5)) ArenaMotifs.bone(h, 0.1f + i * 0.2f, fy + s * off, 0.07f, 0, e < 18);
                } }
            // a starts from an id-based multiple of pi() / 2 and grows by 0.06 per tick.
            default -> { float a = id * ArenaMotifs.pi() / 2f + e * 0.06f;
                // Three muzzles aim at fx - 0.23, fx and fx + 0.23, each passed through clamp,
                // with their tick arguments staggered by 6 (18/32, 24/38, 30/44).
                for (int i = 0; i < 3; i++) ArenaMotifs.muzzle(h, ArenaMotifs.clamp(fx + (i - 1) * 0.23f), -0.13f, 0f, e, 18 + i * 6, 32 + i * 6, false);
                // From tick 35, six bones 0.18 apart sweep right at 0.045 per tick; every third
                // one gets 1 as its fifth argument.
                if (e > 34) for (int i = 0; i < 6; i++) ArenaMotifs.bone(h, -0.1f + (e - 34) * 0.045f - i * 0.18f, 0.87f, 0.08f, i % 3 == 0 ? 1 : 0, false);
                if (e < 18) ArenaMotifs.aimedCut(h, 22, fx, fy, a, e, 18, 0.65f, 0.004f, 0); }
        }
    }

    /**
     * The elapsed count e drives all motion here, as it does in every routine.
     */
    static void papyrus(List<Hazard> h, int p, int phase, int t, int e, int id, int dur, int seed, float fx, float fy) {
        switch (p) {
            // Eight bones start at x 1.15 + 0.17 i and move left 0.033 per tick.
            case 0 -> { for (int i = 0; i < 8; i++) {
                // i % 4 * 0.035 is evaluated as (i % 4) * 0.035, so heights cycle 0.045, 0.08,
                // 0.115, 0.15; bone 5 gets 0.08.
                float x = 1.15f - e * 0.033f + i * 0.17f, height = 0.045f + i % 4 * 0.035f; ArenaMotifs.bone(h, x, 1f - height, height, 0, e < 8); } }
            case 1 -> ArenaMotifs.blueRecovery(h, e, dur, id, true);
            // The offset holds at 0.52 until tick 16, then drops 0.021 per tick: 0.016 at tick 40,
            // then held at 0.015 from tick 41.
            case 2 -> { float off = e < 16 ? 0.52f : Math.max(0.015f, 0.52f - (e - 16) * 0.021f);
                // The two walls flank fx at different heights, 0.56 and 0.68, and close in
                // together.
                ArenaMotifs.gatedWall(h, fx - off, 0.56f, 0.16f, e < 16);
                ArenaMotifs.gatedWall(h, fx + off, 0.68f, 0.16f, e < 16);
                // Seven bones span x 0.03 to 0.99; the one at floorMod(id + 2, 7) is left out.
                for (int i = 0; i < 7; i++) if (i != Math.floorMod(id + 2, 7)) ArenaMotifs.bone(h, 0.03f + i * 0.16f, 0.92f, 0.08f, 0, e < 16); }
            // Waves start every 8 ticks while i < dur - 12; each wave adds a bottom bone and a top
            // bone at the same x, moving right 0.035 per tick.
            case 3 -> { for (int i = 0; i < dur - 12; i += 8) {
                    int local = e - i; if (local < 0) continue;
                    // The height depends only on the wave start i and id, so a wave keeps its
                    // height while it moves, and each id gives its own sequence.
                    float x = -0.1f + local * 0.035f, height = 0.1f + 0.055f * ArenaMotifs.sn(i * 0.2 + id);
                    ArenaMotifs.bone(h, x, 1f - height, height, 0, false);
                    ArenaMotifs.bone(h, x, 0.08f + 0.04f * ArenaMotifs.cs(i * 0.2), 0.08f, 0, false);
                } }
            // For the first 24 ticks this draws a bone at fx plus a kind 11 box, both with a true
            // final flag.
            default -> { if (e < 24) { ArenaMotifs.bone(h, fx, 0.95f, 0.25f, 0, true);
                    ArenaPatterns.box(h, 11, 0.8f, 0.1f, 0.05f, 0.05f, 0, 0, true); }
                else { float lift = Math.min(0.72f, (e - 24) * 0.065f);
                    // The box's y stays at 1 minus its fourth size argument; the floor of 0.01
                    // keeps that size above zero at tick 24, when lift is 0.
                    ArenaPatterns.box(h, 1, fx, 1f - lift * 0.5f, 0.1f, Math.max(0.01f, lift * 0.5f), 0, 0, false);
                    // After tick 40, four bones 0.2 apart scroll left from x 1.1.
                    if (e > 40) for (int i = 0; i < 4; i++) ArenaMotifs.bone(h, 1.1f - (e - 40) * 0.045f + i * 0.2f, 0.91f, 0.06f, 0, false); } }
        }
    }

    static void toriel(List<Hazard> h, int p, int phase, int t, int e, int id, int dur, int seed, float fx, float fy) {
        switch (p) {
            // Before tick 16, two telegraphs run from just past the left and right edges toward
            // (fx, fy).
            case 0 -> { if (e < 16) { ArenaMotifs.telegraph(h, -0.1f, 0.3f, fx, fy); ArenaMotifs.telegraph(h, 1.1f, 0.3f, fx, fy); }
                // Volleys start at ticks 16, 22 and 28. The progress argument (e - i) * 0.045 is
                // zero when a volley starts and grows 0.045 per tick.
                for (int i = 16; i <= 28; i += 6) {
                    for (int s = 0; s < 2; s++) {
                        float x = s == 0 ? -0.12f : 1.12f;
                        // Each side sends three curves through (x, fy - 0.3), ending at fx - 0.13,
                        // fx and fx + 0.13.
                        for (int j = -1; j <= 1; j++) ArenaMotifs.curve(h, 4, x, 0.2f, x, fy - 0.3f, fx + j * 0.13f, fy, (e - i) * 0.045f, 0.045f, 0.027f, 0);
                    }
                } }
            // Before tick 18 there are 16 items at radius 0.5. Afterward there are 20, with the
            // radius starting at 0.6 and shrinking 0.024 per tick (0 at tick 43) while the angle
            // argument turns 0.025 per tick.
            case 1 -> { if (e < 18) ArenaMotifs.ring(h, 4, fx, fy, 0.5f, 16, 0f, 0.024f, id, 0);
                else { float r = 0.6f - (e - 18) * 0.024f; ArenaMotifs.ring(h, 4, fx, fy, r, 20, e * 0.025f, 0.026f, id * 3, 0); } }
            // A drop column starts every 9 ticks while i < dur - 15, at an x fixed by i and id,
            // falling 0.034 per tick from -0.12 at its start.
            case 2 -> { for (int i = 0; i < dur - 15; i += 9) {
                    int local = e - i; float x = 0.5f + 0.38f * ArenaMotifs.sn(i * 0.31 + id);
                    ArenaMotifs.drop(h, 4, x, -0.12f + local * 0.034f, 0.034f, 0.027f, 0);
                } if (e < 14) ArenaMotifs.telegraph(h, fx, -0.1f, fx, 1.1f);
                else for (int i = -1; i <= 1; i++) ArenaMotifs.drop(h, 4, ArenaMotifs.clamp(fx + i * 0.11f), -0.1f + (e - 14) * 0.043f, 0.043f, 0.029f, 0); }
            // Two spirals (s = -1 and 1) release an orb every 5 ticks. The angle offset widens by
            // 0.1 with each release, so later orbs leave at wider angles from (0.5, -0.1).
            default -> { for (int s = -1; s <= 1; s += 2) for (int i = 0; i < dur - 8; i += 5) {
                    int local = e - i; if (local < 0) continue;
                    float a = ArenaMotifs.pi() / 2f + s * (0.6f + i * 0.1f);
                    // Each orb moves 0.023 per tick along its angle, and the velocity given to orb
                    // is that same per-tick step.
                    float x = 0.5f + ArenaMotifs.cs(a) * local * 0.023f, y = -0.1f + ArenaMotifs.sn(a) * local * 0.023f;
                    ArenaMotifs.orb(h, 4, x, y, 0.026f, ArenaMotifs.cs(a) * 0.023f, ArenaMotifs.sn(a) * 0.023f, 0);
                } if (e < 18) ArenaMotifs.telegraph(h, 0.5f, -0.1f, fx, fy);
                // The fan from (0.5, -0.1) toward (fx, fy) is started at tick 18.
                ArenaMotifs.fan(h, 4, 0.5f, -0.1f, fx, fy, e, 18, 0.038f, 5, 0.16f, 0); }
        }
    }

    static void asgore(List<Hazard> h, int p, int phase, int t, int e, int id, int dur, int seed, float fx, float fy) {
        switch (p) {
            // Even id gives angle 0; any other id, negatives included, gives pi() / 2.
            case 0 -> { float angle = id % 2 == 0 ? 0f : ArenaMotifs.pi() / 2f;
                ArenaMotifs.aimedCut(h, 25, fx, fy, angle, e, 18, 0.7f, 0.025f, 0);
                // From tick 29 a second cut is added at angle + pi() / 2 with start tick 36,
                // crossing the first.
                if (e >= 29) ArenaMotifs.aimedCut(h, 25, fx, fy, angle + ArenaMotifs.pi() / 2f, e, 36, 0.7f, 0.025f, 0); }
            // rule switches between 1 and 2 every 16 ticks, shifted by id; with id 0, ticks 0-15
            // give 1 and ticks 16-31 give 2.
            case 1 -> { int rule = (id + e / 16) % 2 == 0 ? 1 : 2;
                ArenaPatterns.box(h, 16, 0.5f, 0.1f, 0.07f, 0.025f, 0, rule, true);
                // In ticks 8 through 13 of each 16-tick cycle, a large box centered on the arena
                // repeats the small box's rule.
                if (e % 16 >= 8 && e % 16 <= 13) ArenaPatterns.box(h, 21, 0.5f, 0.5f, 0.55f, 0.55f, 0, rule, false); }
            // Each side fires seven-count fans at ticks 14, 24 and 34, aimed at (fx, fy).
            case 2 -> { for (int s = 0; s < 2; s++) { float x = s == 0 ? -0.1f : 1.1f;
                    for (int i = 14; i < 38; i += 10) ArenaMotifs.fan(h, 4, x, -0.1f, fx, fy, e, i, 0.03f, 7, 0.16f, 0); } }
            // A pair of orbs is released every 4 ticks while i < e, so the newest pair is always
            // at least one tick old. Both rise 0.026 per tick from y -0.1.
            case 3 -> { for (int i = 0; i < e; i += 4) for (int s = -1; s <= 1; s += 2) {
                    int local = e - i; float x = 0.5f + s * 0.28f * ArenaMotifs.sn(local * 0.12f + i * 0.08f);
                    float y = -0.1f + local * 0.026f;
                    // 0.0336 is 0.28 × 0.12, the amplitude times the per-tick factor inside the sn
                    // argument of x; the y velocity 0.026 equals the y step.
                    ArenaMotifs.orb(h, 4, x, y, 0.027f, s * 0.0336f * ArenaMotifs.cs(local * 0.12f + i * 0.08f), 0.026f, 0);
                } if (e < 18) ArenaMotifs.telegraph(h, 0.5f, 1.1f, fx, fy);
                ArenaMotifs.fan(h, 4, 0.5f, 1.1f, fx, fy, e, 18, 0.04f, 3, 0.22f, 0); }
            // The radius stays 0.85 until tick 16, then closes 0.025 per tick.
            case 4 -> { float r = e < 16 ? 0.85f : 0.85f - (e - 16) * 0.025f;
                for (int i = 0; i < 30; i++) { float a = i * ArenaMotifs.pi() / 15f + e * 0.014f;
                    // i % 10 of 0 or 1 is skipped, so 24 of the 30 slots get orbs and gaps fall at
                    // slots 0-1, 10-11 and 20-21. Each velocity points back toward (fx, fy).
                    if (i % 10 >= 2) ArenaMotifs.orb(h, 4, fx + ArenaMotifs.cs(a) * r, fy + ArenaMotifs.sn(a) * r, 0.025f, -ArenaMotifs.cs(a) * 0.025f, -ArenaMotifs.sn(a) * 0.025f, 0); } }
            // Three lanes at fx - 0.28, fx and fx + 0.28 drop a shot every 12 ticks, counting both
            // i = 0 and i = e. The outer lanes drift 0.002 per tick of age, in a direction set by
            // id parity.
            case 5 -> { for (int lane = 0; lane < 3; lane++) for (int i = 0; i <= e; i += 12) {
                    int local = e - i; float x = ArenaMotifs.clamp(fx + (lane - 1) * 0.28f + (lane == 1 ? 0f : (id % 2 == 0 ? 1 : -1) * local * 0.002f));
                    ArenaMotifs.drop(h, 4, x, -0.15f + local * 0.035f, 0.035f, 0.032f, 0);
                } }
            // The open gap is centered at fy plus an id-dependent shift, passed through clamp.
            default -> { float gap = ArenaMotifs.clamp(fy + 0.22f * ArenaMotifs.sn(id * 1.7));
                // Rows sit 0.105 apart from 0.03, and any row within 0.12 of the gap is left out.
                // With the gap at 0.5, rows 0.45 and 0.555 are left out and 0.345 and 0.66 stay.
                for (int i = 0; i < 10; i++) { float y = 0.03f + i * 0.105f; if (Math.abs(y - gap) < 0.12f) continue;
                    // The wall moves left 0.034 per tick from x 1.12, matching its velocity
                    // argument.
                    ArenaMotifs.orb(h, 4, 1.12f - e * 0.034f, y, 0.035f, -0.034f, 0f, 0); }
                // After the telegraph along fy, a large orb crosses left to right at 0.045 per
                // tick from tick 18.
                if (e < 18) ArenaMotifs.telegraph(h, 0f, fy, 1f, fy);
                else { float x = -0.12f + (e - 18) * 0.045f; ArenaMotifs.orb(h, 4, x, fy, 0.044f, 0.045f, 0f, 0); } }
        }
    }

    /**
     * Returns the side multiplier for arrow i in one of four fixed 8-step sequences. floorMod
     * wraps both indices, so any int works; variant -1 uses the fourth row.
     */
    static int arrowSide(int i, int variant) {
        int[][] r = { {0,1,3,2,0,2,3,1}, {0,0,1,1,2,3,2,3}, {3,0,1,2,1,0,3,2}, {0,2,0,1,3,2,1,3} };
        return r[Math.floorMod(variant, 4)][Math.floorMod(i, 8)];
    }

    /**
     * Arrows start around the center (0.5, 0.5) and move inward; the side picks an angle step of
     * pi() / 2.
     */
    static void arrows(List<Hazard> h, int e, int dur, int id, int variant, boolean diagonal, int kind) {
        // Variant 3 packs arrows every 6 ticks; the others use every 8.
        int spacing = variant == 3 ? 6 : 8;
        // A straight arrow is dropped once distance falls below 0.025, at age 29 (0.94 - 29 ×
        // 0.032 = 0.012). Limiting starts to dur - 29 lets the last arrow finish by dur; circling
        // arrows get a margin of 44.
        for (int i = 0; i <= Math.min(e, dur - (diagonal ? 44 : 29)); i += spacing) {
            // i / spacing + id moves through the side sequence, so consecutive arrows come from
            // the table's next entry.
            int local = e - i; int side = arrowSide(i / spacing + id, variant);
            float angle = -ArenaMotifs.pi() / 2f + side * ArenaMotifs.pi() / 2f, distance = 0.94f - local * 0.032f;
            // From age 16, a diagonal arrow holds distance 0.43 while turn rises from 0 to 1 over
            // 14 ticks, adding pi() × turn to the angle. From age 30 it closes 0.04 per tick and
            // is dropped from age 41.
            if (diagonal && local >= 16) { float turn = Math.min(1f, (local - 16) / 14f); angle += ArenaMotifs.pi() * turn; distance = local < 30 ? 0.43f : 0.43f - (local - 30) * 0.04f; }
            if (distance < 0.025f) continue;
            // pi() / 14 is the angle gained per tick while circling; multiplied by distance it
            // gives the sideways speed.
            float tangent = diagonal && local >= 16 && local < 30 ? ArenaMotifs.pi() / 14f : 0f;
            // The inward speed equals the per-tick drop in distance (0.032, then 0 while circling
            // and 0.04 after), so the velocity matches the drawn motion.
            float inward = !diagonal || local < 16 ? 0.032f : local < 30 ? 0f : 0.04f;
            // The inward part points toward the center, hence the minus sign, and the tangent part
            // is perpendicular to the angle.
            float vx = -ArenaMotifs.cs(angle) * inward - ArenaMotifs.sn(angle) * distance * tangent;
            float vy = -ArenaMotifs.sn(angle) * inward + ArenaMotifs.cs(angle) * distance * tangent;
            // Kind 34 draws larger orbs (0.038). Otherwise kind 2 orbs of 0.028 are used, with a
            // last argument of 2 for diagonal arrows.
            if (kind == 34) ArenaMotifs.orb(h, 34, 0.5f + ArenaMotifs.cs(angle) * distance, 0.5f + ArenaMotifs.sn(angle) * distance, 0.038f, vx, vy, 0);
            else ArenaMotifs.orb(h, 2, 0.5f + ArenaMotifs.cs(angle) * distance, 0.5f + ArenaMotifs.sn(angle) * distance, 0.028f, vx, vy, diagonal ? 2 : 0);
        }
    }

    static void undyne(List<Hazard> h, int p, int phase, int t, int e, int id, int dur, int seed, float fx, float fy) {
        // Patterns 0 and 1 are straight arrows (variants 0 and 1), 5 is circling variant 2, and 6
        // is the dense variant 3, circling only for odd id.
        if (p == 0) arrows(h, e, dur, id, 0, false, 2);
        else if (p == 1) arrows(h, e, dur, id, 1, false, 2);
        else if (p == 5) arrows(h, e, dur, id, 2, true, 2);
        else if (p == 6) arrows(h, e, dur, id, 3, id % 2 == 1, 2);
        else if (p == 4) { float r = 1.05f - (e - 12) * 0.032f;
            // After tick 12 the ring of 24 closes from radius 1.05 at 0.032 per tick and keeps
            // drawing through tick 46 (radius -0.038). It stops from tick 47.
            if (e < 12) ArenaMotifs.telegraph(h, fx, 0f, fx, 1f); else if (r > -0.04f) ArenaMotifs.ring(h, 25, fx, fy, r, 24, id * 0.4f + e * 0.018f, 0.03f, id * 3, 0); }
        else { for (int i = 0; i < 9; i++) { float x = 0.03f + i * 0.12f;
                // Two adjacent columns, floorMod(2 id, 8) and the next one, are left out; id 3
                // removes columns 6 and 7. Column 8 is never removed.
                if (i == Math.floorMod(id * 2, 8) || i == Math.floorMod(id * 2 + 1, 8)) continue;
                // Before tick 16 the columns sit at 0.96 with a true flag; then they restart at
                // 1.16 and rise 0.05 per tick.
                float start = e < 16 ? 0.96f : 1.16f - (e - 16) * 0.05f; ArenaPatterns.box(h, 25, x, start, 0.025f, 0.115f, 0, 0, e < 16); }
            // After a 20-tick telegraph along fx, a single box rises from 1.15 at 0.055 per tick.
            if (e < 20) ArenaMotifs.telegraph(h, fx, 1f, fx, 0f);
            else ArenaPatterns.box(h, 25, fx, 1.15f - (e - 20) * 0.055f, 0.027f, 0.13f, 0, 0, false); }
    }

    static void muffet(List<Hazard> h, int p, int phase, int t, int e, int id, int dur, int seed, float fx, float fy) {
        switch (p) {
            // Three lanes at y 0.25, 0.5 and 0.75 send an orb every 14 ticks. The entry side
            // alternates with lane, id and wave number, and each orb moves 0.03 per tick.
            case 0 -> { for (int lane = 0; lane < 3; lane++) for (int i = 0; i <= e; i += 14) {
                    boolean left = (lane + id + i / 14) % 2 == 0; int local = e - i;
                    ArenaMotifs.orb(h, 5, left ? -0.1f + local * 0.03f : 1.1f - local * 0.03f, 0.25f + lane * 0.25f, 0.028f, left ? 0.03f : -0.03f, 0f, 0);
                } ArenaMotifs.telegraph(h, fx, -0.1f, fx, 1.1f);
                // From tick 18 a drop falls along the telegraphed fx at 0.045 per tick.
                if (e >= 18) ArenaMotifs.drop(h, 5, fx, -0.1f + (e - 18) * 0.045f, 0.045f, 0.034f, 0); }
            // The offset holds at 0.48 until tick 20 and closes 0.027 per tick: 0.021 at tick 37,
            // and 0 from tick 38, when both columns meet at fx.
            case 1 -> { float off = e < 20 ? 0.48f : Math.max(0f, 0.48f - (e - 20) * 0.027f);
                for (int s = -1; s <= 1; s += 2) { ArenaMotifs.telegraph(h, fx + s * off, 0f, fx + s * off, 1f);
                    for (int lane = 0; lane < 3; lane++) ArenaPatterns.box(h, 5, fx + s * off, 0.25f + lane * 0.25f, 0.04f, 0.033f, 0, 0, e < 20); } }
            case 2 -> { if (e < 18) ArenaMotifs.telegraph(h, -0.1f, fy, 1.1f, fy);
                // Shots launched at ticks 18, 24 and 30 follow y = fy + 0.65 (x - fx)², which is
                // lowest, at fy, where x equals fx.
                for (int i = 18; i <= 30; i += 6) { float x = -0.12f + (e - i) * 0.045f, y = fy + 0.65f * (x - fx) * (x - fx);
                    // The y velocity 1.3 (x - fx) × 0.045 is the parabola's slope times the x
                    // speed.
                    if (e >= i) ArenaMotifs.orb(h, 6, x, y, 0.047f, 0.045f, 1.3f * (x - fx) * 0.045f, 0); } }
            // i % 2 picks the left or right edge and i < 2 picks the top row, giving four corner
            // sources.
            case 3 -> { for (int i = 0; i < 4; i++) { float x = i % 2 == 0 ? -0.12f : 1.12f, y = i < 2 ? 0.12f : 0.88f;
                    if (e < 18) ArenaMotifs.telegraph(h, x, y, fx, fy);
                    // Each corner sends curves at ticks 18, 23 and 28 through (fx, y), a bend on
                    // the source's own row, to (fx, fy).
                    for (int j = 18; j <= 28; j += 5) ArenaMotifs.curve(h, 5, x, y, fx, y, fx, fy, (e - j) * 0.045f, 0.045f, 0.03f, 0); } }
            default -> { for (int lane = 0; lane < 3; lane++) { float y = 0.25f + lane * 0.25f;
                    // Each lane adds an orb every 16 ticks, moving left 0.03 per tick from 1.12.
                    for (int i = 0; i <= e; i += 16) ArenaMotifs.orb(h, 5, 1.12f - (e - i) * 0.03f, y, 0.026f, -0.03f, 0f, 0); }
                // A kind 22 box sits at (fx, 0.8) for 24 ticks; after that a kind 12 box rises
                // from 1.25 at 0.043 per tick.
                if (e < 24) ArenaPatterns.box(h, 22, fx, 0.8f, 0.19f, 0.2f, 0, 0, true);
                else ArenaPatterns.box(h, 12, fx, 1.25f - (e - 24) * 0.043f, 0.2f, 0.18f, 0, 0, false); }
        }
    }

    static void mettaton(List<Hazard> h, int p, int phase, int t, int e, int id, int dur, int seed, float fx, float fy) {
        switch (p) {
            // group = id × 8 ties the target to the six orbs it releases, and its x and y
            // oscillate with e.
            case 0 -> { int group = id * 8; float x = 0.5f + 0.28f * ArenaMotifs.sn(e * 0.075 + id), y = 0.16f + 0.05f * ArenaMotifs.cs(e * 0.12);
                ArenaMotifs.target(h, 7, x, y, 0.085f, 0.07f, false, group);
                if (e >= 14) for (int i = 0; i < 6; i++) { int local = e - 14; float a = i * ArenaMotifs.pi() / 3f + id * 0.4f;
                    // The burst spreads 0.02 per tick from the target's current position, so it
                    // moves with the target.
                    ArenaMotifs.taggedOrb(h, 7, x + ArenaMotifs.cs(a) * local * 0.02f, y + ArenaMotifs.sn(a) * local * 0.02f, 0.024f, ArenaMotifs.cs(a) * 0.02f, ArenaMotifs.sn(a) * 0.02f, group); }
                if (e < 18) ArenaMotifs.telegraph(h, x, y, fx, fy);
                // The fan from (0.5, 0.15) starts at tick 18, when the telegraph ends.
                ArenaMotifs.fan(h, 8, 0.5f, 0.15f, fx, fy, e, 18, 0.036f, 3, 0.2f, 0); }
            case 1 -> { ArenaPatterns.box(h, 38, 0.5f, 0.1f, 0.075f, 0.075f, e * 0.04f, 0, true);
                for (int i = 0; i < 5; i++) { float a = i * ArenaMotifs.pi() * 2f / 5f + e * 0.018f + id * 0.25f;
                    // Five lines of length 1.15 turn 0.018 per tick around (0.5, 0.1). Before tick
                    // 18 they are kind 22 at 0.004; after that, kind 21 at 0.012. Their rule
                    // alternates 1 and 2, and the flag is true before 18 or after 40.
                    ArenaMotifs.line(h, e < 18 ? 22 : 21, 0.5f, 0.1f, 0.5f + ArenaMotifs.cs(a) * 1.15f, 0.1f + ArenaMotifs.sn(a) * 1.15f, e < 18 ? 0.004f : 0.012f, (i + id) % 2 == 0 ? 1 : 2, e < 18 || e > 40); }
                // For ticks 20-27 the beam ends at 0.5 + 3 (fx - 0.5), three times as far from the
                // source as the target; fx 0.6 gives 0.8.
                if (e < 20) ArenaMotifs.telegraph(h, 0.5f, 0.1f, fx, fy);
                else if (e < 28) ArenaMotifs.line(h, 21, 0.5f, 0.1f, fx + (fx - 0.5f) * 2f, fy + (fy - 0.1f) * 2f, 0.018f, 0, false); }
            // id × 12 + lane × 4 + column gives each of the 12 targets its own group within an id.
            case 2 -> { for (int lane = 0; lane < 3; lane++) for (int column = 0; column < 4; column++) { int group = id * 12 + lane * 4 + column;
                    // Rows start at y -0.22, -0.40 and -0.58 and descend 0.022 per tick while
                    // swaying in x.
                    float x = 0.12f + column * 0.25f + 0.06f * ArenaMotifs.sn(e * 0.09 + lane), y = -0.22f - lane * 0.18f + e * 0.022f;
                    ArenaMotifs.target(h, 23, x, y, 0.044f, 0.044f, false, group); }
                if (e >= 18) ArenaMotifs.drop(h, 8, fx, -0.1f + (e - 18) * 0.04f, 0.04f, 0.03f, 0); }
            // Three targets sit at fx - 0.29, fx and fx + 0.29, with the middle one raised by
            // 0.24; each lane has its own group.
            case 3 -> { for (int lane = 0; lane < 3; lane++) { int group = id * 8 + lane; float x = ArenaMotifs.clamp(fx + (lane - 1) * 0.29f), y = lane == 1 ? ArenaMotifs.clamp(fy - 0.24f) : fy;
                    if (e < 24) ArenaMotifs.target(h, 14, x, y, 0.055f, 0.055f, true, group);
                    else for (int a = 0; a < 4; a++) for (int j = 1; j <= 3; j++) { float d = (e - 24) * 0.027f * j, angle = a * ArenaMotifs.pi() / 2f;
                            ArenaMotifs.taggedOrb(h, 8, x + ArenaMotifs.cs(angle) * d, y + ArenaMotifs.sn(angle) * d, 0.024f, ArenaMotifs.cs(angle) * 0.027f * j, ArenaMotifs.sn(angle) * 0.027f * j, group); } } }
            // The spinning box at (fx, fy) has a false flag only for ticks 24 through 32.
            default -> { ArenaPatterns.box(h, 8, fx, fy, 0.075f, 0.075f, e * 0.05f, 0, e < 24 || e > 32);
                // Each of four rows has a gap near fx, shifted by row and id; columns within 0.11
                // of it are left out.
                for (int row = 0; row < 4; row++) { float gapX = ArenaMotifs.clamp(fx + 0.22f * ArenaMotifs.sn(row + id));
                    for (int column = 0; column < 9; column++) { float x = 0.03f + column * 0.117f + 0.035f * ArenaMotifs.sn(e * 0.07f + row); if (Math.abs(x - gapX) < 0.11f) continue;
                        // row × 3 + column % 3 gives 12 groups per id, shared by every third
                        // column of a row.
                        int group = id * 12 + row * 3 + column % 3;
                        // Cells where (row + column) % 3 is 0 are targets; the rest are drops.
                        // Rows are 0.24 apart and descend 0.024 per tick.
                        if ((row + column) % 3 == 0) ArenaMotifs.target(h, 23, x, -0.1f - row * 0.24f + e * 0.024f, 0.04f, 0.04f, false, group);
                        else ArenaMotifs.drop(h, 8, x, -0.1f - row * 0.24f + e * 0.024f, 0.024f, 0.03f, 0); } } }
        }
    }

    static void blook(List<Hazard> h, int p, int phase, int t, int e, int id, int dur, int seed, float fx, float fy) {
        switch (p) {
            // Curves from two sources, 0.44 and 0.56, start at ticks 14, 22 and 30.
            case 0 -> { for (int i = 14; i <= 30; i += 8) for (int s = 0; s < 2; s++)
                    ArenaMotifs.curve(h, 26, 0.44f + s * 0.12f, -0.1f, 0.44f + s * 0.12f, fy * 0.3f, fx, fy, (e - i) * 0.041f, 0.041f, 0.027f, 0);
                if (e < 14) ArenaMotifs.telegraph(h, 0.5f, -0.1f, fx, fy); }
            // The source wanders along a path driven by e, and the box is drawn at its current
            // position.
            case 1 -> { float px = 0.5f + 0.25f * ArenaMotifs.sn(e * 0.09), py = 0.15f + 0.05f * ArenaMotifs.cs(e * 0.07);
                ArenaPatterns.box(h, 12, px, py, 0.06f, 0.07f, 0, 0, true);
                // Every 6 ticks from tick 12, two curves leave from where the source was at launch
                // tick i, recomputed with i in place of e, so earlier shots keep their own origin.
                for (int i = 12; i <= e; i += 6) for (int s = -1; s <= 1; s += 2) { float d = (e - i) * 0.04f, sx = 0.5f + 0.25f * ArenaMotifs.sn(i * 0.09), sy = 0.15f + 0.05f * ArenaMotifs.cs(i * 0.07);
                    ArenaMotifs.curve(h, 26, sx, sy, sx + s * 0.5f, fy - 0.2f, fx, fy, d, 0.04f, 0.025f, 0); } }
            // Four stacked boxes narrow by 0.016 each step upward.
            case 2 -> { for (int j = 0; j < 4; j++) ArenaPatterns.box(h, 12, 0.5f, 0.32f - j * 0.075f, 0.1f - j * 0.016f, 0.025f, 0, 0, true);
                // Five waves at ticks 18, 24, 30, 36 and 42 each add a drop near fx and a
                // two-count fan from (0.5, 0.05).
                for (int i = 18; i <= 42; i += 6) { ArenaMotifs.drop(h, 13, ArenaMotifs.clamp(fx + 0.16f * ArenaMotifs.sn(i + id)), -0.08f + (e - i) * 0.041f, 0.041f, 0.03f, 0);
                    ArenaMotifs.fan(h, 26, 0.5f, 0.05f, fx, fy, e, i, 0.026f, 2, 0.4f, 0); } }
            // Both sides send a wide curve (0.075) through (fx, 1 - fy), starting at tick 22.
            default -> { for (int s = 0; s < 2; s++) { float x = s == 0 ? -0.15f : 1.15f;
                    if (e < 22) ArenaMotifs.telegraph(h, x, fy, fx, fy);
                    ArenaMotifs.curve(h, 12, x, fy, fx, 1f - fy, fx, fy, (e - 22) * 0.04f, 0.04f, 0.075f, 0); } }
        }
    }

    static void asriel(List<Hazard> h, int p, int phase, int t, int e, int id, int dur, int seed, float fx, float fy) {
        switch (p) {
            // Three shots start at ticks 14, 18 and 22, and their age rises 0.04 per tick.
            case 0 -> { for (int i = 0; i < 3; i++) { float age = (e - 14 - i * 4) * 0.04f; if (age < 0f) continue;
                    float x = 0.18f + i * 0.32f;
                    // For the first 25 ticks of age a shot travels as a curve from x 0.18, 0.5 or
                    // 0.82; after that it becomes a ring of 12 around (fx, fy), growing 0.65 per
                    // unit of age. Shot 0 switches at tick 39.
                    if (age < 1f) ArenaMotifs.curve(h, 8, x, -0.15f, x, 0.12f, fx, fy, age, 0.04f, 0.075f, 0);
                    else ArenaMotifs.ring(h, 8, fx, fy, (age - 1f) * 0.65f, 12, i * 0.25f, 0.023f, id + i, 0); }
                if (e < 14) ArenaMotifs.telegraph(h, fx, 0f, fx, fy); }
            // Four beams fire at ticks 14, 21, 28 and 35, at x fx, 1 - fx, fx - 0.26 and fx +
            // 0.26. Each shows a thin line first, then a thick one for 6 ticks.
            case 1 -> { for (int i = 0; i < 4; i++) { int fire = 14 + i * 7;
                    float x = ArenaMotifs.clamp(i == 0 ? fx : i == 1 ? 1f - fx : fx + (i == 2 ? -0.26f : 0.26f));
                    if (e < fire) ArenaMotifs.line(h, 22, x, 0f, x, 1f, 0.004f, 0, true);
                    else if (e < fire + 6) ArenaMotifs.line(h, 21, x, 0f, x, 1f, 0.027f, 0, false); } }
            // The first cut uses angle -pi() / 4 with start tick 18; from tick 26 a second cut at
            // pi() / 4 starts at 36.
            case 2 -> { float a = -ArenaMotifs.pi() / 4f; ArenaMotifs.aimedCut(h, 9, fx, fy, a, e, 18, 0.75f, 0.028f, 0);
                if (e >= 26) ArenaMotifs.aimedCut(h, 9, fx, fy, ArenaMotifs.pi() / 4f, e, 36, 0.75f, 0.028f, 0);
                // Every 8 ticks from tick 24 an orb crosses rightward; i % 3 cycles its row,
                // giving 0.1, 0.76 and 0.43 for i = 24, 32 and 40.
                for (int i = 24; i <= e; i += 8) ArenaMotifs.orb(h, 8, -0.1f + (e - i) * 0.04f, 0.1f + i % 3 * 0.33f, 0.025f, 0.04f, 0, 0); }
            // atan2 gives the angle from the box at (0.5, -0.13) to (fx, fy), so the box rotates
            // to face it, offset by pi() / 2.
            case 3 -> { ArenaPatterns.box(h, 20, 0.5f, -0.13f, 0.12f, 0.12f, (float) Math.atan2(fy + 0.13f, fx - 0.5f) - ArenaMotifs.pi() / 2f, 0, true);
                // Fans fire at ticks 12-30 until tick 36, then a 10-tick telegraph, then for ticks
                // 46-61 a beam ending at 0.5 + 4 (fx - 0.5).
                if (e < 36) for (int i = 12; i <= 30; i += 6) ArenaMotifs.fan(h, 38, 0.5f, 0.05f, fx, fy, e, i, 0.04f, 3, 0.13f, 0);
                else if (e < 46) ArenaMotifs.telegraph(h, 0.5f, 0.05f, fx, fy);
                else if (e < 62) ArenaMotifs.line(h, 21, 0.5f, 0.05f, fx + (fx - 0.5f) * 3f, fy + (fy - 0.05f) * 3f, 0.042f, 0, false); }
            default -> { ArenaPatterns.box(h, 20, 0.5f, 0.08f, 0.16f, 0.16f, 0, 0, true);
                // Waves at ticks 14, 20, 26 and 32 send three shots from y 1.18. The values named
                // vx and vy are twice (fx, fy) minus the average of the start and the end (0.5,
                // 0.12); for a quadratic curve, that control point puts the curve's midpoint on
                // (fx, fy).
                for (int i = 14; i <= 36; i += 6) for (int s = -1; s <= 1; s++) { float x = ArenaMotifs.clamp(fx + s * 0.28f), y = 1.18f, vx = 2f * fx - (x + 0.5f) * 0.5f, vy = 2f * fy - (y + 0.12f) * 0.5f;
                    ArenaMotifs.curve(h, s == 0 ? 23 : 0, x, y, vx, vy, 0.5f, 0.12f, (e - i) * 0.035f, 0.035f, 0.034f, 0); } }
        }
    }

    /**
     * finale shortens the wait to tick 10 and speeds shots to 0.065, against 16 and 0.042.
     */
    static void soul(List<Hazard> h, int mode, int e, int id, int dur, float fx, float fy, boolean finale) {
        int fire = finale ? 10 : 16; float speed = finale ? 0.065f : 0.042f;
        switch (mode) {
            case 0 -> { for (int s = -1; s <= 1; s += 2) { if (e < fire) ArenaMotifs.telegraph(h, s < 0 ? -0.1f : 1.1f, fy, fx, fy);
                    ArenaMotifs.fan(h, 3, s < 0 ? -0.12f : 1.12f, fy, fx, fy, e, fire, speed, 1, 0, 0); } }
            // The box waits at the top until fire, then falls at speed. In ticks 11-23 of each
            // 24-tick cycle, a large rule 2 box is added.
            case 1 -> { if (e < fire) ArenaPatterns.box(h, 24, fx, -0.08f, 0.09f, 0.08f, 0, 0, true);
                else { float y = -0.1f + (e - fire) * speed; ArenaPatterns.box(h, 24, fx, y, 0.1f, 0.09f, 0, 0, false); }
                if (e % 24 > 10) ArenaPatterns.box(h, 24, 0.5f, 0.5f, 0.55f, 0.55f, 0, 2, false); }
            // The falling box ignores speed and drops 0.08 per tick. It passes y 0.9 at 13 ticks
            // after fire (12 ticks gives 0.86), and the two orbs split from there, so x starts at
            // 0.
            case 2 -> { if (e < fire) ArenaMotifs.telegraph(h, fx, 0f, fx, 1f);
                else { float y = -0.1f + (e - fire) * 0.08f;
                    if (y < 0.9f) ArenaPatterns.box(h, 33, fx, y, 0.09f, 0.065f, 0, 0, false);
                    else { float x = (e - fire - 13) * 0.055f; for (int s = -1; s <= 1; s += 2) ArenaMotifs.orb(h, 13, fx + s * x, 0.91f, 0.04f, s * 0.055f, 0, 0); } } }
            // Each lane keeps one direction set by lane + id, and its orbs move 0.044 per tick.
            case 3 -> { for (int lane = 0; lane < 3; lane++) for (int i = 0; i <= e; i += 12) { int local = e - i;
                    boolean left = (lane + id) % 2 == 0; ArenaMotifs.orb(h, 18, left ? -0.1f + local * 0.044f : 1.1f - local * 0.044f, 0.25f + lane * 0.25f, 0.029f, left ? 0.044f : -0.044f, 0f, 0); }
                if (e < fire) ArenaMotifs.telegraph(h, fx, 0f, fx, 1f); else ArenaMotifs.drop(h, 18, fx, -0.1f + (e - fire) * speed, speed, 0.04f, 0); }
            // dur is raised to at least 56, so arrows may start through tick 27; with the finale's
            // 35-tick window, they start at 0, 8, 16 and 24.
            case 4 -> arrows(h, e, Math.max(dur, 56), id, 1, false, 34);
            // Mode 5, and any mode above it, draws five drifting targets, each in its own group,
            // plus a five-count fan from the top.
            default -> { for (int i = 0; i < 5; i++) { int group = id * 8 + i; float x = 0.12f + i * 0.19f + 0.05f * ArenaMotifs.sn(e * 0.08 + i);
                    ArenaMotifs.target(h, 23, x, -0.12f + e * 0.03f, 0.042f, 0.04f, false, group); }
                if (e < fire) ArenaMotifs.telegraph(h, 0.5f, -0.1f, fx, fy);
                ArenaMotifs.fan(h, 8, 0.5f, -0.1f, fx, fy, e, fire, speed, 5, 0.16f, 0); }
        }
    }

    static void omega(List<Hazard> h, int p, int phase, int t, int e, int id, int dur, int seed, float fx, float fy) {
        switch (p) {
            // The ring of 28 holds radius 0.95 until tick 14, then closes 0.027 per tick while
            // turning.
            case 0 -> { float r = e < 14 ? 0.95f : 0.95f - (e - 14) * 0.027f; ArenaMotifs.ring(h, 0, fx, fy, r, 28, id * 0.31f + e * 0.014f, 0.028f, id * 3, 0); }
            // reach grows 0.045 per tick from tick 18 and is capped at 1 from tick 41. Each line
            // extends 1.25 × reach, so the two tips cross x 0.5 at tick 29.
            case 1 -> { for (int s = -1; s <= 1; s += 2) { float reach = e < 18 ? 0f : Math.min(1f, (e - 18) * 0.045f);
                    ArenaMotifs.line(h, 45, s < 0 ? -0.1f : 1.1f, fy, s < 0 ? -0.1f + reach * 1.25f : 1.1f - reach * 1.25f, fy, 0.035f, 0, e < 18); }
                // From tick 28, the columns rise 0.025 per tick; the one at id % 5 is left out.
                for (int i = 0; i < 5; i++) if (i != id % 5) ArenaPatterns.box(h, 17, 0.1f + i * 0.2f, 1f - Math.max(0, e - 28) * 0.025f, 0.025f, 0.08f, 0, 0, e < 28); }
            case 2 -> { ArenaPatterns.box(h, 20, 0.5f, -0.13f, 0.15f, 0.15f, 0, 0, true);
                // After a telegraph until tick 24, the beam runs for ticks 24-48 to 0.5 + 3 (fx -
                // 0.5), with its end y 3 (fy - 0.08) below the source.
                if (e < 24) ArenaMotifs.telegraph(h, 0.5f, 0.08f, fx, fy); else if (e < 49) ArenaMotifs.line(h, 21, 0.5f, 0.08f, fx + (fx - 0.5f) * 2f, fy + (fy - 0.08f) * 2f, 0.045f, 0, false);
                // Every 13 ticks from tick 12, a pair of orbs spreads left and right from x 0.5
                // while sinking 0.012 per tick.
                for (int i = 12; i <= e; i += 13) for (int s = -1; s <= 1; s += 2) ArenaMotifs.orb(h, 0, 0.5f + s * (e - i) * 0.025f, 0.2f + (e - i) * 0.012f, 0.024f, s * 0.025f, 0.012f, 0); }
            // Four boxes start 7 ticks apart at fx - 0.25, fx, fx + 0.25 and fx + 0.5, each passed
            // through clamp, falling 0.037 per tick.
            case 3 -> { for (int i = 0; i < 4; i++) { int local = e - i * 7; float x = ArenaMotifs.clamp(fx + (i - 1) * 0.25f), y = -0.12f + local * 0.037f;
                    if (local < 0) continue;
                    // A box reaches y 0.82 at age 26 (25 gives 0.805). From then on it becomes
                    // four orbs moving out along x and y from (x, 0.82), at the same 0.037 per
                    // tick.
                    if (y < 0.82f) ArenaPatterns.box(h, 14, x, y, 0.05f, 0.05f, 0, 0, false);
                    else for (int a = 0; a < 2; a++) for (int s = -1; s <= 1; s += 2) ArenaMotifs.orb(h, 4, x + (a == 0 ? s * (y - 0.82f) : 0), 0.82f + (a == 1 ? s * (y - 0.82f) : 0), 0.04f, a == 0 ? s * 0.037f : 0, a == 1 ? s * 0.037f : 0, 0); } }
            // The soul mode follows floorMod(phase, 6), so all six soul modes are reachable, even
            // for negative phase.
            case 4 -> soul(h, Math.floorMod(phase, 6), e, id, dur, fx, fy, false);
            // The finale cycles the mode every 35 global ticks, restarting e at 0 each cycle with
            // the cycle number as id.
            case 5 -> soul(h, Math.floorMod(t / 35, 6), t % 35, t / 35, 35, fx, fy, true);
            // Every 6 ticks from tick 12, both sides send a curve through (0.5, 0.08) to (fx, fy).
            default -> { for (int i = 12; i <= e; i += 6) for (int s = -1; s <= 1; s += 2) { float x = s < 0 ? -0.12f : 1.12f;
                    ArenaMotifs.curve(h, 4, x, 0.78f, 0.5f, 0.08f, fx, fy, (e - i) * 0.04f, 0.04f, 0.034f, 0); } }
        }
    }

    static void flowery(List<Hazard> h, int p, int phase, int t, int e, int id, int dur, int seed, float fx, float fy) {
        switch (p) {
            // Four boxes fire at ticks 12, 22, 32 and 42, alternating left and right. Each is
            // telegraphed only for the 8 ticks before it fires, then moves inward 0.065 per tick
            // along fy.
            case 0 -> { for (int i = 0; i < 4; i++) { int fire = 12 + i * 10; float x = i % 2 == 0 ? -0.15f : 1.15f;
                    if (e < fire && e >= fire - 8) ArenaMotifs.telegraph(h, x, fy, fx, fy);
                    if (e >= fire) ArenaPatterns.box(h, 24, x + (i % 2 == 0 ? 1 : -1) * (e - fire) * 0.065f, fy, 0.085f, 0.085f, 0, 0, false); } }
            // A line marks fy for 20 ticks; then a box sweeps right from -0.25 at 0.08 per tick,
            // trailed by three orbs 0.12 apart.
            case 1 -> { if (e < 20) ArenaMotifs.line(h, 22, 0f, fy, 1f, fy, 0.02f, 0, true);
                else { float x = -0.25f + (e - 20) * 0.08f; ArenaPatterns.box(h, 12, x, fy, 0.16f, 0.15f, 0, 0, false);
                    for (int i = 1; i < 4; i++) ArenaMotifs.orb(h, 0, x - i * 0.12f, fy + 0.1f * ArenaMotifs.sn(i), 0.025f, 0.08f, 0, 0); } }
            // Six sources sit at radius 0.35 around (0.5, 0.5), rotated by id. From tick 18 their
            // curves bend through points at radius 0.55 and angle a + 1.
            case 2 -> { for (int i = 0; i < 6; i++) { float a = i * ArenaMotifs.pi() / 3f + id * 0.25f, x = 0.5f + ArenaMotifs.cs(a) * 0.35f, y = 0.5f + ArenaMotifs.sn(a) * 0.35f;
                    if (e < 18) ArenaMotifs.telegraph(h, x, y, fx, fy);
                    ArenaMotifs.curve(h, 8, x, y, 0.5f + ArenaMotifs.cs(a + 1f) * 0.55f, 0.5f + ArenaMotifs.sn(a + 1f) * 0.55f, fx, fy, (e - 18) * 0.043f, 0.043f, 0.028f, 0); } }
            // The beam's flag is true before tick 18; after that, curves from both sides bend
            // through (x, 1 - fy).
            case 3 -> { float x = ArenaMotifs.clamp(fx + 0.15f * ArenaMotifs.sn(id)); ArenaMotifs.line(h, 22, x, 0f, x, 1f, 0.055f, 1, e < 18);
                if (e >= 18) for (int s = -1; s <= 1; s += 2) ArenaMotifs.curve(h, 24, s < 0 ? -0.1f : 1.1f, fy, x, 1f - fy, fx, fy, (e - 18) * 0.04f, 0.04f, 0.044f, 0); }
            // From tick 12, four orbs close from radius 0.95 at 0.04 per tick, the same as their
            // velocity, reaching (fx, fy) near tick 36.
            case 4 -> { for (int i = 0; i < 4; i++) { float a = id * 0.5f + i * ArenaMotifs.pi() / 2f, r = 0.95f - (e - 12) * 0.04f;
                    if (e < 12) ArenaMotifs.telegraph(h, fx + ArenaMotifs.cs(a) * 0.6f, fy + ArenaMotifs.sn(a) * 0.6f, fx, fy);
                    else ArenaMotifs.orb(h, 3, fx + ArenaMotifs.cs(a) * r, fy + ArenaMotifs.sn(a) * r, 0.03f, -ArenaMotifs.cs(a) * 0.04f, -ArenaMotifs.sn(a) * 0.04f, 0); } }
            // A kind 16 box shows for 16 ticks and a large rule 2 box for ticks 16-24. Ticks 25-27
            // are empty, and fans start at tick 28.
            case 5 -> { if (e < 16) ArenaPatterns.box(h, 16, 0.5f, 0.1f, 0.06f, 0.03f, 0, 2, true);
                else if (e < 25) ArenaPatterns.box(h, 24, 0.5f, 0.5f, 0.55f, 0.55f, 0, 2, false);
                if (e >= 28) ArenaMotifs.fan(h, 24, 0.5f, 1.1f, fx, fy, e, 28, 0.06f, 3, 0.25f, 0); }
            // Both sides send curves at ticks 14, 22 and 30, bending through points below the
            // arena (y 1.1).
            case 6 -> { for (int s = -1; s <= 1; s += 2) for (int i = 14; i <= 30; i += 8)
                    ArenaMotifs.curve(h, 27, s < 0 ? -0.1f : 1.1f, 0.12f, 0.5f + s * 0.55f, 1.1f, fx, fy, (e - i) * 0.04f, 0.04f, 0.035f, 0);
                if (e < 14) ArenaMotifs.telegraph(h, 0.5f, 0.1f, fx, fy); }
            // Before tick 18 only a box at (fx, fy) is drawn, and the method returns.
            default -> { if (e < 18) { ArenaPatterns.box(h, 18, fx, fy, 0.1f, 0.04f, 0, 0, true); return; }
                // From tick 18, eight orbs turning 0.025 per tick close from radius 0.9 at 0.055
                // per tick, the same as their inward velocity.
                for (int i = 0; i < 8; i++) { float a = i * ArenaMotifs.pi() / 4f + e * 0.025f, r = 0.9f - (e - 18) * 0.055f;
                    ArenaMotifs.orb(h, 3, fx + ArenaMotifs.cs(a) * r, fy + ArenaMotifs.sn(a) * r, 0.04f, -ArenaMotifs.cs(a) * 0.055f, -ArenaMotifs.sn(a) * 0.055f, 0); } }
        }
    }
}
