/*
 * Builds the hazard layouts for five attack families, selected by r values 47 to 51, by filling
 * the list o, mostly through ArenaMotifs and ArenaPatterns helpers and once by adding a Hazard
 * directly. draw picks the family, and each family method switches on a to pick one of four
 * layouts, where a values above 2 share the default layout. Within a layout, p either adds layers
 * or swaps in a different arrangement. Every position is recomputed on each call from e, t, w, c
 * and the point (fx, fy); the class holds no fields.
 */
package com.quavano.undertalepowers;

import java.util.List;

final class ArenaFanPatterns {
    private ArenaFanPatterns() {
    }

    /**
     * Only r from 47 to 51 adds anything. Any other r falls to the empty default and leaves o
     * unchanged.
     */
    static void draw(List<ArenaPatterns.Hazard> o, int r, int a, int p, int t, int e, int w, int c, int seed, float fx, float fy) {
        switch (r) {
            case 47 -> lastBreath(o, a, p, t, e, w, c, fx, fy);

            case 48 -> violet(o, a, p, e, w, c, fx, fy);

            case 49 -> kaizo(o, a, p, e, w, c, fx, fy);

            case 50 -> nmd(o, a, p, e, w, c, fx, fy);

            case 51 -> papyrus(o, a, p, t, e, w, c, fx, fy);
            default -> {
            }
        }
    }

    static void lastBreath(List<ArenaPatterns.Hazard> o, int a, int p, int t, int e, int w, int c, float fx, float fy) {
        switch (a) {
            case 0 -> {
                for (int j = 0; j < 8; j++) {
                    // A row of eight bones starts past the right edge at 1.15 and slides left
                    // 0.034 per unit of e, spaced 0.17 apart. At e = 40, bone 0 sits at x = -0.21
                    // and bone 7 at 1.0.
                    float x = 1.15f - e * 0.034f + j * 0.17f;
                    // Heights alternate short (0.08) and tall (0.2). When p is 2 they also get a
                    // t-driven sway of up to 0.05, and each bone is offset by its index j.
                    float height = (j % 2 == 0 ? 0.08f : 0.2f)
                            + (p == 2 ? 0.05f * ArenaMotifs.sn(t * 0.12f + j) : 0.0f);
                    ArenaMotifs.bone(o, x, 1 - height, height, 0, e < 10);
                    // Bones 0, 3 and 6 get a mirrored partner hanging from the top at 1 - x when p
                    // > 0, so the pair moves in opposite directions.
                    if (p > 0 && j % 3 == 0) {
                        ArenaMotifs.bone(o, 1 - x, 0.16f, 0.16f, 1, e < 10);
                    }
                }
                if (p == 2 && e >= 26) {
                    // A full-height vertical line starts 0.4 left of fx at e = 26 and advances
                    // 0.025 per unit. It is recomputed from the current fx each call, so it
                    // follows fx while it sweeps.
                    ArenaMotifs.line(o, 1, fx - 0.4f + (e - 26) * 0.025f, 0, fx - 0.4f + (e - 26) * 0.025f, 1,
                            0.015f, 0, false);
                }
            }
            case 1 -> {
                // Each extra muzzle needs a higher p, so p = 2 fires all three, aimed from the
                // left, bottom and right edges.
                ArenaMotifs.muzzle(o, -0.13f, fy, -ArenaMotifs.pi() / 2, e, 18, 32, true);
                if (p > 0) {
                    ArenaMotifs.muzzle(o, fx, 1.13f, ArenaMotifs.pi(), e, 28, 42, false);
                }
                if (p == 2) {
                    ArenaMotifs.muzzle(o, 1.13f, 1 - fy, ArenaMotifs.pi() / 2, e, 34, 46, true);
                }
            }
            case 2 -> {
                // The bones switch sides each time t crosses a multiple of 48 - 10p, floored at
                // 24: every 48, 38 or 28 units for p = 0, 1, 2. Example: p = 1 and t = 80 gives 80
                // / 38 = 2, which is even, so up is false and y = 0.9.
                boolean up = (t / Math.max(24, 48 - p * 10) & 1) == 1;
                float y = up ? 0.1f : 0.9f;
                // A new bone starts every 10 units from e = 12 and moves right 0.05 per unit from
                // x = -0.1. At e = 32 the bones for b = 12, 22 and 32 sit at 0.9, 0.4 and -0.1.
                for (int b = 12; b <= e; b += 10) {
                    float x = -0.1f + (e - b) * 0.05f;
                    ArenaMotifs.bone(o, x, y, p == 2 ? 0.13f : 0.08f, 0, false);
                }
                // For the first 16 units only a vertical telegraph at fx is shown. After that a
                // bone travels along it from the chosen edge at 0.05 per unit.
                if (e < 16) {
                    ArenaMotifs.telegraph(o, fx, up ? 0 : 1, fx, up ? 1 : 0);
                } else {
                    ArenaMotifs.bone(o, fx, up ? -0.1f + (e - 16) * 0.05f : 1.1f - (e - 16) * 0.05f, 0.12f, 0,
                            false);
                }
            }
            default -> {
                for (int eye = 0; eye < 3; eye++) {
                    // The three eyes fire in turn at e = 20, 32 and 44, sitting at fx - 0.25, fx
                    // and fx + 0.25, clamped. Each eye box is added on every call.
                    int fire = 20 + eye * 12;
                    float x = ArenaMotifs.clamp(fx + (eye - 1) * 0.25f);
                    ArenaPatterns.box(o, 16, x, 0.12f, 0.05f, 0.035f, 0, 0, true);
                    // Before its fire time an eye telegraphs toward (fx, fy). For 7 units after
                    // that it draws a beam from the eye through the target to x + 3(fx - x), so
                    // the beam overshoots. Later calls add only the box.
                    if (e < fire) {
                        ArenaMotifs.telegraph(o, x, 0.12f, fx, fy);
                    } else if (e < fire + 7) {
                        ArenaMotifs.line(o, 21, x, 0.12f, fx + (fx - x) * 2, fy + (fy - 0.12f) * 2, 0.023f, 0,
                                false);
                    }
                }
                if (p > 0) {
                    for (int j = 0; j < 4; j++) {
                        // q grows as e - 18, lifting the bones from y = 1.1 by 0.04 per unit. When
                        // p is 2 and e is past 38, q switches to c - e, which falls as e rises, so
                        // the bones drop back down.
                        float q = p == 2 && e > 38 ? c - e : e - 18;
                        ArenaMotifs.bone(o, fx + (j - 1.5f) * 0.18f, 1.1f - q * 0.04f, 0.11f, 0, e < 18);
                    }
                }
            }
        }
    }

    static void violet(List<ArenaPatterns.Hazard> o, int a, int p, int e, int w, int c, float fx, float fy) {
        switch (a) {
            case 0 -> {
                for (int side = -1; side <= 1; side += 2) {
                    // q is the progress along each side curve, starting at e = 16. When p > 0,
                    // values past 1 are folded back as 2 - q, so the curve returns. Example: e =
                    // 50 gives q = 1.53, folded to 0.47.
                    float q = (e - 16) * 0.045f;
                    if (p > 0 && q > 1) {
                        q = 2 - q;
                    }
                    ArenaMotifs.curve(o, 9, side < 0 ? -0.1f : 1.1f, 0.12f, fx + side * 0.7f, 1.15f, fx, fy, q,
                            0.045f, 0.055f, 0);
                    if (e < 16) {
                        ArenaMotifs.telegraph(o, side < 0 ? 0 : 1, 0.12f, fx, fy);
                    }
                }
                if (p > 0) {
                    ArenaMotifs.aimedCut(o, 9, fx, fy, ArenaMotifs.pi() / 4, e, 36, 0.75f, 0.018f, 0);
                }
            }
            case 1 -> {
                if (p == 0) {
                    for (int lane = 0; lane < 3; lane++) {
                        for (int b = 14; b <= 32; b += 9) {
                            // Three lanes at x = 0.15, 0.5 and 0.85 each launch curves at b = 14,
                            // 23 and 32, with progress (e - b) * 0.04.
                            ArenaMotifs.curve(o, 8, 0.15f + lane * 0.35f, -0.1f, 0.15f + lane * 0.35f, fy * 0.5f,
                                    fx, fy, (e - b) * 0.04f, 0.04f, 0.032f, 0);
                        }
                    }
                } else {
                    for (int arm = 0; arm < 5; arm++) {
                        for (int tail = 0; tail < 3; tail++) {
                            // Five arms spaced 72 degrees apart rotate 0.035 radians per unit of
                            // e.
                            float angle = arm * ArenaMotifs.pi() * 2 / 5 + e * 0.035f;
                            // The radius shrinks 0.033 per unit from 0.95 after e = 16. Each tail
                            // step adds 3 units of lag, so the tails trail behind the head.
                            // Velocity points inward along the same angle.
                            float radius = 0.95f - (e - 16 - tail * 3) * 0.033f;
                            if (e >= 16) {
                                ArenaMotifs.orb(o, 8, fx + ArenaMotifs.cs(angle) * radius,
                                        fy + ArenaMotifs.sn(angle) * radius, 0.025f,
                                        -ArenaMotifs.cs(angle) * 0.033f,
                                        -ArenaMotifs.sn(angle) * 0.033f, 0);
                            }
                        }
                    }
                }
            }
            case 2 -> {
                for (int frame = 0; frame < 4; frame++) {
                    // Four square frames start 9 units apart and rise from y = -0.2 at 0.028 per
                    // unit. Each frame is four lines joining points 90 degrees apart on a circle
                    // of radius 0.48 about (0.5, yy). The last argument stays true until q reaches
                    // 12.
                    float q = e - frame * 9;
                    float yy = -0.2f + q * 0.028f;
                    // The squares are tilted 45 degrees. When p > 0 that tilt swings by up to 0.25
                    // radians, with each frame phase-shifted by its index.
                    float angle = p == 0 ? ArenaMotifs.pi() / 4
                            : ArenaMotifs.pi() / 4 + 0.25f * ArenaMotifs.sn(e * 0.05f + frame);
                    for (int side = 0; side < 4; side++) {
                        float aa = angle + side * ArenaMotifs.pi() / 2;
                        float bb = aa + ArenaMotifs.pi() / 2;
                        float x1 = 0.5f + ArenaMotifs.cs(aa) * 0.48f;
                        float y1 = yy + ArenaMotifs.sn(aa) * 0.48f;
                        ArenaMotifs.line(o, 9, x1, y1, 0.5f + ArenaMotifs.cs(bb) * 0.48f,
                                yy + ArenaMotifs.sn(bb) * 0.48f, 0.015f, 0, q < 12);
                    }
                }
                if (e >= 20) {
                    ArenaMotifs.fan(o, 9, p == 0 ? -0.12f : 1.12f, fy, fx, fy, e, 20, 0.055f, 1, 0, 0);
                }
            }
            default -> {
                if (p == 0) {
                    for (int col = 0; col < 8; col++) {
                        float x = 0.04f + col * 0.13f;
                        // Two adjacent columns, chosen by w mod 7, are left out to form the gap.
                        // Column 7 is never left out. When w mod 7 is 6, the gap is columns 6 and
                        // 0.
                        if (col != w % 7 && col != (w + 1) % 7) {
                            ArenaMotifs.drop(o, 4, x, 1.15f - e * 0.025f, -0.025f, 0.043f, 0);
                        }
                    }
                    if (e < 18) {
                        ArenaMotifs.telegraph(o, 0, fy, 1, fy);
                    } else {
                        ArenaMotifs.orb(o, 4, -0.1f + (e - 18) * 0.045f, fy, 0.05f, 0.045f, 0, 0);
                    }
                } else {
                    for (int side = -1; side <= 1; side += 2) {
                        for (int b = 16; b <= 34; b += 6) {
                            // The two sides launch crossing diagonal curves every 6 units from b =
                            // 16 to 34.
                            ArenaMotifs.curve(o, 4, side < 0 ? -0.1f : 1.1f, 0.9f, side < 0 ? 1.15f : -0.15f,
                                    -0.15f, fx, fy, (e - b) * 0.04f, 0.04f, 0.035f, 0);
                        }
                    }
                }
            }
        }
    }

    static void kaizo(List<ArenaPatterns.Hazard> o, int a, int p, int e, int w, int c, float fx, float fy) {
        switch (a) {
            case 0 -> {
                if (p == 0) {
                    // w mod 3 turns the first cut to 0, 45 or 90 degrees. The second cut, at e =
                    // 34, is perpendicular to it.
                    ArenaMotifs.aimedCut(o, 9, fx, fy, w % 3 * ArenaMotifs.pi() / 4, e, 18, 0.75f, 0.02f, 0);
                    ArenaMotifs.aimedCut(o, 9, fx, fy, w % 3 * ArenaMotifs.pi() / 4 + ArenaMotifs.pi() / 2, e, 34,
                            0.75f, 0.02f, 0);
                } else {
                    if (e < 18) {
                        ArenaMotifs.telegraph(o, 0, 0.15f, fx, 0.15f);
                        ArenaMotifs.telegraph(o, fx, 0.15f, fx, fy);
                    } else {
                        // A box slides right along y = 0.15 until x = -0.1 + q reaches fx, then
                        // turns 90 degrees and drops from y = 0.15. Example: fx = 0.5 makes the
                        // turn at q = 0.6, near e = 27.2.
                        float q = (e - 18) * 0.065f;
                        float x = q < fx + 0.1f ? -0.1f + q : fx;
                        float y = q < fx + 0.1f ? 0.15f : 0.15f + (q - fx - 0.1f);
                        ArenaPatterns.box(o, 9, x, y, 0.12f, 0.02f,
                                q < fx + 0.1f ? 0 : ArenaMotifs.pi() / 2, 0, false);
                    }
                    if (e >= 34) {
                        ArenaMotifs.aimedCut(o, 9, fx, fy, -ArenaMotifs.pi() / 4, e, 42, 0.75f, 0.018f, 0);
                    }
                }
            }
            case 1 -> {
                if (p == 0) {
                    if (e >= 30) {
                        ArenaMotifs.aimedCut(o, 9, fx, fy, ArenaMotifs.pi() / 2, e, 40, 0.75f, 0.018f, 0);
                    }
                    // The wall layout flips every 24 units of e. Even stages place two columns of
                    // boxes 0.25 on either side of fx; odd stages place two rows about fy. The
                    // last argument is true for the first 16 units of each stage.
                    int stage = e / 24;
                    float mark = stage % 2 == 0 ? fx : fy;
                    for (int i = 0; i < 6; i++) {
                        float x = stage % 2 == 0 ? i < 3 ? mark - 0.25f : mark + 0.25f : 0.08f + i * 0.17f;
                        float y = stage % 2 == 0 ? 0.08f + i * 0.17f : i < 3 ? mark - 0.25f : mark + 0.25f;
                        ArenaPatterns.box(o, 23, x, y, stage % 2 == 0 ? 0.09f : 0.07f,
                                stage % 2 == 0 ? 0.07f : 0.09f, 0, 0, e % 24 < 16);
                    }
                } else {
                    for (int row = 0; row < 4; row++) {
                        for (int col = 0; col < 4; col++) {
                            // Since + binds tighter than &, this tests the parity of row + col +
                            // w. The result is a checkerboard of 8 of the 16 cells, and odd w
                            // swaps which cells are filled.
                            if ((row + col + w & 1) == 0) {
                                ArenaPatterns.box(o, 23, (col + 0.5f) / 4, (row + 0.5f) / 4, 0.075f, 0.075f,
                                        ArenaMotifs.pi() / 4, 0, e < 22 || e > 38);
                            }
                        }
                    }
                    ArenaMotifs.aimedCut(o, 9, fx, fy, ArenaMotifs.pi() / 4, e, 40, 0.72f, 0.014f, 0);
                }
            }
            case 2 -> {
                // A volley of three boxes starts every 9 units from e = 0, and q is its age. The x
                // offset of up to 0.08 varies with b, and the boxes fall from the top when p is 0
                // or rise from the bottom otherwise.
                for (int b = 0; b <= e; b += 9) {
                    int q = e - b;
                    for (int i = 0; i < 3; i++) {
                        float x = 0.15f + i * 0.35f + 0.08f * ArenaMotifs.sn(b);
                        ArenaPatterns.box(o, 9, x, p == 0 ? -0.15f + q * 0.04f : 1.15f - q * 0.045f, 0.018f,
                                0.105f, p == 0 ? ArenaMotifs.pi() / 2 : -ArenaMotifs.pi() / 2, 0, q < 4);
                    }
                }
                if (e < 16) {
                    ArenaMotifs.telegraph(o, 0.5f, -0.1f, fx, fy);
                }
                ArenaMotifs.fan(o, 8, 0.5f, -0.1f, fx, fy, e, 16, p == 0 ? 0.04f : 0.055f, p == 0 ? 3 : 5, 0.16f,
                        0);
            }
            default -> {
                // When p is 0 the triangle closes in from radius 0.95 by 0.027 per unit after e =
                // 20; otherwise it grows from 0.06 by 0.024. At e = 40 the radius is 0.41 or 0.54.
                float radius = e < 20 ? p == 0 ? 0.95f : 0.06f
                        : p == 0 ? 0.95f - (e - 20) * 0.027f : 0.06f + (e - 20) * 0.024f;
                for (int i = 0; i < 3; i++) {
                    // The vertices sit at -90, 30 and 150 degrees about (fx, fy), and each line
                    // joins one vertex to the next.
                    float aa = i * ArenaMotifs.pi() * 2 / 3 - ArenaMotifs.pi() / 2;
                    float bb = aa + ArenaMotifs.pi() * 2 / 3;
                    ArenaMotifs.line(o, 9, fx + ArenaMotifs.cs(aa) * radius, fy + ArenaMotifs.sn(aa) * radius,
                            fx + ArenaMotifs.cs(bb) * radius, fy + ArenaMotifs.sn(bb) * radius, 0.023f, 0, e < 20);
                }
                if (p > 0 && e >= 36) {
                    for (int side = -1; side <= 1; side += 2) {
                        ArenaMotifs.fan(o, 9, side < 0 ? -0.1f : 1.1f, fy, fx, fy, e, 36, 0.06f, 1, 0, 0);
                    }
                }
            }
        }
    }

    static void nmd(List<ArenaPatterns.Hazard> o, int a, int p, int e, int w, int c, float fx, float fy) {
        switch (a) {
            case 0 -> {
                if (p == 0) {
                    for (int knife = 0; knife < 4; knife++) {
                        float sx = (knife & 1) == 0 ? -0.14f : 1.14f;
                        float sy = ArenaMotifs.clamp(fy + (knife < 2 ? -0.2f : 0.2f));
                        // Knives are staggered 3 units apart after e = 14. Up to q = 1 a knife
                        // curves from its start toward (fx, fy). After that it curves on through
                        // the middle and back to its start height. Example: knife 2 at e = 40 has
                        // q = 1.0, the end of its first curve.
                        float q = (e - 14 - knife * 3) * 0.05f;
                        if (e < 14) {
                            ArenaMotifs.telegraph(o, sx, sy, fx, fy);
                        }
                        if (q <= 1) {
                            ArenaMotifs.curve(o, 3, sx, sy, sx, fy, fx, fy, q, 0.05f, 0.035f, 0);
                        } else {
                            ArenaMotifs.curve(o, 3, fx, fy, 0.5f, sy, sx, sy, q - 1, 0.05f, 0.035f, 0);
                        }
                    }
                } else {
                    for (int knife = 0; knife < 12; knife++) {
                        // Twelve knives sit 30 degrees apart and rotate with e. Two adjacent slots
                        // chosen by w mod 12 are left out as the gap.
                        if (knife != w % 12 && knife != (w + 1) % 12) {
                            float angle = knife * ArenaMotifs.pi() / 6 + e * 0.018f;
                            float radius = 0.95f - (e - 16) * 0.03f;
                            if (e < 16) {
                                ArenaMotifs.telegraph(o, fx + ArenaMotifs.cs(angle) * 0.7f,
                                        fy + ArenaMotifs.sn(angle) * 0.7f, fx, fy);
                            } else {
                                ArenaMotifs.orb(o, 3, fx + ArenaMotifs.cs(angle) * radius,
                                        fy + ArenaMotifs.sn(angle) * radius, 0.032f,
                                        -ArenaMotifs.cs(angle) * 0.03f,
                                        -ArenaMotifs.sn(angle) * 0.03f, 0);
                            }
                        }
                    }
                }
            }
            case 1 -> {
                if (p == 0) {
                    for (int side = -1; side <= 1; side += 2) {
                        // Two boxes close in from either side at 0.06 per unit after e = 20 and
                        // meet at x = 0.5 near e = 32.5.
                        float x = side < 0 ? -0.25f + (e - 20) * 0.06f : 1.25f - (e - 20) * 0.06f;
                        ArenaPatterns.box(o, 15, x, fy, 0.16f, 0.12f, 0, 0, e < 20);
                    }
                    for (int b = 26; b <= 38; b += 6) {
                        ArenaMotifs.fan(o, 3, 0.5f, -0.1f, fx, fy, e, b, 0.055f, 3, 0.22f, 0);
                    }
                } else {
                    for (int row = 0; row < 4; row++) {
                        float y = ArenaMotifs.clamp(fy + (row - 1) * 0.18f);
                        // Max holds the orbs at their start until e = 18. Even rows then move
                        // right and odd rows move left, 0.05 per unit.
                        float q = Math.max(0, e - 18) * 0.05f;
                        ArenaMotifs.orb(o, 3, (row & 1) == 0 ? -0.12f + q : 1.12f - q, y, 0.035f,
                                (row & 1) == 0 ? 0.05f : -0.05f, 0, 0);
                    }
                    if (e < 18) {
                        ArenaPatterns.box(o, 15, fx, fy, 0.1f, 0.1f, 0, 0, true);
                    }
                }
            }
            case 2 -> {
                if (p == 0) {
                    for (int cut = 0; cut < 3; cut++) {
                        // Three horizontal cuts, at fy - 0.23, fy and fy + 0.23 clamped, fire at e
                        // = 16, 29 and 42.
                        ArenaMotifs.aimedCut(o, 3, fx, ArenaMotifs.clamp(fy + (cut - 1) * 0.23f), 0, e,
                                16 + cut * 13, 0.7f, 0.025f, 0);
                    }
                } else {
                    for (int cut = 0; cut < 3; cut++) {
                        ArenaMotifs.aimedCut(o, 3, fx, fy, cut % 2 == 0 ? ArenaMotifs.pi() / 4
                                : -ArenaMotifs.pi() / 4, e, 18 + cut * 12, 0.76f, 0.02f, 0);
                    }
                }
            }
            default -> {
                ArenaPatterns.box(o, 29, 0.5f, 0.18f, 0.16f, 0.06f, 0, 0, true);
                if (e < 24) {
                    for (int i = 0; i < 4; i++) {
                        ArenaPatterns.box(o, 3, 0.2f + i * 0.2f, 0.3f, 0.035f, 0.08f, ArenaMotifs.pi() / 2, 0,
                                true);
                    }
                } else if (p == 0) {
                    ArenaMotifs.aimedCut(o, 3, fx, fy, ArenaMotifs.pi() / 4, e, 26, 0.8f, 0.025f, 0);
                    ArenaMotifs.aimedCut(o, 3, fx, fy, -ArenaMotifs.pi() / 4, e, 38, 0.8f, 0.025f, 0);
                    for (int i = 0; i < 6; i++) {
                        ArenaMotifs.curve(o, 3, i % 2 == 0 ? -0.1f : 1.1f, 0.1f + (i / 2) * 0.35f, 0.5f, 1 - fy,
                                fx, fy, (e - 28 - i * 2) * 0.05f, 0.05f, 0.033f, 0);
                    }
                } else {
                    for (int side = 0; side < 4; side++) {
                        // Fans come from the left and right edges at height fy, then the top and
                        // bottom edges at fx, starting 5 units apart from e = 24.
                        float sx = side == 0 ? -0.1f : side == 1 ? 1.1f : fx;
                        float sy = side == 2 ? -0.1f : side == 3 ? 1.1f : fy;
                        ArenaMotifs.fan(o, 3, sx, sy, fx, fy, e, 24 + side * 5, 0.06f, 3, 0.2f, 0);
                    }
                }
            }
        }
    }

    static void papyrus(List<ArenaPatterns.Hazard> o, int a, int p, int t, int e, int w, int c, float fx, float fy) {
        switch (a) {
            case 0 -> {
                // The platform drifts on two t-driven waves of different rates around (0.5, 0.62).
                // The platform and the bones below are placed from the same y.
                float x = 0.5f + 0.28f * ArenaMotifs.sn(t * 0.055f);
                float y = 0.62f + 0.1f * ArenaMotifs.sn(t * 0.035f);
                o.add(new ArenaPatterns.Hazard(1, x, y, 0.16f, 0.018f, 0, 3, false, 0, 0,
                        524288));
                for (int i = 0; i < 6; i++) {
                    ArenaMotifs.bone(o, 1.15f - e * 0.035f + i * 0.18f, 0.94f, 0.06f, (i & 1) == 0 ? 0 : 1,
                            e < 12);
                }
                // From e = 12 a bone follows just above the platform height every 14 units,
                // sliding left 0.045 per unit.
                for (int b = 12; b <= e; b += 14) {
                    ArenaMotifs.bone(o, 1.15f - (e - b) * 0.045f, y - 0.03f, 0.055f, 0, false);
                }
                if (e >= 24) {
                    ArenaMotifs.bone(o, fx, -0.1f + (e - 24) * 0.05f, 0.10f, 0, false);
                }
            }
            case 1 -> {
                // The ring of seven boxes holds radius 0.6 until e = 24, then closes 0.027 per
                // unit. It is clamped at 0, which it reaches near e = 46.2.
                float radius = e < 24 ? 0.6f : Math.max(0, 0.6f - (e - 24) * 0.027f);
                for (int i = 0; i < 7; i++) {
                    // The seven angles run from 0.15 pi to 0.85 pi in equal steps of 0.7 pi / 6,
                    // and each box is rotated by its own angle.
                    float angle = ArenaMotifs.pi() * 0.15f + i * ArenaMotifs.pi() * 0.7f / 6;
                    ArenaPatterns.box(o, 1, fx + ArenaMotifs.cs(angle) * radius,
                            fy + ArenaMotifs.sn(angle) * radius, 0.023f, 0.1f, angle, 0, e < 24);
                }
                if (e >= 40) {
                    for (int side = -1; side <= 1; side += 2) {
                        ArenaMotifs.bone(o, fx + side * (e - 40) * 0.04f, 0.91f, 0.08f, 0, false);
                    }
                }
            }
            case 2 -> {
                if (e < 28) {
                    ArenaPatterns.box(o, 1, fx, 0.1f, 0.12f, 0.35f, 0, 0, true);
                } else {
                    // The slab falls 0.1 per unit from y = -0.3 after e = 28 and reaches 0.9 at e
                    // = 40. That is when the fracture bones start spreading sideways, faster for
                    // higher fracture indices.
                    float y = -0.3f + (e - 28) * 0.1f;
                    ArenaPatterns.box(o, 1, fx, y, 0.13f, 0.36f, 0, 0, false);
                    if (e >= 40) {
                        for (int side = -1; side <= 1; side += 2) {
                            for (int fracture = 0; fracture < 3; fracture++) {
                                ArenaMotifs.bone(o,
                                        fx + side * (e - 40) * (0.025f + fracture * 0.015f),
                                        0.92f, 0.06f + fracture * 0.03f, 0, false);
                            }
                        }
                    }
                }
            }
            default -> {
                ArenaMotifs.muzzle(o, -0.13f, fy, -ArenaMotifs.pi() / 2, e, 18, 30, true);
                // A row of four bones starts every 10 units from e = 24 and slides left 0.04 per
                // unit. Only the second bone in each row passes 1 instead of 0.
                for (int b = 24; b <= e; b += 10) {
                    for (int i = 0; i < 4; i++) {
                        ArenaMotifs.bone(o, 1.1f - (e - b) * 0.04f + i * 0.18f, 0.9f, 0.09f,
                                i == 1 ? 1 : 0, false);
                    }
                }
                if (e >= 36) {
                    ArenaMotifs.muzzle(o, 1.13f, 1 - fy, ArenaMotifs.pi() / 2, e, 46, 60, true);
                }
            }
        }
    }

}
