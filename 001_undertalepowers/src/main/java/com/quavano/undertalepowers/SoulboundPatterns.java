/*
 * Builds, each tick, the list of arena hazards for a battle from the color, turn, phase, tick, the
 * hearts' positions and a bitmask of cleared targets. hazards picks a route: it expands an
 * authored BattleDesign cue by cue, hands soul colors (3 and up) to the soul pattern sets, or runs
 * one of three hand-written encounters (library, circuit, garden) for lower colors. After an
 * 18-tick lead-in, time splits into 96-tick waves. Each encounter switches on turn mod 4 and on
 * the tick inside the wave. The design, per-heart and hand-written routes keep output at 128
 * hazards or fewer.
 */
package com.quavano.undertalepowers;

import java.util.ArrayList;
import java.util.List;

/** Encounter choreography. Every hazard is a pure data function of battle phase and time. */
public final class SoulboundPatterns {
    /** A heart target in arena-relative units. */
    public record Target(float x, float y, boolean alive) {}

    /**
     * Holds only static members and cannot be instantiated.
     */
    private SoulboundPatterns() {}

    /**
     * Returns a kind code for the turn. For a soul color it is the catalog kind of the soul's
     * current ability at phase 0, with 7 reported as 6.
     */
    public static int mode(int color, int turn) {
        if (color >= 3) {
            int soul = color - 3;
            int kind = ArenaCatalog.soul(soul, SoulboundRules.ability(soul, turn), 0);
            return kind == 7 ? 6 : kind;
        }
        // Color 1 always gives 5, color 0 gives 2 on turns 3, 7, 11 and so on, and color 2 gives 3
        // on turns 2, 6 and so on. Negative turns never match, because Java's remainder keeps the
        // sign of the turn.
        return color == 1 ? 5 : color == 0 && turn % 4 == 3 ? 2 : color == 2 && turn % 4 == 2 ? 3 : 6;
    }

    public static List<ArenaPatterns.Hazard> hazards(int color, int turn, int phase, int tick,
            int strength, List<Target> living, long cleared, BattleDesign design) {
        // An authored design takes precedence, so the Yellow party route runs only when design is
        // null.
        if (design == null && YellowCatalog.valid(color - 3))
            return YellowPatterns.party(color - 3, turn, phase, tick, strength, living, cleared);
        ArrayList<ArenaPatterns.Hazard> out = new ArrayList<>();
        if (design != null) {
            // Cues expand in their stored order, and each one skips itself if it would push the
            // list past 128. The cleared mask is not applied on this route.
            for (var cue : design.cues()) cue(out, cue, tick, phase);
            return List.copyOf(out);
        }
        // The first 18 ticks of a turn are quiet. For example, tick 210 gives (210-18) = 192, so
        // local is 0 and wave is 2.
        if (tick < 18) return List.of();
        int local = (tick - 18) % 96, wave = (tick - 18) / 96;
        List<Target> up = living.stream().filter(Target::alive).toList();
        // With no living hearts, patterns still aim at a default heart at the bottom center.
        if (up.isEmpty()) up = List.of(new Target(.5f, .75f, true));
        if (color >= 3) {
            int soul = color - 3, ability = SoulboundRules.ability(soul, turn);
            int hold = ArenaChoreography.cycle(soul, ability, phase);
            // The primary target rotates through the living hearts every hold ticks. For example,
            // with hold 40, tick 98 and two hearts, (80/40) mod 2 selects heart 0.
            Target primary = up.get(Math.floorMod(Math.max(0, tick - 18) / Math.max(1, hold), up.size()));
            List<ArenaPatterns.Hazard> base = ArenaPatterns.hazards(soul, ability, phase, tick, strength,
                    primary.x(), primary.y());
            // For catalog kind 4, the pattern is cloned onto every living heart and the cleared
            // mask is not applied.
            if (ArenaCatalog.soul(soul, ability, phase) == 4) {
                int index = 0;
                // one copy of the pattern per living heart, tagged with that heart's index
                for (Target target : living) {
                    // Each copy shifts by the heart's offset from the arena center (.5, .5). Its
                    // appearance gets flag 0x100000 and the heart's index from bit 21 up, and
                    // copying stops at 128 hazards.
                    if (target.alive()) for (var h : base) if (out.size() < 128) out.add(new ArenaPatterns.Hazard(h.sprite(),
                            h.x() + target.x() - .5f, h.y() + target.y() - .5f, h.w(), h.h(), h.angle(), h.rule(),
                            h.warning(), h.vx(), h.vy(), h.appearance() | 0x100000 | (index << 21)));
                    // The index counts dead entries too, so it stays equal to the heart's position
                    // in living.
                    ++index;
                }
                return List.copyOf(out);
            }
            // This filters out cleared targets but applies no 128 cap.
            return base.stream().filter(h -> !ArenaTargets.cleared(cleared, h)).toList();
        } else switch (color) {
            // Color 1 is the only encounter that also reads the cleared mask directly. Any other
            // color below 3, including negatives, falls to library.
            case 1 -> circuit(out, turn, phase, local, wave, strength, up, cleared);
            case 2 -> garden(out, turn, phase, local, wave, strength, up);
            default -> library(out, turn, phase, local, wave, strength, up);
        }
        return out.stream().filter(h -> !ArenaTargets.cleared(cleared, h)).limit(128).toList();
    }

    /**
     * c is the tick within the 96-tick wave. The opening oscillates between .30 and .70 of the
     * arena height.
     */
    private static void library(List<ArenaPatterns.Hazard> o, int turn, int phase, int c, int wave,
            int strength, List<Target> h) {
        int mode = Math.floorMod(turn, 4);
        float opening = .30f + .40f * (.5f + .5f * ArenaMotifs.sn(wave + c * .028));
        switch (mode) {
            case 0 -> {
                // The walls wait at x -.10 until tick 22 and stay in their warning state until
                // then. After that they slide inward at .024 per tick, mirrored on the right with
                // the complementary gap.
                float x = c < 22 ? -.10f : -.10f + (c - 22) * .024f;
                ArenaMotifs.gatedWall(o, x, opening, .17f, c < 22); ArenaMotifs.gatedWall(o, 1 - x, 1 - opening, .17f, c < 22);
                // Orbs launch at ticks 24, 36, 48 and 60 in three rows, which makes 12 orbs. Each
                // enters from x -.10 at its launch tick.
                for (int time = 24; time < 70; time += 12) for (int row = 0; row < 3; ++row) {
                    float y = .18f + row * .30f;
                    ArenaMotifs.orb(o, 18, -.10f + (c - time) * .025f, y, .024f, .025f, 0, 0);
                }
            }
            case 1 -> {
                for (int i = 0; i < 4; ++i) {
                    float y = .08f + i * .29f, x = 1.1f - (c - i * 8) * .026f;
                    // The four boxes scroll left from x 1.1, staggered 8 ticks apart. Each box
                    // stays in warning for its first 8 ticks.
                    ArenaPatterns.box(o, 18, x, y, .10f, .026f, 0, 0, c < i * 8 + 8);
                }
                for (Target t : h) {
                    // Cuts through each heart alternate between horizontal and vertical by wave.
                    // From phase 1 on, a diagonal cut at tick 64 is added.
                    ArenaMotifs.aimedCut(o, 18, t.x, t.y, wave % 2 == 0 ? 0 : ArenaMotifs.pi() / 2, c, 32, .72f, .018f, 0);
                    if (phase > 0) ArenaMotifs.aimedCut(o, 18, t.x, t.y, ArenaMotifs.pi() / 4, c, 64, .72f, .015f, 0);
                }
            }
            case 2 -> {
                for (Target t : h) {
                    for (int side = -1; side <= 1; side += 2) {
                        if (c < 22) ArenaMotifs.telegraph(o, side < 0 ? -.1f : 1.1f, .12f, t.x, t.y);
                        // The curves launch at ticks 22, 34 and 46 from each side wall toward the
                        // heart. Their control point sits beyond the floor, at y 1.1.
                        for (int time = 22; time <= 46; time += 12)
                            ArenaMotifs.curve(o, 18, side < 0 ? -.1f : 1.1f, .12f, .5f + side * .65f, 1.1f, t.x, t.y,
                                    (c - time) * .026f, .026f, .034f, 0);
                    }
                }
            }
            default -> {
                for (int shelf = 0; shelf < 3; ++shelf) {
                    float x = -.15f + (c - shelf * 14) * .022f;
                    ArenaPatterns.box(o, 23, x, .88f - shelf * .17f, .08f, .025f, 0, 0, c < 12);
                }
                for (Target t : h) {
                    // Each heart gets a column telegraph until tick 26, then a drop falling at
                    // .035 per tick.
                    if (c < 26) ArenaMotifs.telegraph(o, t.x, 0, t.x, 1);
                    else ArenaMotifs.drop(o, 18, t.x, -.1f + (c - 26) * .035f, .035f, .035f, 0);
                }
                // The velocity .00875·cs(c·.035) is the per-tick derivative of the swing
                // .25·sn(c·.035), so the reported vx matches the platform's real motion.
                platform(o, .5f + .25f * ArenaMotifs.sn(c * .035), .64f, .00875f * ArenaMotifs.cs(c * .035));
                // A sweep along y .64 is telegraphed for ticks 18–29, then crosses from the left
                // at .04 per tick.
                if (c >= 18 && c < 30) ArenaMotifs.telegraph(o, 0, .64f, 1, .64f);
                else if (c >= 30) ArenaPatterns.put(o, 18, -.1f + (c - 30) * .040f, .64f, .06f, .025f, 0, 0, false, .04f, 0);
            }
        }
        // In phase 2, an extra falling orb launches every 16 ticks from tick 36, with its x taken
        // from sn of the launch tick.
        if (phase == 2 && c >= 36) for (int time = 36; time <= c; time += 16) ArenaMotifs.orb(o, 18,
                .5f + .36f * ArenaMotifs.sn(time), -.1f + (c - time) * .035f, .022f, 0, .035f, 0);
    }

    private static void circuit(List<ArenaPatterns.Hazard> o, int turn, int phase, int c, int wave,
            int strength, List<Target> h, long cleared) {
        int mode = Math.floorMod(turn, 4);
        for (int i = 0; i < 3; ++i) {
            float x = .18f + i * .32f, y = .17f + .04f * ArenaMotifs.sn(c * .045 + i);
            // The three targets are drawn even when cleared. Bits 0–2 of cleared only silence the
            // attacks of the matching target.
            ArenaMotifs.target(o, 23, x, y, .045f, .045f, false, i);
            if ((cleared & 1L << i) != 0) continue;
            if (mode == 0) {
                float direction = ArenaMotifs.pi() / 2 + ArenaMotifs.sn(c * .018 + i) * .45f;
                // The beams point roughly downward: at an angle of π/2, cs is 0 and sn is 1. They
                // are telegraphed until tick 24 and fire until tick 62.
                if (c < 24) ArenaMotifs.telegraph(o, x, y, x + ArenaMotifs.cs(direction), y + ArenaMotifs.sn(direction));
                else if (c < 62) ArenaMotifs.line(o, 21, x, y, x + 1.3f * ArenaMotifs.cs(direction),
                        y + 1.3f * ArenaMotifs.sn(direction), .011f, 0, false);
            } else if (mode == 2) for (int time = 22; time <= 70; time += 18)
                for (Target t : h) ArenaMotifs.fan(o, 2, x, y, t.x, t.y, c, time, .029f, 1 + phase, .19f, 0);
        }
        if (mode == 1) for (int lane = 0; lane < 4; ++lane) {
            float y = .27f + lane * .20f;
            if (c < 20) ArenaMotifs.telegraph(o, 0, y, 1, y);
            for (int time = 20; time <= 64; time += 22) {
                // Even lanes move right and odd lanes move left. Boxes launch at ticks 20, 42 and
                // 64 and travel .037 per tick.
                float x = lane % 2 == 0 ? -.10f + (c - time) * .037f : 1.10f - (c - time) * .037f;
                ArenaPatterns.box(o, 46, x, y, .06f, .024f, 0, 0, c < 20);
            }
        }
        if (mode == 3) for (int col = 0; col < 4; ++col) {
            // The live columns alternate with the wave and every 24 ticks. A column is harmless in
            // the first 14 ticks of each 24, and always when not live.
            float x = .12f + col * .25f; boolean live = (col + wave) % 2 == (c / 24) % 2;
            ArenaPatterns.box(o, 23, x, .59f, .085f, .35f, 0, 0, c % 24 < 14 || !live);
        }
        for (Target t : h) {
            // On every mode, fans aim at each heart from top center or bottom center, alternating
            // by wave. They launch at ticks 30, 48 and 66.
            float source = wave % 2 == 0 ? 1.1f : -.1f;
            if (c < 30) ArenaMotifs.telegraph(o, .5f, source, t.x, t.y);
            for (int time = 30; time <= 66; time += 18) ArenaMotifs.fan(o, 38, .5f, source, t.x, t.y,
                    c, time, .035f, 3, .18f, 0);
        }
    }

    private static void garden(List<ArenaPatterns.Hazard> o, int turn, int phase, int c, int wave,
            int strength, List<Target> h) {
        int mode = Math.floorMod(turn, 4);
        switch (mode) {
            case 0 -> {
                for (int pod = 0; pod < 3; ++pod) {
                    float x = .15f + pod * .35f, y = -.12f + (c - pod * 9) * .026f;
                    // Pods fall at .026 per tick, 9 ticks apart, spinning while above y .55.
                    if (y < .55f) ArenaPatterns.box(o, 14, x, y, .045f, .055f, c * .025f, 0, c < 12);
                    else {
                        // Below y .55 a pod splits into two orbs that spread sideways. For
                        // example, at c 40, pod 0 reaches y .92, so the orbs sit at x .15±.444 and
                        // y .698.
                        float branch = (y - .55f) * 1.2f;
                        for (int side = -1; side <= 1; side += 2)
                            ArenaMotifs.orb(o, 27, x + side * branch, .55f + (y - .55f) * .4f, .030f,
                                    side * .031f, .012f, 0);
                    }
                }
            }
            case 1 -> {
                // The curves launch at ticks 18, 30, 42 and 54 from both sides.
                for (int time = 18; time <= 65; time += 12) for (int side = -1; side <= 1; side += 2)
                    for (Target t : h) ArenaMotifs.curve(o, 27, side < 0 ? -.10f : 1.10f, .20f,
                            .5f + side * .65f, 1.0f, t.x, t.y, (c - time) * .028f, .028f, .032f, 0);
                if (c < 18) for (Target t : h) ArenaMotifs.telegraph(o, .5f, .1f, t.x, t.y);
            }
            case 2 -> {
                for (int lane = 0; lane < 3; ++lane) {
                    // Lane directions flip with the wave parity, so a lane alternates sides from
                    // wave to wave.
                    float y = .25f + lane * .25f, x = (lane + wave) % 2 == 0 ? -.10f + c * .023f : 1.10f - c * .023f;
                    ArenaPatterns.box(o, 45, x, y, .05f, .06f, 0, 0, c < 10);
                }
                for (Target t : h) {
                    if (c < 24) ArenaMotifs.telegraph(o, t.x, 0, t.x, 1);
                    else ArenaMotifs.drop(o, 0, t.x, -.1f + (c - 24) * .034f, .034f, .027f, 0);
                }
            }
            default -> {
                // The ring holds radius .60 until tick 20. It then starts at .85 and shrinks by
                // .021 per tick.
                float radius = .85f - (c - 20) * .021f;
                for (Target t : h) if (c < 20) ArenaMotifs.ring(o, 27, t.x, t.y, .60f, 12, 0, .025f, wave, 0);
                else ArenaMotifs.ring(o, 27, t.x, t.y, radius, 16, c * .025f, .030f, wave * 3, 0);
            }
        }
        // Except in mode 2, each heart's row is telegraphed until tick 28 and then struck for
        // ticks 28–34.
        if (mode != 2) for (Target t : h) {
            if (c < 28) ArenaMotifs.telegraph(o, 0, t.y, 1, t.y);
            else if (c < 35) ArenaMotifs.line(o, 45, 0, t.y, 1, t.y, .016f, 0, false);
        }
        // From phase 1 on, drops start every 18 ticks from tick 38. Phase 2 passes 1 as the final
        // argument instead of 0.
        if (phase > 0) for (int time = 38; time <= c; time += 18)
            ArenaMotifs.drop(o, 0, .5f + .32f * ArenaMotifs.sn(time + wave), -.1f + (c - time) * .030f,
                    .030f, .023f, phase == 2 ? 1 : 0);
    }

    private static void platform(List<ArenaPatterns.Hazard> o, float x, float y) {
        platform(o, x, y, 0);
    }

    private static void platform(List<ArenaPatterns.Hazard> o, float x, float y, float vx) {
        ArenaPatterns.box(o, 1, x, y, .16f, .011f, 0, 3, false);
        // The last element is replaced on the assumption that box appended exactly one hazard. The
        // copy carries vx and appearance 524288.
        ArenaPatterns.Hazard p = o.removeLast();
        o.add(new ArenaPatterns.Hazard(p.sprite(), p.x(), p.y(), p.w(), p.h(), p.angle(), p.rule(),
                p.warning(), vx, 0, 524288));
    }

    /** Renders one battle design as data, with a single centered heart. */
    public static List<ArenaPatterns.Hazard> preview(BattleDesign design, int tick, int phase) {
        // With a non-null design, the zero color and turn never reach the encounter routes,
        // because the design branch returns first.
        return hazards(0, 0, phase, tick, 1, List.of(new Target(.5f, .75f, true)),
                0, design);
    }

    private static void cue(List<ArenaPatterns.Hazard> output, BattleDesign.Cue value, int tick, int phase) {
        // This is how many hazards the cue is reserved. The whole cue is dropped rather than
        // partly added if the reservation would exceed 128.
        int sprites = value.sprite() == 20 ? 3 : value.motion() == 4 ? 12 : value.motion() == 6 ? 2 : 1;
        if (output.size() + sprites > 128) return;
        int local = tick - value.tick();
        // A cue is active only for life ticks from its own tick, and only at or above its phase.
        if (local < 0 || local >= value.life() || phase < value.phase()) return;
        if (value.sprite() == 20) {
            float radians = value.a() * ArenaMotifs.pi();
            // The beam direction is (-sin θ, cos θ), a quarter turn from θ. For example, a = 0
            // fires straight down, toward +y.
            float cos = -ArenaMotifs.sn(radians), sin = ArenaMotifs.cs(radians);
            ArenaPatterns.box(output, 20, value.x(), value.y(), .10f, .10f, radians, 0, true);
            ArenaPatterns.Hazard slash = output.removeLast();
            // For example, with warning 20 and life 60, local values 10, 14, 18, 22, 26, 40 and 55
            // give frames 0, 1, 2, 3, 4, 5 and 1.
            int frame = local < value.warning() - 8 ? 0 : local < value.warning() - 4 ? 1
                    : local < value.warning() ? 2 : local < value.warning() + 4 ? 3
                    : local < value.warning() + 8 ? 4 : local < value.life() - 8 ? 5 : 1;
            output.add(new ArenaPatterns.Hazard(slash.sprite(), slash.x(), slash.y(), slash.w(), slash.h(),
                    slash.angle(), slash.rule(), slash.warning(), 0, 0, 0x20000 | frame));
            // The beam is telegraphed during the warning and lasts until 8 ticks before the end,
            // with its width clamped to .012–.04.
            if (local < value.warning()) ArenaMotifs.telegraph(output, value.x(), value.y(),
                    value.x() + cos * 1.5f, value.y() + sin * 1.5f);
            else if (local < value.life() - 8) ArenaMotifs.line(output, 21, value.x(), value.y(),
                    value.x() + cos * 1.5f, value.y() + sin * 1.5f, Math.clamp(value.size(), .012f, .04f),
                    value.rule(), false);
            return;
        }
        boolean warning = local < value.warning();
        // age stays 0 during the warning, so every motion holds its starting pose until the
        // warning ends.
        float age = Math.max(0, local - value.warning());
        float svx = Math.clamp(value.a(), -.08f, .08f), svy = Math.clamp(value.b(), -.08f, .08f);
        switch (value.motion()) {
            case 0 -> ArenaPatterns.put(output, value.sprite(), value.x() + age * svx,
                    value.y() + age * svy, value.size(), value.size(), 0, value.rule(), warning, svx, svy);
            case 1 -> {
                float duration = 1f / Math.max(1, value.life() - value.warning());
                // Progress runs from 0 to 1 over the active span and can overshoot to 1.2.
                float along = Math.min(1.2f, age * duration);
                float tangentX = value.a() - value.x(), tangentY = value.b() - value.y();
                // The control point is the chord's midpoint pushed by half the chord turned a
                // quarter turn. For example, going from (0,0) to (1,0) puts it at (.5,.5).
                float controlX = (value.x() + value.a()) * .5f - tangentY * .5f;
                float controlY = (value.y() + value.b()) * .5f + tangentX * .5f;
                if (warning) ArenaMotifs.telegraph(output, value.x(), value.y(), value.a(), value.b());
                else ArenaMotifs.curve(output, value.sprite(), value.x(), value.y(), controlX,
                        controlY, value.a(), value.b(), along, duration, value.size(), value.rule());
            }
            case 2 -> {
                // The hazard orbits (x, y) at radius |a|, clamped to .05–.65, turning b radians
                // per tick, clamped to ±.12.
                float radius = Math.clamp(Math.abs(value.a()), .05f, .65f);
                float angle = age * Math.clamp(value.b(), -.12f, .12f);
                ArenaPatterns.box(output, value.sprite(), value.x() + ArenaMotifs.cs(angle) * radius,
                        value.y() + ArenaMotifs.sn(angle) * radius, value.size(), value.size(), angle,
                        value.rule(), warning);
            }
            case 3 -> {
                // A half sine carries the hazard out to the full offset (a, b) at mid-span and
                // back by the end.
                float along = ArenaMotifs.sn(age * ArenaMotifs.pi()
                        / Math.max(1, value.life() - value.warning()));
                ArenaPatterns.box(output, value.sprite(), value.x() + value.a() * along,
                        value.y() + value.b() * along, value.size(), value.size(), 0, value.rule(), warning);
            }
            case 4 -> {
                // The ring shows radius .65 while warning, then shrinks from .80 by at least .008
                // per tick, never below 0.
                float radius = Math.max(0, .80f - age * Math.max(.008f, Math.abs(svy)));
                if (warning) ArenaMotifs.ring(output, value.sprite(), value.x(), value.y(), .65f, 12,
                        value.a(), value.size(), 0, value.rule());
                else ArenaMotifs.ring(output, value.sprite(), value.x(), value.y(), radius, 12,
                        value.a(), value.size(), 0, value.rule());
            }
            case 5 -> ArenaMotifs.aimedCut(output, value.sprite(), value.x(), value.y(),
                    value.a() * ArenaMotifs.pi(), local, value.warning(), .75f, value.size(), value.rule());
            case 6 -> ArenaMotifs.gatedWall(output, value.x() + age * svx, value.y(),
                    Math.max(.09f, Math.abs(value.b())), warning);
            // The platform sways by |a| around x. Its vx, .04·cs·|a|, is the per-tick derivative
            // of that sway.
            default -> platform(output, SoulboundRules.clamp(value.x() + ArenaMotifs.sn(age * .04)
                            * Math.abs(value.a())),
                    SoulboundRules.clamp(value.y()), .04f * ArenaMotifs.cs(age * .04)
                            * Math.abs(value.a()));
        }
    }
}
