/*
 * Builds one tick's worth of monster-specific arena hazards by appending them to the caller's
 * list. draw picks a method from the pattern number, and each method branches on phase p and
 * computes every position directly from the phase-local tick t, so the class keeps no state
 * between calls. Most phases aim at the target point (tx, ty): a telegraph or warning-flagged
 * shape is added while t is below a firing tick, then moving shapes whose offset grows linearly
 * with t minus that tick. Only mew rewrites entries, and only ones it appended in the same call.
 */
package com.quavano.undertalepowers;

import java.util.List;

final class ArenaMonsterPatterns {
    private ArenaMonsterPatterns() {}

    /**
     * Routes the call to the method for pattern 13 to 25, passing local as that method's tick t
     * and phase as its p. Patterns 17 and 18 share married, which gets the pattern number to
     * choose its variant. Only mew receives the second target (tx2, ty2). Any other pattern adds
     * nothing.
     */
    static void draw(List<ArenaPatterns.Hazard> out, int pattern, int phase, int index, int b0, int local, int beat,
                     int beats, int seed, float tx, float ty, float tx2, float ty2) {
        switch (pattern) {
            case 13 -> dummy(out, phase, local, beat, beats, tx, ty);
            case 14 -> mew(out, phase, local, beat, beats, tx, ty, tx2, ty2);
            case 15 -> doggo(out, phase, local, beat, beats, tx, ty);
            case 16 -> lesser(out, phase, local, beat, beats, tx, ty);
            case 17, 18 -> married(out, pattern, phase, local, beat, beats, tx, ty);
            case 19 -> greater(out, phase, local, beat, beats, tx, ty);
            case 20 -> annoying(out, phase, local, beat, beats, tx, ty);
            case 21 -> endogeny(out, phase, local, beat, beats, tx, ty);
            case 22 -> memory(out, phase, local, beat, beats, tx, ty);
            case 23 -> reaper(out, phase, local, beat, beats, tx, ty);
            case 24 -> lemon(out, phase, local, beat, beats, tx, ty);
            case 25 -> mother(out, phase, local, beat, beats, tx, ty);
            default -> {
            }
        }
    }

    static void dummy(List<ArenaPatterns.Hazard> out, int p, int t, int beat, int beats, float tx, float ty) {
        switch (p) {
            case 0 -> {
                for (int lane = 0; lane < 3; lane++) {
                    // Lanes sit at x = 0.16, 0.50 and 0.84, and their fans are given start ticks
                    // 16, 21 and 26, so the three volleys go off in sequence. The telegraphs show
                    // only before tick 16.
                    float x = 0.16f + lane * 0.34f;
                    ArenaPatterns.box(out, 12, x, 0.12f, 0.045f, 0.06f, 0f, 0, true);
                    if (t < 16) ArenaMotifs.telegraph(out, x, 0.12f, tx, ty);
                    ArenaMotifs.fan(out, 0, x, 0.12f, tx, ty, t, 16 + lane * 5,
                            0.034f, 3, 0.14f, 0);
                }
            }
            case 1 -> {
                for (int side = -1; side <= 1; side += 2) {
                    // Both sources lie outside the 0..1 span. The curve argument (t - 20) * 0.04
                    // is 0 at tick 20, when the telegraph stops, and reaches 1 at t = 45.
                    float x = side < 0 ? -0.10f : 1.10f;
                    if (t < 20) ArenaMotifs.telegraph(out, x, 0.12f, tx, ty);
                    ArenaMotifs.curve(out, 12, x, 0.12f, x, ty,
                            tx, ty, (t - 20) * 0.04f, 0.04f, 0.055f, 0);
                }
            }
            case 2 -> {
                if (t < 24) ArenaMotifs.telegraph(out, 0.5f, -0.10f, tx, ty);
                ArenaMotifs.fan(out, 3, 0.5f, -0.10f, tx, ty, t, 24,
                        0.045f, 1, 0f, 0);
            }
            default -> {
                for (int lane = 0; lane < 4; lane++) {
                    // Four rows alternate sides: lanes 0 and 2 start on the left, lanes 1 and 3 on
                    // the right, at y = 0.15, 0.37, 0.59 and 0.81. Each row launches three curves
                    // 10 ticks apart (12, 22, 32), and their middle pair mirrors the row height to
                    // 1 - y.
                    float x = lane % 2 == 0 ? -0.12f : 1.12f;
                    float y = 0.15f + lane * 0.22f;
                    for (int off = 12; off <= 32; off += 10)
                        ArenaMotifs.curve(out, 0, x, y, 0.5f, 1f - y, tx, ty,
                                (t - off) * 0.038f, 0.038f, 0.026f, 0);
                }
            }
        }
    }

    /**
     * Runs the chosen phase twice, once per arena half. Lane 0 spans x 0 to 0.5 and aims at (tx,
     * ty); lane 1 spans 0.5 to 1 and aims at (tx2, ty2). Both lanes share the same t.
     */
    static void mew(List<ArenaPatterns.Hazard> out, int p, int t, int beat, int beats, float tx, float ty,
                    float tx2, float ty2) {
        for (int lane = 0; lane < 2; lane++) {
            // Records where this lane's hazards begin, so the retagging loop below touches only
            // the entries this pass appended and leaves lane 0's and the caller's earlier entries
            // alone.
            int start = out.size();
            float px = lane == 0 ? tx : tx2;
            float py = lane == 0 ? ty : ty2;
            float l0 = lane * 0.5f;
            float l1 = l0 + 0.5f;
            switch (p) {
                case 0 -> {
                    // Each half fires fans from just outside its own edge at the target's height,
                    // given start ticks 14, 21 and 28.
                    float x = lane == 0 ? -0.08f : 1.08f;
                    for (int off = 14; off <= 28; off += 7) {
                        if (t < 14) ArenaMotifs.telegraph(out, x, py, px, py);
                        ArenaMotifs.fan(out, 7, x, py, px, py, t, off,
                                0.034f, 3, 0.28f, 0);
                    }
                }
                case 1 -> {
                    // Lane 1 fires 7 ticks after lane 0 (tick 25 versus 18). A thin 0.004 line
                    // marks the target row until fire, then a 0.016 line stands for five ticks.
                    // After that, three drops at l0 + 0.08, 0.24 and 0.40 fall from y = -0.10 at
                    // 0.04 per tick.
                    int fire = 18 + lane * 7;
                    float y = py;
                    if (t < fire) ArenaMotifs.line(out, 22, l0, y, l1, y, 0.004f, 0, true);
                    else if (t < fire + 5) ArenaMotifs.line(out, 21, l0, y, l1, y, 0.016f, 0, false);
                    for (int i = 0; i < 3; i++)
                        if (t >= fire + 5)
                            ArenaMotifs.drop(out, 2, l0 + 0.08f + i * 0.16f,
                                    -0.10f + (t - fire - 5) * 0.04f, 0.04f, 0.026f, 0);
                }
                case 2 -> {
                    for (int i = 0; i < 5; i++) {
                        // Five orbs sit 72 degrees apart, with lane 1 rotated half a turn from
                        // lane 0, and all turn 0.018 rad per tick. The radius is 0.58 at tick 16
                        // and shrinks 0.023 per tick, reaching 0 near t = 41. The velocity passed
                        // points inward at that same rate.
                        float a = i * ArenaMotifs.pi() * 2f / 5f + lane * ArenaMotifs.pi() + t * 0.018f;
                        float r = 0.58f - (t - 16) * 0.023f;
                        if (t < 16)
                            ArenaMotifs.telegraph(out, px + ArenaMotifs.cs(a) * 0.30f,
                                    py + ArenaMotifs.sn(a) * 0.30f, px, py);
                        else
                            ArenaMotifs.orb(out, 7, px + ArenaMotifs.cs(a) * r,
                                    py + ArenaMotifs.sn(a) * r, 0.025f, -ArenaMotifs.cs(a) * 0.023f,
                                    -ArenaMotifs.sn(a) * 0.023f, 0);
                    }
                }
                default -> {
                    // Before tick 20 the orb row sits at the target's height. After that, lane 0's
                    // row climbs from 1.1 and lane 1's descends from -0.1, each at 0.04 per tick,
                    // which matches the ±0.04 vertical velocity passed to orb.
                    float y = t < 20 ? py : lane == 0 ? 1.1f - (t - 20) * 0.04f : -0.1f + (t - 20) * 0.04f;
                    for (int i = 0; i < 5; i++) {
                        // Five orbs span the half from l0 + 0.035 to l0 + 0.467 in 0.108 steps.
                        // Until tick 32, any orb within 0.06 of the target's x is skipped, leaving
                        // a gap in the row at the target column.
                        float x = l0 + 0.035f + i * 0.108f;
                        if (Math.abs(x - px) < 0.06f && t < 32) continue;
                        ArenaMotifs.orb(out, 8, x, y, 0.025f, 0f,
                                lane == 0 ? -0.04f : 0.04f, 0);
                    }
                    // A vertical telegraph marks the target column until tick 18. After that, a
                    // drop falls down that column from y = -0.10 at 0.045 per tick.
                    if (t < 18) ArenaMotifs.telegraph(out, px, 0f, px, 1f);
                    else ArenaMotifs.drop(out, 7, px, -0.10f + (t - 18) * 0.045f,
                            0.045f, 0.04f, 0);
                }
            }
            // tag this half's hazards with the split-arena flag and the half index
            for (int i = start; i < out.size(); i++) {
                ArenaPatterns.Hazard h = out.get(i);
                // Shift binds tighter than |, so lane 1 adds 0x20000 on top of 0x40000 (0x60000 in
                // all), while lane 0 adds only 0x40000. Each entry is replaced by a copy that
                // differs only in appearance.
                out.set(i, new ArenaPatterns.Hazard(h.sprite(), h.x(), h.y(), h.w(), h.h(), h.angle(), h.rule(),
                        h.warning(), h.vx(), h.vy(), h.appearance() | 0x40000 | lane << 17));
            }
        }
    }

    static void doggo(List<ArenaPatterns.Hazard> out, int p, int t, int beat, int beats, float tx, float ty) {
        if (p == 0) {
            // The cut angle alternates with beat parity: 0 on even beats and a quarter turn on odd
            // ones.
            ArenaMotifs.aimedCut(out, 9, 0.5f, 0.5f, beat % 2 == 0 ? 0f : ArenaMotifs.pi() / 2f,
                    t, 12, 0.75f, 0.025f, 1);
            if (t >= 26) {
                if (t < 34) ArenaMotifs.telegraph(out, -0.10f, ty, tx, ty);
                // From tick 26 a telegraph runs at the target height for eight ticks. At tick 34 a
                // bar enters at x = -0.12 and moves 0.095 per tick, the same value passed as its x
                // velocity, so it passes x = 1 at about tick 46.
                if (t >= 34) ArenaPatterns.put(out, 9, -0.12f + (t - 34) * 0.095f, ty,
                        0.10f, 0.022f, 0f, 0, false, 0.095f, 0f);
            }
        } else if (p == 1) {
            // Two cuts through the target cross at ±36 degrees (π/5). The second is added only
            // from tick 28 and is given 38 where the first is given 18.
            ArenaMotifs.aimedCut(out, 9, tx, ty, -ArenaMotifs.pi() / 5f, t, 18,
                    0.73f, 0.022f, 0);
            if (t >= 28)
                ArenaMotifs.aimedCut(out, 9, tx, ty, ArenaMotifs.pi() / 5f, t, 38,
                        0.73f, 0.022f, 0);
        } else {
            ArenaPatterns.box(out, 11, 0.5f, 0.08f, 0.055f, 0.055f, 0f, 0, true);
            // Three rings launch at ticks 12, 20 and 28. Each ring's radius grows (t - off) *
            // 0.035, the same speed as its outward velocity. The 13 orbs spread over angles 0.1π
            // to 0.9π in steps of 0.8π/12, forming a fan rather than a full circle.
            for (int off = 12; off <= 28; off += 8) {
                float r = (t - off) * 0.035f;
                for (int i = 0; i < 13; i++) {
                    float a = ArenaMotifs.pi() * 0.1f + i * ArenaMotifs.pi() * 0.8f / 12f;
                    ArenaMotifs.orb(out, 13, 0.5f + ArenaMotifs.cs(a) * r,
                            0.08f + ArenaMotifs.sn(a) * r, 0.028f, ArenaMotifs.cs(a) * 0.035f,
                            ArenaMotifs.sn(a) * 0.035f, 0);
                }
            }
            if (t > 24)
                ArenaMotifs.curve(out, 13, -0.10f, ty, 0.5f, 0.05f, tx, ty,
                        (t - 24) * 0.05f, 0.05f, 0.045f, 0);
        }
    }

    static void lesser(List<ArenaPatterns.Hazard> out, int p, int t, int beat, int beats, float tx, float ty) {
        if (p == 0) {
            // The column stays 0.08 tall as a warning until tick 18, then grows 0.06 per tick up
            // to 1.1. For example, at t = 30 the height is 0.72, so the eight boxes run from y =
            // 1.08 to 0.36 in steps of 0.72 / 7.
            float height = t < 18 ? 0.08f : Math.min(1.1f, (t - 18) * 0.06f);
            for (int i = 0; i < 8; i++) {
                float y = 1.08f - height * i / 7f;
                // Each box sways up to 0.025 around the target's x, with the phase shifted by its
                // index.
                ArenaPatterns.box(out, 11, tx + 0.025f * ArenaMotifs.sn(i + t * 0.10f),
                        y, 0.025f, 0.055f, 0f, 0, t < 18);
            }
        } else if (p == 1) {
            if (t < 16) ArenaMotifs.telegraph(out, 0.5f, 1.1f, tx, ty);
            ArenaMotifs.curve(out, 9, 0.5f, 1.1f, 1.2f, -0.15f, tx, ty,
                    (t - 16) * 0.045f, 0.045f, 0.035f, 0);
        } else {
            for (int off = 14; off <= 34; off += 8) {
                // Orbs launched at ticks 14, 22 and 30 move right 0.04 per tick along y = ty + 0.8
                // (x - tx)^2, a parabola whose vertex is the target. vy is that parabola's slope,
                // 1.6 (x - tx), times the 0.04 x step. Example: off 14, t = 30 and tx = 0.5 give x
                // = 0.54 and y = ty + 0.00128.
                float x = -0.10f + (t - off) * 0.04f;
                float y = ty + 0.8f * (x - tx) * (x - tx);
                if (t >= off)
                    ArenaMotifs.orb(out, 11, x, y, 0.04f, 0.04f,
                            1.6f * (x - tx) * 0.04f, 0);
            }
            if (t < 14) ArenaMotifs.telegraph(out, 0f, ty, 1f, ty);
        }
    }

    static void married(List<ArenaPatterns.Hazard> out, int pattern, int p, int t, int beat, int beats, float tx, float ty) {
        // Every phase below has separate branches for patterns 17 and 18; this flag is true only
        // for 17.
        boolean dogamy = pattern == 17;
        if (p == 0) {
            if (dogamy) for (int side = -1; side <= 1; side += 2) {
                float x = side < 0 ? -0.12f : 1.12f;
                if (t < 16) ArenaMotifs.telegraph(out, x, 0.20f, tx, ty);
                // q reaches 1 at tick 41. Up to then, the first call starts at the side point.
                // Afterwards, the second call takes q - 1 with the target as its first pair and
                // the side point as its last.
                float q = (t - 16) * 0.04f;
                if (q <= 1f) ArenaMotifs.curve(out, 10, x, 0.20f, x, 1.15f, tx, ty,
                        q, 0.04f, 0.05f, 0);
                else ArenaMotifs.curve(out, 10, tx, ty, 0.5f, -0.1f, x, 0.2f,
                        q - 1f, 0.04f, 0.05f, 0);
            } else {
                if (t < 22) ArenaMotifs.telegraph(out, tx, -0.10f, tx, ty);
                // For pattern 18, a box held above the target is flagged until tick 22, then falls
                // 0.065 per tick while its angle grows 0.1 rad per tick.
                ArenaPatterns.box(out, 10, tx, t < 22 ? -0.08f : -0.08f + (t - 22) * 0.065f,
                        0.075f, 0.09f, (t - 22) * 0.1f, 0, t < 22);
            }
        } else if (p == 1) {
            if (dogamy) for (int side = -1; side <= 1; side += 2) {
                // Two orbs half a turn apart (side * π/2 for side ±1) circle the target at 0.14
                // rad per tick. The radius starts shrinking at tick 12, and the max holds it at 0
                // from tick 40 on.
                float a = t * 0.14f + side * ArenaMotifs.pi() / 2f;
                float r = Math.max(0f, 0.56f - (t - 12) * 0.02f);
                ArenaMotifs.orb(out, 7, tx + ArenaMotifs.cs(a) * r,
                        ty + ArenaMotifs.sn(a) * r, 0.04f, ArenaMotifs.cs(a) * 0.025f,
                        ArenaMotifs.sn(a) * 0.025f, 0);
            } else for (int side = -1; side <= 1; side += 2) {
                // The two boxes sit at mirror-image points of an ellipse around the center (radii
                // 0.35 and 0.28), turn 0.08 rad per tick, and each launches a curve at tick 18.
                float x = 0.5f + side * 0.35f * ArenaMotifs.cs(t * 0.08f);
                float y = 0.5f + side * 0.28f * ArenaMotifs.sn(t * 0.08f);
                ArenaPatterns.box(out, 7, x, y, 0.055f, 0.05f, 0f, 0, t < 16);
                if (t < 18) ArenaMotifs.telegraph(out, x, y, tx, ty);
                ArenaMotifs.curve(out, 7, x, y, 0.5f, 1f - ty, tx, ty,
                        (t - 18) * 0.04f, 0.04f, 0.035f, 0);
            }
        } else {
            if (dogamy) for (int side = -1; side <= 1; side += 2) {
                // The sources are opposite corners, (-0.10, 0.10) and (1.10, 0.90), and both
                // curves use (tx, 1 - ty) as their middle pair.
                if (t < 18) ArenaMotifs.telegraph(out, side < 0 ? -0.10f : 1.10f, side < 0 ? 0.10f : 0.90f,
                        tx, ty);
                ArenaMotifs.curve(out, 10, side < 0 ? -0.10f : 1.10f,
                        side < 0 ? 0.10f : 0.90f, tx, 1f - ty, tx, ty, (t - 18) * 0.037f, 0.037f, 0.052f, 0);
            } else for (int i = 0; i < 4; i++) {
                // Four orbs sit 90 degrees apart and turn 0.08 rad per tick. The radius is 0.85 at
                // tick 18 and closes 0.028 per tick, equal to the inward velocity. Before tick 18,
                // telegraphs mark the same angles at radius 0.6.
                float a = i * ArenaMotifs.pi() / 2f + t * 0.08f;
                float r = 0.85f - (t - 18) * 0.028f;
                if (t >= 18) ArenaMotifs.orb(out, 10, tx + ArenaMotifs.cs(a) * r,
                        ty + ArenaMotifs.sn(a) * r, 0.055f, -ArenaMotifs.cs(a) * 0.028f, -ArenaMotifs.sn(a) * 0.028f, 0);
                else ArenaMotifs.telegraph(out, tx + ArenaMotifs.cs(a) * 0.6f, ty + ArenaMotifs.sn(a) * 0.6f, tx, ty);
            }
        }
    }

    static void greater(List<ArenaPatterns.Hazard> out, int p, int t, int beat, int beats, float tx, float ty) {
        if (p == 0) {
            if (t < 18) ArenaMotifs.telegraph(out, -0.10f, ty, 1.10f, ty);
            // A wide bar sweeps right from x = -0.15 at 0.045 per tick after tick 18. From tick
            // 24, three orbs leave its x and spread vertically by 0.012 per tick each. Their x
            // speed of 0.057 is the bar's 0.045 plus that 0.012.
            float x = -0.15f + (t - 18) * 0.045f;
            ArenaPatterns.box(out, 25, x, ty, 0.16f, 0.025f, 0f, 0, t < 18);
            if (t >= 24) for (int lane = -1; lane <= 1; lane++)
                ArenaMotifs.orb(out, 11, x + (t - 24) * 0.012f,
                        ty + lane * (t - 24) * 0.012f, 0.03f, 0.057f, lane * 0.012f, 0);
        } else if (p == 1) {
            // The source slides from x = 0.15 to 0.85 as t goes from 0 to beats, then stays
            // clamped there. Curves fire at ticks 14, 21 and 28.
            float x = 0.15f + 0.70f * Math.clamp((float) t / beats, 0f, 1f);
            ArenaPatterns.box(out, 25, x, 0.15f, 0.14f, 0.023f, 0f, 0, true);
            for (int off = 14; off <= 34; off += 7)
                ArenaMotifs.curve(out, 11, x, 0.15f, x + 0.4f, 0.8f, tx, ty,
                        (t - off) * 0.045f, 0.045f, 0.043f, 0);
        } else if (p == 2) {
            for (int lane = 0; lane < 3; lane++) {
                // Three blocks sit at the target's x and ±0.25, clamped. Each waits flagged at the
                // target height until its tick (18, 28 or 38), then reappears at y = -0.14 and
                // falls 0.075 per tick.
                int off = 18 + lane * 10;
                float x = ArenaMotifs.clamp(tx + (lane - 1) * 0.25f);
                if (t < off) ArenaPatterns.box(out, 11, x, ty, 0.09f, 0.08f, 0f, 0, true);
                else ArenaPatterns.box(out, 11, x, -0.14f + (t - off) * 0.075f,
                        0.10f, 0.09f, 0f, 0, false);
            }
        } else {
            // Any p other than 0, 1 or 2 lands here: a level cut at the target height, plus a fan
            // from the upper right starting at tick 28.
            ArenaMotifs.aimedCut(out, 25, 0.5f, ty, 0f, t, 12, 0.63f, 0.026f, 1);
            if (t >= 28) ArenaMotifs.fan(out, 11, 1.1f, 0.15f, tx, ty, t, 28,
                    0.07f, 3, 0.22f, 0);
        }
    }

    static void annoying(List<ArenaPatterns.Hazard> out, int p, int t, int beat, int beats, float tx, float ty) {
        if (p == 0) {
            for (int i = 0; i < 5; i++) {
                // Five rows are centered on the target, 0.12 apart and clamped. After tick 18,
                // each orb enters at x = 1.1 and moves left faster per row, from 0.025 for row 0
                // to 0.045 for row 4, its x matching its vx.
                float y = ArenaMotifs.clamp(ty + (i - 2) * 0.12f);
                if (t < 18) ArenaMotifs.telegraph(out, 0f, y, 1f, y);
                else ArenaMotifs.orb(out, 13, 1.1f - (t - 18) * (0.025f + i * 0.005f),
                        y, 0.035f, -0.025f - i * 0.005f, 0f, 0);
            }
        } else {
            // q is the fraction of the ticks from 16 to beats that has passed. Each lane trails
            // the previous by 0.10 and is skipped until its s turns positive. A lane's first curve
            // gets s * 2 and ends at s = 0.5, where the second takes over with (s - 0.5) * 2.
            // Example: beats = 36 and t = 26 give q = 0.5, so lane 0's first curve is at 1 and
            // lane 1's at 0.8.
            float q = (float) (t - 16) / (beats - 16);
            if (t < 16) {
                // Returning here means only the telegraph exists until tick 16.
                ArenaMotifs.telegraph(out, -0.10f, ty, tx, ty);
                return;
            }
            for (int lane = 0; lane < 3; lane++) {
                float s = q - lane * 0.10f;
                if (s < 0f) continue;
                ArenaMotifs.curve(out, 11, -0.10f, ty, tx, ty - 0.65f,
                        tx, ty, s * 2f, 0.06f, 0.06f, 0);
                if (s > 0.5f) ArenaMotifs.curve(out, 11, tx, ty, 1.15f, ty + 0.6f,
                        tx, ty, (s - 0.5f) * 2f, 0.06f, 0.06f, 0);
            }
        }
    }

    static void endogeny(List<ArenaPatterns.Hazard> out, int p, int t, int beat, int beats, float tx, float ty) {
        if (p == 0) {
            for (int lane = 0; lane < 3; lane++) {
                // Lanes sit at x = 0.12, 0.50 and 0.88 and start 5 ticks apart. A box descends
                // from y = -0.10 until q reaches 0.45, where its y is exactly 0.35, the point the
                // curve then starts from. The curve argument then runs 1.8 times as fast as q.
                float x = 0.12f + lane * 0.38f;
                if (t < 18) ArenaMotifs.telegraph(out, x, 0f, tx, ty);
                float q = (t - 18 - lane * 5) * 0.045f;
                if (q < 0.45f) ArenaPatterns.box(out, 11, x, -0.10f + q, 0.045f, 0.06f,
                        ArenaMotifs.pi() / 2f, 0, false);
                else ArenaMotifs.curve(out, 11, x, 0.35f, x, ty, tx, ty,
                        (q - 0.45f) * 1.8f, 0.08f, 0.045f, 0);
            }
        } else if (p == 1) {
            for (int lane = 0; lane < 5; lane++) {
                float x = ArenaMotifs.clamp(tx + (lane - 2) * 0.15f);
                // Five blocks around the target's x, 0.15 apart and clamped, wait flagged at y =
                // 1.12 until tick 20, then rise 0.045 per tick.
                float y = t < 20 ? 0f : (t - 20) * 0.045f;
                ArenaPatterns.box(out, 12, x, 1.12f - y, 0.05f, 0.05f, 0f, 0, t < 20);
            }
        } else if (p == 2) {
            // Two waves, at ticks 18 and 32, sweep a large block across the target's height at
            // 0.055 per tick. They come from the left on even beats and from the right on odd
            // ones. A line covers the row until the first wave.
            for (int wave = 18; wave <= 32; wave += 14) {
                if (t < wave) continue;
                float q = (t - wave) * 0.055f;
                ArenaPatterns.box(out, 11, beat % 2 == 0 ? -0.20f + q : 1.20f - q, ty,
                        0.17f, 0.13f, 0f, 0, false);
            }
            if (t < 18) ArenaMotifs.line(out, 22, 0f, ty, 1f, ty, 0.06f, 0, true);
        } else {
            for (int i = 0; i < 7; i++) {
                float a = i * ArenaMotifs.pi() * 2f / 7f + t * 0.06f;
                // Seven orbs turn 0.06 rad per tick. The radius closes from 0.78 at tick 12 to
                // 0.255 at tick 27. From tick 28 it starts again at 0 and grows 0.04 per tick,
                // matching the outward velocity.
                float r = t < 28 ? 0.78f - (t - 12) * 0.035f : (t - 28) * 0.04f;
                ArenaMotifs.orb(out, 11, tx + ArenaMotifs.cs(a) * r, ty + ArenaMotifs.sn(a) * r,
                        0.05f, ArenaMotifs.cs(a) * 0.04f, ArenaMotifs.sn(a) * 0.04f, 0);
            }
        }
    }

    static void memory(List<ArenaPatterns.Hazard> out, int p, int t, int beat, int beats, float tx, float ty) {
        if (p == 0) {
            for (int i = 0; i < 5; i++) {
                // Integer division puts indexes 0 to 2 in the target row and indexes 3 and 4 in a
                // row 0.30 lower. Column offsets from i % 3 are -0.22, 0 and +0.22. Index 0 is
                // then moved onto the target, so it shares that spot with index 1.
                float x = ArenaMotifs.clamp(tx + (i % 3 - 1) * 0.22f);
                float y = ArenaMotifs.clamp(ty + i / 3 * 0.30f);
                if (i == 0) { x = tx; y = ty; }
                ArenaPatterns.box(out, 12, x, y, 0.055f, 0.055f, 0f, 0, t < 20 || t > 31);
            }
        } else if (p == 1) {
            for (int row = 0; row < 4; row++) for (int col = 0; col < 4; col++) {
                // A 4 by 4 checkerboard has cell centers at 0.125, 0.375, 0.625 and 0.875. The
                // parity flips with beat, so alternate beats use the other eight cells. The cells
                // are flagged outside ticks 24 to 35.
                if ((row + col + beat) % 2 == 0)
                    ArenaPatterns.box(out, 12, (col + 0.5f) / 4f, (row + 0.5f) / 4f, 0.075f, 0.075f, 0f, 0, t < 24 || t > 35);
            }
            // A separate marker at the target is flagged before tick 16, unflagged from 16 to 23,
            // and absent from tick 24.
            if (t < 16) ArenaPatterns.box(out, 16, tx, ty, 0.06f, 0.06f, 0f, 0, true);
            else if (t < 24) ArenaPatterns.box(out, 16, tx, ty, 0.06f, 0.06f, 0f, 0, false);
        } else {
            for (int i = 0; i < 6; i++) {
                float a = i * ArenaMotifs.pi() / 3f;
                float q = (t - 18) * 0.04f;
                // Six curves start on a ring of radius 0.85 about the center, 60 degrees apart.
                // Their middle pair lies 0.40 from the target along (sin a, -cos a), perpendicular
                // to the start direction. Telegraphs sit at radius 0.80 until tick 18.
                ArenaMotifs.curve(out, 12, 0.5f + ArenaMotifs.cs(a) * 0.85f,
                        0.5f + ArenaMotifs.sn(a) * 0.85f, tx + ArenaMotifs.sn(a) * 0.40f, ty - ArenaMotifs.cs(a) * 0.40f,
                        tx, ty, q, 0.04f, 0.045f, 0);
                if (t < 18) ArenaMotifs.telegraph(out, 0.5f + ArenaMotifs.cs(a) * 0.80f, 0.5f + ArenaMotifs.sn(a) * 0.80f, tx, ty);
            }
        }
    }

    static void reaper(List<ArenaPatterns.Hazard> out, int p, int t, int beat, int beats, float tx, float ty) {
        if (p == 0) {
            for (int i = 0; i < 4; i++) {
                // Sources alternate sides with i % 2 and rows with i / 2: (-0.10, 0.12), (1.10,
                // 0.12), (-0.10, 0.87) and (1.10, 0.87). Their middle x values are -0.25, 0.25,
                // 0.75 and 1.25, and each curve starts 3 ticks after the previous one.
                float x = i % 2 == 0 ? -0.10f : 1.10f;
                float y = 0.12f + i / 2 * 0.75f;
                if (t < 16) ArenaMotifs.telegraph(out, x, y, tx, ty);
                ArenaMotifs.curve(out, 27, x, y, 0.5f + (i - 1.5f) * 0.5f, 1f - y, tx, ty,
                        (t - 16 - i * 3) * 0.045f, 0.045f, 0.032f, 0);
            }
        } else if (p == 1) {
            // The target marker is unflagged only from tick 24 to 34. Meanwhile an 18-orb ring, 20
            // degrees apart and turning 0.017 rad per tick, closes from radius 1 at tick 16 at
            // 0.027 per tick.
            ArenaPatterns.box(out, 16, tx, ty, 0.06f, 0.05f, 0f, 0, t < 24 || t > 34);
            for (int i = 0; i < 18; i++) {
                float a = i * ArenaMotifs.pi() / 9f + t * 0.017f;
                float r = 1f - (t - 16) * 0.027f;
                if (t >= 16) ArenaMotifs.orb(out, 0, tx + ArenaMotifs.cs(a) * r,
                        ty + ArenaMotifs.sn(a) * r, 0.025f, -ArenaMotifs.cs(a) * 0.027f, -ArenaMotifs.sn(a) * 0.027f, 0);
            }
        } else {
            // A new row of three orbs starts every 10 ticks (off = 0, 10, and so on up to t), so
            // the count grows: at t = 25 there are three rows, nine orbs. Each orb sways ±0.08
            // around x = 0.10, 0.50 or 0.90, and its vx of 0.008 cos is the slope of 0.08 sin(0.10
            // t). Each falls 0.034 per tick.
            for (int off = 0; off <= t; off += 10) for (int i = 0; i < 3; i++) {
                float x = 0.10f + i * 0.40f + 0.08f * ArenaMotifs.sn((t - off) * 0.10f);
                float y = -0.10f + (t - off) * 0.034f;
                ArenaMotifs.orb(out, 27, x, y, 0.025f, 0.008f * ArenaMotifs.cs((t - off) * 0.10f), 0.034f, 0);
            }
            if (t < 16) ArenaMotifs.telegraph(out, tx, 0f, tx, 1f);
            else ArenaMotifs.drop(out, 18, tx, -0.12f + (t - 16) * 0.055f, 0.055f, 0.04f, 0);
        }
    }

    static void lemon(List<ArenaPatterns.Hazard> out, int p, int t, int beat, int beats, float tx, float ty) {
        if (p == 0) {
            // Two rows of nine boxes, from x = 0.03 to 0.99, sit 0.56 above and below the target,
            // and the lower row is rotated half a turn. After tick 20 the gap d closes 0.03 per
            // tick, and the max holds it at 0 from about tick 39.
            float d = t < 20 ? 0.56f : Math.max(0f, 0.56f - (t - 20) * 0.03f);
            for (int i = 0; i < 9; i++) {
                float x = 0.03f + i * 0.12f;
                ArenaPatterns.box(out, 17, x, ty - d, 0.055f, 0.055f, 0f, 0, t < 20);
                ArenaPatterns.box(out, 17, x, ty + d, 0.055f, 0.055f, ArenaMotifs.pi(), 0, t < 20);
            }
        } else if (p == 1) {
            for (int side = -1; side <= 1; side += 2) {
                float x = side < 0 ? -0.15f : 1.15f;
                if (t < 18) ArenaMotifs.telegraph(out, x, ty, tx, ty);
                ArenaMotifs.curve(out, 15, x, ty, x, 1f - ty, tx, ty,
                        (t - 18) * 0.05f, 0.05f, 0.10f, 0);
            }
        } else {
            for (int i = 0; i < 8; i++) {
                // Eight columns drift right 0.015 per tick from x = -0.10 in 0.16 steps. Each
                // column's h swings 0.12 ± 0.07, with a phase set by its index.
                float x = -0.10f + i * 0.16f + t * 0.015f;
                float h = 0.12f + 0.07f * ArenaMotifs.sn(t * 0.12f + i * 0.6);
                ArenaPatterns.box(out, 17, x, 1f - h, 0.035f, h, 0f, 0, t < 12);
            }
            if (t < 20) ArenaMotifs.telegraph(out, tx, 0f, tx, 1f);
            else ArenaMotifs.drop(out, 12, tx, -0.12f + (t - 20) * 0.045f, 0.045f, 0.075f, 0);
        }
    }

    static void mother(List<ArenaPatterns.Hazard> out, int p, int t, int beat, int beats, float tx, float ty) {
        if (p == 0) {
            for (int i = -2; i <= 2; i++) {
                // Five orbs, at the target's x and ±0.14, ±0.28 (clamped before the 0.04 sway is
                // added), fall from y = -0.15 at 0.027 per tick after tick 16. Their size shrinks
                // by q * 0.25 down to 40 percent; for example, t = 56 gives q = 1.08 and a size of
                // 0.045 * 0.73 ≈ 0.033. vx is the slope of the sway, 0.04 * 0.13 = 0.0052.
                float q = (t - 16) * 0.027f;
                float x = ArenaMotifs.clamp(tx + i * 0.14f) + 0.04f * ArenaMotifs.sn(t * 0.13 + i);
                float y = -0.15f + q;
                if (t >= 16) ArenaMotifs.orb(out, 31, x, y, 0.045f * (1f - Math.min(0.6f, q * 0.25f)),
                        0.0052f * ArenaMotifs.cs(t * 0.13 + i), 0.027f, 0);
            }
            if (t < 16) ArenaMotifs.telegraph(out, tx, 0f, tx, 1f);
        } else if (p == 1) {
            for (int i = 0; i < 3; i++) {
                // Columns at 0.18, 0.50 and 0.82 start 5 ticks apart. An orb moves from y = 0 to
                // 0.60 at 0.04 per tick, then two curves split by ±0.35 toward height ty - 0.20,
                // their argument running 1.8 times as fast.
                float x = 0.18f + i * 0.32f;
                float q = (t - 14 - i * 5) * 0.04f;
                if (q < 0f) continue;
                if (q < 0.60f) ArenaMotifs.orb(out, 31, x, q, 0.060f, 0f, 0.040f, 0);
                else for (int side = -1; side <= 1; side += 2)
                    ArenaMotifs.curve(out, 31, x, 0.60f, x + side * 0.35f, ty - 0.20f,
                            tx, ty, (q - 0.60f) * 1.8f, 0.072f, 0.025f, 0);
            }
        } else {
            for (int i = 0; i < 8; i++) {
                float a = i * ArenaMotifs.pi() / 4f;
                // Eight boxes sit 45 degrees apart, each rotated by its own angle. They hold
                // radius 0.70, flagged, until tick 24, then close 0.019 per tick to 0 near tick
                // 61.
                float r = t < 24 ? 0.70f : Math.max(0f, 0.70f - (t - 24) * 0.019f);
                ArenaPatterns.box(out, 31, tx + ArenaMotifs.cs(a) * r,
                        ty + ArenaMotifs.sn(a) * r, 0.060f, 0.060f, a, 0, t < 24);
            }
            // A drop starts every 16 ticks once t passes off, so the first appears at tick 1, then
            // 17, 33 and so on. Its column cycles through six slots from 0.10 to 0.90 via off / 16
            // + beat, and floorMod keeps the slot in 0..5 even when beat is negative.
            for (int off = 0; off < t; off += 16) {
                ArenaMotifs.drop(out, 31, 0.10f + Math.floorMod(off / 16 + beat, 6) * 0.16f,
                        -0.10f + (t - off) * 0.022f, 0.022f, 0.024f, 0);
            }
        }
    }

}
