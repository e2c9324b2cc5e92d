/*
 * Builds the hazard list for companion-opponent attacks. draw picks a routine by f, and each
 * routine picks a branch by a and appends shapes to o through ArenaPatterns.box and ArenaMotifs
 * helpers. Every position, size and angle is worked out afresh from the integer timing value, r
 * and the point (fx, fy), which most shapes aim at or surround. No state is kept between calls.
 * Most branches hold a shape in place, or call telegraph, until a threshold in the timing value
 * and then move it at a fixed rate per unit.
 */
package com.quavano.undertalepowers;

import java.util.List;

/** Attack patterns for companion opponents. */
final class ArenaCompanionPatterns {
    /**
     * Only static routines, so no instances are made.
     */
    private ArenaCompanionPatterns() {
    }

    /**
     * Dispatches on f; any f other than 38, 39 and 41 to 46 adds nothing. The companion routines
     * get l as their timing value s, z as their r and m as their l, so their thresholds are
     * compared against draw's l.
     */
    static void draw(List<ArenaPatterns.Hazard> o, int f, int a, int s, int r, int l, int z, int m, int q, float fx, float fy) {
        switch (f) {
            case 38 -> {
                if (a == 0) {
                    for (int cut = 0; cut < 3; cut++) {
                        // Three cuts at -60, 0 and +60 degrees with lock values 16, 28 and 40, so
                        // each one locks 12 units of l after the one before.
                        ArenaMotifs.aimedCut(o, 9, fx, fy, (cut - 1) * ArenaMotifs.pi() / 3f, l, 16 + cut * 12, 0.65f, 0.02f, 0);
                    }
                } else {
                    ArenaMotifs.aimedCut(o, 9, fx, fy, -ArenaMotifs.pi() / 4f, l, 22, 0.78f, 0.023f, 0);
                    ArenaMotifs.aimedCut(o, 9, fx, fy, ArenaMotifs.pi() / 4f, l, 30, 0.78f, 0.023f, 0);
                    // The fan joins after both cuts, from l = 38.
                    if (l >= 38) {
                        ArenaMotifs.fan(o, 7, fx, fy, 0.5f, -0.1f, l, 38, 0.03f, 5, 0.4f, 0);
                    }
                }
            }
            case 39 -> susie(o, a, l, z, m, fx, fy);
            case 41 -> noelle(o, a, l, z, m, fx, fy);
            case 42 -> lancer(o, a, l, z, m, fx, fy);
            case 43 -> berdly(o, a, l, z, m, fx, fy);
            case 44 -> rouxls(o, a, l, z, m, fx, fy);
            case 45 -> seam(o, a, l, z, m, fx, fy);
            case 46 -> gaster(o, a, l, z, m, fx, fy);
            default -> {
            }
        }
    }

    static void susie(List<ArenaPatterns.Hazard> o, int a, int s, int r, int l, float fx, float fy) {
        switch (a) {
            case 0 -> {
                if (s < 18) {
                    ArenaMotifs.telegraph(o, -0.15f, 0.80f, fx, fy);
                }
                // Speed is held at 0 until s=18 by the max. Progress is t squared with the sign of
                // t kept, so the throw speeds up.
                float t = (s - 18) * 0.035f;
                // Worked example: at s = 28, t = 0.35, so the progress term is 0.1225 and the
                // speed term is 0.0245; at s = 10, t = -0.28 gives progress -0.0784 and speed 0.
                ArenaMotifs.curve(o, 10, -0.15f, 0.80f, 0.50f, -0.25f, fx, fy, t * Math.abs(t), 0.07f * Math.max(0f, t), 0.11f, 0);
            }
            case 1 -> {
                if (s < 24) {
                    ArenaMotifs.line(o, 22, fx, 0f, fx, 1f, 0.008f, 0, true);
                } else {
                    // The box climbs from y = -0.15 at 0.09 per unit of s from s = 24.
                    ArenaPatterns.box(o, 10, fx, -0.15f + (s - 24) * 0.09f, 0.10f, 0.16f, 0f, 0, false);
                    if (s > 35) {
                        for (int side = -1; side <= 1; side += 2) {
                            for (int i = 0; i < 3; i++) {
                                // From s = 36, three boxes on each side move outward at 0.025,
                                // 0.034 and 0.043 per unit past 35, so the inner ones lag and the
                                // group spreads.
                                ArenaPatterns.box(o, 17, fx + side * (s - 35) * (0.025f + i * 0.009f), 0.90f, 0.035f, 0.07f, 0f, 0, false);
                            }
                        }
                    }
                }
            }
            case 2 -> {
                if (s < 28) {
                    ArenaPatterns.box(o, 22, fx, fy, 0.17f, 0.17f, 0f, 0, true);
                } else {
                    // Twenty orbs at 18-degree spacing, with radius and per-orb velocity both
                    // 0.027 along their angle, so the ring grows at the same rate the orbs are
                    // given.
                    float rr = (s - 28) * 0.027f;
                    for (int i = 0; i < 20; i++) {
                        float ang = i * ArenaMotifs.pi() / 10f;
                        ArenaMotifs.orb(o, 10, fx + rr * ArenaMotifs.cs(ang), fy + rr * ArenaMotifs.sn(ang), 0.040f, 0.027f * ArenaMotifs.cs(ang), 0.027f * ArenaMotifs.sn(ang), 0);
                    }
                }
            }
            default -> {
                // The gap g stays 0.50 until s = 20 and then closes at 0.045 per unit, reaching 0
                // near s = 31.
                float g = s < 20 ? 0.50f : Math.max(0f, 0.50f - (s - 20) * 0.045f);
                for (int i = 0; i < 7; i++) {
                    float x = fx + (i - 3) * 0.090f;
                    ArenaPatterns.box(o, 17, x, fy - g, 0.035f, 0.065f, 0f, 0, s < 20);
                    // Each of the seven columns has a box above and a box below fy, the lower one
                    // turned by pi.
                    ArenaPatterns.box(o, 17, x, fy + g, 0.035f, 0.065f, ArenaMotifs.pi(), 0, s < 20);
                }
            }
        }
    }

    static void noelle(List<ArenaPatterns.Hazard> o, int a, int s, int r, int l, float fx, float fy) {
        if (a == 0) {
            // g grows from s = 20 at 0.055 per unit up to 0.75, which it reaches between s = 33
            // and 34.
            float g = s < 20 ? 0.01f : Math.min(0.75f, (s - 20) * 0.055f);
            // The center drops to 1 - g/2 as the size argument g/2 grows, so the box stays level
            // with y = 1 while it lengthens; the floor of 0.01 keeps the size positive.
            ArenaPatterns.box(o, 31, fx, 1f - g * 0.5f, 0.09f, Math.max(0.01f, g * 0.5f), 0f, 0, s < 20);
            if (s >= 38) {
                for (int side = -1; side <= 1; side += 2) {
                    ArenaMotifs.orb(o, 31, fx + side * (s - 38) * 0.040f, fy, 0.035f, side * 0.04f, 0f, 0);
                }
            }
        } else if (a == 2) {
            // The two walls at fx ± g close from 0.48 at 0.025 per unit after s = 24 and stop at
            // 0.015 near s = 43.
            float g = s < 24 ? 0.48f : Math.max(0.015f, 0.48f - (s - 24) * 0.025f);
            for (int side = -1; side <= 1; side += 2) {
                ArenaMotifs.line(o, 31, fx + side * g, 0f, fx + side * g, 1f, 0.020f, 0, s < 24);
            }
            // A wave of three drops starts every 5 units from i = 12. Each wave begins at y =
            // -0.10 when s = i and falls 0.035 per unit; at s = 22, waves 12, 17 and 22 sit at
            // 0.25, 0.075 and -0.10.
            for (int i = 12; i <= s; i += 5) {
                for (int lane = 0; lane < 3; lane++) {
                    // Lanes sit at x = 0.12, 0.50 and 0.88, each shifted by the same sine of the
                    // wave's i.
                    ArenaMotifs.drop(o, 31, 0.12f + lane * 0.38f + 0.10f * ArenaMotifs.sn(i * 0.17f), -0.10f + (s - i) * 0.035f, 0.035f, 0.026f, 0);
                }
            }
        } else {
            if (s < 24) {
                ArenaPatterns.box(o, 31, fx, fy, 0.10f, 0.13f, 0f, 0, true);
            } else {
                // Both sizes shrink 0.004 per unit from s = 24 down to 0.010. The final flag turns
                // back on only after s = 30.
                ArenaPatterns.box(o, 31, fx, fy, Math.max(0.010f, 0.10f - (s - 24) * 0.004f), Math.max(0.010f, 0.13f - (s - 24) * 0.004f), 0f, 0, s > 30);
                for (int i = 0; i < 16; i++) {
                    // Sixteen orbs at 22.5-degree spacing; r rotates the whole ring by 0.20
                    // radians per unit.
                    float ang = i * ArenaMotifs.pi() / 8f + r * 0.20f;
                    float rr = (s - 24) * 0.040f;
                    ArenaMotifs.orb(o, 31, fx + rr * ArenaMotifs.cs(ang), fy + rr * ArenaMotifs.sn(ang), 0.035f, 0.04f * ArenaMotifs.cs(ang), 0.04f * ArenaMotifs.sn(ang), 0);
                }
            }
        }
    }

    static void lancer(List<ArenaPatterns.Hazard> o, int a, int s, int r, int l, float fx, float fy) {
        switch (a) {
            case 0 -> {
                if (s < 18) {
                    ArenaMotifs.telegraph(o, 0f, fy, 1f, fy);
                } else {
                    float t = (s - 18) * 0.055f;
                    float x = -0.15f + t;
                    // The min caps the sine's argument at pi, so y dips by up to 0.40 while t runs
                    // 0 to 1 (s = 18 to about 36) and returns to fy after. At s = 27, t = 0.495,
                    // giving a dip of nearly the full 0.40.
                    float y = fy - 0.40f * ArenaMotifs.sn(Math.min(ArenaMotifs.pi(), t * ArenaMotifs.pi()));
                    ArenaPatterns.box(o, 32, x, y, 0.12f, 0.08f, 0f, 0, false);
                    ArenaMotifs.orb(o, 32, x - 0.08f, y + 0.07f, 0.045f, 0.055f, 0f, 0);
                    ArenaMotifs.orb(o, 32, x + 0.08f, y + 0.07f, 0.045f, 0.055f, 0f, 0);
                }
            }
            case 1 -> {
                for (int i = -1; i <= 1; i++) {
                    // The middle box aims from (0.50, -0.10) toward (fx, fy), and the outer two
                    // are 0.30 radians either side.
                    float ang = (float) Math.atan2(fy + 0.10f, fx - 0.50f) + i * 0.30f;
                    // Held at 0 before s = 18, so the boxes stay at the origin point, flagged,
                    // until then.
                    float t = Math.max(0, s - 18) * 0.045f;
                    ArenaPatterns.box(o, 32, ArenaDarkPatterns.reflect(0.50f + t * ArenaMotifs.cs(ang)), ArenaDarkPatterns.reflect(-0.10f + t * ArenaMotifs.sn(ang)), 0.04f, 0.05f, ang, 0, s < 18);
                }
            }
            case 2 -> {
                if (s < 22) {
                    ArenaPatterns.box(o, 32, fx, fy, 0.10f, 0.10f, 0f, 0, true);
                } else {
                    for (int i = 0; i < 12; i++) {
                        float ang = i * ArenaMotifs.pi() / 6f;
                        // Twelve orbs at 30 degrees, with radius and velocity both 0.037 per unit
                        // past s = 22.
                        float rr = (s - 22) * 0.037f;
                        ArenaMotifs.orb(o, 32, fx + rr * ArenaMotifs.cs(ang), fy + rr * ArenaMotifs.sn(ang), 0.032f, 0.037f * ArenaMotifs.cs(ang), 0.037f * ArenaMotifs.sn(ang), 0);
                    }
                }
            }
            default -> {
                for (int i = 0; i < 3; i++) {
                    // Three points spread 0.30 apart around fx at heights 0.30, 0.50 and 0.70.
                    // Their start times are 20, 29 and 38, so they burst in turn.
                    float x = ArenaMotifs.clamp(fx + (i - 1) * 0.30f);
                    float y = 0.30f + i * 0.20f;
                    int start = 20 + i * 9;
                    if (s < start) {
                        ArenaPatterns.box(o, 14, x, y, 0.06f, 0.06f, 0f, 0, true);
                    } else {
                        for (int k = 0; k < 4; k++) {
                            // The first of each burst's four orbs aims at (fx, fy) from its own
                            // point; the rest are 90 degrees apart.
                            float ang = (float) Math.atan2(fy - y, fx - x) + k * ArenaMotifs.pi() / 2f;
                            float rr = (s - start) * 0.040f;
                            ArenaMotifs.orb(o, 32, x + rr * ArenaMotifs.cs(ang), y + rr * ArenaMotifs.sn(ang), 0.040f, 0.040f * ArenaMotifs.cs(ang), 0.040f * ArenaMotifs.sn(ang), 0);
                        }
                    }
                }
            }
        }
    }

    static void berdly(List<ArenaPatterns.Hazard> o, int a, int s, int r, int l, float fx, float fy) {
        switch (a) {
            case 0 -> {
                if (s < 18) {
                    ArenaMotifs.telegraph(o, 1.10f, 0.10f, fx, fy);
                }
                // The main curve's progress term is negative before s = 18 and grows 0.040 per
                // unit after.
                ArenaMotifs.curve(o, 10, 1.10f, 0.10f, -0.25f, 0.30f, fx, fy, (s - 18) * 0.040f, 0.040f, 0.090f, 0);
                // An extra curve for each i = 20, 27, 34 and so on up to s, whose progress (s - i)
                // * 0.045 starts at zero when it appears.
                for (int i = 20; i <= s; i += 7) {
                    ArenaMotifs.curve(o, 8, 1.10f, 0.10f, -0.10f, 0.80f, fx, fy, (s - i) * 0.045f, 0.045f, 0.025f, 0);
                }
            }
            case 1 -> {
                // The rings sit at 1.15 until s = 20 and then fall 0.045 per unit.
                float y = s < 20 ? 1.15f : 1.15f - (s - 20) * 0.045f;
                for (int ring = 0; ring < 4; ring++) {
                    for (int i = 0; i < 6; i++) {
                        float ang = i * ArenaMotifs.pi() / 3f + s * 0.20f + ring * 0.60f;
                        float rr = 0.045f + ring * 0.025f;
                        // Four rings of six boxes. Ring k is 0.10 lower and wider in x (0.045 +
                        // 0.025k) but only 0.025 tall in y, so each ring is a flat ellipse; s *
                        // 0.20 spins them and ring * 0.60 staggers them.
                        ArenaPatterns.box(o, 22, fx + rr * ArenaMotifs.cs(ang), y - ring * 0.10f + 0.025f * ArenaMotifs.sn(ang), 0.036f, 0.006f, ang, 0, s < 20);
                    }
                }
            }
            case 2 -> {
                if (s < 20) {
                    ArenaMotifs.telegraph(o, -0.10f, fy, fx, fy);
                }
                float p = -0.15f + (s - 20) * 0.060f;
                for (int k = 0; k < 3; k++) {
                    // Three boxes on one center, 60 degrees apart and spinning 0.30 per unit,
                    // moving right 0.060 per unit from x = -0.15 at s = 20.
                    ArenaPatterns.box(o, 10, p, fy, 0.095f, 0.019f, s * 0.30f + k * ArenaMotifs.pi() / 3f, 0, s < 20);
                }
            }
            default -> {
                for (int i = 0; i < 3; i++) {
                    float ang = i * ArenaMotifs.pi() * 2f / 3f + s * 0.05f;
                    // Three boxes 120 degrees apart orbit the point at radius 0.65, which closes
                    // 0.026 per unit from s = 24 and reaches 0 at s = 49.
                    float rr = s < 24 ? 0.65f : Math.max(0f, 0.65f - (s - 24) * 0.026f);
                    ArenaPatterns.box(o, 18, fx + rr * ArenaMotifs.cs(ang), fy + rr * ArenaMotifs.sn(ang), 0.070f, 0.055f, ang, 0, s < 24);
                }
            }
        }
    }

    static void rouxls(List<ArenaPatterns.Hazard> o, int a, int s, int r, int l, float fx, float fy) {
        switch (a) {
            case 0 -> {
                for (int c = 0; c < 6; c++) {
                    // Column c holds c % 3 + 1 boxes, so the six columns hold 1, 2, 3, 1, 2, 3,
                    // twelve in all, stacked down from 0.92.
                    for (int rr = 0; rr < c % 3 + 1; rr++) {
                        // Each column starts 0.18 further right than the one before and the whole
                        // block slides left 0.027 per unit of s.
                        float x = 1.15f - s * 0.027f + c * 0.180f;
                        float y = 0.92f - rr * 0.150f;
                        ArenaPatterns.box(o, 23, x, y, 0.075f, 0.065f, 0f, 0, s < 10);
                    }
                }
                if (s >= 20) {
                    ArenaPatterns.box(o, 23, fx, -0.10f + (s - 20) * 0.050f, 0.075f, 0.075f, 0f, 0, false);
                }
            }
            case 1 -> {
                // r % 4 picks 0, 45, 90 or 135 degrees.
                float ang = r % 4 * ArenaMotifs.pi() / 4f;
                ArenaMotifs.aimedCut(o, 22, fx, fy, ang, s, 22, 0.70f, 0.012f, 0);
                if (s >= 32) {
                    for (int i = 0; i < 5; i++) {
                        // From s = 32, five boxes 0.18 apart fall from 1.10 at 0.045 per unit.
                        ArenaPatterns.box(o, 23, fx + (i - 2) * 0.18f, 1.10f - (s - 32) * 0.045f, 0.06f, 0.06f, 0f, 0, false);
                    }
                }
            }
            case 2 -> {
                // phase advances once every 26 units of s and shifts which diagonals are filled.
                int phase = s / 26;
                // cc and rr give the 3-by-3 cell holding (fx, fy), clamped to 0..2; fx = 0.5 gives
                // (int) 1.5 = 1, the middle column.
                int cc = Math.clamp((int) (fx * 3f), 0, 2);
                int rr = Math.clamp((int) (fy * 3f), 0, 2);
                for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++) {
                    // A cell is drawn if it lies on the diagonal set by phase and r, or if it is
                    // the cell holding (fx, fy).
                    if ((x + y + phase + r) % 3 == 0 || (x == cc && y == rr)) {
                        // In each 26-unit cycle the flag is false only for s % 26 from 18 to 23.
                        ArenaPatterns.box(o, 23, (x + 0.5f) / 3f, (y + 0.5f) / 3f, 0.16f, 0.16f, 0f, 0, s % 26 < 18 || s % 26 > 23);
                    }
                }
            }
            default -> {
                // The row stays level until s = 24 and then turns pi/64 per unit, a quarter turn
                // by s = 56.
                float ang = s < 24 ? 0f : (s - 24) * ArenaMotifs.pi() / 64f;
                for (int i = -2; i <= 2; i++) {
                    float x = fx + i * 0.22f;
                    float dx = x - fx;
                    // dx is i * 0.22, so the five boxes lie on a line through (fx, fy) rotated
                    // about that point by ang.
                    ArenaPatterns.box(o, 23, fx + dx * ArenaMotifs.cs(ang), fy + dx * ArenaMotifs.sn(ang), 0.075f, 0.065f, ang, 0, s < 24);
                }
            }
        }
    }

    static void seam(List<ArenaPatterns.Hazard> o, int a, int s, int r, int l, float fx, float fy) {
        switch (a) {
            case 0 -> {
                // Half-length g of each line stays 0.65 until s = 22 and then shrinks 0.032 per
                // unit, to 0 near s = 42.
                float g = s < 22 ? 0.65f : Math.max(0f, 0.65f - (s - 22) * 0.032f);
                for (int i = 0; i < 5; i++) {
                    // Five lines through (fx, fy) at 36-degree spacing, so their ends make ten
                    // evenly spaced rays.
                    float ang = i * ArenaMotifs.pi() / 5f;
                    ArenaMotifs.line(o, 22, fx - ArenaMotifs.cs(ang) * g, fy - ArenaMotifs.sn(ang) * g, fx + ArenaMotifs.cs(ang) * g, fy + ArenaMotifs.sn(ang) * g, 0.008f, 0, s < 22);
                }
            }
            case 1 -> {
                ArenaPatterns.box(o, 16, 0.20f, 0.30f, 0.055f, 0.10f, 0f, 0, true);
                ArenaPatterns.box(o, 16, 0.80f, 0.70f, 0.055f, 0.10f, 0f, 0, true);
                for (int i = 14; i <= 32; i += 6) {
                    // Four shots start at i = 14, 20, 26 and 32; t is how far past its start each
                    // one is and is negative before then.
                    int t = s - i;
                    if (t < 12) {
                        // While t < 12 each orb moves right from -0.10 at 0.025 per unit, reaching
                        // x = 0.20, the first box, at t = 12.
                        ArenaMotifs.orb(o, 18, -0.10f + t * 0.025f, 0.30f, 0.030f, 0.025f, 0f, 0);
                    } else {
                        // After that it continues as a curve starting at the second box (0.80,
                        // 0.70), with progress counted from t = 12.
                        ArenaMotifs.curve(o, 18, 0.80f, 0.70f, 0.80f, fy, fx, fy, (t - 12) * 0.060f, 0.060f, 0.035f, 0);
                    }
                }
            }
            case 2 -> {
                // The flag is false only for s from 28 to 38; the fan follows from s = 40.
                ArenaPatterns.box(o, 12, fx, fy, 0.080f, 0.10f, 0f, 0, s < 28 || s > 38);
                if (s >= 40) {
                    ArenaMotifs.fan(o, 18, fx, fy, 0.50f, 0f, s, 40, 0.040f, 7, 0.40f, 0);
                }
            }
            default -> {
                for (int k = 0; k < 4; k++) {
                    float ang = k * ArenaMotifs.pi() / 2f;
                    float x = fx + ArenaMotifs.cs(ang) * 0.40f;
                    float y = fy + ArenaMotifs.sn(ang) * 0.40f;
                    // Lock values are 44, 36, 28 and 20 for k = 0 to 3, so the 270-degree cut
                    // locks first and the 0-degree cut last.
                    int lock = 20 + (3 - k) * 8;
                    // Each cut is centered halfway between (fx, fy) and a point 0.40 away at ang,
                    // which is 0.20 from the target.
                    ArenaMotifs.aimedCut(o, 22, (x + fx) * 0.5f, (y + fy) * 0.5f, ang, s, lock, 0.420f, 0.012f, 0);
                }
            }
        }
    }

    static void gaster(List<ArenaPatterns.Hazard> o, int a, int s, int r, int l, float fx, float fy) {
        int adjustedPhase = s;
        switch (a) {
            case 0 -> {
                ArenaMotifs.muzzle(o, fx, -0.13f, 0f, adjustedPhase, 20, 39, false);
                // Matches the 20 to 39 window passed to muzzle. The line runs from (fx, fy) to the
                // right edge for even r and to the left for odd r.
                if (adjustedPhase >= 20 && adjustedPhase < 39) {
                    ArenaPatterns.box(o, 16, fx, fy, 0.060f, 0.060f, 0f, 0, true);
                    ArenaMotifs.line(o, 21, fx, fy, r % 2 == 0 ? 1.10f : -0.10f, fy, 0.028f, 0, false);
                }
            }
            case 1 -> {
                for (int i = 0; i < 3; i++) {
                    // Three fixed sources at (0.20, 0.20), (0.50, 0.80) and (0.80, 0.20).
                    float x = 0.20f + i * 0.30f;
                    float y = 0.20f + (i % 2) * 0.60f;
                    ArenaPatterns.box(o, 16, x, y, 0.050f, 0.080f, 0f, 0, true);
                    if (adjustedPhase < 24) {
                        ArenaMotifs.telegraph(o, x, y, fx, fy);
                    } else if (adjustedPhase < 42) {
                        // From s = 24 to 41 each line runs from its source through (fx, fy) to
                        // twice as far again beyond it.
                        ArenaMotifs.line(o, 21, x, y, fx + (fx - x) * 2f, fy + (fy - y) * 2f, 0.018f, 0, false);
                    }
                }
            }
            case 2 -> {
                for (int i = 0; i < 4; i++) {
                    // Sources left and right of (fx, fy) for i = 0 and 1, and below and above it
                    // for i = 2 and 3.
                    float sx = i == 0 ? -0.20f : i == 1 ? 1.20f : fx;
                    float sy = i == 2 ? -0.20f : i == 3 ? 1.20f : fy;
                    if (adjustedPhase < 24) {
                        ArenaMotifs.telegraph(o, sx, sy, fx, fy);
                    }
                    // The control point (sx, fy) equals the source for the side shots and the
                    // target for the vertical ones. Each shot starts 3 units after the one before.
                    ArenaMotifs.curve(o, 15, sx, sy, sx, fy, fx, fy, (adjustedPhase - 24 - i * 3) * 0.060f, 0.060f, 0.110f, 0);
                }
            }
            default -> {
                // f rises 0.055 per unit from 0 at s = 16 to 0.935 at s = 33, jumps to 0.99 at s =
                // 34 and falls to 0 at s = 52. It is negative outside that span, which puts the
                // boxes on the opposite side.
                float f = adjustedPhase < 34 ? (adjustedPhase - 16) * 0.055f : (52 - adjustedPhase) * 0.055f;
                for (int i = 0; i < 5; i++) {
                    // Five boxes 72 degrees apart; r turns the star by 0.30 radians per unit.
                    float ang = i * ArenaMotifs.pi() * 2f / 5f + r * 0.30f;
                    float x = fx + f * ArenaMotifs.cs(ang);
                    float y = fy + f * ArenaMotifs.sn(ang);
                    ArenaPatterns.box(o, 12, x, y, 0.040f, 0.050f, ang, 0, adjustedPhase < 16);
                }
            }
        }
    }
}
